/*
 * Bound Android service that links a client app to a remote SIP peer: clients send Messenger
 * commands to IncomingClientHandler, and each result goes back through _sendMessage to the
 * Messenger held in _client. A CALL first checks the license with _verify_license, which starts a
 * LicenseValidator request, waits for onLicense to store the reply and then checks it with
 * License.verify. Only then does _call validate the call settings, bind a UDP socket shared by the
 * serial receiver and transmitter, and begin the SIP transaction. SIP state changes arrive in
 * onSipTransactionStateChange, where Connected starts serial receiving and an AudioProcess thread,
 * while a failed INVITE or a HANGUP leads to _endCall, which stops them again. _client has to be
 * set by REGISTER_CLIENT, CALL or a license query before any result can reach the client.
 */
package se.zenmelix.rrcnano;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.net.DatagramSocket;

import se.zenmelix.rrcnano.sip.SipTransaction;
import se.zenmelix.shared.CallMessage;
import se.zenmelix.shared.Commands;
import se.zenmelix.shared.LicQuery;
import se.zenmelix.shared.LicenseResults;
import se.zenmelix.shared.Results;
import se.zenmelix.shared.SerialMessage;
import se.zenmelix.shared.Version;

public class Gateway extends Service implements UdpReceiver.OnSerialRxListener, LicenseValidator.OnLicenseListener, SipTransaction.SipTransactionListener
{

	static final String _secret = "REPLACE_WITH_SECRET";

	/**
	 * Static reference to the current instance, set in the constructor and handed to
	 * LicenseValidatorArgs as the listener that receives onLicense.
	 */
	static Gateway _this = null;
	AudioProcess _audioProc;
	Thread _audioThread;
	// status
	Boolean _is_connected = false;
	/**
	 * Target of every reply from _sendMessage; stays null, and replies are only logged, until a
	 * REGISTER_CLIENT, CALL or license query message supplies its replyTo.
	 */
	Messenger _client = null; // client
	Messenger _callservice = null;
	boolean _callIsBound = false;
	/**
	 * Tracks the bound service: _callIsBound lets onDestroy unbind only what was actually bound,
	 * and a disconnect also clears _is_connected.
	 */
	private ServiceConnection _callconnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			_callservice = null;
			_callIsBound = false;
			_is_connected = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			_callservice = new Messenger(service);
			_callIsBound = true;
		}
	};

	/**
	 * Binder handed out by onBind; every client command arrives on IncomingClientHandler through
	 * it.
	 */
	final Messenger _messenger = new Messenger(new IncomingClientHandler());
	/**
	 * Set true by the Error branch of onSipTransactionStateChange, which both keeps a second
	 * failure from ending the call again and lets the wait loop in _endCall stop early.
	 */
	boolean _waitForEndCall = false;
	CallMessage _callmsg = null; // message
	/**
	 * Receiver and transmitter get no socket here; _call gives both the same DatagramSocket on the
	 * serial port.
	 */
	UdpReceiver _rx = new UdpReceiver();
	UdpTransmitter _tx = new UdpTransmitter();
	DatagramSocket _socket = null;
	SipTransaction _sipTransaction = new SipTransaction();

	public Gateway()
	{
		// The receiver listener is attached already here, and _call attaches it again before each
		// call.
		_this = this;
		_rx.AttachListener(this);
		_is_connected = false;
	}

	void _sendMessage(int message)
	{
		_sendMessage(message, (Bundle)null);
	}

	/**
	 * Blocks the calling thread while it polls, up to 60 × 500 ms = 30 s, for the code that
	 * onLicense stores from the validator's background thread. The poll ends as soon as
	 * License.exist finds a code whose decrypted app id matches, so a code stored by an earlier
	 * run ends the wait at once. Returns true and sends 504 (paid, verify result 611) or 500
	 * (verify result 610); any other result sends a failure code and returns false.
	 */
	public boolean _verify_license(String callsign, int appid)
	{
		String deviceid = android.provider.Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		String version = Version.get_version(getApplication());
		String email = _get_email();
		Log.d(getClass().getSimpleName(), "Verify devid=" + deviceid + ", version=" + version + ", email=" + email);


		// An appid above 99 is checked as the service license: the request carries "rrcnano" and
		// app id 1 instead of the caller's values, so appid 150, for example, is looked up in the
		// slot for app id 1.
		if (appid > 99) {
			Log.d(getClass().getSimpleName(), "CHECKING SERVICE LIC ");

			new LicenseValidator().execute(new LicenseValidatorArgs(_this, getApplicationContext(), "rrcnano", deviceid,
					version, email, 1));

			// Wait for the license server reply to be stored
			int ii;
			for (ii = 0; ii < 60; ++ii) {
				if (License.exist(getApplication(), 1))
					break;

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			if (ii >= 60) {
				Log.e(getClass().getSimpleName(), "License server timeout");
				_sendMessage(401);
				return false;
			}

			int res = License.verify(getApplication(), deviceid, 1, System.currentTimeMillis());
			if (res != 610 && res != 611) {
				// License.verify returns 604 when the trial period is over; that case gets 402 and
				// every other failure gets 401.
				_sendMessage(res == 604 ? 402
						: 401);
				return false;
			}
			_sendMessage(res == 611 ? 504 : 500);
		}
		else {
			Log.d(getClass().getSimpleName(), "CHECKING CLIENT LIC ");

			new LicenseValidator().execute(new LicenseValidatorArgs(_this, getApplicationContext(), callsign, deviceid,
					version, email, appid));

			// Wait for the license server reply to be stored
			int ii;
			for (ii = 0; ii < 60; ++ii) {
				if (License.exist(getApplication(), appid))
					break;

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			if (ii >= 60) {
				Log.e(getClass().getSimpleName(), "License server timeout");
				_sendMessage(401);
				return false;
			}

			int res = License.verify(getApplication(), deviceid, appid, System.currentTimeMillis());
			if (res != 610 && res != 611) {
				// Client licenses use their own codes: 502 for an expired trial and 501 for any
				// other failure.
				_sendMessage(res == 604 ? 502
						: 501);
				return false;
			}
			Log.d("LIC", (res == 611 ? "PAYED" : "TRIAL"));
			_sendMessage(res == 611 ? 504 : 500);
		}

		return true;
	}

	/**
	 * Returns the name of the first account of type com.google, or "" when there is none, so the
	 * registration request always has an email value.
	 */
	private String _get_email()
	{
		String email = "";
		final AccountManager manager = (AccountManager)getSystemService(Context.ACCOUNT_SERVICE);
		final Account[] list = manager.getAccounts();

		for (Account account : list) {
			if (account.type.equalsIgnoreCase("com.google")) {
				email = account.name;
				break;
			}
		}
		return email;
	}

	void _sendMessage(int message, String txt)
	{
		Bundle b = new Bundle();
		b.putString("msg", txt);
		_sendMessage(message, b);
	}

	/**
	 * Message.what carries the result code; replyTo is set to the client itself, and a
	 * RemoteException from a dead client is logged and dropped.
	 */
	void _sendMessage(int message, Bundle data)
	{

		if (_client == null) {
			Log.e(getClass().getSimpleName(), "Gateway: Can't send message to client. No client exits: " + Results.toString(message) + " : "
					+ (data == null ? "<null>" : data.getString("class")));
		} else {
			Message reply = Message.obtain(null, message);
			reply.replyTo = _client;
			if (data != null)
				reply.setData(data);
			try {
				_client.send(reply);
			} catch (RemoteException e) {
				Log.e(getClass().getSimpleName(), "Gateway._sendMessage: " + e.getMessage());
			}
		}
	}

	/**
	 * On create, try bind to Call service
	 */
	@Override
	public void onCreate()
	{
		try {
			// BIND_AUTO_CREATE creates the target service if needed; a false return or an
			// exception is only logged, so the gateway keeps running unbound.
			if (!bindService(new Intent(this, Gateway.class), _callconnection, Context.BIND_AUTO_CREATE)) {
				Log.e(getClass().getSimpleName(), "Gateway: failed to bind Call");
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Gateway: bind Call - : " + e.getMessage());
		}
	}

	/**
	 * On destroy
	 */
	@Override
	public void onDestroy()
	{
		// Unbind only what onServiceConnected or a bind marked as bound, then stop audio, serial
		// threads and the socket in that order.
		if (_callIsBound) {
			unbindService(_callconnection);
			_callIsBound = false;
		}

		if (_audioProc != null)
			_audioProc.Stop();
		if (_audioThread != null)
			_audioThread.interrupt();
		_audioProc = null;
		_audioThread = null;

		_tx.stop();
		_rx.stop();
		if (_socket != null)
			_socket.close();
		_is_connected = false;
	}

	/**
	 * Bind to service
	 */
	@Override
	public IBinder onBind(Intent intent)
	{

		return _messenger.getBinder();
	}

	/**
	 * Connect to Call
	 * 
	 * @param cm
	 *            Call message
	 */
	void _call(CallMessage cm)
	{
		// Any exception while binding the socket or starting SIP sends SIP_ERROR and runs
		// _endCall, so a port already in use ends the call attempt instead of leaving it half
		// started.
		_waitForEndCall = false;
		if (cm == null)
			Log.e(getClass().getSimpleName(), "Gateway._call : Null message");
		else {
			_callmsg = cm;
			if (_validate()) {
				try {
					if (_socket != null || _callmsg.get_serialPort() != cm.get_serialPort()) {
						// A socket from an earlier call still holds the serial port, so it is
						// released before the port is bound again.
						if (_socket != null) {
							_socket.disconnect();
							_socket.close();
							_socket = null;
						}
					}
					_socket = new DatagramSocket(_callmsg.get_serialPort());
					_socket.setReuseAddress(true);
					_rx.AttachListener(this);
					_rx.Socket = _socket;
					_tx.Socket = _socket;
					sipCall(_callmsg);

					try {
						synchronized (this) {
							// Waits at most 300 ms on this instance's monitor; an interrupt during
							// the wait is reported to the client as NO_ANSWER.
							wait(300);
						}
					} catch (InterruptedException ex) {
						_sendMessage(Results.NO_ANSWER, ex.getMessage());
						Log.i(getClass().getSimpleName(), "NO ANSWER: " + ex.getMessage());
					}

				} catch (Exception e) {
					_sendMessage(Results.SIP_ERROR, e.getMessage());
					Log.e(getClass().getSimpleName(), e.getMessage());
					_endCall();
				}
			}
		}
	}

	/**
	 * End call
	 */
	void _endCall()
	{
		// Stops SIP, audio and serial I/O, but only disconnects the socket; _call or onDestroy
		// closes it. After sending DISCONNECTED it waits up to 50 × 100 ms = 5 s for
		// _waitForEndCall to become true, which only the Error branch of
		// onSipTransactionStateChange sets, and an interrupt stops the wait.
		Log.i(getClass().getSimpleName(), "Gateway._endCall()");
		_sipTransaction.end();
		if (_audioProc != null)
			_audioProc.Stop();
		_audioProc = null;
		_rx.stop();
		_tx.stop();
		if (_socket != null)
			_socket.disconnect();

		_sendMessage(Results.DISCONNECTED);
		_is_connected = false;
		_waitForEndCall = false;
		for (int x = 0; x < 50; x++)
		{
			try
			{
				if (_waitForEndCall) {
					Log.d(getClass().getSimpleName(), "Waiting for end call finished");
					break;
				} else {
					Thread.sleep(100);
				}
			}
			catch(InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * Validate call message
	 * 
	 * @return true if ok
	 */
	boolean _validate()
	{
		// Checks run in a fixed order and only the first failure is reported. Each port must be
		// above 1024: a SIP port of 1024 fails, 1025 passes.
		boolean ok = false;

		if (_callmsg.get_from().length() == 0) {
			_sendMessage(Results.SIP_FROM_MISSING);
			Toast.makeText(getApplicationContext(), "NANO: SIP FROM is missing", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(), "Gateway: SIP FROM is missing");
		} else if (_callmsg.get_to().length() == 0) {
			_sendMessage(Results.SIP_TO_MISSING);
			Toast.makeText(getApplicationContext(), "NANO: SIP TO is missing", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(), "Gateway: SIP TO is missing");
		} else if (_callmsg.get_sipPort() <= 1024) {
			_sendMessage(Results.SIP_INVALID_PORT);
			Toast.makeText(getApplicationContext(), "NANO", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(), "Gateway: SIP Port is Invalid");
		}

		else if (_callmsg.get_audioPort() <= 1024) {
			_sendMessage(Results.AUDIO_INVALID_PORT);
			Toast.makeText(getApplicationContext(), "NANO: Audio Port is invalid", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(), "Gateway: Audio Port is Invalid");
		} else if (_callmsg.get_serialPort() <= 1024) {
			_sendMessage(Results.SERIAL_INVALID_PORT);
			Toast.makeText(getApplicationContext(), "NANO: Serial Port is invalid", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(), "Gateway: Serial Port is Invalid");
		} else
			ok = true;

		return ok;
	}

	/**
	 * Receiving serial data - just send forward
	 */
	@Override
	public void onSerialRx(SerialMessage sm)
	{
		// Each serial packet from UdpReceiver is forwarded to the client unchanged, as a SERIAL_RX
		// bundle.
		_sendMessage(Results.SERIAL_RX, sm.toBundle());
	}

	/**
	 * Rebind
	 */
	@Override
	public void onRebind(Intent intent)
	{
		// A client binding again reaches an already running AudioProcess, which is re-initialised.
		if (_audioProc != null)
			_audioProc.ReInit();
		super.onRebind(intent);
	}

	/**
	 * On licensce response
	 */
	@Override
	public void onLicense(String result)
	{
		// Runs on the LicenseValidator background thread. A reply whose code is not 610 sends 401
		// and stores nothing, which leaves _verify_license polling until its timeout. Otherwise
		// the line breaks are stripped and the code is stored under the app id found inside the
		// decrypted code, not the one that was requested.
		if (LicenseResults.toInt(result) != 610) {
			Log.e(getClass().getSimpleName(), "License returned invalid reply");
			_sendMessage(401);
		} else {
			String code = License.trimCode(result);
			int appid = License.parseAppId(License.decrypt(code));
			License.store(getApplication(), appid, code);
		}
	}

	/**
	 * The caller's replyTo becomes _client before the license check, so the results of the check
	 * and of the call go to whoever sent CALL; a message that does not parse to a CallMessage is
	 * ignored.
	 */
	public void _tryCall(Message msg)
	{
		_callmsg = CallMessage.ToMessage(msg.getData());

		_client = msg.replyTo;
		String cs = null;
		if (_callmsg != null) {
			cs = _callmsg.get_callsign();
		}
		if ((_callmsg != null) && (_verify_license(cs, _callmsg.get_appid()))) {
			_call(_callmsg);
		}
	}

	/**
	 * Main handler class
	 * 
	 */
	@SuppressLint("HandlerLeak")
	class IncomingClientHandler extends Handler
	{
		/**
		 * Commands run on the thread that owns this Handler, so CALL and the license query block
		 * further commands while _verify_license waits.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case Commands.REGISTER_CLIENT :
					// Register the client = store message replyTo
					_client = msg.replyTo;
					_sendMessage(Results.SERVICE_CONNECTED);
					break;
				case Commands.UNREGISTER_CLIENT :

					// The stored client is kept, so this reply and any later results still reach
					// it.
					_sendMessage(Results.SERVICE_DISCONNECTED);
					break;
				case Commands.CALL :
					_tryCall(msg);
					break;
				case Commands.HANGUP :
					// Disconnect call from client
					_endCall();
					break;
				case Commands.SEND :
					if (_audioProc != null)
						_audioProc.Send();
					break;
				case Commands.LISTEN :
					if (_audioProc != null)
						_audioProc.Listen();
					break;
				case Commands.SERIAL_TX :
					// The transmitter is run directly on the handler thread for each packet rather
					// than on its own thread.
					_tx.Message = new SerialMessage(msg.getData());
					_tx.run();
					break;
				case 8 :
					// License query: replies 8 when _verify_license succeeds and 9 when it fails,
					// after the status codes sent by the check itself.
					_client = msg.replyTo;
					LicQuery query = LicQuery.ToMessage(msg.getData());
					if (query != null)
						_sendMessage(_verify_license(query.get_callsign(), query.get_appId()) ? 8 : 9);
					break;
				default :
					break;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Rejected and Busy end the transaction but leave the socket and serial threads to _endCall.
	 * Connected is guarded by _is_connected, so a repeated Connected state does not start a second
	 * receiver or audio thread.
	 */
	@Override
	public void onSipTransactionStateChange(SipTransaction.TransactionState state, SipTransaction tr)
	{
		Log.i(getClass().getSimpleName(), "onSipTransactionStateChange: " + SipTransaction.state_to_string(state));
		switch (state)
		{
			case Rejected:
				Log.d(getClass().getSimpleName(), "Rejected");
				_sendMessage(501);
				_sipTransaction.end();
				break;
			case Busy:
				Log.d(getClass().getSimpleName(), "Busy");
				_sendMessage(Results.BUSY);
				_sipTransaction.end();
				break;
			case Connected:
				Log.d(getClass().getSimpleName(), "Connected");
				if (!_is_connected)
				{
					_sendMessage(Results.CONNECTED);
					_rx.run();
					// The audio stream goes to the address in the call's To field on its audio
					// port, buffered by the jitter settings from the same CallMessage.
					_audioProc = new AudioProcess(_callmsg.get_to(), _callmsg.get_audioPort(), _callmsg.get_jitterSize(), _callmsg.get_jitterDelay());
					_audioThread = new Thread(_audioProc);
					_audioThread.setName(AudioProcess.class.getSimpleName());
					_audioThread.start();
					_is_connected = true;
				}
				break;
			case Disconnected:
				_is_connected = false;
				_socket.close();
				break;
			case Error:
				// Only a failed INVITE ends the call, so a failed BYE does not start another
				if (!_waitForEndCall && "INVITE".equals(tr.get_response().get_request()))
				{
					_waitForEndCall = true;
					Log.d(getClass().getSimpleName(), "onError " + tr.get_response().get_response_text());
					_sendMessage(Results.SIP_ERROR, tr.get_response().get_response_text());
					_endCall();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A failure in attaching or beginning the transaction is shown as a Toast, sent as SIP_ERROR
	 * and ends the transaction; it does not reach the catch in _call.
	 */
	void sipCall(CallMessage cm)
	{
		try
		{
			_sipTransaction.attach_listener(this);
			_sipTransaction.begin(cm);
		}
		catch(Exception e)
		{
			Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
			_sendMessage(Results.SIP_ERROR, e.getMessage());
			_sipTransaction.end();
		}
	}
}
