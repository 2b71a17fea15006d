/*
 * Creates, seeds and upgrades the SQLite database shared by the bar's data adapters, and gives
 * subclasses an open/close lifecycle around it. A subclass is built with a Context, then calls
 * open(), which makes a DatabaseHelper and stores a writable database in mDb for its queries. The
 * helper builds five tables on first use (families, products, orders, order lines and tables) and
 * fills families and products with a fixed menu. When the stored schema is older than
 * DATABASE_VERSION, onUpgrade brings it forward step by step. close() releases the helper, and
 * with it the database.
 */
package es.ralbevik;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractDbAdapter {

	/**
	 * Log tag shared by subclasses.
	 */
	protected static final String TAG = "BarPOS";
	/**
	 * Null until open() runs; close() uses it, so open() must come first.
	 */
	protected DatabaseHelper mDbHelper;
	/**
	 * Writable handle set by open(); subclasses run their queries against it.
	 */
	protected SQLiteDatabase mDb;

	protected static final String DATABASE_NAME = "DBarPos";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold an older file, with
	 * the stored and new numbers as oldVersion and newVersion.
	 */
	protected static final int DATABASE_VERSION = 4;

	/**
	 * padre defaults to 0, the value every seeded family uses and the one onUpgrade writes into
	 * existing rows.
	 */
	protected static final String TABLE_CREATE_FAMILIAS =
		"CREATE TABLE familias (_id INTEGER PRIMARY KEY, " + "nombre TEXT, " + "imagen TEXT, "
			+ "padre INTEGER DEFAULT(0))";
	/**
	 * idfamilia holds a familias _id; the seed rows use 1 to 7.
	 */
	protected static final String TABLE_CREATE_PRODUCTOS =
		"CREATE TABLE productos (_id INTEGER PRIMARY KEY, " + "nombre TEXT, "
			+ "precio NUMERIC, " + "stock NUMERIC, " + "imagen TEXT, "
			+ "idfamilia INTEGER )";

	protected static final String TABLE_CREATE_PEDIDOS =
		"CREATE TABLE pedidos (_id INTEGER PRIMARY KEY ,"
		+"fecha DATE,idmesa INTEGER,idcamarero INTEGER)";

	/**
	 * Order lines keep their own name and price columns instead of a product id, and their key
	 * column is id rather than _id.
	 */
	protected static final String TABLE_CREATE_LINEASPEDIDOS =
		"CREATE TABLE lineaspedidos (id INTEGER PRIMARY KEY ,idpedido INTEGER,"
		+" cantidad NUMERIC, nombre TEXT,precio NUMERIC  )";

	/**
	 * No primary key, so duplicate _id values are accepted.
	 */
	protected static final String TABLE_CREATE_MESAS =
		"CREATE TABLE mesas (_id INTEGER , nombre TEXT)"; 


	protected final Context mCtx;

	protected static class DatabaseHelper extends SQLiteOpenHelper {



		/**
		 * Passing a null CursorFactory gives the default cursors.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Called by SQLiteOpenHelper only when the database file does not yet exist, and from
		 * onUpgrade's else branch.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(TABLE_CREATE_FAMILIAS);

			db.execSQL(TABLE_CREATE_PRODUCTOS);

			db.execSQL(TABLE_CREATE_PEDIDOS);

			db.execSQL(TABLE_CREATE_LINEASPEDIDOS);

			db.execSQL(TABLE_CREATE_MESAS);


			// execSQL runs one statement per call, so the inserts are joined and split on ';'. The
			// trailing ';' leaves no empty element, because String.split drops trailing empty
			// strings. No value contains ';', and a doubled quote such as '' inside a value is
			// SQL's escape for one quote.
			String[] ins=("INSERT INTO familias VALUES(1,'Appetizers','/mnt/sdcard/BarPOS/salad2.png',0);"+
					"INSERT INTO familias VALUES(2,'Signature Dishes','/mnt/sdcard/BarPOS/primeros.png',0);"+ 
					"INSERT INTO familias VALUES(3,'Traditiona Irish Faire','/mnt/sdcard/BarPOS/segundos.png',0);"+ 
					"INSERT INTO familias VALUES(4,'Burgers & panni''s','/mnt/sdcard/BarPOS/hamburguesa.png',0);"+ 
					"INSERT INTO familias VALUES(5,'Sandwiches & Wraps','/mnt/sdcard/BarPOS/sandwitch.png',0);"+ 
					"INSERT INTO familias VALUES(6,'Salads','/mnt/sdcard/BarPOS/ensalada.png',0);"+
					"INSERT INTO familias VALUES(7,'Beers','/mnt/sdcard/BarPOS/beer.png',0);").split(";");
			for(String s:ins)
				db.execSQL(s);
			ins=null;


			// The last value of each row is the familias _id the product belongs to, for example 7
			// for the beers and 1 for the first group of dishes.
			ins=("INSERT INTO productos VALUES(1,'Blue Moon',3,10,'/mnt/sdcard/BarPOS/bluemoon.png',7);"+
			"INSERT INTO productos VALUES(2,'Magner''s',2,10,'/mnt/sdcard/BarPOS/magners.png',7);"+
			"INSERT INTO productos VALUES(4,'Coors Light',2,10,'/mnt/sdcard/BarPOS/coorslight.png',7);"+
			"INSERT INTO productos VALUES(5,'Budweiser',2.5,10,'/mnt/sdcard/BarPOS/budweiser.png',7);"+
			"INSERT INTO productos VALUES(6,'Bud Light',2,10,'/mnt/sdcard/BarPOS/budlight.png',7);"+
			"INSERT INTO productos VALUES(7,'Sierra Nevada',1.99,10,'/mnt/sdcard/BarPOS/sierra.png',7);"+
			"INSERT INTO productos VALUES(8,'Smithwick''s',2,10,'/mnt/sdcard/BarPOS/smith.png',7);"+
			"INSERT INTO productos VALUES(9,'Guinness',3,10,'/mnt/sdcard/BarPOS/guiness.png',7);"+
			"INSERT INTO productos VALUES(10,'Bass',2,10,'/mnt/sdcard/BarPOS/baas.png',7);"+
			"INSERT INTO productos VALUES(11,'Miller',2,10,'/mnt/sdcard/BarPOS/miller.png',7);"+
			"INSERT INTO productos VALUES(12,'Murphy''s',2,10,'/mnt/sdcard/BarPOS/Murphys.png',7);"+
			"INSERT INTO productos VALUES(13,'Newcastle',1.75,10,'/mnt/sdcard/BarPOS/newcastle.png',7);"+
			"INSERT INTO productos VALUES(14,'Heineken',1.75,10,'/mnt/sdcard/BarPOS/heineken.png',7);"+
			"INSERT INTO productos VALUES(15,'Magic Hat',2,0,'/mnt/sdcard/BarPOS/magichat.png',7);"+
			"INSERT INTO productos VALUES(16,'Old Speckle Hen',3,10,'/mnt/sdcard/BarPOS/old.png',7);"+


			"INSERT INTO productos VALUES(18,'Soup Du Jour',2.95,10,'/mnt/sdcard/BarPos/soup.png',1);"+
			"INSERT INTO productos VALUES(19,'French Onion ',3.25,10,'/mnt/sdcard/BarPos/onion.png',1);"+
			"INSERT INTO productos VALUES(20,'Crock of Chili',5.5,10,'/mnt/sdcard/BarPos/chili.png',1);"+
			"INSERT INTO productos VALUES(21,'Mozzarella S',6.5,10,'/mnt/sdcard/BarPos/mozarella.png',1);"+
			"INSERT INTO productos VALUES(22,'Chiken Fingers',6.5,10,'/mnt/sdcard/BarPos/pollo.png',1);"+
			"INSERT INTO productos VALUES(23,'Baby Burger',8.5,10,'/mnt/sdcard/BarPos/burger2.png',1);"+
			"INSERT INTO productos VALUES(24,'Fried Calamari',8.25,10,'/mnt/sdcard/BarPos/calamares.png',1);"+
			"INSERT INTO productos VALUES(25,'Buffalo Wings',8.95,10,'/mnt/sdcard/BarPos/buffalo.png',1);"+
			"INSERT INTO productos VALUES(26,'Qesadilla',8.95,0,'/mnt/sdcard/BarPOS/quesadilla.png',1);"+
			"INSERT INTO productos VALUES(27,'Buffalo Fingers',6.95,0,'/mnt/sdcard/BarPos/buffalowings.png',1);"+
			"INSERT INTO productos VALUES(28,'Personal Pizza',8.95,0,'/mnt/sdcard/BarPOS/pizza.png',1);"+
			"INSERT INTO productos VALUES(29,'Potato Skins',6.5,0,'/mnt/sdcard/BarPos/potatos.png',1);"+
			"INSERT INTO productos VALUES(30,'Nachos Grande',8,0,'/mnt/sdcard/BarPos/nachos.png',1);"+

			"INSERT INTO productos VALUES(31,'Hamburger',6.95,0,'/mnt/sdcard/BarPOS/hamburguesa.png',4);"+
			"INSERT INTO productos VALUES(32,'Cheeseburger',6.95,0,'/mnt/sdcard/BarPOS/hamburguesa.png',4);"+
			"INSERT INTO productos VALUES(33,'Turkey Burger',7,0,'/mnt/sdcard/BarPOS/hamburguesa.png',4);"+
			"INSERT INTO productos VALUES(34,'Chicken Fajita',8.95,0,'/mnt/sdcard/BarPos/fajita.png',4);"+
			"INSERT INTO productos VALUES(35,'Steamed Panini',9.95,0,'/mnt/sdcard/BarPos/panini.png',4);"+
			"INSERT INTO productos VALUES(36,'Turkey & Mozzar','',0,'/mnt/sdcard/BarPOS/turkeysandwitch.png',4);"+
			"INSERT INTO productos VALUES(37,'Mixed Greens',5.5,0,'/mnt/sdcard/BarPOS/greens.png',6);"+
			"INSERT INTO productos VALUES(38,'Caesar Salad',6.95,0,'/mnt/sdcard/BarPOS/caesar.png',6);"+
			"INSERT INTO productos VALUES(39,'Chefs Salad',10.75,0,'/mnt/sdcard/BarPOS/salad3.png',6);"+
			"INSERT INTO productos VALUES(40,'Tuna salad',10,0,'/mnt/sdcard/BarPOS/tuna.png',6);"+
			"INSERT INTO productos VALUES(41,'Chicken Salad',7.45,0,'/mnt/sdcard/BarPOS/chickensalad.png',5);"+
			"INSERT INTO productos VALUES(42,'Turkey',5.95,0,'/mnt/sdcard/BarPOS/salad2.png',5);"+
			"INSERT INTO productos VALUES(43,'Coorned Beef ',7.95,0,'/mnt/sdcard/BarPOS/beef.png',5);"+
			"INSERT INTO productos VALUES(44,'Turkey Wrap',9.95,0,'/mnt/sdcard/BarPos/turkeywrap.png',5);"+
			"INSERT INTO productos VALUES(45,'Veggie Wrap',9.95,0,'/mnt/sdcard/BarPos/veggiewrap.png',5);"+
			"INSERT INTO productos VALUES(46,'Breakfast',9.95,0,'/mnt/sdcard/BarPos/breakfast.png',3);"+
			"INSERT INTO productos VALUES(47,'Sherpherds Pie',9.95,0,'/mnt/sdcard/BarPOS/sherper.png',3);"+
			"INSERT INTO productos VALUES(48,'Chicken pot pie',9.95,0,'/mnt/sdcard/BarPOS/pie.png',3);"+
			"INSERT INTO productos VALUES(49,'Bangers & Mash',8.5,0,'/mnt/sdcard/BarPOS/bangersmash.png',3);"+
			"INSERT INTO productos VALUES(50,'Fish & Chips',9.95,0,'/mnt/sdcard/BarPOS/fishchips.png',3);"+
			"INSERT INTO productos VALUES(51,'Irish Stew',9.5,0,'/mnt/sdcard/BarPOS/stew.png',3);"+
			"INSERT INTO productos VALUES(52,'Beef & Cabbage',9.5,0,'/mnt/sdcard/BarPOS/beef.png',3);"+
			"INSERT INTO productos VALUES(53,'Fllt Mignon',21.95,0,'/mnt/sdcard/BarPOS/filet.png',2);"+
			"INSERT INTO productos VALUES(54,'Chicken Parmigana ',8.95,0,'/mnt/sdcard/BarPOS/chickenParmesan.png',2);"+
			"INSERT INTO productos VALUES(55,'Sirilon Steak',16.95,'0','/mnt/sdcard/BarPOS/steak.png',2);"+
			"INSERT INTO productos VALUES(56,'Pork Chops',10.5,0,'/mnt/sdcard/BarPOS/pork.png',2);"+
			"INSERT INTO productos VALUES(57,'Fried Chicken',8.85,0,'/mnt/sdcard/BarPOS/ChickenSalad.png',2);"+
			"INSERT INTO productos VALUES(58,'Chicken Piccata',9.95,0,'/mnt/sdcard/BarPOS/chickenpicata.png',2);"+
			"INSERT INTO productos VALUES(59,'BBQ Ribs',14,0,'/mnt/sdcard/BarPOS/ribs.png',2);"+
			"INSERT INTO productos VALUES(60,'Chipolte Rigatoni',8.95,0,'/mnt/sdcard/BarPOS/rigatoni.png',2);"+
			"INSERT INTO productos VALUES(61,'Deep Fried Shrimp ',10.95,0,'/mnt/sdcard/BarPOS/shrimp.png',2);"+
			"INSERT INTO productos VALUES(62,'Herb Crusted Salmon',10.95,0,'/mnt/sdcard/BarPOS/salmon.png',2);"+
			"INSERT INTO productos VALUES(63,'Sauteed Sea Scallops',12.95,0,'/mnt/sdcard/BarPOS/scalope.png',2);"+
			"INSERT INTO productos VALUES(64,'BBQ Chicken Wrap',9.95,0,'/mnt/sdcard/BarPOS/turkeywrap.png',5);").split(";");
			for(String s:ins)
				db.execSQL(s);
			ins=null;
		 
		}

		/**
		 * Runs inside getWritableDatabase() when the stored version is below DATABASE_VERSION.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs first on every upgrade, whatever the old version.
			db.execSQL("DROP TABLE IF EXISTS routes");
			// From version 1 or 2 both steps run: mesas is created and padre is then added. From
			// version 3 only padre is added.
			if (oldVersion<3 ) {
				db.execSQL("CREATE TABLE mesas (_id INTEGER , nombre TEXT)");

			}
			if (oldVersion<4 ) {
				db.execSQL("ALTER TABLE familias ADD COLUMN padre INTEGER DEFAULT (0)");
				// Sets padre to 0 in every existing row, so existing families sit at the top level
				// like the seeded ones.
				db.execSQL("UPDATE familias set padre=0");
			} else {
				// Reached only when oldVersion is already 4 or more.
				onCreate(db);
			}
		}
	}

	public AbstractDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Returns this so construction and opening can be chained, as in new SomeAdapter(ctx).open().
	 * getWritableDatabase may run onCreate or onUpgrade at this point.
	 */
	public AbstractDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper also closes mDb.
	 */
	public void close() {
		mDbHelper.close();
	}
}
