package es.ralbevik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Connects to host:port and sends msg once, then prints every line the server sends to stderr,
 * until the server closes the connection.
 */
class ChatClient extends Thread {

	
	private static int port = 4015;
	private static String host = "0.0.0.0";
	BufferedReader in;
	PrintWriter out;
	public String msg="HOLA";
	

	public void run() {

		Socket server;
		try {
			server = new Socket(host, port);
			out = new PrintWriter(server.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(server.getInputStream()));

		} catch (Exception e) {

			System.err.println(e);
			return;

		}

		// The loop ends when the server closes the connection or reading fails.
		while (true) {

			if (msg != null) {
				out.println(msg);
				msg = null;
			}

			try {
				String linea = in.readLine();
				if (linea == null)
					return;
				System.err.println(linea);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

		}

	}
	
	/**
	 * Needs run() to have connected first, since out is null until then.
	 */
	public void setMsg(String str){
		out.println(str);
	}
	
	
	

}
