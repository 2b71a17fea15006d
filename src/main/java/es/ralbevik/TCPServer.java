/*
 * Listens on a TCP port on its own thread and passes each connection's first line to Protocolo.
 * run accepts clients one at a time, reads one line, runs it through desTokeniza and then Procesa,
 * and closes the client. parar clears the loop flag and closes the server socket, which makes a
 * blocked accept throw and ends run. run also calls parar on exit.
 */
package es.ralbevik;

import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Servidor Socket TCP/IP muy sencillo
 */
public class TCPServer extends Thread {
	
	/**
	 * volatile so that a parar call from another thread is seen by the accept loop.
	 */
	private volatile boolean continuar=true;
	private volatile ServerSocket serverSocket;
	public int SERVERPORT = 4444;
	private WifiManager mWifi;
	public Protocolo servicio;
	public Handler manejador;
	public TCPServer(WifiManager Wifi,Protocolo servicio)
	{
		mWifi=Wifi;
		this.servicio = servicio;
		SERVERPORT=Protocolo.tcp;
	}
	public void run()
	{
		try{
			serverSocket = new ServerSocket(SERVERPORT);
			while (continuar)
			{
				Socket client = serverSocket.accept();          
                try{                               
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Only one line is read per connection; readLine gives null if the client
                    // closes without sending one.
                    String str = in.readLine();
                    ArrayList<String[]> aux=servicio.desTokeniza(str);
                    servicio.Procesa(aux);
                }  catch(Exception e)
                {
                	// A failure with one client is printed and the loop goes on to accept the next
                	// connection.
                	e.printStackTrace();
                }finally                {
                	client.close();                        
	            }				
			}
			
		}catch (Exception e)	{
			e.printStackTrace();		
		} finally {
			parar();
		}
		
	}
	public void setPort(int puerto)
	{
		SERVERPORT = puerto;
	}
	public void parar()
	{
		continuar = false;
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
	}
}
