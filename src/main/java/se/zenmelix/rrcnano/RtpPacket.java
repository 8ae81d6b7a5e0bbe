/*
 * Pairs one set of RTP attributes with its payload. Init stores copies of both, so the caller may
 * reuse its buffer, while the getters hand out the stored objects themselves.
 */
package se.zenmelix.rrcnano;

import java.util.Arrays;

public class RtpPacket {
	private RtpDataAttributes rtpDataAttributes = new RtpDataAttributes();
	private byte[] dtaBuffer;
	
	public void Init( RtpDataAttributes attribs, byte[] dta )
	{
		this.rtpDataAttributes = new RtpDataAttributes(attribs);
		this.dtaBuffer = Arrays.copyOf(dta, dta.length);
	}
	public RtpDataAttributes getAttribs( )
	{
		return this.rtpDataAttributes;
	}
	public byte[] getData( )
	{		
		return this.dtaBuffer;
	}

}
