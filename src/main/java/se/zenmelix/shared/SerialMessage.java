/*
 * Serial port message carrying an action, port numbers, an address and a byte payload. It is
 * serialized to and from an Android Bundle under the keys adr, action, data, comport and rrcport.
 */
package se.zenmelix.shared;

import android.os.Bundle;

public class SerialMessage {
	int    _comport;   // defined by SERIAL_x group 
	String _address;   // not valid for all messages
	int    _rrcport;   // rrc port id usually radio 6 or local logic
	int    _action;    // open, close, message
	byte[] _data;     // message or data from serial port

	/**
	 * Placeholder state: action ERROR, a one-byte payload and RRC port 6.
	 */
	public SerialMessage() {
		// invalid
		_data = new byte[1];
		_comport = 0;
		_address = "";
		_action = SerialCommands.ERROR;
		_rrcport = 6;
	}
	/**
	 * @param b serialized data
	 */
	public SerialMessage(Bundle b) { 
		// Missing keys yield null for adr and data and 0 for the ints, so get_data's clone would
		// throw on a bundle without data.
		_address = b.getString("adr");
		_action = b.getInt("action");
		_data = b.getByteArray("data");
		_comport = b.getInt("comport");
		_rrcport = b.getInt("rrcport");
	}
	
	public SerialMessage(int action, String adr, int port, int rrcport, byte[] data) {
		_action = action;
		_comport = port;
		_address = adr;
		_rrcport = rrcport;
		// Copies the caller's array; null or empty input becomes a single zero byte, so the
		// payload is never empty.
		if (data != null && data.length > 0) {
			_data = data.clone();
		}
		else {
			_data = new byte[1];
			_data[0] = 0;
		}
	}
	public Bundle toBundle() { 
		Bundle b = new Bundle();
		b.putInt("action", _action);
		b.putString("adr", _address);
		b.putInt("comport", _comport);
		b.putInt("rrcport", _rrcport);
		b.putByteArray("data", _data);
		return b;
	}	
	public byte[] get_data() {
		return _data.clone();
	}
	public int get_comport() {
		return _comport;
	}
	public String get_address() {
		return _address;
	}
	public int get_action() {
		return _action;
	}
	public int get_rrcport() {
		return _rrcport;
	}
	@Override
	public String toString() {   
		String s = "{ Adr=" + ((_address == null) ? "null" : _address) + ", " +
		           "Port=" + _comport + ", " +
		           "RRC port=" + _rrcport + ", " +
		           "Act=" + SerialCommands.toString(_action) + ", " +
				   "Data=";
		// Payloads of one byte, including the placeholder, are left out; longer ones print each
		// byte as a char.
		if (_data != null && _data.length > 1){
			for (byte b : _data) 
				s += ((char) b);
		}
		s += "}";
		return s;
	}
}
