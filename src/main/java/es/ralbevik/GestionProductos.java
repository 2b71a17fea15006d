/*
 * Deletes products in two steps. creaInterface shows each family as an image with its name, and
 * tapping one calls CargaProductos to rebuild that family's products as radio buttons. Tapped
 * product ids gather in listaeliminables. The Delete button asks for confirmation, removes every
 * gathered product through ProductosDbAdapter, returns RESULT_OK and closes. The id list is not
 * cleared when another family is opened, so picks made under several families are deleted
 * together.
 */
package es.ralbevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class GestionProductos extends Activity implements View.OnClickListener {
	public String[] productosimagenes;
	public String[] familias,productos;
	public int[] familiasid,productosid;
	public String[] familiasimagenes;
	
	ArrayList<Integer> listaeliminables = new ArrayList<Integer>();
	/**
	 * Products need their own listener because the activity's onClick handles the family images;
	 * each tap appends the product id, duplicates included.
	 */
	private View.OnClickListener productoslistener = new View.OnClickListener() {
		public void onClick(View v) {
			listaeliminables.add(v.getId());
		}
	};
	private View.OnClickListener ClicadoEliminar = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
	           AlertDialog.Builder builder = new AlertDialog.Builder(GestionProductos.this);
	            builder.setMessage(getResources().getString(R.string.preguntaborraritems))
	                   .setCancelable(false)
	                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                   		borraProducto();
		                   }
	                   })
	                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                   }
	                   });
	            builder.create();
	            builder.show();
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  cargaArrays();
	  creaInterface();
	  }
	/**
	 * Only families are loaded here; the products of a family are queried when it is tapped, in
	 * CargaProductos.
	 */
	public void cargaArrays(){
		FamiliasDbAdapter bd = new FamiliasDbAdapter(this);
		bd.open();
		familiasid = bd.fetchArrayId();
		familias = bd.fetchArray(1);
		familiasimagenes = bd.fetchArray(2);
		bd.close();

	}

	public void creaInterface(){
		setContentView(R.layout.listaproductos);
		ImageView[] botonesgrupos = new ImageView[familias.length];
		View lyt = findViewById(R.id.linearLayoutFamiliasproductos);
		for (int i=0;i<familias.length;i++) {
			LinearLayout marco2 = new LinearLayout(this);
			marco2.setOrientation(LinearLayout.VERTICAL);
			botonesgrupos[i] = new ImageView(this);
			// The family id doubles as the view id so onClick can pass it straight to
			// CargaProductos.
			botonesgrupos[i].setId(familiasid[i]);
			Bitmap bMap;
			// An empty path falls back to the bundled noimage drawable; otherwise the image is
			// decoded from that file.
			if(familiasimagenes[i].equals("")){				
				bMap = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
			}else{
				bMap = BitmapFactory.decodeFile(familiasimagenes[i]);
			}
			 	botonesgrupos[i].setImageBitmap(bMap);
				TextView texto = new TextView(this);
				texto.setText(familias[i]);
				botonesgrupos[i].setOnClickListener(this);
				marco2.addView(botonesgrupos[i]);
				marco2.addView(texto);
				((LinearLayout) lyt).addView(marco2);
			}
	}
	public void CargaProductos(int familia){
		ViewGroup lyt = (ViewGroup)findViewById(R.id.linearLayoutproductos);
		// Clearing both containers first keeps repeated family taps from stacking old product rows
		// or several Delete buttons.
		lyt.removeAllViews();
		ProductosDbAdapter bd2 = new ProductosDbAdapter(this);
		bd2.open();
		Cursor  cur2 = bd2.fetchAllFamilia(familia);
		// The arrays are sized by the cursor's row count and filled by row position, so cursor row
		// n lands at index n; column 0 is the id, 1 the name and 4 the image path.
		productos = new String[cur2.getCount()];
		productosimagenes = new String[cur2.getCount()];
		productosid = new int[cur2.getCount()];
		if (cur2.moveToFirst()) {
			do {
				String nombre = cur2.getString(1);
				productosid[cur2.getPosition()] = cur2.getInt(0);
				productos[cur2.getPosition()] = nombre;
				productosimagenes[cur2.getPosition()] = cur2.getString(4);
			} while (cur2.moveToNext());
		}
		cur2.close();
		bd2.close();
		
		ViewGroup lytb = (ViewGroup)findViewById(R.id.lytbotoneliminar);
		RadioButton[] botonesproductos = new RadioButton[productos.length];
        Button btneliminar = new Button(this);
        btneliminar.setText(getString(R.string.btneliminarproductos));
        btneliminar.setOnClickListener(ClicadoEliminar);
        lytb.removeAllViews();
        ((FrameLayout) lytb).addView(btneliminar);

		for (int i=0;i<productos.length;i++) {
			botonesproductos[i] = new RadioButton(this);
			 	botonesproductos[i].setText("  "+productos[i]);
			 	// The product id as view id is what productoslistener records.
			 	botonesproductos[i].setId(productosid[i]);
				// A missing or unreadable image only drops the icon.
				try{
					Drawable d = Drawable.createFromPath(productosimagenes[i]);
					botonesproductos[i].setCompoundDrawablesWithIntrinsicBounds(d, null, null,null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
		    	botonesproductos[i].setOnClickListener(productoslistener);
			((LinearLayout) lyt).addView(botonesproductos[i]);
			}
	}
	@Override
	public void onClick(View v) {
		CargaProductos(v.getId());
	}
	/**
	 * Runs only from the dialog's Yes button; each queued id is deleted once for every time it was
	 * tapped.
	 */
	private void borraProducto(){
		ProductosDbAdapter bd = new ProductosDbAdapter(this);
		bd.open();
		Iterator<Integer> it = listaeliminables.iterator();
		while(it.hasNext())
			bd.delete(it.next());
		bd.close();
        Intent yo = getIntent();
        setResult(RESULT_OK,yo);
        finish();
	}

}
