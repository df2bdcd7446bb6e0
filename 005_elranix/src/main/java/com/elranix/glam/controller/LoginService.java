/*
 * Exposes the /login REST resource: form login, logout, password reset by token, a server-time
 * ping, build information and automatic stakeholder creation. A login passes the form credentials
 * to the Spring authentication manager and runs the concurrent-session check. It then stores the
 * result in the SecurityContextHolder and loads the stored user through daoBaseUsers to build the
 * returned SystemUser, with per-application roles and an issued token. Failures after
 * authentication, and logout, both go through performLogout, which drops tokens, the security
 * context and the HTTP session. The DAOs created per request borrow the session factory of the
 * injected daoBaseUsers.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.converter.ConverterBaseUser;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.SrmStakeholderDao;
import com.elranix.glam.dao.SystemUserDao;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.container.auth.CustomFormAuthenticator;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.spring.security.ITokenManager;
import com.elranix.spring.security.KrestConcurrentSessionControl;
import com.elranix.spring.security.KrestUser;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Server;
import org.apache.catalina.ServerFactory;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.stereotype.Component;

@Component
@Path("/login")
public class LoginService {

  private static final Logger logger = LogManager.getLogger(LoginService.class);
  @InjectParam("org.springframework.security.authenticationManager")
  AuthenticationManager authenticationManager;
  /**
   * Optional: when it is not injected, login skips the concurrent-session check and stores the
   * authentication directly.
   */
  @InjectParam("scs")
  KrestConcurrentSessionControl scs;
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

  /**
   * Shared by all requests; buildDetails attaches request details such as the remote address and
   * session id to each login token before it reaches the authentication manager.
   */
  private static final AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();

  private void oldLogin(@FormParam("username") String username, @FormParam("password") String password) throws IOException {
    System.out.println("Username: " + username);

    Server server = ServerFactory.getServer();
    Service service = server.findService("Catalina");
    Engine engine = (Engine) service.getContainer();
    Host host = (Host) engine.findChild(engine.getDefaultHost());
    Container[] containers = host.findChildren();
    for (Container container : containers) {
      System.out.println(container.getInfo() + " " + container.getName());
    }
    Request catalinaRequest = new Request();
    catalinaRequest.setCookies(request.getCookies());
    request.getSession();
    catalinaRequest.setUserPrincipal(request.getUserPrincipal());

    Response catalinaResponse = new Response();
    CustomFormAuthenticator authenticator = new CustomFormAuthenticator();

    authenticator.setRealm(engine.getRealm());
    if (authenticator.authenticate("admin", "admin", catalinaRequest, catalinaResponse)) {
      System.out.println("good");
    } else {
      System.out.println("bad");
    }
  }

  /**
   * Example: an authenticated username/password token whose name equals username returns false,
   * while the same token with any other username returns true.
   */
  private boolean authenticationIsRequired(String username) {
    // Only reauthenticate if username doesn't match SecurityContextHolder and user isn't authenticated
    Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();

    if (existingAuth == null || !existingAuth.isAuthenticated()) {
      System.out.println("not exist or authenticated");
      return true;
    }

    // Limit username comparison to providers which use usernames (ie UsernamePasswordAuthenticationToken)

    if (existingAuth instanceof UsernamePasswordAuthenticationToken && !existingAuth.getName().equals(username)) {
      System.out.println("not token auth passwod");
      return true;
    }

    // An anonymous token already present also requires reauthentication
    if (existingAuth instanceof AnonymousAuthenticationToken) {
      System.out.println("anon token");
      return true;
    }

    return false;
  }

  /**
   * Reports the outcome through the result code: bad request when username is absent, unauthorized
   * for bad credentials or a concurrent-session refusal, locked when a password change is pending,
   * account-not-validated for disabled accounts, and ok with the user profile otherwise. A null
   * password is not rejected here and goes on to the authentication manager.
   */
  @POST
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Result<SystemUser> login(@FormParam("username") String username, @FormParam("password") String password) throws IOException {

    Result<SystemUser> result = new Result<SystemUser>();

    if (username != null) {
      try {
        if (logger.isDebugEnabled()) {
          logger.debug(SecurityContextHolder.getContext().getAuthentication());
        }
        UsernamePasswordAuthenticationToken auth =
                new UsernamePasswordAuthenticationToken(username, password);

        auth.setDetails(authenticationDetailsSource.buildDetails(request));
        // This method may throw an exception.
        Authentication authResult = authenticationManager.authenticate(auth);

        // A null result from the manager is treated like failed credentials and gives
        // unauthorized.
        if (authResult != null) {
          if (scs != null) {
            if (logger.isDebugEnabled()) {
              logger.debug("Checking for concurrent sessions...");
            }
            // The concurrent-session check runs before the authentication is stored, so a refusal
            // thrown here as SessionAuthenticationException leaves nothing in the holder; the
            // catch below still clears the holder and invalidates the session.
            scs.onAuthentication(authResult, request, response);
          }
          SecurityContextHolder.getContext().setAuthentication(authResult);

          // Baseline profile, holding only the name and an active flag; it is what the client gets
          // when the principal is not a KrestUser, with no id, roles or token.
          SystemUser sysUser = new SystemUser();
          sysUser.setIsActive(true);
          sysUser.setUserName(username);
          if (authResult.getPrincipal() instanceof KrestUser) {
            KrestUser authUser = (KrestUser) authResult.getPrincipal();
            try {
              // The stored user is looked up by the id carried in the principal, not by the
              // submitted name.
              KrfUser user = daoBaseUsers.findById(authUser.getUserId());
              if (user == null) {
                logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
                ResultUtils.unauthorized(result);
                return result;
              }
              // A pending password change ends the login: the client gets the user's change token
              // with a locked result, and performLogout removes the token and session just
              // created. The user then goes through /change/password/{token}, which finds the user
              // by that token.
              if (user.getPasswordChangeRequired()) {
                if (logger.isDebugEnabled()) {
                  logger.debug("User password change required for " + user.getUsrUsername());
                }
                sysUser.setIsActive(false);
                sysUser.setPasswordChangeRequired(true);
                sysUser.setPasswordToken(user.getPasswordChangeToken());
                result.setResult(sysUser);
                ResultUtils.locked(result);
                performLogout(authResult);
                return result;
              }
              ConverterBaseUser conv = new ConverterBaseUser();
              // The baseline object is discarded here; the converter's output, built from the
              // stored user, is what is returned from now on.
              sysUser = conv.toAPIInstance(user);
              sysUser.setUserAppRole(new ArrayList<UserAppRole>());
              // APPS maps each app id to its role names, and every role the user holds adds its
              // own UserAppRole. For example, an app with roles r1 and r2 where the user holds
              // both gives two entries with the same app id.
              for (String keyAppId : GlamSystemUserService.APPS.keySet()) {
                UserAppRole appRole = new UserAppRole();
                appRole.setAppId(keyAppId);
                String[] appRoles = GlamSystemUserService.APPS.get(keyAppId);
                for (String role : appRoles) {
                  if (security.isUserInRole(role)) {
                    appRole.setRole(role);
                    sysUser.getUserAppRole().add(appRole);
                    // fresh instance for the next matching role
                    appRole = new UserAppRole();
                    appRole.setAppId(keyAppId);
                  }
                }
              }
              result.setResult(sysUser);
              ResultUtils.ok(result);
            } catch (HibernateException ex) {
              logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
              ex.printStackTrace();
              ResultUtils.internal_error(result);
              performLogout(authResult);
              return result;
            }
            sysUser.setUserId(authUser.getUserId());
            // Reached only after a successful lookup; the token manager issues a token for
            // authResult and writes it to the response as a header, and the same value goes into
            // the body.
            String token = tokenManager.addTokenHeader(authResult, request, response);
            sysUser.setToken(token);

          }
          // For a KrestUser these two calls repeat what the try block did, now with the id and
          // token set; for other principals they send the baseline profile.
          result.setResult(sysUser);
          ResultUtils.ok(result);
        } else {
          ResultUtils.unauthorized(result);
        }

      } catch (SessionAuthenticationException ex) {
        // Spring's SessionAuthenticationException and DisabledException both extend
        // AuthenticationException, so their catches must stay ahead of the general one to get
        // their own result codes.
        logger.warn("Session authentication exception. " + ex);
        // Invalidate the session if there is one
        SecurityContextHolder.getContext().setAuthentication(null);
        HttpSession session = request.getSession(false);

        if (session != null) {
          session.invalidate();
        }
        ResultUtils.unauthorized(result);
        // The SFC_ALREADY_LOGGED_IN code distinguishes a concurrent-session refusal from bad
        // credentials, which share the unauthorized result.
        result.setServiceResultCode("SFC_ALREADY_LOGGED_IN");
      } catch (DisabledException ex) {
        logger.error("Account disabled for " + username);

        SystemUser sysUser = new SystemUser();
        sysUser.setUserName(username);
        sysUser.setIsActive(false);
        result.setResult(sysUser);
        ResultUtils.account_not_validated(result);
        // Returns early, so the closing "Login completed" log line is skipped here, as it is on
        // the locked, missing-user and database-failure paths.
        return result;
      } catch (AuthenticationException ex) {
        logger.warn("Could not authenticate. " + ex);
        ResultUtils.unauthorized(result);
      }
    } else {
      // Only a missing username is checked up front; an empty string still goes to authentication.
      ResultUtils.bad_request(result);
    }
    logger.info("Login completed [" + result.getResultCode() + "]");
    return result;
  }

  /**
   * Clears the login in a fixed order: first the token kept for the authentication, then the
   * authenticated flag on whatever the holder currently has, then the holder itself, then any
   * token carried by the request. The session is invalidated even when the authentication is null
   * or unauthenticated; getSession(false) avoids creating a session only to invalidate it.
   */
  private void performLogout(Authentication authentication) {
    if (authentication != null && authentication.isAuthenticated()) {
      tokenManager.removeToken(authentication);
      if (SecurityContextHolder.getContext().getAuthentication() != null) {
        SecurityContextHolder.getContext().getAuthentication().setAuthenticated(false);
      }
      SecurityContextHolder.getContext().setAuthentication(null);
      tokenManager.removeToken(request);
    }
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
    }
  }
  @DELETE
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  public Result<SystemUser> logout() throws IOException {
    Result<SystemUser> result = new Result<SystemUser>();
    // Works with whatever the holder has; with no login it still invalidates any session and
    // answers ok.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    performLogout(authentication);
    ResultUtils.ok(result);
    // Overwrites the Authorization response header with an empty value.
    response.setHeader("Authorization", "");
    return result;
  }

  @PUT
  @Path("/change/password/{token}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> updateUserPassword(@PathParam("token") String token, SystemUser user) throws IOException {
    // Resets a password by change token without a login. A null token or body gives bad request,
    // and an unknown token gives the teapot code with an empty result. Errors from
    // resetUserPassword give not acceptable with the error list, and success echoes the submitted
    // user as updated.
    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
    if (token != null && user != null) {
      // Fresh DAOs are built per call and share the session factory of the injected daoBaseUsers.
      BaseUserDao daoBaseUser = new BaseUserDao();
      daoBaseUser.setSessionFactory(daoBaseUsers.getSessionFactory());
      ServiceErrorList serviceErrorList = new ServiceErrorList();
      KrfUser sysUser = daoBaseUser.findByToken(token);
      if (sysUser != null) {
        try {
          SystemUserDao daoSystemUser = new SystemUserDao();
          daoSystemUser.setSessionFactory(daoBaseUsers.getSessionFactory());
          serviceErrorList = daoSystemUser.resetUserPassword(user, sysUser);
          if (serviceErrorList.isEmpty()) {
            result.setResult(user);
            ResultUtils.updated(result);
          } else {
            result.setServiceResult(serviceErrorList);
            ResultUtils.not_acceptable(result);
          }
        } catch (HibernateException ex) {
          // A database failure reports internal error without attaching the error list.
          ResultUtils.internal_error(result);
        }
      } else {
        result.setResult(null);
        ResultUtils.teapot(result);
      }
    } else {
      ResultUtils.bad_request(result);
    }
    return result;
  }

  @GET
  @Path("/ping")
  @Produces(MediaType.APPLICATION_JSON)
  public Result<Date> ping() {
    Result<Date> result = new Result<Date>();

    // The server's current time, taken from the default calendar.
    result.setResult(Calendar.getInstance().getTime());
    ResultUtils.ok(result);
    return result;
  }
  /**
   * Response body for /build, carrying the application version and a system mode.
   */
  private final class BuildInfo {

    private String version;
    private String systemMode;

    public BuildInfo(String version) {
      this.version = version;
    }

    public BuildInfo() {
    }

    /**
     * @return the version
     */
    public String getVersion() {
      return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
      this.version = version;
    }

    /**
     * @return the systemMode
     */
    public String getSystemMode() {
      return systemMode;
    }

    /**
     * @param systemMode the systemMode to set
     */
    public void setSystemMode(String systemMode) {
      this.systemMode = systemMode;
    }
  }

  @GET
  @Path("/build")
  @Produces(MediaType.APPLICATION_JSON)
  public Result<BuildInfo> build() {
    Result<BuildInfo> result = new Result<BuildInfo>();
    String resourceFile = "build.properties";
    // Reads build.properties through the thread's context class loader, so it is looked up on the
    // web application's classpath.
    ClassLoader loder = Thread.currentThread().getContextClassLoader();
    Properties props = new Properties();
    try {
      InputStream resourceStream = loder.getResourceAsStream(resourceFile);
      props.load(resourceStream);
      if (logger.isDebugEnabled()) {
        logger.debug("Build information");
        for (Object key : props.keySet()) {
          logger.debug(key + ":\t[" + props.get(key) + "]");
        }
      }
      // A missing application.version key gives a null version, and the system mode is set to
      // BANKING on this path.
      BuildInfo buildInfo = new BuildInfo(props.getProperty("application.version"));
      buildInfo.setSystemMode("BANKING");
      result.setResult(buildInfo);
    } catch (IOException ex) {
      // A read failure still ends with an ok result, with version "unknown" and no system mode.
      result.setResult(new BuildInfo("unknown"));
      logger.error("Could not read build properties: " + ex.getMessage());
    }
    ResultUtils.ok(result);
    return result;
  }

  @POST
  @Path("/stakeholder/auto")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<Stakeholder, ServiceErrorList> autoStakeholder(Stakeholder sh) {
    ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
    ServiceErrorList errors = new ServiceErrorList();
    // The error list is attached before any check, so every response carries it, empty when
    // nothing was recorded.
    result.setServiceResult(errors);
    if (sh == null) {
      ResultUtils.bad_request(result);
      return result;
    }
    SrmStakeholderDao daoSrm = new SrmStakeholderDao();
    daoSrm.setSessionFactory(daoBaseUsers.getSessionFactory());
    try {
      // The stakeholder is added on behalf of the current user id from SecurityUtils. A null
      // return yields not acceptable; otherwise the stored stakeholder is returned as created.
      Stakeholder shResult = daoSrm.autoAddStakeholder(sh, SecurityUtils.getUserId());
      if (shResult != null) {
        result.setResult(shResult);
        ResultUtils.created(result);
      } else {
        ResultUtils.not_acceptable(result);
      }

    } catch (HibernateException ex) {
      // Database failures are logged and reported as internal error, with the empty error list
      // still attached.
      logger.error("Could not auto add stakeholder. " + ex.getMessage());
      ResultUtils.internal_error(result);
    }
    return result;
  }
}
