// Stand-in for the network ticket printer (a device, not rebuilt): listens on the given TCP
// port and writes each ticket it receives to standard output.
// Run: java stubs/Impresora.java PORT

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Impresora {
	public static void main(String[] args) throws IOException {
		try (ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]))) {
			while (true) {
				try (Socket cliente = servidor.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(cliente.getInputStream()));
					String linea;
					while ((linea = in.readLine()) != null)
						System.out.println(linea);
					System.out.println("----");
					System.out.flush();
				}
			}
		}
	}
}
