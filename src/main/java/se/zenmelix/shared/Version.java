/*
 * Reads the version name of the app's own package from the PackageManager, and returns an empty
 * string when the package is not found.
 */
package se.zenmelix.shared;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name from its manifest.
 */
public class Version {
	public static String get_version(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
