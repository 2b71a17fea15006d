package es.ralbevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * One image per bitmap, in the order of the array, so that a position picks the same entry in
 * Imagenes; a null bitmap (not a png) shows an empty image.
 */
public class GalleryAdapter extends BaseAdapter {
	private Context contexto;
	private Bitmap[] imagenes;

	public GalleryAdapter(Context contexto, Bitmap[] imagenes) {
		this.contexto = contexto;
		this.imagenes = imagenes;
	}

	public int getCount() {
		return imagenes.length;
	}

	public Object getItem(int position) {
		return imagenes[position];
	}

	public long getItemId(int position) {
		// The id is the position, which matches the index into imagenes and Imagenes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new view is built on every call.
		ImageView imagen = new ImageView(contexto);
		imagen.setImageBitmap(imagenes[position]);
		// Each cell is 72x72 pixels, the size images are scaled to.
		imagen.setLayoutParams(new Gallery.LayoutParams(72, 72));
		imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return imagen;
	}
}
