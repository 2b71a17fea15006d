/*
 * Shows a dialog with a text field asking for a new name for a table. When the user presses Ok,
 * the handler gets a message with what 1, obj "MESACAMBIADA", and a bundle holding MESA (the table
 * number) and NOMBRE (the entered text). Cancel does nothing. The dialog is built in the
 * constructor and displayed by muestraDialogo.
 */
package es.ralbevik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

public class Dialogos {
	
	Context cntx; 
	String texto=""; 
	int mesa;
	Handler manejador; 
	AlertDialog.Builder dialogo;
	Button okButton;
	
	
	public Dialogos(Context contexto, int tipom,Handler maneja,int mes)
	{
		cntx=contexto;
		mesa=mes;
		manejador=maneja;
		dialogo = creaDialogo(tipom);
	}

	public void muestraDialogo() 
	{  
		// show() builds a dialog from the stored builder and displays it.
		dialogo.show(); 
	}
	
	public String getTexto() {
		return texto;
	}
	
 	public AlertDialog.Builder creaDialogo(final int tipo)
	{    
 		AlertDialog.Builder alert = new AlertDialog.Builder(cntx); 
		alert.setMessage(cntx.getResources().getString(R.string.cambiamesa)); 
		final EditText input = new EditText(cntx);
		alert.setView(input); 
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{ 
				// Kept so getTexto returns the last text confirmed with Ok; it stays empty until
				// then.
				texto = input.getText().toString();
				Message msg=new Message(); 
				msg.obj="MESACAMBIADA";
				Bundle b = new Bundle();
				b.putInt("MESA",mesa); 
				b.putString("NOMBRE",texto); 
				msg.setData(b);
				msg.what=1; 
				// The message is handled later on the handler's own thread.
				manejador.sendMessage(msg); 
			} 
		}); 
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{ 
		 public void onClick(DialogInterface dialog, int whichButton) { } }); 
		return alert; 
	} 
}
