package se.zenmelix.rrcnano;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.rtp.AudioCodec;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Runnable that carries one half-duplex audio link over UDP: it sends 8 kHz A-law frames while
 * talking and receives, reorders and plays frames while listening, all on the thread that calls
 * run().
 */
public class AudioProcess implements Runnable {
    static final int SAMPLE_RATE = 8000;
	static final int SAMPLE_INTERVAL = 40;
	/**
	 * One A-law byte per sample, so the payload is 320 bytes and a full datagram is 320+12+4 = 336
	 * bytes.
	 */
	static final int NUM_SAMPLES = 320; //ONE-WAY: 40*8000/1000
	static final int RTP_HDR_SIZE = 12;
	static final int MB_HDR_SIZE = 4;
	static final int NUM_RTP_BYTES = (NUM_SAMPLES+RTP_HDR_SIZE+MB_HDR_SIZE);

    /**
     * Bytes -126 and -128 are sent in the header byte that tells whether this side is talking.
     */
    static final byte PTT_ON = -126;
    static final byte PTT_OFF = -128;

    /**
     * Counts consecutive 200 ms receive timeouts, so 300 of them is roughly one minute without RTP
     * data before run() stops itself.
     */
    static final int _sock_rtp_loss_timeout = 300;
    static final int _sock_read_timeout = 200;

    int _audioPort = 0;
    int _jittersize=7;
    int _jitterdelay = 5;

    AudioTrack _speaker=null;
	AudioRecord _mic=null;
	DatagramSocket _sock;
	/**
	 * Volatile because Stop() is called from another thread while run() polls this flag.
	 */
	volatile boolean _run=true;
	volatile boolean _speak = false;
	volatile boolean _startPlaying = false;
    volatile boolean _listenNow = false;
    RtpPacket _packet;

    InetAddress _theirAddress, _thisAddress;

    BufferHandler _bufferHandler = null;

    public AudioProcess(String adr, int audioPort, int jittersize, int jitterdelay) {
        _jittersize  = jittersize;
        _jitterdelay = jitterdelay;
		Log.d(this.getClass().getSimpleName(),"ADR=" + adr);

		try {
			_theirAddress = InetAddress.getByName(adr);
		} 
		catch (UnknownHostException e) {
			Log.d(this.getClass().getSimpleName(),"UnknownHostException: " + e.getMessage());
		}
        _audioPort = audioPort;
		_run=true;
	}

	public synchronized  void run() {
        Log.i(this.getClass().getSimpleName(), "Starting");
        if (_theirAddress == null)
            return; // the peer's address could not be resolved, so nothing could be sent
        String _localIP = se.zenmelix.shared.IP.GetLocalIpAddress();
        int _rtp_loss_counter_next;
        int _rtp_loss_counter = 0;
        _run=true;
		_speak = false;
		_startPlaying = false;
		_listenNow = false;

		short seq = 0;
        // Sized to the datagram length rather than NUM_SAMPLES, but only the first NUM_SAMPLES
        // entries are ever filled or played.
        short[] lin = new short[NUM_RTP_BYTES]; // 16-bit linear samples
        // The header takes the first 16 bytes of this array and g711 puts the A-law payload after it.
        byte[] lin8 = new byte[2 * NUM_RTP_BYTES]; // A-law payload plus packet header
        int loc;
        int num;

        short[] silent = new short[NUM_RTP_BYTES];
        for (int i = 0; i < NUM_RTP_BYTES; i++) {
            silent[i] = 0;
        }

        _thisAddress = se.zenmelix.shared.IP.IntToInetAddress(se.zenmelix.shared.IP.IpStringToInt(_localIP));
        byte rtpMarker = 0;

        //Allocate shared buffer object
        _bufferHandler = new BufferHandler(_jittersize, _jitterdelay);

		Log.i(this.getClass().getSimpleName(), "Init Speaker: ");
		try {
            // The buffer is twice the platform minimum, which leaves room for one extra frame so
            // play-out does not starve when a write comes late.
            int intSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);

            _speaker = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            intSize*2, AudioTrack.MODE_STREAM);
            _speaker.setPlaybackRate(SAMPLE_RATE);
		}	
		catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Speaker: " + e.getMessage());
			return;
		}

		Log.i(this.getClass().getSimpleName(),"Init Mic");
		try {
            int intSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
	        _mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
						intSize*2);
		} 
		catch (Exception e) 
		{
			_speaker.stop();
			_speaker.release();
			_speaker = null;
			Log.e(this.getClass().getSimpleName(),"Mic: " + e.getMessage());
			return;
		}

		Log.i("AUDIO", "Init Socket");
		try {
			if (_sock != null) {
				_sock.disconnect();}

			// Binds to the local Wi-Fi address with the same port number that is used as the
			// peer's destination port, so both ends must agree on one port.
			_sock = new DatagramSocket(_audioPort, _thisAddress);

			_sock.setReuseAddress(true);
			// The receive buffer is about one datagram in size, so any backlog of waiting packets
			// is dropped by the OS rather than queued.
			_sock.setReceiveBufferSize(NUM_RTP_BYTES);
			_sock.setSoTimeout(_sock_read_timeout); // receive times out after 200 ms without packets
			Log.d(this.getClass().getSimpleName(), _thisAddress.getHostAddress() + ":" + _audioPort);
		} 
		catch (Exception e) 
		{
			_speaker.stop();
			_speaker.release();
			_speaker = null;
			_mic.stop();
			_mic.release();
			_mic = null;
			Log.e(this.getClass().getSimpleName(),"SOCKET: " + e.getMessage());
			return;
		}
        // prepare RTP packet header
        ByteBuffer bSEQ = ByteBuffer.allocate(2);
        bSEQ.order(ByteOrder.BIG_ENDIAN);
        ByteBuffer bTS = ByteBuffer.allocate(8);
        bTS.order(ByteOrder.BIG_ENDIAN);

	    // Start in listening mode
        Listen();

		Log.i(this.getClass().getSimpleName(),"Running");

		// In case there is old content
		_bufferHandler.releaseBuffers();
		while (_run) {
			if (_speak) {
				num = _mic.read(lin, 0, NUM_SAMPLES);
				// A short read sends nothing for this frame, but the loop still counts a sequence
				// number, so the peer sees a gap.
				if (num >= NUM_SAMPLES) {
					//Encode the input speech to A-law
					g711.linear2alaw(lin, 0, lin8, NUM_SAMPLES);
				}
				// Talking clears the jitter buffer so stale frames are not played when this side
				// goes back to listening.
				_bufferHandler.releaseBuffers();
			}
			else {//send silence
				num = NUM_SAMPLES;
				g711.linear2alaw(silent, 0, lin8, NUM_SAMPLES);
			}
			// The short sequence wraps from 32767 to -32768; it is sent as 16 unsigned bits, so
			// the peer sees 0..65535 wrap to 0.
			seq++;

			if (num >= NUM_SAMPLES &&
					(_speak || _listenNow || seq % 25 == 0)) {
                // while listening, a silent packet is still sent every 25th frame
				lin8[0] = PTT_OFF;
				// PCM-A --> payload type 8
				lin8[1] = (byte) AudioCodec.PCMA.type;
				bSEQ.putShort(seq); // incrementing sequence number field in the header of each packet
				((Buffer) bSEQ).flip(); //reset the pointer to zero
				lin8[2] = bSEQ.get(0); // get first byte
				lin8[3] = bSEQ.get(1); // get second byte

				// Only the top four bytes of the 64-bit big-endian millisecond value are copied,
				// so this field changes only about every 49 days and cannot order frames.
				bTS.putLong(System.currentTimeMillis()); // time stamp field in the header of each packet
				((Buffer) bTS).flip(); //reset the pointer to zero
				lin8[4] = bTS.get(0);	// get first byte
				lin8[5] = bTS.get(1);	// get second byte
				lin8[6] = bTS.get(2);	// get third byte
				lin8[7] = bTS.get(3);	// get fourth byte

				lin8[8] = 0x12;		// SSRCa set to 0x 1234 5678
				lin8[9] = 0x34;	
				lin8[10] = 0x56;	
				lin8[11] = 0x78;	

				lin8[12] = rtpMarker;	// RTP marker, always 0
                lin8[13] = _speak ? PTT_ON : PTT_OFF;
                lin8[14] = 0x40;	
				lin8[15] = 0x01;

                DatagramPacket pack = new DatagramPacket(lin8,NUM_RTP_BYTES,_theirAddress,_audioPort);

				try {
                    _sock.send(pack);
				} 
				catch (IOException e) {
					Log.e(this.getClass().getSimpleName(),"Send failed");
				}
                _listenNow = false;
			}
			// Every listening iteration blocks for up to 200 ms in receive, which paces the loop
			// when no frames arrive.
			if( _speak == false )
			{
				DatagramPacket pack = new DatagramPacket(lin8,NUM_RTP_BYTES);
				boolean received = false;

				try {
					_sock.receive(pack);
					received = true;
                    // A packet that is received resets the loss count; this happens only at the
                    // bottom of the loop, once the frame has been handled.
                    _rtp_loss_counter_next = 0;
				} 
				catch (IOException e) {
                    if (_run) // if not stopping process
                    {
                        Log.w(this.getClass().getSimpleName(),"TIMEOUT waiting for RTP data");
                        _rtp_loss_counter_next = _rtp_loss_counter+1;
                        if( _rtp_loss_counter >= _sock_rtp_loss_timeout )
                        {
                            Log.e(this.getClass().getSimpleName(),"Giving up on waiting for RTP data");
                            _run=false;// stop the audio process
                        }
                    } else {
                        _rtp_loss_counter_next = _rtp_loss_counter;
                    }
				}
				// After a timeout the buffer holds no new frame, so nothing goes to the jitter buffer
				// and silence is played.
				lin8 = pack.getData();

                if (!received) {
                    _packet = null;
                } else if (lin8 == null) {
                    Log.e(this.getClass().getSimpleName(), "Audio null package RX");
                } else _packet = _bufferHandler.handleIncomingPackets(Arrays.copyOf(lin8, pack.getLength()));

                //Decoding + playback of A-law filled buffers
				if(_packet != null) {
                    g711.alaw2linear(_packet.getData(), lin, NUM_SAMPLES); //decoding
					_speaker.write(lin, 0,NUM_SAMPLES); //audio play-out
				} else {
                    loc = _speaker.write(silent, 0,NUM_SAMPLES); //play silence

					switch(loc) {
						case AudioTrack.ERROR_BAD_VALUE:
	                        Log.e(this.getClass().getSimpleName(), "Bad audio data");break;
						case AudioTrack.ERROR_INVALID_OPERATION:
	                        Log.e(this.getClass().getSimpleName(), "Speaker not properly initialized");break;}
				}

				// Play starts only after data has been written, so the track does not start on an
				// empty buffer.
				if (_startPlaying)
				{
                    Log.d(this.getClass().getSimpleName(),"Speaker play");
					//start playback if the track is not already playing
					if (AudioTrack.PLAYSTATE_PLAYING != _speaker.getPlayState())
					{
						try {
							_speaker.play();
						} catch(IllegalStateException e) {
							Log.e(this.getClass().getSimpleName(), "Speaker Play failed: " + e.getMessage());
						}
                        _startPlaying = false;
					}
				}
                _rtp_loss_counter = _rtp_loss_counter_next;
			}// if( _speak == false )

		}
        Log.d(this.getClass().getSimpleName(),"Closing Audio Socket");
		_sock.disconnect();
		_sock.close();
		_sock = null;

		Log.d(this.getClass().getSimpleName(),"Releasing buffers");
		_bufferHandler.releaseBuffers();
        _bufferHandler = null;

		Log.d(this.getClass().getSimpleName(),"Stopping speaker");
		_speaker.flush();
		_speaker.stop();
		_speaker.release();
		_speaker = null;
		
		Log.d(this.getClass().getSimpleName(),"Stopping Mic");
		_mic.stop();
		_mic.release();
		_mic = null;
	}
	
	/**
	 * Only sets the flag; run() exits after the current receive returns, within about 200 ms.
	 */
	public void Stop()
	{
		Log.d(this.getClass().getSimpleName(), "Stop requested");
		_run=false;
	}
	
	/**
	 * Switches to talk mode: pending play-out is discarded so the stale audio is not heard later.
	 */
	public void Send()
	{
		if( _speaker != null ) 
		{
			try{_speaker.pause();}
			catch(IllegalStateException e)
			{
				Log.e(this.getClass().getSimpleName(), "Send: " + e.getMessage());}
			_speaker.flush();//remove all pending data
		}
		
		if( _mic != null )
		{
			_mic.startRecording();
		}
		
		_speak=true;

	}
	
	/**
	 * Sets _listenNow so one frame is sent at once, telling the peer that talking has ended.
	 */
	public void Listen()
	{
		if( _mic != null )
			_mic.stop();
		
		_startPlaying = true;
		_speak=false;
		_listenNow = true;
	}

	public void ReInit()
	{
		if( _speaker != null)
			_speaker.play();
	}
}
