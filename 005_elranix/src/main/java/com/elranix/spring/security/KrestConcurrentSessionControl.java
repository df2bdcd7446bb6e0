package com.elranix.spring.security;

import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.session.ConcurrentSessionControlAuthenticationStrategy;

/**
 * Session strategy of the login service: limits the number of sessions a user may hold at once,
 * using the sessions recorded in the registry. onAuthentication throws a
 * SessionAuthenticationException when the limit is reached and further logins are refused.
 */
public class KrestConcurrentSessionControl extends ConcurrentSessionControlAuthenticationStrategy {

    /**
     * The session limit and whether a new login is refused or the oldest session expires are
     * inherited settings, configured on this bean.
     */
    public KrestConcurrentSessionControl(SessionRegistry sessionRegistry) {
        super(sessionRegistry);
    }
}
