package es.ralbevik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

/**
 * Access to the productos table through mDb from AbstractDbAdapter. open() must be called before
 * any query.
 */
public class ProductosDbAdapter extends AbstractDbAdapter {

	public static final String KEY_NOMBRE = "nombre";
	public static final String KEY_PRECIO = "precio";
	public static final String KEY_STOCK = "stock";
	public static final String KEY_IMAGEN = "imagen";
	public static final String KEY_IDFAMILIA = "idfamilia";
	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "productos";

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public ProductosDbAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns true when at least one row changed. precio and stock are stored as the given text.
	 */
	public boolean update(int id, String nombre, String precio, int familia,
			String stock, String imagen) {
		ContentValues args = new ContentValues();
		args.put(KEY_NOMBRE, nombre);
		args.put(KEY_PRECIO, precio);
		args.put(KEY_STOCK, stock);
		args.put(KEY_IDFAMILIA, familia);
		args.put(KEY_IMAGEN, imagen);

		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
	}

	public long create(String nombre, String precio, int familia, String stock,
			String imagen) {
		ContentValues args = new ContentValues();
		args.put(KEY_NOMBRE, nombre);
		args.put(KEY_PRECIO, precio);
		args.put(KEY_IDFAMILIA, familia);
		args.put(KEY_STOCK, stock);
		args.put(KEY_IMAGEN, imagen);

		// Returns the new row id, or -1 if the insert fails.
		return mDb.insert(DATABASE_TABLE, null, args);
	}

	/**
	 * Delete the product with the given rowId
	 * 
	 * @param rowId
	 *            id of the product to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean delete(long rowId) {

		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the products of the given family, ordered by name
	 * 
	 * @return Cursor over the matching rows
	 */
	public Cursor fetchAllFamilia(int id) {

		// stock is listed twice. The positions are 0 _id, 1 nombre, 2 precio, 3 stock, 4 imagen
		// and 5 stock.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NOMBRE,
				KEY_PRECIO, KEY_STOCK, KEY_IMAGEN, KEY_STOCK }, KEY_IDFAMILIA
				+ "=?",
				new String[] { Integer.toString(id) }, null, null,
				KEY_NOMBRE, null);
	}
	/**
	 * Runs the same query as fetchAllFamilia.
	 */
	public Cursor fetchAllFamiliaSinPadre(int id) {

		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NOMBRE,
				KEY_PRECIO, KEY_STOCK, KEY_IMAGEN, KEY_STOCK }, KEY_IDFAMILIA
				+ "=?",
				new String[] { Integer.toString(id) }, null, null,
				KEY_NOMBRE, null);
	}

	/**
	 * Return a Cursor over the list of all values in the database
	 * 
	 * @return Cursor over all rows
	 */
	public Cursor fetchAll() {

		// imagen sits at position 4 here, unlike in fetch.
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NOMBRE,
				KEY_PRECIO, KEY_STOCK, KEY_IMAGEN }, null, null, null, null,
				null);
	}

	/**
	 * Return a Cursor positioned at the product that matches the given rowId
	 * 
	 * @param rowId
	 *            id of the product to retrieve
	 * @return Cursor positioned to matching product, if found
	 */
	public Cursor fetch(long rowId) throws SQLException {

		// The positions are 0 _id, 1 nombre, 2 precio, 3 imagen, 4 idfamilia and 5 stock.
		// Productos.cargaProducto reads by these positions.
		Cursor mCursor =

		mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NOMBRE,
				KEY_PRECIO, KEY_IMAGEN, KEY_IDFAMILIA, KEY_STOCK },
				KEY_ROWID + "=?", new String[] { rowId + "" }, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Cursor positioned at the product that matches the given name
	 * 
	 * @param nombre
	 *            name of the product to retrieve
	 * @return Cursor positioned to matching product, if found
	 */
	public Cursor fetchNombre(String nombre) throws SQLException {
		String q;
		q = "select * from " + DATABASE_TABLE
				+ " where nombre= ?  ";

		// Uses an exact "=" match, which is case-sensitive under SQLite's default collation.
		// Callers treat getCount() > 0 as a duplicate.
		Cursor mCursor = mDb.rawQuery(q, new String[] { nombre });

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

}
