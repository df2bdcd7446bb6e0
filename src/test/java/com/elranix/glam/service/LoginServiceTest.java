package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dao.BaseUserDao;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.manager.dbo.KrfApplication;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.spring.security.KrestAuthenticationProvider;
import com.elranix.spring.security.KrestTokenManager;
import com.elranix.spring.security.KrestUserService;
import com.elranix.spring.security.PasswordHash;
import com.elranix.spring.security.PasswordHashDetails;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.SecurityContext;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * POST /login and DELETE /login of the web service, wired as glam-security.xml wires them (the
 * authentication manager over KrestAuthenticationProvider and KrestUserService, the token manager
 * bean), on a real database (MariaDB named by the system properties interlock.test.db.url / .user /
 * .password, default database test on 127.0.0.1).
 */
public class LoginServiceTest {

    /** Lower-case hex MD5 of "secret": the form in which the clients send a password. */
    private static final String PASSWORD = "5ebe2294ecd0e0f08eab7690d2a6ee69";

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() throws Exception {
        Configuration cfg = new Configuration();
        cfg.addAnnotatedClass(KrfUser.class);
        cfg.addAnnotatedClass(KrfUserApplication.class);
        cfg.addAnnotatedClass(KrfApplicationRole.class);
        cfg.addAnnotatedClass(KrfApplication.class);
        cfg.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
        cfg.setProperty("hibernate.connection.url",
                System.getProperty("interlock.test.db.url", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("interlock.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("interlock.test.db.password", ""));
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        sessionFactory = cfg.buildSessionFactory();

        // an active user whose password is stored secured, holding GLAM_ADMIN in the glam application
        PasswordHashDetails hash = PasswordHash.createHash(1000, PASSWORD);
        KrfUser user = new KrfUser("u-login");
        user.setUsrUsername("jdoe");
        user.setUsrPassword(hash.getHash());
        user.setUsrPasswordSeed(hash.getSalt());
        user.setUsrIteration(hash.getIterations());
        user.setPasswordSecured(true);
        user.setPasswordChangeRequired(false);
        user.setUsrIsActive(true);
        user.setIsDeleted(false);
        String glamApp = GlamSystemUserService.APPS.keySet().iterator().next();
        for (String appId : GlamSystemUserService.APPS.keySet()) {
            if (Arrays.asList(GlamSystemUserService.APPS.get(appId)).contains("GLAM_ADMIN")) {
                glamApp = appId;
            }
        }
        Session s = sessionFactory.openSession();
        s.beginTransaction();
        s.save(user);
        KrfApplication app = new KrfApplication();
        app.setAppId(glamApp);
        s.save(app);
        KrfApplicationRole role = new KrfApplicationRole("role-admin");
        role.setAppRoleName("GLAM_ADMIN");
        role.setAppId(app);
        s.save(role);
        s.save(new KrfUserApplication(new KrfUserApplicationPK(glamApp, "u-login", "role-admin")));
        s.getTransaction().commit();
        s.close();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @After
    public void clearContext() {
        SecurityContextHolder.clearContext();
    }

    /** Answers from the map by method name (null otherwise) and records setHeader calls. */
    private static <T> T fake(Class<T> type, final Map<String, Object> answers, final Map<String, String> headers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("setHeader")) {
                    headers.put((String) args[0], (String) args[1]);
                }
                if (method.getName().equals("getHeader")) {
                    return headers.get(args[0]);
                }
                return answers.get(method.getName());
            }
        }));
    }

    /** The roles of the request are those of the logged in user, as the servlet container reports them. */
    private static SecurityContext springRoles() {
        return (SecurityContext) Proxy.newProxyInstance(SecurityContext.class.getClassLoader(),
                new Class<?>[] { SecurityContext.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                        if (method.getName().equals("isUserInRole")) {
                            for (GrantedAuthority a : auth.getAuthorities()) {
                                if (a.getAuthority().equals(args[0])) {
                                    return true;
                                }
                            }
                            return false;
                        }
                        return null;
                    }
                });
    }

    @Test
    public void loginChecksTheStoredPasswordIssuesATokenAndLogoutTakesItBack() throws Exception {
        KrestAuthenticationProvider provider = new KrestAuthenticationProvider();
        provider.setUserDetailsService(new KrestUserService(sessionFactory));
        provider.setSessionFactory(sessionFactory);
        BaseUserDao daoBaseUsers = new BaseUserDao();
        daoBaseUsers.setSessionFactory(sessionFactory);

        Map<String, String> responseHeaders = new HashMap<String, String>();
        Map<String, Object> sessionAnswers = new HashMap<String, Object>();
        sessionAnswers.put("getId", "session-1");
        Map<String, Object> requestAnswers = new HashMap<String, Object>();
        requestAnswers.put("getRemoteAddr", "127.0.0.1");
        requestAnswers.put("getSession", fake(HttpSession.class, sessionAnswers, new HashMap<String, String>()));

        LoginService service = new LoginService();
        service.authenticationManager = new ProviderManager(Arrays.<AuthenticationProvider>asList(provider));
        service.tokenManager = new KrestTokenManager();
        service.daoBaseUsers = daoBaseUsers;
        service.security = springRoles();
        service.request = fake(HttpServletRequest.class, requestAnswers, new HashMap<String, String>());
        service.response = fake(HttpServletResponse.class, new HashMap<String, Object>(), responseHeaders);

        Result<SystemUser> refused = service.login("jdoe", "0123456789abcdef0123456789abcdef");
        assertEquals(401, refused.getResultCode());
        assertNull(responseHeaders.get("Authorization"));
        assertNull(SecurityContextHolder.getContext().getAuthentication());

        Result<SystemUser> login = service.login("jdoe", PASSWORD.toUpperCase());
        assertEquals(200, login.getResultCode());
        SystemUser user = login.getResult();
        assertEquals("u-login", user.getUserId());
        assertNotNull(user.getToken());
        assertEquals(user.getToken(), responseHeaders.get("Authorization"));
        List<String> roles = new ArrayList<String>();
        for (UserAppRole role : user.getUserAppRole()) {
            roles.add(role.getRole());
        }
        assertTrue(roles.contains("GLAM_ADMIN"));
        assertEquals("jdoe", SecurityContextHolder.getContext().getAuthentication().getName());

        assertEquals(200, service.logout().getResultCode());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        assertEquals("", responseHeaders.get("Authorization"));
    }
}
