package com.elranix.spring.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Spring Security principal of a logged in user. Next to the login name it carries the user's
 * database id, which the services use to look the user up again.
 */
public class KrestUser extends User {

    /**
     * Equality is inherited from User and compares the username only, so two instances with
     * different ids but the same name are equal.
     */
    private static final long serialVersionUID = 1L;

    private final String userId;

    public KrestUser(String userId, String username, String password, boolean enabled,
            boolean accountNonExpired, boolean credentialsNonExpired, boolean accountNonLocked,
            Collection<? extends GrantedAuthority> authorities) {
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
