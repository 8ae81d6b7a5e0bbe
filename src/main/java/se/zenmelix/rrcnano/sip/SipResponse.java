/*
 * Parses a received SIP response datagram into its status code, a reason word and the header
 * values needed to answer it. These include the To URI and tag, Call-ID, CSeq, realm and nonce.
 * Parsing happens once in the constructor and expects the headers one per line in a fixed order.
 * Getters return null for any header that was not reached.
 */
package se.zenmelix.rrcnano.sip;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class SipResponse {

    private String[] _lines;

    private String _via;
    private String _from;
    private String _to;
    private String _call_id;
    private String _request;
    private String _user_agent;
    private String _realm;
    private String _nonce;
    private String _uri;
    private String _tag;

    /**
     * Set only from parse_cseq, so it stays false whenever any line before CSeq fails to parse.
     */
    private Boolean _valid = false;
    private int _response_code = 0;
    private String _response_text = "";

    private int _cseq = 0;

    public SipResponse( byte[] message )
    {
        parse( message );
    }

    @Override
    public String toString()
    {
        return _response_text + " from " + _request + " " + _to;
    }

    private void parse( byte[] buf )
    {
        try
        {
            // An encoding error is only logged, leaving every field at its default and is_valid
            // false.
            String buffer = new String(buf, "UTF-8");

            _lines = buffer.split("\\r?\\n");

            parse_header();

        } catch (UnsupportedEncodingException e) {
            Log.e( "SIP", e.getMessage() );
            e.printStackTrace();
        }
    }

    /***
     SIP/2.0 401 Unauthorized
     Via: SIP/2.0/UDP 203.0.113.66:13000;received=203.0.113.63;branch=z9hG4bK2111584391
     From: "device"<sip:1000@sip.example>;tag=915359800
     To: <sip:1000@sip.example>;tag=644530bf
     Call-ID: 2945621290
     CSeq: 2 REGISTER
     Server: AstDSP SIP
     WWW-Authenticate: Digest realm="sip.example",nonce="5619ca64"
     Content-Length: 0
     */
    private void parse_header()
    {
        int line = 0;
        int numlines = _lines.length;

        // For "SIP/2.0 401 Unauthorized" the code is 401. Only the first word of the reason is
        // kept, so "Request Timeout" becomes "Request". A non-numeric code stops parsing with the
        // code still 0.
        if ( numlines > 0 && _lines[line].startsWith( "SIP/2.0" ) )
        {
            String[] words = _lines[line].split(" ");
            if (words.length < 2)
                return;

            try {
                _response_code = Integer.valueOf(words[1]);
            } catch (NumberFormatException e) {
                return;
            }

            if (words.length > 2)
                _response_text = words[2];

            line++;
            // Via, From, To and Call-ID must be the next four lines, in that order. The first one
            // that is missing or malformed stops parsing.
            if (line < numlines && parse_via(_lines[line]))
            {
                line++;
                if (line < numlines && parse_from(_lines[line]))
                {
                    line++;
                    if (line < numlines && parse_to(_lines[line]))
                    {
                        line++;
                        if (line < numlines && parse_call_id(_lines[line]))
                        {
                            line++;
                            if (line < numlines)
                            {
                                _valid = parse_cseq( _lines[line] );
                                line++;
                                if (line < numlines)
                                {
                                    // User-Agent and WWW-Authenticate are tried on the two lines
                                    // after CSeq, whatever the results. In the sample, the Server
                                    // line fails as User-Agent and the challenge is still read
                                    // from the next line. A challenge placed any later is not
                                    // seen.
                                    parse_user_agent( _lines[line] );
                                    line++;
                                    if (line < numlines)
                                    {
                                    	parse_www_authenticate( _lines[line] );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /***
     WWW-Authenticate: Digest realm="sip.example",nonce="82819894"
     */
    private Boolean parse_www_authenticate( String line )
    {
        if (line.isEmpty())
            return false;

        if (!line.startsWith( "WWW-Authenticate:" ))
            return false;

        // Splitting on runs of spaces and commas gives four tokens: the label, Digest,
        // realm="sip.example" and nonce="82819894". The realm is taken from the third token and
        // the nonce from the fourth, each after its equals sign and passed through
        // SipHelper.remove_quotes.
        String[] words = line.split("[ ,]+");
        if (words.length < 4)
            return false;

        int index = words[2].indexOf('=');
        this._realm = SipHelper.remove_quotes( words[2].substring( index + 1 ) );

        String[] words2 = words[3].split( "=" );
        if (words2.length < 2)
            return false;
        this._nonce = SipHelper.remove_quotes( words2[1] );

        return true;
    }

    /***
     User-Agent: ip_addr 192.168.1.101, willamette 2.6.1.9, vtg_flags 0x2,
     				1477280a64a30e46aadbb1d6a0f66f9f
     */
    private Boolean parse_user_agent( String line )
    {
        if (line.isEmpty())
            return false;

        if (!line.startsWith("User-Agent:"))
            return false;

        String[] words = line.split(" ");

        // The words after the label are joined between a leading and a trailing space, so
        // "User-Agent: a b" gives " a b ". A bare label leaves just " " and returns false.
        _user_agent = " ";
        for (int ii=1;ii<words.length;ii++)
        {
            _user_agent += words[ii];
            _user_agent += " ";
        }

        if (_user_agent.equals( " " ))
            return false;
        return true;
    }

    /***
     * Via: SIP/2.0/UDP 203.0.113.66:13000;rport=13000;received=203.0.113.63;branch=z9hG4bK31429126
     */
    private Boolean parse_via( String line )
    {
        if (line.isEmpty())
            return false;

        if (!line.startsWith("Via:"))
            return false;

        String[] words = line.split(" ");
        if (words.length < 3)
            return false;

        _via = words[2];
        return true;
    }

    /***
     * From: "device" <sip:1000@sip.example>;tag=658820010
     */
    private Boolean parse_from( String line )
    {
        if (line.isEmpty())
            return false;

        if (!line.startsWith("From:"))
            return false;

        String[] words = line.split(" ");
        if (words.length < 2)
            return false;

        // Keeps the second space-separated word as it is. When the name and URI are written
        // together, as in the sample above, that word holds the whole value including the tag.
        _from = words[1];
        return true;
    }

    /***
     * To: <sip:1000@sip.example>;tag=644530bf
     */
    private Boolean parse_to( String line )
    {
        if (line.isEmpty())
            return false;

        if (!line.startsWith("To:"))
            return false;

        String[] words = line.split(" ");
        if (words.length < 2)
            return false;

        String[] words2 = words[1].split( ";" );
        if (words2.length < 2)
            return false;

        int index = words2[0].indexOf(':');
        if (index + 1 > words2[0].length() - 1)
            return false;

        String[] words3 = words2[1].split( "=" );
        if (words3.length < 2)
            return false;

        _to = words2[0].substring( index+1, words2[0].length()-1);
        _uri = SipHelper.strip_brackets(_to);

        _tag = words3[1];

        return true;
    }

    /***
     * Call-ID: 2945697105
     */
    private Boolean parse_call_id( String line )
    {
        if (line.isEmpty())
            return false;

        if (!line.startsWith("Call-ID:"))
            return false;

        String[] words = line.split(" ");
        if (words.length < 2)
            return false;

        _call_id = words[1];
        return true;
    }

    /***
     * CSeq: 3 REGISTER
     */
    private Boolean parse_cseq( String line )
    {
        if (line.isEmpty()) return false;
        if (!line.startsWith("CSeq:")) return false;
        String[] words = line.split(" ");
        if (words.length < 3) return false;
        try {
            // "CSeq: 2 REGISTER" gives _cseq 2 and _request REGISTER. A non-numeric number fails
            // this line and so invalidates the response.
            _cseq = Integer.valueOf(words[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        _request = words[2]; 
        return true;
    }

    public Boolean is_valid()
    {
        return _valid;
    }

    public int get_response_code() {
        return _response_code;
    }

    public String get_response_text() {
        return _response_text;
    }

    public String get_to() {
        return _to;
    }

    public String get_call_id() { return _call_id; }

    public String get_request()
    {
        return _request;
    }

    public int get_cseq()
    {
        return _cseq;
    }

    public String get_realm()
    {
        return _realm;
    }

    public String get_nonce()
    {
        return _nonce;
    }

    public String get_tag() { return _tag; }

    public String get_uri() { return _uri; }

}
