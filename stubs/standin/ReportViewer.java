/*
 * Stand-in for the outside report viewer (a renderer of report designs) that /report_viewer of the
 * web service forwards to (setting glam.birt.url, here http://127.0.0.1:8090/birt). The viewer
 * itself cannot be had here, so this plain stand-in answers GET {prefix}/report_viewer/run with a
 * plain document instead of a rendered report: the design named by __report, if it is one of the
 * designs listed in reports.txt (one path a line, in the stand-ins' data folder), in the format of
 * __format (csv, html, anything else as plain text; html when missing), listing the report and its
 * parameters (every query parameter not starting with "__"). An unknown design gets the viewer's
 * error page: HTML with status 200 that names the viewer's exception, which the web service looks
 * for at the start of the answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

final class ReportViewer {

	private static final String VIEWER_EXCEPTION = "org.eclipse.birt.report.exception.ViewerException";

	private ReportViewer() {
	}

	static void register(HttpServer server, String prefix) {
		server.createContext(prefix + "/report_viewer/run", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				run(exchange);
			}
		});
	}

	private static void run(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = OutsideServers.parameters(exchange);
		String report = parameters.remove("__report");
		String format = parameters.containsKey("__format") ? parameters.get("__format") : "html";
		parameters.keySet().removeIf(name -> name.startsWith("__"));
		List<String> known = Files.readAllLines(new File(OutsideServers.dataFolder(), "reports.txt").toPath(),
				StandardCharsets.UTF_8);
		String type;
		StringBuilder doc = new StringBuilder();
		if (report == null || !known.contains(report.startsWith("/") ? report.substring(1) : report)) {
			type = "text/html";
			doc.append("<html><head><title>Error</title></head><body>\n<pre>").append(VIEWER_EXCEPTION)
					.append(": The report file ").append(html(String.valueOf(report)))
					.append(" does not exist.</pre>\n</body></html>\n");
		} else if (format.equals("csv")) {
			type = "text/csv";
			doc.append("name,value\n").append("__report,").append(csv(report)).append('\n');
			for (Map.Entry<String, String> p : parameters.entrySet()) {
				doc.append(csv(p.getKey())).append(',').append(csv(p.getValue())).append('\n');
			}
		} else if (format.equals("html")) {
			type = "text/html";
			doc.append("<html><body>\n<h1>").append(html(report)).append("</h1>\n<table>\n");
			for (Map.Entry<String, String> p : parameters.entrySet()) {
				doc.append("<tr><td>").append(html(p.getKey())).append("</td><td>").append(html(p.getValue())).append("</td></tr>\n");
			}
			doc.append("</table>\n</body></html>\n");
		} else {
			type = "text/plain";
			doc.append("Report ").append(report).append(" (").append(format).append(")\n");
			for (Map.Entry<String, String> p : parameters.entrySet()) {
				doc.append(p.getKey()).append(": ").append(p.getValue()).append('\n');
			}
		}
		OutsideServers.send(exchange, 200, type + "; charset=UTF-8", doc.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String csv(String value) {
		return value.matches("[^,\"\r\n]*") ? value : "\"" + value.replace("\"", "\"\"") + "\"";
	}

	private static String html(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
