/*
 * Screen to create or edit a product family: its name, its parent family and an image picked from
 * files in the BarPOS folder. The spinner lists families from the database plus a final "None"
 * entry for parent id 0. An incoming currentfamilia extra loads that family for editing; without
 * it, saving creates a new one. Saving returns RESULT_OK with the intent and closes the screen.
 * The image button fills a gallery with the folder's PNG files, and picking one sets the family
 * image.
 */
package es.ralbevik;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Familias extends Activity implements View.OnClickListener {
	/**
	 * Count of paths in Imagenes, used to size and walk the gallery bitmaps.
	 */
	private static int total=0;
	Bitmap[] mBitArray;
	private static final int SELECT_PICTURE = 1;
	private String selectedImagePath;
	private String filemanagerstring;
	/**
	 * Maps spinner positions to family ids, for example three families fill positions 0 to 2 and
	 * position 3 ("None") holds 0.
	 */
	private int[] familiasid;
	private String imagen="";
	private int currentfamilia=0;
	public static String[] Imagenes;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesfamilias);
        
        Button botonsalvar = (Button) findViewById(R.id.btnsalvarfamilias);
        botonsalvar.setOnClickListener(this);
        
        ImageButton imagen = (ImageButton) findViewById(R.id.imgfamilias);
        imagen.setOnClickListener(this);
        
        AssetManager mgr = getAssets();
        cargaImagenes(mgr,"");
        
        Spinner spinner = (Spinner) findViewById(R.id.spinnerfamiliap);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        FamiliasDbAdapter bd= new FamiliasDbAdapter(this);
        bd.open();
        Cursor curf=bd.fetchAll();
        startManagingCursor(curf);
        // One slot larger than the cursor to hold the "None" entry.
        familiasid= new int[curf.getCount()+1];
        if (curf.moveToFirst()) {
			do {
				familiasid[curf.getPosition()]= curf.getInt(0);
				adapter.add(curf.getString(1));
			} while(curf.moveToNext());
		}
        curf.moveToFirst();
        
        familiasid[familiasid.length-1]= 0;
        adapter.add("None");
        
        spinner.setAdapter(adapter);
        // Position count is the index of "None", so a new family starts with no parent.
        spinner.setSelection(curf.getCount());
        
        stopManagingCursor(curf);
        curf.close();
        bd.close();
        
        Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			// getInt gives 0 when the key is missing, which keeps the screen on the create path.
			currentfamilia= extras.getInt("currentfamilia");
			cargaFamilia(currentfamilia);

		}
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * Reads name from column 1, parent from column 3 and image path from column 2. The spinner
     * moves to the position whose id equals the parent, or stays at 0 when none matches. The
     * stored path is compared case-insensitively with the full paths in Imagenes.
     */
    private void cargaFamilia(int i) {
    	
    	EditText familia= (EditText) findViewById(R.id.txtnombrefamilia);
    	FamiliasDbAdapter bd= new FamiliasDbAdapter(this);
        bd.open();
        Cursor cur=bd.fetch(i);
        if (cur.moveToFirst()) {
        	familia.setText(cur.getString(1));
        	Spinner spinner = (Spinner) findViewById(R.id.spinnerfamiliap);
        	int aita=0;
        	for ( int x=0; x < familiasid.length; x++)
        		if (cur.getInt(3)==familiasid[x]) aita=x;
        	spinner.setSelection(aita);
        	for ( int x=0; Imagenes != null && x < Imagenes.length; x++)
        		if( Imagenes[x].toUpperCase().equals(cur.getString(2).toUpperCase())) {
        			InputStream stream = null;
					try {
						stream = new FileInputStream(Imagenes[x]);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					Bitmap bmp = BitmapFactory.decodeStream(stream, null, null);
					try {
						if (stream != null)
							stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					ImageButton img = (ImageButton) findViewById(R.id.imgfamilias);
					img.setImageBitmap(bmp);
					imagen=Imagenes[x];
        		}
        	
        }
        cur.close();
        bd.close();
    }
    
    /**
     * Lists every entry of the external BarPOS folder, of any type, as a full path. If listFiles
     * returns null, Imagenes keeps its previous value and total stays 0.
     */
    private void cargaImagenes(AssetManager mgr,String path) {
    	try
 		{
 			total=0;
 			File m_CurrentDirectory=new File( Environment.getExternalStorageDirectory().getPath()+"/BarPOS");
 	        File[] fileList = m_CurrentDirectory.listFiles();
 	        if (fileList != null) {
 	        	Imagenes = new String[fileList.length]; 
 	        	for (int z = 0; z < fileList.length; z++) {
 					// total and z rise together, so each path lands at the same index as its file.
 					Imagenes[total]=Environment.getExternalStorageDirectory().getPath()+"/BarPOS/"+fileList[z].getName();
 					total++;
 				}
 	        }
 		} catch (Exception e) {
 			Log.v("List error:", "can't list" + e.getMessage());
 		}
    }
    
    
  

	@Override
	public void onClick(View v) {
		Spinner spi = (Spinner) findViewById(R.id.spinnerfamiliap);
		if (v.getId() == R.id.btnsalvarfamilias) {
			EditText nombre = (EditText) findViewById(R.id.txtnombrefamilia);
			if (!nombre.getText().toString().equals("")) {
				// A positive id means an existing family is being edited.
				if ( currentfamilia> 0 ) {
					FamiliasDbAdapter bd= new FamiliasDbAdapter(this);
			        bd.open();
			        // The parent id comes from the selected spinner position, and "None" gives 0.
			        bd.update(currentfamilia,nombre.getText().toString(), imagen,familiasid[spi.getSelectedItemPosition()]);
					bd.close();
				}
				else 
				{
					FamiliasDbAdapter bd= new FamiliasDbAdapter(this);
			        bd.open();
			        bd.create(nombre.getText().toString(), imagen,familiasid[spi.getSelectedItemPosition()]);
					bd.close();
				}
				Intent intent = getIntent();
				intent.putExtra("es.ralbevik.BarPOS.cargaArrays", "");
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else
		{
	   		Gallery mGallery = (Gallery) findViewById(R.id.galfamilias);
	   		mGallery.setOnItemClickListener(ListenerGaleria);
	   		// Only PNG entries are decoded; other slots stay null so gallery positions match
	   		// Imagenes indices, which ListenerGaleria relies on.
	   		mBitArray = new Bitmap[total];
			for (int x=0; x < total; x++) {
			  try
			  {      
				  if (Imagenes[x].contains(".png")) {
					  InputStream stream = new FileInputStream(Imagenes[x]);
					  mBitArray[x] = BitmapFactory.decodeStream(stream, null, null);
			    	 stream.close();
				  }
			  }
			  catch(IOException ex)
			  {
				ex.printStackTrace();
			  }
			}
	   		mGallery.setAdapter(new GalleryAdapter(this, mBitArray));
		}
	}
	
	/**
	 * Shows the picked bitmap on the button and remembers its path for saving.
	 */
	private AdapterView.OnItemClickListener ListenerGaleria = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) 
		{
			ImageButton img = (ImageButton) findViewById(R.id.imgfamilias);
			img.setImageBitmap(mBitArray[position]);
			imagen=Imagenes[position];
		}
	};
	
	/**
	 * Opens the named asset and decodes it into a bitmap.
	 */
	private Bitmap getBitmapFromAsset(String strName) throws IOException
	{
		 AssetManager assetManager = getAssets();
		 InputStream istr = assetManager.open(strName);
		 Bitmap bitmap = BitmapFactory.decodeStream(istr);
		 return bitmap;
	}
	

}
