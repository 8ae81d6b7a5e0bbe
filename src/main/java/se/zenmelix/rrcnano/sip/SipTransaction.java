package se.zenmelix.rrcnano.sip;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.UUID;

import se.zenmelix.shared.CallMessage;

/**
 * Tracks one SIP INVITE dialog over UDP and turns response codes into TransactionState changes
 * that go to the attached listener.
 */
public class SipTransaction implements SipReceiver.SipResponseListener {

    public enum TransactionState {
        Idle,
        Calling,
        Authorizing,
        Ringing,
        Busy,
        Connected,
        Disconnected,
        Rejected,
        Error
    };

    /**
     * Builds the log text for state changes. Every enum value has a case, so "Unknown" only shows
     * up if a value is added to the enum without a matching case here.
     */
    public static String state_to_string(TransactionState state) {
        String s;
        switch (state) {
            case Idle:
                s = "Idle";
                break;
            case Calling:
                s = "Calling";
                break;
            case Authorizing:
                s = "Authorizing";
                break;
            case Ringing:
                s = "Ringing";
                break;
            case Busy:
                s = "Busy";
                break;
            case Connected:
                s = "Connected";
                break;
            case Disconnected:
                s = "Disconnected";
                break;
            case Rejected:
                s = "Rejected";
                break;
            case Error:
                s = "Error";
                break;
            default:
                s = "Unknown";
                break;
        }
        return s;
    }


   private TransactionState _state = TransactionState.Idle;
    /**
     * Holds the last valid response. end() builds BYE from its tag and call-id, and while it is
     * null BYE falls back to this transaction's own tag and call-id.
     */
    private SipResponse _sr;
    public SipResponse get_response() { return _sr; }

    private int _cseq;
    private String _call_id;
    private String _tag;
    private CallMessage _cm;

    /**
     * Null until attach_listener is called. Until then state changes are only logged.
     */
    SipTransactionListener _sip_transaction_listener = null;

    private final SipTransmitter _tx = new SipTransmitter();
    private final SipReceiver _rx = new SipReceiver();

    public void attach_listener(SipTransactionListener listener) {
        _sip_transaction_listener = listener;
    }

    /**
     * Registers this object for responses before begin() starts the receiver, so no early reply
     * goes undelivered.
     */
    public SipTransaction() {
        _rx.AttachListener(this);
    }

    /**
     * The listener is called on whatever thread delivers the response, and it runs after _state is
     * already updated.
     */
    private void set_state(TransactionState state) {
        Log.d(getClass().getSimpleName(), state_to_string(_state) + " -> " + state_to_string(state));
        _state = state;
        if(_sip_transaction_listener != null) {
            _sip_transaction_listener.onSipTransactionStateChange(_state, this);
        }
    }

    /**
     * Each call to begin() opens a new dialog. CSeq restarts at 1 and new random Call-ID and tag
     * values are drawn, so responses from an earlier session do not share these identifiers.
     */
    public void begin(CallMessage cm) throws SocketException {
        _cseq = 1;
        _call_id = UUID.randomUUID().toString();
        _tag = UUID.randomUUID().toString();
        _cm = cm;
        _sr = null;
        _tx.Port = _cm.get_sipPort();
        _rx.Port = _cm.get_sipPort();
        try {
            // The old socket is closed. Its port may stay bound until its receiver wakes, so the
            // new socket sets reuse before it binds the same port.
            if(_tx.Socket != null) {
                _tx.Socket.close();
            }
            // A new socket is created for each session and shared by sender and receiver
                _tx.Socket = new DatagramSocket(null);
                _tx.Socket.setReuseAddress(true);
                _tx.Socket.bind(new InetSocketAddress(_cm.get_sipPort()));
                // Receiver and transmitter share one socket, so replies come back on the local
                // port the INVITE was sent from.
                _rx.Socket = _tx.Socket;

        } catch (SocketException e) {
            e.printStackTrace();
            throw e;
        }
        _rx.run();
        send_invite();
    }

    /**
     * Sends BYE and always moves to Disconnected, whatever the current state.
     */
    public void end() {
        send_bye(_sr);
    }

    private void send_invite() {
        String header = SipHeader.build("INVITE", _cseq, _tag, _call_id, _cm);
        String sdp = SipSDP.build(_cm);
        // The state is set before sending, so listeners see Calling even if the UDP send fails
        // later in the background.
        set_state(TransactionState.Calling);
        send(header + sdp);
    }

    /**
     * The message is sent on a background task. The log on the last line may print before the
     * packet actually goes out.
     */
    private void send(String message) {
        _tx.Message = message;
        _tx.To = _cm.get_to();
        _tx.run();
        Log.d(getClass().getSimpleName(), "SIP SEND\n" + _tx.Message);
    }

    public void onSipResponse(byte[] message) {
        SipResponse sr = new SipResponse(message);
        Log.d(getClass().getSimpleName(), sr.toString());

        // A response that cannot be parsed is logged as UTF-8 text. No state change happens, but
        // the listener is still not notified, because the notification at the end only runs in the
        // else branch.
        if(sr.is_valid() == false){
            try {
                String s = new String(message, "UTF-8");
                Log.e(getClass().getSimpleName(), "Invalid Response : " + s);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            _sr = sr;
            // A final failure response to the INVITE is acknowledged, so the server stops resending it
            if (sr.get_response_code() >= 300 && "INVITE".equals(sr.get_request()))
                send_ack(sr);

            switch (sr.get_response_code()) {
                // User Agent Client Response Codes
                case 100: // Trying
                    break;

                case 180: // Ringing
                    set_state(TransactionState.Ringing);
                    break;

                case 181: // Call Is Being Forwarded
                    break;

                case 182: // Queued
                    break;

                case 183: // Session Progress
                    break;


                // Succcess Response Codes
                case 200: // OK
                    // A 200 to the INVITE completes the call, with or without an earlier 180.
                    if (_state == TransactionState.Calling || _state == TransactionState.Ringing
                            || _state == TransactionState.Authorizing) {
                        set_state(TransactionState.Connected);
                        send_ack(sr);
                    }
                    break;

                case 202: // Accepted
                case 204: // No Notification
                    break;


                // Redirection Response Codes
                case 300: // Multiple Choices
                    break;

                case 301: // Moved Permanently
                    break;

                case 302: // Moved Temporarily
                    break;

                case 305: // Use Proxy
                    break;

                case 380: // Alternative Service
                    break;


                // Client Failure Response Codes
                case 400: // Bad Request
                    set_state(TransactionState.Error);
                    break;

                case 401: // Unauthorized
                    // Only one authentication retry is made. A second 401 while Authorizing is
                    // treated as rejection, which avoids an endless challenge loop.
                    if (_state == TransactionState.Authorizing) {
                        set_state(TransactionState.Rejected);
                    } else {
                        // The challenged INVITE was acknowledged above. It is now resent with a new
                        // cseq, the server's tag and call-id, plus credentials.
                        String header = SipHeader.build("INVITE", ++_cseq, sr.get_tag(), sr.get_call_id(), _cm);
                        String auth = SipAuthorization.build(sr, _cm);
                        String msg = header + auth + SipSDP.build(_cm);
                        set_state(TransactionState.Authorizing);
                        send(msg);
                    }
                    break;

                case 402: // Payment Required
                    set_state(TransactionState.Error);
                    break;

                case 403: // Forbidden
                    set_state(TransactionState.Error);
                    break;

                case 404: // Not Found
                    set_state(TransactionState.Error);
                    break;

                case 405: // Method Not Allowed
                    set_state(TransactionState.Error);
                    break;

                case 406: // Not Acceptable
                    set_state(TransactionState.Error);
                    break;

                case 407: // Proxy Authentication Required
                    set_state(TransactionState.Error);
                    break;

                case 408: // Request Timeout
                    set_state(TransactionState.Error);
                    break;

                case 409: // Conflict
                    set_state(TransactionState.Error);
                    break;

                case 410: // Gone
                    set_state(TransactionState.Error);
                    break;

                case 411: // Length Required
                    set_state(TransactionState.Error);
                    break;

                case 412: // Conditional Request Failed
                    set_state(TransactionState.Error);
                    break;

                case 413: // Request Entity Too Large
                    set_state(TransactionState.Error);
                    break;

                case 414: // Request-URI Too Long
                    set_state(TransactionState.Error);
                    break;

                case 415: // Unsupported Media Type
                    set_state(TransactionState.Error);
                    break;

                case 416: // Unsupported URI Scheme
                    set_state(TransactionState.Error);
                    break;

                case 417: // Unknown Resource-Priority
                    set_state(TransactionState.Error);
                    break;

                case 420: // Bad Extension
                    set_state(TransactionState.Error);
                    break;

                case 421: // Extension Required
                    set_state(TransactionState.Error);
                    break;

                case 422: // Session Interval Too Small
                    set_state(TransactionState.Error);
                    break;

                case 423: // Interval Too Brief
                    set_state(TransactionState.Error);
                    break;

                case 424: // Bad Location Information
                    set_state(TransactionState.Error);
                    break;

                case 428: // Use Identity Header
                    set_state(TransactionState.Error);
                    break;

                case 429: // Provide Referrer Identity
                    set_state(TransactionState.Error);
                    break;

                case 430: // Flow Failed
                    set_state(TransactionState.Error);
                    break;

                case 433: // Anonymity Disallowed
                    set_state(TransactionState.Error);
                    break;

                case 436: // Bad Identity-Info
                    set_state(TransactionState.Error);
                    break;

                case 437: // Unsupported Certificate
                    set_state(TransactionState.Error);
                    break;

                case 438: // Invalid Identity Header
                    set_state(TransactionState.Error);
                    break;

                case 439: // First Hop Lacks Outbound Support
                    set_state(TransactionState.Error);
                    break;

                case 470: // Consent Needed
                    set_state(TransactionState.Error);
                    break;

                case 480: // Temporarily Unavailable
                    set_state(TransactionState.Error);
                    break;

                case 481: // Call/Transaction Does Not Exist
                    set_state(TransactionState.Error);
                    break;

                case 482: // Loop Detected
                    set_state(TransactionState.Error);
                    break;

                case 483: // Too Many Hops
                    set_state(TransactionState.Error);
                    break;

                case 484: // Address Incomplete
                    set_state(TransactionState.Error);
                    break;

                case 485: // Ambiguous
                    set_state(TransactionState.Error);
                    break;

                // Only 486 maps to Busy. 600 "Busy everywhere" is treated as Error.
                case 486: // Busy Here
                    set_state(TransactionState.Busy);
                    break;

                case 487: // Request Terminated
                    set_state(TransactionState.Error);
                    break;

                case 488: // Not Acceptable Here
                    set_state(TransactionState.Error);
                    break;

                case 489: // Bad Event
                    set_state(TransactionState.Error);
                    break;

                case 491: // Request Pending
                    set_state(TransactionState.Error);
                    break;

                case 493: // Undecipherable
                    set_state(TransactionState.Error);
                    break;

                case 494: // Security Agreement Required
                    set_state(TransactionState.Error);
                    break;


                // Server Failure Response Codes
                case 500: // Server Internal Error
                    set_state(TransactionState.Error);
                    break;

                case 501: // Not Implemented
                    set_state(TransactionState.Error);
                    break;

                case 502: // Bad Gateway
                    set_state(TransactionState.Error);
                    break;

                case 503: // Service Unavailable
                    set_state(TransactionState.Error);
                    break;

                case 504: // Server Time-out
                    set_state(TransactionState.Error);
                    break;

                case 505: // Version Not Supported
                    set_state(TransactionState.Error);
                    break;

                case 513: // Message Too Large
                    set_state(TransactionState.Error);
                    break;

                case 580: // Precondition Failure
                    set_state(TransactionState.Error);
                    break;


                // Global Failure Response Codes
                case 600: // Busy everywhere
                    set_state(TransactionState.Error);
                    break;

                case 603: //  Decline
                    set_state(TransactionState.Error);
                    break;

                case 604: // Does not exist anywhere
                    set_state(TransactionState.Error);
                    break;

                case 606: // Not Acceptable
                    set_state(TransactionState.Error);
                    break;
            }

            // Listeners are notified of the current state after every valid response, even when
            // set_state already reported the same change. This also covers codes that change
            // nothing.
            if (_sip_transaction_listener != null) {
                _sip_transaction_listener.onSipTransactionStateChange(_state, this);
            }
        }
    }

    /**
     * Uses the dialog values from the response when one is given, otherwise this transaction's own
     * values.
     */
    private void send_ack(SipResponse sr) {
        if(sr != null){
            String header = SipHeader.build("ACK", sr.get_cseq(), sr.get_tag(), sr.get_call_id(), _cm);
            send(header);
        } else {
            String header = SipHeader.build("ACK", _cseq, _tag, _call_id, _cm);
            send(header);
        }
    }

    private void send_bye(SipResponse sr) {
        // BYE is a new request, so it takes a new CSeq in both branches.
        ++_cseq;
        if(sr != null) {
            String header = SipHeader.build("BYE", _cseq, sr.get_tag(), sr.get_call_id(), _cm);
            send(header);
        } else {
            String header = SipHeader.build("BYE", _cseq, _tag, _call_id, _cm);
            send(header);
        }
        set_state(TransactionState.Disconnected);
    }

    public interface SipTransactionListener {
        void onSipTransactionStateChange(TransactionState state, SipTransaction st);
    }
}
