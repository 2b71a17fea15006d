/*
 * Reads and writes the families table: id, name, image path and parent id. A parent of 0 marks a
 * top-level family, which is what fetchAllSinPadre and fetchSinPadre select. deleteCascade removes
 * the family's products before the family itself. Single-row fetches return a cursor already moved
 * to its first row. fetchArray and fetchArrayId fill the public arrays in name order, so the same
 * index refers to one family while the table is unchanged between calls.
 */
package es.ralbevik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class FamiliasDbAdapter extends AbstractDbAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NOMBRE = "nombre";
	public static final String KEY_IMAGEN = "imagen";
	/**
	 * Parent family id; Familias stores 0 when "None" is chosen.
	 */
	public static final String KEY_PADRE = "padre";
	private static final String DATABASE_CASCADA = "productos";
	public static final String KEY_CASCADA = "idfamilia";
	
	private static final String DATABASE_TABLE = "familias";
	public int[] familiasid;
	public String[] familias;
	public String[] familiasimagenes;

	public FamiliasDbAdapter(Context ctx) {
		super(ctx);
	}


	public long create(String nombre,String imagen,int padre ) {	
		ContentValues args = new ContentValues();
		args.put(KEY_NOMBRE, nombre);
		args.put(KEY_IMAGEN, imagen);
		args.put(KEY_PADRE,padre);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		return mDb.insert(DATABASE_TABLE, null, args);
	}
	
	public boolean update(int fila,String nombre, String imagen,int padre) {
		ContentValues args = new ContentValues();
		args.put(KEY_NOMBRE, nombre);
		args.put(KEY_IMAGEN, imagen);
		args.put(KEY_PADRE,padre);
		// True only when at least one row changed.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + fila, null) > 0;
	}
	
	public boolean delete(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean deleteCascade(long rowId) {
		// Products whose idfamilia equals rowId are removed first; the returned value reflects
		// only the family delete.
		mDb.delete(DATABASE_CASCADA, KEY_CASCADA + "=?", new String[] { "" + rowId });
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	 public Cursor fetchAll() {
			// Sorted by name, with columns in the order 0 id, 1 name, 2 image, 3 parent, which
			// callers read by index.
			return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,KEY_NOMBRE,KEY_IMAGEN,KEY_PADRE}, null, null, null, null,KEY_NOMBRE);
	 }
	
	 public Cursor fetchAllSinPadre() {
			return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,KEY_NOMBRE,KEY_IMAGEN,KEY_PADRE}, KEY_PADRE+"=0", null, null, null,KEY_NOMBRE);
	 }
	 
	 public Cursor fetch(long rowId) throws SQLException {
	     Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
	    		 KEY_ROWID,KEY_NOMBRE,KEY_IMAGEN,KEY_PADRE},KEY_ROWID + "=?" , new String[] {rowId+""}, null,null, null, null);
	     if (mCursor != null) {
	        mCursor.moveToFirst();
	     }
	     return mCursor;
	 }
	 
	 public Cursor fetchSinPadre(long rowId) throws SQLException {
	     Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
	    		 KEY_ROWID,KEY_NOMBRE,KEY_IMAGEN,KEY_PADRE},KEY_ROWID + "=? and "+KEY_PADRE+"=0", new String[] {rowId+""}, null,null, null, null);
	     if (mCursor != null) {
	        mCursor.moveToFirst();
	     }
	     return mCursor;
	 }
	 
	 /**
	  * Returns families whose parent is rowId.
	  */
	 public Cursor fetchHijos(long rowId) throws SQLException {
	     Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
	    		 KEY_ROWID,KEY_NOMBRE,KEY_IMAGEN,KEY_PADRE},KEY_PADRE + "=?" , new String[] {rowId+""}, null,null, null, null);
	     if (mCursor != null) {
	        mCursor.moveToFirst();
	     }
	     return mCursor;
	 }
	 
	 /**
	  * campo 1 returns names and any other value returns image paths; both arrays are refilled on
	  * every call.
	  */
	 public String[] fetchArray(int campo) throws SQLException {
		  String nombre;
		  Cursor cur=fetchAll();
		  familias= new String[cur.getCount()]; 
		  familiasimagenes= new String[cur.getCount()]; 
		  if (cur.moveToFirst()) {
	   		do {
	   			nombre=cur.getString(cur.getColumnIndex(KEY_NOMBRE));
	   			familias [cur.getPosition()]= nombre;
	   			familiasimagenes [cur.getPosition()]= cur.getString(cur.getColumnIndex(KEY_IMAGEN));
	   		} while(cur.moveToNext());
		  }
		  cur.close();
		  return (campo==1? familias:familiasimagenes);
	 }
	 
	public int[] fetchArrayId() throws SQLException {
		int nombre;
		Cursor cur=fetchAll();
		familiasid= new int[cur.getCount()]; 
		if (cur.moveToFirst()) {
			do {
				nombre=cur.getInt(cur.getColumnIndex(KEY_ROWID));
				familiasid [cur.getPosition()]= nombre;
	   		} while(cur.moveToNext());
		}
		cur.close();
		return familiasid;
	}
	

}
