/*
 * Lists every family from FamiliasDbAdapter as a radio button and collects the ids of the buttons
 * the user taps. After a confirmation dialog it deletes each collected family with deleteCascade,
 * returns RESULT_OK and closes. onCreate must load the arrays before creaInterface builds views
 * from them.
 */
package es.ralbevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Iterator;

public class GestionFamilias extends Activity implements View.OnClickListener {
	public String[] familias;
	public int[] familiasid;
	public String[] familiasimagenes;
	private int familia;
	
	/**
	 * Family ids in tap order; tapping the same button again appends its id once more, so an id
	 * can be passed to deleteCascade more than once.
	 */
	ArrayList<Integer> listaeliminables = new ArrayList<Integer>();
	/**
	 * Only opens the confirmation; nothing is deleted unless the user picks Yes, and the dialog
	 * cannot be dismissed by back or by touching outside.
	 */
	private View.OnClickListener ClicadoEliminar = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
	           AlertDialog.Builder builder = new AlertDialog.Builder(GestionFamilias.this);
	            builder.setMessage(getResources().getString(R.string.preguntaBorrarFamilias))
	                   .setCancelable(false)
	                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
	                   		borraFamilia();
		                   }
	                   })
	                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                   }
	                   });
	            builder.create();
	            builder.show();
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cargaArrays();
		creaInterface();
	}
	public void cargaArrays(){

		FamiliasDbAdapter bd = new FamiliasDbAdapter(this);
		bd.open();
		// creaInterface reads all three arrays with the same index, so they must come back in the
		// same row order, and the id and image arrays must be at least as long as familias.
		familiasid = bd.fetchArrayId();
		familias = bd.fetchArray(1);
		familiasimagenes = bd.fetchArray(2);
		bd.close();
	}
	public void creaInterface(){
		setContentView(R.layout.listafamilias);
		RadioButton[] botonesgrupos = new RadioButton[familias.length];
		LinearLayout lyt = (LinearLayout) findViewById(R.id.linearLayoutfamilias);
		FrameLayout lytb = (FrameLayout) findViewById(R.id.lytbotonfamilias);
        Button btneliminar = new Button(this);
        btneliminar.setText(getString(R.string.btneliminarfamilias));
        btneliminar.setOnClickListener(ClicadoEliminar);
        lytb.addView(btneliminar);
		
		for (int i=0;i<familias.length;i++) {
			botonesgrupos[i] = new RadioButton(this);
			 	botonesgrupos[i].setText("  "+familias[i]);
			 	
			 	// The view id is the family id, which is how onClick learns which family was
			 	// tapped.
			 	botonesgrupos[i].setId(familiasid[i]);
				// A bad image path only leaves this button without an icon instead of stopping the
				// list.
				try{
					String ruta = familiasimagenes[i];
					Drawable d = Drawable.createFromPath(ruta);
					botonesgrupos[i].setCompoundDrawablesWithIntrinsicBounds(d, null, null,null);
				}catch (Exception e){
					e.printStackTrace();
				}
				botonesgrupos[i].setOnClickListener(this);
				lyt.addView(botonesgrupos[i]);
			}
	}
	public void onClick(View v) {
		listaeliminables.add(v.getId());
}
	private void borraFamilia(){
		FamiliasDbAdapter bd = new FamiliasDbAdapter(this);
		bd.open();
		Iterator<Integer> it = listaeliminables.iterator();
		while(it.hasNext())
			bd.deleteCascade(it.next());
		bd.close();
        Intent yo = getIntent();
        setResult(RESULT_OK,yo);
        finish();
	}

}
