/*
 * Serial action codes with their text names.
 */
package se.zenmelix.shared;

public class SerialCommands {
	public static final int ERROR                = 0;
	public static final int OPEN                 = 1;
	public static final int CLOSE                = 2;
	public static final int MESSAGE              = 3;

	/**
	 * ERROR (0) has no case, so toString(0) returns "<Unknown Serial Command>" like any other
	 * unlisted value.
	 */
	public static String toString(int msg) {
		String s = "";
		switch (msg) {
			case OPEN :
				s = "OPEN";
				break;
			case CLOSE :
				s = "CLOSE";
				break;
			case MESSAGE :
				s = "MESSAGE";
				break;
			default :
				s = "<Unknown Serial Command>";
				break;
		}
		return s;
	}
}
