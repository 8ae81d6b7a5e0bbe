/*
 * Defines the integer command codes 1 through 8 and turns a code back into the text of its
 * constant name.
 */
package se.zenmelix.shared;

public class Commands {
	
	public static final int REGISTER_CLIENT     	= 0x1;
	public static final int UNREGISTER_CLIENT       = 0x2;
	public static final int CALL     				= 0x3;
	public static final int HANGUP     				= 0x4;
	public static final int SEND     				= 0x5;
	public static final int LISTEN     				= 0x6;
	public static final int SERIAL_TX				= 0x7;
	public static final int LIC_QUERY				= 0x8;

	/**
	 * Any value outside 1–8, including 0, gives "UNKNOWN COMMAND"; for example toString(7) gives
	 * "SERIAL_TX".
	 */
	public static String toString(int msg) {
		String s = "";
		switch (msg) {
			case REGISTER_CLIENT:
				s = "REGISTER_CLIENT";
				break;
			case UNREGISTER_CLIENT :
				s = "UNREGISTER_CLIENT";
				break;
			case CALL :
				s = "CALL";
				break;
			case HANGUP :
				s = "HANGUP";
				break;
			case SEND :
				s = "SEND";
				break;
			case LISTEN :
				s = "LISTEN";
				break;
			case SERIAL_TX :
				s = "SERIAL_TX";
				break;
			case LIC_QUERY :
				s = "LIC_QUERY";
				break;
			default :
				s = "UNKNOWN COMMAND";
				break;
		}
		return s;
	}
}
