/*
 * Serves an HTTP DELETE on the logout path that ends the caller's login. If the security context
 * holds an authenticated user, its token is removed through the token manager, first by the
 * authentication and then by the request, and the context is emptied. After that, any existing
 * HTTP session is invalidated and the Authorization response header is set to an empty value. The
 * reply is always marked ok with an empty result, whether or not anyone was logged in.
 */
package com.elranix.glam.service;

import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.SystemUser;
import com.elranix.spring.security.ITokenManager;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;

@Component
@Path("/logout")
public class LogoutService {

    private final static Logger     logger    = Logger.getLogger(LogoutService.class);

    @InjectParam("org.springframework.security.authenticationManager")
    AuthenticationManager           authenticationManager;
    
    @InjectParam
    ITokenManager                   tokenManager;
    
    @InjectParam
    BaseUserDao                      daoBaseUsers;
    
    @Context
    SecurityContext                security;

    @Context
    HttpServletRequest             request;
    
    @Context
    HttpContext                     ctx;
    
    @Context
    HttpServletResponse             response;


    private static final AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();

    @DELETE
    @Path("/")
    @Produces({ "application/json"})
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Result<SystemUser> logouOut() throws IOException {
                System.out.println("==========================logouOut service Start==============================");
                Result<SystemUser>                               result      = new Result<>();
                
                Authentication auth = SecurityContextHolder.getContext()
                        .getAuthentication();
                // When no one is authenticated the token steps are skipped, but the session and
                // header steps below still run and the reply is still ok.
                if (auth != null && auth.isAuthenticated()) {
                    System.out.println("removeing token...");
                    tokenManager.removeToken(auth);
                    System.out.println("remove auth!");
                    // The flag is cleared on the authentication object itself before the context
                    // drops it, so any other holder of that same object sees it as no longer
                    // authenticated.
                    SecurityContextHolder.getContext().getAuthentication().setAuthenticated(false); 
                    SecurityContextHolder.getContext().setAuthentication(null);
                    tokenManager.removeToken(  request);    
                } 
                 ResultUtils.ok( result);
                  
                 // The token itself is not written out
                 System.out.println( "Logout: " + (request.getHeader("Authorization") != null ? "<redacted>" : null));
                 // Passing false returns the existing session or null, and never creates a session
                 // just to destroy it.
                 HttpSession SessionObj=   request.getSession(false);
                  if(SessionObj!=null){
                      System.out.println("invaldiate");
                      SessionObj.invalidate();
                  }
                  
                  System.out.println(request.getAuthType());
                    // Sends the header with an empty value rather than leaving it out; the
                    // incoming request's header is not changed.
                    response.setHeader("Authorization","");
                  System.out.println("==========================logouOut End==============================");
                  return result;  
    }
 
}
