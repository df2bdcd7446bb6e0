package com.elranix.test;

import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.service.GlamSystemUserService;
import com.elranix.krest.manager.dbo.KrfApplication;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Scanner;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Assert;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web service as `mvn jetty:run` starts it (Jetty 9.4, the web app of
 * 005_elranix/src/main/webapp under /glamservice, its Spring context and settings), started once
 * for all the tests of a run on a free loopback port, on the test database named by the system
 * property test.server.db (default glam_server_test), made afresh for the run and loaded with the
 * README's glam-users.sql; its own address is its glam.self.url. Tests reach it over
 * HTTP ({@link #call}, {@link #json}), through the client library ({@link #session}) and through
 * its own session factory ({@link #save}, {@link #get}, {@link #sql}, ... as in {@link TestDb}).
 */
public final class TestServer {

    /**
     * The same name TestDb adds to the class databases of this run.
     */
    public static final String DATABASE = System.getProperty("test.server.db", "glam_server_test");

    private static Server server;
    private static WebAppContext app;
    private static String base;

    private TestServer() {
    }

    /** Starts the server once; returns its base address, e.g. http://127.0.0.1:1234/glamservice. */
    public static synchronized String start() throws Exception {
        // Synchronized, and guarded by the null check. Only the first call starts anything, and
        // later calls return the same base.
        if (server == null) {
            // a fresh database each run: the server's Hibernate creates its tables and keys
            Connection con = DriverManager.getConnection(TestDb.url("mysql"), TestDb.user(), TestDb.password());
            try {
                con.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DATABASE);
            } finally {
                con.close();
            }
            // Set before server.start(), so they are in place when the web app starts.
            System.setProperty("glam.db.url", TestDb.url(DATABASE));
            System.setProperty("glam.db.username", TestDb.user());
            System.setProperty("glam.db.password", TestDb.password());
            // Port 0: the system picks a free port.
            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            // the port is known before the app starts: the server's calls to itself go to it
            ServerConnector connector = (ServerConnector) server.getConnectors()[0];
            // open() binds now, so getLocalPort gives the real port before start().
            connector.open();
            base = "http://127.0.0.1:" + connector.getLocalPort() + "/glamservice";
            System.setProperty("glam.self.url", base);
            app = new WebAppContext();
            app.setContextPath("/glamservice");
            app.setResourceBase("005_elranix/src/main/webapp");
            // The test classpath's classes come first, so beans such as the session factory have
            // the same classes the tests cast to.
            app.setParentLoaderPriority(true);
            // A web app that fails to start makes server.start() throw, instead of starting
            // unavailable.
            app.setThrowUnavailableOnStartupException(true);
            server.setHandler(app);
            server.start();
            // the README's users, roles and reference rows, loaded once the tables are made
            try (Connection seed = DriverManager.getConnection(TestDb.url(DATABASE), TestDb.user(), TestDb.password())) {
                String sql = new String(Files.readAllBytes(Paths.get("005_elranix/src/main/sql/glam-users.sql")), "UTF-8");
                // Whole-line "--" comments are removed first. Statements are then split at a
                // semicolon followed by whitespace up to a line end, so a semicolon inside a line
                // does not split.
                for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                    if (!statement.trim().isEmpty()) {
                        seed.createStatement().executeUpdate(statement);
                    }
                }
            }
            // The server is stopped only when the JVM exits. All tests of the run share it.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    try {
                        server.stop();
                    } catch (Exception ex) {
                        // the run is over
                    }
                }
            });
        }
        return base;
    }

    /** An answer of the server: its HTTP status, its body as text and, when a JSON object, read into maps and lists. */
    public static final class Reply {
        public final int status;
        public final String text;
        public final Map<?, ?> body;
        private final HttpURLConnection connection;

        Reply(HttpURLConnection connection) throws Exception {
            this.connection = connection;
            status = connection.getResponseCode();
            // Status 400 or more: the body comes from the error stream, which may be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                text = null;
            } else {
                // The "\A" delimiter reads the whole stream as one token. An empty body gives "".
                try (Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                    text = all.hasNext() ? all.next() : "";
                }
            }
            // Only a JSON object is parsed. An array or other text leaves body null.
            body = text != null && text.trim().startsWith("{") ? new ObjectMapper().readValue(text, Map.class) : null;
        }

        public String header(String name) {
            return connection.getHeaderField(name);
        }

        /** The "result" of the JSON answer. */
        public <T> T result() {
            return TestServer.result(body);
        }

        public int resultCode() {
            // Needs a JSON object answer. body is null otherwise.
            return ((Number) body.get("resultCode")).intValue();
        }
    }

    /**
     * Sends a request to the server and waits for the answer: logged in with HTTP Basic as the
     * given user (password = user name) unless the user is null; with the body, unless null, sent
     * as it is when a string, else as JSON; with the headers given as "Name: value" (a
     * Content-Type among them replaces application/json). Redirects are not followed.
     */
    public static Reply call(String method, String path, String user, Object body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
        c.setRequestMethod(method);
        // The test sees a 3xx status and its Location header itself.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json, */*;q=0.1");
        if (user != null) {
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
        }
        // POST and PUT always open the body, even when empty, with application/json as the default
        // type.
        if (body != null || method.equals("POST") || method.equals("PUT")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
        }
        for (String header : headers) {
            // Split at the first colon, so values may contain colons. Every header must contain
            // one.
            int colon = header.indexOf(':');
            c.setRequestProperty(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        if (c.getDoOutput()) {
            try (OutputStream out = c.getOutputStream()) {
                if (body instanceof String) {
                    out.write(((String) body).getBytes("UTF-8"));
                } else if (body != null) {
                    new ObjectMapper().writeValue(out, body);
                }
            }
        }
        // Reading the status waits for the server's answer.
        return new Reply(c);
    }

    /** The JSON answer of a call that must answer HTTP 200. */
    public static Map<?, ?> json(String method, String path, String user, Object body) throws Exception {
        Reply reply = call(method, path, user, body);
        // A failure names the method and path.
        Assert.assertEquals(method + " " + path, 200, reply.status);
        return reply.body;
    }

    /** The "result" of a JSON answer. */
    @SuppressWarnings("unchecked")
    public static <T> T result(Map<?, ?> answer) {
        return (T) answer.get("result");
    }

    /** A bean of the server's Spring context. */
    public static Object bean(String name) throws Exception {
        start();
        // start() has run, so the web app's servlet context holds the Spring context.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(app.getServletContext());
        return ctx.getBean(name);
    }

    /** The server's own session factory. */
    public static SessionFactory sessionFactory() throws Exception {
        return (SessionFactory) bean("sessionFactory");
    }

    /** The server's database: the row methods below are those of {@link TestDb} on it. */
    private static TestDb db() throws Exception {
        // A new wrapper on each call. Its before and after never run, so the server's factory is
        // neither rebuilt nor closed here.
        return new TestDb(sessionFactory());
    }

    public static void write(TestDb.Writing work) throws Exception {
        db().write(work);
    }

    public static <T> T read(TestDb.Reading<T> work) throws Exception {
        return db().read(work);
    }

    public static void save(Object... rows) throws Exception {
        db().save(rows);
    }

    public static void update(Object... rows) throws Exception {
        db().update(rows);
    }

    public static <T> T get(Class<T> entity, Serializable id) throws Exception {
        return db().get(entity, id);
    }

    public static void delete(Class<?> entity, Serializable... ids) throws Exception {
        db().delete(entity, ids);
    }

    public static void remove(String query, Object... parameters) throws Exception {
        db().remove(query, parameters);
    }

    public static void sql(Object parameter, String... statements) throws Exception {
        db().sql(parameter, statements);
    }

    public static Object value(String query, Object parameter) throws Exception {
        return db().value(query, parameter);
    }

    public static int count(String query, Object parameter) throws Exception {
        return db().count(query, parameter);
    }

    /**
     * A client library session (010_client) logged in as the given user, whom it creates first
     * when missing: an active system user with a plain password holding the given glam roles
     * (GLAM_ADMIN, GLAM_SUPERVISOR, …).
     */
    public static GlamSession session(String username, String... roles) throws Exception {
        user(username, roles);
        // The password is the user name, as user() stores it.
        GlamSessionFactory.initialize(new GlamConfig(start(), username, username));
        return GlamSessionFactory.createSession();
    }

    /** Creates the system user (password = user name) with the given glam roles, unless it exists. */
    public static synchronized String user(String username, String... roles) throws Exception {
        String appId = "dfcc552b-62ef-11e2-a2e9-e8039a3b0793";
        Session s = sessionFactory().openSession();
        try {
            s.beginTransaction();
            // The id derives from the name, e.g. "test-jdoe". When that row exists, nothing is
            // changed, and roles given on a later call are not added.
            String userId = "test-" + username;
            if (s.get(GlamSystemuser.class, userId) == null) {
                GlamSystemuser user = new GlamSystemuser(userId);
                user.setUsrUsername(username);
                user.setUsrFirstname(username);
                user.setUsrLastname(username);
                user.setUsrPassword(username);
                user.setPasswordSecured(false);
                user.setPasswordChangeRequired(false);
                user.setUsrIsActive(true);
                user.setIsDeleted(false);
                s.save(user);
                // The application row is created only when it is missing.
                KrfApplication app = (KrfApplication) s.get(KrfApplication.class, appId);
                if (app == null) {
                    app = new KrfApplication();
                    app.setAppId(appId);
                    s.save(app);
                }
                for (String role : roles) {
                    // the program's own role of that name when it has made one, else a new one
                    KrfApplicationRole existing = (KrfApplicationRole) s.createQuery(
                            "from KrfApplicationRole where appRoleName = :name").setString("name", role)
                            .setMaxResults(1).uniqueResult();
                    // Only names in GLAM_ROLES may be created anew. Any other name without an
                    // existing role is refused.
                    if (existing == null && !Arrays.asList(GlamSystemUserService.GLAM_ROLES).contains(role)) {
                        throw new IllegalArgumentException("not a glam role: " + role);
                    }
                    // For example, GLAM_ADMIN becomes "test-role-GLAM_ADMIN" when the program has
                    // no such role.
                    String roleId = existing != null ? existing.getAppRoleId() : "test-role-" + role;
                    if (existing == null) {
                        KrfApplicationRole appRole = new KrfApplicationRole(roleId);
                        appRole.setAppRoleName(role);
                        appRole.setAppId(app);
                        s.save(appRole);
                    }
                    // One link row per role, for this user and application.
                    s.save(new KrfUserApplication(appId, userId, roleId));
                }
            }
            // The user, application, roles and links are committed together.
            s.getTransaction().commit();
            return userId;
        } finally {
            s.close();
        }
    }
}
