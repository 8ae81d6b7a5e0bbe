/*
 * Names the result codes of a license check and turns the web server's raw reply text into one of
 * them; toString maps codes back to names.
 */
package se.zenmelix.shared;

import android.util.Log;

/**
 * results of license check
 */
public class LicenseResults {
	public static final int PHP_ERROR           	= 600;
	public static final int DB_ERROR             	= 601;
	public static final int CODE_ERROR             	= 602;
	public static final int DATE_ERROR             	= 603;
	public static final int EXPIRED     	       		= 604;
	public static final int UNLICENSED 				= 608;
	public static final int UNKNOWN      	     	 	= 609;
	public static final int VALID             		= 610;
	public static final int VALID_PAYED    	 		= 611;

	// catch communication errors
	public static final int MYSQL_ERROR      		 = 750; // mysql errors

	/**
	 * UNKNOWN (609) has no case of its own, so it prints "UNKNOWN RESULT" like any other unlisted
	 * value.
	 */
	public static String toString(int msg) {
		String s = "";
		switch (msg) {
			case PHP_ERROR :
				s = "PHP_ERROR";
				break;
			case DB_ERROR :
				s = "DB_ERROR";
				break;
			case CODE_ERROR :
				s = "CODE_ERROR";
				break;
			case DATE_ERROR :
				s = "DATE_ERROR";
				break;
			case EXPIRED :
				s = "EXPIRED";
				break;
			case UNLICENSED :
				s = "UNLICENSED";
				break;
			case VALID :
				s = "VALID";
				break;
			case VALID_PAYED :
				s = "VALID_PAYED";
				break;
			case MYSQL_ERROR :
				s = "MYSQL_ERROR";
				break;
			default :
				s = "UNKNOWN RESULT";
				break;				
			}
		return s;
	}

	/**
	 * 
	 * @param res
	 * @return integer result of license check query sent to webserver
	 */
	public static int toInt(String res) {
		// A null reply or one shorter than two characters means UNLICENSED; otherwise the result
		// stays UNKNOWN unless a rule below matches.
		int result = UNKNOWN;
		if (res != null && res.length() >= 2) {
			Log.d("LIC", "RESULT='"+res+"'");
			// error?
			if (res.charAt(0) == '#') {
				Log.e("LIC", "Server returned errro " + res);
				// mysql error
				if (res.charAt(1) != '@')
					result = LicenseResults.MYSQL_ERROR;
				else {
					if (res.length() >= 3) {
						int digit = Character.digit(res.charAt(2), 10);
						result = digit; // specific error code
					}
				}
			} else if (res.length() >= 30) {
				result = LicenseResults.VALID;
			}
		} 
		else { 
			result =LicenseResults.UNLICENSED;  
		}
		return result;
	}

}
