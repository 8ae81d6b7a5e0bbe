// Stand-in for the licence server that LicenseValidator asks (GET /reg/reg.php?callsign=..): a small
// HTTP server that answers every request with a refusal, "#@8" (unlicensed). It keeps nothing and
// never answers a licence code. Start: java -cp target/classes standin.LicenseServer [port], port 80
// by default, with www.registration.example pointed at this machine (src/test/resources/hosts).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
	HttpServer _server;
	volatile String _lastQuery = null;

	public LicenseServer(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/reg/reg.php", exchange -> {
			_lastQuery = exchange.getRequestURI().getRawQuery();
			byte[] body = "#@8".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		_server.start();
	}

	/**
	 * The query string of the last request, as it arrived; null before the first.
	 */
	public String get_last_query() {
		return _lastQuery;
	}

	public void stop() {
		_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
