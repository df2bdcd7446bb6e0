package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elranix.spring.security.ITokenManager;
import com.elranix.spring.security.KrestUser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class LogoutServiceTest {

    /** Records the calls made on an interface and answers them from a map (null otherwise). */
    private static <T> T recorder(Class<T> type, final List<String> calls, final Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                return answers.get(method.getName());
            }
        }));
    }

    @After
    public void clearContext() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void logoutRevokesTheTokenClearsTheLoginAndEndsTheSession() throws Exception {
        List<GrantedAuthority> roles = new ArrayList<GrantedAuthority>();
        roles.add(new SimpleGrantedAuthority("GLAM_NOC"));
        KrestUser user = new KrestUser("u1", "jdoe", "", true, true, true, true, roles);
        UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(user, null, roles);
        SecurityContextHolder.getContext().setAuthentication(auth);

        final List<Object> revoked = new ArrayList<Object>();
        List<String> calls = new ArrayList<String>();
        Map<String, Object> requestAnswers = new HashMap<String, Object>();
        requestAnswers.put("getSession", recorder(HttpSession.class, calls, new HashMap<String, Object>()));

        LogoutService service = new LogoutService();
        service.request = recorder(HttpServletRequest.class, calls, requestAnswers);
        service.response = recorder(HttpServletResponse.class, calls, new HashMap<String, Object>());
        service.tokenManager = new ITokenManager() {
            public String addTokenHeader(org.springframework.security.core.Authentication a, HttpServletRequest rq, HttpServletResponse rs) {
                throw new AssertionError("no token is issued on logout");
            }
            public void removeToken(org.springframework.security.core.Authentication a) {
                revoked.add(a);
            }
            public void removeToken(HttpServletRequest rq) {
                revoked.add(rq);
            }
        };

        assertEquals(200, service.logouOut().getResultCode());
        assertSame(auth, revoked.get(0));
        assertSame(service.request, revoked.get(1));
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        assertEquals(true, calls.contains("invalidate"));
        assertEquals(true, calls.contains("setHeader[Authorization, ]"));
    }
}
