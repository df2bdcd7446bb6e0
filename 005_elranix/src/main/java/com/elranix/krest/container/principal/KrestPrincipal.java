package com.elranix.krest.container.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * The principal of a logged in user: the login name plus the id of the user's account.
 */
public class KrestPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final and set only by the constructor, so a principal never changes after it
     * is made.
     */
    private final String name;
    private final String userId;

    public KrestPrincipal(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // Only the name goes into the text, so logging a principal leaves the account id out.
        return "KrestPrincipal[" + name + "]";
    }
}
