/*
 * Sends one license registration request on an AsyncTask worker thread. It encrypts device id, app
 * id and the current time into a registration code, sends that with callsign, device id, email,
 * country, OS and app version as the query parameters of an HTTP GET, and hands the response body
 * to the listener. A failed request or a status other than 200 yields an empty string.
 */
package se.zenmelix.rrcnano;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LicenseValidator extends AsyncTask<LicenseValidatorArgs, Void, String>
{
	public interface OnLicenseListener
	{
		void onLicense(String result);
	}

	OnLicenseListener _licListener = null;

	@Override
	@SuppressLint("DefaultLocale")
	protected String doInBackground(LicenseValidatorArgs... params)
	{
		LicenseValidatorArgs args = params[0];
		String result = "";
		_licListener = args.get_licListener();
		// ?callsign=...&name=...&email=...&country=...&os=...&version=...&regcode=...

		String url = "";
		// crypt stores the time in whole seconds, so this millisecond value is divided by 1000
		// inside the code.
		String code = License.crypt(args.get_deviceid(), args.get_appid(), System.currentTimeMillis());
		Log.d("LIC", "Sending to server " + code + " -> " + License.decrypt(code));
		try {
			url = LicenseKeys.url+"?callsign=" + URLEncoder.encode(args.get_callsign(), "UTF-8") + "&name=" + URLEncoder.encode(args.get_deviceid(), "UTF-8")
					+ "&email=" + URLEncoder.encode(args.get_email(), "UTF-8") + "&country="
					+ URLEncoder.encode(Locale.getDefault().getCountry(), "UTF-8") + "&os="
					+ URLEncoder.encode("Android " + Build.VERSION.RELEASE, "UTF-8") + "&version="
					+ URLEncoder.encode(args.get_version(),"UTF-8") + "&regcode=" + URLEncoder.encode(code, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.e("LIC", e1.getMessage());
		}
		HttpClient client = new DefaultHttpClient();

		try {
			HttpGet req = new HttpGet(url);
			HttpResponse response = client.execute(req);
			StatusLine status = response.getStatusLine();
			// Only a 200 response has its body read; any other status leaves result as "".
			if (status.getStatusCode() == 200) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				response.getEntity().writeTo(bos);
				result = bos.toString();
				bos.close();
			}

		} catch (Exception e) {
			Log.e("LIC", "HTTPGET Exception: " + e.getMessage());
		}

		// The listener is called on the worker thread inside doInBackground, so Gateway.onLicense
		// stores the code while _verify_license is still polling for it.
		if (_licListener != null)
			_licListener.onLicense(result);

		return result;

	}

}
