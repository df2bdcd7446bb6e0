package standin;

import com.sun.net.httpserver.HttpServer;

final class IdentityProvider {

	private IdentityProvider() {
	}

	static void register(HttpServer server, String prefix) {
	}
}
