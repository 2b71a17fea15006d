/*
 * Keeps table ids and names in memory, loaded from MesasDbAdapter when constructed, and writes
 * name changes through to the database.
 */
package es.ralbevik;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

public class Mesas{


	private Map<Integer,String> mesas = new HashMap<Integer, String>();
	Context ctx;
	public Mesas(Context cx) {
		ctx = cx;
		MesasDbAdapter bd = new MesasDbAdapter(ctx);
		bd.open();
		Cursor cur = bd.fetchAll();
		if (cur.moveToFirst()) {
			do {
				int id = cur.getInt(0);
				String nombre = cur.getString(1);
				mesas.put(id,nombre);
			} while (cur.moveToNext());
		}
		cur.close();
		bd.close();
	}
	public Map<Integer,String> getMesas(){
		return mesas;
	}
	public void modificaNombre(int num, String nombre) {
		MesasDbAdapter bd = new MesasDbAdapter(ctx);
		bd.open();
		// Whether the id is in the loaded map decides between updating the row and inserting it
		// with this id.
		if(mesas.containsKey(num))
			bd.update(num, nombre);
		else
			bd.create(num, nombre);
		mesas.put(num,nombre);
		bd.close();
	}
		
}
