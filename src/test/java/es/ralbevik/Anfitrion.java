package es.ralbevik;

import android.app.Application;
import android.content.res.AssetManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;

/**
 * The host's part under Robolectric: external storage mounted, and the device's data path
 * (ANDROID_DATA/data/es.ralbevik) linked to this test's application data folder.
 */
public class Anfitrion {
	public static void prepara() throws Exception {
		// Without a mounted state the app would not write under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// The app reads and writes under Environment.getDataDirectory()/data/es.ralbevik. The link
		// sends those paths to the application data folder Robolectric gives this test.
		Path enlace = new File(Environment.getDataDirectory(), "data/es.ralbevik").toPath();
		Files.createDirectories(enlace.getParent());
		// createSymbolicLink fails if the link already exists, for example when the JVM runs a
		// second test.
		Files.deleteIfExists(enlace);
		Files.createSymbolicLink(enlace, new File(app.getApplicationInfo().dataDir).toPath());
		// Code that writes straight into databases/ finds the folder already there.
		new File(app.getApplicationInfo().dataDir, "databases").mkdirs();
	}

	/**
	 * Robolectric lists the framework's asset folders file by file; a device lists a folder by
	 * its name (robolectric.properties registers this).
	 */
	@Implements(AssetManager.class)
	public static class Activos extends ShadowArscAssetManager14 {
		@Implementation
		protected static String[] nativeList(long ptr, String ruta) throws IOException {
			LinkedHashSet<String> nombres = new LinkedHashSet<String>();
			// Keeps only the first path segment. The set drops repeats and keeps order, so
			// "fonts/a.ttf" and "fonts/b.ttf" list as one "fonts".
			for (String nombre : ShadowArscAssetManager10.nativeList(ptr, ruta))
				nombres.add(nombre.split("/")[0]);
			return nombres.toArray(new String[0]);
		}
	}
}
