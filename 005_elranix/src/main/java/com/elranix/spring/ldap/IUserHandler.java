package com.elranix.spring.ldap;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * Receives a user who logged in through an external directory or identity provider, together
 * with the roles granted there, e.g. to keep the local user records in step.
 *
 * @param <U> the user type the handler works with
 */
public interface IUserHandler<U> {

    /**
     * The roles come from the external source; this handler decides whether and how they reach the
     * local records.
     */
    void handleUser(U user, Collection<? extends GrantedAuthority> roles);
}
