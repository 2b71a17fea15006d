/*
 * Robolectric tests of BarPOS menu actions. They cover orders placed through the product grid and
 * the day's order list with its CSV export, editing a saved order, and backup and restore of the
 * database file on external storage. They also cover the preferences screen's titles, its IP
 * filter and its table count. setUp fixes two preferences before BarPOS starts, and the helpers
 * place an order by clicking grid products and then checkout.
 */
package es.ralbevik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Order list and CSV, editing an order, backup and restore, preferences. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private BarPOS barpos;

	@Before
	public void setUp() throws Exception {
		Anfitrion.prepara();
		// cambio is false and a printer IP is set before BarPOS starts; the preferences test reads
		// that IP back as a title.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("cambio", false).putString("printerip", "10.0.0.9").commit();
		barpos = Robolectric.buildActivity(BarPOS.class).setup().get();
	}

	private void producto(String nombre) {
		GridView grid = barpos.findViewById(R.id.gridView1);
		grid.getAdapter().getView(Arrays.asList(barpos.productos).indexOf(nombre), null, grid).performClick();
	}

	private void pedido(String... productos) {
		// Products are taken from group button 1.
		barpos.botonesgrupos[1].performClick();
		for (String p : productos)
			producto(p);
		barpos.findViewById(R.id.buttoncheckout).performClick();
	}

	/**
	 * Joins the trimmed cell texts, each followed by '|', so cells 2, Guinness, 3.0 and 6.0 give
	 * "2|Guinness|3.0|6.0|".
	 */
	private static String fila(LinearLayout lista, int x) {
		TableRow fila = (TableRow) lista.getChildAt(x);
		String texto = "";
		for (int c = 0; c < fila.getChildCount(); c++)
			texto += ((TextView) fila.getChildAt(c)).getText().toString().trim() + "|";
		return texto;
	}

	private ListadoPedidos listado() {
		shadowOf(barpos).clickMenuItem(R.id.listadopedidos);
		Intent intent = shadowOf(barpos).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ListadoPedidos.class, intent).setup().get();
	}

	@Test
	public void listadoDelDiaYCsv() throws Exception {
		pedido("Guinness", "Guinness", "Bass");
		ListadoPedidos listado = listado();
		LinearLayout lista = listado.findViewById(R.id.lytlistadopedidos);
		// Header row, two product rows and the total: Guinness twice at 3.0 is 6.0, plus Bass at
		// 2.0, gives 8.0.
		assertEquals(4, lista.getChildCount());
		assertEquals("2|Guinness|3.0|6.0|", fila(lista, 1));
		assertEquals("1|Bass|2.0|2.0|", fila(lista, 2));
		assertEquals("TOTAL: 8.0|", fila(lista, 3));
		assertEquals("Total 8.0", ((TextView) listado.findViewById(R.id.listadototal)).getText().toString());

		listado.findViewById(R.id.botonlistapedidos).performClick();
		List<String> csv = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "BarPOS/barpos.csv").toPath());
		assertEquals("Number,Date,Family,Price,Name,Quantity", csv.get(0));
		assertEquals(3, csv.size());
		// In header order: family 0, price 3, name Guinness, quantity 2.
		assertTrue(csv.get(1), csv.get(1).startsWith("1,") && csv.get(1).endsWith(",0,3,Guinness,2"));
		assertTrue(csv.get(2), csv.get(2).endsWith(",0,2,Bass,1"));
	}

	@Test
	public void editarPedidoGuardado() {
		pedido("Guinness", "Guinness", "Bass");
		ListadoPedidos listado = listado();
		LinearLayout lista = listado.findViewById(R.id.lytlistadopedidos);
		((TableRow) lista.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(listado.isFinishing());
		shadowOf(barpos).receiveResult(listado.getIntent(), Activity.RESULT_OK, shadowOf(listado).getResultIntent());

		// The edited order goes in an extra slot after the tables, at index nummesas.
		assertEquals(BarPOS.nummesas + 1, BarPOS.comandas.length);
		Comanda editada = BarPOS.comandas[BarPOS.nummesas];
		assertEquals("Guinness", editada.getNombre(0));
		assertEquals(2, editada.getCantidad(0), 0.001);
		assertEquals(3, editada.getPrecio(0), 0.001);
		// Two lines, because the two Guinness clicks make one line of quantity 2.
		assertEquals(2, ((ViewGroup) barpos.findViewById(R.id.lytpedido)).getChildCount());

		producto("Miller");
		barpos.findViewById(R.id.buttoncheckout).performClick();
		// Checkout ends editing and removes the extra slot.
		assertFalse(BarPOS.edicion);
		assertEquals(BarPOS.nummesas, BarPOS.comandas.length);
		pedidosDBAdapter bd = new pedidosDBAdapter(barpos);
		bd.open();
		// Still order 1: the edit updates the saved order rather than adding one, and Miller is
		// its third line.
		assertEquals(1, bd.fetchMaxId());
		Cursor cur = bd.fetchLineasArray(1);
		assertEquals(3, cur.getCount());
		cur.moveToLast();
		assertEquals("Miller", cur.getString(3));
		assertEquals(1, cur.getInt(2));
		cur.close();
		bd.close();
	}

	private void esperaToast() throws InterruptedException {
		int antes = ShadowToast.shownToastCount();
		// Tries up to 500 times, 10 ms apart (about 5 s), idling the main looper each time, and
		// stops as soon as a new toast is counted.
		for (int x = 0; x < 500 && ShadowToast.shownToastCount() == antes; x++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private int cuenta(String nombre) {
		ProductosDbAdapter bd = new ProductosDbAdapter(barpos);
		bd.open();
		int n = bd.fetchNombre(nombre).getCount();
		bd.close();
		return n;
	}

	@Test
	public void copiaYRestauracion() throws Exception {
		shadowOf(barpos).clickMenuItem(R.id.backup);
		esperaToast();
		File copia = new File(Environment.getExternalStorageDirectory(), "BarPOS/DBarPos");
		assertEquals(barpos.getString(R.string.backup_realizado) + " " + copia.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(copia.length() > 0);

		ProductosDbAdapter bd = new ProductosDbAdapter(barpos);
		bd.open();
		// Id 10 is Bass, as the count check below shows.
		bd.delete(10);
		bd.close();
		assertEquals(0, cuenta("Bass"));
		shadowOf(barpos).clickMenuItem(R.id.restore);
		esperaToast();
		assertEquals(barpos.getString(R.string.restore_realizado), ShadowToast.getTextOfLatestToast());
		assertEquals(1, cuenta("Bass"));

		copia.delete();
		shadowOf(barpos).clickMenuItem(R.id.restore);
		// Without the copy file, restore reports failure.
		esperaToast();
		assertEquals(barpos.getString(R.string.restore_norealizado), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preferenciasTitulosFiltroIPYMesas() {
		shadowOf(barpos).clickMenuItem(R.id.preferencias);
		Preferencias preferencias = Robolectric.buildActivity(Preferencias.class, shadowOf(barpos).getNextStartedActivity()).setup().get();
		// Each preference shows its current value as its title.
		assertEquals("5", preferencias.findPreference("mesas").getTitle());
		assertEquals("4014", preferencias.findPreference("tcp").getTitle());
		assertEquals("10.0.0.9", preferencias.findPreference("printerip").getTitle());

		EditText ip = ((EditTextPreference) preferencias.findPreference("serverip")).getEditText();
		// The IP field rejects 300 and a five-part address and leaves the text empty.
		ip.setText("300");
		assertEquals("", ip.getText().toString());
		ip.setText("1.2.3.4.5");
		assertEquals("", ip.getText().toString());
		ip.setText("10.0.0.1");
		assertEquals("10.0.0.1", ip.getText().toString());

		// turning "server" off leaves quick edit, and so the '+' table button, as it was
		PreferenceManager.getDefaultSharedPreferences(barpos).edit().putBoolean("server", false).commit();
		EditTextPreference mesas = (EditTextPreference) preferencias.findPreference("mesas");
		// Opens the preference dialog so its positive button can be clicked.
		mesas.performClick(preferencias.getPreferenceScreen());
		mesas.getEditText().setText("3");
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", mesas.getTitle());
		assertEquals(3, BarPOS.nummesas);
		// Three table buttons plus one more child.
		assertEquals(4, ((LinearLayout) barpos.findViewById(R.id.lytmesas)).getChildCount());
	}
}
