/*
 * Robolectric tests that use BarPOS's menu and buttons to add, edit and delete families and
 * products and to import an image. They then check the families and products databases and
 * BarPOS's arrays. Each test starts a new BarPOS after Anfitrion.prepara. The helpers take the
 * next screen BarPOS opens for a result, build it with that intent, and pass its result back so
 * BarPOS can refresh. A nested content provider answers media-store queries with one path for the
 * image test.
 */
package es.ralbevik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Families, products and images, started from BarPOS. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {
	private BarPOS barpos;
	/**
	 * Intent of the screen last opened by abre; devuelve delivers the result against it.
	 */
	private Intent lanzado;

	@Before
	public void setUp() throws Exception {
		Anfitrion.prepara();
		barpos = Robolectric.buildActivity(BarPOS.class).setup().get();
	}

	private <T extends Activity> T abre(Class<T> clase) {
		// Each call uses up one pending start-for-result, and the class check fails if a different
		// screen was opened.
		lanzado = shadowOf(barpos).getNextStartedActivityForResult().intent;
		assertEquals(clase.getName(), lanzado.getComponent().getClassName());
		return Robolectric.buildActivity(clase, lanzado).setup().get();
	}

	private <T extends Activity> T menu(int item, Class<T> clase) {
		shadowOf(barpos).clickMenuItem(item);
		return abre(clase);
	}

	private void devuelve(Activity actividad) {
		// The screen must have called finish before its result is handed to BarPOS.
		assertTrue(actividad.isFinishing());
		shadowOf(barpos).receiveResult(lanzado, shadowOf(actividad).getResultCode(), shadowOf(actividad).getResultIntent());
	}

	private void eligeImagen(Activity actividad, int boton, int galeria) {
		actividad.findViewById(boton).performClick();
		Gallery g = actividad.findViewById(galeria);
		// Clicks gallery position 0; the tests expect this choice to save noimage() as the path.
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
	}

	private void confirma() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void escribe(Activity actividad, int id, String texto) {
		((EditText) actividad.findViewById(id)).setText(texto);
	}

	private Cursor familia(String nombre) {
		FamiliasDbAdapter bd = new FamiliasDbAdapter(barpos);
		bd.open();
		Cursor cur = bd.fetchAll();
		// Leaves the cursor on the matching row, or past the last row if none matches, which
		// isAfterLast checks below.
		while (cur.moveToNext())
			if (cur.getString(1).equals(nombre))
				break;
		bd.close();
		return cur;
	}

	private Cursor producto(String nombre) {
		ProductosDbAdapter bd = new ProductosDbAdapter(barpos);
		bd.open();
		Cursor cur = bd.fetchNombre(nombre);
		bd.close();
		return cur;
	}

	private String noimage() {
		return Environment.getExternalStorageDirectory().getPath() + "/BarPOS/noimage.png";
	}

	@Test
	public void familiaNuevaConPadreEImagenYEdicion() {
		Familias familias = menu(R.id.anadirfamilias, Familias.class);
		// Saving with an empty name leaves the screen open.
		familias.findViewById(R.id.btnsalvarfamilias).performClick();
		assertFalse(familias.isFinishing());

		escribe(familias, R.id.txtnombrefamilia, "Stouts");
		((Spinner) familias.findViewById(R.id.spinnerfamiliap)).setSelection(1);
		eligeImagen(familias, R.id.imgfamilias, R.id.galfamilias);
		familias.findViewById(R.id.btnsalvarfamilias).performClick();
		devuelve(familias);
		Cursor cur = familia("Stouts");
		assertEquals(noimage(), cur.getString(2));
		assertEquals(7, cur.getInt(3));
		// Seven seeded families plus the new one.
		assertEquals(8, barpos.familias.length);
		// After group button 1 is clicked, familiassp holds only the new child family.
		barpos.botonesgrupos[1].performClick();
		assertEquals(Arrays.asList("Stouts"), Arrays.asList(barpos.familiassp));

		// A long click on a group button opens the family editor filled with that family.
		barpos.botonesgrupos[0].performLongClick();
		familias = abre(Familias.class);
		EditText nombre = familias.findViewById(R.id.txtnombrefamilia);
		assertEquals("Appetizers", nombre.getText().toString());
		nombre.setText("Starters");
		familias.findViewById(R.id.btnsalvarfamilias).performClick();
		devuelve(familias);
		assertFalse(familia("Starters").isAfterLast());
		assertTrue(Arrays.asList(barpos.familias).contains("Starters"));
	}

	@Test
	public void borrarFamiliasMarcadas() {
		GestionFamilias gestion = menu(R.id.eliminarfamilias, GestionFamilias.class);
		LinearLayout lista = gestion.findViewById(R.id.linearLayoutfamilias);
		// Marks the first two families; the button in lytbotonfamilias deletes them once the
		// dialog is confirmed.
		lista.getChildAt(0).performClick();
		lista.getChildAt(1).performClick();
		((FrameLayout) gestion.findViewById(R.id.lytbotonfamilias)).getChildAt(0).performClick();
		confirma();
		devuelve(gestion);
		assertEquals(Arrays.asList("Burgers & panni's", "Salads", "Sandwiches & Wraps", "Signature Dishes", "Traditiona Irish Faire"),
				Arrays.asList(barpos.familias));
		// Guinness is gone too, so deleting these families also removes their products.
		assertEquals(0, producto("Guinness").getCount());
	}

	@Test
	public void productoNuevoDuplicadoYEdicion() {
		Productos productos = menu(R.id.anadirproductos, Productos.class);
		escribe(productos, R.id.txtnombreproducto, "Stout");
		escribe(productos, R.id.txtprecioproducto, "3.5");
		escribe(productos, R.id.txtstock, "12");
		((Spinner) productos.findViewById(R.id.spinnerfamilia)).setSelection(1);
		eligeImagen(productos, R.id.imgproductos, R.id.galproductos);
		productos.findViewById(R.id.btnsalvarproductos).performClick();
		Cursor cur = producto("Stout");
		assertEquals(1, cur.getCount());
		// Columns: 2 price, 3 stock, 4 image path, 5 family id.
		assertEquals(3.5, cur.getFloat(2), 0.001);
		assertEquals(12, cur.getInt(3));
		assertEquals(noimage(), cur.getString(4));
		assertEquals(7, cur.getInt(5));

		escribe(productos, R.id.txtnombreproducto, "Stout");
		// Saving the same name again only shows the duplicate toast, and the count stays 1.
		productos.findViewById(R.id.btnsalvarproductos).performClick();
		assertEquals(barpos.getString(R.string.productoduplicado), ShadowToast.getTextOfLatestToast());
		assertEquals(1, producto("Stout").getCount());
		// Back finishes the screen, which devuelve checks.
		productos.onBackPressed();
		devuelve(productos);

		barpos.botonesgrupos[1].performClick();
		GridView grid = barpos.findViewById(R.id.gridView1);
		// The grid position comes from barpos.productos after group 1 is chosen.
		int posicion = Arrays.asList(barpos.productos).indexOf("Stout");
		grid.getAdapter().getView(posicion, null, grid).performLongClick();
		productos = abre(Productos.class);
		EditText precio = productos.findViewById(R.id.txtprecioproducto);
		assertEquals("3.5", precio.getText().toString());
		precio.setText("4");
		productos.findViewById(R.id.btnsalvarproductos).performClick();
		devuelve(productos);
		assertEquals(4.0, producto("Stout").getFloat(2), 0.001);
		// Editing the price keeps the family id unchanged.
		assertEquals(7, producto("Stout").getInt(5));
	}

	@Test
	public void pantallasSinCarpetaDeImagenesNiFamilias() {
		File carpeta = new File(Environment.getExternalStorageDirectory(), "BarPOS");
		for (File f : carpeta.listFiles())
			f.delete();
		carpeta.delete();
		// With the image folder and the cached image list both gone, the family editor must still
		// open.
		Familias.Imagenes = null;
		barpos.botonesgrupos[0].performLongClick();
		assertEquals("Appetizers", ((EditText) abre(Familias.class).findViewById(R.id.txtnombrefamilia)).getText().toString());

		FamiliasDbAdapter bd = new FamiliasDbAdapter(barpos);
		bd.open();
		// With no families left, saving a product stores nothing.
		for (int id : bd.fetchArrayId())
			bd.delete(id);
		bd.close();
		Intent intent = new Intent(barpos, Productos.class).putExtra("currentfamilia", 0);
		Productos productos = Robolectric.buildActivity(Productos.class, intent).setup().get();
		escribe(productos, R.id.txtnombreproducto, "Stout");
		productos.findViewById(R.id.btnsalvarproductos).performClick();
		assertEquals(0, producto("Stout").getCount());
	}

	@Test
	public void borrarProductosMarcadosDeUnaFamilia() {
		GestionProductos gestion = menu(R.id.eliminarproductos, GestionProductos.class);
		LinearLayout familias = gestion.findViewById(R.id.linearLayoutFamiliasproductos);
		((LinearLayout) familias.getChildAt(1)).getChildAt(0).performClick();
		LinearLayout lista = gestion.findViewById(R.id.linearLayoutproductos);
		assertEquals(15, lista.getChildCount());
		lista.getChildAt(0).performClick();
		// Marking items 0 and 5 deletes Bass and Guinness, and Miller stays.
		lista.getChildAt(5).performClick();
		((FrameLayout) gestion.findViewById(R.id.lytbotoneliminar)).getChildAt(0).performClick();
		confirma();
		devuelve(gestion);
		assertEquals(0, producto("Bass").getCount());
		assertEquals(0, producto("Guinness").getCount());
		assertEquals(1, producto("Miller").getCount());
	}

	/** The host's media provider: one image, by its path. */
	public static class Medios extends ContentProvider {
		/**
		 * Set before registration; every query returns this one path.
		 */
		static String ruta;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
			// The columns are the ones the caller asks for, and the one row holds only the path,
			// so this suits a query for a single column.
			MatrixCursor cur = new MatrixCursor(columnas);
			cur.addRow(new Object[] { ruta });
			return cur;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void imagenElegidaSeGuardaA72() throws Exception {
		File foto = new File(barpos.getCacheDir(), "foto.jpg");
		// A 288x144 source scaled to fit 72 uses min(72/288, 72/144) = 0.25, which gives 72x36.
		ImageIO.write(new BufferedImage(288, 144, BufferedImage.TYPE_INT_RGB), "jpg", foto);
		Medios.ruta = foto.getPath();
		Robolectric.setupContentProvider(Medios.class, MediaStore.AUTHORITY);

		shadowOf(barpos).clickMenuItem(R.id.anadirimagenes);
		Intent elegir = shadowOf(barpos).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, elegir.getAction());
		// A content URI under the media-store authority sends the query to Medios.
		shadowOf(barpos).receiveResult(elegir, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));

		// The copy goes under BarPOS as PNG, named after the source with .png appended.
		BufferedImage guardada = ImageIO.read(new File(Environment.getExternalStorageDirectory(), "BarPOS/foto.jpg.png"));
		assertEquals(72, guardada.getWidth());
		assertEquals(36, guardada.getHeight());
	}
}
