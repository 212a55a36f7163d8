// A plain stand-in for the ad server, which can't be had here; not the real service.
// It answers /ad/get_ver.php over HTTPS from the client's v: "OK" when v is its current version,
// else "UPDATE,<version>,<height>,<html>". Clients reach it as an HTTPS proxy on <port>: a CONNECT
// tunnel to the server, whose key and certificate for ads.example are in <keystore> (PKCS12,
// password "changeit"; the build makes target/ads.p12 with keytool). JDK only.
// Run: java stubs/adserver/AdServer.java <port> <version> <height> <html> <keystore>
package adserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServer {

	private static final char[] PASSWORD = "changeit".toCharArray();

	private final HttpsServer server;
	private final ServerSocket proxy;
	public final SSLContext tls;	// its key, and trust in it, for the tests' client
	public volatile String lastQuery;	// the last get_ver.php query, for the tests

	public AdServer(int port, String version, int height, String html, String keystore) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance(new File(keystore), PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

		proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					daemon(() -> tunnel(client));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	// Reads the CONNECT request, whatever host it names, then passes the bytes both ways.
	private void tunnel(Socket client) {
		try (client; Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			daemon(() -> {
				try {
					to.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException e) {
					// one side closed
				}
			});
			client.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		}
	}

	private static void daemon(Runnable run) {
		Thread t = new Thread(run);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		AdServer ads = new AdServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), args[3], args[4]);
		System.out.println("ad server stand-in: HTTPS proxy on 127.0.0.1:" + ads.port());
	}
}
