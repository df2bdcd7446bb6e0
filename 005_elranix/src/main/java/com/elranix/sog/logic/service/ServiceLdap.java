/*
 * Exposes LDAP administration as REST endpoints under /ldap, each restricted to the
 * GLAM_USER_ADMIN role. Stored settings and role mappings are read and written through DAOs built
 * per call from the injected SessionFactory. The connectivity endpoints load the stored settings,
 * open a connection through LdapAuthenticationProvider, bind as the configured search user and
 * search from there. testLogin also binds as the found user and resolves that user's roles either
 * from the user service or from LDAP group entries matched against the stored mappings. Every
 * endpoint returns a Result or ServiceResult whose status is set by ResultUtils.ok or
 * ResultUtils.not_acceptable.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.LdapSettings;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.manager.dbo.GlamSystemLdap;
import com.elranix.krest.manager.dbo.GlamSystemLdapRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.LdapLoginTest;
import com.elranix.sog.logic.api.LdapUser;
import com.elranix.sog.logic.converter.ConverterLdap;
import com.elranix.sog.logic.dao.DaoLdapRoleSettings;
import com.elranix.sog.logic.dao.DaoLdapSettings;
import com.elranix.sog.logic.validation.ValidatorLdap;
import com.elranix.spring.ldap.DaoLdapSecuritySettings;
import com.elranix.spring.ldap.LdapAuthenticationProvider;
import com.elranix.spring.security.KrestUserService;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.EntryCursorImpl;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.stereotype.Component;

/**
 * REST API, web service to handle LDAP settings, role mappings and users
 */
@Component
@Path("/ldap")
public class ServiceLdap {
	private static final Logger logger = LogManager.getLogger(ServiceLdap.class);
	
	/**
	 * Shared by every DAO the endpoints create; each call builds its own DAO around it.
	 */
	@InjectParam
	SessionFactory sessionFactory;

	/**
	 * Selects where testLogin takes roles from: only an explicit false uses the user service,
	 * while null or true runs the LDAP group search.
	 */
	@InjectParam(value="useLdapRoles")
	Boolean useLdapRoles;
	
	@InjectParam(value="krestUserService")
	KrestUserService krestUserService;
	
	/**
	 * Used by test and testLogin; getUsers and addFromldap create their own
	 * LdapAuthenticationProvider instead of using this one.
	 */
	@InjectParam(value="ldapAuthenticator")
	LdapAuthenticationProvider ldapAuthenticator;
	

	/**
	 * JSON shape for one stored role mapping, filled from GlamSystemLdapRole on read; on update,
	 * id picks the stored row and a null roleDN or includeBase leaves that column unchanged.
	 */
	private final static class LdapRoleSettings {
	    /**
	     * Primary key of the GlamSystemLdapRole row this mapping mirrors.
	     */
	    private Integer id;
	    /**
	     * GLAM role DB value
	     */
		private String glamRole;
		
		/**
		 * Role display name. Taken from GLAM
		 */
		private String displayName;
		
		/**
		 * Distinguished name for the ldap to hold the role member information
		 */
		private String roleDN;
		
		/**
		 * Whether when doing a search in ldap, to include roleDN to the search
		 * base
		 */
		private Boolean includeBase;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getGlamRole() {
			return glamRole;
		}

		public void setGlamRole(String glamRole) {
			this.glamRole = glamRole;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public String getRoleDN() {
			return roleDN;
		}

		public void setRoleDN(String roleDN) {
			this.roleDN = roleDN;
		}

		public Boolean getIncludeBase() {
			return includeBase;
		}

		public void setIncludeBase(Boolean includeBase) {
			this.includeBase = includeBase;
		}

	}
	
	/**
	 * Returns the single stored settings record from the DAO, wrapped with OK status.
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@GET
	@Path("/settings")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<ConverterLdap.ExtendedLdapSettings> all(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset) {

		Result<ConverterLdap.ExtendedLdapSettings> result = new Result<>();
		
		DaoLdapSettings daoLdap = new DaoLdapSettings(sessionFactory);

		ConverterLdap.ExtendedLdapSettings detail = daoLdap.getLdapSettings();
		result.setResult(detail);
		ResultUtils.ok(result);

		return result;
	}

	
	/**
	 * Validates the submitted settings first and persists them through createUpdate only when the
	 * validator reports no errors; otherwise the validation errors are copied into the service
	 * result and the status is set to not acceptable.
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@PUT
	@Path("/settings")
	@Produces(MediaType.APPLICATION_JSON)  
	public ServiceResult<ConverterLdap.ExtendedLdapSettings, ServiceErrorList> update(ConverterLdap.ExtendedLdapSettings ldapSettings) {
		ServiceResult<ConverterLdap.ExtendedLdapSettings, ServiceErrorList> result = new ServiceResult<>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		ValidationErrorList vErrors = ValidatorLdap.validateUpdate(ldapSettings);
		if ( vErrors.getValidationErrorList().isEmpty() ) {
			DaoLdapSettings daoLdap = new DaoLdapSettings(sessionFactory);
			ConverterLdap.ExtendedLdapSettings updatedLdapSettings = daoLdap.createUpdate(ldapSettings);
					
			if (errors.isEmpty()) {
				result.setResult( updatedLdapSettings );
				ResultUtils.ok(result);
			} else {
				ResultUtils.not_acceptable(result);
			}
		} else {
			// Validation errors go into the same list that the caller reads from the service
			// result.
			errors.addAll(vErrors.getValidationErrorList());
			ResultUtils.not_acceptable(result);
		}
		return result;
	}

	
	/**
	 * Copies each stored role mapping into an LdapRoleSettings, taking the display name from the
	 * GLAM role.
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@GET
	@Path("/settings/roles")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<List<LdapRoleSettings>> getRoleSettings() {

		Result<List<LdapRoleSettings>> result = new Result<>();
		
		// The list is attached before it is filled, so a null list from the DAO still yields an
		// empty list with OK status.
		List<LdapRoleSettings> empty = new ArrayList<>(); 
		result.setResult(empty);
		
		DaoLdapSettings daoLdap = new DaoLdapSettings(sessionFactory);
		List<GlamSystemLdapRole> glamLdapRoles = daoLdap.getLDAPRoles();
		if ( glamLdapRoles != null ) {
			
			for (GlamSystemLdapRole glamLdapRole : glamLdapRoles) {
				LdapRoleSettings ldapRole = new LdapRoleSettings();
				ldapRole.setId(glamLdapRole.getId());
				ldapRole.setGlamRole(glamLdapRole.getGlamRole());
				ldapRole.setDisplayName(glamLdapRole.getGlamDisplayName());
				ldapRole.setRoleDN(glamLdapRole.getRoleDN());
				ldapRole.setIncludeBase(glamLdapRole.getIncludeBaseDN());
				
				empty.add( ldapRole );
			}
		}
		
		ResultUtils.ok(result);

		return result;
	}
	
	
	
	/**
	 * Applies partial updates to existing role mappings matched by id; new mappings are never
	 * created here.
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@PUT
	@Path("/settings/roles")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<List<LdapRoleSettings>> updateRoleSettings(List<LdapRoleSettings> updatedRoles) {
		Result<List<LdapRoleSettings>> result = new Result<>();
		
		List<LdapRoleSettings> empty = new ArrayList<>(); 
		result.setResult(empty);
		
		DaoLdapRoleSettings daoLdapRoles = new DaoLdapRoleSettings(sessionFactory);
		
		if ( updatedRoles != null ) {
			for (LdapRoleSettings ldapRoleSetting : updatedRoles) {
				// An id with no stored row yields null and that entry is skipped without any
				// error.
				GlamSystemLdapRole glamLdapRole = daoLdapRoles.findBy(GlamSystemLdapRole.class, Expression.eq("id", ldapRoleSetting.id));
				if ( glamLdapRole != null ) {
					
					// Tracks whether either field was supplied, so a row is written only when
					// something changed.
					boolean update = false;
					
					if ( ldapRoleSetting.getRoleDN() != null ) {
						update = true;
						glamLdapRole.setRoleDN(ldapRoleSetting.getRoleDN());
					}
					if ( ldapRoleSetting.getIncludeBase() != null ) {
						update = true;
						glamLdapRole.setIncludeBaseDN(ldapRoleSetting.getIncludeBase());
					}
					
					
					if (update) {
						daoLdapRoles.update(glamLdapRole);
					}
				}
				
			}
		}
		
		// The response is always an empty list with OK status, however many rows were updated.
		ResultUtils.ok(result);

		return result;
	}
	
	
	/**
	 * Checks the stored service account by binding and unbinding with it, without searching
	 * anything.
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@PUT
	@Path("/test")
	@Produces(MediaType.APPLICATION_JSON)  
	public ServiceResult<LdapSettings, ServiceErrorList> test() {

		ServiceResult<LdapSettings, ServiceErrorList> result = new ServiceResult<>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);

		// Load settings and try to bind with them
		DaoLdapSecuritySettings daoLdapSettings = new DaoLdapSecuritySettings(sessionFactory);
		GlamSystemLdap sogLdapSettings = daoLdapSettings.getLdapSettings();
		// Without stored settings there is nothing to bind with, so the call ends early with an
		// entity-not-found error.
		if (sogLdapSettings == null) {
			logger.warn("No LDAP settings defined.");
			errors.add( new EntityNotFoundError("ldap") );
			ResultUtils.not_acceptable(result);
			return result;
		}
		// Set before the bind, so the caller sees the converted settings whether or not the bind
		// succeeds.
		result.setResult(ConverterLdap.toApiSettings(sogLdapSettings));
		
		LdapConnectionConfig ldapConfig = new LdapConnectionConfig();
		ldapConfig.setLdapHost(sogLdapSettings.getLdapServer());
		ldapConfig.setLdapPort(sogLdapSettings.getLdapServerPort());
		if ( GeneralUtils.isNotNullOrEmpty( sogLdapSettings.getLdapProtocol() ) ) {
			ldapConfig.setEnabledProtocols(new String[] { sogLdapSettings.getLdapProtocol() });
		}

		
		// The connection is created from the stored settings by the injected provider.
		LdapConnection ldapConnection = ldapAuthenticator.setupConnection(sogLdapSettings);
		try {
			System.out.println("User DN: " + sogLdapSettings.getLdapServerDn() );
			ldapConnection.bind( sogLdapSettings.getLdapServerDn(), sogLdapSettings.getLdapServerPassword() );
			// After a successful bind the session is unbound and closed; a failure while closing
			// is only printed and the status stays OK.
			ldapConnection.unBind();
			try {
				ldapConnection.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}			
			
			ResultUtils.ok(result);
		} catch (LdapException ex) {
			logger.error("General ldap error when testing connection. " + ex.getMessage());
			ex.printStackTrace();
			errors.add( new InternalServerError("Error connecting", "AD_ERROR") );
			ResultUtils.not_acceptable(result);
		}
		
		return result;
	}


	
	/**
	 * Simulates a login: search for the user as the service account, bind as each found entry with
	 * the supplied password, then resolve roles and return the built user with them.
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@PUT
	@Path("/test/login")
	@Produces(MediaType.APPLICATION_JSON)  
	public ServiceResult<SogSystemUser, ServiceErrorList> testLogin( LdapLoginTest loginTest ) {

		ServiceResult<SogSystemUser, ServiceErrorList> result = new ServiceResult<>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);

		DaoLdapSecuritySettings daoLdapSettings = new DaoLdapSecuritySettings(sessionFactory);
		GlamSystemLdap ldapSettings = daoLdapSettings.getLdapSettings();
		if (ldapSettings != null) {

			// This service-account connection serves both the user search and, later, the role
			// search.
			LdapConnection systemLdapConenction = ldapAuthenticator.setupConnection(ldapSettings);
			
			// Search
			ldapAuthenticator.buildSearchDN(ldapSettings);
			try {
				// Connect with the search user
				systemLdapConenction.bind(ldapSettings.getLdapServerDn(), ldapSettings.getLdapServerPassword());

				// Uses the provider's custom filter built from the submitted username.
				SearchRequest filterRequest = ldapAuthenticator.buildUserSearchRequestCustomFilter(loginTest.getUsername(), ldapSettings);
				EntryCursorImpl entryCursor = new EntryCursorImpl(systemLdapConenction.search(filterRequest));

				try {
					boolean entriesFound = false;
					// For each entry with a DN a separate connection tries the user's password; a
					// bind that succeeds and resolves roles returns at once, and a failed bind
					// adds AD_USER_LOGIN_FAILED before the loop moves to the next entry.
					while (entryCursor.next()) {
						Entry entry = entryCursor.get();
						Dn dnAttribute = entry.getDn();
						if (dnAttribute == null) {
							logger.warn("'dn' attribute was null");
						} else {
							entriesFound = true;
							String userDn = dnAttribute.toString();
							if (logger.isDebugEnabled()) {
								logger.debug("User CN: " + userDn);
							}
							
							
							
							// Able to get dn.
							// See if we can login
							
							LdapConnection testUserCredentials = ldapAuthenticator.setupConnection(ldapSettings);
							
							try {
								// Binding with the entry's DN and the supplied password is the
								// actual credential check; a wrong password surfaces as an
								// LdapException.
								testUserCredentials.bind(dnAttribute, loginTest.getPassword() );
								if ( logger.isDebugEnabled() ) {
									logger.debug("User authentication worked!");
								}
								testUserCredentials.unBind();
							
								// The user object is built from the LDAP entry itself, not from
								// the login request.
								SogSystemUser glamUser = ldapAuthenticator.createUser(entry, ldapSettings);
								List<GrantedAuthority> userRoles = new ArrayList<>();
								
								if (logger.isDebugEnabled()) {
									logger.debug("Handle login request. ID: |" + loginTest.getUsername() + "| Firstname: |" + glamUser.getFirstName() + "|, Lastname: |" + glamUser.getLastName() + "|. UID=" + glamUser.getUserName());
								}
								List<UserAppRole> glamRoleList = new ArrayList<UserAppRole>();
								// With useLdapRoles false, roles come from the user service by
								// username; if it returns null or none, nothing returns here, the
								// loop continues, and the call can end with OK status but no
								// result set.
								if ( useLdapRoles!= null && useLdapRoles==false) {
									// Find user and app roles
									List<GrantedAuthority> userAppRoles = krestUserService.findUserApplicationRolesByUsername(loginTest.getUsername());
									if ( userAppRoles != null && !userAppRoles.isEmpty() ) {
										Iterator<GrantedAuthority> it = userAppRoles.iterator();
										while (it.hasNext()) {
											GrantedAuthority glamRole = it.next();
											UserAppRole appRole = new UserAppRole();
											appRole.setRole(glamRole.getAuthority());
											glamRoleList.add(appRole);
										}
										glamUser.setUserAppRole(glamRoleList);
										result.setResult(glamUser);
										ResultUtils.ok(result);
										// Returning here still runs the finally below, which
										// closes the test connection.
										return result;
									}

								} else {
									// The role search runs on the service-account connection,
									// since the user's own connection has already been unbound.
									SearchRequest roleSearchRequest = ldapAuthenticator.buildRoleSearch(ldapSettings, glamUser.getUserName(), userDn);
									// An LdapException while starting this search is caught by the
									// outer catch and so is reported as failed credentials.
									EntryCursorImpl roleEntryCursor = new EntryCursorImpl(systemLdapConenction.search(roleSearchRequest));

									try {
										
										// Mappings are loaded once per matched user entry and
										// checked against every group entry.
										List<GlamSystemLdapRole> ldapGlamRoles = daoLdapSettings.getLdapRoles();
										
										while (roleEntryCursor.next()) {
											Entry roleEntry = roleEntryCursor.get();
											Dn roleDN = roleEntry.getDn();
											if (roleDN == null) {
												logger.warn("'dn' attribute was null");
											} else {
												// User has this role
												String roleString = roleDN.toString();
												if (logger.isDebugEnabled()) {
													logger.debug("Role CN: " + roleString);
												}
												// The group's cn is used only for mappings whose
												// includeBaseDN is not true.
												String roleName = ldapAuthenticator.getStringAttribute(roleEntry, "cn", ldapSettings.getLdapRoleDn());
												for (GlamSystemLdapRole glamLdapRole : ldapGlamRoles) {
													// With includeBaseDN true the full group DN must
													// equal the stored roleDN; otherwise the group's cn
													// must equal it. For group
													// cn=admins,ou=groups,dc=ex, a mapping with roleDN
													// "admins" matches only without includeBaseDN, and
													// one with roleDN "cn=admins,ou=groups,dc=ex" only
													// with it.
													if ( glamLdapRole.getIncludeBaseDN() != null && glamLdapRole.getIncludeBaseDN() == true ) {
														// Match the full role dn
														if( StringUtils.equals(roleString, glamLdapRole.getRoleDN()) ) {
															if (logger.isDebugEnabled()) {
																logger.debug("Full role DN: " + roleString + " matched to " + glamLdapRole.getGlamRole() );
															}
															userRoles.add( new GrantedAuthorityImpl(glamLdapRole.getGlamRole()) );
														}
													} else {
														// Match the role name
														if( StringUtils.equals(roleName, glamLdapRole.getRoleDN()) ) {
															if (logger.isDebugEnabled()) {
																logger.debug("Role name: " + roleName + " matched to " + glamLdapRole.getGlamRole() );
															}
															// Roles are not de-duplicated: two groups mapped to
															// the same GLAM role add it twice.
															userRoles.add( new GrantedAuthorityImpl(glamLdapRole.getGlamRole()) );
														}
													}
												}
											}
										}
										// Roles from ldap gathered and matched.
										// Convert them to application roles

										for (GrantedAuthority grantedAuth : userRoles) {
											// Each matched authority becomes one UserAppRole on
											// the returned user, in match order.
											UserAppRole appRole = new UserAppRole();
											appRole.setRole(grantedAuth.getAuthority());
											glamRoleList.add(appRole);
										}
										glamUser.setUserAppRole(glamRoleList);
										result.setResult(glamUser);
										ResultUtils.ok(result);
										return result;

									} catch (LdapException ex) {
										// A failure while reading role entries is only logged; no
										// error is added and the loop continues with the next
										// entry.
										logger.error("Could not retrieve user roles for [" + userDn + "]");
										ex.printStackTrace();
									}
								}
								
							} catch (LdapException ex) {
								// A failure to bind or unbind as the user, or to start the role
								// search, is reported as failed credentials.
								errors.add( new InternalServerError("Cannot log in with provided credentials", "AD_USER_LOGIN_FAILED") );
								logger.error("Could not log in with account: " + ex);
								// Credentials failed
							} finally {
								// Runs on every path out of the credential check, including the
								// early returns above.
								try {
									testUserCredentials.close();
								} catch (IOException ex) {
									logger.error("Could not close test credentials: " + ex);
								}
							}
							
						}
					}
					
					// Set only when no returned entry had a DN, including when the search returned
					// nothing.
					if ( entriesFound == false ) {
						logger.warn("No entries found for: " + loginTest.getUsername());
						errors.add( new InternalServerError("Cannot log in with provided credentials.", "AD_NO_ENTRIES") );					
					}
				} catch (CursorException ex) {
					logger.error("Cursor exception: " + ex);
					errors.add( new InternalServerError("Could not retrieve active directory information.", "AD_NOT_RETRIEVE") );
				}

				// Reached only when no role resolution returned early.
				systemLdapConenction.unBind(); // unbind the search user
				
			} catch (LdapException ex) {
				// A failure to bind as the service account, or to start the user search, ends up
				// here as AD_ERROR.
				logger.error("System bind exception: " + ex);
				errors.add( new InternalServerError("Could not connect to active directory server.", "AD_ERROR") );
			}

		} else {
			logger.warn("No LDAP settings defined.");
			errors.add( new EntityNotFoundError("ldap") );
		}

		// Status is OK only when no step above added an error; successful logins have already
		// returned.
		if ( errors.isEmpty() ) {
			ResultUtils.ok(result);
		} else {
			ResultUtils.not_acceptable(result);
		}
		
		return result;
	}


	/**
	 * Returns LDAP users
	 * @param limit Size of the entries to return
	 * @param offset Offset into the entries
	 * @param username Login name to search for
	 * @return page of LDAP users
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@GET
	@Path("/users")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<LdapUser>> getUsers(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("") @QueryParam("loginName") String username ) {

		// The result wrapper is built before any LDAP work so it can be returned on every path.
		Result<PaginationList<LdapUser>> result = new Result<>();
		
		// Prepare initial result set. In case connection fails, an empty set is returned
		PaginationList<LdapUser> list = new PaginationList<>();
		result.setResult(list);
		// OK is set up front, so a failed bind or search still answers OK with an empty page and
		// no error.
		ResultUtils.ok(result);
		
		DaoLdapSecuritySettings daoLdapSettings = new DaoLdapSecuritySettings(sessionFactory);
		GlamSystemLdap ldapSettings = daoLdapSettings.getLdapSettings();
		if (ldapSettings != null) {

			int totalRowCount = 0;
			// A fresh provider is created here instead of using the injected one.
			LdapAuthenticationProvider ldapAuth = new LdapAuthenticationProvider();
			LdapConnection systemLdapConenction = ldapAuth.setupConnection(ldapSettings);
			
			// Search
			ldapAuth.buildSearchDN(ldapSettings);
			try {
				// Connect with the search user
				systemLdapConenction.bind(ldapSettings.getLdapServerDn(), ldapSettings.getLdapServerPassword());

				// The loginName query parameter defaults to an empty string, which is passed to
				// the provider unchanged.
				SearchRequest filterRequest = ldapAuth.buildUserSearchRequest(username, ldapSettings);
				EntryCursorImpl entryCursor = new EntryCursorImpl(systemLdapConenction.search(filterRequest));

				try {
					// Counts only the entries skipped so far and stops growing once it reaches
					// offset. With offset 2, limit 1 and entries A, B, C, D: A and B are skipped,
					// C is returned, D is counted but not returned, and the total is 4.
					int rowCount = 0;
					while (entryCursor.next()) {
						Entry entry = entryCursor.get();
						Dn dnAttribute = entry.getDn();
						if (dnAttribute == null) {
							logger.warn("'dn' attribute was null");
						} else {
							// Counts every entry with a DN, whether skipped, returned or beyond
							// the limit, so the whole result set is walked.
							totalRowCount++;

							if (rowCount >= offset) {
								if (list.getList().size() < limit) {
									String userDn = dnAttribute.toString();
									if (logger.isDebugEnabled()) {
										logger.debug("User CN: " + userDn);
									}
									LdapUser ldapUser = new LdapUser();
									ldapUser.setDn(userDn);
									list.getList().add(ldapUser);
									// Attribute names come from the stored settings; a missing
									// attribute leaves that field unset, and getString takes a
									// single value.
									Attribute attrLoginId = entry.get(ldapSettings.getLdapAttrUserId());
									if (attrLoginId != null) {
										ldapUser.setLoginId(attrLoginId.getString());
									}
									
									Attribute attrName = entry.get(ldapSettings.getLdapAttrUserName());
									if (attrName != null ) {
										ldapUser.setCn(attrName.getString());
									}
									
									Attribute attrMail = entry.get(ldapSettings.getLdapAttrUserMail());
									if (attrMail != null) {
										ldapUser.setMail(attrMail.getString());
									}
									
									Attribute attrSurname = entry.get(ldapSettings.getLdapAttrUserLastName());
									if (attrSurname != null) {
										// The surname attribute fills both the sn and lastName
										// fields.
										ldapUser.setSn(attrSurname.getString());
										ldapUser.setLastName(attrSurname.getString());
									}
									
									Attribute attrFirstname = entry.get(ldapSettings.getLdapAttrUserFirstName());
									if (attrFirstname != null) {
										ldapUser.setFirstName(attrFirstname.getString());
									}
									
								}
								

							} else {
								rowCount++;
							}
						}
					}
				} catch (CursorException ex) {
					logger.error("Cursor exception: " + ex);
				}

				systemLdapConenction.unBind(); // unbind the search user
				
			} catch (LdapException ex) {
				logger.error("System bind exception: " + ex);
			} finally {
				try {
					// The close runs on success and on bind failure alike.
					systemLdapConenction.close();
				} catch (IOException ex) {
					logger.error("Connection close exception: " + ex);
				}
			}

			if (logger.isDebugEnabled() ) {
				logger.debug("Offset: " + offset + " row count: " + list.getList().size() + " total: " + totalRowCount );

			}
			// Paging metadata is set only when settings exist; the row count field receives the
			// requested limit.
			result.getResult().setQueryOffset(offset);
			result.getResult().setQueryRowCount(limit);
			result.getResult().setTotRowCount(totalRowCount);
			
		}

		return result;
	}



	/**
	 * Adds users from ldap
	 * @param userType User type
	 * @param users LDAP users to add
	 * @return the users that were added
	 */
	@RolesAllowed({ "GLAM_USER_ADMIN" })
	@PUT
	@Path("/users")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<List<LdapUser>, ServiceErrorList> addFromldap(@DefaultValue("") @QueryParam("userType") String userType,  List<LdapUser> users ) {

		// Each submitted user is searched again by login id, and every matched entry with a DN is
		// passed to the DAO to create a local user.
		ServiceResult<List<LdapUser>, ServiceErrorList> result = new ServiceResult<>();
		List<LdapUser> addedUsers = new ArrayList<>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		// The list is attached early; the final status depends only on whether any user was added,
		// so a partly successful run is OK while still carrying its errors.
		result.setResult(addedUsers);
		
		DaoLdapSecuritySettings daoLdapSettings = new DaoLdapSecuritySettings(sessionFactory);
		LdapAuthenticationProvider ldapAuth = new LdapAuthenticationProvider();
		GlamSystemLdap ldapSettings = daoLdapSettings.getLdapSettings();
		if (ldapSettings == null) {
			logger.warn("No LDAP settings defined.");
			errors.add( new EntityNotFoundError("ldap") );			
		} else {

			LdapConnection systemLdapConenction = ldapAuth.setupConnection(ldapSettings);
			
			// Search
			ldapAuth.buildSearchDN(ldapSettings);
			try {
				// Connect with the search user
				systemLdapConenction.bind(ldapSettings.getLdapServerDn(), ldapSettings.getLdapServerPassword());

				for (LdapUser ldapUser : users) {
					// Entries without a login id are skipped with a warning and add no error.
					if (GeneralUtils.isNullOrEmpty( ldapUser.getLoginId() )) {
						logger.warn("User login id invalid or not specified. Skipping over : " + ldapUser.getDn());
					} else {
						
						System.out.println("ldap user login: " + ldapUser.getLoginId() );
						// The search uses the login id, not the submitted DN.
						SearchRequest filterRequest = ldapAuth.buildUserSearchRequest(ldapUser.getLoginId(), ldapSettings );
						EntryCursorImpl entryCursor = new EntryCursorImpl(systemLdapConenction.search(filterRequest));

						try {
							boolean entriesFound = false;
							while (entryCursor.next()) {
								Entry entry = entryCursor.get();
								Dn dnAttribute = entry.getDn();
								if (dnAttribute == null) {
									logger.warn("'dn' attribute was null");
								} else {
									entriesFound = true;
									String userDn = dnAttribute.toString();
									if (logger.isDebugEnabled()) {
										logger.debug("User CN: " + userDn);
									}

									// TODO: Check if the user already exists and skip
									// it if so
									
									DaoLdapSettings dao = new DaoLdapSettings(sessionFactory);
									
									// The DAO receives the shared error list to record its own
									// problems; a null return means this entry produced no user.
									KrfUser glamSysUser = dao.addUser( ldapUser.getLoginId(), entry, ldapSettings, errors );
									if (glamSysUser != null) {
										// The submitted LdapUser is recorded, not the directory
										// entry, so a search that matches several entries adds the
										// same object more than once.
										addedUsers.add(ldapUser);
									}
									
								}
							}
						} catch (CursorException ex) {
							logger.error("Cursor exception: " + ex);
							// A cursor failure is recorded for this user and processing moves on
							// to the next one.
							errors.add( new InternalServerError("Could not retrieve active directory information.", "AD_NOT_RETRIEVE") );
						}

					}
					
				}
				systemLdapConenction.unBind(); // unbind the search user

			} catch (LdapException ex) {
				// An LdapException from a search inside the loop also lands here, so the remaining
				// users are not processed.
				logger.error("System bind exception: " + ex);
				errors.add( new InternalServerError("Could not connect to active directory server.", "AD_ERROR") );
			}

		}

		
		// No added user gives not-acceptable status, including when the settings are missing or
		// the bind failed.
		if ( addedUsers.isEmpty() ) {
			ResultUtils.not_acceptable(result);
		} else {
			ResultUtils.ok(result);
		}
			
		return result;
	}

	
	
}
