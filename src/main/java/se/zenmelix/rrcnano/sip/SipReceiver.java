/*
 * Receives SIP datagrams on a caller-supplied UDP socket in a background task and passes a copy of
 * each one's bytes to the attached listener, which does any parsing. The loop reads Socket and the
 * listener on every pass, so either can be set after run.
 */
package se.zenmelix.rrcnano.sip;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class SipReceiver {
	
    public interface SipResponseListener {
    	void onSipResponse( byte[] dta );
    }

    public int Port = 13000;
	public DatagramSocket Socket = null;
    private boolean _active = true;
    private SipResponseListener _rxListener = null;

    private final int BUFSIZE = 1500;

    public void AttachListener( SipResponseListener respListener )
    {
        this._rxListener = respListener;
    }


    public void run() {
        AsyncTask<Void, Void, Void> _async = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                _active = true;
                byte[] buf = new byte[BUFSIZE];
                // The same buffer and packet are reused for every receive. That is why the
                // listener gets a copy of only the received length.
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                while (_active) {
                    if (Socket != null && !Socket.isClosed())
                    {
                        try {
	                        Socket.receive(dp);                            
                            if (_rxListener != null)
                            	if (dp.getLength() > 10)
                            		_rxListener.onSipResponse(Arrays.copyOf(dp.getData(), dp.getLength()));                        
                        } catch (IOException ex) 
                        {
                        }
                    }
                }
                _active = false;
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            try {
                // The endless loop runs on the thread pool so it does not hold up tasks queued on
                // the serial executor.
                _async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } catch (Exception ex) {
                Log.e("SIP", "RX: " + ex.getMessage());
            }
        }
        else
            try {
                _async.execute(new Void[0]);
            } catch (Exception ex) {
                Log.e("SIP", "RX: " + ex.getMessage());
            }

    }

}
