package es.ralbevik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Reads an image file and scales it to fit a square of the given side, keeping its proportions.
 */
public class BitmapScaler {
	private Bitmap escalado;

	public BitmapScaler(File fichero, int lado) throws IOException {
		Bitmap original = BitmapFactory.decodeFile(fichero.getAbsolutePath());
		if (original == null)
			throw new IOException("No se puede leer " + fichero);
		// The tighter side sets the scale, so the image fits inside the square. For 288x144 into
		// 72 the scale is min(0.25, 0.5) = 0.25, giving 72x36.
		float escala = Math.min((float) lado / original.getWidth(), (float) lado / original.getHeight());
		// A very thin image could round to 0 here, and createScaledBitmap rejects a zero width or
		// height.
		int ancho = Math.max(1, Math.round(original.getWidth() * escala));
		int alto = Math.max(1, Math.round(original.getHeight() * escala));
		escalado = Bitmap.createScaledBitmap(original, ancho, alto, true);
	}

	public Bitmap getScaled() {
		return escalado;
	}
}
