/*
 * Keeps one table's order as four parallel lists: line ids, names, quantities and prices, all kept
 * index-aligned. addLinea merges a repeated name into its existing line, and the other edit
 * methods change a line by position or by id. guardar writes the order as a new record through
 * pedidosDBAdapter, actualiza rewrites the lines of an existing record, and cargar replaces the
 * lists from a stored record. tokeniza and desTokeniza turn the order into a pipe-separated string
 * and back.
 */
package es.ralbevik;

import android.content.Context;
import android.database.Cursor;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

public class Comanda {
	
		/**
		 * Table number; read from the stored order row in cargar and from the first string section
		 * in desTokeniza.
		 */
		public int mesa;
		public String hora;
		/**
		 * Item names; index i of this list and the three below describes one line, so every add or
		 * remove must touch all four lists.
		 */
		public ArrayList lineaspedidos=new ArrayList();
		public ArrayList lineaspedidosid=new ArrayList();
		public ArrayList lineaspedidoscantidad=new ArrayList();
		public ArrayList lineaspedidosprecio=new ArrayList();
		/**
		 * Separates the four columns of one line in the tokeniza string, while SIMBOLO_SUBTOKEN
		 * separates whole lines.
		 */
		final public static String SIMBOLO_TOKEN = ";";
		final public static String SIMBOLO_SUBTOKEN = ":";
		private Context ctx;
	    
	    public Comanda(Context cntx,int aMesa) {
	    	ctx=cntx;
	    	mesa=aMesa;
	    	hora=getHora();
	    }
	    
	    public String getHora() {
	    	
		  	Date d = new Date();
		  	
			// French medium time style gives a 24-hour hours:minutes:seconds text such as
			// 14:05:30.
			return DateFormat.getTimeInstance(DateFormat.MEDIUM,Locale.FRENCH).format(d);
				
	    }
	    
	    /**
	     * If pos is out of range, the first remove throws IndexOutOfBoundsException and no list
	     * changes; otherwise the method returns true.
	     */
	    public boolean delLinea(int pos) {
	    	lineaspedidosid.remove(pos);
	    	lineaspedidos.remove(pos);
	    	lineaspedidoscantidad.remove(pos);
	    	lineaspedidosprecio.remove(pos);
	    	return true;
	    }
	    
	    /**
	     * Finds the first line whose id equals idlinea, sets its quantity and returns old minus
	     * new truncated toward zero. For example, 5 to 3 returns 2, and 2 to 4.5 returns -2. An
	     * unknown id makes indexOf return -1, so get throws.
	     */
	    public int actualizaLinea(int idlinea,float cantidad,String nombre,float precio) {
	    	int pos=lineaspedidosid.indexOf(idlinea);
	    	float antes=(Float) lineaspedidoscantidad.get(pos);
	    	lineaspedidoscantidad.set(pos,cantidad);
	    	return (int) (antes-cantidad);
	    }
	    	
	    /**
	     * Lowers the quantity by one only while it is above 1: 3 becomes 2, 1 stays 1, and 1.5
	     * becomes 0.5.
	     */
	    public boolean restaLinea(int pos) {
	    	Float cuanto=(Float) lineaspedidoscantidad.get(pos);
	    	if (cuanto>1) lineaspedidoscantidad.set(pos,cuanto-1);
	    	return true;
	    }
	    
	    
	    /**
	     * Returns true when a new line was appended and false when the quantity was merged into an
	     * existing line. On a merge, the id and price passed in are ignored.
	     */
	    public boolean addLinea(int id,float cantidad,String nombre,float precio) { 
	    	boolean nuevalinea=true;
	    	
	    	// The order time restarts when the first line goes into an empty order.
	    	if (lineaspedidos.size() == 0) hora=getHora();
	    	// Each "Varios" line is appended on its own even when one with that name already
	    	// exists.
	    	if (lineaspedidos.contains(nombre) && !nombre.equals("Varios")) {
	    	
		    	ListIterator iter = lineaspedidos.listIterator();
		    	while (iter.hasNext()){
		            if(iter.next().toString().equals(nombre)) {
		              // nextIndex() minus one is the index of the element next() just returned, so
		              // the quantity at that position gets the added amount.
		              lineaspedidoscantidad.set(iter.nextIndex()-1, (Float) lineaspedidoscantidad.get(iter.nextIndex()-1)+cantidad);
		              nuevalinea=false;
		              return nuevalinea;

		            }
		          }
	    	}
	    	
	    	lineaspedidosid.add(id);
	    	lineaspedidos.add(nombre);
	    	lineaspedidosprecio.add(precio);
	    	lineaspedidoscantidad.add(cantidad);
    		return nuevalinea;

	    	
	    }
	    
	    public float getCantidad(int indice) {
	    	return (Float) lineaspedidoscantidad.get(indice);	
	    }
	    
	    public String getNombre(int indice) {
	    	return (String) lineaspedidos.get(indice);
	    }
	    
	    public float getPrecio(int indice) {
	    	return (Float) lineaspedidosprecio.get(indice);	
	    }
	    
	    public int getId(int indice) {
	    	return (Integer) lineaspedidosid.get(indice);
	    }
	    
	    /**
	     * Sums price times quantity over all lines, then rounds to two decimals. For example,
	     * 3.456 becomes 345.6, rounds to 346, and returns 3.46.
	     */
	    public float getTotal() {
	    	float total=0;
	    	// The typed array needs every list element to be a Float, otherwise toArray throws
	    	// ArrayStoreException.
	    	Float[] precios=(Float[]) lineaspedidosprecio.toArray(new Float[lineaspedidosprecio.size()]);
	    	Float[] cantidades=(Float[]) lineaspedidoscantidad.toArray(new Float[lineaspedidoscantidad.size()]);
	    	for (int x=0; x < cantidades.length; x++)
	    		total=total+(precios[x]*cantidades[x]);
	    				
	    	return (float) (Math.round(total*100.0) / 100.0);
	    }
	    
	    public int getNumLineas() {
	    	return lineaspedidos.size();	
	    }
		
	    /**
	     * Each call inserts a new order row for the table and writes every current line under the
	     * id that row got, so calling it twice stores the order twice.
	     */
	    public void guardar() {
	    	pedidosDBAdapter bd2= new pedidosDBAdapter(ctx);
	    	bd2.open();
	    	long ide=bd2.create(mesa, 0); 
			
	    	Float[] precios=(Float[]) lineaspedidosprecio.toArray(new Float[lineaspedidosprecio.size()]);
	    	String[] nombres=(String[]) lineaspedidos.toArray(new String[lineaspedidos.size()]);
	    	Float[] cantidades=(Float[]) lineaspedidoscantidad.toArray(new Float[lineaspedidoscantidad.size()]);
	      	for (int x=0; x < cantidades.length; x++)
	    		bd2.createlinea(ide, cantidades[x], nombres[x], precios[x]);
	    	bd2.close();
	    }
	    
	    /**
	     * Deletes the stored lines of idpedido and writes the current ones in their place; the
	     * order row itself is left as it was.
	     */
	    public void actualiza(int idpedido) {
	    	pedidosDBAdapter bd2= new pedidosDBAdapter(ctx);
	    	bd2.open();
	    	bd2.deleteLineas(idpedido);
	    	Float[] precios=(Float[]) lineaspedidosprecio.toArray(new Float[lineaspedidosprecio.size()]);
	    	String[] nombres=(String[]) lineaspedidos.toArray(new String[lineaspedidos.size()]);
	    	Float[] cantidades=(Float[]) lineaspedidoscantidad.toArray(new Float[lineaspedidoscantidad.size()]);
	      	for (int x=0; x < cantidades.length; x++)
	    		bd2.createlinea(idpedido, cantidades[x], nombres[x], precios[x]);
	    	bd2.close();
	    	
	    }
	    
	    /**
	     * Builds, for example, "4|7;2.0;Cafe;1.2:9;1.0;Tostada;2.5|14:05:30" for table 4 with two
	     * lines; an order with no lines gives "4||14:05:30".
	     */
	    public String tokeniza() {

			String token = mesa+"|";
			Float[] cantidades=(Float[]) lineaspedidoscantidad.toArray(new Float[lineaspedidoscantidad.size()]);
	    	String[] nombres=(String[]) lineaspedidos.toArray(new String[lineaspedidos.size()]);
	    	Float[] precios=(Float[]) lineaspedidosprecio.toArray(new Float[lineaspedidosprecio.size()]);
	    	Integer[] identi=(Integer[]) lineaspedidosid.toArray(new Integer[lineaspedidosid.size()]);
	      	for (int x=0; x < cantidades.length; x++) {
	      		token=token+identi[x]+SIMBOLO_TOKEN+cantidades[x]+SIMBOLO_TOKEN+nombres[x]+SIMBOLO_TOKEN+precios[x];
	      		if (x<cantidades.length-1) token=token+SIMBOLO_SUBTOKEN;
	      	}
	   	
	     	token=token+"|"+hora;
			
			return token;
	   
	    	
	    }
	    
	    /**
	     * Lines are added through addLinea onto the current lists without clearing them, so a name
	     * already present merges into that line.
	     */
	    public void desTokeniza(String aToken) {

			// The trailing time section keeps the empty middle section: "4||14:05:30" splits into
			// three parts, while "4||" would split into just ["4"], and reading result[1] would
			// then throw.
			String[] result = aToken.split("\\|");//Cogemos el mesa
			mesa = Integer.parseInt(result[0]); //Guardamos el mesa
			
			String[] lineas = result[1].split("\\"+SIMBOLO_SUBTOKEN);//Cogemos las lineas
			
			// an order with no lines has an empty line section
			for ( int x=0; x < lineas.length && !result[1].equals(""); x++) {
				String[] columnas = lineas[x].split(SIMBOLO_TOKEN);//Separamos las columnas
				addLinea(Integer.parseInt(columnas[0]), Float.parseFloat(columnas[1]), columnas[2], Float.parseFloat(columnas[3]));
			}
			// The time is overwritten only when a third section exists; otherwise it keeps what
			// addLinea set.
			if (result.length > 2) {
			 hora=result[2];
			}
	  	
	    	
	    }
	    
	    /**
	     * Fresh lists replace the old ones before reading; the line cursor columns used are 2
	     * quantity, 3 name, 4 price and 5 id, and hora is not changed.
	     */
	    public void cargar(int idpedido) {
	    	
	    	lineaspedidos=new ArrayList();
	    	lineaspedidosid=new ArrayList();
	    	lineaspedidoscantidad=new ArrayList();
	    	lineaspedidosprecio=new ArrayList();
	    	pedidosDBAdapter bd2= new pedidosDBAdapter(ctx);
			bd2.open();
			Cursor com=bd2.fetch(idpedido);
			mesa=com.getInt(com.getColumnIndex("idmesa"));
			com.close();
			com=bd2.fetchLineasArray(idpedido);
			if (com.moveToFirst()) {
				do {
					lineaspedidosid.add(com.getInt(5));
					lineaspedidos.add(com.getString(3));
					lineaspedidosprecio.add(com.getFloat(4));
					lineaspedidoscantidad.add(com.getFloat(2));
					
				} while(com.moveToNext());
			}
			com.close();
			bd2.close();
	    }
}
