/*
 * Reads the Spring Security authentication held for the current thread and returns the user id of
 * a KrestUser principal, or null when there is no authentication or another principal type.
 */
package com.elranix.glam.service;

import com.elranix.spring.security.KrestUser;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtils {
    private static final Logger logger = Logger.getLogger(SecurityUtils.class);
    public static String getUserId() {
        String id = null;
        final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null) {
            // Principals of any other type leave id null.
            if (auth.getPrincipal() instanceof KrestUser) {
                KrestUser user = (KrestUser)auth.getPrincipal();
                id = user.getUserId();
                // The guard skips building the message string when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Logged user id: " + id);
                }
            }
        }
        return id;
    }
}
