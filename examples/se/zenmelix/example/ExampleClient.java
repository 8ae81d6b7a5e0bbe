/*
 * Binds the Gateway service and talks to it through a pair of Messengers: commands go out through
 * _gateway, and each reply comes back to _messenger, is printed, and is handed to
 * showGatewayMessage. Once the connection comes up, the client registers itself. Until then, or
 * after a disconnect, onSendToGateway logs an error and drops the command. The single ExamplePage
 * only prints what it receives.
 */
package se.zenmelix.example;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import se.zenmelix.rrcnano.Gateway;
import se.zenmelix.shared.AppID;
import se.zenmelix.shared.BaseActivity;
import se.zenmelix.shared.Commands;
import se.zenmelix.shared.Page;
import se.zenmelix.shared.Pages;
import se.zenmelix.shared.Results;

/**
 * The shortest client app: one page, the Gateway bound, every reply passed to showGatewayMessage.
 */
public class ExampleClient extends BaseActivity {
	Messenger _gateway = null;
	/**
	 * The handler runs on the main looper, so replies reach showGatewayMessage on the UI thread.
	 */
	final Messenger _messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("client <- " + msg.what + " " + Results.toString(msg.what));
			showGatewayMessage(msg);
		}
	});

	final ServiceConnection _connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_gateway = new Messenger(service);
			// Registration goes out as soon as _gateway is set; commands sent before this point
			// were dropped by the null check in onSendToGateway.
			onSendToGateway(Commands.REGISTER_CLIENT, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_gateway = null;
		}
	};

	public static class ExamplePage extends Page {
		public ExamplePage() {
			super(0, "Example");
		}

		@Override
		public void onMessageFromGateWay(Message msg) {
			System.out.println("page <- " + msg.what);
		}

		@Override
		public void onLeave() {
		}

		@Override
		public void onEnter() {
		}
	}

	@Override
	protected void onGatewayBound() {
		bindService(new Intent(this, Gateway.class), _connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onGatewayUnBound() {
		unbindService(_connection);
	}

	@Override
	protected int getAppID() {
		return AppID.KENWOOD_CLIENT;
	}

	@Override
	protected void onAddPages(Pages pages) {
		pages.addPage(new ExamplePage());
	}

	@Override
	protected void onCreationDone() {
	}

	@Override
	public void onSendToGateway(int cmd, Bundle data) {
		if (_gateway == null) {
			Log.e("EXAMPLE", "Gateway not bound");
			return;
		}
		Message m = Message.obtain(null, cmd);
		// Setting replyTo is what lets the Gateway answer, and every outgoing command carries the
		// same reply Messenger.
		m.replyTo = _messenger;
		if (data != null)
			m.setData(data);
		try {
			_gateway.send(m);
		} catch (RemoteException e) {
			Log.e("EXAMPLE", e.getMessage());
		}
	}
}
