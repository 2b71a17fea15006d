/*
 * Payment dialog that shows the amount due and works out the change as the user types the amount
 * handed over. It reports a confirmed payment to the caller's Handler. setTotal must be called
 * before the dialog is first shown, because onCreate reads importe once for the total label. The
 * OK button is enabled only while the typed amount covers the total.
 */
package es.ralbevik;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class pagoDialog extends Dialog implements android.view.View.OnClickListener {
	Context context;
	TextView total;
	EditText pago; TextView cambio;

	Button botonok,botonreset;
	float importe;
	Handler manejador;
	public pagoDialog(Context context) {
		super(context);
		this.context=context;
		
	}
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pago);
	    
	    
	    botonok = (Button) findViewById(R.id.buttonpagok);
	    
	    botonok.setOnClickListener(this);
	    botonok.setEnabled(false);
	    botonreset = (Button) findViewById(R.id.buttonpagoreset);
	    botonreset.setOnClickListener(this);
	    
	    total = (TextView) findViewById(R.id.pagototal);
	    total.setText("Total: "+importe);
	    cambio = (TextView) findViewById(R.id.cambio);
	    cambio.setText(R.string.cambio);	    
	    pago = (EditText) findViewById(R.id.pagocantidad);
	    pago.addTextChangedListener(new TextWatcher() {	        
	        public void afterTextChanged(Editable s) {
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }	        
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Clearing the field skips the update, so the button state and change label keep
	        	// their last values.
	        	if (!pago.getText().toString().equals(""))
		        {
		        	float falta;
		        	try {
		        		falta = Float.parseFloat(pago.getText().toString()) - importe;
		        	} catch (NumberFormatException e) {
		        		// incomplete input such as "." or "-"
		        		return;
		        	}
		        	// Rounds the change to two decimals: paying 20 on a total of 12.35 gives 7.65,
		        	// while paying 10 gives -2.35, which disables OK and turns the label red.
		        	falta =  (float) (Math.round(falta * 100.0) / 100.0);
		        	
		        	if (falta>=0)
	        		{
	        			botonok.setEnabled(true);
	        			cambio.setTextColor(Color.GREEN);
	        			
	        		}else{
	        			botonok.setEnabled(false);
	        			cambio.setTextColor(Color.RED);
	        		}		        	
		        	String cambio1 = context.getResources().getString(R.string.cambio);		        	
		        	cambio.setText(cambio1+": "+falta);
		        }
	        }
	    });
	   
	  }
	public void setManejador(Handler manejador)
	{
		this.manejador=manejador;		
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.buttonpagok)
		{
			// Sends what=1 with obj "PAGADO" and the typed text under key "PAGO", as raw text
			// rather than a parsed number. The reset button only dismisses.
			Message msg= new Message();
			msg.obj="PAGADO";
			Bundle b = new Bundle();
			b.putString("PAGO", pago.getText().toString());
			msg.setData(b);
			msg.what= 1;
			manejador.sendMessage(msg);
			dismiss();
		}else{
			dismiss();
		}
	}
	
	public void setTotal(float cuanto)
	{
		importe = cuanto;
	}
}
