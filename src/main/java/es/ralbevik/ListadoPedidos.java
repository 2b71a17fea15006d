/*
 * Shows one day's orders and lets the user pick one. muestraListado queries orders for a
 * yyyy-MM-dd date and writes, for each order, a clickable date row, one row per line and an order
 * total, then a grand total. It runs for today at start and again on every DatePicker change.
 * Tapping an order's date or edit button stores its id and finishes; the overridden finish returns
 * that id with its table id.
 */
package es.ralbevik;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ListadoPedidos extends Activity {
	public Button boton; 
	public DatePicker datapi;
	/**
	 * Grand total for the listed day, reset to zero by each muestraListado call.
	 */
	public float total = 0;
	public int numero = 0,pedidoseleccionado=0;
	/**
	 * Maps order id to its idmesa, filled while listing so finish can return the chosen order's
	 * table; entries from earlier dates stay in the map.
	 */
	private Map<Integer,Integer> mesas = new HashMap<Integer, Integer>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.listapedidos);

	  boton    = (Button) findViewById(R.id.botonlistapedidos);
	  boton.setOnClickListener(listenerboton);
	 
	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  // Obtenemos la instancia del calendario.
	  Calendar cal = Calendar.getInstance();
	  muestraListado(dateFormat.format(new Date()));
	  // Inicializamos el picker con la fecha actual
	 		datapi = (DatePicker) findViewById(R.id.calendarpedidos);
	        datapi.init(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH), 
				 new DatePicker.OnDateChangedListener() {
			        @Override
			        public void onDateChanged(DatePicker view, int year,int monthOfYear, int dayOfMonth){
			        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			        	// monthOfYear is zero-based, hence the +1; parsing and reformatting with
			        	// yyyy-MM-dd pads single digits, so month 3 and day 5 become 03 and 05,
			        	// matching the form used for today.
			        	String l_fecha =  year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
			            Date date;
						try {
							date = dateFormat.parse(l_fecha);
						    muestraListado(dateFormat.format(date));
						} catch (ParseException e) {

							e.printStackTrace();
						}

			        }
			    });
	   }

	  
		private void muestraListado(String fe){
			total = 0;
			LinearLayout lyt = (LinearLayout) findViewById(R.id.lytlistadopedidos);
			lyt.removeAllViews();
			Button button = (Button) findViewById(R.id.botonlistapedidos);

			pedidosDBAdapter bd = new pedidosDBAdapter(this);
			bd.open();
			Cursor curfe = bd.fetchAll(fe);
				
				if (curfe.moveToFirst()) {
					do {
						// Column 0 of the order cursor is the order id, used below as the view id
						// of both the date text and the edit button.
						mesas.put(curfe.getInt(0), curfe.getInt(curfe.getColumnIndex("idmesa")));
						TableRow linea = new TableRow(this);
						TextView fecha = new TextView(this);
						SpannableString content = new SpannableString(curfe.getString(curfe.getColumnIndex("fecha")));
						content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
						fecha.setText(content);
						fecha.setOnClickListener(listenerfecha);
						fecha.setId(curfe.getInt(0));
						ImageButton btneliminar = new ImageButton(this);
						btneliminar.setImageDrawable(getResources().getDrawable(R.drawable.edit));
						btneliminar.setId(curfe.getInt(0));
						btneliminar.setLayoutParams(new TableRow.LayoutParams(32,32)); 
						btneliminar.setOnClickListener(listenerfecha);
						
						linea.addView(fecha);
						// The edit button appears only when this device is the server; otherwise
						// the date text is the only way to select an order.
						if(Protocolo.soyserver)
							linea.addView(btneliminar);
						lyt.addView(linea);

						// For each line, column 2 is shown first and is the multiplier, column 3
						// is shown as text, and column 4 is shown rounded to two decimals.
						Cursor curli = bd.fetchLineasArray(curfe.getInt(0));
						TableRow linea2 = new TableRow(this);
						TextView lin = null,lin1 = null,lin2 = null,lin3 = null;
						float l_subtotal = 0;
						
						if (curli.moveToFirst()) {

							do {
								TableRow linea3 = new TableRow(this);
								linea3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
								
								lin = new TextView(this);
								lin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
								
								lin1 = new TextView(this);
								lin1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
								lin1.setGravity(Gravity.RIGHT);
								
								lin2 = new TextView(this);
								lin2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
								lin2.setGravity(Gravity.RIGHT);
								
								lin3 = new TextView(this);
								lin3.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
								lin3.setGravity(Gravity.RIGHT);
									lin.append(curli.getString(2));
								lin1.append(curli.getString(3)+"   ");
								lin2.append(Math.round(curli.getFloat(4) * 100.0) / 100.0+" ");
								// Rounds to two decimals by scaling: 3 times 1.25 times 100 gives
								// 375.0, which rounds to 375 and divides back to 3.75.
								lin3.append(""+ (Math.round(curli.getFloat(4)*curli.getFloat(2)*100.0) / 100.0));
								// The subtotal and the day total add the unrounded products, so
								// they can differ slightly from the sum of the rounded cells
								// shown.
								l_subtotal += curli.getFloat(2)*curli.getFloat(4);
								total+=curli.getFloat(2)*curli.getFloat(4);
								linea3.addView(lin);
								linea3.addView(lin1);
								linea3.addView(lin2);
								linea3.addView(lin3);
								lyt.addView(linea3);

							} while (curli.moveToNext());
						}
						curli.close();
						// This row is added even for an order with no lines, and then shows TOTAL:
						// 0.0.
						lin = new TextView(this);
						lin.setTextColor(Color.YELLOW);
						lin.setText("TOTAL: "+ (Math.round(l_subtotal * 100.0) / 100.0 )+"\n");
						linea2.addView(lin);
						lyt.addView(linea2);

					} while (curfe.moveToNext());
				}
			
			curfe.close();
			bd.close();
			TextView text = (TextView)findViewById(R.id.listadototal);
			text.setTextColor(Color.YELLOW);
			text.setText("Total "+(Math.round(total * 100.0 ) / 100.0 ));
		}
	   private View.OnClickListener listenerboton = new View.OnClickListener() {
			public void onClick(View v) {
				new Csv(getApplicationContext());
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.exportacion), Toast.LENGTH_LONG).show();
			}
		};
		private View.OnClickListener listenerfecha = new View.OnClickListener() {
			public void onClick(View v) {
    			pedidoseleccionado = v.getId();
    			finish();
				}
		};
	  /**
	   * Also runs when the activity closes without a pick; pedidoseleccionado is then 0 and the
	   * result is RESULT_OK with no extras, so 0 means no selection.
	   */
	  public void finish() {
	      Intent data = new Intent();
    			if(pedidoseleccionado!=0){
    		          data.putExtra("pedido", pedidoseleccionado);
    		          data.putExtra("idmesa", mesas.get(pedidoseleccionado));
    			}
    	      setResult(RESULT_OK, data);
    	      super.finish();
		  }
   
}
