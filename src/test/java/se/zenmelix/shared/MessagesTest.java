package se.zenmelix.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	@Test
	public void bundlesRoundTripAndOtherClassesGiveNull() {
		CallMessage cm = new CallMessage();
		cm.Create("e", "10.0.0.2", "10.0.0.1", "SM0ABC", "dev", "1.0", "user", "pw", 2, 5060, 13002, 13003, 7, 5);
		Bundle cb = CallMessage.ToBundle(cm);
		assertEquals(cm.toString(), CallMessage.ToMessage(cb).toString());
		assertEquals(cm.toString(), CallMessage.ToMessage(CallMessage.ToBundle("e", "10.0.0.2", "10.0.0.1", "SM0ABC",
				"dev", "1.0", "user", "pw", 2, 5060, 13002, 13003, 7, 5)).toString());

		LicQuery lq = new LicQuery();
		lq.Create("e", "SM0ABC", "dev", "1.0", 3);
		Bundle lb = LicQuery.ToBundle(lq);
		assertEquals(lq.toString(), LicQuery.ToMessage(lb).toString());
		assertEquals(lq.toString(), LicQuery.ToMessage(LicQuery.ToBundle("e", "SM0ABC", "dev", "1.0", 3)).toString());

		assertNull(CallMessage.ToMessage(lb));
		assertNull(LicQuery.ToMessage(cb));

		SerialMessage sm = new SerialMessage(new SerialMessage(3, "10.0.0.2", 13003, 6, new byte[] {1, 2}).toBundle());
		assertEquals("{ Adr=10.0.0.2, Port=13003, RRC port=6, Act=MESSAGE, Data=\u0001\u0002}", sm.toString());
		assertArrayEquals(new byte[] {0}, new SerialMessage(3, "", 1, 6, null).get_data());
	}

	@Test
	public void codeNamesAndSerialPorts() {
		assertEquals("SERVICE_CONNECTED", Results.toString(Results.SERVICE_CONNECTED));
		assertEquals("LIC_QUERY", Commands.toString(Commands.LIC_QUERY));
		assertEquals("OPEN", SerialCommands.toString(SerialCommands.OPEN));
		assertEquals("EXPIRED", LicenseResults.toString(LicenseResults.EXPIRED));
		int[][] toProtocol = {{0, 0}, {1, 3}, {2, 6}, {9, 6}};
		for (int[] p : toProtocol)
			assertEquals(p[1], SerialConstants.toProtocolPort(p[0]));
		int[][] toCom = {{0, 0}, {3, 1}, {6, 2}, {9, 2}};
		for (int[] p : toCom)
			assertEquals(p[1], SerialConstants.toComPort(p[0]));
	}

	@Test
	public void ipConversionsAgree() {
		int ip = IP.IpStringToInt("192.168.1.10");
		assertEquals(0x0A01A8C0, ip);
		assertEquals(ip, se.zenmelix.rrcnano.IP.IpStringToInt("192.168.1.10"));
		assertEquals("192.168.1.10", IP.IntToInetAddress(ip).getHostAddress());
		assertEquals("192.168.1.10", se.zenmelix.rrcnano.IP.IntToInetAddress(ip).getHostAddress());
		assertEquals(0, IP.IpStringToInt("1.2.3"));
		assertEquals(0, se.zenmelix.rrcnano.IP.IpStringToInt("a.b.c.d"));
		assertEquals(IP.GetLocalIpAddress(), se.zenmelix.rrcnano.IP.GetLocalIpAddress());
	}
}
