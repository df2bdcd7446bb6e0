package com.elranix.spring.security;

import com.elranix.glam.dao.SystemUserDao;
import com.elranix.krest.manager.dbo.KrfUser;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Authenticates a login name and password against the user tables: the user and its roles come
 * from the user details service (KrestUserService), the password by
 * SystemUserDao.checkPasswordMatch. A secured password is stored as a PBKDF2 hash (with
 * the user's seed and iterations) of the lower-cased password the client sends; an unsecured one is
 * compared as is, ignoring case.
 */
public class KrestAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

    private UserDetailsService userDetailsService;

    private SessionFactory sessionFactory;

    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
        // A UsernameNotFoundException from the service propagates; the Spring base class by
        // default reports it as bad credentials.
        UserDetails user = userDetailsService.loadUserByUsername(username);
        if (user == null) {
            // The base class requires a user or an exception; a null return is treated as a
            // service failure, not as a wrong password.
            throw new AuthenticationServiceException("No user details returned for " + username);
        }
        return user;
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
        Object credentials = authentication.getCredentials();
        // Only a KrestUser carries the database id needed to reload the row.
        if (credentials == null || !(userDetails instanceof KrestUser)) {
            throw new BadCredentialsException("Bad credentials");
        }
        String password = credentials.toString();

        KrfUser user;
        // The row is reloaded in its own short session, which is closed before the password check.
        Session s = sessionFactory.openSession();
        try {
            user = (KrfUser) s.get(KrfUser.class, ((KrestUser) userDetails).getUserId());
        } finally {
            s.close();
        }
        SystemUserDao dao = new SystemUserDao();
        dao.setSessionFactory(sessionFactory);
        // Every failure gives the same message, so the client cannot tell a missing user, a
        // missing password and a mismatch apart.
        if (user == null || user.getUsrPassword() == null || !dao.checkPasswordMatch(user, password)) {
            throw new BadCredentialsException("Bad credentials");
        }
    }
}
