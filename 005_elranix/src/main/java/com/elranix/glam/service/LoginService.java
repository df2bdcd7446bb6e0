/*
 * Serves the /login REST resource, which handles session login, logout, password reset by change
 * token, SSO provider listing and small status queries. Login passes the form credentials to the
 * Spring authentication manager and applies the session strategy. It then stores the
 * authentication in the thread's security context, loads the user record, collects app roles and
 * asks the token manager for a token. Both logout paths remove the token by authentication and by
 * request and clear the security context. The DELETE path can also cascade an SSO logout to the
 * identity provider through the SAML service. Every endpoint sets its status by passing the result
 * object to a ResultUtils helper.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.sso.SSOActiveProvider;
import com.elranix.glam.api.sso.SSOProvider;
import com.elranix.glam.converter.ConverterBaseUser;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.SrmStakeholderDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.SystemUserDao;
import com.elranix.glam.dao.sso.DaoSSOProvider;
import com.elranix.glam.dao.sso.DaoSSOProviderSetting;
import com.elranix.glam.dbo.sso.GlamSSOProviderSetting;
import com.elranix.glam.service.sso.SSOSamlService;
import com.elranix.glam.service.sso.SamlException;
import com.elranix.glam.utils.BuildInfo;
import com.elranix.glam.utils.BuildInfoService;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.worker.WorkerService;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.container.auth.CustomFormAuthenticator;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.spring.security.ITokenManager;
import com.elranix.spring.security.KrestUser;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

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
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.stereotype.Component;

@Component
@Path("/login")
public class LoginService {

    private final static Logger logger = Logger.getLogger(LoginService.class);

    @InjectParam("org.springframework.security.authenticationManager")
    AuthenticationManager authenticationManager;

    @InjectParam
    ITokenManager tokenManager;

    @InjectParam("systemMode")
    String systemMode;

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

    @InjectParam("sas")
    SessionAuthenticationStrategy sas;

    @InjectParam("legacyLogin")
    Boolean legacyLogin;

    @InjectParam
    SSOSamlService samlService;

    @InjectParam
    SessionFactory sessionFactory;

    @InjectParam
    WorkerService workerService;

    private static final AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();

    private void oldLogin(@FormParam("username") String username, @FormParam("password") String password) throws IOException {
        System.out.println("Username: " + username);

        Server server = ServerFactory.getServer();
        Service service = server.findService("Catalina");
        Engine engine = (Engine) service.getContainer();
        Host host = (Host) engine.findChild(engine.getDefaultHost());
        Container[] containers = host.findChildren();
        for (Container c : containers) {
            System.out.println(c.getInfo() + " " + c.getName());
        }

        Request req = new Request();
        req.setCookies(request.getCookies());
        request.getSession();
        req.setUserPrincipal(request.getUserPrincipal());
        Response res = new Response();

        CustomFormAuthenticator fg = new CustomFormAuthenticator();
        fg.setRealm(engine.getRealm());

        if (fg.authenticate("admin", "admin", req, res)) {
            System.out.println("good");
        } else {
            System.out.println("bad");

        }


    }

    /**
     * Will authenticate users to the spring framework and return the token.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("application/x-www-form-urlencoded")
    public Result<SystemUser> login(@FormParam("username") String username,
            @FormParam("password") String password) throws IOException {
        // The result starts empty. Each branch below fills it and sets its status through
        // ResultUtils before returning.
        Result<SystemUser> result = new Result();


        // Only a missing username is rejected before authentication. A null or empty password
        // still goes to the authentication manager.
        if (username == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        try {
            System.out.println(SecurityContextHolder.getContext().getAuthentication());

            UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(username, password);
            // The web details record request data such as the remote address and session id on the
            // token, so the authentication manager can use them.
            auth.setDetails(authenticationDetailsSource.buildDetails(request));

            // Handle interaction with spring framework
            Authentication a = authenticationManager.authenticate(auth);

            // A failed check normally throws AuthenticationException, which is caught at the end.
            // A null return falls through to the unauthorized status below.
            if (a != null) {

                // Handle session authentication strategy
                if (sas != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Handling Session Authentication Strategy...");
                    }
                    sas.onAuthentication(a, request, response);
                }

                // Stores the authentication in the thread's security context before the user
                // record is loaded. It stays there even if a later branch returns locked,
                // unauthorized or internal error.
                SecurityContextHolder.getContext().setAuthentication(a);

                // This placeholder carries only the username and the active flag. It is what gets
                // returned, with no token and no user id, when the principal is not a KrestUser.
                SystemUser sysUser = new SystemUser();
                sysUser.setIsActive(true);
                sysUser.setUserName(username);


                // Only a KrestUser principal leads to the database lookup, the role collection and
                // the token.
                if (a.getPrincipal() instanceof KrestUser) {
                    KrestUser authUser = (KrestUser) a.getPrincipal();
                    try {

                        KrfUser user = daoBaseUsers.findById(authUser.getUserId());

                        if (user == null) {
                            logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
                            ResultUtils.unauthorized(result);
                            return result;
                        }

                        // When a password change is pending, the result has locked status and an
                        // inactive user carrying the change token. That token is the one PUT
                        // /login/change/password/{token} expects. No session token is issued on
                        // this path.
                        if (user.getPasswordChangeRequired()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("User password change required for " + user.getUsrUsername());
                            }
                            sysUser.setIsActive(false);
                            sysUser.setPasswordChangeRequired(true);
                            sysUser.setPasswordToken(user.getPasswordChangeToken());
                            result.setResult(sysUser);
                            ResultUtils.locked(result);
                            return result;
                        }

                        ConverterBaseUser conv = new ConverterBaseUser();
                        // The converted record replaces the placeholder, so from here on the user
                        // fields come from the database rather than the form.
                        sysUser = conv.toAPIInstance(user);

                        // User allocation
                        sysUser.setUserAppRole(new ArrayList<UserAppRole>());
                        // For each app in GlamSystemUserService.APPS, every listed role the user
                        // holds adds its own UserAppRole entry. For example, an app listing roles
                        // {A, B} for a user holding both yields two entries with the same appId. A
                        // fresh object is created after each add so entries are never shared.
                        for (String keyAppId : GlamSystemUserService.APPS.keySet()) {
                            UserAppRole appRole = new UserAppRole();
                            appRole.setAppId(keyAppId);
                            String appRoles[] = GlamSystemUserService.APPS.get(keyAppId);

                            for (String role : appRoles) {
                                boolean result1 = security.isUserInRole(role);
                                if (result1) {
                                    appRole.setRole(role);
                                    sysUser.getUserAppRole().add(appRole);
                                    appRole = new UserAppRole();
                                    appRole.setAppId(keyAppId);
                                }
                            }
                        }

                        result.setResult(sysUser);
                        ResultUtils.ok(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
                        ResultUtils.internal_error(result);
                        return result;
                    }

                    // These run only when the user details were loaded. The token
                    // is set on sysUser before it is placed in the result below.
                    sysUser.setUserId(authUser.getUserId());
                    // The token manager receives the authentication together with the request and
                    // response. The token string it returns is stored on the user.
                    String token = tokenManager.addTokenHeader(a, request, response);
                    sysUser.setToken(token);
                }
                // Sets the status to ok; a database error has already returned above.
                result.setResult(sysUser);
                ResultUtils.ok(result);

                // getSession() creates a session when none exists, so a successful login always
                // leaves the request with a session.
                String sessionId = request.getSession().getId();
                if (logger.isDebugEnabled()) {
                    logger.debug("Created session " + sessionId);
                }

                return result;
            }
            ResultUtils.unauthorized(result);
            return result;
        } catch (AuthenticationException ex) {
            // Bad credentials and any other Spring authentication failure all map to unauthorized,
            // with no user in the result.
            logger.warn("Could not authenticate. " + ex);
            ResultUtils.unauthorized(result);
            return result;

        }

    }

    /**
     * A SystemUser that also carries the identity provider's logout URL for the client. It is a
     * non-static inner class, so each instance is tied to this resource instance.
     */
    private final class LogoutResult extends SystemUser {

        private String redirect;

        public String getRedirect() {
            return redirect;
        }

        public void setRedirect(String redirect) {
            this.redirect = redirect;
        }
    }

    @DELETE
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes("application/x-www-form-urlencoded")
    public Result<LogoutResult> logout() throws IOException {
        // This endpoint always ends with ok status and a LogoutResult, even when nobody was logged
        // in.
        Result<LogoutResult> result = new Result();

        LogoutResult logoutResult = new LogoutResult();
        result.setResult(logoutResult);

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // getSession() creates a session when none exists, unlike the POST /logout variant, which
        // passes false.
        HttpSession session = request.getSession();

        // The token is removed by authentication first, while the authentication is still at hand.
        // Then the authentication is marked unauthenticated and cleared from the context, and
        // finally the token is removed by request.
        if (authentication != null && authentication.isAuthenticated()) {
            // Remove credential

            tokenManager.removeToken(authentication);

            if (SecurityContextHolder.getContext().getAuthentication() != null) {
                SecurityContextHolder.getContext().getAuthentication().setAuthenticated(false);
            }

            authentication.setAuthenticated(false);
            SecurityContextHolder.getContext().setAuthentication(null);

            tokenManager.removeToken(request);
        }

        if (session != null) {
            // Only a session holding an SSOProvider under the sso attribute is invalidated here.
            // Other sessions are left open.
            if (session.getAttribute("sso") != null) {
                SSOProvider ssoProvider = (SSOProvider) session.getAttribute("sso");

                DaoSSOProviderSetting daoProviderSettings = new DaoSSOProviderSetting(sessionFactory);
                // Provider settings are looked up by the provider's type and abbreviation.
                GlamSSOProviderSetting dboProviderSettings = daoProviderSettings.getForProvider(ssoProvider.getType(), ssoProvider.getAbbreviation());

                // The cascade runs only when settings exist and the logout-from-IdP flag is
                // Boolean.TRUE. A null flag counts as off.
                if (dboProviderSettings != null && dboProviderSettings.getProviderLogoutFromIdp() != null && dboProviderSettings.getProviderLogoutFromIdp()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Logout cascading enabled to IDP.");
                    }
                    try {
                        // A non-empty URL from the SAML service becomes the redirect in the
                        // result. If the SAML call throws, the error is logged and the local
                        // logout still completes.
                        String redirectURL = samlService.logout(ssoProvider.getAbbreviation());
                        if (StringUtils.isNotEmpty(redirectURL)) {
                            logoutResult.setRedirect(redirectURL);
                        }
                    } catch (SamlException ex) {
                        logger.error("SSO exception when logging out. " + ex);
                    }
                }
                session.invalidate();
            }
        }

        ResultUtils.ok(result);

        // The Authorization response header is overwritten with an empty value.
        response.setHeader("Authorization", "");

        return result;
    }

    @PUT
    @Path("/change/password/{token}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SystemUser, ServiceErrorList> updateUserPassword(@PathParam("token") String token, SystemUser user) throws IOException {
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();

        // A missing path token or request body gives bad request, and no database access happens.
        if (token == null || user == null) {
            ResultUtils.bad_request(result);

        } else {
            // Both DAOs are built fresh here and share the session factory of the injected user
            // DAO.
            BaseUserDao daoBaseUser = new BaseUserDao();
            daoBaseUser.setSessionFactory(daoBaseUsers.getSessionFactory());
            ServiceErrorList serviceErrorList = new ServiceErrorList();

            // Looks up the user by password-change token, which is the value login hands out
            // together with locked status.
            KrfUser sysUser = daoBaseUser.findByToken(token);
            if (sysUser != null) {
                try {
                    SystemUserDao daoSystemUser = new SystemUserDao();
                    daoSystemUser.setSessionFactory(daoBaseUsers.getSessionFactory());
                    // An empty error list means the reset succeeded: the submitted user is echoed
                    // back with updated status. Otherwise the result carries the errors with not
                    // acceptable status.
                    serviceErrorList = daoSystemUser.resetUserPassword(user, sysUser);
                    if (serviceErrorList.isEmpty()) {
                        result.setResult(user);
                        ResultUtils.updated(result);
                    } else {
                        result.setServiceResult(serviceErrorList);
                        ResultUtils.not_acceptable(result);
                    }

                } catch (HibernateException ex) {
                    ResultUtils.internal_error(result);
                }
            } else {
                // An unknown token leaves the result empty and sets teapot status.
                result.setResult(null);
                ResultUtils.teapot(result);
            }
        }
        return result;
    }

    @GET
    @Path("/sso")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<SSOActiveProvider>> getActiveSSO() {
        Result<List<SSOActiveProvider>> result = new Result<List<SSOActiveProvider>>();
        // Returns whatever the DAO reports as active providers. A database exception here is not
        // caught.
        DaoSSOProvider daoSSOProvider = new DaoSSOProvider(sessionFactory);
        List<SSOActiveProvider> providers = daoSSOProvider.getActiveProviders();
        result.setResult(providers);
        ResultUtils.ok(result);
        return result;
    }

    @POST
    @Path("/logout")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Result<SystemUser> logouOut() throws IOException {
        // This POST variant calls getSession(false), so it never creates a session. It invalidates
        // any existing session whether or not it was SSO, and it never cascades to an identity
        // provider.
        Result<SystemUser> result = new Result<SystemUser>();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.isAuthenticated()) {
            tokenManager.removeToken(authentication);
            SecurityContextHolder.getContext().getAuthentication().setAuthenticated(false);

            SecurityContextHolder.getContext().setAuthentication(null);
            tokenManager.removeToken(request);
        }
        ResultUtils.ok(result);
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        response.setHeader("Authorization", "");

        return result;
    }

    @GET
    @Path("/ping")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<Date> ping() {
        Result<Date> result = new Result<Date>();
        // Returns the server's current time, with ok status.
        result.setResult(Calendar.getInstance().getTime());
        ResultUtils.ok(result);
        return result;
    }

    int counter = 0;

    @GET
    @Path("/info")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<String> info() {
        Result<String> result = new Result<String>();
        // Post-increment returns the value before incrementing, so the first call gives "0" and
        // the next "1". The count lives on this resource instance.
        result.setResult("" + counter++);
        ResultUtils.ok(result);
        return result;
    }

    @GET
    @Path("/build")
    @Produces(MediaType.APPLICATION_JSON)
    public javax.ws.rs.core.Response build() {

        Result<BuildInfo> result = new Result<BuildInfo>();

        // Read system details:
        SystemDetailDao systemDetailDao = new SystemDetailDao();
        systemDetailDao.setSessionFactory(sessionFactory);
        try {
            // The returned record is not used. If this query throws HibernateException, the
            // response becomes the SFC_ERR_DB_CONNECTION error instead of the build information.
            systemDetailDao.findFirstAndOnly();
            BuildInfoService buildInfoService = new BuildInfoService();
            BuildInfo buildInfo = buildInfoService.getBuildInformation();
            // The build information is extended with the injected system mode and legacy-login
            // flag.
            buildInfo.setSystemMode(systemMode);
            buildInfo.setLegacyLogin(legacyLogin);
            result.setResult(buildInfo);

            // The result and the build information are both passed to ResultUtils.okResponse to
            // form the HTTP response.
            return ResultUtils.okResponse(result, buildInfo);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve system details");
            // Any other exception from the build lookup falls to the general error response
            // without an error code.
            return ResultUtils.generalError(result, ex, "SFC_ERR_DB_CONNECTION");
        } catch (Exception ex) {
            logger.error("General error when retrieving build information");
            return ResultUtils.generalError(result, ex);
        }
    }

    @POST
    @Path("/stakeholder/auto")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> autoStakeholder(Stakeholder sh) {
        // The error list is attached before any check, so even a bad request response carries an
        // empty error list.
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        // The current user id is read before the null check and is recorded as the last changer of
        // the stakeholder.
        String lastChangedBy = SecurityUtils.getUserId();

        if (sh == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        SrmStakeholderDao daoSrm = new SrmStakeholderDao();
        // Uses the same session factory as the injected user DAO.
        daoSrm.setSessionFactory(daoBaseUsers.getSessionFactory());

        try {
            Stakeholder shResult = daoSrm.autoAddStakeholder(sh, lastChangedBy);


            if (shResult != null) {
                // The returned stakeholder has its domain and tag cleared, so neither appears in
                // the response.
                if (shResult.getDomain() != null) {
                    shResult.setDomain(null);
                }
                if (shResult.getTag() != null) {
                    shResult.setTag(null);
                }
                result.setResult(shResult);
                ResultUtils.created(result);
            } else {
                // A null result from the DAO gives not acceptable status, with the empty error
                // list.
                ResultUtils.not_acceptable(result);
            }
        } catch (HibernateException ex) {
            logger.error("Could not auto add stakeholder. " + ex.getMessage());
            ResultUtils.internal_error(result);
        }

        return result;
    }
}
