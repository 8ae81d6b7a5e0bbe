/*
 * Bundles the inputs for one license check: a result listener, an Android context, callsign,
 * device id, version, email and app id. They are set once by the constructor and read back through
 * getters.
 */
package se.zenmelix.rrcnano;

import android.content.Context;

public class LicenseValidatorArgs {
	/**
	 * The constructor overwrites these defaults with whatever is passed, null included. The fields
	 * are package-private, so code in this package can still change them after construction.
	 */
	LicenseValidator.OnLicenseListener _licListener = null;
	Context _context = null;
	String _callsign = "";
	String _deviceid = "";
	String _version = "";
	String _email = "";
	int _appid = 0;

	public LicenseValidatorArgs(LicenseValidator.OnLicenseListener licListener, Context context, String callsign, String deviceid, String version, String email, int appid) 
	{
		this._licListener = licListener;
		this._context = context;
		this._callsign = callsign;
		this._deviceid = deviceid;
		this._version = version;
		this._email = email;
		this._appid = appid;
	}
	
	public LicenseValidator.OnLicenseListener get_licListener() { return this._licListener; }
	public Context get_context() { return this._context; }
	public String get_callsign() { return this._callsign; }
	public String get_deviceid() { return this._deviceid; }
	public String get_version() { return this._version; }
	public int get_appid() { return this._appid; }
	public String get_email() { return this._email; }
}
