/*
 * Robolectric tests of BarPOS's first start on fresh storage. They check that the licence dialog
 * appears, the seeded catalogue shows and the default image is written, that acceptance stops
 * later starts from showing the dialog, and that refusal finishes BarPOS.
 */
package es.ralbevik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The first start. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {
	@Before
	public void setUp() throws Exception {
		Anfitrion.prepara();
	}

	@Test
	public void primerArranqueMuestraEulaYCatalogo() {
		BarPOS barpos = Robolectric.buildActivity(BarPOS.class).setup().get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals(barpos.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());

		LinearLayout familias = barpos.findViewById(R.id.linearLayout3);
		// Seven family buttons, thirteen grid products and five tables; lytmesas holds one child
		// besides the tables.
		assertEquals(7, familias.getChildCount());
		assertEquals("Appetizers", ((Button) familias.getChildAt(0)).getText().toString());
		GridView grid = barpos.findViewById(R.id.gridView1);
		assertEquals(13, grid.getAdapter().getCount());
		assertEquals(5, ((LinearLayout) barpos.findViewById(R.id.lytmesas)).getChildCount() - 1);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "BarPOS/noimage.png").exists());

		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's listener run before the second start.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(BarPOS.class).setup();
		// Only the first dialog was ever shown, so the second start read the stored acceptance.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void rechazarEulaCierraBarPOS() {
		BarPOS barpos = Robolectric.buildActivity(BarPOS.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the posted click work before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(barpos.isFinishing());
	}
}
