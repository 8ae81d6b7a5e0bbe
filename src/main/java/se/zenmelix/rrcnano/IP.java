/*
 * Static helpers for IPv4 addresses: finding a non-loopback address of the device, and converting
 * between dotted strings and ints whose lowest byte holds the first octet.
 */
package se.zenmelix.rrcnano;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class IP {
	/**
	 * Get local IP Address
	 * 
	 * @return ip address
	 */
	public static String GetLocalIpAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					// Only addresses with exactly three dots are taken as IPv4; IPv6 forms use
					// colons and are skipped. "" is returned when none is found or the interface
					// scan fails.
					if (!addr.isLoopbackAddress()) {
						String hostAddress = addr.getHostAddress();
						char[] buff = new char[hostAddress.length()];
						hostAddress.getChars(0, hostAddress.length() - 1, buff, 0);
						int dotcount = 0;
						for (char c : buff)
							dotcount += (c == '.') ? 1 : 0;
						if (dotcount == 3)
							return hostAddress;
					}
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * Integer to Inet address
	 * 
	 * @param hostAddress
	 *            Integer address
	 * @return Inet address
	 */
	public static InetAddress IntToInetAddress(int hostAddress) {
		// The lowest byte becomes the first octet: 0x0100A8C0 gives C0 A8 00 01, that is
		// 192.168.0.1.
		byte[] addressBytes = {(byte)(0xff & hostAddress), (byte)(0xff & (hostAddress >> 8)),
				(byte)(0xff & (hostAddress >> 16)), (byte)(0xff & (hostAddress >> 24))};

		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(addressBytes);
		} catch (UnknownHostException e) {
		}
		return address;
	}
	
	/**
	 * IP string to integer
	 * @param ipString ip address
	 * @return integer
	 */
	public static int IpStringToInt(String ipString){
	    String[] array = ipString.split("\\.");
	    if (array.length != 4){
	        return 0;
	    }

	    int number = 0;
	    try{
	        for (int i = 3; i>=0; i--){
	            number = (number << 8) + Integer.parseInt(array[i]);
	        }
	    } catch (NumberFormatException nfe){
	        return 0;
	    }

	    return number;
	}

}
