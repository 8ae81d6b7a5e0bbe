package se.zenmelix.rrcnano;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

@SuppressLint("DefaultLocale")
public class License {

	/**
	 * store license code
	 * 
	 * @param context
	 *            Context
	 * @param appID
	 *            App ID
	 * @param code
	 *            License code
	 */
	public static void store(Context context, int appID, String code) {
		final String file = String.format("id%02x", appID);
		SharedPreferences p = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		p.getAll();
		SharedPreferences.Editor ed = p.edit();
		ed.putString("_", code);
		ed.commit();
	}

	/**
	 * Test for license existence
	 * 
	 * @param context
	 *            Current context
	 * @param appid
	 *            App ID
	 * @return true if a license for the app id is stored
	 */
	public static boolean exist(Context context, int appid) {
		final String file = String.format("id%02x", appid);
		SharedPreferences p = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		String stored = p.getString("_", "");
		if (stored != null && stored.length() != 0) {
			String dec = License.decrypt(stored);
			if (parseAppId(dec) == appid)
				return true;
		}
		return false;
	}

	/**
	 * Verify license
	 * 
	 * @param context
	 *            Context
	 * @param deviceid
	 *            Device ID
	 * @param appid
	 *            App ID
	 * @return Result code
	 */
	public static int verify(Context context, String deviceid, int appid, long timeMsec) {
		final String file = String.format("id%02x", appid);
		SharedPreferences p = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		String storedCode = p.getString("_", "");
		if (storedCode != null && storedCode.length() != 0) {
			// Verify stored key
			String stored = License.decrypt(storedCode);
			String storedDevice = License.parseDeviceId(stored);
			int storedAppId = License.parseAppId(stored);
			long storedTime = License.parseTime(stored);
			int storedPayed = License.parsePayed(stored);

			Log.d("LIC", "Verify stored: " + storedDevice + ", " + Integer.toString(storedAppId) + ", "
					+ Long.toString(storedTime) + ", " + Integer.toString(storedPayed));
			// Verify current time and compare to stored
			String code = License.crypt(deviceid, appid, timeMsec);
			String current = License.decrypt(code);
			String currentDevice = License.parseDeviceId(current);
			int currenAppId = License.parseAppId(current);
			long currentTime = License.parseTime(current);

			Log.d("LIC", "Verify current: " + currentDevice + ", " + Integer.toString(currenAppId) + ", "
					+ Long.toString(currentTime));

			if (!currentDevice.equals(storedDevice)) {
				Log.e("LIC", "Verify device error: " + currentDevice + " != " + storedDevice);
				return 602; // Invalid license
			} else if (currenAppId != storedAppId) {
				Log.e("LIC", "Verify app id error: " + Integer.toString(currenAppId) + " != "
						+ Integer.toString(storedAppId));
				return 602; // Invalid license
			} else if (storedPayed > 0) {
				Log.d("LIC", "App was Payed for");
				return 611;
			} else if (currentTime < storedTime - 3600L * 12) {
				Log.e("LIC", "Verify time error: " + Long.toString(currentTime) + " < " + Long.toString(storedTime));
				return 603; // Date off
			} else if (currentTime > storedTime + LicenseKeys.demo_days * 3600 * 24) {
				Log.e("LIC", "Verify expired: " + Long.toString(currentTime) + " != " + Long.toString(storedTime));
				return 604; // Expired
			}
			Log.d("LIC", "Verify OK");
		} else {
			return 608;
		}
		return 610;
	}

	/**
	 * Crypt string
	 */
	public static String crypt(String deviceid, int appid, long time) {
		String code = String.format("%02x%s %d", appid & 0xff, deviceid, time / 1000);
		String enc = "";
		try {
			byte[] r = AES256Cipher.encrypt(LicenseKeys.iv.getBytes("UTF-8"), LicenseKeys.secretkey.getBytes("UTF-8"),
					code.getBytes("UTF-8"));
			enc = Base64.encodeToString(r, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("LIC", e.getMessage());
		}
		return enc;
	}

	/**
	 * Decrypt
	 */
	public static String decrypt(String code) {
		String dec = "";
		if (code.length() == 0)
			return dec;
		try {
			byte[] r = AES256Cipher.decrypt(LicenseKeys.iv.getBytes("UTF-8"), LicenseKeys.secretkey.getBytes("UTF-8"),
					Base64.decode(code.getBytes("UTF-8"), Base64.NO_WRAP));
			dec = new String(r, "UTF-8");
		} catch (Exception e) {
			Log.e("LIC", e.getMessage());
		}
		return dec;
	}

	/**
	 * Parse decrypted code for device id
	 */
	public static String parseDeviceId(String code) {
		String[] splitted = code.split(" ");
		if (splitted.length < 2)
			return "";
		return splitted[0].substring(1);
	}

	/**
	 * Parse decrypted code for application id
	 */
	public static int parseAppId(String code) {
		String[] splitted = code.split(" ");
		if (splitted.length < 2)
			return -1;
		return Integer.parseInt(splitted[0].substring(0, 2), 16);
	}

	/**
	 * Parse decrypted code for time
	 */
	public static long parseTime(String code) {
		String[] splitted = code.split(" ");
		if (splitted.length < 2)
			return 0;
		return Long.parseLong(splitted[1]);
	}

	/**
	 * Parse decrypted code for payed
	 */
	private static int parsePayed(String code) {
		String[] splitted = code.split(" ");
		if (splitted.length < 3)
			return -1;
		return Integer.parseInt(splitted[2]);
	}

	/**
	 * Remove line feeds and carriage returns from code
	 */
	public static String trimCode(String code) {
		String s = "";
		for (int ii = 0; ii < code.length(); ++ii)
			if (code.charAt(ii) != '\n' && code.charAt(ii) != '\r')
				s += code.charAt(ii);
		return s;
	}
}
