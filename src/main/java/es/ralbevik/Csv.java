/*
 * Exports every stored order line to barpos.csv in the BarPOS folder of external storage, and it
 * does so as soon as a Csv is constructed. The first row holds column titles from string
 * resources. After that, each line of each order from fetchAll becomes one row: three order
 * columns, then the line's price, name and quantity. Any IOException is printed and the export
 * stops.
 */
package es.ralbevik;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;

public class Csv {
	
	Context ctx;
	private String csvpath;
	
	public Csv(Context cntx) {
		ctx=cntx;
		csvpath=Environment.getExternalStorageDirectory().getPath()+"/BarPOS/";
		 
	    // FileWriter does not create missing folders, so if BarPOS is absent this throws an
	    // IOException that is caught and printed.
	    generateCsvFile(csvpath+"barpos.csv");
	}
	
	public void generateCsvFile(String sFileName)
	{
	  try
	  {
	    FileWriter writer = new FileWriter(sFileName);
	 
	    writer.append(ctx.getResources().getString(R.string.numero));
	    writer.append(',');
	    writer.append(ctx.getResources().getString(R.string.fecha));
	    writer.append(',');
	    writer.append(ctx.getResources().getString(R.string.familias));
	    writer.append(',');
	    writer.append(ctx.getResources().getString(R.string.precio));
	    writer.append(',');
	    writer.append(ctx.getResources().getString(R.string.nombre));
	    writer.append(',');
	    writer.append(ctx.getResources().getString(R.string.cantidad));
	    writer.append('\n');

	    pedidosDBAdapter bd= new pedidosDBAdapter(ctx);
	   
		bd.open();
	    Cursor curfe=bd.fetchAll();
	    if (curfe.moveToFirst()) {
			do {
				 // Lines are fetched by the order's first column, and this cursor is closed after
				 // each order.
				 Cursor curli=bd.fetchLineasArray(curfe.getInt(0));
				  if (curli.moveToFirst()) {
						do {
							   
							    writer.append(curfe.getString(0));
							    writer.append(',');
							    writer.append(curfe.getString(1));
							    writer.append(',');
							    writer.append(curfe.getString(2));
							    writer.append(',');
							    writer.append(curli.getString(4));
							    writer.append(',');
							    writer.append(curli.getString(3));
							    writer.append(',');
							    // Commas in the quantity become periods so the value cannot split
							    // into two CSV fields.
							    writer.append(curli.getString(2).replace(",","."));
							    writer.append('\n');
						} while(curli.moveToNext());
				 }
				 curli.close();
				
			} while(curfe.moveToNext());
		}

	    curfe.close();
	    bd.close();
	 
	    writer.flush();
	    writer.close();
	  }
	  catch(IOException e)
	  {
	     e.printStackTrace();
	  }
	}

}
