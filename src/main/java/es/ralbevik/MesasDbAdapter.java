/*
 * Reads and writes the mesas table of id and name through mDb, inherited from AbstractDbAdapter,
 * which callers such as Mesas use between open and close.
 */
package es.ralbevik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class MesasDbAdapter extends AbstractDbAdapter{
	private static final String DATABASE_TABLE = "mesas";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NOMBRE = "nombre";
	public String[] mesas;
	public int[] mesasid;

	public MesasDbAdapter(Context ctx) {
		super(ctx);
	}
	public void create(int id,String nombre) {
        // The caller supplies the id rather than letting the database generate it, and both values
        // are bound arguments.
        mDb.execSQL("INSERT INTO "+DATABASE_TABLE+" (_id,"+ KEY_NOMBRE+") VALUES (?,?)", new Object[] {id, nombre});
		}
	public boolean update(int id,String nombre) {
		ContentValues args = new ContentValues();
		args.put(KEY_NOMBRE, nombre);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + id, null) > 0;
	}
	public boolean delete(long rowId) {

		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	public Cursor fetchAll() {

		// Ordered by name; fetchArray and fetchArrayId each run this query separately, so their
		// arrays line up index by index if the table does not change between the two calls.
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,KEY_NOMBRE},null, null,null, null, KEY_NOMBRE);
	}
	public Cursor fetch(long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,KEY_NOMBRE}, KEY_ROWID + "=?",new String[] { ""+ rowId }, null, null, null, null);
		if (mCursor != null) {
			// Positioned on the first row so the caller can read columns at once; with no match
			// the cursor is simply empty.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public String[] fetchArray() throws SQLException {
	    Cursor cur = fetchAll();
		// The result is also kept in the public mesas field and replaced on each call.
		mesas= new String[cur.getCount()];

		if (cur.moveToFirst()) {
			do {
			    String nombre = cur.getString(cur.getColumnIndex(KEY_NOMBRE));
		        mesas[cur.getPosition()] = nombre;
			} while (cur.moveToNext());
		}
		cur.close();
		return mesas;
	}

	public int[] fetchArrayId() throws SQLException {
	    Cursor cur = fetchAll();
		mesasid= new int[cur.getCount()];

		if (cur.moveToFirst()) {
			do {
			    int id = cur.getInt(cur.getColumnIndex(MesasDbAdapter.KEY_ROWID));
			    mesasid[cur.getPosition()] = id;
			} while (cur.moveToNext());
		}
		cur.close();
		return mesasid;
	}
}
