/*
 * Android service that keeps orders in step between devices. onCreate reads the role, the server
 * address, the printer address and three ports from the default preferences, then starts a TCP
 * server and a thread listening for UDP datagrams; each start command announces the device with
 * HOLA. Received datagrams go through desTokeniza into type and body pairs and then to Procesa.
 * When this device is the server, Procesa relays edits to the other clients, and it forwards each
 * recognised type to BarPOS's handler as a Message. The static fields are shared with the rest of
 * the program, and getMiIP needs onCreate to have set the WifiManager first.
 */
package es.ralbevik;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

/**
 * Servicio PRO: sincroniza las comandas entre dispositivos por Wi-Fi. Un mensaje es TIPO|MENSAJE
 * y una linea TCP lleva uno o varios separados por '#'.
 */
public class Protocolo extends Service {
	/**
	 * Same array object as BarPOS.comandas, set in onCreate; respuestaHola walks it to build the
	 * reply to a new client.
	 */
	public static Comanda[] comandas;
	/**
	 * Port defaults; onCreate replaces them with the stored values through puerto.
	 */
	public static int tcp = 4014;
	public static int udp = 4015;
	public static int ficheros = 4016;
	/**
	 * True makes this device relay messages and answer HOLA; false sends everything straight to
	 * serverIP.
	 */
	public static boolean soyserver = true;
	public static String PrinterIP;

	/**
	 * Set only in onCreate, and every send method builds its message with getMiIP, which reads it.
	 */
	private static WifiManager wifi;
	private static BarPOS actividad;

	private final IBinder binder = new ProtocolBinder();
	private TCPServer servidor;
	private ClienteDatagramas datagramas;
	private String serverIP;
	/**
	 * Addresses of clients that sent HOLA, in arrival order and without repeats; enviaAClientes
	 * walks this list.
	 */
	private ArrayList<String> clientes = new ArrayList<String>();

	public class ProtocolBinder extends Binder {
		Protocolo getService() {
			return Protocolo.this;
		}
	}

	public static void setMainActivity(BarPOS barpos) {
		actividad = barpos;
	}

	public static boolean estoyConectado(Context contexto) {
		ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static String getMiIP() {
		// formatIpAddress turns the int Wi-Fi address into dotted IPv4 form and is deprecated,
		// hence the suppression.
		return Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
	}

	/**
	 * El dispositivo pasa a cliente: lo anuncia por UDP.
	 */
	public static void mandaMensaje(WifiManager wifiManager) {
		difunde(wifiManager, "HOLA|false|" + getMiIP());
	}

	private static void difunde(final WifiManager wifiManager, final String mensaje) {
		// Sending happens on a new thread; an IOException is only logged and the send is not
		// retried.
		new Thread() {
			public void run() {
				try {
					new ClienteDatagramas(wifiManager).mandaMensaje(mensaje);
				} catch (IOException e) {
					Log.e("Protocolo", "UDP", e);
				}
			}
		}.start();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		soyserver = prefs.getBoolean("server", true);
		serverIP = prefs.getString("serverip", "");
		PrinterIP = prefs.getString("printerip", "");
		// An empty or "0" value falls back to the default, so tcp stored as "" gives 4014.
		tcp = puerto(prefs, "tcp", 4014);
		udp = puerto(prefs, "udp", 4015);
		ficheros = puerto(prefs, "ficheros", 4016);
		// This copies the reference, not the array, so changes made through either name are seen
		// by both.
		comandas = BarPOS.comandas;

		servidor = new TCPServer(wifi, this);
		servidor.start();
		escuchaUDP();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (soyserver)
			difunde(wifi, "HOLA|true|" + getMiIP());
		else
			enviaA(serverIP, "HOLA|false|" + getMiIP());
		// START_STICKY asks the system to recreate the service if it is killed, and each start
		// sends HOLA again.
		return START_STICKY;
	}

	private int puerto(SharedPreferences prefs, String clave, int defecto) {
		String valor = prefs.getString(clave, "" + defecto);
		// Any other non-numeric value makes Integer.parseInt throw NumberFormatException, which
		// onCreate does not catch.
		return valor.equals("") || valor.equals("0") ? defecto : Integer.parseInt(valor);
	}

	private void escuchaUDP() {
		datagramas = new ClienteDatagramas(wifi);
		new Thread() {
			public void run() {
				try {
					// The socket is stored on datagramas so onDestroy can close it; closing makes
					// receive throw, and the catch ends the loop.
					datagramas.socket = new DatagramSocket(udp);
					// receive truncates a datagram longer than 8192 bytes to the buffer size.
					byte[] buffer = new byte[8192];
					while (true) {
						DatagramPacket paquete = new DatagramPacket(buffer, buffer.length);
						datagramas.socket.receive(paquete);
						// Only getLength bytes are decoded, and Procesa runs on this listener
						// thread rather than the main thread.
						Procesa(desTokeniza(new String(paquete.getData(), 0, paquete.getLength())));
					}
				} catch (IOException e) {
					Log.i("Protocolo", "UDP parado");
				}
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		servidor.parar();
		// The socket stays null until the listener thread has opened it.
		if (datagramas.socket != null)
			datagramas.cerrarSocket();
		super.onDestroy();
	}

	public void rearrancaTCP() {
		servidor.parar();
		servidor = new TCPServer(wifi, this);
		servidor.start();
	}

	public void mandaMensajeAlHandler(String tipo, String mensaje) {
		// The type travels in obj and the body in the bundle under MENSAJE, for BarPOS.manejador
		// to read.
		Message msg = new Message();
		msg.obj = tipo;
		Bundle b = new Bundle();
		b.putString("MENSAJE", mensaje);
		if (tipo.equals("MESACAMBIADA")) {
			String[] campos = mensaje.split("\\|");
			b.putInt("MESA", Integer.parseInt(campos[0]));
			b.putString("NOMBRE", campos[1]);
		}
		msg.setData(b);
		BarPOS.manejador.sendMessage(msg);
	}

	public ArrayList<String[]> desTokeniza(String linea) {
		ArrayList<String[]> mensajes = new ArrayList<String[]>();
		for (String m : linea.split("#")) {
			int barra = m.indexOf('|');
			if (barra > 0)
				mensajes.add(new String[] { m.substring(0, barra), m.substring(barra + 1) });
		}
		return mensajes;
	}

	public void Procesa(ArrayList<String[]> mensajes) {
		for (String[] m : mensajes) {
			String tipo = m[0], mensaje = m[1];
			String[] campos = mensaje.split("\\|");
			if (tipo.equals("LINEA") || tipo.equals("ACTUALIZALINEA") || tipo.equals("QUITALINEA")
					|| tipo.equals("CEMESA") || tipo.equals("MESACAMBIADA") || tipo.equals("NUMEROMESAS")) {
				if (soyserver) {
					// The sender's IP is the last field, except in NUMEROMESAS where it comes
					// first; the relay skips that IP so the sender does not get its own message
					// back.
					String ip = tipo.equals("NUMEROMESAS") ? campos[0] : campos[campos.length - 1];
					enviaAClientes(0, ip, tipo + "|" + mensaje);
				}
				mandaMensajeAlHandler(tipo, mensaje);
			} else if (tipo.equals("HOLA")) {
				// HOLA messages from this device are ignored, and so is any HOLA received while
				// this device is a client.
				if (campos[1].equals(getMiIP()) || !soyserver)
					continue;
				if (campos[0].equals("true")) {
					mandaMensajeAlHandler("SERVERDETECTADO", mensaje);
				} else {
					if (!clientes.contains(campos[1]))
						clientes.add(campos[1]);
					mandaMensajeAlHandler("CONECTADO", mensaje);
					// The file server is started before the reply, so the client can fetch the
					// database on the port the HOLAS reply gives.
					sirveBaseDatos();
					enviaA(campos[1], respuestaHola());
				}
			} else if (tipo.equals("HOLAS")) {
				// HOLAS|ip|tcp|ficheros|nummesas: campos[0] is the server IP and campos[2] the
				// file port, and the fetch ends before the handler is told.
				traeBaseDatos(campos[0], Integer.parseInt(campos[2]));
				mandaMensajeAlHandler(tipo, mensaje);
			} else if (tipo.equals("REFRESCO") || tipo.equals("VACIAS")) {
				mandaMensajeAlHandler(tipo, mensaje);
			} else if (tipo.equals("ALTA")) {
				if (soyserver) {
					Comanda comanda = new Comanda(this, Integer.parseInt(campos[1]));
					comanda.desTokeniza(mensaje.substring(campos[0].length() + campos[1].length() + 2));
					comanda.guardar();
					mandaMensajeBroadcastAlta(0, campos[0], comanda);
				} else {
					// A client answers ALTA by fetching the whole database from the server.
					traeBaseDatos(serverIP, ficheros);
				}
				mandaMensajeAlHandler(tipo, mensaje);
			}
		}
	}

	private String respuestaHola() {
		// One line with several messages: HOLAS first, a REFRESCO for each order that has lines,
		// then a single VACIAS listing empty table indexes; with tables 0 and 2 empty it ends in
		// VACIAS|ip|0|2.
		String respuesta = "HOLAS|" + getMiIP() + "|" + tcp + "|" + ficheros + "|" + BarPOS.nummesas;
		String vacias = "VACIAS|" + getMiIP();
		for (int x = 0; x < comandas.length; x++) {
			if (comandas[x].getNumLineas() > 0)
				respuesta += "#REFRESCO|" + comandas[x].tokeniza();
			else
				vacias += "|" + x;
		}
		return respuesta + "#" + vacias;
	}

	/**
	 * Trae la base de datos del servidor en este hilo, antes de que el handler la lea; si no llega
	 * entera, se queda la de antes y el handler muestra el error.
	 */
	private void traeBaseDatos(String ip, int puerto) {
		FileClient cliente = new FileClient(ip, puerto, "DBarPos");
		// run is called directly rather than started on a thread, so this blocks until the
		// transfer ends.
		cliente.run();
		if (!cliente.recibido)
			mandaMensajeAlHandler("FALLO", "FALLO");
	}

	private void sirveBaseDatos() {
		new Thread(new FileServer(ficheros, "DBarPos")).start();
	}

	private void enviaA(String ip, String linea) {
		TCPClientST cliente = new TCPClientST(ip, this);
		// The line is set before the thread starts, because its run sends whatever was set.
		cliente.enviaMensaje(linea);
		new Thread(cliente).start();
	}

	private void enviaAClientes(int desde, String excepto, String linea) {
		// excepto null matches no address, so every client from desde onward receives the line.
		for (int x = desde; x < clientes.size(); x++)
			if (!clientes.get(x).equals(excepto))
				enviaA(clientes.get(x), linea);
	}

	/**
	 * Los mensajes propios van a todos los clientes si soy el servidor, o al servidor si no.
	 */
	private void envia(String linea) {
		if (soyserver)
			enviaAClientes(0, null, linea);
		else
			enviaA(serverIP, linea);
	}

	public void mandaMensajeNuevaLinea(int mesa, float cantidad, String nombre, float precio, int id) {
		// The sender IP goes last, and Procesa uses it to leave the sender out when relaying.
		envia("LINEA|" + mesa + "|" + cantidad + "|" + nombre + "|" + precio + "|" + id + "|" + getMiIP());
	}

	public void mandaMensajeActualizaLinea(int mesa, float cantidad, String nombre, float precio, int id) {
		envia("ACTUALIZALINEA|" + mesa + "|" + cantidad + "|" + nombre + "|" + precio + "|" + id + "|" + getMiIP());
	}

	public void mandaMensajeQuitaLinea(int mesa, int posicion) {
		envia("QUITALINEA|" + mesa + "|" + posicion + "|" + getMiIP());
	}

	public void mandaMensajeCE(int mesa) {
		envia("CEMESA|" + mesa + "|" + getMiIP());
	}

	public void mandaMensajeCambioNombreMesa(int mesa, String nombre) {
		envia("MESACAMBIADA|" + mesa + "|" + nombre + "|" + getMiIP());
	}

	public void mandaMensajeCambioNumMesas(int nummesas) {
		// Here the IP goes first, matching how Procesa reads NUMEROMESAS.
		envia("NUMEROMESAS|" + getMiIP() + "|" + nummesas);
	}

	public void mandaMensajeAlta(Comanda comanda) {
		// Only a client sends ALTA; on the server this call does nothing.
		if (!soyserver)
			enviaA(serverIP, "ALTA|" + getMiIP() + "|" + comanda.mesa + "|" + comanda.tokeniza());
	}

	public void mandaMensajeBroadcastAlta(int desde, String ip, Comanda comanda) {
		sirveBaseDatos();
		enviaAClientes(desde, ip, "ALTA|" + ip + "|" + comanda.mesa + "|" + comanda.tokeniza());
	}

	public void mandaMensajeImprimir(int id, String printerIP, Comanda comanda, String fecha) {
		String ticket = "Pedido " + id + "  " + fecha + "\n";
		for (int x = 0; x < comanda.getNumLineas(); x++)
			ticket += comanda.getCantidad(x) + " x " + comanda.getNombre(x) + "  " + comanda.getPrecio(x) + "  "
					+ (float) (Math.round(comanda.getCantidad(x) * comanda.getPrecio(x) * 100.0) / 100.0) + "\n";
		ticket += "TOTAL: " + comanda.getTotal();
		// The ticket goes as plain text to the printer address on a TCPClient thread.
		new TCPClient(printerIP, ticket).start();
	}
}
