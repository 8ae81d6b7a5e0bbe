package se.zenmelix.rrcnano;

/**
 * ITU-T G.711 A-law encoding and decoding of 16-bit linear samples.
 */
public class g711 {
	static final int[] SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
	/**
	 * The A-law payload of a frame follows the RTP header and the MB header.
	 */
	static final int PAYLOAD_OFFSET = AudioProcess.RTP_HDR_SIZE + AudioProcess.MB_HDR_SIZE;

	/**
	 * Encodes frames samples of lin, starting at offset, into the payload of the frame alaw.
	 */
	public static void linear2alaw(short[] lin, int offset, byte[] alaw, int frames) {
		for (int i = 0; i < frames; i++)
			alaw[PAYLOAD_OFFSET + i] = linear2alaw(lin[offset + i]);
	}

	/**
	 * Decodes frames samples from the payload of the frame alaw.
	 */
	public static void alaw2linear(byte[] alaw, short[] lin, int frames) {
		for (int i = 0; i < frames; i++)
			lin[i] = alaw2linear(alaw[PAYLOAD_OFFSET + i]);
	}

	static byte linear2alaw(short sample) {
		int pcm = sample >> 3;
		int mask;
		if (pcm >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		int seg = 0;
		while (seg < 8 && pcm > SEG_END[seg])
			seg++;
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int aval = seg << 4;
		aval |= (seg < 2) ? (pcm >> 1) & 0xF : (pcm >> seg) & 0xF;
		return (byte) (aval ^ mask);
	}

	static short alaw2linear(byte alaw) {
		int a = (alaw & 0xFF) ^ 0x55;
		int t = (a & 0xF) << 4;
		int seg = (a & 0x70) >> 4;
		if (seg == 0)
			t += 8;
		else
			t = (t + 0x108) << (seg - 1);
		return (short) ((a & 0x80) != 0 ? t : -t);
	}
}
