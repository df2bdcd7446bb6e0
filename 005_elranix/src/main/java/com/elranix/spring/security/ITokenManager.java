package com.elranix.spring.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

/**
 * Issues and revokes the tokens handed to clients after a successful login.
 */
public interface ITokenManager {

    /**
     * Creates a token for the authentication, writes it to the response header and returns it.
     */
    String addTokenHeader(Authentication authentication, HttpServletRequest request, HttpServletResponse response);

    /**
     * Revokes the tokens issued for this authentication.
     */
    void removeToken(Authentication authentication);

    /**
     * Revokes the token carried by the request.
     */
    void removeToken(HttpServletRequest request);
}
