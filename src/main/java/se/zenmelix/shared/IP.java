/*
 * Converts IPv4 addresses between dotted text, a packed int and InetAddress, and finds the
 * device's local IPv4 address. In the int form the first octet sits in the lowest byte, so
 * IntToInetAddress and IpStringToInt undo each other.
 */
package se.zenmelix.shared;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public final class IP {
	/**
	 * Walks every interface and each of its addresses in enumeration order and returns the first
	 * non-loopback address whose text holds exactly three dots. Returns an empty string when none
	 * matches, or when enumeration throws after logging under tag RRC.
	 */
	public static String GetLocalIpAddress() {
		// return first non-loopback IPv4 address in text representation
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						char buff[] = new char[sAddr.length()];
						sAddr.getChars(0, sAddr.length() - 1, buff, 0);
						// count dots
						// return if only three
						int dotcount = 0;
						for (char b : buff) {
							dotcount += (b == '.') ? 1 : 0;
						}
						if (dotcount == 3) {
							return sAddr;
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("RRC", ex.getMessage());
		} // for now eat exceptions
		return "";
	}
	/**
	 * 
	 * @param hostAddress
	 * @return converted IP address
	 */
	public static InetAddress IntToInetAddress(int hostAddress) {
		// The low byte becomes the first octet, so 0x0100A8C0 gives the bytes 192, 168, 0, 1,
		// which is 192.168.0.1.
		byte[] addressBytes = { (byte) (0xff & hostAddress),
				(byte) (0xff & (hostAddress >> 8)),
				(byte) (0xff & (hostAddress >> 16)),
				(byte) (0xff & (hostAddress >> 24)) };

		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(addressBytes);
		} catch (UnknownHostException e) {
		}
		return address;
	}
	/**
	 * 
	 * @param str
	 * @return converted string to integer
	 */
	public static int IpStringToInt(String str) {
		int ipnum = 0;
		// Convert to IP string to integer
		String[] array = str.split("\\.");
		// A string that does not split into exactly four dot-separated parts returns 0.
		if (array.length != 4) {
			;// invalid
		} else {
			try {
				int value = Integer.parseInt(array[3]);
				value = (value << 8) + Integer.parseInt(array[2]);
				value = (value << 8) + Integer.parseInt(array[1]);
				value = (value << 8) + Integer.parseInt(array[0]);
				ipnum = value;
			} catch (NumberFormatException e) {
			}
		}
		return ipnum;
	}

}
