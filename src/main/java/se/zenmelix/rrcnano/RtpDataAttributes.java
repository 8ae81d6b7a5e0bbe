/*
 * Holds the values of one RTP packet header: payload type, marker flag, sequence number, timestamp
 * and payload length. Also decodes the payload type and the marker from the single header byte
 * that carries both. Constructors that take no sequence number leave it at -1 and the timestamp at
 * 0.
 */
package se.zenmelix.rrcnano;

public class RtpDataAttributes {
	public enum PayloadType
	{

		// The values are the payload type values used in the RTP header.
		PAYLOAD_AUDIO_ALAW	( 8 ),		// ALAW 8000Hz 							- regular G711 ALAW
		PAYLOAD_MB100 		( 100 ),	// PCM ALAW 8000Hz MB only version 		- zenmelix specific version
		PAYLOAD_MB101 		( 101 ),
		PAYLOAD_MB102		( 102 );	// PCM L16/RAW 8000Hz MB only version 	- zenmelix specific version
		
		private short value;
		
		/**
		 * Each constant keeps its header number narrowed to a short, and getType compares the
		 * masked header bits against it.
		 */
		PayloadType( int val )
		{
			this.value = (short) val;
		}
	}
	

	private int				nSequenceNumber;
	private PayloadType 	chPayload;
	private boolean			bMarker;
	private long			nTimestamp;
	private	int				nLength;
	
	/**
	 * The marker is the top bit of the header byte and the payload type is the low seven bits. For
	 * example, 0xE4 gives marker set and type 0x64, which is 100.
	 */
	static final short RTP_MARKER = 0x80;
	static final short RTP_PAYLOAD_MASK = 0x7F;
		
	public RtpDataAttributes()
	{
		this.chPayload = PayloadType.PAYLOAD_AUDIO_ALAW;
		this.bMarker = false;
		this.nTimestamp = 0;
		this.nSequenceNumber = -1;
		this.nLength = 0;
	}
	
	public RtpDataAttributes( RtpDataAttributes copy )
	{
		this.chPayload = copy.chPayload;
		this.bMarker = copy.bMarker;
		this.nTimestamp = copy.nTimestamp;
		this.nSequenceNumber = copy.nSequenceNumber;
		this.nLength = copy.nLength;
	}
	
	public RtpDataAttributes( PayloadType enPayload , boolean Marker, int Length)
	{
		this.chPayload = enPayload;
		this.bMarker = Marker;
		this.nTimestamp = 0;
		this.nSequenceNumber = -1;
		this.nLength = Length;
	}
	
	public RtpDataAttributes( PayloadType enPayload , boolean Marker, int nSeq, long Timestamp, int Length)
	{
		this.chPayload = enPayload;
		this.bMarker = Marker;
		this.nTimestamp = Timestamp;
		this.nSequenceNumber = nSeq;
		this.nLength = Length;
	}
	
		
	public int getSequenceNumber()
	{
		return nSequenceNumber;
	}
	
	public static RtpDataAttributes.PayloadType getType( short dta )
	{
		// Only the low seven bits are compared, so the marker bit never changes the result. Any
		// number not in the enum, such as 0 or 96, falls back to PAYLOAD_AUDIO_ALAW rather than
		// failing.
		short type = (short)(dta & RTP_PAYLOAD_MASK);
		return type == RtpDataAttributes.PayloadType.PAYLOAD_AUDIO_ALAW.value ? RtpDataAttributes.PayloadType.PAYLOAD_AUDIO_ALAW
				: type == RtpDataAttributes.PayloadType.PAYLOAD_MB100.value ? RtpDataAttributes.PayloadType.PAYLOAD_MB100
				: type == RtpDataAttributes.PayloadType.PAYLOAD_MB101.value ? RtpDataAttributes.PayloadType.PAYLOAD_MB101
				: type == RtpDataAttributes.PayloadType.PAYLOAD_MB102.value ? RtpDataAttributes.PayloadType.PAYLOAD_MB102
				: RtpDataAttributes.PayloadType.PAYLOAD_AUDIO_ALAW;		
	}
	
	public static boolean getMarker( short dta )
	{
		return (dta & RTP_MARKER) != 0;
	}
	

	
	
}
