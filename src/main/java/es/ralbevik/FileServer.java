/*
 * Sends one file to each TCP client: run listens on the port and gives every accepted connection
 * its own FileServerClient thread, which copies the file at ruta to the socket and closes it. The
 * path is held in a static field, so all servers and clients use whichever path the constructor
 * set last.
 */
package es.ralbevik;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FileServer implements Runnable{
	 
	public int port = 4016;
	static String currentDBPath = "/data/es.ralbevik/databases/";
	static String ruta = "";

	public FileServer(int port, String fichero){
	this.port = port;
	// Only the exact name "DBarPos" is placed under the device data directory plus currentDBPath;
	// any other value is used as the path unchanged.
	if(fichero.equals("DBarPos"))
		ruta = Environment.getDataDirectory()+currentDBPath+fichero;
	else
		ruta = fichero;
	
	}

	@Override
	public void run(){
        ServerSocket s = null;
        try {
	            s = new ServerSocket(port);
	            // accept waits at most 1.9 seconds; a timeout is an IOException, which the loop
	            // turns into closing the server, so serving ends once no client connects for that
	            // long.
	            s.setSoTimeout(1900); 
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (s!=null){
	        try {
		        Socket client = s.accept(); 
	            new Thread(new FileServerClient(client)).start();
	        } catch (IOException e) {
	            // accept timed out or failed: stop serving
	            try {
					s.close();
					s = null;
				} catch (IOException e1) {}
	        }
        }
	}
	static class FileServerClient implements Runnable {
	    private Socket socket;

	    FileServerClient(Socket s){
	        this.socket=s;
	      }

	    public void run(){
	    	FileInputStream fileIn = null;
	    	try {
	            BufferedOutputStream out =  new BufferedOutputStream(socket.getOutputStream());
	            fileIn =   new FileInputStream(ruta);
	            byte[] buffer = new byte[8192];
	            int count;
	            // Copies in 8 KB chunks until read signals end of file.
	            while ((count = fileIn.read(buffer)) > 0) {
	            	out.write(buffer, 0, count);
	            }
	            out.flush();
	            out.close();
	            fileIn.close();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	} finally{
				try {
					if (fileIn != null)
						fileIn.close();
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }
	}
}
