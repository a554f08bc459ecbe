package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the photo-sharing server: a PUT stores its body, a GET returns it, else 404. */
public final class SharingServer {
	private static final Map<String, byte[]> POSTS = new ConcurrentHashMap<String, byte[]>();
	private static HttpServer sServer;

	public static void start(int port) throws IOException {
		if (sServer != null) {
			return;
		}
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		sServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			int code = 404;
			if (exchange.getRequestMethod().equals("PUT")) {
				POSTS.put(path, exchange.getRequestBody().readAllBytes());
				code = 201;
			} else if (exchange.getRequestMethod().equals("GET") && POSTS.containsKey(path)) {
				body = POSTS.get(path);
				code = 200;
			}
			exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		sServer.start();
	}

	public static void stop() {
		sServer.stop(0);
		sServer = null;
	}
}
