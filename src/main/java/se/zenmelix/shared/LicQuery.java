/*
 * Carries a license query (email, callsign, device id, version, app id) and converts it to and
 * from an Android Bundle. ToBundle writes a "class" entry holding the simple class name. ToMessage
 * rebuilds an object only when that entry matches, so both sides must use the same key strings.
 * Create fills an existing instance, and the class has no other setters.
 */
package se.zenmelix.shared;

import android.os.Bundle;

/**
 * Message sent to server to query for license
 */
public class LicQuery {
	private String _email;
	private String _callsign;
	private String _deviceId;
	private String _version;
	private int _appId;

	/**
	 * Call this on a new instance before ToBundle, otherwise the strings are null and the app id
	 * is 0.
	 */
	public void Create(String email, String callsign, String deviceId, String version, int appid) {
		_email = email;
		_callsign = callsign;
		_deviceId = deviceId;
		_version = version;
		_appId = appid;
	}

	public static Bundle ToBundle(LicQuery msg) {
		Bundle b = new Bundle();
		b.putString("class", LicQuery.class.getSimpleName());
		b.putString("email", msg._email);
		b.putString("callsign", msg._callsign);
		b.putString("deviceid", msg._deviceId);
		b.putString("version", msg._version);
		b.putInt("appid", msg._appId);
		return b;
	}

	public static Bundle ToBundle(String email, String callsign, String deviceId, String version, int appid) {
		Bundle b = new Bundle();
		b.putString("class", LicQuery.class.getSimpleName());
		b.putString("email", email);
		b.putString("callsign", callsign);
		b.putString("deviceid", deviceId);
		b.putString("version", version);
		b.putInt("appid", appid);
		return b;
	}

	/**
	 * Returns null when the tag names another class. A bundle with no "class" entry makes the
	 * equals call throw, and missing fields come back as null or 0.
	 */
	public static LicQuery ToMessage(Bundle bundle) {
		LicQuery cm = null;
		String _class = bundle.getString("class");
		if (_class.equals(LicQuery.class.getSimpleName())) {
			cm = new LicQuery();
			cm._email = bundle.getString("email");
			cm._callsign = bundle.getString("callsign");		
			cm._deviceId = bundle.getString("deviceid");
			cm._version = bundle.getString("version");
			cm._appId = bundle.getInt("appid");
		}
		return cm;
	}

	public String get_email() {
		return _email;
	}

	public String get_callsign() {
		return _callsign;
	}
	
	public String get_deviceId() {
		return _deviceId;
	}
	public String get_version() {
		return _version;
	}
	public int get_appId() {
		return _appId;
	}
	
	@Override
	public String toString() {
		return "LicQuery" + " {tag=" + LicQuery.class.getSimpleName() + ", email=" + get_email() + ", callsign="
				+ get_callsign() + ", deviceid="+get_deviceId()+", version="+get_version()+", appid="+get_appId() + "}";
	}

}
