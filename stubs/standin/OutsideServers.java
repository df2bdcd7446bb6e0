/*
 * Stand-in for the outside servers that the web service reaches over HTTP: the RSM alarm server
 * (glam.rsm.url), the BIRT report viewer (glam.birt.url) and a SAML identity provider (the IdP
 * addresses of the SAML provider's settings). None of them can be had here, so one small JDK HTTP
 * server on loopback answers the calls the web service makes, each under its own path (/rsm,
 * /birt, /idp), from the data files beside this one (folder: system property standin.dir, default
 * stubs/standin).
 *
 *     java -cp target/classes:$(cat target/cp.txt) standin.OutsideServers [port, default 8090]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OutsideServers {

	private OutsideServers() {
	}

	/** The folder of the stand-ins' data files. */
	static File dataFolder() {
		return new File(System.getProperty("standin.dir", "stubs/standin"));
	}

	/** The parameters of the query and, for a POST, of the form in the body, in their order. */
	static Map<String, String> parameters(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String text = query == null ? "" : query;
		if ("POST".equals(exchange.getRequestMethod())) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
			}
			text += "&" + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				parameters.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return parameters;
	}

	/** Answers the body with the status and content type. */
	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts the stand-ins on 127.0.0.1 at the port (0: a free one); stop() the answer when done. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		RsmServer.register(server, "/rsm");
		ReportViewer.register(server, "/birt");
		IdentityProvider.register(server, "/idp");
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Outside server stand-ins on http://127.0.0.1:" + server.getAddress().getPort()
				+ " (/rsm, /birt, /idp)");
	}
}
