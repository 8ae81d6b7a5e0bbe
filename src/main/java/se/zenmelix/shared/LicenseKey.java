/*
 * Returns the last four characters of the device's Settings.Secure ANDROID_ID, reached through a
 * View's context or directly through a Context; an id shorter than four characters makes substring
 * throw.
 */
package se.zenmelix.shared;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

public class LicenseKey {
	public static String to_string(View v) {
		String androidId = Settings.Secure.getString(v.getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId.substring(androidId.length() - 4);
	}
	public static String to_string(Context context) {
		String androidId = Settings.Secure.getString(
		        context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		return androidId.substring(androidId.length() - 4);
	}
}
