package se.zenmelix.rrcnano.sip;

import se.zenmelix.shared.CallMessage;

class SipSDP
{
    public static String build(CallMessage cm)
    {
        String sdb = "";
        sdb += "Content-Type: application/sdp\r\n";
        sdb += "Contact: <sip:@" + cm.get_to() + ":" + cm.get_sipPort() + ">\r\n";

        sdb += "Content-Length: ";
        sdb += "%4d\r\n";	//space for content-length field

        sdb += "\r\n";
        int content_start = sdb.length();

        sdb += "v=0\r\n";
        sdb += "o=- " + System.currentTimeMillis() + " 0 IN IP4 " + cm.get_callsign() + "\r\n";
        sdb += "s=SIP Call\r\n";
        sdb += "t=0 0\r\n";
        sdb += "m=audio " + cm.get_rtpPort() + " RTP/AVP 100 102\r\n";
        sdb += "c=IN IP4 " + cm.get_from() + ":" + cm.get_rtpPort() + "\r\n";
        sdb += "a=rtpmap:100 PCMAMB/8000\r\n";
        sdb += "a=rtpmap:102 L16MB/8000\r\n";
        sdb += "a=ptime:40\r\n";
        sdb += "a=jittersize:" + cm.get_jitterSize() + "\r\n";
        sdb += "a=jitterdelay:" + cm.get_jitterDelay() + "\r\n";
        sdb += "a=dualrx:0\r\n";
        sdb += "a=device:rrc-nano\r\n\r\n";

        // fill in only the content-length field, so '%' in the values is kept as it is
        int length_field = sdb.lastIndexOf( "%4d", content_start );
        return sdb.substring( 0, length_field ) + String.format( "%4d", sdb.length()-content_start ) + sdb.substring( length_field + 3 );
    }
}
