package es.ralbevik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.Date;

public class pedidosDBAdapter extends AbstractDbAdapter {
        
        public static final String KEY_ROWID = "_id";
        public static final String KEY_FECHA = "fecha";
        public static final String KEY_MESA = "idmesa";
        public static final String KEY_CAMARERO = "idcamarero";
                        
        private static final String DATABASE_TABLE = "pedidos";
        
        
      
		public String[] familias,familiasimagenes;
		
        public int familiasid[];
       
         

        
        public pedidosDBAdapter(Context ctx) {
                super(ctx);
        }
        
        /**
         * Creates a new order for the given table and waiter, stamped with the current date.
         * 
         * @return rowId or -1 if failed
         */
        public long create(int mesa,int camarero) {
                
                // Storing the date as text in this form makes the sort by fecha chronological and
                // lets date(fecha) match a day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                ContentValues args = new ContentValues();
                args.put(KEY_FECHA,dateFormat.format(date));
                args.put(KEY_MESA, mesa);
                args.put(KEY_CAMARERO, camarero);
               
                
                        
                return mDb.insert(DATABASE_TABLE, null, args);
        }
        
        /**
         * Inserts one order line and lowers the stock of every product with that name. It always
         * returns true; failures surface as exceptions, not as false.
         */
        public boolean createlinea(long idpedido, float cantidad,String nombre, float precio)
        {
        	// Only nombre is bound as a parameter; the numeric values are written into the SQL
        	// text.
        	String sentencia=  "INSERT INTO lineaspedidos (idpedido,cantidad,nombre,precio) values (";
		                	sentencia+=idpedido+
		                	"," +
		                	cantidad+
		                 	",?," +                                    	                               
		                 	precio+")";         	
		                	SQLiteStatement stmt = mDb.compileStatement(""+sentencia);
		                    stmt.bindString(1, nombre);
		                    stmt.executeInsert();    
		                    stmt.close();
 	                
                // the product's stock is reduced by the quantity ordered
                sentencia = "update productos set stock=stock-"+cantidad+" where nombre=? and stock>0;";
                mDb.execSQL(sentencia,new String[]{nombre});
	                

        	return true;
        }
        
        /**
         * Delete the order with the given rowId
         * 
         * @param rowId id of order to delete
         * @return true if deleted, false otherwise
         */
        public boolean delete(long rowId) {
                
                return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
        }

        
        /**
         * Removes only the pedidos row, as delete does; the order's lines are removed by
         * deleteLineas.
         */
        public boolean deleteCascade(long rowId) {
        	return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;	                
        }
        public boolean deleteLineas(int id) {
            
            // Returns false when the order had no lines.
            return mDb.delete("lineaspedidos","idpedido=" + id,null) > 0;
            
    }
       
        /**
         * Return a Cursor over all orders, sorted by date
         * 
         * @return Cursor over all orders
         */
        public Cursor fetchAll() {
                
                return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_FECHA,
                		KEY_MESA,KEY_CAMARERO}, null, null, null, null, KEY_FECHA);
        }

       
        /**
         * Return a Cursor positioned at the order that matches the given rowId
         * 
         * @param rowId id of order to retrieve
         * @return Cursor positioned to matching order, if found
         * @throws SQLException if order could not be found/retrieved
         */
        public Cursor fetch(long rowId) throws SQLException {
                
                // The match is on the primary key, so there is at most one row. With no match the
                // cursor is empty, and callers must check it before reading.
                Cursor mCursor =
                        
                	mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,KEY_FECHA,
                    		KEY_MESA,KEY_CAMARERO}, KEY_ROWID + "=" + rowId, null,
                                null, null, null, null);
                if (mCursor != null) {
                        mCursor.moveToFirst();
                }
                return mCursor;
                
        }
        
        
        /**
         * Return a Cursor over the orders placed on the given day
         * 
         * @param fecha day in yyyy-MM-dd form
         * @return Cursor over the matching orders
         */
        public Cursor fetchAll(String fecha) throws SQLException {
                
                // date() drops the time part stored by create, so fecha must be given as
                // yyyy-MM-dd.
                Cursor mCursor =
                	mDb.rawQuery("select * from pedidos where date(fecha)=?",new String[]{String.valueOf(fecha)});        	
                return mCursor;
                
        }
        
        public Cursor fetchLineasArray(int id) throws SQLException
        {
        	// The last column holds the _id of the product with the same name, or NULL when none
        	// exists.
        	return mDb.rawQuery("select *,(select _id from productos where nombre=lineaspedidos.nombre) from lineaspedidos where idpedido="+id,null);
        }

        public int fetchMaxId()
        {
        // max always returns one row, NULL on an empty table, so moveToFirst always finds a row.
        Cursor  mCursor = mDb.rawQuery("select max("+KEY_ROWID+") from "+DATABASE_TABLE,null);
        mCursor.moveToFirst();
        int dev=(int) mCursor.getInt(0);
        mCursor.close();
        return dev;
        }
}
