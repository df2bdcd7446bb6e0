/*
 * Exposes SAML single sign-on endpoints under /saml, keyed by a provider abbreviation in the path,
 * and hands all the protocol work to SSOSamlService. The endpoints are: start login (GET), receive
 * the login response (POST) and receive the logout response (POST). Each endpoint turns the
 * service's outcome into an HTTP reply, either a 303 See Other redirect to a URI the service
 * returns or a server error. Login start differs on failure: it redirects to an error URI from
 * redirectError instead of returning an error status.
 */
package com.elranix.glam.service;

import com.elranix.glam.service.sso.SSOSamlService;
import com.elranix.glam.service.sso.SamlException;
import com.elranix.krest.base.Result;
import com.elranix.spring.security.ITokenManager;
import com.elranix.spring.security.KrestUserService;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.stereotype.Component;

@Component
@Path("/saml")
public class SAMLService {
	private static final Logger logger = Logger.getLogger(SAMLService.class);
	@InjectParam("org.springframework.security.authenticationManager")
	AuthenticationManager authenticationManager;
	@InjectParam
	SessionFactory sessionFactory;
	@InjectParam
	KrestUserService userDetailsService;
	@InjectParam
	ITokenManager tokenManager;
	@Context
	SecurityContext security;
	@Context
	HttpServletRequest request;
	@Context
	HttpContext ctx;
	@Context
	HttpServletResponse response;

	/**
	 * Bound by the bean name "sas". This is the session authentication strategy passed to
	 * handleLoginResponse when a login completes.
	 */
	@InjectParam("sas")
	SessionAuthenticationStrategy sas;

	/**
	 * Both this and userDetailsService are KrestUserService. This one is bound by the bean name
	 * "krestUserService", the other by type, and handleLoginResponse receives both.
	 */
	@InjectParam("krestUserService")
	KrestUserService userService;
	@InjectParam
	SSOSamlService samlService;

	// Starts the SAML login with the given provider; on failure redirects to the error page
	@GET
	@Path("/{abbreviation}/login")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response saml(
			@PathParam("abbreviation") String provider,
			@DefaultValue("") @QueryParam("client") String client)
			throws IOException {
		Result result = new Result();

		// Both catch branches do the same thing. They log the exception and redirect with a 303 to
		// the URI from redirectError, built from the provider, the exception message and client.
		// Client is the empty string when the query parameter is absent.
		try {
			samlService.login(provider, client);
		} catch (SamlException ex) {
			logger.error(ex);
			return Response.seeOther(
					samlService.redirectError(provider, ex.getMessage(), client))
					.build();
		} catch (Exception ex) {
			logger.error(ex);
			return Response.seeOther(
					samlService.redirectError(provider, ex.getMessage(), client))
					.build();
		}
		// Reached only when login returns without throwing, giving an empty 200 reply.
		return Response.ok().build();
	}

	// This is the response to login
	@POST
	@Path("/{abbreviation}/login/response")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response samlResponse(@PathParam("abbreviation") String provider)
			throws IOException {

		try {
			// The service receives the injected user services, the session strategy, the security
			// context and the token manager. It returns the URI the browser is redirected to.
			URI responseURI = samlService.handleLoginResponse(provider,
					userDetailsService, userService, sas, security,
					tokenManager);
			// A null URI counts as a failed login and yields a 500 instead of a redirect.
			if (responseURI == null) {
				System.out.println("build error response");
				return Response.serverError().build();
			}

			return Response.seeOther(responseURI).build();

		} catch (SamlException ex) {
			// Only SamlException is caught here. Any other exception propagates to Jersey.
			logger.error(ex);
			return Response.serverError().build();
		}

	}
	
	/**
	 * On success, replies with a 303 redirect to the URI from handleLogoutResponse. Any exception
	 * is logged, control falls through to the final return, and the reply is a 500.
	 */
	@POST
	@Path("/{abbreviation}/logout/response")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response samlLogoutResponse(@PathParam("abbreviation") String provider) throws IOException{
		Result result = new Result();
		System.out.println("logout response being called");
		
		try{
			URI logoutResponseURI = samlService.handleLogoutResponse(provider);
			return Response.seeOther(logoutResponseURI).build();
		} catch(SamlException ex){
			logger.error(ex);
		} catch(Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}
		return Response.serverError().build();
	}

}
