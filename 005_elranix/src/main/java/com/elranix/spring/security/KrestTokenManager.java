package com.elranix.spring.security;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;

/**
 * The token manager of the login services: each successful login gets a new random token, handed
 * to the client in the Authorization header of the login response (the logout services blank that
 * header again). The manager keeps the tokens it issued with the authentication they were issued
 * for, until a logout revokes them by that authentication or by the token the request carries in
 * its Authorization header. One instance serves the whole server (Spring singleton "tokenManager").
 */
public class KrestTokenManager implements ITokenManager {

    private static final Logger logger = Logger.getLogger(KrestTokenManager.class);

    /**
     * The header the token travels in, both ways.
     */
    public static final String TOKEN_HEADER = "Authorization";

    /**
     * A concurrent map because logins and logouts of different requests reach the singleton at
     * once. Entries stay until a removeToken call removes them.
     */
    private final Map<String, Authentication> tokens = new ConcurrentHashMap<String, Authentication>();

    @Override
    public String addTokenHeader(Authentication authentication, HttpServletRequest request, HttpServletResponse response) {
        // A new token on every login, so one authentication may hold several tokens at once.
        String token = UUID.randomUUID().toString();
        tokens.put(token, authentication);
        response.setHeader(TOKEN_HEADER, token);
        if (logger.isDebugEnabled()) {
            logger.debug("Token issued for " + authentication.getName());
        }
        return token;
    }

    @Override
    public void removeToken(Authentication authentication) {
        if (authentication == null) {
            return;
        }
        // The iterator of the concurrent map supports remove and tolerates concurrent changes.
        // Every token whose authentication is equal goes, not only the latest.
        Iterator<Map.Entry<String, Authentication>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            if (authentication.equals(it.next().getValue())) {
                it.remove();
                if (logger.isDebugEnabled()) {
                    logger.debug("Token revoked for " + authentication.getName());
                }
            }
        }
    }

    @Override
    public void removeToken(HttpServletRequest request) {
        // The header must carry the bare token; surrounding spaces are trimmed, any other prefix
        // makes the lookup miss.
        String token = request.getHeader(TOKEN_HEADER);
        if (token == null) {
            return;
        }
        Authentication authentication = tokens.remove(token.trim());
        if (authentication != null && logger.isDebugEnabled()) {
            logger.debug("Token revoked for " + authentication.getName());
        }
    }
}
