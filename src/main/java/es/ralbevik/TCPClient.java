/*
 * Sends one text line to a TCP server on its own thread. run calls enviaMensaje, which resolves
 * the host and connects to the port. It then writes the message followed by a newline and closes
 * the socket.
 */
package es.ralbevik;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Cliente Socket TCP/IP muy sencillo
 */
public class TCPClient extends Thread {
	
	
	public int SERVERPORT = 4014;
	public String ip;
	public String mensaje;
	public TCPClient(String ip,String Mensaje)
	{
		this.ip= ip;	
		mensaje = Mensaje;
		// The 4014 default above is replaced here, so only a setPort call made after construction
		// and before sending changes the port.
		SERVERPORT=Protocolo.tcp;
	}
	public void close()
	{
		
	}
    public void run() {
    	enviaMensaje();
    }
    public void setPort(int puerto)
    {
    	SERVERPORT = puerto;
    }
    /**
     * Returns true when the connection opened and the line was written. Any exception during
     * lookup, connect or writing is logged and makes the result false.
     */
    public boolean enviaMensaje() {
    	boolean conectado=true;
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
                Log.e("TCP", "S: Error", e);
                conectado=false;
            } finally {            	
                // Runs whether or not the write succeeded, so the socket is released on every path
                // after it was opened.
                socket.close();
            }
        } catch (Exception e) {
            Log.e("TCP", "C: Error", e);
            conectado=false;
        }
        return conectado;
    }
}
