/*
 * Stand-in for the outside RSM alarm server that /alarmservice reads from: it answers the calls
 * com.elranix.glam.rsm.api.RsmSession makes, from the data file rsm.json in
 * OutsideServers.dataFolder() (read at each call).
 *
 * - POST account/login, form username and password: for the user of rsm.json, a new random token
 *   in {"success":{"id","name","surname","roles","token"}}; for anyone else {"failure":"..."}
 *   with no success part, which is how RsmSession.connect tells a refused login.
 * - GET rsmservice/alarms, devices, sites, ports with a token it handed out in the header Token-X
 *   (else 401): the list of that name in rsm.json, keeping the records whose fields have the
 *   values of the query's parameters (alarms and devices ?site_id=, ports ?dev_id=).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;

final class RsmServer {

	private static final ObjectMapper JSON = new ObjectMapper();
	/** The tokens handed out at login. */
	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

	private RsmServer() {
	}

	static void register(HttpServer server, String prefix) {
		server.createContext(prefix + "/account/login", RsmServer::login);
		server.createContext(prefix + "/rsmservice/", RsmServer::read);
	}

	private static Map<?, ?> data() throws IOException {
		return JSON.readValue(new File(OutsideServers.dataFolder(), "rsm.json"), Map.class);
	}

	private static void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = OutsideServers.parameters(exchange);
		Map<?, ?> user = (Map<?, ?>) data().get("user");
		if (user.get("username").equals(form.get("username")) && user.get("password").equals(form.get("password"))) {
			Map<Object, Object> success = new LinkedHashMap<Object, Object>(user);
			success.remove("username");
			success.remove("password");
			String token = UUID.randomUUID().toString();
			TOKENS.add(token);
			success.put("token", token);
			send(exchange, 200, Collections.singletonMap("success", success));
		} else {
			send(exchange, 200, Collections.singletonMap("failure", "wrong user name or password"));
		}
	}

	private static void read(HttpExchange exchange) throws IOException {
		String token = exchange.getRequestHeaders().getFirst("Token-X");
		if (token == null || !TOKENS.contains(token)) {
			send(exchange, 401, Collections.singletonMap("failure", "not logged in"));
			return;
		}
		String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		List<?> records = (List<?>) data().get(name);
		if (records == null) {
			send(exchange, 404, Collections.singletonMap("failure", "no such list: " + name));
			return;
		}
		Map<String, String> query = OutsideServers.parameters(exchange);
		List<Object> found = new ArrayList<Object>();
		for (Object record : records) {
			boolean match = true;
			for (Map.Entry<String, String> parameter : query.entrySet()) {
				match &= parameter.getValue().equals(String.valueOf(((Map<?, ?>) record).get(parameter.getKey())));
			}
			if (match) {
				found.add(record);
			}
		}
		send(exchange, 200, found);
	}

	private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
		OutsideServers.send(exchange, status, "application/json", JSON.writeValueAsBytes(answer));
	}
}
