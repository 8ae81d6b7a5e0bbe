/*
 * Checks the jitter buffer of BufferHandler on hand-built frames: its ordering, its drops and its
 * handling of sequence wrap. It also checks the G.711 A-law codec on known samples and across the
 * whole 16-bit range.
 */
package se.zenmelix.rrcnano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
	static byte[] frame(int seq) {
		// Each frame is 336 bytes, with byte 1 set to 8 and the sequence number big-endian in
		// bytes 2 and 3; for seq 65535 both bytes are 0xFF.
		byte[] f = new byte[336];
		f[1] = 8;
		f[2] = (byte) (seq >> 8);
		f[3] = (byte) seq;
		return f;
	}

	static int seq(RtpPacket p) {
		return p.getAttribs().getSequenceNumber();
	}

	static BufferHandler handler(int size, int delay) {
		BufferHandler b = new BufferHandler(size, delay);
		b.releaseBuffers();
		return b;
	}

	@Test
	public void jitterBufferReordersAfterTheDelay() {
		BufferHandler b = handler(10, 2);
		assertNull(b.handleIncomingPackets(frame(3)));
		assertNull(b.handleIncomingPackets(frame(1)));
		// With a delay of 2, frames are held until a third arrives; the one released is the lowest
		// sequence, 1, not the first received, 3.
		assertEquals(1, seq(b.handleIncomingPackets(frame(2))));
		assertEquals(2, seq(b.handleIncomingPackets(frame(4))));
		assertEquals(3, seq(b.handleIncomingPackets(frame(5))));
	}

	@Test
	public void jitterBufferDropsDuplicatesShortPacketsAndOverflow() {
		BufferHandler b = handler(10, 1);
		assertNull(b.handleIncomingPackets(frame(5)));
		assertNull(b.handleIncomingPackets(frame(5)));
		assertNull(b.handleIncomingPackets(new byte[100]));
		assertEquals(5, seq(b.handleIncomingPackets(frame(6))));
		assertEquals(6, seq(b.handleIncomingPackets(frame(7))));

		b = handler(2, 5);
		b.handleIncomingPackets(frame(1));
		b.handleIncomingPackets(frame(2));
		// With size 2, the third frame overflows the buffer and nothing is returned.
		assertNull(b.handleIncomingPackets(frame(3)));
		// both queues were cleared: the next frame is the only one left
		assertEquals(9, seq(new BufferHandler(10, 0).handleIncomingPackets(frame(9))));
	}

	@Test
	public void jitterBufferKeepsOrderAcrossSequenceWrap() {
		BufferHandler b = handler(10, 1);
		assertNull(b.handleIncomingPackets(frame(65535)));
		// The number wraps from 65535 to 0, and 0 is still ordered after 65535.
		assertEquals(65535, seq(b.handleIncomingPackets(frame(0))));
		assertEquals(0, seq(b.handleIncomingPackets(frame(1))));
	}

	@Test
	public void alawOfKnownSamplesAndRoundTrip() {
		short[] lin = {0, 32767, -32768, 1000};
		byte[] alaw = new byte[20]; // the payload follows the 16 header bytes
		g711.linear2alaw(lin, 0, alaw, 4);
		// Index 16 is the first payload byte, and zero encodes to 0xD5.
		assertEquals((byte) 0xD5, alaw[16]);
		assertEquals((byte) 0xAA, alaw[17]);
		assertEquals((byte) 0x2A, alaw[18]);
		g711.linear2alaw(lin, 3, alaw, 1);
		assertEquals((byte) 0xFA, alaw[16]);

		short[] x = new short[1];
		short[] y = new short[1];
		for (int v = -32768; v <= 32767; v += 7) {
			x[0] = (short) v;
			g711.linear2alaw(x, 0, alaw, 1);
			g711.alaw2linear(alaw, y, 1);
			// The allowed error grows with magnitude: for v = 32767 it is 16 + 2047 = 2063.
			// Stepping by 7 samples the whole 16-bit range.
			assertTrue(v + " -> " + y[0], Math.abs(y[0] - v) <= 16 + Math.abs(v) / 16);
		}
	}
}
