// A plain stand-in for the ad server, which can't be had here; not the real service.
// It answers /ad/get_ver.php from the client's v: "OK" when v is its current version,
// else "UPDATE,<version>,<height>,<html>". JDK only.
// Run: java stubs/adserver/AdServer.java <port> <version> <height> <html>
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class AdServer {

	public final HttpServer server;
	public volatile String lastQuery;	// the last get_ver.php query, for the tests

	public AdServer(int port, String version, int height, String html) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ad/get_ver.php", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			String v = "";
			for (String param : String.valueOf(lastQuery).split("&")) {
				if (param.startsWith("v=")) {
					v = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
				}
			}
			String answer = v.equals(version) ? "OK" : "UPDATE," + version + "," + height + "," + html;
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		AdServer ads = new AdServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args[3]);
		System.out.println("ad server stand-in on 127.0.0.1:" + ads.port());
	}
}
