/*
 * Result and event codes reported to clients, grouped by hundreds per area, plus low codes 1–9 for
 * call and connection events; toString turns a code back into its constant name.
 */
package se.zenmelix.shared;

/**
 * results from internal service to client
 */
public class Results {
	public static final int SIP_ERROR      		= 100;
	public static final int SIP_VOIP_NOT_SUPPORTED  = 101;
	public static final int SIP_NOT_SUPPORTED       = 102;
	public static final int SIP_FROM_MISSING		= 103;
	public static final int SIP_TO_MISSING			= 104;
	public static final int SIP_INVALID_PORT		= 105;
	
	/**
	 * The audio and serial groups each have a general error at the round hundred and an
	 * invalid-port code one above it.
	 */
	public static final int AUDIO_ERROR      		= 200;
	public static final int AUDIO_INVALID_PORT		= 201;
	
	public static final int SERIAL_ERROR       		= 300;
	public static final int SERIAL_INVALID_PORT		= 301;
	
	public static final int LIC_SERVICE_OK       	= 400;
	public static final int LIC_SERVICE_ERROR       = 401;
	public static final int LIC_SERVICE_EXPIRED     = 402;
	
	/**
	 * Client license codes skip 503, and 500–502 coincide with NanoMessage codes, so a bare number
	 * does not tell which set it came from.
	 */
	public static final int LIC_CLIENT_OK       	= 500;
	public static final int LIC_CLIENT_ERROR        = 501;
	public static final int LIC_CLIENT_EXPIRED      = 502;
	public static final int LIC_CLIENT_PAYED        = 504;

	/**
	 * These low codes overlap the values 1–8 of Commands, so only the context of a message
	 * separates the two sets.
	 */
	public static final int CONNECTED        		= 1;
	public static final int DISCONNECTED     		= 2;
	public static final int BUSY             		= 3;
	public static final int NO_ANSWER        		= 4;
	public static final int SERIAL_RX       		= 5;
	public static final int SERVICE_CONNECTED 		= 6;
	public static final int SERVICE_DISCONNECTED	= 7;
	public static final int LIC_QUERY_REPLY_LIC_OK	= 8;
	public static final int LIC_QUERY_REPLY_LIC_FAIL= 9;

	/**
	 * Unlisted values print "UNKNOWN RESULT". LIC_CLIENT_PAYED, LIC_QUERY_REPLY_LIC_OK and
	 * LIC_QUERY_REPLY_LIC_FAIL have no case, so toString(504) and toString(8) both give that text.
	 */
	public static String toString(int i) {
		String s = "";
		switch (i) {
			case SIP_ERROR :
				s = "SIP_ERROR";
				break;
			case SIP_VOIP_NOT_SUPPORTED :
				s = "SIP_VOIP_NOT_SUPPORTED";
				break;
			case SIP_NOT_SUPPORTED :
				s = "SIP_NOT_SUPPORTED";
				break;
			case SIP_FROM_MISSING :
				s = "SIP_FROM_MISSING";
				break;
			case SIP_TO_MISSING :
				s = "SIP_TO_MISSING";
				break;
			case SIP_INVALID_PORT :
				s = "SIP_INVALID_PORT";
				break;
			case AUDIO_INVALID_PORT :
				s = "AUDIO_INVALID_PORT";
				break;
			case AUDIO_ERROR :
				s = "AUDIO_ERROR";
				break;
			case SERIAL_ERROR :
				s = "SERIAL_ERROR";
				break;
			case SERIAL_INVALID_PORT :
				s = "SERIAL_INVALID_PORT";
				break;
			case LIC_SERVICE_OK :
				s = "LIC_SERVICE_OK";
				break;
			case LIC_SERVICE_ERROR :
				s = "LIC_SERVICE_ERROR";
				break; 
			case LIC_SERVICE_EXPIRED :
				s = "LIC_SERVICE_EXPIRED";
				break; 

			case LIC_CLIENT_OK :
				s = "LIC_CLIENT_OK";
				break;
			case LIC_CLIENT_ERROR :
				s = "LIC_CLIENT_ERROR";
				break;
			case LIC_CLIENT_EXPIRED :
				s = "LIC_CLIENT_EXPIRED";
				break; 
				
			case CONNECTED :
				s = "CONNECTED";
				break;
			case DISCONNECTED :
				s = "DISCONNECTED";
				break;
			case BUSY :
				s = "BUSY";
				break;
			case NO_ANSWER :
				s = "NO_ANSWER";
				break;
			case SERIAL_RX :
				s = "SERIAL_RX";
				break;
			case SERVICE_CONNECTED :
				s = "SERVICE_CONNECTED";
				break;
			case SERVICE_DISCONNECTED :
				s = "SERVICE_DISCONNECTED";
				break;
			default :
				s = "UNKNOWN RESULT";
				break;				
			}
		return s;
	}

}
