package com.elranix.krest.container.auth;

import java.security.Principal;

import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Form authenticator that can also log a user in from code: the user name and password are checked
 * against the realm given with setRealm (else the one of the web application) and, when they
 * match, the request carries the user as a FORM login.
 */
public class CustomFormAuthenticator extends FormAuthenticator {

    private Realm realm;

    public CustomFormAuthenticator() {
        super();
    }

    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    /**
     * True when the realm accepts the credentials; the principal is then set on the request.
     */
    public boolean authenticate(String username, String password, Request request, Response response) {
        Realm useRealm = realm;
        // context stays null until the valve is attached to a web application; until then only a
        // realm given with setRealm is used.
        if (useRealm == null && context != null) {
            useRealm = context.getRealm();
        }
        if (useRealm == null) {
            return false;
        }
        // Tomcat realms return null for unknown users and wrong passwords.
        Principal principal = useRealm.authenticate(username, password);
        if (principal == null) {
            return false;
        }
        // Reached only on success, so a rejected login leaves the request unchanged; no session is
        // created here.
        request.setAuthType(Constants.FORM_METHOD);
        request.setUserPrincipal(principal);
        return true;
    }
}
