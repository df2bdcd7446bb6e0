/*
 * Serves DELETE /logout to end the current login. It removes the token held for the authenticated
 * user and any token carried by the request, and clears the Spring SecurityContextHolder. It then
 * invalidates the HTTP session and blanks the Authorization response header.
 */
package com.elranix.glam.controller;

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

import org.apache.log4j.LogManager;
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

  private static final Logger logger = LogManager.getLogger(LogoutService.class);
  @InjectParam("org.springframework.security.authenticationManager")
  AuthenticationManager authenticationManager;
  @InjectParam
  ITokenManager tokenManager;
  @InjectParam
  BaseUserDao daoBaseUsers;
  @Context
  SecurityContext security;
  @Context
  HttpServletRequest request;
  @Context
  HttpContext ctx;
  @Context
  HttpServletResponse response;

  private static final AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();

  @DELETE
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Result<SystemUser> logouOut() throws IOException {
    Result<SystemUser> result = new Result<SystemUser>();
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Token removal and clearing of the holder happen only for an authenticated user, while the
    // session is invalidated and an ok result returned either way, so a repeated logout also
    // succeeds.
    if (authentication != null && authentication.isAuthenticated()) {
      tokenManager.removeToken(authentication);
      // Marks the held authentication unauthenticated before the holder drops it, so any other
      // reference to that object also sees it as logged out.
      SecurityContextHolder.getContext().getAuthentication().setAuthenticated(false);

      SecurityContextHolder.getContext().setAuthentication(null);
      tokenManager.removeToken(request);
    }
    ResultUtils.ok(result);
    // getSession(false) returns null rather than creating a session when none exists.
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
    }
    // Overwrites the Authorization response header with an empty value.
    response.setHeader("Authorization", "");

    return result;
  }
}
