/*
 * Builds a SIP Authorization header line that answers a digest challenge held in a SipResponse,
 * using the password from a CallMessage. The response is built in three MD5 steps: hash the
 * credentials, hash the method and URI, then hash both together with the server nonce, each as hex
 * text.
 */
package se.zenmelix.rrcnano.sip;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.zenmelix.shared.CallMessage;

public class SipAuthorization {

    public static String build(SipResponse sr, CallMessage cm)
    {
        String response = "";

        response += "Authorization: digest realm=\"" + sr.get_realm() + "\",";

        String username = SipHelper.strip_brackets(sr.get_to());
        response += "username=\"" + username + "\",";

        response += "nonce=\"" + sr.get_nonce() + "\",";

        response += "uri=\"" + sr.get_uri() + "\",";

        response += "cnonce=\"" + calc_cnonce() + "\",";

        String r = calc_response(username, sr.get_realm(), cm.get_pwd(), sr.get_uri(), sr.get_nonce() );
        response += "response=\"" + r + "\"\r\n";

        return response;
    }

    private static String calc_cnonce()
    {
        // The cnonce is the hex MD5 of the current time in milliseconds. If MD5 is unavailable,
        // the raw millisecond string is sent instead.
        String cnonce = String.valueOf(System.currentTimeMillis());
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            cnonce = SipHelper.toHex(md.digest(cnonce.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return cnonce;
    }

    public static String calc_response(String user, String realm, String password, String uri, String nonce)
    {
        String response = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // A fixed literal sits directly before the password with no colon between them. The
            // other side must hash the same text for the results to match.
            String a1 = user + ":" + realm + ":SALT_PLACEHOLDER" + password;
            String ha1 = SipHelper.toHex(md.digest(a1.getBytes()));

            // The method is always INVITE here, whatever request was challenged. If no MD5
            // provider exists, the method returns an empty string.
            String a2 = "INVITE:" + uri;
            String ha2 = SipHelper.toHex(md.digest(a2.getBytes()));

            String sum = ha1 + ":" + nonce + ":" + ha2;
            response = SipHelper.toHex(md.digest(sum.getBytes()));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return response;
    }

}
