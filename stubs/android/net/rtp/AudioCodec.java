// Stand-in for the Android platform class android.net.rtp.AudioCodec, which android-all 15 does
// not hold: only PCMA and its RTP payload type, the members this project reads.
package android.net.rtp;

public class AudioCodec {
	public static final AudioCodec PCMA = new AudioCodec(8);

	public final int type;

	private AudioCodec(int type) {
		this.type = type;
	}
}
