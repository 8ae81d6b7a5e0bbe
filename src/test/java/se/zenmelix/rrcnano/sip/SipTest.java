/*
 * Checks SIP parsing and building. SipResponse takes the code, To tag, CSeq, realm and nonce from
 * a 401 reply. SipReceiver hands listeners exactly the bytes of each datagram. SipSDP.build writes
 * the audio port into the media line along with a matching Content-Length.
 */
package se.zenmelix.rrcnano.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.zenmelix.shared.CallMessage;

@RunWith(RobolectricTestRunner.class)
public class SipTest {
	/**
	 * %s sits at the end of the To header, so each test chooses whether the reply carries a To
	 * tag.
	 */
	static final String REPLY = "SIP/2.0 401 Unauthorized\r\nVia: SIP/2.0/UDP 10.0.0.1:5060;rport\r\n"
			+ "From: \"acmeradio\" <sip:10.0.0.1>;tag=t1\r\nTo: <sip:1000@sip.example>%s\r\nCall-ID: c1\r\nCSeq: 2 INVITE\r\n"
			+ "Server: radio\r\nWWW-Authenticate: Digest realm=\"sip.example\", nonce=\"5619ca64\"\r\n\r\n";

	@Test
	public void responseNeedsATaggedTo() {
		SipResponse sr = new SipResponse(String.format(REPLY, ";tag=644530bf").getBytes());
		assertTrue(sr.is_valid());
		assertEquals(401, sr.get_response_code());
		assertEquals("644530bf", sr.get_tag());
		assertEquals(2, sr.get_cseq());
		assertEquals("sip.example", sr.get_realm());
		assertEquals("5619ca64", sr.get_nonce());
		// The same reply without a To tag is not valid.
		assertFalse(new SipResponse(String.format(REPLY, "").getBytes()).is_valid());

		// Removing the space after the comma checks that realm and nonce are still found in the
		// tighter form.
		sr = new SipResponse(String.format(REPLY, ";tag=1").replace("\", nonce", "\",nonce").getBytes());
		assertEquals("sip.example", sr.get_realm());
		assertEquals("5619ca64", sr.get_nonce());
	}

	@Test
	public void receiverPassesOnlyTheDatagramsBytes() throws Exception {
		List<byte[]> got = new CopyOnWriteArrayList<>();
		SipReceiver rx = new SipReceiver();
		rx.AttachListener(got::add);
		rx.Socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// run is called directly and the test carries on after it returns, so receiving continues
		// while the datagrams below are sent.
		rx.run();
		try (DatagramSocket radio = new DatagramSocket()) {
			// The longer message goes first, so bytes left over from it would show up after the
			// shorter one; each send waits up to 100 × 20 ms for the listener.
			for (String m : new String[] {"SIP/2.0 401 Unauthorized\r\n", "SIP/2.0 486 Busy\r\n"}) {
				int n = got.size();
				radio.send(new DatagramPacket(m.getBytes(), m.length(), rx.Socket.getLocalSocketAddress()));
				for (int i = 0; i < 100 && got.size() == n; i++)
					Thread.sleep(20);
			}
		}
		assertEquals("SIP/2.0 486 Busy\r\n", new String(got.get(1)));
	}

	@Test
	public void sdpMediaLineAndContentLength() {
		CallMessage cm = new CallMessage();
		cm.Create("", "10.0.0.2", "10.0.0.1", "SM0ABC", "d", "1.0", "1000", "pw", 2, 5060, 13002, 13003, 7, 5);
		String sdp = SipSDP.build(cm);
		assertTrue(sdp.contains("\r\nm=audio 13002 RTP/AVP 100 102\r\n"));
		String body = sdp.substring(sdp.indexOf("\r\n\r\n") + 4);
		assertTrue(body.startsWith("v=0"));
		// The length is padded to four places by %4d, so a 180-byte body reads Content-Length:
		// 180.
		assertTrue(sdp.contains("Content-Length: " + String.format("%4d", body.length()) + "\r\n"));
	}
}
