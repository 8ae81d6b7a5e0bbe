package se.zenmelix.rrcnano;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Rebuild Audio stream using received RTP sampled stream
 */
public class BufferHandler {
    //constants
    static final int SAMPLE_RATE = 8000;
    static final int SAMPLE_INTERVAL = 40;
    static final int NUM_SAMPLES = 320;
    static final int RTP_HDR_SIZE = 12;
    static final int RTP_JITTERBUFSIZEMAX = 100;

    /**
     * The queues are static, so every BufferHandler shares them; a new AudioProcess inherits the
     * contents until releaseBuffers() runs.
     */
    private static Deque<RtpPacket> rtpRxFrame1 = new ArrayDeque<>(RTP_JITTERBUFSIZEMAX); // initial capacity of the buffer
    private static Deque<RtpPacket> rtpRxFrame2 = new ArrayDeque<>(RTP_JITTERBUFSIZEMAX);
    private static boolean bQueue = true;
    private static RtpDataAttributes rtpDataAttributes;

    int _jittersize = 0;
    int _jitterdelay = 0;

    public BufferHandler(int jittersize, int jitterdelay) {
        _jittersize  = jittersize;
        _jitterdelay = jitterdelay;
    }

    /**
     * Adds one frame in sequence order and returns the oldest frame once more than _jitterdelay
     * frames are queued; it returns null on a duplicate, an overflow or a short packet. The other
     * queue is rebuilt each call and the two swap roles.
     */
    public RtpPacket handleIncomingPackets(byte[] dta) {
        Deque<RtpPacket> rtpRxFrameCurrent;
        if (bQueue)
            rtpRxFrameCurrent = rtpRxFrame1 ; //queue holding the packets received so far
        else
            rtpRxFrameCurrent = rtpRxFrame2 ;
        Deque<RtpPacket> rtpRxFrameNext = null;// for placing the incoming packets
        if (bQueue) rtpRxFrameNext = rtpRxFrame2; //queue that is rebuilt with the incoming packet inserted
        else rtpRxFrameNext = rtpRxFrame1;

        // When the queue already holds _jittersize frames, both queues are cleared and the
        // incoming frame is lost, so playback starts again from empty.
        if (rtpRxFrameCurrent.size() >= _jittersize) {
            // jitter buffer overflow: drop everything
            Log.e("AUDIO", "--- Buffer full, size=" + rtpRxFrameCurrent.size());
            releaseBuffers();
            return null;
        }
        int lastSeq = -1;
        boolean insertLast = false;
        boolean inserted = false;
        if(populateHeader(dta)) {
            rtpRxFrameNext.clear(); // reset the contents of the buffer
            for (RtpPacket p1 : rtpRxFrameCurrent) {	// Current packet in the queue

                int n1 = rtpDataAttributes.getSequenceNumber();	// Sequence number of the new incoming Packet
                int n2 = p1.getAttribs().getSequenceNumber();	// Sequence number of the p1 in the loop


                if (n1 == n2) { //discard this because it is a duplication
                    Log.w("AUDIO","BufferHandler: Duplicate");
                    return null;
                } else {
                    // The queue is out of order (sequence wrapped) or the queued packet follows the new one
                    if (!insertLast && (lastSeq > n2 || n2 > n1)) {
                        insertLast = true;
                    }

                    // handle 16-bit sequence number wrap-around
                    if (insertLast) {
                        if (n1 < 100) n1 += 65536;
                        if (n2 < 100) n2 += 65536;
                    }

                    if ((!inserted ) && (n1 < n2)) { //if less insert in between
                        RtpPacket p2 = new RtpPacket();
                        p2.Init(rtpDataAttributes, dta);
                        rtpRxFrameNext.add(p2); //enter next queue
                        inserted = true;
                    }
                    //enter next queue (next packet to be decoded)
                    rtpRxFrameNext.add(p1);
                    lastSeq = p1.getAttribs().getSequenceNumber();
                }
            }//for


            if (!inserted) { // not placed before any queued packet, so add it at the end of the buffer
                RtpPacket p1 = new RtpPacket();
                p1.Init(rtpDataAttributes, dta);
                rtpRxFrameNext.add(p1);
            }

        } else {
            Log.e("AUDIO","BufferHandler: Invalid header");
            return null;
        }
        bQueue = !bQueue;
        // Holding more than _jitterdelay frames gives that many 40 ms frames of reorder slack, for
        // example 5 frames is 200 ms.
        if (rtpRxFrameNext.size() <= _jitterdelay) return null;
        return rtpRxFrameNext.poll();
    }

    public void releaseBuffers() {
        rtpRxFrame1.clear();
        rtpRxFrame2.clear();
    }

    private boolean populateHeader(byte[] packetData){

        PacketHeader header = new PacketHeader();

        // The payload follows the 12-byte RTP header and the 4-byte MB header, so a whole frame is
        // 336 bytes.
        if (packetData.length < AudioProcess.NUM_RTP_BYTES) {
            return false;
        }

        ByteBuffer bb = ByteBuffer.wrap(packetData);

        //read the RTP header fields
        header.bitfield1 = (short) (bb.get(0) & 0xFF);
        header.bitfield2 = (short) (bb.get(1) & 0xFF);
        header.seq 	    = bb.getShort(2) & 0xFFFF;
        header.ts 		= bb.getInt(4) & 0xFFFFFFFFL; //RTP timestamp
        header.ssrc 		= bb.getInt(8) & 0xFFFFFFFFL;

        rtpDataAttributes = new RtpDataAttributes(
                RtpDataAttributes.getType(header.bitfield2),
                RtpDataAttributes.getMarker(header.bitfield2),
                header.seq,header.ts,
                packetData.length - RTP_HDR_SIZE); // header size

        return true;
    }

    static class PacketHeader {
        public short bitfield1;
        public short bitfield2;
        public int seq;
        public long ts;
        public long ssrc;
    }

}
