package standin;

import com.sun.net.httpserver.HttpServer;

final class ReportViewer {

	private ReportViewer() {
	}

	static void register(HttpServer server, String prefix) {
	}
}
