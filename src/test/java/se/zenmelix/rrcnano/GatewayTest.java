package se.zenmelix.rrcnano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
