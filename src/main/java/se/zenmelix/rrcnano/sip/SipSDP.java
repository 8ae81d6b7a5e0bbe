/*
 * Builds the Content-Type, Contact and Content-Length headers, then an SDP body. The body offers
 * RTP audio with payload types 100 and 102 on the call's RTP port, plus jitter settings from the
 * CallMessage.
 */
package se.zenmelix.rrcnano.sip;

import se.zenmelix.shared.CallMessage;

class SipSDP
{
    public static String build(CallMessage cm)
    {
        String sdp = "";
        sdp += "Content-Type: application/sdp\r\n";
        sdp += "Contact: <sip:@" + cm.get_to() + ":" + cm.get_sipPort() + ">\r\n";

        sdp += "Content-Length: ";
        // This placeholder later receives the length of everything after the blank line,
        // right-aligned in four characters, so a 230-character body gives " 230". A body of 10000
        // characters or more widens the field.
        sdp += "%4d\r\n";	//space for content-length field

        sdp += "\r\n";
        int content_start = sdp.length();

        sdp += "v=0\r\n";
        sdp += "o=- " + System.currentTimeMillis() + " 0 IN IP4 " + cm.get_callsign() + "\r\n";
        sdp += "s=SIP Call\r\n";
        sdp += "t=0 0\r\n";
        sdp += "m=audio " + cm.get_rtpPort() + " RTP/AVP 100 102\r\n";
        sdp += "c=IN IP4 " + cm.get_from() + ":" + cm.get_rtpPort() + "\r\n";
        sdp += "a=rtpmap:100 PCMAMB/8000\r\n";
        sdp += "a=rtpmap:102 L16MB/8000\r\n";
        sdp += "a=ptime:40\r\n";
        sdp += "a=jittersize:" + cm.get_jitterSize() + "\r\n";
        sdp += "a=jitterdelay:" + cm.get_jitterDelay() + "\r\n";
        sdp += "a=dualrx:0\r\n";
        sdp += "a=device:rrc-nano\r\n\r\n";

        // fill in only the content-length field, so '%' in the values is kept as it is
        int length_field = sdp.lastIndexOf( "%4d", content_start );
        // Searching backward from content_start finds this placeholder in the headers, even if a
        // body value contains the same text.
        return sdp.substring( 0, length_field ) + String.format( "%4d", sdp.length()-content_start ) + sdp.substring( length_field + 3 );
    }
}
