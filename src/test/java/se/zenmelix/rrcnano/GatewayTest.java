package se.zenmelix.rrcnano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.zenmelix.shared.LicQuery;
import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	Gateway gw;
	Messenger service;
	final List<Integer> codes = new ArrayList<>();
	final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			codes.add(m.what);
		}
	});

	@Before
	public void bind() {
		gw = Robolectric.buildService(Gateway.class).create().get();
		service = new Messenger(gw.onBind(new Intent()));
	}

	void send(int what, Bundle data) throws Exception {
		Message m = Message.obtain(null, what);
		m.replyTo = client;
		if (data != null)
			m.setData(data);
		service.send(m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerAndUnregister() throws Exception {
		send(1, null);
		send(2, null);
		assertEquals(Arrays.asList(6, 7), codes);
	}

	@Test
	public void licenceQueryIsRefusedByTheServer() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ham@example.org", "com.google"));
		LicenseServer server = new LicenseServer(80);
		try {
			send(8, LicQuery.ToBundle("ham@example.org", "SM0ABC", "0789", "1.0", 2));
		} finally {
			server.stop();
		}
		String q = server.get_last_query();
		assertTrue(q, q.contains("callsign=SM0ABC") && q.contains("email=ham%40example.org") && q.contains("&regcode="));
		assertEquals(401, (int) codes.get(0));
		assertEquals(9, (int) codes.get(codes.size() - 1));
	}
}
