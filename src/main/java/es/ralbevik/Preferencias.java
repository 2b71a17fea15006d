/*
 * Shows and edits the app's settings from R.xml.preferences: each text entry's title shows its
 * stored value, and change listeners update that title as the user edits. The two address entries
 * are checked in two steps: an input filter lets only partial IPv4 text through while typing, and
 * validIP decides when the value is committed. The "pro" checkbox turns the whole connection group
 * on or off through habilitaPreferenciasSync, and the "server" checkbox keeps serverip disabled
 * while it is checked. onCreate must inflate the XML before any findPreference call, since every
 * method here looks preferences up by key.
 */
package es.ralbevik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Preferencias extends PreferenceActivity {

	/**
	 * Used only to attach the "pro" listener in onCreate; the other entries are looked up again by
	 * key each time.
	 */
	private Preference pro;
	/**
	 * Pattern shared by the title listeners below: the listener runs before the new value is
	 * stored, so the title is taken from newValue, and returning true lets the value be saved.
	 */
	private Preference.OnPreferenceChangeListener cambiorealizado = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {
			Preference customPref = findPreference("mesas");
			customPref.setTitle(newValue.toString());
			return true;
		}
	};
	private Preference.OnPreferenceChangeListener cambiorealizadotcp = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {
			Preference customPref = findPreference("tcp");
			customPref.setTitle(newValue.toString());
			return true;
		}
	};

	private Preference.OnPreferenceChangeListener cambiorealizadoudp = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {
			Preference customPref = findPreference("udp");
			customPref.setTitle(newValue.toString());
			return true;
		}
	};
	private Preference.OnPreferenceChangeListener cambiorealizadoficheros = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {
			Preference customPref = findPreference("ficheros");
			customPref.setTitle(newValue.toString());
			return true;
		}
	};

	private Preference.OnPreferenceChangeListener cambiorealizadoserverip = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {
			Preference customPref = findPreference("serverip");
			// An address that isn't IPv4 is not stored, and the title keeps the stored one; an
			// empty one clears it.
			if (validIP(newValue.toString()) || newValue.toString().equals("")) {
				customPref.setTitle(newValue.toString());
				return true;
			}
			return false;
		}
	};

	/**
	 * The box's stored state has not changed yet, so the new state is passed straight in. For
	 * example, checking "pro" while "server" is unchecked enables all six entries, serverip
	 * included.
	 */
	private Preference.OnPreferenceChangeListener cambiorealizadopro = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {

			if ((Boolean) newValue) {
				Preferencias.this.habilitaPreferenciasSync(true);
			} else {
				Preferencias.this.habilitaPreferenciasSync(false);
			}
			return true;
		}
	};

	private Preference.OnPreferenceChangeListener cambiorealizadoprinterip = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {
			Preference customPref = findPreference("printerip");
			// An address that isn't IPv4 is not stored, and the title keeps the stored one; an
			// empty one clears it.
			if (validIP(newValue.toString()) || newValue.toString().equals("")) {
				customPref.setTitle(newValue.toString());
				return true;
			}
			return false;
		}
	};

	/**
	 * Checking "server" disables serverip and unchecking enables it. The "pro" state is not read
	 * here; while "pro" is off, "server" is itself disabled and cannot be toggled.
	 */
	private Preference.OnPreferenceChangeListener cambiorealizadoserver = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference editTextPref,
				Object newValue) {
			Preference customPref = findPreference("serverip");
			if ((Boolean) newValue) {
				customPref.setEnabled(false);
			} else {
				customPref.setEnabled(true);
			}
			return true;
		}
	};

	/**
	 * Copies stored values into the titles, falling back to 5 for mesas, 4014 for tcp, 4015 for
	 * udp, 4016 for ficheros and empty addresses when a key was never saved, then applies the
	 * enabled states.
	 */
	protected void muestraPreferencias() {

		Preference customPref = findPreference("mesas");

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		customPref.setTitle(prefs.getString("mesas", "5"));

		customPref = findPreference("tcp");
		customPref.setTitle(prefs.getString("tcp", "4014"));
		customPref = findPreference("udp");
		customPref.setTitle(prefs.getString("udp", "4015"));
		customPref = findPreference("ficheros");
		customPref.setTitle(prefs.getString("ficheros", "4016"));
		customPref = findPreference("serverip");
		customPref.setTitle(prefs.getString("serverip", ""));
		// "server" defaults to checked, so on a fresh install serverip starts disabled.
		customPref.setEnabled(!prefs.getBoolean("server", true));
		customPref = findPreference("printerip");
		customPref.setTitle(prefs.getString("printerip", ""));

		// This runs after the serverip line above; serverip stays disabled while "server" is
		// checked.
		habilitaPreferenciasSync(prefs.getBoolean("pro", false));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		muestraPreferencias();

		Preference customPref = findPreference("mesas");
		customPref.setOnPreferenceChangeListener(cambiorealizado);

		customPref = findPreference("tcp");
		customPref.setOnPreferenceChangeListener(cambiorealizadotcp);
		pro = findPreference("pro");
		pro.setOnPreferenceChangeListener(this.cambiorealizadopro);

		customPref = findPreference("ficheros");
		customPref.setOnPreferenceChangeListener(cambiorealizadoficheros);

		customPref = findPreference("udp");
		customPref.setOnPreferenceChangeListener(cambiorealizadoudp);

		customPref = findPreference("server");
		customPref.setOnPreferenceChangeListener(cambiorealizadoserver);

		customPref = findPreference("serverip");
		customPref.setOnPreferenceChangeListener(cambiorealizadoserverip);

		customPref = findPreference("printerip");
		customPref.setOnPreferenceChangeListener(cambiorealizadoprinterip);
		// Both address entries share one filter array; the filter keeps no state between calls.
		EditTextPreference serverip = (EditTextPreference) findPreference("serverip");
		EditText laip = serverip.getEditText();

		EditTextPreference printerip = (EditTextPreference) findPreference("printerip");
		EditText ipimpre = printerip.getEditText();
		// Filter that only accepts text forming a partial IPv4 address
		InputFilter[] filters = new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Reject the edit unless the result is up to four dot-separated
				// groups of 1-3 digits, each at most 255
				if (end > start) {
					String destTxt = dest.toString();
					// Builds the text as it would be after the edit: the kept prefix, the inserted
					// characters and the kept suffix. For example, with dest "192.16" and "8"
					// typed at the end, resultingTxt is "192.168".
					String resultingTxt = destTxt.substring(0, dstart)
							+ source.subSequence(start, end)
							+ destTxt.substring(dend);
					if (!resultingTxt
							.matches("^\\d{1,3}(\\."
									+ "(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
						// An empty string drops the typed characters; "1..2" fails the pattern
						// because each dot must follow one to three digits.
						return "";
					} else {
						// split drops a trailing empty piece, so "10.0." gives two groups and
						// Integer.valueOf never sees an empty string; "10.300" gives 300 and is
						// refused.
						String[] splits = resultingTxt.split("\\.");
						for (int i = 0; i < splits.length; i++) {
							if (Integer.valueOf(splits[i]) > 255) {
								return "";
							}
						}
					}
				}
				// null keeps the input unchanged.
				return null;
			}
		} };
		laip.setFilters(filters);
		ipimpre.setFilters(filters);
		// customPref still refers to printerip here; its click listener does nothing and returns
		// true.
		customPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						return true;
					}

				});

	}

	static public boolean validIP(String ip) {

		// Both null and empty give false; the listeners accept empty separately so an address can
		// be cleared.
		if (ip == null || ip.equals("")) {
			return false;
		} else {

			ip = ip.trim();
			if ((ip.length() < 6) & (ip.length() > 15))
				return false;

			try {
				Pattern pattern = Pattern
						.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
				Matcher matcher = pattern.matcher(ip);
				return matcher.matches();

			} catch (PatternSyntaxException ex) {
				return false;
			}
		}

	}

	/**
	 * Enables or disables all six connection entries together, but serverip only while "server"
	 * is unchecked.
	 */
	public void habilitaPreferenciasSync(boolean si) {
		Preference customPref = findPreference("tcp");
		customPref.setEnabled(si);
		customPref = findPreference("ficheros");
		customPref.setEnabled(si);
		customPref = findPreference("udp");
		customPref.setEnabled(si);
		customPref = findPreference("server");
		customPref.setEnabled(si);
		customPref = findPreference("serverip");
		// Reads the "server" checkbox's current state, so an earlier change made on the same
		// screen is taken into account.
		customPref.setEnabled(si && !((CheckBoxPreference) findPreference("server")).isChecked());
		customPref = findPreference("printerip");
		customPref.setEnabled(si);
	}

}
