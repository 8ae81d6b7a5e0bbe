package se.zenmelix.rrcnano.sip;

/**
 * Text helpers for SIP headers and digest authentication.
 */
class SipHelper {
    /**
     * Lower-case hex of a digest.
     */
    public static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static String strip_brackets(String s) {
        return s.replace("<", "").replace(">", "");
    }

    /**
     * Drops the double quotes around a header value.
     */
    public static String remove_quotes(String s) {
        return s.replace("\"", "");
    }
}
