package standin;

import com.sun.net.httpserver.HttpServer;

final class RsmServer {

	private RsmServer() {
	}

	static void register(HttpServer server, String prefix) {
	}
}
