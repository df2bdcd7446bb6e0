/*
 * Stand-in for the SAML 2.0 identity provider that the web service's SAML login (/saml/{abbreviation},
 * provider STANDIN: 005_elranix/src/main/resources/saml/STANDIN.properties) sends its users to.
 * Its entity id is its own address, http://127.0.0.1:<port>/idp.
 *
 * - GET  /idp/sso?SAMLRequest=…&RelayState=…: the AuthnRequest as the HTTP-Redirect binding sends
 *   it (deflated, base64); answers a login form for a user name. The request's Issuer must be a
 *   service provider of idp-service-providers.json.
 * - POST /idp/sso (the form: SAMLRequest, RelayState, username): takes the user from
 *   idp-users.json (user name = NameID; each other field an attribute) and answers a form that
 *   posts the SAML Response (HTTP-POST binding) with the RelayState to the request's
 *   AssertionConsumerServiceURL; the Response and its Assertion are signed with idp-key.pem /
 *   idp-cert.pem. An unknown user is refused (403).
 * - GET  /idp/slo?SAMLRequest=…&RelayState=…: the LogoutRequest of a session it gave (NameID and
 *   SessionIndex); ends the session and answers a form that posts the LogoutResponse to the
 *   service provider's single logout URL in idp-service-providers.json (a path there is taken on
 *   the host of the provider's assertion consumer URL), signed as the HTTP-Redirect binding signs
 *   (SigAlg, Signature), which is how the service provider checks a logout response.
 *
 * The XML is built here; signing, deflating and encoding are java-saml's (com.onelogin.saml2.util.Util).
 * Requests are not checked for signatures.
 */
package standin;

import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class IdentityProvider {

	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String NS = " xmlns:samlp=\"" + PROTOCOL + "\" xmlns:saml=\"" + ASSERTION + "\"";
	private static final long VALID = 5 * 60 * 1000L;

	/** The sessions it gave, by session index: the user's NameID, the service provider's entity id and assertion consumer URL. */
	private static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<String, String[]>();

	private IdentityProvider() {
	}

	static void register(HttpServer server, String prefix) {
		final String entityId = "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
		final String formAction = prefix + "/sso";
		server.createContext(prefix + "/sso", exchange -> answer(exchange, () -> login(exchange, entityId, formAction)));
		server.createContext(prefix + "/slo", exchange -> answer(exchange, () -> logout(exchange, entityId)));
	}

	private interface Page {
		String html() throws Exception;
	}

	private static final class Refused extends Exception {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static void answer(HttpExchange exchange, Page page) throws IOException {
		int status = 200;
		String html;
		try {
			html = page.html();
		} catch (Refused ex) {
			status = ex.status;
			html = "<html><body><p>" + Util.toXml(ex.getMessage()) + "</p></body></html>";
		} catch (Exception ex) {
			status = 500;
			html = "<html><body><p>" + Util.toXml(String.valueOf(ex)) + "</p></body></html>";
		}
		OutsideServers.send(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String login(HttpExchange exchange, String entityId, String formAction) throws Exception {
		Map<String, String> params = OutsideServers.parameters(exchange);
		Element request = message(params, "AuthnRequest");
		String spEntityId = text(request, ASSERTION, "Issuer");
		String acs = request.getAttribute("AssertionConsumerServiceURL");
		if (!serviceProviders().containsKey(spEntityId) || acs.isEmpty()) {
			throw new Refused(403, "Unknown service provider " + spEntityId);
		}
		String relayState = params.containsKey("RelayState") ? params.get("RelayState") : "";
		if (!"POST".equals(exchange.getRequestMethod())) {
			return "<html><body><p>Sign in to " + Util.toXml(spEntityId) + "</p><form method=\"post\" action=\""
					+ Util.toXml(formAction) + "\">" + hidden("SAMLRequest", params.get("SAMLRequest"))
					+ hidden("RelayState", relayState) + "<input name=\"username\"><button>Sign in</button></form></body></html>";
		}
		String nameId = params.get("username");
		@SuppressWarnings("unchecked")
		Map<String, Object> user = (Map<String, Object>) new ObjectMapper()
				.readValue(new File(OutsideServers.dataFolder(), "idp-users.json"), Map.class).get(nameId == null ? "" : nameId);
		if (user == null) {
			throw new Refused(403, "Unknown user " + nameId);
		}

		long now = System.currentTimeMillis();
		String issued = Util.formatDateTime(now);
		String until = Util.formatDateTime(now + VALID);
		String inResponseTo = Util.toXml(request.getAttribute("ID"));
		String sessionIndex = Util.generateUniqueID();
		StringBuilder attributes = new StringBuilder();
		for (Map.Entry<String, Object> field : user.entrySet()) {
			attributes.append("<saml:Attribute Name=\"").append(Util.toXml(field.getKey()))
					.append("\" NameFormat=\"urn:oasis:names:tc:SAML:2.0:attrname-format:basic\">");
			Object value = field.getValue();
			for (Object one : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
				attributes.append("<saml:AttributeValue xsi:type=\"xs:string\">").append(Util.toXml(String.valueOf(one)))
						.append("</saml:AttributeValue>");
			}
			attributes.append("</saml:Attribute>");
		}
		String assertion = "<saml:Assertion" + NS + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ID=\"" + Util.generateUniqueID()
				+ "\" Version=\"2.0\" IssueInstant=\"" + issued + "\">"
				+ "<saml:Issuer>" + Util.toXml(entityId) + "</saml:Issuer>"
				+ "<saml:Subject><saml:NameID Format=\"" + Constants.NAMEID_UNSPECIFIED + "\">" + Util.toXml(nameId) + "</saml:NameID>"
				+ "<saml:SubjectConfirmation Method=\"" + Constants.CM_BEARER + "\"><saml:SubjectConfirmationData NotOnOrAfter=\""
				+ until + "\" Recipient=\"" + Util.toXml(acs) + "\" InResponseTo=\"" + inResponseTo + "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + issued + "\" NotOnOrAfter=\"" + until + "\"><saml:AudienceRestriction><saml:Audience>"
				+ Util.toXml(spEntityId) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + issued + "\" SessionIndex=\"" + sessionIndex + "\"><saml:AuthnContext>"
				+ "<saml:AuthnContextClassRef>" + Constants.AC_UNSPECIFIED + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
				+ "<saml:AttributeStatement>" + attributes + "</saml:AttributeStatement></saml:Assertion>";
		String response = "<samlp:Response" + NS + " ID=\"" + Util.generateUniqueID() + "\" Version=\"2.0\" IssueInstant=\""
				+ issued + "\" Destination=\"" + Util.toXml(acs) + "\" InResponseTo=\"" + inResponseTo + "\">"
				+ "<saml:Issuer>" + Util.toXml(entityId) + "</saml:Issuer>"
				+ "<samlp:Status><samlp:StatusCode Value=\"" + Constants.STATUS_SUCCESS + "\"/></samlp:Status>"
				+ sign(assertion) + "</samlp:Response>";
		SESSIONS.put(sessionIndex, new String[] { nameId, spEntityId, acs });

		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("SAMLResponse", Util.base64encoder(sign(response)));
		fields.put("RelayState", relayState);
		return autoPost(acs, fields);
	}

	private static String logout(HttpExchange exchange, String entityId) throws Exception {
		Map<String, String> params = OutsideServers.parameters(exchange);
		Element request = message(params, "LogoutRequest");
		String spEntityId = text(request, ASSERTION, "Issuer");
		String nameId = text(request, ASSERTION, "NameID");
		String sessionIndex = text(request, PROTOCOL, "SessionIndex");
		String[] session = SESSIONS.get(sessionIndex);
		Object sloUrl = serviceProviders().get(spEntityId);
		if (session == null || !session[0].equals(nameId) || !session[1].equals(spEntityId) || sloUrl == null) {
			throw new Refused(400, "No session of " + nameId + " with " + spEntityId);
		}
		SESSIONS.remove(sessionIndex);
		String slo = URI.create(session[2]).resolve(sloUrl.toString()).toString();

		String response = "<samlp:LogoutResponse" + NS + " ID=\"" + Util.generateUniqueID() + "\" Version=\"2.0\" IssueInstant=\""
				+ Util.formatDateTime(System.currentTimeMillis()) + "\" Destination=\"" + Util.toXml(slo)
				+ "\" InResponseTo=\"" + Util.toXml(request.getAttribute("ID")) + "\">"
				+ "<saml:Issuer>" + Util.toXml(entityId) + "</saml:Issuer>"
				+ "<samlp:Status><samlp:StatusCode Value=\"" + Constants.STATUS_SUCCESS + "\"/></samlp:Status></samlp:LogoutResponse>";
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("SAMLResponse", Util.base64encoder(response));
		String signed = "SAMLResponse=" + Util.urlEncoder(fields.get("SAMLResponse"));
		String relayState = params.get("RelayState");
		if (relayState != null && !relayState.isEmpty()) {
			fields.put("RelayState", relayState);
			signed += "&RelayState=" + Util.urlEncoder(relayState);
		}
		fields.put("SigAlg", Constants.RSA_SHA256);
		signed += "&SigAlg=" + Util.urlEncoder(Constants.RSA_SHA256);
		fields.put("Signature", Util.base64encoder(Util.sign(signed, key(), Constants.RSA_SHA256)));
		return autoPost(slo, fields);
	}

	/** The SAML message of the SAMLRequest parameter (deflated or not, base64), which must be of the given kind. */
	private static Element message(Map<String, String> params, String kind) throws Refused {
		String encoded = params.get("SAMLRequest");
		Document doc = encoded == null ? null : Util.loadXML(Util.base64decodedInflated(encoded));
		if (doc == null || !PROTOCOL.equals(doc.getDocumentElement().getNamespaceURI())
				|| !kind.equals(doc.getDocumentElement().getLocalName())) {
			throw new Refused(400, "No SAML " + kind);
		}
		return doc.getDocumentElement();
	}

	private static String text(Element element, String namespace, String name) {
		NodeList nodes = element.getElementsByTagNameNS(namespace, name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/** The service providers it knows: entity id → single logout URL. */
	private static Map<?, ?> serviceProviders() throws IOException {
		return new ObjectMapper().readValue(new File(OutsideServers.dataFolder(), "idp-service-providers.json"), Map.class);
	}

	private static String pem(String name) throws IOException {
		return new String(Files.readAllBytes(new File(OutsideServers.dataFolder(), name).toPath()), StandardCharsets.UTF_8);
	}

	private static PrivateKey key() throws Exception {
		return Util.loadPrivateKey(pem("idp-key.pem"));
	}

	/** The XML signed (enveloped, RSA-SHA256) by the identity provider's key, without an XML declaration. */
	private static String sign(String xml) throws Exception {
		X509Certificate cert = Util.loadCert(pem("idp-cert.pem"));
		return Util.addSign(Util.loadXML(xml), key(), cert, Constants.RSA_SHA256, Constants.SHA256).replaceFirst("^<\\?xml[^>]*\\?>", "");
	}

	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Util.toXml(value) + "\">";
	}

	private static String autoPost(String action, Map<String, String> fields) {
		StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"")
				.append(Util.toXml(action)).append("\">");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			html.append(hidden(field.getKey(), field.getValue()));
		}
		return html.append("<noscript><button>Continue</button></noscript></form></body></html>").toString();
	}
}
