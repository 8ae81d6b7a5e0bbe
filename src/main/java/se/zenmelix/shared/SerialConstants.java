package se.zenmelix.shared;

public class SerialConstants {
	public final static int RADIO			= 0;
	public final static int IN_OUTPUT		= 1;
	public final static int CONNECTION		= 2;
	public final static int COM1			= 3;
	public final static int COM1_CTS_RTS	= 4;
	public final static int KEYER           = 5;
	public final static int COM2			= 6;
	public final static int ICOM_MIC        = 7;
	public final static int CW              = 8;
	public final static int BAUDOT          = 9;
	
	/**
	 * convert port defined by enum SERIAL_x port of protocol
	 * @param comport defined by SERIAL_
	 * @return port from serial usb connection 
	 */
	
	public static int toProtocolPort(int comport) {
		// point where serial port configuration is determined
		// comport 0 -> 0, 1 -> 3, anything else -> 6
		int port;
		switch (comport) {
			case 0 : port = 0; break;
			case 1 : port = 3; break;
			case 2 :
			default : port = 6; break;
		}
		return port;
	}
	/**
	 * convert port defined in protocol to usb serial port
	 * @param protocolport
	 * @return usb serial port
	 */
	public static int toComPort(int protocolport) {
		// point where serial port configuration is determined
		// protocol port 0 -> 0, 3 -> 1, anything else -> 2
		int port;
		switch (protocolport) {
			case 0 : port = 0; break;
			case 3 : port = 1; break;
			case 6 : 
			default : port = 2;
		}
		return port;
	}
}
