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
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The web service as `mvn jetty:run` starts it (Jetty 9.4, the web app of
 * 005_elranix/src/main/webapp under /glamservice, its Spring context and settings), started once
 * for all the tests of a run on a free loopback port, on the test database named by the system
 * property test.server.db (default glam_server_test), made afresh for the run.
 */
public final class TestServer {

    public static final String DATABASE = System.getProperty("test.server.db", "glam_server_test");

    private static Server server;
    private static WebAppContext app;
    private static String base;

    private TestServer() {
    }

    /** Starts the server once; returns its base address, e.g. http://127.0.0.1:1234/glamservice. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            // a fresh database each run: the server's Hibernate creates its tables and keys
            Connection con = DriverManager.getConnection(TestDb.url("mysql"), TestDb.user(), TestDb.password());
            try {
                con.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DATABASE);
            } finally {
                con.close();
            }
            System.setProperty("glam.db.url", TestDb.url(DATABASE));
            System.setProperty("glam.db.username", TestDb.user());
            System.setProperty("glam.db.password", TestDb.password());
            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            app = new WebAppContext();
            app.setContextPath("/glamservice");
            app.setResourceBase("005_elranix/src/main/webapp");
            app.setParentLoaderPriority(true);
            app.setThrowUnavailableOnStartupException(true);
            server.setHandler(app);
            server.start();
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/glamservice";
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

    /**
     * Sends a request to the server and waits for the answer: with the body (when not null) of the
     * given content type and the headers given as "Name: value", logged in with HTTP Basic as the
     * given user (password = user name) unless the user is null.
     */
    public static HttpURLConnection call(String method, String path, String user, String contentType, String body,
            String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (user != null) {
            c.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
        }
        for (String header : headers) {
            int colon = header.indexOf(':');
            c.setRequestProperty(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        c.getResponseCode();
        return c;
    }

    /** The JSON answer of a request (also of a refused one), read into maps and lists. */
    public static Map<?, ?> json(HttpURLConnection answered) throws Exception {
        InputStream in = answered.getResponseCode() < 400 ? answered.getInputStream() : answered.getErrorStream();
        try {
            return new ObjectMapper().readValue(in, Map.class);
        } finally {
            in.close();
        }
    }

    /** A bean of the server's Spring context. */
    public static Object bean(String name) throws Exception {
        start();
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(app.getServletContext());
        return ctx.getBean(name);
    }

    /** The server's own session factory. */
    public static SessionFactory sessionFactory() throws Exception {
        return (SessionFactory) bean("sessionFactory");
    }

    /**
     * Deletes, in a transaction of its own, every row the query lists ("from Entity where …", with
     * positional parameters), one by one, so that the tables of subclasses and cascades are handled.
     */
    public static void remove(String query, Object... parameters) throws Exception {
        Session s = sessionFactory().openSession();
        try {
            s.beginTransaction();
            Query q = s.createQuery(query);
            for (int i = 0; i < parameters.length; i++) {
                q.setParameter(i, parameters[i]);
            }
            for (Object row : q.list()) {
                s.delete(row);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /**
     * A client library session (010_client) logged in as the given user, whom it creates first
     * when missing: an active system user with a plain password holding the given glam roles
     * (GLAM_ADMIN, GLAM_SUPERVISOR, …).
     */
    public static GlamSession session(String username, String... roles) throws Exception {
        user(username, roles);
        GlamSessionFactory.initialize(new GlamConfig(start(), username, username));
        return GlamSessionFactory.createSession();
    }

    /** Creates the system user (password = user name) with the given glam roles, unless it exists. */
    public static synchronized String user(String username, String... roles) throws Exception {
        String appId = "dfcc552b-62ef-11e2-a2e9-e8039a3b0793";
        Session s = sessionFactory().openSession();
        try {
            s.beginTransaction();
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
                KrfApplication app = (KrfApplication) s.get(KrfApplication.class, appId);
                if (app == null) {
                    app = new KrfApplication();
                    app.setAppId(appId);
                    s.save(app);
                }
                for (String role : roles) {
                    if (!Arrays.asList(GlamSystemUserService.GLAM_ROLES).contains(role)) {
                        throw new IllegalArgumentException("not a glam role: " + role);
                    }
                    // the program's own role of that name when it has made one, else a new one
                    KrfApplicationRole existing = (KrfApplicationRole) s.createQuery(
                            "from KrfApplicationRole where appRoleName = :name").setString("name", role)
                            .setMaxResults(1).uniqueResult();
                    String roleId = existing != null ? existing.getAppRoleId() : "test-role-" + role;
                    if (existing == null) {
                        KrfApplicationRole appRole = new KrfApplicationRole(roleId);
                        appRole.setAppRoleName(role);
                        appRole.setAppId(app);
                        s.save(appRole);
                    }
                    s.save(new KrfUserApplication(appId, userId, roleId));
                }
            }
            s.getTransaction().commit();
            return userId;
        } finally {
            s.close();
        }
    }
}
