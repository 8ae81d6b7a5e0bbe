/*
 * Carries the settings for one call: SIP addresses, account and credentials, device details, the
 * SIP, audio and serial ports, and the jitter size and delay. Create fills an existing instance in
 * place. The two ToBundle overloads turn an instance, or the same values passed loose, into a
 * Bundle under fixed keys plus a "class" marker, and ToMessage reads those keys back into a new
 * instance. The getters expose the fields read-only to the rest of the program.
 */
package se.zenmelix.shared;

import android.os.Bundle;

public class CallMessage {

    /**
     * Fields are package-private, so the static converters read and write them directly.
     */
    String _email;
    String _to; // SIP address
    String _from;
    String _user;
    String _pwd;
    String _callsign;
    String _deviceId;
    String _version;
    int _appid;

    int _sipPort;
    int _audioPort;
    int _serialPort;

    int _jitterSize;
    int _jitterDelay;

    /**
     * The parameter order differs from the field order: user and pwd come after version and before
     * appid, so positional callers must follow this list.
     */
    public void Create(String         email,
                       String         to,
                       String         from,
                       String         callsign,
                       String         deviceId,
                       String         version,
                       String         user,
                       String         pwd,
                       int            appid,
                       int            sipport,
                       int            audioport,
                       int            serialport,
                       int            jsize,
                       int            jdelay) {
        _email = email;
        _to = to;
        _from = from;
        _user = user;
        _pwd = pwd;
        _callsign = callsign;
        _deviceId = deviceId;
        _version = version;
        _appid = appid;

        _sipPort = sipport;
        _audioPort = audioport;
        _serialPort = serialport;

        _jitterSize = jsize;
        _jitterDelay = jdelay;
    }
    
    /**
     * msg must not be null; null strings are stored as null values under their keys.
     */
    public static Bundle ToBundle(CallMessage msg) {
        Bundle b = new Bundle();

        // ToMessage checks this marker before it reads any other key.
        b.putString("class", CallMessage.class.getSimpleName());
        b.putString("email", msg._email);
        b.putString("to", msg._to);
        b.putString("from", msg._from);

        b.putString("callsign", msg._callsign);
        b.putString("deviceid", msg._deviceId);
        b.putString("version", msg._version);

        b.putString("user", msg._user);
        b.putString("pwd", msg._pwd);

        b.putInt("appid", msg._appid);
        b.putInt("sipport", msg._sipPort);
        b.putInt("audioport", msg._audioPort);
        b.putInt("serialport", msg._serialPort);

        b.putInt("jsize", msg._jitterSize);
        b.putInt("jdelay", msg._jitterDelay);
        return b;
    }


    /**
     * Writes exactly the keys of the instance overload, so a bundle from either one is readable by
     * ToMessage; a key change must be made in both overloads and in ToMessage.
     */
    public static Bundle ToBundle(String         email,
                                  String         to,
                                  String         from,
                                  String         callsign,
                                  String         deviceId,
                                  String         version,
                                  String         user,
                                  String         pwd,
                                  int            appid,
                                  int            sipport,
                                  int            audioport,
                                  int            serialport,
                                  int            jsize,
                                  int            jdelay) {
        Bundle b = new Bundle();

        b.putString("class", CallMessage.class.getSimpleName());
        b.putString("email", email);
        b.putString("to", to);
        b.putString("from", from);

        b.putString("callsign", callsign);
        b.putString("deviceid", deviceId);
        b.putString("version", version);

        b.putString("user", user);
        b.putString("pwd", pwd);

        b.putInt("appid", appid);
        b.putInt("sipport", sipport);
        b.putInt("audioport", audioport);
        b.putInt("serialport", serialport);

        b.putInt("jsize", jsize);
        b.putInt("jdelay", jdelay);
        return b;
    }
    

    public static CallMessage ToMessage(Bundle bundle) {
        CallMessage cm;

        // A bundle with a different marker yields null; one without a "class" key makes getString
        // return null and equals throw NullPointerException.
        if(bundle.getString("class").equals(CallMessage.class.getSimpleName()) == false) {
            cm = null;
        } else {
            cm = new CallMessage();

            cm._email = bundle.getString("email");
            cm._from = bundle.getString("from");
            cm._to = bundle.getString("to");
            cm._user = bundle.getString("user");

            // Device Info
            cm._callsign = bundle.getString("callsign");
            cm._deviceId = bundle.getString("deviceid");
            cm._version = bundle.getString("version");

            // Password
            cm._pwd = bundle.getString("pwd");

            // App and port data
            cm._appid = bundle.getInt("appid");
            // Missing int keys read as 0 from getInt and missing strings read as null, so a
            // partial bundle gives zero ports rather than an error.
            cm._sipPort = bundle.getInt("sipport");
            cm._audioPort = bundle.getInt("audioport");
            cm._serialPort = bundle.getInt("serialport");

            // Jitter
            cm._jitterSize = bundle.getInt("jsize");
            cm._jitterDelay = bundle.getInt("jdelay");
        }
        return cm;
    }


    public String get_to() { return _to; }
    public String get_from() { return _from; }

    public int get_sipPort() { return _sipPort; }

    /**
     * Returns the same value as get_audioPort; get_cmdPort likewise returns the serial port.
     */
    public int get_rtpPort() { return _audioPort; }

    public int get_cmdPort() { return _serialPort; }

    public String  get_user() { return _user; }
    public String  get_pwd() { return _pwd; }

    public int get_audioPort() { return _audioPort; }
    public int get_serialPort() { return _serialPort; }

    public int get_jitterSize() { return _jitterSize; }
    public int get_jitterDelay() { return _jitterDelay; }

    public String get_callsign() { return _callsign; }
    public String get_deviceId() { return _deviceId; }
    public String get_version() { return _version; }
    public int get_appid() { return _appid; }
    public String get_email() { return _email; }

    /**
     * Lists every field, the password included; the tag part is the class's simple name,
     * "CallMessage".
     */
    @Override
    public String toString() {
        return "CallMessage" +
                " {" +
                "tag=" + CallMessage.class.getSimpleName() +
                ", email=" + get_email() +
                ", to=" + get_to() +
                ", from=" + get_from() +
                ", callsign=" + get_callsign() +
                ", deviceid=" + get_deviceId() +
                ", version=" + get_version() +
                ", appid=" + get_appid() +
                ", user=" + get_user() +
                ", pwd=" + get_pwd() +
                ", sip=" + get_sipPort() +
                ", audio=" + get_audioPort() +
                ", serial=" + get_serialPort() +
                ", jdelay=" + get_jitterDelay() +
                ", jsize=" + get_jitterSize() +
                "}";
    }
}
