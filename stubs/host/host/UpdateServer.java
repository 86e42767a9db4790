/*
 * Stand-in for the app's update server, on 127.0.0.1, shared by the start and the tests: it serves
 * update.txt naming the version it is given, and that version's APK under the name DownloadService
 * asks for (iPincers + version + .apk).
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer implements AutoCloseable {

	private final HttpServer server;
	private final String version;
	private final byte[] apk;

	public UpdateServer(String version, byte[] apk) throws IOException {
		this.version = version;
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * The address to put in the app's SERVER_URL setting.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/update.txt")) {
			body = ("[{\"verName\":\"" + version + "\"}]\n").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/iPincers" + version + ".apk")) {
			body = apk;
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
