/*
 * Drives ExampleClient end to end under Robolectric. It sets up a device id and an account, wires
 * bindService to a real Gateway, starts a LicenseServer on port 80, then answers the call-sign
 * dialog and the account picker and prints what the server was asked. The main looper is run by
 * hand between steps, and toasts shown along the way are printed.
 */
package se.zenmelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.zenmelix.rrcnano.Gateway;
import standin.LicenseServer;

/**
 * The host's part for ExampleClient: a device id and Google account, the real Gateway behind
 * bindService, the licence server stand-in, and the user's answers from -Dcallsign and -Demail.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	int _toasts = 0;

	void runLooper() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Keeps going while a task is queued for later or the looper still has work, so delayed
		// posts also run before the next step.
		while (looper.getNextScheduledTaskTime().toMillis() != 0 || !looper.isIdle()) {
			looper.runOneTask();
			// _toasts counts the toasts already printed, so each pass prints only those that
			// appeared since the last one.
			for (; _toasts < ShadowToast.shownToastCount(); _toasts++)
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void run() throws Exception {
		String callsign = System.getProperty("callsign", "SM0ABC");
		String email = System.getProperty("email", "ham@example.org");
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d2f8a61c0b34e97");
		shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
		Gateway gateway = Robolectric.buildService(Gateway.class).create().get();
		// This mapping makes bindService for the Gateway component hand back this Gateway's binder
		// inside the test.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Gateway.class), gateway.onBind(null));
		LicenseServer server = new LicenseServer(80);
		try {
			ExampleClient client = Robolectric.buildActivity(ExampleClient.class).create().get();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(callsign);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			System.out.println("call-sign dialog answered: " + callsign);
			runLooper();

			// Read only after runLooper, so the work queued by the dialog answer and the Gateway's
			// replies has already run.
			ShadowActivity.IntentForResult picker = shadowOf(client).getNextStartedActivityForResult();
			System.out.println("account picker answered: " + email);
			shadowOf(client).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
			System.out.println("licence request sent");
			runLooper();
			System.out.println("licence server asked: " + server.get_last_query());
		} finally {
			// The server on port 80 is stopped even when a step throws.
			server.stop();
		}
	}
}
