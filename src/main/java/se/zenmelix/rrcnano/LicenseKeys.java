/*
 * Constants shared by License and LicenseValidator: the registration server URL, the AES key and
 * IV, and the trial length in days.
 */
package se.zenmelix.rrcnano;

public class LicenseKeys {
	static public final String url = "http://www.registration.example/reg/reg.php";
	static public final  String file = "id";
	static public final String secretkey = "REPLACE_WITH_32_BYTE_SECRET_KEY_";
	static public final String iv = "REPLACE_WITH_IV_";
	static public final int demo_days = 30;
}
