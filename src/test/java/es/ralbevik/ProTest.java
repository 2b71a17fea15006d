/*
 * Runs the app's PRO networking end to end over loopback: the activity, the Protocolo service it
 * starts, the TCP and UDP listeners, the database file port and the ticket printer. arranca writes
 * the PRO preferences, wires up the service by hand, waits for the app's TCP port and then sends
 * outgoing traffic to DISPOSITIVO. Fake devices are ServerSockets on separate loopback addresses
 * sharing that port. The test reads what the app sends them through recibe and talks to the app
 * through envia, one connection per message. espera polls while idling the main looper, since
 * network messages take effect asynchronously.
 */
package es.ralbevik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * PRO mode over loopback only. The app is 127.0.0.1 on TCP; the other devices are
 * sockets of this test on 127.0.0.2 and up, listening on DISPOSITIVO, where the app sends once
 * Protocolo.tcp points there.
 */
@RunWith(RobolectricTestRunner.class)
public class ProTest {
	/**
	 * The app gets these ports through its preferences, except DISPOSITIVO, which the test writes
	 * into Protocolo.tcp.
	 */
	private static final int TCP = 24014, UDP = 24015, FICHEROS = 24016, DISPOSITIVO = 24114;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	private ServiceController<Protocolo> servicio;
	private BarPOS barpos;

	@Before
	public void setUp() throws Exception {
		Anfitrion.prepara();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		shadowOf(wifi).setDhcpInfo(dhcp);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
	}

	@After
	public void tearDown() throws Exception {
		if (servicio != null)
			servicio.destroy();
		for (ServerSocket s : sockets)
			s.close();
		// FileServer serves for 1.9 s after a HOLA: the next test's must find its port free
		for (int x = 0; x < 300; x++) {
			// The probe socket closes as soon as it binds, so it never holds the port itself;
			// after 300 tries of 10 ms the loop gives up without failing.
			try (ServerSocket libre = new ServerSocket(FICHEROS)) {
				break;
			} catch (IOException e) {
				Thread.sleep(10);
			}
		}
	}

	private void arranca(boolean server) throws Exception {
		// cambio is off so that checkouts save at once with no payment dialog; ports and addresses
		// are written as strings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pro", true).putBoolean("server", server)
				.putBoolean("cambio", false).putString("serverip", "127.0.0.1").putString("printerip", "127.0.0.1")
				.putString("tcp", "" + TCP).putString("udp", "" + UDP).putString("ficheros", "" + FICHEROS).commit();
		ActivityController<BarPOS> actividad = Robolectric.buildActivity(BarPOS.class).create();
		// Robolectric records startService without running it, so the test checks the request,
		// builds the service itself and registers its binder for the activity's bindService.
		assertEquals(Protocolo.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		servicio = Robolectric.buildService(Protocolo.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Protocolo.class), servicio.get().onBind(null));
		barpos = actividad.start().postCreate(null).resume().visible().get();
		// Retries every 10 ms until the app's TCP port accepts, so messages sent later are not
		// refused.
		while (true) {
			try {
				new Socket("127.0.0.1", TCP).close();
				break;
			} catch (IOException e) {
				Thread.sleep(10);
			}
		}
		Protocolo.tcp = DISPOSITIVO;
		servicio.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Opens the family at index 1, where producto finds Blue Moon, Guinness and Bass.
		barpos.botonesgrupos[1].performClick();
	}

	private ServerSocket dispositivo(String ip) throws IOException {
		ServerSocket s = new ServerSocket();
		// Reuse is set before binding, so an address left in TIME_WAIT by the previous test can be
		// bound again.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(ip, DISPOSITIVO));
		sockets.add(s);
		return s;
	}

	/** What the next connection to this device carries, or null if none comes in time. */
	private static String recibe(ServerSocket dispositivo, int ms) throws IOException {
		dispositivo.setSoTimeout(ms);
		// Reads lines until the sender closes and joins them with \n; an empty connection gives
		// "", and no connection within ms gives null.
		try (Socket s = dispositivo.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String texto = "", linea;
			while ((linea = in.readLine()) != null)
				texto += (texto.isEmpty() ? "" : "\n") + linea;
			return texto;
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	private static String recibe(ServerSocket dispositivo, String tipo) throws IOException {
		String mensaje;
		// Skips messages of other types, waiting up to 5 s for each one; a LINEA arriving before
		// the HOLAS is passed over, and 5 s with no connection gives null.
		while ((mensaje = recibe(dispositivo, 5000)) != null)
			if (mensaje.startsWith(tipo + "|"))
				return mensaje;
		return null;
	}

	private static void envia(String linea) throws IOException {
		try (Socket s = new Socket("127.0.0.1", TCP)) {
			new PrintWriter(s.getOutputStream(), true).println(linea);
		}
	}

	private static void espera(BooleanSupplier condicion) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s, each idling the main looper; the final assert
		// fails if the condition never held.
		for (int x = 0; x < 500 && !condicion.getAsBoolean(); x++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condicion.getAsBoolean());
	}

	private void producto(String nombre) {
		GridView grid = barpos.findViewById(R.id.gridView1);
		grid.getAdapter().getView(Arrays.asList(barpos.productos).indexOf(nombre), null, grid).performClick();
	}

	private static byte[] descarga(int puerto) throws IOException {
		try (Socket s = new Socket("127.0.0.1", puerto)) {
			return s.getInputStream().readAllBytes();
		}
	}

	private File baseDatos() {
		return app.getDatabasePath("DBarPos");
	}

	private static String mensajeDialogo() {
		// Returns "" while no dialog has been shown, so the contains checks keep polling.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void servidorSincronizaClientes() throws Exception {
		arranca(true);
		ServerSocket a = dispositivo("127.0.0.2"), b = dispositivo("127.0.0.3");
		producto("Blue Moon");
		producto("Blue Moon");
		producto("Guinness");

		envia("HOLA|false|127.0.0.2");
		String respuesta = recibe(a, "HOLAS");
		assertTrue(respuesta, respuesta.startsWith("HOLAS|127.0.0.1|" + DISPOSITIVO + "|" + FICHEROS
				+ "|5#REFRESCO|0|1;2.0;Blue Moon;3.0:9;1.0;Guinness;3.0|"));
		assertArrayEquals(Files.readAllBytes(baseDatos().toPath()), descarga(FICHEROS));
		// VACIAS lists tables 1 to 4, since only table 0 has lines.
		assertTrue(respuesta, respuesta.endsWith("#VACIAS|127.0.0.1|1|2|3|4"));
		espera(() -> (barpos.getString(R.string.conectado) + " 127.0.0.2").equals(ShadowToast.getTextOfLatestToast()));
		envia("HOLA|false|127.0.0.3");
		assertNotNull(recibe(b, "HOLAS"));

		envia("LINEA|1|2.0|Bass|2.0|10|127.0.0.2");
		// A client's LINEA is relayed to the other client but not back to its sender, and it lands
		// on table 1 with quantity 2.
		assertEquals("LINEA|1|2.0|Bass|2.0|10|127.0.0.2", recibe(b, 5000));
		assertNull(recibe(a, 300));
		espera(() -> BarPOS.comandas[1].getNumLineas() == 1 && BarPOS.comandas[1].getCantidad(0) == 2);

		producto("Guinness");
		// A line added on the server goes out to both clients, tagged with the server's own
		// address.
		assertEquals("LINEA|0|1.0|Guinness|3.0|9|127.0.0.1", recibe(a, 5000));
		assertEquals("LINEA|0|1.0|Guinness|3.0|9|127.0.0.1", recibe(b, 5000));

		// Sets Blue Moon's line on table 0 to 1 and leaves the Guinness line second.
		envia("ACTUALIZALINEA|0|1.0|Blue Moon|3.0|1|127.0.0.2");
		espera(() -> BarPOS.comandas[0].getCantidad(0) == 1);
		assertEquals(2, BarPOS.comandas[0].getNumLineas());
		assertEquals("Guinness", BarPOS.comandas[0].getNombre(1));

		// CEMESA empties table 1, MESACAMBIADA renames table 2 on button 16002, and NUMEROMESAS
		// sets the count to 7.
		envia("CEMESA|1|127.0.0.2");
		espera(() -> BarPOS.comandas[1].getNumLineas() == 0);
		envia("MESACAMBIADA|2|Terraza|127.0.0.2");
		espera(() -> "Terraza".equals(((Button) barpos.findViewById(16002)).getText().toString()));
		envia("NUMEROMESAS|127.0.0.2|7");
		espera(() -> BarPOS.nummesas == 7);

		// An ALTA carrying table 0's tokenized order empties that table, is relayed to the other
		// client and saves an order with one Blue Moon line.
		Comanda cobrada = new Comanda(app, 0);
		cobrada.addLinea(1, 1, "Blue Moon", 3);
		envia("ALTA|127.0.0.2|0|" + cobrada.tokeniza());
		espera(() -> BarPOS.comandas[0].getNumLineas() == 0);
		assertEquals("ALTA|127.0.0.2|0|" + cobrada.tokeniza(), recibe(b, "ALTA"));
		pedidosDBAdapter bd = new pedidosDBAdapter(app);
		bd.open();
		Cursor cur = bd.fetchLineasArray(bd.fetchMaxId());
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("Blue Moon", cur.getString(3));
		cur.close();
		bd.close();
	}

	@Test
	public void otroServidorYPeerCaido() throws Exception {
		arranca(true);
		envia("HOLA|false|127.0.0.4");
		espera(() -> mensajeDialogo().contains("TCP Error"));

		// A UDP HOLA flagged true from another address makes the app report duplicated servers.
		byte[] hola = "HOLA|true|127.0.0.9".getBytes();
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.send(new DatagramPacket(hola, hola.length, InetAddress.getByName("127.0.0.1"), UDP));
		}
		espera(() -> mensajeDialogo().contains("Duplicated Servers"));
	}

	@Test
	public void clienteSaludaYTomaBaseYMesasDelServidor() throws Exception {
		ServerSocket servidor = dispositivo("127.0.0.1");
		arranca(false);
		// As a client, the app greets serverip on DISPOSITIVO, where the fake server is bound.
		assertEquals("HOLA|false|127.0.0.1", recibe(servidor, 5000));

		File copia = new File(app.getCacheDir(), "servidor.db");
		Files.copy(baseDatos().toPath(), copia.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copia.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The copy differs only in product 9's name, so finding Porter later shows that the client
		// loaded the served file.
		db.execSQL("UPDATE productos SET nombre='Porter' WHERE _id=9");
		db.close();
		byte[] base = Files.readAllBytes(copia.toPath());
		ServerSocket ficheros = new ServerSocket(FICHEROS);
		sockets.add(ficheros);
		new Thread(() -> {
			try (Socket s = ficheros.accept(); OutputStream out = s.getOutputStream()) {
				out.write(base);
			} catch (IOException e) {
			}
		}).start();

		// A HOLAS naming FICHEROS makes the client download the database there and take 7 tables.
		envia("HOLAS|127.0.0.1|" + TCP + "|" + FICHEROS + "|7#VACIAS|127.0.0.1|0");
		espera(() -> BarPOS.nummesas == 7);
		assertArrayEquals(base, Files.readAllBytes(baseDatos().toPath()));
		assertTrue(Arrays.asList(barpos.productos).contains("Porter"));
	}

	@Test
	public void clienteConBaseCortadaAvisaYGuardaLaSuya() throws Exception {
		ServerSocket servidor = dispositivo("127.0.0.1");
		arranca(false);
		assertNotNull(recibe(servidor, 5000));
		byte[] suya = Files.readAllBytes(baseDatos().toPath());
		ServerSocket ficheros = new ServerSocket(FICHEROS);
		sockets.add(ficheros);
		new Thread(() -> {
			try (Socket s = ficheros.accept()) {
				// Sends half the file and then sets linger 0, so closing resets the connection;
				// the client must show TCP Error and keep its own database bytes.
				s.getOutputStream().write(suya, 0, suya.length / 2);
				s.setSoLinger(true, 0);
			} catch (IOException e) {
			}
		}).start();

		envia("HOLAS|127.0.0.1|" + TCP + "|" + FICHEROS + "|7");
		espera(() -> mensajeDialogo().contains("TCP Error"));
		assertArrayEquals(suya, Files.readAllBytes(baseDatos().toPath()));
	}

	@Test
	public void ficheroLlegaAlArrancarSuHilo() throws Exception {
		File copia = new File(app.getCacheDir(), "copia.db");
		// The server socket opens only after the client is built, and the file arrives once start
		// runs the thread that join waits for.
		FileClient cliente = new FileClient("127.0.0.1", FICHEROS, copia.getPath());
		ServerSocket ficheros = new ServerSocket(FICHEROS);
		sockets.add(ficheros);
		new Thread(() -> {
			try (Socket s = ficheros.accept()) {
				s.getOutputStream().write(new byte[] { 1, 2, 3 });
			} catch (IOException e) {
			}
		}).start();
		cliente.start();
		cliente.join();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copia.toPath()));
	}

	@Test
	public void comandaVaciaSeDesTokeniza() {
		Comanda comanda = new Comanda(app, 0);
		// A table with no lines survives tokeniza and desTokeniza, keeping table 3 and zero lines.
		comanda.desTokeniza(new Comanda(app, 3).tokeniza());
		assertEquals(3, comanda.mesa);
		assertEquals(0, comanda.getNumLineas());
	}

	@Test
	public void imprimeTicket() throws Exception {
		ServerSocket impresora = dispositivo("127.0.0.1");
		arranca(true);
		producto("Guinness");
		producto("Guinness");
		producto("Bass");
		barpos.findViewById(R.id.buttonprint).performClick();
		String ticket = recibe(impresora, 5000);
		String[] lineas = ticket.split("\n");
		// After a header naming order 0, each line shows quantity x name, unit price and line
		// total, followed by TOTAL 2 × 3.0 + 2.0 = 8.0.
		assertTrue(ticket, lineas[0].startsWith("Pedido 0  "));
		assertEquals("2.0 x Guinness  3.0  6.0", lineas[1]);
		assertEquals("1.0 x Bass  2.0  2.0", lineas[2]);
		assertEquals("TOTAL: 8.0", lineas[3]);
	}
}
