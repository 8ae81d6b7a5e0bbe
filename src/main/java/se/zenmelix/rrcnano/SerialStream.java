package se.zenmelix.rrcnano;

/**
 * Datagram layout for the radio: the protocol port as the first byte, then the data.
 */
public class SerialStream {
	public static byte[] prepareForSend(int protocolPort, byte[] data) {
		byte[] buf = new byte[data.length + 1];
		buf[0] = (byte) protocolPort;
		System.arraycopy(data, 0, buf, 1, data.length);
		return buf;
	}
}
