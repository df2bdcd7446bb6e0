/*
 * Runs a whole SAML login against the running web service. Before the class, a local HTTP server
 * is started as the identity provider, and a STANDIN provider row is created and then edited
 * through PUT /sso to point at it. Each login starts at /saml/STANDIN/login, follows the redirect,
 * and posts the user name to the provider. It then scrapes the form fields the provider returns
 * and posts them to /saml/STANDIN/login/response. The resulting redirect carries the user as
 * Base64 JSON, and its cookie must name that user.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.test.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.OutsideServers;

/**
 * /saml in the running web service with the SAML provider STANDIN (saml/STANDIN.properties), its
 * settings row pointing at this server and at the identity provider's stand-in started here: the
 * browser's way through a login, from the redirect to the identity provider to the session.
 */
public class SAMLServiceTest {

    private static final String ADMIN = "SAMLServiceTest";
    private static HttpServer idp;
    private static String idpBase;

    @BeforeClass
    public static void provider() throws Exception {
        idp = OutsideServers.start(0);
        idpBase = "http://127.0.0.1:" + idp.getAddress().getPort() + "/idp";
        TestServer.user(ADMIN, "GLAM_ADMIN");
        // A STANDIN row left by an earlier run is removed first, so the new row is the only one
        // with this abbreviation.
        SSOProviderSettingServiceTest.removeProvider("STANDIN");
        Map<String, Object> edit = new HashMap<String, Object>();
        edit.put("id", SSOProviderSettingServiceTest.provider("STANDIN", ADMIN, "https://app.example", null));
        // The base URL drops the /glamservice path, because the service builds its callback URLs
        // below that path itself.
        edit.put("baseUrl", TestServer.start().replace("/glamservice", ""));
        edit.put("loginUrl", idpBase + "/sso");
        edit.put("logoutUrl", idpBase + "/slo");
        edit.put("idpEntityId", idpBase);
        edit.put("mapEmail", "email");
        TestServer.json("PUT", "/sso/", ADMIN, edit);
    }

    @AfterClass
    public static void stop() throws Exception {
        SSOProviderSettingServiceTest.removeProvider("STANDIN");
        idp.stop(0);
    }

    @Test
    public void loginAtTheIdentityProviderGivesASessionOfTheUser() throws Exception {
        Map<String, String> post = identityProvider("alice");
        TestServer.Reply reply = acs(post.get("SAMLResponse"), post.get("RelayState"));
        assertEquals(303, reply.status);
        String location = reply.header("Location");
        assertTrue(location, location.startsWith("https://app.example/kiosk/#s,"));
        // Everything after the first comma of the Location is decoded from Base64 as UTF-8 text.
        // That text must hold the user name and the email mapped through mapEmail.
        String user = new String(Base64.getDecoder().decode(location.substring(location.indexOf(",") + 1)), StandardCharsets.UTF_8);
        assertTrue(user, user.contains("\"userName\":\"alice\"") && user.contains("\"email\":\"alice@example.org\""));
        assertEquals("alice", ping(reply));
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // no such provider
        TestServer.Reply reply = TestServer.call("GET", "/saml/NOPE/login", null, null);
        assertEquals(404, reply.status);
        assertEquals("Failed to login. No such provider found.", reply.text);

        // a provider with settings but no SAML configuration: back to its application with the error
        SSOProviderSettingServiceTest.provider("SAMLT4", ADMIN, "https://other.example", null);
        try {
            reply = TestServer.call("GET", "/saml/SAMLT4/login?client=kiosk", null, null);
            assertEquals(303, reply.status);
            assertTrue(reply.header("Location"), reply.header("Location").startsWith("https://other.example/kiosk/#ex,"));
        } finally {
            // The removal sits in finally so that a failed assertion does not leave the SAMLT4 row
            // behind for later tests.
            SSOProviderSettingServiceTest.removeProvider("SAMLT4");
        }

        // a response changed on its way: the signature no longer matches
        Map<String, String> post = identityProvider("bob");
        String xml = new String(Base64.getDecoder().decode(post.get("SAMLResponse")), StandardCharsets.UTF_8);
        // The user name is swapped after signing, so the signature check fails. The refusal
        // redirects with #ex, and opens no session, which ping reports as unknown.
        reply = acs(Base64.getEncoder().encodeToString(xml.replace(">bob<", ">admin<").getBytes(StandardCharsets.UTF_8)), post.get("RelayState"));
        assertEquals(303, reply.status);
        assertTrue(reply.header("Location"), reply.header("Location").startsWith("https://app.example/kiosk/#ex,"));
        assertEquals("unknown", ping(reply));
    }

    /** Starts a login and signs in at the identity provider as the user: the fields it posts to this server. */
    private static Map<String, String> identityProvider(String username) throws Exception {
        TestServer.Reply login = TestServer.call("GET", "/saml/STANDIN/login?client=kiosk", null, null);
        assertEquals(302, login.status);
        assertTrue(login.header("Location"), login.header("Location").startsWith(idpBase + "/sso?SAMLRequest="));
        // The redirect's query, holding SAMLRequest and whatever else the service added, is
        // forwarded unchanged as the form body, with the user name appended.
        String query = login.header("Location").substring(login.header("Location").indexOf('?') + 1);
        HttpURLConnection c = send(idpBase + "/sso", query + "&username=" + username);
        assertEquals(200, c.getResponseCode());
        String html;
        try (Scanner all = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            html = all.next();
        }
        assertTrue(html, html.contains("action=\"" + TestServer.start() + "/saml/STANDIN/login/response\""));
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // Fields are picked from the HTML by a pattern that needs name before value. &amp; is
        // turned back into & so that the posted values match what the provider encoded.
        Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (field.find()) {
            fields.put(field.group(1), field.group(2).replace("&amp;", "&"));
        }
        return fields;
    }

    private static TestServer.Reply acs(String samlResponse, String relayState) throws Exception {
        // Both values are URL-encoded because Base64 text can hold +, / and =, which a form body
        // would otherwise change.
        return TestServer.call("POST", "/saml/STANDIN/login/response", null, "SAMLResponse=" + URLEncoder.encode(samlResponse, "UTF-8")
                + "&RelayState=" + URLEncoder.encode(relayState, "UTF-8"), "Content-Type: application/x-www-form-urlencoded");
    }

    /** The user /system/ping names in the session of the reply's cookie. */
    private static String ping(TestServer.Reply reply) throws Exception {
        String cookie = reply.header("Set-Cookie");
        // An empty cookie is used when the reply sets none, so a refused login is checked the same
        // way as a successful one.
        return (String) LoginServiceTest.loggedIn(cookie == null ? "" : cookie.split(";")[0]);
    }

    private static HttpURLConnection send(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Setting doOutput makes HttpURLConnection send the form as a POST body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
