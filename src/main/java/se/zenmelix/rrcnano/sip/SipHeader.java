/*
 * Builds the start line and common headers of an outgoing SIP request over UDP. It takes a method
 * name, CSeq number, From tag, Call-ID and the call's addresses. Every line ends in CRLF, and no
 * blank line is appended.
 */
package se.zenmelix.rrcnano.sip;

import se.zenmelix.shared.CallMessage;

class SipHeader
{
    public static String build(String req, int cseq, String tag, String call_id, CallMessage cm)
    {
        String header = "";
        header += req.toUpperCase() + " sip:" + cm.get_to() + " SIP/2.0\r\n";
        header += "Via: SIP/2.0/UDP " + cm.get_from() + ":" + cm.get_sipPort() + ";rport\r\n";
        header += "To: <sip:" + cm.get_to() + ">\r\n";
        header += "From: \"acmeradio\" <sip:" + cm.get_from() + ">;tag=" + tag + "\r\n";
        header += "Call-ID: " + call_id + "\r\n";
        header += "CSeq: " + cseq + " " + req.toUpperCase() + "\r\n";
        header += "Max-Forwards: 70\r\n";
        // Allow and User-Agent are added only for INVITE, compared without regard to case.
        if (req.compareToIgnoreCase("INVITE")==0)
        {
            header += "Allow: INVITE,ACK,CANCEL,BYE,MESSAGE\r\n";
        }
        if ( req.compareToIgnoreCase("INVITE") == 0 )
        {
            header += "User-Agent: Acmeradio-1274-" + cm.get_deviceId() + "\r\n";
        }
        return header;
    }
}
