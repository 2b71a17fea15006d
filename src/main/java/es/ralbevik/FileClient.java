package es.ralbevik;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Downloads everything the host sends until it closes the connection. "DBarPos" maps into the
 * app's databases directory; any other name is used as a path as is.
 */
public class FileClient extends Thread{

    private String hostname;
    private String fichero;
    private int port;
    static String currentDBPath = "/data/es.ralbevik/databases/";
    String ruta="";
    /** Whether the whole file arrived and replaced the one at ruta. */
    public boolean recibido=false;

    public FileClient(String hostname, int port, String fichero){
        this.hostname = hostname;
        this.port = port;
        if (fichero.equals("DBarPos")) {
        	this.ruta=Environment.getDataDirectory()+currentDBPath+fichero;
        } else
        	this.ruta=fichero;
    }

    public void run() {
        connect();
    }

    private void connect() {
        Socket s = new Socket();
        InputStream in;
        FileOutputStream out = null;
        // the file arrives beside ruta, and replaces it only once whole
        File parcial = new File(ruta + ".parcial");

        try {
            s.connect(new InetSocketAddress(hostname, port));
            in = s.getInputStream();

            out = new FileOutputStream(parcial);

            // Copy data from the input to the output in chunks of 8K
            byte[] buffer = new byte[8192];
            int bytesRead;
            // read returns -1 only at end of stream, which ends the copy.
            while ( (bytesRead = in.read(buffer)) > 0 ){
            	
            	out.write(buffer, 0, bytesRead);
            }

            // Close the output stream
            out.flush();
            // Closed before the rename so every byte is on disk when the file replaces ruta.
            out.close();
            recibido = parcial.renameTo(new File(ruta));

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After a rename there is nothing left to delete. After a failure this drops the
            // partial data and leaves the file at ruta as it was.
            parcial.delete();
        }
    }
}
