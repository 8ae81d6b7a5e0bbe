/*
 * Sends one UDP datagram per run() call, off the main thread, using the socket, destination host,
 * port and text that the caller sets in the public fields beforehand.
 */
package se.zenmelix.rrcnano.sip;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class SipTransmitter {

    public String To;
    public String Message;
    public DatagramSocket Socket;
    int Port;

    /**
     * The task reads To, Message, Port and Socket when it executes, not when run() is called; a
     * null or closed socket drops the message without any error.
     */
    public void run() {
        AsyncTask<Void, Void, Void> _async = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (Socket != null) {
                    try {
                        byte[] txbuffer = Message.getBytes();
                        // Host name resolution happens here, on the background thread.
                        DatagramPacket dp = new DatagramPacket(txbuffer, txbuffer.length, InetAddress.getByName(To), Port);
                        if(!Socket.isClosed()) {
                            Socket.send(dp);
                        }
                    } catch (Exception e) {
                        Log.e("SERIAL", "TX: " + e.getMessage());
                    }
                }
                return null;
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                // The serial executor runs queued tasks one at a time, so datagrams leave in the
                // order of the calls.
                _async.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
            } catch (Exception e) {
                Log.e("SIP", "TX: " + e.getMessage());
            }
        } else {
            try {
                _async.execute((Void[]) null);
            } catch (Exception e) {
                Log.e("SIP", "TX: " + e.getMessage());
            }
        }
    }
}
