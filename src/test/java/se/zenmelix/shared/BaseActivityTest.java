/*
 * Exercises BaseActivity through TestActivity, whose two pages log their events to a shared list
 * and whose onSendToGateway records commands instead of sending them. The tests cover switching
 * pages and how gateway replies fan out to every page. They also check the licence flag, the
 * volume keys and the send_to_gateway broadcast. Registration is covered too: the call-sign
 * dialog, then the account picker, then a licence query.
 */
package se.zenmelix.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * The list is static because the pages are created inside the activity; start clears it before
	 * each test.
	 */
	static final List<String> events = new ArrayList<>();

	public static class TestPage extends Page {
		public TestPage() {
			this(0);
		}

		TestPage(int index) {
			super(index, "P" + index);
		}

		@Override
		public void onMessageFromGateWay(Message msg) {
			events.add(get_title() + " " + msg.what);
		}

		@Override
		public void onLeave() {
			events.add(get_title() + " leave");
		}

		@Override
		public void onEnter() {
			events.add(get_title() + " enter");
		}
	}

	public static class TestActivity extends BaseActivity {
		/**
		 * Command and data are appended in pairs, so index 0 is the first command and index 1 is
		 * its Bundle.
		 */
		final List<Object> sent = new ArrayList<>();

		@Override
		protected void onGatewayBound() {
		}

		@Override
		protected void onGatewayUnBound() {
		}

		@Override
		protected int getAppID() {
			return AppID.ICOM_CLIENT;
		}

		@Override
		protected void onAddPages(Pages pages) {
			pages.addPage(new TestPage(0));
			pages.addPage(new TestPage(1));
		}

		@Override
		protected void onCreationDone() {
		}

		@Override
		public void onSendToGateway(int cmd, Bundle data) {
			sent.add(cmd);
			sent.add(data);
		}
	}

	TestActivity activity;

	@Before
	public void start() {
		events.clear();
		// The licence flag is static, so it is reset here or a test could inherit it from an
		// earlier one.
		BaseActivity.set_licensed(false);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		activity = Robolectric.buildActivity(TestActivity.class).setup().get();
	}

	void gateway(int what) {
		// Feeds a bare message straight to showGatewayMessage, with no Gateway and no looper
		// involved.
		activity.showGatewayMessage(Message.obtain(null, what));
	}

	@Test
	public void pagesMessagesAndKeys() {
		ViewPager vp = activity.findViewById(se.zenmelix.rrcshared.R.id.pager);
		assertEquals(2, vp.getAdapter().getCount());
		vp.setCurrentItem(1);
		// Leaving page 0 is reported before entering page 1.
		assertEquals(Arrays.asList("P0 leave", "P1 enter"), events);

		events.clear();
		gateway(1);
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());
		gateway(2);
		gateway(8);
		assertTrue(BaseActivity.is_licensed());
		gateway(401);
		assertEquals("Invalid Service License", ShadowToast.getTextOfLatestToast());
		assertFalse(BaseActivity.is_licensed());
		// Each gateway message reaches both pages in index order under a new code: 1 becomes 505,
		// 2 becomes 502, 8 becomes 503 and sets licensed, and 401 becomes 504 and clears it.
		assertEquals(Arrays.asList("P0 505", "P1 505", "P0 502", "P1 502", "P0 503", "P1 503", "P0 504", "P1 504"), events);

		AudioManager audio = activity.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The volume keys move STREAM_MUSIC one step, from 5 to 6 and back, and report the key as
		// handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Any other key is left unhandled.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, null));
	}

	@Test
	public void broadcastFromAPageReachesTheGateway() {
		Bundle data = new Bundle();
		data.putString("k", "v");
		TestPage page = (TestPage) activity.pages.getItem(0);
		// Sending the broadcast from the page's activity shows that a page can reach
		// onSendToGateway with only a command and a Bundle.
		page.getActivity().sendBroadcast(new Intent("send_to_gateway").putExtra("cmd", 7).putExtra("data", data));
		// The broadcast is delivered on the main looper, so it must be idled before sent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, activity.sent.get(0));
		assertEquals("v", ((Bundle) activity.sent.get(1)).getString("k"));
	}

	@Test
	public void registrationStoresCallSignAndEmailThenAsksForALicence() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("SM0ABC");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's text is stored as the callsign preference.
		assertEquals("SM0ABC", activity.getPreferences(Activity.MODE_PRIVATE).getString("callsign", ""));

		// Message 6 from the gateway is what starts the account picker read on the next line.
		gateway(6);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ham@example.org"));
		assertEquals("ham@example.org", activity.getPreferences(Activity.MODE_PRIVATE).getString("email", ""));
		assertEquals(8, activity.sent.get(0));
		LicQuery q = LicQuery.ToMessage((Bundle) activity.sent.get(1));
		assertEquals("SM0ABC", q.get_callsign());
		assertEquals("ham@example.org", q.get_email());
		// The device id is the last four characters of the ANDROID_ID set in start.
		assertEquals("0789", q.get_deviceId());
		assertEquals(AppID.ICOM_CLIENT, q.get_appId());
	}
}
