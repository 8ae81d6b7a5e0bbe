// Stand-in for the remote radio unit that the Gateway calls. SIP over UDP: an INVITE is answered
// with 180 Ringing and 200 OK, a BYE with 200 OK; audio and serial datagrams are echoed to their
// sender. Start: java -cp target/classes standin.RadioUnit <sip port> <audio port> <serial port>
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public class RadioUnit {
	public static void main(String[] args) throws IOException {
		echo(new DatagramSocket(Integer.parseInt(args[1])));
		echo(new DatagramSocket(Integer.parseInt(args[2])));
		DatagramSocket sip = new DatagramSocket(Integer.parseInt(args[0]));
		byte[] buf = new byte[4096];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			sip.receive(p);
			String request = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			if (request.startsWith("INVITE")) {
				reply(sip, p, request, "180 Ringing");
				reply(sip, p, request, "200 OK");
			} else if (request.startsWith("BYE")) {
				reply(sip, p, request, "200 OK");
			}
		}
	}

	static void reply(DatagramSocket sip, DatagramPacket to, String request, String status) throws IOException {
		String msg = "SIP/2.0 " + status + "\r\n" + header(request, "Via") + header(request, "From")
				+ header(request, "To").replace("\r\n", ";tag=radio\r\n") + header(request, "Call-ID")
				+ header(request, "CSeq") + "Content-Length: 0\r\n\r\n";
		byte[] b = msg.getBytes(StandardCharsets.UTF_8);
		sip.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
	}

	static String header(String request, String name) {
		for (String line : request.split("\r\n"))
			if (line.startsWith(name + ":"))
				return line + "\r\n";
		return "";
	}

	static void echo(DatagramSocket socket) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
				}
			} catch (IOException e) {
				System.err.println("echo: " + e.getMessage());
			}
		});
		t.start();
	}
}
