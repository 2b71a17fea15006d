/*
 * Point-of-sale activity that shows a bar of top-level family buttons, a grid of the chosen
 * family's products followed by its sub-families, a numeric keypad that writes into the txttotal
 * field, and the order lines of the selected table. Each table's order is a Comanda in the static
 * comandas array, indexed by table number. Table buttons carry view ids 16000+index and order-line
 * minus buttons carry 15000+line position, so the listeners recover indexes from view ids. Product
 * and family rows are read from the databases into parallel arrays. The lineas map holds ordered
 * quantities per product id, which the grid subtracts from stock. When the "pro" preference is on,
 * a Protocolo service is started and bound: local edits are sent through it, and messages posted
 * to the static Handler are applied by manejaMensajes.
 */
package es.ralbevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BarPOS extends Activity  implements OnClickListener {
	/**
	 * Intent that started the Protocolo service; it stays null until arrancaProtocolo gets past
	 * its Wi-Fi and connection checks, and the "pro" and SERVERDETECTADO paths and onDestroy stop
	 * the service through it.
	 */
	Intent intent;
	WifiManager wifi;
	
	/**
	 * The TCP error dialog is kept here so that repeated FALLO messages reuse one dialog and only
	 * show it again when it is hidden.
	 */
	private AlertDialog ad;
	/**
	 * Bound service instance, set in onServiceConnected and cleared in onServiceDisconnected;
	 * every mandaMensaje call dereferences it.
	 */
	private Protocolo protocolo;
	
	/**
	 * Static so that code holding only the handler (Backup threads, Dialogos, pagoDialog, the
	 * service) can post Messages; the string in msg.obj selects the branch in manejaMensajes.
	 */
	public static Handler manejador;
		
	/**
	 * Parallel product arrays for the current family only: index i of each array describes the
	 * same product, and i is also the grid position and the view id of that product's cell.
	 */
	public String[] productos;
	public float[] productosprecios;
	public int[] productosid;
	public String[] productosimagenes;
	public int[] productosstock;
	
	/**
	 * Parallel arrays over all families; the array index is the view id of the family button, and
	 * familiaspadre 0 marks a top-level family.
	 */
	public String[] familias;
	public int[] familiasid;
	public String[] familiasimagenes;
	public int[] familiaspadre;
	
	/**
	 * Child families of the current family, shown as folder cells after the products in the grid.
	 */
	public String[] familiassp;
	public String[] familiasspimagenes;
	public int[] familiasspid;
		
	public float suma=0;
	/**
	 * Set by any digit or decimal key; while true, the number typed in txttotal is used as the
	 * quantity of a product tap or the price of a "Varios" line instead of 1.
	 */
	public boolean multiplicador=false;
	/**
	 * Quantity stored by the first press of button4 and used by the second press of button4 or
	 * button15; 0 means nothing is pending.
	 */
	public float acumulador=0;
	public float coma=1;
	
	/**
	 * Set when a NUMEROMESAS message commits a new table count, so that the resize that follows
	 * does not send the count back to peers; redimensionaMesas clears it after skipping the send
	 * once.
	 */
	private boolean semaforoMesas=false;
	/**
	 * Product id to whole units ordered across the tables, built by adding (int) casts of
	 * quantities, so a 0.5 quantity adds 0; getView subtracts this from stock for the badge.
	 */
	public Map <Integer,Integer> lineas=new HashMap <Integer, Integer>();
	/**
	 * Custom table names keyed by table index, loaded from Mesas; tables without an entry get the
	 * default label followed by their index.
	 */
	public Map <Integer,String> mesas=new HashMap<Integer, String>();
	
	public Button [] botonesgrupos;
	GridView GridProductos;
	/**
	 * Product names followed by sub-family names; the adapter treats positions below
	 * productos.length as products and the rest as folders, for example 3 products and 2
	 * sub-families give positions 3 and 4 for sub-families 0 and 1.
	 */
	public String [] combinado;

	/**
	 * Database id of the shown family, not an array index; 0 makes cargaArrays pick the first
	 * family it loads.
	 */
	private int currentfamilia=0;
	/**
	 * Index into comandas of the shown order; during an order edit it equals nummesas, the extra
	 * slot past the last table.
	 */
	private int currentmesa=0;
	private Context cntx;
	
	/**
	 * Table to return to once an edited order is saved.
	 */
	private int encualestaba;
	/**
	 * Id of the stored order being edited, passed to Comanda.cargar and later to
	 * Comanda.actualiza.
	 */
	private int editando;
	/**
	 * Number of tables; comandas holds at least one slot even when this is 0, and one slot more
	 * than this while edicion is true.
	 */
	public static int nummesas;
    private Display display;
	/**
	 * True while a stored order chosen in ListadoPedidos is loaded into the extra slot; table
	 * buttons are disabled and checkoutComanda writes back to that order instead of saving a new
	 * one.
	 */
	public static boolean edicion=false;
	private static DecimalFormat df =new java.text.DecimalFormat("#.##");
	
	/**
	 * Shared with Protocolo.comandas; every resize creates a new array, so that field is
	 * reassigned after resizes in redimensionaMesas and checkoutComanda.
	 */
	public static Comanda[] comandas;
	
	/**
	 * Mirrors the "cambio" preference: when true, checkout first opens pagoDialog, and its PAGADO
	 * message performs the checkout.
	 */
	private boolean tender=true;
	/**
	 * Mirrors the "edicionrapida" preference: enables long-click editors on family, product,
	 * folder and table buttons and adds the "+" table button.
	 */
	private boolean edicionrapida=true;
	private boolean isPRO=false;

	/**
	 * Tracks whether serviceConnection is bound, so that unbindService is only called after a
	 * bind.
	 */
	public boolean bindao=false;

	/**
	 * Startup order matters: cargaPreferencias builds nummesas and comandas, and cargaArrays fills
	 * combinado, before CrearInterface creates the table buttons and the grid adapter that read
	 * them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created before anything else so that messages posted during startup have
		// a target; it runs on the main thread, so manejaMensajes may touch views.
		manejador = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				manejaMensajes(msg);
			}
		};
		cntx=this;
		
		Eula.show(this);
		// Display width is read by cargaMesas and CargaListaFamilias to choose between icon
		// buttons (720 px and wider) and plain styled buttons.
		display = getWindowManager().getDefaultDisplay(); 
		
        cargaPreferencias();
		Instalacion();
		cargaArrays();
		
		CrearInterface();
		// wifi must be set before any code that tests isWifiEnabled, including arrancaProtocolo
		// below and the preference listener.
		wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(isPRO){
			arrancaProtocolo();
		}
	}
	
	/**
	 * Starts the Protocolo service only when Wi-Fi is enabled and Protocolo.estoyConectado reports
	 * a connection; otherwise a toast explains which check failed and intent stays unset. Binding
	 * happens separately in onResume.
	 */
	private void arrancaProtocolo(){
    	if(wifi.isWifiEnabled()){
    		if (Protocolo.estoyConectado(this.getApplicationContext())){
    		
				intent = new Intent(this,Protocolo.class);
				// The activity reference is handed to Protocolo before startService, so the
				// service can reach this activity.
				Protocolo.setMainActivity(this);
				startService(intent);
    		
    		}else{
    			Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.noconectado),Toast.LENGTH_LONG).show();
    		}
    	}else{
    		Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.wifioff),Toast.LENGTH_LONG).show();
    	}		
	}
	
	/**
	 * Applies a new table count given as a preference string: an empty string counts as 0, and a
	 * non-numeric string makes parseInt throw. After resizing comandas it rebuilds the table
	 * buttons, reselects a table, republishes the array to Protocolo and, when the count changed,
	 * tells peers.
	 */
	private void redimensionaMesas(String nummesass){
		int originales=nummesas;
		
		if(nummesass.equals("")) nummesass="0";
		int nuevasmesas= Integer.parseInt(nummesass);
			
		// With zero tables only slot 0 is kept, so orders on the other tables are discarded while
		// slot 0's order survives and remains selectable.
		if(nummesass.equals("0")){
			nummesas=0;
			Comanda tempComanda=comandas[0];
			comandas= new Comanda [1];
			comandas[0]=tempComanda;
            currentmesa=0;
			cargaMesas();
			muestraMesa(currentmesa+16000);				

		}else{
			// Growing keeps every existing order and creates empty ones for new indexes, e.g. 3 to
			// 5 keeps tables 0 to 2 and adds Comanda 3 and 4.
			if(nummesas<nuevasmesas){
				nummesas=nuevasmesas;
				comandas = resizeArray(comandas, nummesas);
				cargaMesas();
				muestraMesa(currentmesa+16000);				
			}else{
				// Shrinking drops the trailing orders; when the selected table no longer exists
				// the view falls back to table 0, e.g. 5 to 3 with table 4 selected shows table 0.
				if(nummesas>nuevasmesas){
					nummesas=nuevasmesas;
					comandas = resizeArray(comandas, nummesas);
					cargaMesas();
					if(currentmesa<nummesas){
						muestraMesa(currentmesa+16000);				
					}else{
						muestraMesa(0+16000);
                        currentmesa=0;
					}
				}else{
					// Same count: only the buttons are rebuilt; when currentmesa points just past
					// the last table it steps back one so that muestraMesa targets an existing
					// button.
					nummesas=nuevasmesas;
					cargaMesas();
                    if(currentmesa == nummesas) currentmesa--;
					muestraMesa(currentmesa+16000);
				}
			}
                
            // cargaMesas paints table 0 yellow by default and muestraMesa paints the selected
            // button yellow, so when another table is selected table 0 is reset to white.
            if(currentmesa != 0){
                Button botonmesa=(Button)findViewById(16000);						
                botonmesa.setTextColor(Color.WHITE);
            }

            Protocolo.comandas=comandas;

			// The count is sent to peers only when it differs from the value on entry and the
			// change did not come from a NUMEROMESAS message; in that case semaforoMesas is
			// consumed instead.
			if(originales!=Integer.parseInt(nummesass)){
				if (isPRO)
					if(wifi.isWifiEnabled()){
						if(protocolo!=null){
							if(!semaforoMesas)
								protocolo.mandaMensajeCambioNumMesas(nummesas);
							else
								semaforoMesas=false;							
						}
					}
			}
		}
	}

	/**
	 * Returns a new array of newSize that shares the first min(old, new) Comanda objects and
	 * creates a fresh Comanda for each index beyond the old length; shrinking discards the
	 * trailing orders.
	 */
	private Comanda[] resizeArray (Comanda[] oldArray, int newSize) {
		int oldSize = oldArray.length;

		Comanda[] newArray = new Comanda[newSize];
	 	for (int x=0; x<newSize;x++){
            if(x<oldSize)
                newArray[x] = oldArray[x];
            else
                newArray[x] = new Comanda(getApplicationContext(),x);
        }
	    return newArray;
	}
	
	/**
	 * Reads the keypad, editing and pro flags and the table count (default "5"), then builds one
	 * empty Comanda per table; an empty or "0" count still leaves one slot so that comandas[0]
	 * exists.
	 */
	public void cargaPreferencias(){
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String nummesass = prefs.getString("mesas", "5");
        tender=prefs.getBoolean("cambio",true);
        edicionrapida=prefs.getBoolean("edicionrapida",true);
        isPRO=prefs.getBoolean("pro",false);
        // The listener reacts to later preference edits, including those written by this activity
        // itself, such as the "+" table button and the HOLAS and NUMEROMESAS messages.
        prefs.registerOnSharedPreferenceChangeListener(listenerpreferencias);
    			
		if(!nummesass.equals("") && !nummesass.equals("0") ){
			nummesas= Integer.parseInt(nummesass);
			comandas= new Comanda [nummesas];
		}else{
			nummesas=0;
			comandas= new Comanda [1];
		}
		for(int x=0;x<nummesas;x++){
    		comandas[x]=new Comanda(this,x);
    	}
		if(nummesas==0) comandas[0]=new Comanda(this,0);
	}
	
	/**
	 * Reloads in three passes: every family, then the products of currentfamilia, then that
	 * family's child families, then builds combinado and reloads table names. Each cursor row is
	 * stored at the array index given by its cursor position.
	 */
	private void cargaArrays(){
    	FamiliasDbAdapter bd = new FamiliasDbAdapter(this);
    	bd.open();
		Cursor cur=bd.fetchAll();	
		familias = new String[cur.getCount()];
        familiasimagenes = new String[cur.getCount()];
        familiasid= new int[cur.getCount()];
        familiaspadre= new int[cur.getCount()];
		if (cur.moveToFirst()) {
			do{
				// Family columns are read as 0 id, 1 name, 2 image path, 3 parent id.
				familiasid[cur.getPosition()]=cur.getInt(0);
				String nombre=cur.getString(1);
				familias[cur.getPosition()]=nombre;
	            familiasimagenes[cur.getPosition()]=cur.getString(2);
                familiaspadre[cur.getPosition()]=cur.getInt(3);
			}while (cur.moveToNext());
		}
		cur.close();		
		bd.close();
		
		// With no chosen family the first loaded family is used; with no families at all
		// currentfamilia stays 0 and the product and child queries run for 0.
		if(currentfamilia==0 && familiasid.length>0)
			currentfamilia=familiasid[0];
		
    	ProductosDbAdapter bdProductos = new ProductosDbAdapter(this);
    	bdProductos.open();
		Cursor curProductos=bdProductos.fetchAllFamilia(currentfamilia);	
		productos = new String[curProductos.getCount()];
		productosprecios = new float[curProductos.getCount()];
		productosimagenes = new String[curProductos.getCount()];
		productosstock = new int[curProductos.getCount()];
		productosid = new int[curProductos.getCount()];

		if (curProductos.moveToFirst()) {
			do{
				String nombre=curProductos.getString(1);
				productos[curProductos.getPosition()]=nombre;
				// Product columns are read as 0 id, 1 name, 2 price, 4 image path, 5 stock.
				productosimagenes[curProductos.getPosition()]=curProductos.getString(4);
				productosprecios[curProductos.getPosition()]=curProductos.getFloat(2);
				productosstock[curProductos.getPosition()]=curProductos.getInt(5);
				productosid[curProductos.getPosition()]=curProductos.getInt(0);
			}while (curProductos.moveToNext());
		}
		curProductos.close();		
		bdProductos.close();
		
		FamiliasDbAdapter bdFamiliasHijos = new FamiliasDbAdapter(this);
		bdFamiliasHijos.open();
		Cursor curFamiliasHijos=bdFamiliasHijos.fetchHijos(currentfamilia);	
		familiassp = new String[curFamiliasHijos.getCount()];
		familiasspimagenes = new String[curFamiliasHijos.getCount()];
		familiasspid = new int[curFamiliasHijos.getCount()];
		if (curFamiliasHijos.moveToFirst()) {
			do{
				familiassp[curFamiliasHijos.getPosition()]=curFamiliasHijos.getString(1);
				familiasspimagenes[curFamiliasHijos.getPosition()]=curFamiliasHijos.getString(2);
				familiasspid[curFamiliasHijos.getPosition()]=curFamiliasHijos.getInt(0);
			}while (curFamiliasHijos.moveToNext());
		}
		curFamiliasHijos.close();		
		bdFamiliasHijos.close();
		// Products come first in combinado so that adapter positions below productos.length index
		// straight into the product arrays.
		combinado=new String[productos.length+familiassp.length];
		for(int i=0;i<combinado.length;i++){
			combinado[i]=i<productos.length?productos[i]:familiassp[i-productos.length];
		}
		
		Mesas mahaia=new Mesas(this);
		mesas=mahaia.getMesas();
	}
	
    /**
     * Dispatches on the changed key. Flags only update fields, except edicionrapida, which
     * rebuilds the whole interface because long-click listeners are attached only when buttons are
     * created.
     */
    private OnSharedPreferenceChangeListener listenerpreferencias =new OnSharedPreferenceChangeListener() {	

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(key.equals("cambio")){
				tender=prefs.getBoolean("cambio",true);
			}else
				if(key.equals("edicionrapida")){
			        edicionrapida=prefs.getBoolean("edicionrapida",true);
	        		CrearInterface();
	        		muestraMesa(currentmesa+16000);
			}else
                if(key.equals("server")){
                    // When the "server" preference is turned off, Protocolo.mandaMensaje is sent
                    // only if the service was started and pro is on.
                    if(!prefs.getBoolean("server",true))
                        if(intent!=null && isPRO){
                            if(wifi.isWifiEnabled())
                                Protocolo.mandaMensaje(wifi);
                        }
            }else
                if(key.equals("pro")){
                    // Turning pro on starts the service, and the binding follows on the next
                    // onResume; turning it off unbinds first, then stops the service, so that
                    // stopService is not held back by a live binding.
                    boolean isPROn=prefs.getBoolean("pro",true);
                    if(isPROn){
                        arrancaProtocolo();
                        isPRO=true;
                    }else{
                        if (isPRO){
                            isPRO=false;
                            if(bindao){
                                unbindService(serviceConnection);
                                bindao=false;
                            }
                            stopService(intent);				
                        }					
                    }
            }else
	        	if(key.equals("tcp")){
	        	        // Empty or "0" port strings fall back to 4014, 4015 and 4016 respectively;
	        	        // only the TCP change restarts a listener, and any exception from that
	        	        // restart, such as when protocolo is null because nothing is bound, is
	        	        // swallowed.
	        	        int tcp = 0;
	        	        
		        		if (prefs.getString("tcp", "4014").equals("") ||
		        			prefs.getString("tcp", "4014").equals("0")) tcp=4014;
		        		else tcp= Integer.parseInt(prefs.getString("tcp", "4014"));
		        		Protocolo.tcp=tcp;
		        		try{
		        			protocolo.rearrancaTCP();
		        		}catch (Exception ex){
		        			
		        		}
	        	}else
	        		if(key.equals("udp")){
        	        	   int udp = 0;
        	        
        	        	   if (prefs.getString("udp", "4015").equals("") ||
        	        		   prefs.getString("udp", "4015").equals("0")) udp=4015;
        	        	   else	udp= Integer.parseInt(prefs.getString("udp", "4015"));
                	
        	        	   Protocolo.udp=udp;
			    	}else
			    		if(key.equals("ficheros")){
		    	        	int ficheros = 0;
		        	        
		    	        	if (prefs.getString("ficheros", "4016").equals("") ||
		    	        		prefs.getString("ficheros", "4016").equals("0")) 
		        	    	   ficheros=4016;
		    	        	else ficheros= Integer.parseInt(prefs.getString("ficheros", "4016"));
        	    	   
		        	    	   Protocolo.ficheros=ficheros;
				    	}
			    		else{
                            // A new table count, including one written by the "+" button or by
                            // network messages, is applied through redimensionaMesas.
                            if(key.equals("mesas")){
                                String nummesass = prefs.getString("mesas", "5");                                   

                                redimensionaMesas(nummesass);

                            }
                        }
		}

	};
    
	/**
	 * The family button's view id is its index in familiasid, which yields the database id for the
	 * Familias editor; request code 2 reloads data on RESULT_OK.
	 */
	private View.OnLongClickListener largoFamiliasListener = new View.OnLongClickListener(){
    	public boolean onLongClick(View v) {
    		Intent myIntent = new Intent(getApplicationContext(), Familias.class);
    		myIntent.putExtra("currentfamilia", familiasid[v.getId()]);
    		startActivityForResult(myIntent,2);
    		return true;
    	}

    };
		
	/**
	 * Handles a line's "-" button, whose id is 15000+line position. A quantity above 1 drops by
	 * one and peers get the new quantity; otherwise the line is deleted and peers get its
	 * position. lineas is reduced to match, and a new adapter redraws the stock badges.
	 */
	private View.OnClickListener lineaslistener = new View.OnClickListener(){
    	public void onClick(View v) {
    		multiplicador=false;
			int cual=comandas[currentmesa].getId(v.getId()-15000);
    		EditText total=(EditText)findViewById(R.id.txttotal);

	    	// E.g. a line of 3 takes the first branch and ends at 2 with lineas lowered by 1,
	    	// while a line of 1 or 0.5 is removed and lineas drops by 1 or 0.
	    	if (comandas[currentmesa].getCantidad(v.getId()-15000)>1){
	    		if(lineas.containsKey(cual)){
					lineas.put(cual,lineas.get(cual)-1);

					GridProductos = (GridView) findViewById(R.id.gridView1);
					GridProductos.setAdapter(new ImageAdapter(getApplicationContext(),combinado)); 
	
	    		}
	    		// The update to peers is built after restaLinea so that it carries the new
	    		// quantity.
	    		comandas[currentmesa].restaLinea(v.getId()-15000);
	    		if(isPRO)
	    			if(wifi.isWifiEnabled()){
	    				int posicionLinea=v.getId()-15000;
	    				protocolo.mandaMensajeActualizaLinea(currentmesa,comandas[currentmesa].getCantidad(posicionLinea),comandas[currentmesa].getNombre(posicionLinea),comandas[currentmesa].getPrecio(posicionLinea),comandas[currentmesa].getId(posicionLinea));
	    			}
	    		
	    	}else{
	            if(lineas.containsKey(cual)){
					// The quantity is read before delLinea, because after deletion the position
					// refers to another line or none.
					lineas.put(cual,lineas.get(cual)-(int)(comandas[currentmesa].getCantidad(v.getId()-15000)));

					GridProductos = (GridView) findViewById(R.id.gridView1);
					GridProductos.setAdapter(new ImageAdapter(getApplicationContext(),combinado)); 
	
	            }
	    		comandas[currentmesa].delLinea(v.getId()-15000);
	    		if(isPRO & wifi.isWifiEnabled())
	    			protocolo.mandaMensajeQuitaLinea(currentmesa,v.getId()-15000);
	    	}
	    	muestraPedido(comandas[currentmesa]);		  	
		    suma=comandas[currentmesa].getTotal();
		    if(suma==0)
		    	total.setText("");
		    else
		    	total.setText(Float.toString(suma));
     	}
    };
    
    private View.OnClickListener mesaslistener = new View.OnClickListener(){
    	public void onClick(View v) {
    		// Table buttons already carry 16000+index, which is the form muestraMesa expects.
    		muestraMesa(v.getId());		  	
     	}
    };
    private View.OnLongClickListener mesaslong = new View.OnLongClickListener(){
    	public boolean onLongClick(View v) {
    		// The dialog gets the table index and the shared handler; returning false leaves the
    		// long click unconsumed.
    		Dialogos d= new Dialogos(cntx, 1,manejador,v.getId()-16000);
    		d.muestraDialogo();
     		return false;
     	}
    };
    
	/**
	 * setContentView discards every view, so family buttons, the grid adapter, keypad listeners
	 * and table buttons are all recreated here; callers reselect a table afterwards with
	 * muestraMesa.
	 */
	public void CrearInterface(){
    	setContentView(R.layout.main);
    
    	CargaListaFamilias();
    	

        
		GridProductos = (GridView) findViewById(R.id.gridView1);
    	GridProductos.setAdapter(new ImageAdapter(this,combinado));
    	
    	
    	// Keypad buttons button1 to button15, checkout and print are all routed to this activity's
    	// onClick, which switches on their resource ids.
    	Button boton=(Button) findViewById(R.id.button1);
    	boton.setOnClickListener(this);

    	Button boton1=(Button) findViewById(R.id.button2);
    	boton1.setOnClickListener(this);
    	     	
    	Button boton2=(Button) findViewById(R.id.button3);
    	boton2.setOnClickListener(this);
    	     	
    	Button boton3=(Button) findViewById(R.id.button4);
    	boton3.setOnClickListener(this);
    	     	
    	Button boton4=(Button) findViewById(R.id.button5);
    	boton4.setOnClickListener(this);
    	     	
    	Button boton5=(Button) findViewById(R.id.button6);
    	boton5.setOnClickListener(this);
    	     	
    	Button boton6=(Button) findViewById(R.id.button7);
    	boton6.setOnClickListener(this);
    	     	
    	Button boton7=(Button) findViewById(R.id.button8);
    	boton7.setOnClickListener(this);
    	     	
    	Button boton8=(Button) findViewById(R.id.button9);
    	boton8.setOnClickListener(this);
    	     	
    	Button boton9=(Button) findViewById(R.id.button10);
    	boton9.setOnClickListener(this);
    	     	
    	Button boton10=(Button) findViewById(R.id.button11);
    	boton10.setOnClickListener(this);
    	     	
    	Button boton11=(Button) findViewById(R.id.button12);
    	boton11.setOnClickListener(this);
    	     	
    	Button boton12=(Button) findViewById(R.id.button13);
    	boton12.setOnClickListener(this);
    	     	
    	Button boton13=(Button) findViewById(R.id.button14);
    	boton13.setOnClickListener(this);
    	     	
    	Button boton14=(Button) findViewById(R.id.button15);
    	boton14.setOnClickListener(this);

    	Button boton15=(Button) findViewById(R.id.buttoncheckout);
    	boton15.setOnClickListener(this);

    	ImageButton botoni=(ImageButton) findViewById(R.id.buttonprint);
	   	botoni.setOnClickListener(this);
		    	
    	cargaMesas();
    }
    
	/**
	 * Rebuilds the table bar from nummesas and the mesas name map; no table buttons are made when
	 * nummesas is 0.
	 */
	private void cargaMesas(){
		LinearLayout lytmesas=(LinearLayout)findViewById(R.id.lytmesas);
		lytmesas.removeAllViews();
		
		// table buttons get view ids starting at 16000
		for(int x=0;x<nummesas;x++){
			Button botonmesa= new Button(this);	
            String nmesa;
            
            if (mesas.containsKey(x))
            	nmesa=mesas.get(x);
            else
            	nmesa=getResources().getString(R.string.mesa)+" "+x;
			
            botonmesa.setText(nmesa);
			botonmesa.setId(x+16000);
			botonmesa.setTextColor(Color.WHITE);
			
			// Displays at least 720 px wide get an icon above the label; narrower ones get the
			// black button background and text style instead.
			if(display.getWidth()>=720){ 
				Drawable d=getResources().getDrawable( R.drawable.mesa);
				botonmesa.setCompoundDrawablesWithIntrinsicBounds(null, d, null,null);
			}else{
				botonmesa.setBackgroundDrawable(getResources().getDrawable(R.drawable.blackbutton));
				botonmesa.setTextAppearance(getApplicationContext(),R.style.ButtonText);
			}
			if(x==0)
				botonmesa.setTextColor(Color.YELLOW);
			botonmesa.setOnClickListener(mesaslistener);
			if(edicionrapida)
				botonmesa.setOnLongClickListener(mesaslong);
			lytmesas.addView(botonmesa);
		}
		// The "+" button only rewrites the "mesas" preference with nummesas+1; the preference
		// listener then performs the resize, e.g. 5 tables becomes "6".
		if(edicionrapida && nummesas>1){
			Button botonmesa= new Button(this);
			if(display.getWidth()>=720){ 
				Drawable d=getResources().getDrawable( R.drawable.add);
				botonmesa.setCompoundDrawablesWithIntrinsicBounds(null, d, null,null);
			}
			botonmesa.setOnClickListener(new  View.OnClickListener(){
				public void onClick(View v) {
			        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			        Integer.parseInt(prefs.getString("mesas", "5"));
			        SharedPreferences.Editor editor = prefs.edit();
					editor.putString("mesas", ""+(nummesas + 1));
					editor.commit();			
			
			}});
			botonmesa.setText("+");
			
			lytmesas.addView(botonmesa);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.menuprincipal, menu);
	    return true;
	}
	
	/**
	 * Request codes: 1 image pick, 2 family editor, 3 product editor, 4 family management, 5
	 * product management, 6 order list; onActivityResult dispatches on the same numbers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.anadirfamilias:
        		Intent myIntent = new Intent(this, Familias.class);
        		startActivityForResult(myIntent,2);
	            return true;
	        case R.id.eliminarfamilias:
	        	Intent intentGestionFamilias=new Intent(this, GestionFamilias.class);
	        	startActivityForResult(intentGestionFamilias,4);
	            // Resetting to 0 makes the reload after family management pick the first remaining
	            // family instead of a possibly deleted one.
	            currentfamilia=0;
	        	return true;
	        case R.id.eliminarproductos:
	        	Intent intentGestionProductos=new Intent(this, GestionProductos.class);
	        	startActivityForResult(intentGestionProductos,5);    	    
	        	return true;
	        case R.id.anadirproductos:
	    		// A product needs a family, so with no families an alert is shown and no editor
	    		// opens.
	    		if(familiasid.length==0){
	    			AlertDialog.Builder alertbox= new AlertDialog.Builder(this);
	    			alertbox.setMessage(getResources().getString(R.string.nohayfamilias));
	    			alertbox.setNeutralButton("Ok", 
	    				    new DialogInterface.OnClickListener() {
	    				        public void onClick(DialogInterface dialog, int which) {
	    				        }
	    				     });
	    			alertbox.show();
	    			return false;
	    		}else{
	        		Intent myIntent2 = new Intent(this, Productos.class);
	        		myIntent2.putExtra("currentfamilia", currentfamilia);
	        		startActivityForResult(myIntent2,3);
	    		}
		        
	        	return true;
	        case R.id.backup:
	        	// operacion set to true selects backup and the default selects restore; the
	        	// outcome returns as a BACKUP or RESTORE message to manejaMensajes.
	        	Backup copia = new Backup(manejador);
	        	copia.operacion=true;
	        	copia.start();        		        
	        	return true;
	        case R.id.restore:
	        	Backup restauracion = new Backup(manejador);
	        	restauracion.start();
	        	return true;
	        case R.id.anadirimagenes:
		        Intent i = new Intent(Intent.ACTION_PICK,
	                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        startActivityForResult(i, 1);
		        return true;
	        case R.id.listadopedidos:
	        	Intent actPedidos = new Intent(this, ListadoPedidos.class);
	        	startActivityForResult(actPedidos,6);
	        	return true;
	        case R.id.preferencias:
		        Intent settingsActivity = new Intent(this,
		                Preferencias.class);
		        startActivity(settingsActivity);

	            return true;
	        case R.id.salir:
                finish();

    			return false;
    		}
	        
        
    	return false;
	}
    
	/**
	 * Creates one button per family with its array index as view id, so that onClick and
	 * largoFamiliasListener can index familiasid with v.getId(). Child families also get buttons,
	 * hidden with GONE, keeping indexes aligned and letting findViewById resolve them when a grid
	 * folder selects one.
	 */
	public void CargaListaFamilias(){
		View linearLayout=findViewById(R.id.linearLayout3);
		botonesgrupos=new Button[familias.length];
		
		for(int x=0;x<familias.length;x++){
	        if(familiaspadre[x]!=0) {
	        	botonesgrupos[x]=new Button(this);
	        	botonesgrupos[x].setId(x);
	        	botonesgrupos[x].setVisibility(Button.GONE);
	        }else{
	        	botonesgrupos[x]=new Button(this);
	        	botonesgrupos[x].setId(x);
				botonesgrupos[x].setText(familias[x]);
				
				// Image loading and styling errors are printed and the button is still added, just
				// without the icon or style.
				try{
					if(display.getWidth()>=720){
						Drawable d=Drawable.createFromPath(familiasimagenes[x]);
						botonesgrupos[x].setCompoundDrawablesWithIntrinsicBounds(null, d, null,null);
						botonesgrupos[x].setTextColor(Color.WHITE);
						botonesgrupos[x].setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowbutton));
					}else{
						botonesgrupos[x].setBackgroundDrawable(getResources().getDrawable(R.drawable.yellowbutton));
						botonesgrupos[x].setTextAppearance(getApplicationContext(),R.style.ButtonText);
					}

				}catch(Exception ex){
					ex.printStackTrace();
				}
        	
	        }
			botonesgrupos[x].setOnClickListener(this);
			if(edicionrapida)
				botonesgrupos[x].setOnLongClickListener(largoFamiliasListener);
			((LinearLayout) linearLayout).addView(botonesgrupos[x]);		
		}
	}
	
    /**
     * Grid adapter over combinado that builds a new view for every position; callers mostly
     * replace the adapter to refresh the grid instead of notifying it.
     */
    public class ImageAdapter extends BaseAdapter {
     	
        String[] Elementos;
        public ImageAdapter(Context _MyContext, String[] _Elementos) {
        	MyContext=_MyContext;
        	Elementos=_Elementos;
        }
        Context MyContext;
        /**
         * Adds the tapped product to the current order. The quantity is 1, or, after digit keys,
         * the typed number, or acumulador when the field is empty. E.g. typing 3 then tapping a
         * 1.5 product adds a line of 3 at 1.5, adds 3 to lineas and shows the new total. A field
         * holding only "." is ignored.
         */
        private OnClickListener productoslistener = new OnClickListener() {
            public void onClick(View v) {
        		if(v.getId()>=productos.length)
        			onClick(v);
        		
        	    EditText total=(EditText)findViewById(R.id.txttotal);
        	    if(!total.getText().toString().equals(".")){
	               	
        	    	float multi=1;
	              	if(multiplicador){
	              		if(total.getText().toString().equals(""))
	              			multi=acumulador;
	              		else
	              			multi=Float.parseFloat(total.getText().toString());
	              	}
	              	// The cell's view id is its grid position, which for products equals the index
	              	// into the product arrays.
	              	comandas[currentmesa].addLinea(productosid[v.getId()],multi,productos[v.getId()],productosprecios[v.getId()]);
	              	if(lineas.containsKey(productosid[v.getId()])){
						lineas.put(productosid[v.getId()],lineas.get(productosid[v.getId()])+(int)multi);
	              	}else{
						lineas.put(productosid[v.getId()],(int)multi);	              		
	              	}

	        	    Animation myFadeInAnimation =	AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fadein);
	        	    v.startAnimation(myFadeInAnimation);
	        	    if (isPRO)
	        	    	if(wifi.isWifiEnabled()){
	        	    		protocolo.mandaMensajeNuevaLinea(currentmesa,multi, productos[v.getId()], productosprecios[v.getId()],productosid[v.getId()]);
	        	    	}
	        	    muestraPedido(comandas[currentmesa]);
	        	    suma=comandas[currentmesa].getTotal();
	        	    multiplicador=false;
              		total.setText(Float.toString(comandas[currentmesa].getTotal()));
              		acumulador=0;
              		// Only stocked products show a badge, so only they need a redraw after lineas
              		// changed.
              		if(productosstock[v.getId()]>0)
              			notifyDataSetInvalidated();
        	    }
              	
	       	  }
          };
          /**
           * Opens the product editor for this product in the current family with request code 3,
           * which reloads data on RESULT_OK.
           */
          private OnLongClickListener largoListener = new OnLongClickListener() {
          	public boolean onLongClick(View v) {
          		Intent myIntent2 = new Intent(getApplicationContext(), Productos.class);
          		myIntent2.putExtra("currentfamilia", currentfamilia);
          		myIntent2.putExtra("currentproducto", productosid[v.getId()]);
          		startActivityForResult(myIntent2,3);
          		return true;
          	}

          };
        public int getCount() {
             return Elementos.length;
        }
        public Object getItem(int position) {
       		return null;
        }
        public long getItemId(int position) {
				return 0;
        }
      /**
       * Folder positions build a purple button whose id is set to the folder's index in familias,
       * so BarPOS.onClick handles it like a family button. Product positions build a cell with
       * click and optional long-click listeners; stocked products get a drawn badge.
       */
      public View getView(int position, View convertView, ViewGroup parent) {
             if (convertView == null) {
            	getLayoutInflater().inflate(R.layout.listaproductos, null);
             }
             // positions past the products are sub-family folders
             if(position>=productos.length){
            	 View MyView = getLayoutInflater().inflate(R.layout.grid_folder, null);
            	 MyView.setId(position);
            	 Button boton=(Button)MyView.findViewById(R.id.grid_item_folder);
            	 boton.setTextSize(9);
            	 boton.setText(familiassp[position-productos.length]);
            	 Drawable d=Drawable.createFromPath(familiasspimagenes[position-productos.length]);
            	 boton.setCompoundDrawablesWithIntrinsicBounds(null, d, null,null);
            	 boton.setTextColor(Color.WHITE);
            	 boton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_purple));
            	 for(int x=0;x<familias.length;x++){
            		 if(familiasid[x]==familiasspid[position-productos.length])
            			 boton.setId(x);
            	 }
            	 
            	 boton.setOnClickListener(BarPOS.this);
            	 if(edicionrapida)
            		 boton.setOnLongClickListener(largoFamiliasListener);
            	 return MyView;
             }            	 
            
             View MyView = getLayoutInflater().inflate(R.layout.grid_item, null);
	         MyView.setId(position);
	         MyView.setOnClickListener(productoslistener);
	         if(edicionrapida)
	        	 MyView.setOnLongClickListener(largoListener);
	         TextView tv = (TextView)MyView.findViewById(R.id.grid_item_text);
	         tv.setText(Elementos[position]);
	         tv.setTextSize(9);
	         
	         ImageView iv=(ImageView)MyView.findViewById(R.id.grid_item_image);
	         // The badge is a 72x72 composite: grey fill, the product image, a black circle sized
	         // to the text width, and the remaining count in white; e.g. stock 10 with 3 ordered
	         // shows 7.
	         if(productosstock[position]>0){
	        	 Bitmap bmp = Bitmap.createBitmap(72,72,Bitmap.Config.ARGB_8888);
	        	 Bitmap bmp2;
	        	 // An empty image path uses noimage.png from the BarPOS folder on external
	        	 // storage, which Instalacion fills on first run.
	        	 if(productosimagenes[position].equals("")) {
	        		 bmp2=getBitmapFromFile(Environment.getExternalStorageDirectory().getPath()+"/BarPOS"+"/noimage.png");
	        	 }else{
	            	 bmp2=getBitmapFromFile(productosimagenes[position]);
	            	 
	        	 }
	        	 
	             Paint paint = new Paint();
	             paint.setTextSize(18);
	             paint.setTypeface(Typeface.DEFAULT_BOLD);
	             Canvas can = new Canvas(bmp);
	             int cuanto;
	             
	             // remaining stock minus what is already ordered
	             if(lineas.containsKey(productosid[position])){
	            	 cuanto=productosstock[position]-lineas.get(productosid[position]);
	             }
	             else
	            	 cuanto=productosstock[position];

	             can.drawColor(Color.GRAY);    
	             can.drawBitmap(bmp2, 0, 0, paint);
	             can.drawCircle(10, 10, paint.measureText(Integer.toString(cuanto)), paint);
	             paint.setColor(Color.WHITE);
	             can.drawText(Integer.toString(cuanto), 0, 15, paint);

	             iv.setImageBitmap(bmp);
	         }else{
	                 iv.setImageBitmap(getBitmapFromFile(productosimagenes[position]));
	         }
	         
	         return MyView;
      }
      
    }
    
	/**
	 * Takes a table's view id (16000+index), paints every table button white and the chosen one
	 * yellow, then switches currentmesa and shows that order and total. Exceptions are swallowed:
	 * with no button for the id, as for the edit slot or with zero tables, it stops before
	 * changing currentmesa, so callers in those cases set currentmesa and call muestraPedido
	 * themselves.
	 */
	private void muestraMesa(int id){
		try{
            EditText total=(EditText)findViewById(R.id.txttotal);
            for(int xi=0;xi<nummesas;xi++){
				Button deshabilita = (Button) findViewById(xi+16000);
				deshabilita.setTextColor(Color.WHITE);
			}
			
			Button habilita = (Button) findViewById(id);
			habilita.setTextColor(Color.YELLOW);
			
			currentmesa=id-16000;
			muestraPedido(comandas[currentmesa]);
			suma=comandas[currentmesa].getTotal();
			if(suma==0)
				total.setText("");
			else
				total.setText(Float.toString(suma));

			
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * Enables or disables all table buttons; used to lock tables while an order is edited.
	 */
	private void habilitaMesas(boolean si){
		for(int xi=0;xi<nummesas;xi++){
			Button deshabilita = (Button) findViewById(xi+16000);
			deshabilita.setEnabled(si);
		}
	}
	
	/**
	 * Rebuilds the order table from the Comanda's parallel lists of quantities, names and prices,
	 * one row per line, giving each row's minus button id 15000+position so that lineaslistener
	 * can recover the position.
	 */
	public void muestraPedido(Comanda com){
		int contlineas=15000;
		LinearLayout lyt=(LinearLayout) findViewById(R.id.lytpedido);
		lyt.removeViews(0,lyt.getChildCount());
		
	    List<Float> plista=com.lineaspedidosprecio;
	    List<String> nlista=com.lineaspedidos;
	    List<Float> clista=com.lineaspedidoscantidad;
	    Float [] cantidad=clista.toArray(new Float[clista.size()]);
	    String [] nombre=nlista.toArray(new String[plista.size()]);
	    Float [] precio=plista.toArray(new Float[plista.size()]);

	    for(int x=0;x<com.lineaspedidosprecio.size();x++){
	    	muestraLineaPedido(cantidad[x].floatValue(),nombre[x],precio[x].floatValue(),contlineas+x);
	    }
        EditText total=(EditText)findViewById(R.id.txttotal);
        // A zero total leaves the field empty rather than showing 0.0, so the next digit typed
        // starts a fresh number.
        if(com.getTotal()==0)
        	total.setText("");
        else
        	total.setText(""+com.getTotal());

	}
	
	/**
	 * Adds one row: quantity, name, unit price, subtotal in yellow, and a "-" button with the
	 * given id.
	 */
	public void muestraLineaPedido(float cant,String nombre,float prix,int contlineas){
		TableLayout table= (TableLayout) findViewById(R.id.lytpedido);
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);
		
		TableRow tr=new TableRow(this);
		tr.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));   
		tr.setGravity(Gravity.RIGHT);
		
		TextView cantidad=new TextView(this);
		cantidad.setId(10000);

		cantidad.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));  
		// Whole quantities print without decimals, e.g. 2.0 shows as "2", while 1.5 prints as
		// "1.5".
		long intPartVal=(long) cant;
		if((cant-(float)(intPartVal))==0){
			String entero= Long.toString(intPartVal);
			cantidad.setText(entero);
		}else{
			cantidad.setText(Float.toString(cant));
		}
		tr.addView(cantidad);

		TextView text = new TextView(this);
		text.setId(10001);
		text.setText(nombre);
		text.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));  
		text.setGravity(Gravity.RIGHT);
		tr.addView(text);
		
       	TextView precio = new TextView(this);
       	precio.setText(Float.toString(prix)+" ");
       	precio.setId(10002);
       	precio.setGravity(Gravity.RIGHT);
       	precio.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
       	tr.addView(precio);
       	
       	TextView subtotal = new TextView(this);
       	// Subtotal is rounded to cents, e.g. 1.333 × 3 = 3.999 gives round(399.9) = 400, shown as
       	// 4.0.
       	float l_suma = (float)(Math.round(prix*cant*100.0)/100.0);
		subtotal.setText(Float.toString(l_suma)+" ");
		subtotal.setId(10003);
		subtotal.setGravity(Gravity.RIGHT);
		subtotal.setTextColor(Color.YELLOW);
       	subtotal.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
       	tr.addView(subtotal);

       	Button quitar= new Button(this);
       	quitar.setText("-");
       	quitar.setId(contlineas);
       	quitar.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
       	quitar.setOnClickListener(lineaslistener);
       	tr.addView(quitar);
       	
       	
       	table.addView(tr,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));		
	}

	/**
	 * Decodes a bundled asset; an IOException from open propagates to the caller.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException
	{
	    AssetManager assetManager = getAssets();

	    InputStream istr = assetManager.open(strName);
	    Bitmap bitmap = BitmapFactory.decodeStream(istr);

	    return bitmap;
	}

    /**
     * A missing or unreadable file yields a blank 72x72 bitmap instead of an exception; a readable
     * file that is not an image makes decodeStream return null.
     */
    private Bitmap getBitmapFromFile(String path){
    	Bitmap bitmap;
    	try{
    		InputStream stream = new FileInputStream(path);
    		bitmap = BitmapFactory.decodeStream(stream);
    		stream.close();

    	}catch (IOException e) {
    		bitmap = Bitmap.createBitmap(72,72,Bitmap.Config.ARGB_8888);
    	}
		return bitmap;
    }
    
	/**
	 * When external storage is mounted, creates the BarPOS folder; when that folder is empty,
	 * copies every asset whose name contains "png" into it. An IOException stops the copy and is
	 * printed.
	 */
	private void Instalacion(){
    	try{
        	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                	File directory=new File(Environment.getExternalStorageDirectory()+File.separator+"BarPOS");
            		directory.mkdirs();
            	
            		File m_CurrentDirectory=new File(Environment.getExternalStorageDirectory().getPath()+"/"+"BarPOS");
	        		File[] fileList = m_CurrentDirectory.listFiles();
                	  
                	// first run: copy the bundled png assets to the working folder
                	if(fileList.length==0){
                  	  	Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.inizializandodb),Toast.LENGTH_LONG).show();
	      				
        	      		AssetManager mgr=this.getAssets();
        	      		String s[]=mgr.list("");
        	      		if(s!=null)
        	      			for(int i=0;i<s.length;i++)
        	      				if(s[i].contains("png")){
        	      			        InputStream in = mgr.open(s[i]);
        	      			        String dir=Environment.getExternalStorageDirectory().getPath();
        	      			        OutputStream out = new FileOutputStream(dir + "/BarPOS/" + s[i]);
        	      			        byte[] buf = new byte[256];
        	      			        int len;
        	      			        // read returns -1 at end of stream, ending the copy; each
        	      			        // chunk of up to 256 bytes is written as read.
        	      			        while ((len = in.read(buf)) >= 0) {
        	      			            out.write(buf, 0, len);
        	      			        }
        	      			        in.close();
        	      			        out.close();
        	      				}
                	}
                	
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
    
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		// An image picked from the gallery is resolved to a file path through the MediaStore DATA
		// column, scaled to 72 by BitmapScaler and saved as PNG in BarPOS with ".png" appended to
		// the original name, e.g. photo.jpg becomes photo.jpg.png.
		case 1:
			if (resultCode == RESULT_OK) {
				try {
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();
					File fichero=new File(filePath);
			
					BitmapScaler scaler=new BitmapScaler(fichero, 72);
					Bitmap yourSelectedImage = scaler.getScaled();
				
	                
	                String state = Environment.getExternalStorageState();

	                if (state.equals(Environment.MEDIA_MOUNTED))
	                {
	                	String dir=Environment.getExternalStorageDirectory().getPath();
	                    FileOutputStream fos = new FileOutputStream(dir+"/BarPOS/"+fichero.getName()+".png");
	                    yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                    fos.flush();
	                    fos.close();
	                }
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			break;
		// The editors for families and products (codes 2 to 5) change database rows, so a
		// successful return reloads the arrays and rebuilds the interface.
		case 2:
			if (resultCode == RESULT_OK) {
				cargaArrays();
				CrearInterface();
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				cargaArrays();
				CrearInterface();
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {
				cargaArrays();
				CrearInterface();
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				cargaArrays();
				CrearInterface();
			}
			break;
		case 6:
			if (resultCode == RESULT_OK) {
				
				// Returning from the order list with a "pedido" extra enters edit mode; returning
				// without it changes nothing.
				if(imageReturnedIntent.hasExtra("pedido")){
					edicion=true;
					encualestaba= currentmesa;
					editando= imageReturnedIntent.getExtras().getInt("pedido");
					
					// the order being edited goes into an extra slot past the last table
					currentmesa=nummesas;
					// Growing by one keeps every table's order and adds the slot into which cargar
					// loads the stored order.
					comandas = resizeArray(comandas, nummesas+1);
					comandas[nummesas].cargar(editando);
					// No button exists for this id, so muestraMesa ends early; currentmesa was
					// already set above and the next line shows the order directly.
					muestraMesa(nummesas+16000);
					muestraPedido(comandas[nummesas]);		
					habilitaMesas(!edicion);
				}
			}
			break;
		default:;
		}

	}
	
    /**
     * Applies a Message from the handler by matching msg.obj text. Network messages carry a
     * "|"-separated string under "MENSAJE", split by desTokeniza, and each branch updates
     * comandas, lineas and the views, redrawing the order only when the affected table is the one
     * shown.
     */
    @SuppressWarnings("deprecation")
	private synchronized void manejaMensajes(Message msg){
    	Toast toast;
	  
		// BACKUP and RESTORE report success with what equal to 1; a successful restore reloads all
		// data and rebuilds the interface.
		if(msg.obj.toString().equals("BACKUP")){
	        if(msg.what==1){
	        	toast=Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.backup_realizado)+ " "+msg.getData().getString("ruta"), Toast.LENGTH_LONG);
	            toast.show();
	        }else{
	    		toast=Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.backup_norealizado), Toast.LENGTH_SHORT);
	            toast.show();
	        }
		}else
	        if(msg.obj.toString().equals("RESTORE")){
	            if(msg.what==1){
	        		toast=Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.restore_realizado), Toast.LENGTH_SHORT);
	        		toast.show();
					cargaArrays();
					CrearInterface();
	            }else{
	        		toast=Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.restore_norealizado), Toast.LENGTH_SHORT);
	        		toast.show();
	            }
	        }else
	        	if(msg.obj.toString().equals("PAGADO")){
	        		// PAGADO comes from pagoDialog once payment is entered and completes the
	        		// checkout.
	        		checkoutComanda();
		        }else
			        if(msg.obj.toString().equals("LINEA")){
						Bundle bun=msg.getData();
						String s=bun.getString("MENSAJE");
						ArrayList<String> token=desTokeniza(s);
					
						// LINEA tokens are table, quantity, name, price, product id, e.g.
						// "2|3|Cafe|1.2|7" adds 3 of product 7 at 1.2 to table 2.
						float cantidad= Float.parseFloat(token.get(1));
						float precio= Float.parseFloat(token.get(3));
						int mesa= Integer.parseInt(token.get(0));
						int id= Integer.parseInt(token.get(4));
					
						if(mesa<0)
							return;
						// A table beyond the current count first grows the tables to mesa+1, which
						// may send the new count to peers, and then passes the bounds check.
						if(mesa>=nummesas)
							redimensionaMesas(Integer.toString(mesa+1));
						if(!mesaValida(mesa))
							return;
						
		        		comandas[mesa].addLinea(id, cantidad, token.get(2), precio);

		        		if(lineas.containsKey(id)){
		        			lineas.put(id,lineas.get(id)+(int)cantidad);
		        		}else{
		        			lineas.put(id,(int)cantidad);
		        		}
		        		
						GridProductos = (GridView) findViewById(R.id.gridView1);
						GridProductos.setAdapter(new ImageAdapter(getApplicationContext(),combinado)); 
		        		
		        		if(currentmesa==mesa)
		        			muestraPedido(comandas[currentmesa]);
			        }else
			        	if(msg.obj.toString().equals("ACTUALIZALINEA")){
							Bundle bun=msg.getData();
							String s=bun.getString("MENSAJE");
							ArrayList<String> token=desTokeniza(s);
						
							float cantidad= Float.parseFloat(token.get(1));
							float precio= Float.parseFloat(token.get(3));
							int mesa= Integer.parseInt(token.get(0));
							int id= Integer.parseInt(token.get(4));
		        		
    	        		if(!mesaValida(mesa))
    	        			return;
    	        		// actualizaLinea returns a difference that is subtracted from the
    	        		// product's lineas tally; the grid is refreshed only when that product was
    	        		// already tallied.
    	        		int diferencia=comandas[mesa].actualizaLinea(id, cantidad, token.get(2), precio);
					
    	        		try{
	    		        	if(lineas.containsKey(id)){
	    		        		lineas.put(id,lineas.get(id)-diferencia);
	    		        		
	    						GridProductos = (GridView) findViewById(R.id.gridView1);
	    						GridProductos.setAdapter(new ImageAdapter(getApplicationContext(),combinado)); 
	
	    		        	}
    	        		}catch(Exception ex){
    	        			
    	        		}
		        	
					
		        		if(currentmesa==mesa)
		        			muestraPedido(comandas[currentmesa]);
			        }else
			        	if(msg.obj.toString().equals("QUITALINEA")){
							Bundle bun=msg.getData();
							String s=bun.getString("MENSAJE");
							ArrayList<String> token=desTokeniza(s);
						
							// QUITALINEA tokens are table and line position; the tally is lowered
							// using the line's quantity before delLinea removes it.
							int mesa= Integer.parseInt(token.get(0));
							int id= Integer.parseInt(token.get(1));
							if(!mesaValida(mesa))
								return;
		        		
    	        		try{
    	        			int cual=comandas[mesa].getId(id);
	    		        	if(lineas.containsKey(cual)){
	    		        		lineas.put(cual, lineas.get(cual)-(int)(comandas[mesa].getCantidad(id)));
	    		        		
	    						GridProductos = (GridView) findViewById(R.id.gridView1);
	    						GridProductos.setAdapter(new ImageAdapter(getApplicationContext(),combinado)); 
	    		        	}
	    		    		comandas[mesa].delLinea(id);
    	        		}catch(Exception ex){
    	        			
    	        		}
						
		        		if(currentmesa==mesa)
		        			muestraPedido(comandas[currentmesa]);
			        }else{
	    				// CEMESA empties one table: every line's quantity is taken off lineas,
	    				// then the order is replaced by a new Comanda.
	    				if(msg.obj.toString().equals("CEMESA")){
							Bundle bun=msg.getData();
							String s=bun.getString("MENSAJE");
							ArrayList<String> token=desTokeniza(s);
							int mesa= Integer.parseInt(token.get(0));
				
	    	        		if(!mesaValida(mesa))
	    	        			return;
	    	        		for(int x=0;x<comandas[mesa].getNumLineas();x++){
	        	        		int cual=comandas[mesa].getId(x);
	    	        	        if(lineas.containsKey(cual)){
	    	    		        	lineas.put(cual, lineas.get(cual)-(int)(comandas[mesa].getCantidad(x)));
	    	        	        }
	        	        	}
	    		         
	    	        		comandas[mesa]=new Comanda(this,mesa);
	    	        		if(currentmesa==mesa){
	    	        			muestraPedido(comandas[currentmesa]);
	    		        	
	    	        			GridProductos = (GridView) findViewById(R.id.gridView1);
	    	        			GridProductos.setAdapter(new ImageAdapter(getApplicationContext(),combinado)); 
	    	        		}
			        		
	    				}else{
	    					// FALLO shows a TCP error dialog, reusing the stored one.
	    					if(msg.obj.toString().equals("FALLO")){

	    						AlertDialog.Builder ab =new AlertDialog.Builder(this);
				
	    						ab.setMessage(Html.fromHtml("<b><font color=#ff0000> TCP Error </font></b><br>Try again."));
	    						ab.setPositiveButton("ok", null);
				
	    						if (ad == null){
	    							ad = ab.create();
	    							ad.show();
	    						}
	    						else if (!ad.isShowing())
	    							ad.show();	    						
					
	    					}else{
		    					if (msg.obj.toString().equals("FINTIEMPO")){
	    						// Either button of this dialog finishes the activity; the positive
	    						// one first opens an ACTION_VIEW intent.
	    						DialogInterface.OnClickListener dialogClickListenerFin = new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog, int which) {
	    					            switch (which){
	    					            case DialogInterface.BUTTON_POSITIVE:
	    					            	Intent intent = new Intent(Intent.ACTION_VIEW);
	    					    			intent.setData(Uri.parse("market://details?id=es.ralbevik.barpospro"));
	    					    			startActivity(intent);
	    					                break;
	    					            case DialogInterface.BUTTON_NEGATIVE:
	    					                break;
	    					            }
	    					            finish();
	    					        }
	    					    };

	    						AlertDialog.Builder ab = new AlertDialog.Builder(this);
				  
	    						ab.setMessage(Html.fromHtml("<b><font> "+getResources().getString(R.string.fintiempoprueba) +"</font></b><br>"));

	    						ab.setPositiveButton(getResources().getString(R.string.irmarket), dialogClickListenerFin);
	    						ab.setNegativeButton(getResources().getString(R.string.salir), dialogClickListenerFin);
	    						
	    						ab.show();
		    					
		    					}else{
			    					if(msg.obj.toString().equals("SERVERDETECTADO")){
										// SERVERDETECTADO resets the layout, stops the service and
										// finishes the activity when the dialog's button is
										// pressed.
										setContentView(R.layout.main);
										
										AlertDialog.Builder ab =new AlertDialog.Builder(this);
										ab.setMessage(Html.fromHtml("<b><font color=#ff0000> Duplicated Servers </font></b><br>Check your config."));

										ab.setPositiveButton("ok", new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which) {
							                    finish();                 			                    		
												}
										});
								        ab.show();
										
										stopService(intent);
			    					}else{
			    						// CONECTADO shows a toast with the second token.
			    						if(msg.obj.toString().equals("CONECTADO")){
											Bundle bun=msg.getData();
											String s=bun.getString("MENSAJE");
											ArrayList<String> token=desTokeniza(s);

											
											toast=Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.conectado)+ " "+token.get(1), Toast.LENGTH_SHORT);
											toast.show();
	
				    					}else{
				    						if(msg.obj.toString().equals("REFRESCO")){
												Bundle bun=msg.getData();
												String s=bun.getString("MENSAJE");
												ArrayList<String> token=desTokeniza(s);
												
												int maia=Integer.parseInt(token.get(0));
												if(!mesaValida(maia))
													return;
												// REFRESCO decodes a full order for one table from
												// the message and replaces the local order only when
												// the totals differ.
												Comanda nu = new Comanda(this,maia);
												nu.desTokeniza(s);
												
												if(nu.getTotal()!=comandas[maia].getTotal()){
													comandas[maia]=nu;
													if(currentmesa==maia)
														muestraPedido(comandas[currentmesa]);
												}
					    					}else{
					    						// VACIAS is handled only on a client: tokens from
					    						// index 1 on are table numbers whose orders are
					    						// emptied, growing the table count when needed, then
					    						// stock tallies are rebuilt. On the server it falls
					    						// through and does nothing.
					    						if(msg.obj.toString().equals("VACIAS")){
					    							if(!Protocolo.soyserver){
														Bundle bun=msg.getData();
														String s=bun.getString("MENSAJE");
														ArrayList<String> token=desTokeniza(s);
													
														for(int x=1;x<token.size();x++){
															int maia=Integer.parseInt(token.get(x));
															if(maia<0)
																continue;
															if(maia>=nummesas)
																redimensionaMesas(Integer.toString(maia+1));
															if(!mesaValida(maia))
																continue;
	
															if(comandas[maia].getNumLineas()!=0){
																Comanda nu = new Comanda(this,maia);
																comandas[maia]=nu;
																if(currentmesa==maia)
																	muestraPedido(comandas[currentmesa]);
															}
														}
														cargaArrays();
			        									ActualizaLineasHash();
	
														return;
					    							}
					    						}else{
					    							// ALTA carries the table in token 1; that table's
					    							// order is reset and the tallies rebuilt.
					    							if(msg.obj.toString().equals("ALTA")){
							    						Bundle bun=msg.getData();
							    						String s=bun.getString("MENSAJE");
							    						ArrayList<String> token=desTokeniza(s);
														int mesa=Integer.parseInt(token.get(1));
														if(!mesaValida(mesa))
															return;
					
														comandas[mesa]=new Comanda(this,mesa);
														if(currentmesa==mesa)
															muestraPedido(comandas[currentmesa]);
														
														cargaArrays();
			        									ActualizaLineasHash();
													
		
					    							}else{
					    								// HOLAS carries the table count in token 3; it is
					    								// written to preferences only when different, and
					    								// the listener then resizes.
					    								if(msg.obj.toString().equals("HOLAS")){
					    									Bundle bun=msg.getData();
					    									String s=bun.getString("MENSAJE");
					    									ArrayList<String> token=desTokeniza(s);	
					    									
					    							        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					 					    				String nummesass = prefs.getString("mesas", "5");

					 					    				if(!nummesass.equals(token.get(3))){
						            					        SharedPreferences.Editor editor = prefs.edit();
						 					    				editor.putString("mesas",token.get(3));
						 					    				editor.commit();
					 					    				}	
		        										
					    								}else
					    									if(msg.obj.toString().equals("MESACAMBIADA")){
			    										Bundle bun=msg.getData();
			    										int maia=bun.getInt("MESA");
			    										String izena=bun.getString("NOMBRE");
					    								
			    										if(mesas.get(maia)==null){
			    											Mesas m=new Mesas(cntx);
			    											m.modificaNombre(maia, izena);
			    											mesas=m.getMesas();
			    											cargaMesas();
			    											if(isPRO)
						    	    							if(wifi.isWifiEnabled()){
						    	    								protocolo.mandaMensajeCambioNombreMesa(maia,izena);
						    	    		    	    		}
			    								
			    										}else
				    										if(!mesas.get(maia).equals(izena)){
				    											Mesas m=new Mesas(cntx);
				    											m.modificaNombre(maia, izena);
				    											mesas=m.getMesas();
				    											cargaMesas();
				    											if(isPRO)
							    	    							if(wifi.isWifiEnabled()){
							    	    								protocolo.mandaMensajeCambioNombreMesa(maia,izena);
							    	    		    	    		}
				    												
				    											}
					    								}else{
					    									// NUMEROMESAS carries the count in token 1;
					    									// semaforoMesas is set before the preference commit
					    									// so that the resize triggered by the listener does
					    									// not send the count back.
					    									if(msg.obj.toString().equals("NUMEROMESAS")){
				    											Bundle bun=msg.getData();

				    											String s=bun.getString("MENSAJE");
																ArrayList<String> token=desTokeniza(s);	
																int mesa= Integer.parseInt(token.get(1));
					    										if(!(nummesas==mesa)){
						    										semaforoMesas=true;
										    						
	                        										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					            									SharedPreferences.Editor editor = prefs.edit();
					            									editor.putString("mesas", token.get(1));
					            									editor.commit();
					    											
					    										}	
					    									}
					    								}
					
					    							}
				
					    						}
				    						}
				    					}
		    						}
		    					}
	    					}
	    				}
					}
		}
    
    /**
     * Bounds-checks a table index against comandas.length, which also covers the edit slot and the
     * single slot kept with zero tables.
     */
    private boolean mesaValida(int mesa){
    	return mesa>=0 && mesa<comandas.length;
    }

    /**
     * Splits on "|", e.g. "3|2.0|Cafe|1.2|7" gives five tokens. A string without "|" gives an
     * empty list, so callers' token.get calls then throw IndexOutOfBoundsException. String.split
     * drops trailing empty tokens.
     */
    public ArrayList<String> desTokeniza(String mensaje){
        ArrayList<String> token= new ArrayList<String>();
        
    	if (mensaje.contains("|")){
    		String s[] = mensaje.split("\\|");
    		for (int x=0; x<s.length;x++){
    			token.add(s[x]);
    		}

    		return token;
    	}else return token;
    }
    
	/**
	 * In edit mode, writes the edited slot back to the stored order, shrinks comandas to drop the
	 * slot and returns to the previous table with table buttons re-enabled. Otherwise, when the
	 * table has lines, it saves the order, informs peers, replaces the order with an empty one and
	 * rebuilds stock tallies.
	 */
	public void checkoutComanda(){
		if(edicion){
			comandas[nummesas].actualiza(editando);

			Toast.makeText(this, getResources().getString(R.string.pedidograbado), Toast.LENGTH_LONG).show();
			edicion=false;
			comandas = resizeArray(comandas, nummesas);
			currentmesa=encualestaba;
			muestraMesa(currentmesa+16000);
			muestraPedido(comandas[currentmesa]);
			Button boton=(Button)findViewById(R.id.buttoncheckout);
			boton.setText(getResources().getString(R.string.checkout));
			habilitaMesas(!edicion);
		}else{
			if(comandas[currentmesa].getNumLineas()>0){
			  	EditText total=(EditText)findViewById(R.id.txttotal);
            	comandas[currentmesa].guardar();
			    total.setText("");

            	Toast.makeText(this, getResources().getString(R.string.pedidograbado), Toast.LENGTH_LONG).show();

            	if(isPRO)
            	{
            		if(wifi.isWifiEnabled()){
						protocolo.mandaMensajeAlta(comandas[currentmesa]);
						// Only the server broadcasts the saved order with its own IP, and it
						// prints only when a printer IP is configured.
						if(Protocolo.soyserver){
							protocolo.mandaMensajeBroadcastAlta(0,Protocolo.getMiIP(),comandas[currentmesa]);
							if(Protocolo.PrinterIP!=null && !Protocolo.PrinterIP.equals("")){
                    							MandaImpresion(currentmesa);
							}
						}
            		}
            	}
            	comandas[currentmesa]=new Comanda(this,currentmesa);
            	
            	// The new Comanda is placed into the array Protocolo shares, so the service sees
            	// the emptied table.
            	Protocolo.comandas=comandas;
            	ActualizaLineasHash();
            	muestraPedido(comandas[currentmesa]);
        	}		
		}
		
	}
	
    /**
     * Rebuilds lineas from scratch by summing (int) quantities per product id over tables 0 to
     * nummesas-1, so the edit slot is not counted; e.g. table 0 with 2 of product 7 and table 2
     * with 1 gives {7: 3}. It then reloads the arrays and replaces the grid adapter.
     */
    @SuppressWarnings("deprecation")
	void ActualizaLineasHash(){
	  	Map<Integer,Integer> lines= new HashMap<Integer,Integer>();

        // total ordered quantity per product id across all tables
        for(int x=0;x<nummesas;x++){
            if(comandas[x].getNumLineas()>0)
                for(int z=0;z<comandas[x].getNumLineas();z++)
                    if(lines.containsKey(comandas[x].getId(z))){
                    	Integer idLinea=comandas[x].getId(z);
                    	int cantidadLinea=(int)comandas[x].getCantidad(z);
                    	
                    	lines.put(idLinea,lines.get(comandas[x].getId(z))+cantidadLinea);
                    }
                    else
                        lines.put(comandas[x].getId(z),(int)comandas[x].getCantidad(z));
        }
        // The map is freshly created above, so it is swapped in and the arrays and grid are
        // reloaded.
        if(!(lineas == lines)){
        	lineas=lines;
        	cargaArrays();
            GridProductos = (GridView) findViewById(R.id.gridView1);
        	GridProductos.setAdapter(new ImageAdapter(this,combinado));
        }
	}

	/**
	 * Builds a medium date and time string in the default locale, takes the largest order id from
	 * the orders database and asks the service to print the given table's order at
	 * Protocolo.PrinterIP.
	 */
	void MandaImpresion(int mesa){
			Locale locale= Locale.getDefault();
			String s=DateFormat.getDateInstance(DateFormat.MEDIUM,locale).format(new Date());
			s+=" ";
			s+=DateFormat.getTimeInstance(DateFormat.MEDIUM,locale).format(new Date());
			pedidosDBAdapter paraid=new pedidosDBAdapter(this); 
			paraid.open();
			int id=paraid.fetchMaxId();
			paraid.close();
			
		 protocolo.mandaMensajeImprimir(id,Protocolo.PrinterIP,comandas[mesa],s);
	}
	
	
    
	/**
	 * The layout is rebuilt on configuration changes and the current table reselected, since
	 * CrearInterface resets the table highlight.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CrearInterface();
		muestraMesa(currentmesa+16000);
	}

	/**
	 * Binds to the service on each resume when pro is on and Wi-Fi is enabled; bindao is set at
	 * once rather than in onServiceConnected, and exceptions are swallowed.
	 */
	public void onResume() {
		super.onResume ();
		try{
    		if(!bindao)
    				if(wifi.isWifiEnabled())
    					if(isPRO){
    						this.bindService(new Intent(getApplicationContext(), Protocolo.class),serviceConnection, Context.BIND_AUTO_CREATE);
    						bindao=true;
    					}
					
		   		}catch(Exception ex){
    		}
	}
	/**
	 * Unbinding on pause pairs with the bind in onResume; unbindService does not trigger
	 * onServiceDisconnected, so protocolo keeps its last value.
	 */
	public void onPause( ){
		super.onPause();	
    	if(bindao){
			unbindService(serviceConnection);
			bindao=false;
    	}
	}
    protected void onDestroy()
    {
        super.onDestroy();
     	if(bindao)
    		unbindService(serviceConnection);

        // Stops the service only if this activity started it.
        if(intent!=null){
    		stopService(intent);
		}
    }

    /**
     * Back asks for confirmation; only the positive answer finishes the activity.
     */
    public void onBackPressed() {
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                BarPOS.this.finish();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	    alertbox.setMessage(getResources().getString(R.string.preguntasalir)).setPositiveButton(getResources().getString(R.string.si), dialogClickListener)
	        .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();
    }
    
    /**
     * Central click handler for keypad keys, checkout, print, and family and folder buttons; the
     * switch uses resource ids and the default branch treats the view id as a family index.
     */
    public void onClick(View v){
		EditText total=(EditText)findViewById(R.id.txttotal);
		// When the field shows exactly the table total, and that is not "0.0", it is cleared so
		// the next key starts a new number instead of appending to the total.
		if(total.getText().toString().equals(Float.toString(comandas[currentmesa].getTotal()))&&!total.getText().toString().equals("0.0"))
			total.setText("");
    	if(coma>1) coma=coma*10;
		switch(v.getId()){
			case R.id.button9:
				 multiplicador=true;
				 total.append("1");
				 break;
			case R.id.button10:
				 multiplicador=true;
				 total.append("2");
				 break;
			case R.id.button11:
				 multiplicador=true;
				 total.append("3");
				 break;
			case R.id.button5:
				 multiplicador=true;
				 total.append("4");
				 break;
			case R.id.button6:
				 multiplicador=true;
				 total.append("5");
				 break;
			case R.id.button7:
				 multiplicador=true;
				 total.append("6");
				 break;
			case R.id.button1:
				 multiplicador=true;
				 total.append("7");
				 break;
			case R.id.button2:
				 multiplicador=true;
				 total.append("8");
				 break;
			case R.id.button3:
				 multiplicador=true;
				 total.append("9");
				 break;
			case R.id.button13:
				 multiplicador=true;
				 total.append("0");
				 break;
			// Two-step entry of a miscellaneous line: the first press with a number stores it in
			// acumulador and clears the field; the second press, after typing a price, adds a
			// "Varios" line with product id 0. E.g. 2, press, 1.5, press gives a line of 2 × 1.5.
			case R.id.button4:
				 if(acumulador>0){
					if(!total.getText().toString().equals("")){
						float cuanto=1;
						if(multiplicador)
								cuanto=Float.parseFloat(total.getText().toString());
						comandas[currentmesa].addLinea(0, acumulador, "Varios", cuanto);
						if(isPRO)
							if(wifi.isWifiEnabled()){
								protocolo.mandaMensajeNuevaLinea(currentmesa,acumulador, "Varios", cuanto,0);
							}
						muestraPedido(comandas[currentmesa]);
						float l_valor= comandas[currentmesa].getTotal();
						// The new total is rounded to cents for display, e.g. 3.456 shows as 3.46.
						total.setText(Float.toString((float)((Math.round(l_valor*100.0))/100.0)));
						acumulador=0;
						multiplicador=false;
					}
					

				}else{
					if (!total.getText().toString().equals("")){
						acumulador=Float.parseFloat(total.getText().toString());					
						total.setText("");
						multiplicador=true;
					}
				}
				 break;
			case R.id.button8:
				 multiplicador=false;
				 total.setText("");
				 break;
			// Clears the whole current order, rebuilds stock tallies and, outside edit mode, tells
			// peers to clear the table.
			case R.id.button12:
			    total.setText("");
			    
			    comandas[currentmesa]=new Comanda(this,currentmesa);
			    
			    muestraPedido(comandas[currentmesa]);
			    cargaArrays();
            	ActualizaLineasHash();
			    if(isPRO)
    	    			if(wifi.isWifiEnabled() && !edicion){
    	    				protocolo.mandaMensajeCE(currentmesa);
    	    			}
				 break;
			// Appends a decimal point only when the field lacks one, so repeated presses cannot
			// produce "1..5".
			case R.id.button14:
					multiplicador=true;
					coma=10;
					String textototal=total.getText().toString();
					if(!textototal.contains("."))
					total.append(".");
					coma=10;
				 break;
			// Same as the second step of button4 but without rounding the displayed total, and it
			// does nothing when no quantity is pending.
			case R.id.button15:
				 if(acumulador>0){
					if(!total.getText().toString().equals("")){
						float cuanto=1;
						if(multiplicador)
								cuanto=Float.parseFloat(total.getText().toString());
						comandas[currentmesa].addLinea(0, acumulador, "Varios", cuanto);
						if(isPRO)
							if(wifi.isWifiEnabled()){
								protocolo.mandaMensajeNuevaLinea(currentmesa,acumulador, "Varios", cuanto,0);
							}
						muestraPedido(comandas[currentmesa]);
						total.setText(Float.toString(comandas[currentmesa].getTotal()));
						acumulador=0;
						multiplicador=false;
					}
				}
				 break;
			case R.id.buttoncheckout:
		    	// With tender on, checkout opens the payment dialog only for a non-empty order,
		    	// and its PAGADO message then calls checkoutComanda; with tender off it checks out
		    	// directly.
		    	if (tender){
		    		if(comandas[currentmesa].getNumLineas()>0){
				    	pagoDialog dialog=new pagoDialog(this);
				    	dialog.setManejador(manejador);
				    	dialog.setTotal(comandas[currentmesa].getTotal());
				    	dialog.show();	    			
		    		}
		    	}else
		    		checkoutComanda();
				break;
			case R.id.buttonprint:
				// Printing needs a positive total, pro mode and Wi-Fi; otherwise the key does
				// nothing.
				if(comandas[currentmesa].getTotal()>0)
					if(isPRO)
						if(wifi.isWifiEnabled()){
							MandaImpresion(currentmesa);
						}

				break;
			default:
				// family buttons use their index as view id
		        ProductosDbAdapter bdProductos = new ProductosDbAdapter(this);
		    	bdProductos.open();
				// Repeats cargaArrays' product and child-family passes for the tapped family and
				// makes it current, then recolours family buttons with the chosen one yellow and
				// installs a new grid adapter.
				Cursor curProductos=bdProductos.fetchAllFamilia(familiasid[v.getId()]);
				currentfamilia=familiasid[v.getId()];
				productos = new String[curProductos.getCount()];
				productosprecios = new float[curProductos.getCount()];
				productosimagenes = new String[curProductos.getCount()];
				productosid= new int[curProductos.getCount()];
				productosstock = new int[curProductos.getCount()];
				if (curProductos.moveToFirst()) {
					do{
						String nombre=curProductos.getString(1);
						productos[curProductos.getPosition()]=nombre;
						productosprecios[curProductos.getPosition()]=curProductos.getFloat(2);
						productosimagenes[curProductos.getPosition()]=curProductos.getString(4);
						productosstock[curProductos.getPosition()]=curProductos.getInt(5);
						productosid[curProductos.getPosition()]=curProductos.getInt(0);
	
					}while (curProductos.moveToNext());
				}
				curProductos.close();		
				bdProductos.close();
				
				
				FamiliasDbAdapter bdFamiliasHijos = new FamiliasDbAdapter(this);
				bdFamiliasHijos.open();
				Cursor curFamiliasHijos=bdFamiliasHijos.fetchHijos(familiasid[v.getId()]);
				familiassp = new String[curFamiliasHijos.getCount()];
				familiasspimagenes = new String[curFamiliasHijos.getCount()];
				familiasspid = new int[curFamiliasHijos.getCount()];

				if (curFamiliasHijos.moveToFirst()) {
					do{
						familiassp[curFamiliasHijos.getPosition()]=curFamiliasHijos.getString(1);
						familiasspimagenes[curFamiliasHijos.getPosition()]=curFamiliasHijos.getString(2);
						familiasspid[curFamiliasHijos.getPosition()]=curFamiliasHijos.getInt(0);
					}while (curFamiliasHijos.moveToNext());
				}
				curFamiliasHijos.close();		
				bdFamiliasHijos.close();
				
				combinado=new String[productos.length+familiassp.length];
				for(int i=0;i<combinado.length;i++){
					combinado[i]=i<productos.length?productos[i]:familiassp[i-productos.length];
				}
				
				for(int xi=0;xi<familias.length;xi++){
        			Button deshabilita = (Button) findViewById(botonesgrupos[xi].getId());
        			deshabilita.setTextColor(Color.WHITE);
        		}
        			
		        Button habilita = (Button) findViewById(botonesgrupos[v.getId()].getId());
        		habilita.setTextColor(Color.YELLOW);
        		
       			GridProductos = (GridView) findViewById(R.id.gridView1);
       			GridProductos.setAdapter(new ImageAdapter(this,combinado)); 
		 }
    }
    
	/**
	 * Keeps protocolo and bindao in step with the binding; the binder is cast to
	 * Protocolo.ProtocolBinder to get the service instance.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			Protocolo.ProtocolBinder pBinder = (Protocolo.ProtocolBinder) service;
			protocolo=pBinder.getService();
			bindao=true;
		}
	
		public void onServiceDisconnected(ComponentName className) {
			protocolo=null;
			bindao=false;
		}
	};
    
}
