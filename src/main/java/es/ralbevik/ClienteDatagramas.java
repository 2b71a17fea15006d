/*
 * Sends text as a UDP broadcast on the local Wi-Fi network and works out the addresses needed for
 * it. mandaMensaje opens a socket for each call, enables broadcast, sends to getBroadcastAddress()
 * on DISCOVERY_PORT and closes the socket. The broadcast address comes from the Wi-Fi DHCP info
 * when it is available, or else from the device's own IPv4 address with the last octet set to 255.
 */
package es.ralbevik;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class ClienteDatagramas {
	private WifiManager mWifi;
    private static final String REMOTE_KEY = "REMOTE_KEY_PLACEHOLDER";
    private static final String TAG = "Discovery";
    
    private static final int TIMEOUT_MS = 50000;

    /**
     * Starts at 4015, but the constructor replaces it with Protocolo.udp; setPort can change it
     * later.
     */
    public int DISCOVERY_PORT = 4015;
    private static final String mChallenge = "myvoice";
    /**
     * Separate from the local socket in mandaMensaje; only cerrarSocket uses it.
     */
    public DatagramSocket socket;
    
    ClienteDatagramas(WifiManager wifi){
    	this.mWifi=wifi;	
    	DISCOVERY_PORT=Protocolo.udp;
    }
    
	public void mandaMensaje(String mensaje) throws IOException {
	    DatagramSocket socket = new DatagramSocket();
	    try {
	        socket.setBroadcast(true);
	        byte[] datos = mensaje.getBytes();
	        DatagramPacket packet = new DatagramPacket(datos,datos.length, getBroadcastAddress(), DISCOVERY_PORT);
	        socket.send(packet);
	    } finally {
	        socket.close();
	    }
	}
	public InetAddress getBroadcastAddress() throws IOException {
      DhcpInfo dhcp = mWifi.getDhcpInfo();
      if (dhcp == null) {
          return InetAddress.getByName(getBroadcastIP());
      }
      int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
     byte[] quads = new byte[4];
      // Takes the lowest byte first, so the octets come out in address order.
      for (int k = 0; k < 4; k++)
          quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
      return InetAddress.getByAddress(quads);
  }
	/**
	 * Returns the first non-loopback address whose text contains a '.', which selects an IPv4
	 * address. Returns null if there is none or if listing the interfaces throws.
	 */
	public String getIP() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().contains("."))	                {
	                    return inetAddress.getHostAddress();
	                }                 
	            }
	        }
	    }
	    catch (SocketException ex){
	        Log.e("", ex.toString());
	    }
	    return null;
	}
	
	public String getBroadcastIP()
	{
		String myIP = getIP();
		StringTokenizer tokens=new StringTokenizer(myIP,".");
		String broadcast="";
		for(int count=0;count<3;count++)
		 broadcast+=tokens.nextToken()+".";
		broadcast+="255";
		return broadcast;
	}
	/**
	 * Closes the socket held in the public field, which the caller must have assigned.
	 */
	public void cerrarSocket() {
		socket.close();
	}
	private String getSignature(String challenge) {
	    byte[] md5sum = null;
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(challenge.getBytes());
	        digest.update(REMOTE_KEY.getBytes());
	        md5sum = digest.digest();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Writes each digest byte as two lowercase hex digits; a byte such as 0x0a yields "a" and
	    // is padded to "0a".
	    StringBuffer hexString = new StringBuffer();
	    for (int i=0; i<md5sum.length; i++) {
	        String hex = Integer.toHexString(0xFF & md5sum[i]);
	        if (hex.length() == 1)
	            hexString.append('0');
	        hexString.append(hex);
	    }
	    return hexString.toString();
	}
	
	public void setPort(int puerto){
		this.DISCOVERY_PORT=puerto;
	}
	
}
