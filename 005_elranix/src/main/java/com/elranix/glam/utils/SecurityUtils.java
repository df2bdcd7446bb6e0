/*
 * Reads the current Spring Security authentication from SecurityContextHolder to answer who is
 * logged in and whether that user holds only the keyholder role. Both methods are static and read
 * the context fresh on every call, so their answers depend on the security context set for the
 * calling thread.
 */
package com.elranix.glam.utils;

import com.elranix.spring.security.KrestUser;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtils {
    
    private static final Logger logger = Logger.getLogger(SecurityUtils.class);

    /**
     * Returns null both when no one is authenticated and when the principal is not a KrestUser.
     */
    public static String getUserId() {
        String id = null;
        Authentication auth 
                = SecurityContextHolder.getContext().getAuthentication();
        if(auth != null && auth.getPrincipal() instanceof KrestUser){
            KrestUser user 
                    = (KrestUser)auth.getPrincipal();
            id = user.getUserId();
            if(logger.isDebugEnabled()){
                logger.debug("Logged user id: " + id);
            }
        }
        
        return id;
    }
    
    /**
     * True when the authenticated user holds the keyholder role and no other, false when the user
     * has any other role, null when no one is authenticated.
     */
    public static Boolean isOnlyKeyholder() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) {
            return null;
        }
        // A user with no authorities never enters the loop and gets false, not null.
        boolean keyholder = false;
        for (GrantedAuthority authority : auth.getAuthorities()) {
            if ("GLAM_KEYHOLDER".equals(authority.getAuthority())) {
                keyholder = true;
            } else {
                // The first authority other than GLAM_KEYHOLDER ends the check at once.
                return false;
            }
        }
        return keyholder;
    }

}
