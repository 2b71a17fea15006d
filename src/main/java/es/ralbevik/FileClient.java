package es.ralbevik;

import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FileClient extends Thread{

    private String hostname;
    private String fichero;
    private int port;
    static String currentDBPath = "/data/es.ralbevik/databases/";
    String ruta="";

    public static void main(String[] args){

    }

    public FileClient(String hostname, int port, String fichero){
        this.hostname = hostname;
        this.port = port;
        if (fichero.equals("DBarPos")) {
        	this.ruta=Environment.getDataDirectory()+currentDBPath+fichero;
        } else
        	this.ruta=fichero;
        connect();
    }

    private void connect() {
        Socket s = new Socket();
        InputStream in;
        FileOutputStream out;

        try {
            s.connect(new InetSocketAddress(hostname, port));
            in = s.getInputStream();

            out = new FileOutputStream(ruta);

            // Copy data from the input to the output in chunks of 8K
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ( (bytesRead = in.read(buffer)) > 0 ){
            	
            	out.write(buffer, 0, bytesRead);
            }

            // Close the output stream
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
