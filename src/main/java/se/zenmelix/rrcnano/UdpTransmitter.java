/*
 * Sends one SerialMessage as a UDP datagram from a new background task each time run is called.
 * Socket and Message are read when the task executes, not when run is called. So replacing Message
 * before a queued send runs changes what goes out.
 */
package se.zenmelix.rrcnano;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import se.zenmelix.shared.SerialConstants;
import se.zenmelix.shared.SerialMessage;

public class UdpTransmitter
{
	public DatagramSocket Socket = null;
	public SerialMessage Message = null;
	
	AsyncTask<Void, Void, Void> _async;

	public void run()
	{
		_async = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params)
            {            	
            	if (Socket != null)
            	{
	            	try
	            	{
	            		// The payload is framed by SerialStream.prepareForSend, with the port
	            		// converted by SerialConstants.toProtocolPort. It is then sent to the
	            		// message's address and comport. A null Message or an unresolvable address
	            		// ends in the catch and is only logged.
	            		byte[] txbuffer = SerialStream.prepareForSend(SerialConstants.toProtocolPort(Message.get_rrcport()), Message.get_data());
	            		DatagramPacket dp = new DatagramPacket(txbuffer, txbuffer.length, InetAddress.getByName(Message.get_address()), Message.get_comport());
	            		if (!Socket.isClosed())
	            			Socket.send(dp);
	            	}
	            	catch(Exception ex)
	            	{
	            		Log.e("SERIAL","TX: " + ex.getMessage());
	            	}
            	}

				return null;
            }
        };
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	try {
				// The serial executor sends queued messages one at a time, in the order run was
				// called.
				_async.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
			} catch(Exception ex) {
				Log.e("SERIAL","TX: " + ex.getMessage());
			}
        }
        else

        	try { 
        		_async.execute(new Void[0]);
        	} catch(Exception ex) {
        		Log.e("SERIAL","TX: " + ex.getMessage());
        	}
	}
	
	
	public void stop()
	{
		
	}
}
