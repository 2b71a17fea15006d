/*
 * Edits one product or creates new ones. The caller passes a family id and a product id as extras;
 * the family spinner is filled from FamiliasDbAdapter, and the image list comes from the files in
 * the BarPOS folder on external storage. A product id above 0 loads that row, saves it with update
 * and closes; otherwise each save inserts a new row unless the name already exists, and the screen
 * stays open for the next one. Tapping the image button decodes the listed files into a gallery,
 * and picking one sets the image path saved with the product.
 */
package es.ralbevik;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Productos extends Activity implements View.OnClickListener {

	/**
	 * Full paths of the files found by cargaImagenes. The field is static, so it outlives this
	 * activity and is replaced on each listing; the gallery uses only the first total entries.
	 */
	public static String[] Imagenes;
	private static int total = 0;
	/**
	 * Decoded gallery images, indexed like Imagenes; entries for names without ".png" stay null.
	 */
	Bitmap[] mBitArray;
	/**
	 * Path of the chosen image, saved with the product; it stays empty until one is picked or
	 * loaded.
	 */
	private String imagen = "";
	int currentfamilia = 0;
	int currentproducto = 0;

	/**
	 * Family id for each spinner position, filled in cursor order, so spinner position p maps to
	 * familiasid[p].
	 */
	private int[] familiasid;
	/**
	 * Open until onDestroy: the spinner's managed cursor is requeried on it when the screen comes
	 * back.
	 */
	private FamiliasDbAdapter bdfamilias;
	/**
	 * position indexes both mBitArray and Imagenes, which line up because the bitmap array was
	 * built from Imagenes in the same order.
	 */
	private AdapterView.OnItemClickListener ListenerGaleria = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			ImageButton img = (ImageButton) findViewById(R.id.imgproductos);
			img.setImageBitmap(mBitArray[position]);
			imagen = Imagenes[position];

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gesproductos);

		int seleccionado = 0;

		Bundle extras = getIntent().getExtras();
		// getInt gives 0 for a missing key, and 0 means no product, so the screen then opens in
		// create mode.
		currentfamilia = extras.getInt("currentfamilia");
		currentproducto = extras.getInt("currentproducto");

		Button botonsalvar = (Button) findViewById(R.id.btnsalvarproductos);
		botonsalvar.setOnClickListener(this);

		ImageButton imagen = (ImageButton) findViewById(R.id.imgproductos);
		imagen.setOnClickListener(this);

		bdfamilias = new FamiliasDbAdapter(this);
		bdfamilias.open();

		Cursor curf = bdfamilias.fetchAll();
		startManagingCursor(curf);

		familiasid = new int[curf.getCount()];
		if (curf.moveToFirst()) {
			do {
				// Column 0 is the family id; seleccionado records the row whose id equals
				// currentfamilia and stays 0 when none does.
				familiasid[curf.getPosition()] = curf.getInt(0);
				if (curf.getInt(0) == currentfamilia)
					seleccionado = curf.getPosition();
			} while (curf.moveToNext());
		}

		// Rewinds the cursor, which the loop left past the last row, before it is handed to the
		// adapter.
		curf.moveToFirst();

		Spinner spinner = (Spinner) findViewById(R.id.spinnerfamilia);
			spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

			String[] from = { "nombre" };
			int[] to = { R.id.tvDBViewRow };

			SimpleCursorAdapter adapter1 = new SimpleCursorAdapter(this,
					R.layout.db_view_row, curf, from, to);
			spinner.setAdapter(adapter1);

			// Position 0 is already selected by default, so only a later position needs setting.
			if (seleccionado > 0)
				spinner.setSelection(seleccionado);

		AssetManager mgr = getAssets();
		// Runs before cargaProducto, which matches the product's stored image against Imagenes.
		cargaImagenes(mgr, "");

		if (currentproducto > 0)
			cargaProducto(currentproducto);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bdfamilias.close();
	}

	/**
	 * The columns follow fetch's order (_id, nombre, precio, imagen, idfamilia, stock), so index 1
	 * is the name, 2 the price, 3 the image path and 5 the stock. The stored path is compared with
	 * Imagenes ignoring case; on a match that file is shown and kept in imagen, so a later save
	 * keeps it.
	 */
	private void cargaProducto(int id) {
		EditText nombre = (EditText) findViewById(R.id.txtnombreproducto);
		EditText precio = (EditText) findViewById(R.id.txtprecioproducto);
		EditText stock = (EditText) findViewById(R.id.txtstock);

		ProductosDbAdapter db = new ProductosDbAdapter(this);
		db.open();
		Cursor cur = db.fetch(id);

		if (cur.moveToFirst()) {
			nombre.setText(cur.getString(1));
			precio.setText(cur.getFloat(2) + "");
			stock.setText(cur.getInt(5) + "");
			for (int x = 0; Imagenes != null && x < Imagenes.length; x++) {
				if (Imagenes[x].toUpperCase().equals(
						cur.getString(3).toUpperCase())) {
					InputStream stream = null;
					try {
						stream = new FileInputStream(Imagenes[x]);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					Bitmap bmp = BitmapFactory.decodeStream(stream, null, null);
					try {
						if (stream != null)
							stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					ImageButton img = (ImageButton) findViewById(R.id.imgproductos);

					img.setImageBitmap(bmp);
					imagen = Imagenes[x];
				}
			}
		}
		cur.close();
		db.close();

	}


	/**
	 * Stores every entry of the BarPOS folder as a full path in Imagenes and counts it in total.
	 * If the folder cannot be listed, total is 0 and Imagenes keeps its last value; path appears
	 * only in the log message.
	 */
	private void cargaImagenes(AssetManager mgr, String path) {
		try {
			total = 0;
			File m_CurrentDirectory = new File(
					Environment.getExternalStorageDirectory().getPath()
							+ "/BarPOS");

			File[] fileList = m_CurrentDirectory.listFiles();
			if (fileList != null) {
				Imagenes = new String[fileList.length];
				for (int z = 0; z < fileList.length; z++) {


					Imagenes[total] = Environment.getExternalStorageDirectory()
							.getPath() + "/BarPOS/" + fileList[z].getName();
					total++;
				}
			}

		} catch (Exception e)

		{ // Catch exception if any
			Log.v("List error:", "can't list" + path);
		}
	}

	public void onClick(View v) {
	

			if (v.getId() == R.id.btnsalvarproductos) {
				EditText nombre = (EditText) findViewById(R.id.txtnombreproducto);
				EditText precio = (EditText) findViewById(R.id.txtprecioproducto);
				EditText stock = (EditText) findViewById(R.id.txtstock);
				Spinner spi = (Spinner) findViewById(R.id.spinnerfamilia);
				Cursor existe;

				// An empty name, or no family to pick, saves nothing.
				if (!nombre.getText().toString().equals("")
						&& spi.getSelectedItemPosition() != Spinner.INVALID_POSITION) {
					// Update mode rewrites the loaded row, including the family taken from the
					// spinner position, then clears currentproducto, returns RESULT_OK with the
					// cargaArrays extra and closes the screen.
					if (currentproducto > 0) {
						ProductosDbAdapter bd = new ProductosDbAdapter(this);
						bd.open();

						existe = bd.fetchNombre(nombre.getText().toString());

						bd.update(currentproducto,
								nombre.getText().toString(), precio.getText()
										.toString(),
								familiasid[spi.getSelectedItemPosition()],
								stock.getText().toString(), imagen);

						Toast.makeText(
								this,
								getResources().getString(R.string.nuevoproducto)
										+ nombre.getText().toString()
										+ getResources().getString(
												R.string.guardado),
								Toast.LENGTH_LONG).show();
						nombre.setText("");
						nombre.requestFocus();
						precio.setText("");
						stock.setText("");

						currentproducto = 0;

						existe.close();
						bd.close();

						Intent intent = getIntent();
						intent.putExtra(
								"es.ralbevik.BarPOSPRO.cargaArrays",
								"");
						setResult(RESULT_OK, intent);
						finish();
					} else {
						ProductosDbAdapter bd = new ProductosDbAdapter(this);
						bd.open();
						existe = bd.fetchNombre(nombre.getText().toString());
						// Create mode inserts only when no row has exactly this name; otherwise it
						// shows the duplicate message and leaves the fields as typed.
						if (existe.getCount() == 0) {

							bd.create(nombre.getText().toString(), precio
									.getText().toString(), familiasid[spi
									.getSelectedItemPosition()], stock.getText()
									.toString(), imagen);
							Toast.makeText(
									this,
									getResources().getString(
											R.string.nuevoproducto)
											+ nombre.getText().toString()
											+ getResources().getString(
													R.string.guardado),
									Toast.LENGTH_LONG).show();
							nombre.setText("");
							nombre.requestFocus();
							precio.setText("");
						} else {
							Toast.makeText(
									this,
									getResources().getString(
											R.string.productoduplicado),
									Toast.LENGTH_LONG).show();
						}
						existe.close();
						bd.close();
						// The result is set even after a duplicate, and the screen stays open for
						// the next product.
						Intent intent = getIntent();
						intent.putExtra(
								"es.ralbevik.BarPOSPRO.cargaArrays",
								"");
						setResult(RESULT_OK, intent);

					}
				}

			} else {
				// Any other click, such as the image button, fills the gallery. Only names
				// containing ".png" are decoded, and one that can't be read is left empty.
				Gallery mGallery = (Gallery) findViewById(R.id.galproductos);
				mGallery.setOnItemClickListener(ListenerGaleria);
				// Sized by total, the count from the last listing; with no files the gallery is
				// empty.
				mBitArray = new Bitmap[total];

				InputStream stream;
				for (int x = 0; x < total; x++) {
					try {
						if (Imagenes[x].contains(".png")) {
							stream = new FileInputStream(Imagenes[x]);
							mBitArray[x] = BitmapFactory.decodeStream(stream,
									null, null);
							stream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				mGallery.setAdapter(new GalleryAdapter(this, mBitArray));
			}
		}
	

	/**
	 * The chosen family is read from the spinner's position when saving, so selection events need
	 * no handling.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

		}

		public void onNothingSelected(AdapterView<?> arg0) {
			// Do nothing.
		}
	}
}
