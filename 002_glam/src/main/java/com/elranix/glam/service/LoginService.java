/*
 * Exposes REST endpoints under /login. POST authenticates form credentials through Spring
 * Security, stores the result in the thread's security context and has the token manager add a
 * token to the response. DELETE clears that authentication, removes the token and invalidates the
 * HTTP session. Each endpoint returns a Result whose status is set through ResultUtils. ping
 * returns the current time after a user DAO lookup. find opens a GlamSession from glamConfig, runs
 * a keyholder lookup, closes the session and also returns the current time.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Keyholder;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.api.User;
import com.elranix.interlock.dao.UserDao;
import com.elranix.spring.security.ITokenManager;
import com.elranix.interlock.spring.security.KrestUser;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.SystemUser;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.KeyholderService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;

@Component
@Path("/login")
public class LoginService {

	private static final Logger logger = Logger.getLogger(LoginService.class);

	/**
	 * Resolved by bean name; login hands every credential check to it.
	 */
	@InjectParam("org.springframework.security.authenticationManager")
	AuthenticationManager authenticationManager;

	/**
	 * Issues a token on login using the authentication, request and response, and removes it on
	 * logout using the request.
	 */
	@InjectParam
	ITokenManager tokenManager;

	/**
	 * Injected by the JAX-RS runtime for the current request; request and response are what the
	 * token manager and the details source work with.
	 */
	@Context
	SecurityContext security;
	@Context
	HttpServletRequest request;
	@Context
	HttpContext ctx;
	@Context
	HttpServletResponse response;


	@InjectParam("daoUser")
	UserDao daoUser;

	@InjectParam("glamConfig")
	GlamConfig glamConfig;

	/**
	 * Builds web authentication details, such as the remote address and session id, from the
	 * request; these are attached to the token before it is checked.
	 */
	private static final AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();

	/**
	 * Login by providing login details with the request to the restful
	 * webservice.
	 * 
	 * @param username Username provided
	 * @param password Password provided
	 * @return Result object of the login
	 * @throws IOException
	 */
	@POST
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Result<User> login(@FormParam("username") String username, @FormParam("password") String password) throws IOException {


		Result<User> result = new Result<User>();

		// A missing username field gives a bad-request result without calling the authentication
		// manager; a missing password is still passed on.
		if (username != null) {
			try {
				UsernamePasswordAuthenticationToken auth = new UsernamePasswordAuthenticationToken(username, password);
				auth.setDetails(authenticationDetailsSource.buildDetails(request));
				// Bad credentials throw AuthenticationException, which the catch below turns into
				// an unauthorized result.
				Authentication a = authenticationManager.authenticate(auth);
				if (a != null) {
					// Stores the authentication so later code on this thread sees the user as
					// logged in.
					SecurityContextHolder.getContext().setAuthentication(a);
					User sysUser = new User();
					sysUser.setUsername(username);
					
					// Only a KrestUser principal supplies a user id, token and roles. Any other
					// principal yields a user with just the username, still reported as ok.
					if ( a.getPrincipal() instanceof KrestUser ) {
						KrestUser authUser = (KrestUser)a.getPrincipal();
						sysUser.setUserId(authUser.getUserId());
						String token = tokenManager.addTokenHeader(a, request, response);
						sysUser.setToken(token);
						for ( GrantedAuthority role : authUser.getAuthorities() ) {
							// Each granted authority's string is copied into the returned user's
							// role list.
							sysUser.getRoles().add(role.getAuthority());
						}
					}
				
					result.setResult(sysUser);
					ResultUtils.ok(result);

				} else {
					ResultUtils.unauthorized(result);
				}

			} catch (AuthenticationException ex) {
				logger.warn("Could not authenticate. " + ex);
				ResultUtils.unauthorized(result);
			}
		} else {
			ResultUtils.bad_request(result);
		}
		return result;
	}
	
	
	
	/**
	 * Logout from the service.
	 * 
	 * @return Result object of the logout
	 * @throws IOException
	 */
	@DELETE
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Result<SystemUser> logout() throws IOException {

		Result<SystemUser> result = new Result<SystemUser>();

		
		// Requires an authentication in the security context. When it is marked authenticated, it
		// is flagged false and cleared before the token is removed.
		if (SecurityContextHolder.getContext().getAuthentication().isAuthenticated())
		{
			SecurityContextHolder.getContext().getAuthentication().setAuthenticated(false);
			SecurityContextHolder.getContext().setAuthentication(null);
			tokenManager.removeToken(request);	
		}
		ResultUtils.ok(result);
		System.out.println(request.getHeader("Authorization"));
		// The HTTP session is invalidated on every call, whether or not an authenticated user was
		// found.
		request.getSession().invalidate();
		System.out.println(request.getAuthType());
		
		// Sends an empty Authorization header back to the client.
		response.setHeader("Authorization", "");
		
		
		
		
		return result;
	}
	
	@GET
	@Path("/ping")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<Date> ping() {

		logger.error("here?");
		
		Result<Date> result = new Result<Date>();
		
		result.setResult(Calendar.getInstance().getTime());
		
		// Runs a user lookup through the DAO; its result is not used.
		daoUser.findByUsername("cheese");
		
		ResultUtils.ok(result);
		
		return result;
	}
	
	@GET
	@Path("/find")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<Date> find() {

		logger.error("here?");
		
		// The session must be initialized with glamConfig before KeyholderService uses it. The
		// finally block closes it whatever the outcome.
		GlamSession s = new GlamSession();
		
		logger.error("URL: " + glamConfig.getUrl() + " Username: " + glamConfig.getUserName());
		
		s.initialize(glamConfig);
		
		KeyholderService ks = new KeyholderService(s);
		
		try {
			List<Keyholder> keyholders = ks.findKeyholderByContact("keyholder", "0825550100");
			
			if ( keyholders != null ) {
				for ( Keyholder keyholder : keyholders ) {
					logger.error("Found: " + keyholder.getFirstName());
				}
			}
		} catch (UniformInterfaceException ex ) {
			
			
			// A UniformInterfaceException carries the HTTP response the remote call got. Only its
			// status is printed, and the endpoint still returns ok.
			System.out.println("NOT ALLOWED: " + ex.getResponse().getStatus());
			
		} catch (IOException ex) {
			java.util.logging.Logger.getLogger(LoginService.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			s.close();
		}
		
		// The result is the current time, whether or not the lookup succeeded.
		Result<Date> result = new Result<Date>();
		
		result.setResult(Calendar.getInstance().getTime());
		
		ResultUtils.ok(result);
		
		return result;
	}

	
}
