/*
 * Listens on a caller-supplied UDP socket in a background task and turns each non-empty datagram
 * into a SerialMessage for the attached listener. The loop reads Socket and the listener on every
 * pass, so either can be set or swapped while it runs. stop only clears the flag, which the loop
 * sees after its current receive returns.
 */
package se.zenmelix.rrcnano;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import se.zenmelix.shared.SerialCommands;
import se.zenmelix.shared.SerialMessage;

public class UdpReceiver
{
	public interface OnSerialRxListener {
	    void onSerialRx(SerialMessage m);
	}
	
	/**
	 * Volatile because stop writes it from another thread while the background loop reads it.
	 */
	volatile boolean _active = true;
	final int BUFSIZE = 1500;
	public DatagramSocket Socket = null;
	OnSerialRxListener _rxListener = null;
	
	public void AttachListener(OnSerialRxListener incomingSerialHandler) { _rxListener = incomingSerialHandler; }
		
	public void run()
	{		
		AsyncTask<Void, Void, Void> _async = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {
            	_active = true;
            	
    			// One buffer of BUFSIZE bytes is reused for every datagram, so each payload is
    			// copied out before the listener sees it. Longer datagrams are truncated to the
    			// buffer size.
    			byte[] buf = new byte[BUFSIZE];
    			DatagramPacket dp = new DatagramPacket(buf, buf.length);

            	try
            	{            		
            		while(_active)
            		{
            			if (Socket != null && !Socket.isClosed())
            			{
	            			Socket.receive(dp);
	            			
	            			if (_rxListener != null && dp.getLength() > 0)
	            			{            		
	            				int len = dp.getLength();
	            				
	            				byte[] rxbuf = new byte[len];
	            				for (int ii=0; ii<len; ii++)
	            					rxbuf[ii] = dp.getData()[ii]; 
	            	            
	            				if (_rxListener != null)
			            		{
			            			// The message carries the sender's address and port, the first
			            			// payload byte as a separate field, and the whole copied
			            			// payload.
			            			SerialMessage sm = new SerialMessage(SerialCommands.MESSAGE, dp.getAddress().getHostAddress(), dp.getPort(), rxbuf[0], rxbuf);
			            			_rxListener.onSerialRx(sm);
			            		}
	            			}
            			}
            		}            		
            	}
            	catch(Exception ex)
            	{            		
            		// Closing the socket makes receive throw, which ends the loop. The error is
            		// logged only while the socket is still open.
            		if (!Socket.isClosed())
            			Log.e("SERIAL","RX: " + ex.getMessage());
            	}
            	
            	_active = false;
               return null;
            }
        };
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	try {
				// The loop never ends on its own, so it runs on the thread pool rather than on the
				// serial executor.
				_async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} catch(Exception ex) {
				Log.e("SERIAL","RX: " + ex.getMessage());
			}
        }
        else
        	try {
				_async.execute(new Void[0]);
			} catch(Exception ex) {
				Log.e("SERIAL","RX: " + ex.getMessage());
			}
	}
	
	public void stop()
	{
		_active = false;
	}
}
