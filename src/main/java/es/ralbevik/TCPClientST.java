package es.ralbevik;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Each run opens one connection and sends the current mensaje as one line; failures are reported
 * to pro instead of being returned.
 */
public class TCPClientST implements Runnable {
	public int SERVERPORT = 4014;
	public String ip;
	public String mensaje = "";
	 final String currentDBPath = "/data/es.ralbevik/databases/DBarPo";
	 private Protocolo pro;
	 
	/**
	 * The port comes from Protocolo.tcp; setPort overrides it only if called before run.
	 */
	public TCPClientST(String ip,Protocolo pro) {
		this.ip = ip;
		SERVERPORT = Protocolo.tcp;
		this.pro=pro;
	}

	public void setPort(int puerto) {
		SERVERPORT = puerto;
	}
	 /**
	  * Only stores the text; nothing is sent until run executes.
	  */
	 public void enviaMensaje(String mensaje)
	 {		 
		 this.mensaje=mensaje;
	 }
	public void close()  {
        
    }
	public void run ()
	{
		
	        try {
	            InetAddress serverAddr = InetAddress.getByName(ip);           
	            //create a socket to make the connection with the server
	            Socket socket = new Socket(serverAddr, SERVERPORT);           
	            try {                
	                    //send the message to the server
	                    PrintWriter out = new PrintWriter(new BufferedWriter(
	                            new OutputStreamWriter(socket.getOutputStream())),
	                            true);
	                    out.println(mensaje);	                    
	            } catch (Exception e) {
	                    Log.e("TCPST", "S: Error", e);
	                    // Write failures and connection failures both send the same ("FALLO",
	                    // "FALLO") pair, so the handler cannot tell them apart.
	                    pro.mandaMensajeAlHandler("FALLO", "FALLO");
	            } finally {
	                    //the socket must be closed. It is not possible to reconnect to this socket
	                    // after it is closed, which means a new socket instance has to be created.
	                    socket.close();
	            }
	    } catch (Exception e) {
	    	pro.mandaMensajeAlHandler("FALLO", "FALLO");
	            Log.e("TCPST", "C: Error", e);
	    }
	}
	
}
