/*
 * Drives the main screen under Robolectric as a user would, tapping family, product, keypad,
 * order-line and table buttons. It then reads back the order rows, the total field, the static
 * state in BarPOS and the SQLite adapters. Each test starts through arranca, which also opens the
 * Beers family that product lookups rely on. Clicks made through pulsa idle the main looper
 * afterwards, so posted work and dialog callbacks have run before the assertions.
 */
package es.ralbevik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest {
	private BarPOS barpos;

	@Before
	public void setUp() throws Exception {
		Anfitrion.prepara();
	}

	private void arranca() {
		barpos = Robolectric.buildActivity(BarPOS.class).setup().get();
		familia("Beers");
	}

	private void pulsa(int id) {
		barpos.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The button sits at the same index as the name in barpos.familias; an unknown name gives -1
	 * and an ArrayIndexOutOfBoundsException.
	 */
	private void familia(String nombre) {
		barpos.botonesgrupos[Arrays.asList(barpos.familias).indexOf(nombre)].performClick();
	}

	private GridView grid() {
		return barpos.findViewById(R.id.gridView1);
	}

	/**
	 * The grid is never laid out, so the cell is taken straight from the adapter at the name's
	 * position in barpos.productos and clicked.
	 */
	private void producto(String nombre) {
		int posicion = Arrays.asList(barpos.productos).indexOf(nombre);
		grid().getAdapter().getView(posicion, null, grid()).performClick();
	}

	/** The order's lines as "quantity name price". */
	private List<String> lineas() {
		TableLayout pedido = barpos.findViewById(R.id.lytpedido);
		List<String> lineas = new ArrayList<String>();
		for (int x = 0; x < pedido.getChildCount(); x++) {
			TableRow fila = (TableRow) pedido.getChildAt(x);
			// Cells 0 to 2 of each row hold quantity, name and price; only the price is trimmed.
			lineas.add(texto(fila, 0) + " " + texto(fila, 1) + " " + texto(fila, 2).trim());
		}
		return lineas;
	}

	private static String texto(TableRow fila, int columna) {
		return ((TextView) fila.getChildAt(columna)).getText().toString();
	}

	private String total() {
		return ((EditText) barpos.findViewById(R.id.txttotal)).getText().toString();
	}

	@Test
	public void productosYCantidadTecleada() {
		arranca();
		// A repeated tap grows the existing line: 2 × 3.0 for Guinness plus 3.0 for Blue Moon
		// gives 9.0.
		producto("Guinness");
		producto("Blue Moon");
		producto("Guinness");
		assertEquals(Arrays.asList("2 Guinness 3.0", "1 Blue Moon 3.0"), lineas());
		assertEquals("9.0", total());
		assertEquals(Integer.valueOf(2), barpos.lineas.get(9));

		// After this keypad press Bass enters as 3, and after the next two presses Miller enters
		// as 1, so the total is 9.0 + 3 × 2.0 + 2.0 = 17.0.
		pulsa(R.id.button11);
		producto("Bass");
		pulsa(R.id.button9);
		pulsa(R.id.button8);
		producto("Miller");
		assertEquals(Arrays.asList("2 Guinness 3.0", "1 Blue Moon 3.0", "3 Bass 2.0", "1 Miller 2.0"), lineas());
		assertEquals("17.0", total());
	}

	@Test
	public void variosConElTeclado() {
		arranca();
		// With no product tapped, this key sequence yields one Varios line of 2 at 1.5, so the
		// total is 2 × 1.5 = 3.0.
		pulsa(R.id.button10);
		pulsa(R.id.button4);
		pulsa(R.id.button9);
		pulsa(R.id.button14);
		pulsa(R.id.button6);
		pulsa(R.id.button4);
		assertEquals(Arrays.asList("2 Varios 1.5"), lineas());
		assertEquals("3.0", total());
	}

	@Test
	public void menosQuitaUnoOBorraLaLinea() {
		arranca();
		producto("Guinness");
		producto("Guinness");
		producto("Bass");
		// Ids 15000 and 15001 act on the first and second lines: a line of 2 drops to 1, and a
		// line of 1 is removed.
		pulsa(15000);
		assertEquals(Arrays.asList("1 Guinness 3.0", "1 Bass 2.0"), lineas());
		pulsa(15001);
		assertEquals(Arrays.asList("1 Guinness 3.0"), lineas());
		assertEquals("3.0", total());
	}

	@Test
	public void ceVaciaLaMesa() {
		arranca();
		producto("Guinness");
		pulsa(R.id.button12);
		assertTrue(lineas().isEmpty());
		// An emptied table shows an empty total, not 0.0, and comandas[0], the table shown after a
		// fresh start, holds no lines.
		assertEquals("", total());
		assertEquals(0, BarPOS.comandas[0].getNumLineas());
	}

	@Test
	public void mesasGuardanSuPedidoSeRenombranYCrecen() {
		arranca();
		producto("Guinness");
		// Table buttons take ids from 16000 up, and each table keeps its own order, so switching
		// back shows only that table's lines.
		pulsa(16001);
		producto("Bass");
		pulsa(16000);
		assertEquals(Arrays.asList("1 Guinness 3.0"), lineas());
		pulsa(16001);
		assertEquals(Arrays.asList("1 Bass 2.0"), lineas());

		// The rename dialog's view is the EditText; confirming it puts the name on the button and
		// stores it where a new Mesas reads it back.
		barpos.findViewById(16001).performLongClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialogo).getView()).setText("Terraza");
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Terraza", ((Button) barpos.findViewById(16001)).getText().toString());
		assertEquals("Terraza", new Mesas(barpos).getMesas().get(1));

		LinearLayout mesas = barpos.findViewById(R.id.lytmesas);
		// The last child is the + button: it adds a sixth table and then sits at index 6.
		mesas.getChildAt(mesas.getChildCount() - 1).performClick();
		assertEquals(6, BarPOS.nummesas);
		assertEquals("+", ((Button) mesas.getChildAt(6)).getText().toString());
	}

	@Test
	public void familiasYSubfamiliasComoCarpetas() {
		FamiliasDbAdapter bd = new FamiliasDbAdapter(RuntimeEnvironment.getApplication());
		bd.open();
		// Created before startup, so the Beers grid shows Stouts as its last cell, at index 15 of
		// 16.
		bd.create("Stouts", "", 7);
		bd.close();
		arranca();
		assertEquals(16, grid().getAdapter().getCount());
		assertEquals("Bass", barpos.productos[0]);

		producto("Guinness");
		producto("Guinness");
		pulsa(15000);
		assertEquals(16, grid().getAdapter().getCount());

		// The folder cell is a ViewGroup whose first child is its button; Stouts has no products,
		// so opening it leaves the grid empty.
		Button carpeta = (Button) ((ViewGroup) grid().getAdapter().getView(15, null, grid())).getChildAt(0);
		assertEquals("Stouts", carpeta.getText().toString());
		carpeta.performClick();
		assertEquals(0, grid().getAdapter().getCount());
	}

	private Cursor lineasGuardadas(pedidosDBAdapter bd) {
		return bd.fetchLineasArray(bd.fetchMaxId());
	}

	private int stock(String nombre) {
		ProductosDbAdapter bd = new ProductosDbAdapter(barpos);
		bd.open();
		Cursor cur = bd.fetchNombre(nombre);
		int stock = cur.getInt(3);
		cur.close();
		bd.close();
		return stock;
	}

	@Test
	public void cobroConCambioGuardaYBajaStock() {
		arranca();
		producto("Guinness");
		producto("Guinness");
		producto("Bass");
		pulsa(R.id.buttoncheckout);
		Dialog pago = ShadowDialog.getLatestDialog();
		Button ok = pago.findViewById(R.id.buttonpagok);
		EditText entregado = pago.findViewById(R.id.pagocantidad);
		entregado.setText("7");
		// The order is 2 × 3.0 + 2.0 = 8.0, so handing over 7 keeps OK disabled, while 10 enables
		// it with change 10 − 8 = 2.0.
		assertFalse(ok.isEnabled());
		entregado.setText("10");
		assertTrue(ok.isEnabled());
		assertEquals(barpos.getString(R.string.cambio) + ": 2.0", ((TextView) pago.findViewById(R.id.cambio)).getText().toString());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(lineas().isEmpty());
		assertEquals(8, stock("Guinness"));
		assertEquals(9, stock("Bass"));
		pedidosDBAdapter bd = new pedidosDBAdapter(barpos);
		bd.open();
		Cursor cur = lineasGuardadas(bd);
		// The newest order holds both lines; its columns 2, 3 and 4 are quantity, name and price.
		assertEquals(2, cur.getCount());
		cur.moveToFirst();
		assertEquals("Guinness", cur.getString(3));
		assertEquals(2, cur.getInt(2));
		assertEquals(3.0, cur.getFloat(4), 0.001);
		cur.close();
		bd.close();
	}

	@Test
	public void cobroSinCambioGuardaAlMomentoYMesaVaciaNada() {
		// With cambio off, checkout saves at once without a payment dialog; the preference is
		// written before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cambio", false).commit();
		arranca();
		pulsa(R.id.buttoncheckout);
		pedidosDBAdapter bd = new pedidosDBAdapter(barpos);
		bd.open();
		// Checkout on an empty table saves nothing, so the highest order id stays 0 until the
		// Guinness order makes it 1.
		assertEquals(0, bd.fetchMaxId());
		producto("Guinness");
		pulsa(R.id.buttoncheckout);
		assertEquals(1, bd.fetchMaxId());
		bd.close();
		assertEquals(9, stock("Guinness"));
		assertTrue(lineas().isEmpty());
	}

	@Test
	public void atrasPreguntaYSiCierra() {
		arranca();
		barpos.onBackPressed();
		// Back first asks the preguntasalir question, and the activity finishes only once it is
		// confirmed.
		AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(barpos.getString(R.string.preguntasalir), shadowOf(pregunta).getMessage().toString());
		pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(barpos.isFinishing());
	}
}
