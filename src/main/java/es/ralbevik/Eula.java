/*
 * Shows a licence dialog that cannot be cancelled, unless the acceptance flag is already true in
 * the default shared preferences. The positive button stores that flag and the negative button
 * finishes the given activity. The text is the whole asset read as UTF-8, and an unreadable asset
 * gives an empty message rather than an exception.
 */
package es.ralbevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows the licence in assets/EULA until it is accepted; acceptance is kept in the default
 * preferences, refusal finishes the activity.
 */
public class Eula {
	private static final String PREFERENCIA_EULA = "eula.aceptada";
	private static final String FICHERO_EULA = "EULA";

	public static void show(final Activity actividad) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(actividad);
		// Once accepted, later calls return here, so the dialog only appears until the first
		// acceptance.
		if (prefs.getBoolean(PREFERENCIA_EULA, false))
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(actividad);
		builder.setTitle(R.string.eula_title);
		// Without cancel, the back key cannot close the dialog and the user must choose one of the
		// two buttons.
		builder.setCancelable(false);
		builder.setMessage(leeEula(actividad));
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit writes at once, so a BarPOS built right after this click already reads
				// the flag as true.
				prefs.edit().putBoolean(PREFERENCIA_EULA, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actividad.finish();
			}
		});
		builder.show();
	}

	private static String leeEula(Activity actividad) {
		try {
			InputStream in = actividad.getAssets().open(FICHERO_EULA);
			// The \A delimiter matches only at the start of input, so the single token is the
			// whole file; an empty asset has no token, which is why hasNext is checked.
			Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String texto = s.hasNext() ? s.next() : "";
			in.close();
			return texto;
		} catch (IOException e) {
			// A missing asset still shows the dialog, with an empty message.
			return "";
		}
	}
}
