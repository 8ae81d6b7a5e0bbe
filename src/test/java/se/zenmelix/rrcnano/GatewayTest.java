package se.zenmelix.rrcnano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import se.zenmelix.shared.CallMessage;
import se.zenmelix.shared.LicQuery;
import se.zenmelix.shared.SerialMessage;
import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GatewayTest.Track.class)
public class GatewayTest {
	/** Keeps what the AudioProcess writes to its AudioTrack. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		static final List<short[]> written = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			written.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}
	}

	Gateway gw;
	Messenger service;
	final List<Integer> codes = new ArrayList<>();
	Bundle serialRx;
	final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			codes.add(m.what);
			if (m.what == 5)
				serialRx = m.getData();
		}
	});
	DatagramSocket radioSip, radioAudio, radioSerial;
	int sipPort, audioPort, serialPort;
	SocketAddress audioFrom;

	@Before
	public void bind() throws IOException {
		gw = Robolectric.buildService(Gateway.class).create().get();
		service = new Messenger(gw.onBind(new Intent()));
		sipPort = freePort();
		audioPort = freePort();
		serialPort = freePort();
		radioSip = new DatagramSocket();
		radioAudio = new DatagramSocket(audioPort, InetAddress.getLoopbackAddress());
		radioAudio.setSoTimeout(5000);
		radioSerial = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		radioSerial.setSoTimeout(5000);
	}

	@After
	public void stop() {
		if (gw._audioProc != null)
			gw._audioProc.Stop();
		if (gw._socket != null)
			gw._socket.close();
		radioSip.close();
		radioAudio.close();
		radioSerial.close();
	}

	static int freePort() throws IOException {
		try (DatagramSocket s = new DatagramSocket()) {
			return s.getLocalPort();
		}
	}

	void send(int what, Bundle data) throws Exception {
		Message m = Message.obtain(null, what);
		m.replyTo = client;
		if (data != null)
			m.setData(data);
		service.send(m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	CallMessage callMessage(String from, int sip) {
		return callMessage("127.0.0.1", from, sip);
	}

	/** Jitter delay 0: each frame that reaches the jitter buffer is played at once. */
	CallMessage callMessage(String to, String from, int sip) {
		CallMessage cm = new CallMessage();
		cm.Create("ham@example.org", to, from, "SM0ABC", "a1b2c3d4", "1.0", "1000", "secret", 2,
				sip, audioPort, serialPort, 7, 0);
		return cm;
	}

	/** The radio's SIP reply to the Gateway's INVITE. */
	void sip(String status, String extra) throws IOException {
		byte[] b = ("SIP/2.0 " + status + "\r\nVia: SIP/2.0/UDP 127.0.0.1:" + sipPort
				+ ";rport\r\nFrom: \"acmeradio\" <sip:127.0.0.1>;tag=t1\r\nTo: <sip:1000@sip.example>;tag=radio\r\n"
				+ "Call-ID: c1\r\nCSeq: 1 INVITE\r\n" + extra + "\r\n").getBytes();
		radioSip.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), sipPort));
	}

	List<String> sipSent() {
		List<String> sent = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SipTransaction"))
			if (item.msg.startsWith("SIP SEND\n"))
				sent.add(item.msg.substring(9));
		return sent;
	}

	byte[] frame() throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[400], 400);
		radioAudio.receive(p);
		audioFrom = p.getSocketAddress();
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	void connect() throws Exception {
		send(1, null);
		gw._call(callMessage("127.0.0.1", sipPort));
		sip("180 Ringing", "");
		sip("200 OK", "");
		await(() -> codes.contains(1) && sipSent().size() >= 2);
	}

	static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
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

	@Test
	public void callConnectsAndAudioStarts() throws Exception {
		send(1, null);
		gw._call(callMessage("127.0.0.1", sipPort));
		sip("200 OK", ""); // no 180 before it
		await(() -> codes.contains(1) && sipSent().size() >= 2);
		assertTrue(sipSent().get(0).startsWith("INVITE sip:127.0.0.1 SIP/2.0"));
		assertTrue(sipSent().get(1).startsWith("ACK"));
		byte[] f = frame();
		assertEquals(336, f.length);
		assertEquals(8, f[1]);
		assertEquals(AudioProcess.PTT_OFF, f[13]);
	}

	@Test
	public void callToAnUnknownHostLeavesTheAudioPortFree() throws Exception {
		send(1, null);
		gw._call(callMessage("radio.invalid", "127.0.0.1", sipPort));
		sip("200 OK", "");
		await(() -> codes.contains(1));
		Thread.sleep(300);
		new DatagramSocket(audioPort, InetAddress.getByName(se.zenmelix.shared.IP.GetLocalIpAddress())).close();
	}

	@Test
	public void callFormErrors() throws Exception {
		send(1, null);
		gw._call(callMessage("", sipPort));
		assertTrue(ShadowToast.showedToast("NANO: SIP FROM is missing"));
		gw._call(callMessage("127.0.0.1", 1024));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(6, 103, 105), codes);
		assertTrue(sipSent().isEmpty());
	}

	@Test
	public void hangUpSendsByeAndTellsTheClient() throws Exception {
		connect();
		send(4, null);
		assertTrue(codes.contains(2));
		String bye = sipSent().get(sipSent().size() - 1);
		assertTrue(bye.startsWith("BYE sip:127.0.0.1"));
		assertTrue(bye, bye.contains("Call-ID: c1\r\n")); // the dialog of the radio's 200 OK

		codes.clear(); // a new call on the same SIP port
		connect();
	}

	@Test
	public void talkSendsPttFramesAndListenPlaysTheRadio() throws Exception {
		connect();
		frame();
		Track.written.clear(); // listening to a quiet radio plays silence only
		await(() -> Track.written.size() >= 2);
		assertTrue(Track.written.stream().allMatch(w -> Arrays.equals(w, new short[320])));
		send(5, null);
		byte[] f = frame();
		for (int i = 0; i < 1000 && f[13] != AudioProcess.PTT_ON; i++)
			f = frame();
		for (int i = 16; i < 336; i++) // the silent mic's A-law payload follows the 16 header bytes
			assertEquals((byte) 0xD5, f[i]);
		int seq = ((f[2] & 0xff) << 8) | (f[3] & 0xff);
		for (int i = 0; i < 3; i++) {
			f = frame();
			int next = ((f[2] & 0xff) << 8) | (f[3] & 0xff);
			assertEquals(336, f.length);
			assertEquals(8, f[1]);
			assertEquals(AudioProcess.PTT_ON, f[13]);
			int step = (next - seq) & 0xffff; // 16 bits that wrap
			assertTrue(step > 0 && step < 32768);
			seq = next;
		}

		send(6, null);
		Track.written.clear();
		for (int s = 1; s <= 10; s++) {
			byte[] radio = new byte[336];
			Arrays.fill(radio, 16, 336, (byte) 0xAA);
			radio[1] = 8;
			radio[2] = 0;
			radio[3] = (byte) s;
			radioSip.send(new DatagramPacket(radio, radio.length, audioFrom)); // a loopback source can not reach audioFrom
			Thread.sleep(40); // the Gateway's receive buffer holds about one frame
		}
		// 0xAA is the loudest positive A-law code.
		await(() -> Track.written.stream().anyMatch(w -> w[0] == 32256 && w[319] == 32256));
	}

	@Test
	public void serialToAndFromTheRadio() throws Exception {
		connect();
		send(7, new SerialMessage(3, "127.0.0.1", radioSerial.getLocalPort(), 1, "FA;".getBytes()).toBundle());
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		radioSerial.receive(p);
		assertEquals("\u0003FA;", new String(p.getData(), 0, p.getLength()));

		radioSerial.send(new DatagramPacket(new byte[] {6, 'I', 'F', ';'}, 4, InetAddress.getLoopbackAddress(), serialPort));
		await(() -> serialRx != null);
		SerialMessage sm = new SerialMessage(serialRx);
		assertEquals("IF;", new String(sm.get_data(), 1, 3));
		assertEquals(6, sm.get_rrcport());
	}

	@Test
	public void sipChallengeRejectionAndBusy() throws Exception {
		send(1, null);
		gw._call(callMessage("127.0.0.1", sipPort));
		sip("401 Unauthorized", "Server: radio\r\nWWW-Authenticate: Digest realm=\"sip.example\", nonce=\"5619ca64\"\r\n");
		await(() -> sipSent().size() >= 3);
		List<String> sent = sipSent();
		assertTrue(sent.get(1).startsWith("ACK"));
		assertTrue(sent.get(2).startsWith("INVITE"));
		String expected = md5(md5("1000@sip.example:sip.example:SALT_PLACEHOLDERsecret") + ":5619ca64:"
				+ md5("INVITE:1000@sip.example"));
		assertTrue(sent.get(2), sent.get(2).contains("Authorization: digest realm=\"sip.example\",username=\"1000@sip.example\",nonce=\"5619ca64\""));
		assertTrue(sent.get(2).contains("response=\"" + expected + "\""));
		assertTrue(sent.get(2).contains("CSeq: 2 INVITE\r\n"));

		sip("401 Unauthorized", "Server: radio\r\nWWW-Authenticate: Digest realm=\"sip.example\", nonce=\"5619ca65\"\r\n");
		await(() -> codes.contains(501));
		sip("486 Busy Here", "");
		await(() -> codes.contains(3));
	}

	@Test
	public void failedInviteIsAcknowledgedAndEndsTheCall() throws Exception {
		send(1, null);
		gw._call(callMessage("127.0.0.1", sipPort));
		sip("404 Not Found", "");
		await(() -> codes.contains(100) && codes.contains(2));
		List<String> sent = sipSent();
		assertTrue(sent.get(1).startsWith("ACK"));
		assertTrue(sent.get(2).startsWith("BYE"));
	}
}
