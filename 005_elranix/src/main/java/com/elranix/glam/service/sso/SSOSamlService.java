/*
 * Runs SAML single sign-on and single logout against configured identity providers through the
 * OneLogin toolkit. Each public entry point repeats the same setup: validateProvider checks the
 * name against SSOConfig, loadKeystore opens the signing keystore, the provider's database
 * settings are fetched, and createAuth merges the provider's properties file with those settings
 * into an Auth bound to the injected request and response. After a login response is accepted, a
 * user is built from assertion attributes, created or found locally, given roles from the
 * assertion mapping or from local records, then placed in the Spring security context and the HTTP
 * session. The caller gets back a URI carrying a Base64 JSON fragment. The NameID details stored
 * in the session at login are what logout later reads back.
 */
package com.elranix.glam.service.sso;

import com.google.common.base.Objects;
import com.elranix.glam.api.sso.ISSOEnums;
import com.elranix.glam.api.sso.SSOProvider;
import com.elranix.glam.api.sso.SSOProviderRole;
import com.elranix.glam.config.KeystoreConfig;
import com.elranix.glam.config.SSOConfig;
import com.elranix.glam.config.SamlConfig;
import com.elranix.glam.dao.SystemUserDao;
import com.elranix.glam.dao.sso.DaoSSOProviderRole;
import com.elranix.glam.dao.sso.DaoSSOProviderSetting;
import com.elranix.glam.dbo.sso.GlamSSOProviderSetting;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.UserAppRole;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.spring.ldap.IUserHandler;
import com.elranix.spring.security.ITokenManager;
import com.elranix.spring.security.KrestUser;
import com.elranix.spring.security.KrestUserService;
import com.elranix.spring.security.saml.KeystoreUtils;
import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.model.KeyStoreSettings;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.sun.jersey.api.core.InjectParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.stereotype.Service;

/**
 *
 * This class spawned the login process.
 * All the configs are loaded and then the auth class is invoked to initialize the login.
 */


@Service
public class SSOSamlService {

	private static final Logger  logger = Logger.getLogger(SSOSamlService.class);
	/**
	 * Provider type passed with the provider name to every DaoSSOProviderSetting.getForProvider
	 * lookup in this class.
	 */
	private static final String  SSO_PROVIDER = "saml";

	/**
	 * Classpath resource name that loadKeystore falls back to when the keystore config names no
	 * file.
	 */
	private static final String DEFAULT_KEYSTORE_FILE = "keystore.jks";

	/**
	 * Filled per request by the JAX-RS container; createAuth hands this request and response to
	 * each Auth, so redirects and response parsing act on the current call.
	 */
	@Context
	HttpServletRequest request;

	@Context
	HttpServletResponse response;

	/**
	 * Every DAO in this class is created fresh over this factory on each call rather than held as
	 * a field.
	 */
	@InjectParam("sessionFactory")
    SessionFactory sessionFactory;

	//Keystore details
	final String alias = "glam";
	final String pwd = "password";
	final String oneloginConfigFile = "onelogin.saml.properties";
	final String keystoreFile = "/home/jdoe/projects/saml/assetservice/src/main/resources/keystore.jks";
	final String keystoreType = "JKS";
	//use saml roles or use Glam roles
	boolean useSAMLRoles = true;
	/**
	 * Lookup from SAML role names to GLAM role names, wrapped unmodifiable in the static block
	 * below.
	 */
	private static final Map<String,String> roleMappings;

    /**
     * Called only on the SAML-roles path of handleLoginResponse, with the user and the roles
     * resolved from the assertion; a null handler is skipped there.
     */
    @InjectParam("accountSyncHandler")
    IUserHandler userHandler;

	/**
	 * Source of the per-provider SamlConfig map that validateProvider checks names against.
	 */
	@InjectParam("ssoConfig")
	SSOConfig ssoConfig;

	static {
		// Built as a mutable HashMap and then wrapped, so later code cannot add or change mappings
		// through roleMappings.
		Map<String,String> samlRoleMapping = new  HashMap<> ();
		samlRoleMapping.put("noc", "GLAM_NOC");
		samlRoleMapping.put("tag-management", "TAG_MANAGEMENT");
		samlRoleMapping.put("keyholder", "GLAM_KEYHOLDER");
		samlRoleMapping.put("supervisor", "GLAM_SUPERVISOR");
		samlRoleMapping.put("admin", "GLAM_ADMIN");

		roleMappings = Collections.unmodifiableMap(samlRoleMapping);
	}

    /**
     * Keys are application ids copied into UserAppRole.setAppId; each value lists the role names
     * tested for that application after login.
     */
    public static final Map<String,String[]> APPS;
    public static final String[] GLAM_ROLES = new String [] {
        "GLAM_USER", "GLAM_KEYHOLDER", "GLAM_SUPERVISOR",
            "GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON",
            "GLAM_SRM", "GLAM_SRM_CLIENT",
            "GLAM_OPERATOR", "TAG_MANAGEMENT" };
    public static final String[] ROLES = new String [] {
        "ROLE_ADMIN", "ROLE_USER", "ROLE_SERVICE" };

    static {
        // Filled once at class load and wrapped unmodifiable, so the set of applications checked
        // at login is fixed.
        final Map<String, String[]> temp = new HashMap<String, String[]>();
        temp.put("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", GLAM_ROLES);
            temp.put("26133c25-c35c-423f-b9d1-4ac860d4ace5", ROLES);

        APPS =  Collections.unmodifiableMap(temp);
    }


	/**
	 * Overwrites and adds settings to the Onelogin Map based on the configuration
	 * stored in the database.
	 *
	 * @param objectMap  Map of all configuration parameters stored in the Onelogin file.
	 * @param dboProviderSettings  The database object with all entered settings
	 */
	protected void updatePropertiesFromSettings(Map<String, Object> objectMap,GlamSSOProviderSetting dboProviderSettings) {
		// Each database value replaces the properties-file entry only when non-empty, so a blank
		// column keeps the file's value; keys use OneLogin property names, and dboProviderSettings
		// must not be null.
		if(!StringUtils.isEmpty(dboProviderSettings.getProviderLoginURL()))
			objectMap.put("onelogin.saml2.idp.single_sign_on_service.url", dboProviderSettings.getProviderLoginURL());

		if(!StringUtils.isEmpty(dboProviderSettings.getProviderLogoutURL()))
			objectMap.put("onelogin.saml2.idp.single_logout_service.url", dboProviderSettings.getProviderLogoutURL());

		if(!StringUtils.isEmpty(dboProviderSettings.getProviderIdpEntityId()))
			objectMap.put("onelogin.saml2.idp.entityid", dboProviderSettings.getProviderIdpEntityId());

		if(!StringUtils.isEmpty(dboProviderSettings.getProviderGlamEntityId()))
			objectMap.put("onelogin.saml2.sp.entityid", dboProviderSettings.getProviderGlamEntityId());

		if(!StringUtils.isEmpty(dboProviderSettings.getProviderLoginURLResponse()))
			objectMap.put("onelogin.saml2.sp.assertion_consumer_service.url", dboProviderSettings.getProviderLoginURLResponse());

		if(!StringUtils.isEmpty(dboProviderSettings.getProviderLogoutURLResponse()))
			objectMap.put("onelogin.saml2.sp.single_logout_service.url", dboProviderSettings.getProviderLogoutURLResponse());

		if(!StringUtils.isEmpty(dboProviderSettings.getProviderIdpPublicCertificate()))
			objectMap.put("onelogin.saml2.idp.x509cert", dboProviderSettings.getProviderIdpPublicCertificate());
	}

	/**
	 * Validate the link and check for the provider
	 *
	 * @param provider This is the provider name.It's set in the config file and added to the URI.
	 * @return A Map with the Provider as key and Salm2Config object with all the configuration values
	 * @throws SamlException
	 */

	protected Map<String,SamlConfig>  validateProvider(String provider) throws SamlException {

		// Returns the whole provider map, not one entry; because an unknown name throws first, the
		// callers' later get(provider) finds a key.
		Map<String,SamlConfig> samlConfig = ssoConfig.getSamlConfigMap();
		if(!samlConfig.containsKey(provider)) {
			//no such provider
			logger.error("Provider not supported for " + provider);
			throw SamlException.notSupported();
		}
		return samlConfig;
	}

	/**
	 * Load the key store from the configured file, or from the default resource when no file is configured
	 *
	 * @param keystoreConfig  KeystoreConfig with all the configuration for the keystore configurations from the configuration file
	 * @return a KeyStore object
	 * @throws Exception
	 */
	protected KeyStore loadKeystore(KeystoreConfig keystoreConfig) throws Exception {

		KeyStore keystore = null;

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
System.out.println(keystoreConfig.debug());
		// A null or empty file name selects the classpath default; otherwise the configured path
		// is read from the file system, both with the configured type and password.
		if(StringUtils.isEmpty(keystoreConfig.getFile())) {
			if(logger.isDebugEnabled())
				logger.debug("Loading keystore from resource.");

			try (InputStream is  = loader.getResourceAsStream(DEFAULT_KEYSTORE_FILE)) {
				// getResourceAsStream gives null for a missing resource, which is turned into
				// keystoreNotFound instead of failing inside the loader.
				if(is == null) {
					logger.error("InputStream is null/empty when loading default keystore file. ");
					throw SamlException.keystoreNotFound();
				}
				else {
					keystore = KeystoreUtils.loadKeyStore(keystoreConfig.getType(), is , keystoreConfig.getPassword(), null);
				}
			}
			catch(IOException ex) {
				// Read or close failures of the default resource are wrapped as a SamlException
				// I/O error.
				logger.error("Could not load default keystore. " + ex);
				throw SamlException.ioException(ex);
			}

		}
		else {
			if(logger.isDebugEnabled())
				logger.debug("Loading KeyStore from file " + keystoreConfig.getFile());
System.out.println("load keystore from file " + keystoreConfig.getFile());
			// Errors from the file-based load are not caught here and reach the caller's own catch
			// blocks.
			keystore = KeystoreUtils.loadKeyStore(keystoreConfig.getType(), new File(keystoreConfig.getFile()), keystoreConfig.getPassword(), null);
		}

		return keystore;
	}

	/**
	 * Create the Auth object and adds all the attributes to the Onelogin configuration.
	 * The auth object is used for the following features: create assertion, check response and validate the response
	 *
	 * @param providerConfig The config object with all the configuration from the application's properties file
	 * @param keystore  The keyStore object with all the certificates and keys loaded for shared security
	 * @param dboProviderSettings The provider settings from the database to populate certain attributes
	 * @return An Auth object where the login, logoutputs and response validation/processing can be done
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws SettingsException
	 * @throws CertificateEncodingException
	 */

	public Auth createAuth(SamlConfig providerConfig, KeyStore keystore, GlamSSOProviderSetting dboProviderSettings) throws FileNotFoundException, IOException, SettingsException, CertificateEncodingException {
		KeystoreConfig keystoreConfig = providerConfig.getKeystoreConfig();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();


		Auth auth = null;
		Properties configProperties = new Properties();
		Map<String,Object> objectMap = new HashMap<>();

		// An absolute path is read from disk; any other value is treated as a classpath resource
		// name, and a missing resource makes Properties.load fail on a null stream.
		File checkPropertiesFile = new File(providerConfig.getSamlConfigFile());
		if(checkPropertiesFile.isAbsolute()) {
			// Load program properties from an absolute location
			try (FileInputStream configStream = new FileInputStream(checkPropertiesFile)) {
				configProperties.load(configStream);
			}

		}
		else {
			// Load program properties from within the instance resources
			configProperties.load(loader.getResourceAsStream(providerConfig.getSamlConfigFile()));
		}

		// Convert Properties to Map<String,Object>
		for (Object key : configProperties.keySet())
		{
		  // OneLogin's SettingsBuilder takes a Map of values, so every property is copied over
		  // with its key as a string.
		  objectMap.put(key.toString(), configProperties.get(key));
		}

		SettingsBuilder settingsBuilder = new SettingsBuilder();
		// The same configured password is given both for opening the keystore and for the key
		// entry under the configured alias.
		KeyStoreSettings keyStoreSettings = new KeyStoreSettings(keystore, keystoreConfig.getAlias(), keystoreConfig.getPassword());
		// Runs after the file values are copied and before fromValues, so database settings win
		// over the properties file.
		updatePropertiesFromSettings(objectMap,dboProviderSettings);

		settingsBuilder.fromValues(objectMap, keyStoreSettings);
		Saml2Settings saml2Settings = settingsBuilder.build();

		// A new Auth is built on every call; it reads from and writes to this request's servlet
		// objects.
		auth = new Auth(saml2Settings, request, response);

		return auth;
	}

	/**
	 * Returns the application URL unchanged when relayState is empty; otherwise joins them with
	 * one slash and a trailing slash, e.g. "base" or "base/" with "dash" both give "base/dash/".
	 */
	private String buildRelayState(GlamSSOProviderSetting dboProviderSettings,String relayState) {
		String relayURL = dboProviderSettings.getProviderApplicationURL();

		// The application URL must be non-null here, since endsWith is called on it whenever a
		// relay state is given.
		if(!StringUtils.isEmpty(relayState)) {
				//check for the end trailing slash
			if(dboProviderSettings.getProviderApplicationURL().endsWith("/")) {
				relayURL = String.format("%s%s/",dboProviderSettings.getProviderApplicationURL(),relayState);
			}
			else {
				relayURL = String.format("%s/%s/",dboProviderSettings.getProviderApplicationURL(),relayState);
			}
		}

		return relayURL;
	}

	/**
	 * Reads the RelayState the identity provider echoes back and accepts it only inside the
	 * application URL; anything else falls back to the application URL.
	 */
	private String resolveRelayUrl(GlamSSOProviderSetting dboProviderSettings) {
		String appUrl = dboProviderSettings.getProviderApplicationURL();
		String relayState = request.getParameter("RelayState");
		if(StringUtils.isEmpty(relayState) || appUrl == null) {
			return appUrl;
		}
		// The compared prefix always ends in a slash, so with application URL "base" the value
		// "base/dash/" is kept while "basement/" is not.
		String base = appUrl.endsWith("/") ? appUrl : appUrl + "/";
		// An exact match is also accepted, since "base" alone does not start with "base/".
		if(relayState.equals(appUrl) || relayState.startsWith(base)) {
			return relayState;
		}
		logger.warn("Relay state outside the application URL ignored");
		return appUrl;
	}

	/**
	 * Starts the login process and sends the request straight away to the provider.
	 * After the successful login the provider will respond to a predetermined ACS where the validation continues.
	 *
	 * @param provider 	The name that represents the specific configuration.It's set in the config file and added to the URI.
	 * @param relayState Represents the state where the user would like to continue after successful login.
	 * @throws SamlException
	 */

	public void login(String provider, String relayState) throws SamlException {
		// Called outside the try, so an unknown provider reaches the caller as the unwrapped
		// notSupported SamlException.
		Map<String,SamlConfig> samlConfig = validateProvider(provider);

		try {
			SamlConfig providerConfig = samlConfig.get(provider);

			KeystoreConfig keystoreConfig = providerConfig.getKeystoreConfig();
			KeyStore keystore = loadKeystore(keystoreConfig);

			DaoSSOProviderSetting daoProviderSettings = new DaoSSOProviderSetting(sessionFactory);
			// A missing settings row is not checked here; the null then fails inside createAuth
			// and ends as the general SFC_ERR_GENERAL exception below.
			GlamSSOProviderSetting dboProviderSettings = daoProviderSettings.getForProvider(SSO_PROVIDER, provider);

			Auth auth = createAuth(providerConfig, keystore,dboProviderSettings);

			// Built from the caller's relayState, not from the request, because no SAML response
			// exists yet.
			String relayURL = buildRelayState(dboProviderSettings,relayState);

			if(logger.isDebugEnabled())
				logger.debug("Relay URL: " + relayURL);

System.out.println("Set relay to " + relayURL);
			// OneLogin sends the AuthnRequest by redirecting the injected response to the identity
			// provider, with relayURL as the RelayState it will echo back.
			auth.login(relayURL);

		}
		catch(IOException ex) {
			logger.error(ex);
			throw SamlException.ioException(ex);
		}
		catch(SettingsException ex) {
			logger.error(ex);
			throw SamlException.configException(ex);
		}
		catch(com.onelogin.saml2.exception.Error ex) {
			logger.error(ex);
			throw SamlException.samlException(ex);
		}
		catch(KeyStoreException ex) {
			logger.error(ex);
			throw SamlException.samlException(ex);
		}
		catch(Exception ex) {
			logger.error(ex);
			throw new SamlException("SFC_ERR_GENERAL","General exception",ex);
		}
	}

	/**
	 * Returns the first value of a possibly multi-valued assertion attribute, or null when the
	 * attribute is absent or has no values.
	 */
	private String readAttribute(Auth auth, String attribute) {
		if(auth.getAttribute(attribute) != null) {
			Iterator iterator = auth.getAttribute(attribute).iterator();
			//return the first result
			if(iterator.hasNext()) {
				return (String) iterator.next();
			}
		}

		return null;
	}

	/**
	 * Builds an unsaved SystemUser from the validated assertion using the attribute names stored
	 * in the provider settings.
	 */
	protected SystemUser popupateUser(Auth auth, GlamSSOProviderSetting dboProviderSettings) {

		SystemUser glamUser = new SystemUser();

		// With no username mapping, or when the mapped attribute is empty, the SAML NameID becomes
		// the username.
		if(StringUtils.isEmpty(dboProviderSettings.getProviderMapUsername())) {
			glamUser.setUserName(auth.getNameId());
		}
		else {
			if(logger.isInfoEnabled())
				logger.info("Getting username from attribute [" + dboProviderSettings.getProviderMapUsername() + "]");

			String username = readAttribute(auth,dboProviderSettings.getProviderMapUsername());
			if(StringUtils.isNotEmpty(username)) {
				glamUser.setUserName(username);
			}
			else {
				logger.warn("Configured attibute " +  dboProviderSettings.getProviderMapUsername() + " returned null...falling back to NameId.");
				glamUser.setUserName(auth.getNameId());
			}
		}

		// These are set even when null, so an unmapped or missing attribute leaves the field null.
		glamUser.setFirstName(readAttribute(auth,dboProviderSettings.getProviderMapFirstname()));
		glamUser.setLastName(readAttribute(auth,dboProviderSettings.getProviderMapLastname()));
		glamUser.setEmail(readAttribute(auth,dboProviderSettings.getProviderMapEmail()));

		// userId stays unset unless a guid mapping yields a value; handleLoginResponse treats an
		// empty id as a request to generate one.
		if(StringUtils.isNotEmpty(dboProviderSettings.getProviderMapGuid())) {
			String userId = readAttribute(auth,dboProviderSettings.getProviderMapGuid());
			if(StringUtils.isNotEmpty(userId)) {
				glamUser.setUserId(userId);
			}
		}

		return glamUser;
	}

	/**
	 * Serializes data to JSON, Base64-encodes it and appends it as a URL fragment
	 * "tagType,payload", e.g. "base" with tag "s" becomes "base/#s,<payload>".
	 */
	private URI formatTag(String clientURL, String tagType, Object data)  throws IOException, URISyntaxException {
		ObjectMapper mapper = JsonUtils.generateMapper();
		String json = mapper.writeValueAsString(data);
		// String.getBytes uses the platform default charset, and the standard Base64 alphabet with
		// padding is used.
		String base64Hash = new String(Base64.getEncoder().encode(json.getBytes()));
		//ensure a trailing slash
		if(clientURL != null && !clientURL.endsWith("/")) {
			clientURL += "/";
		}

		// The payload travels in the fragment part of the URI.
		String url = String.format("%s#%s,%s", clientURL,tagType,base64Hash);
		return new URI(url);
	}

	/**
	 * Builds an error redirect for a caller-supplied relay state; an unknown provider is answered
	 * with a 404 plain-text response instead.
	 */
	public URI redirectError(String provider,  String message, String relayState) {
		DaoSSOProviderSetting daoProviderSettings = new DaoSSOProviderSetting(sessionFactory);
		GlamSSOProviderSetting dboProviderSettings = daoProviderSettings.getForProvider(SSO_PROVIDER, provider);
		if(dboProviderSettings == null) {
			logger.error("No provider found for " + provider);
			// no application URL to send the error to: the caller is told here
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Failed to login. No such provider found.").type(MediaType.TEXT_PLAIN).build());
		}


		// Uses buildRelayState, so the caller's relay state is appended to the application URL
		// rather than checked against it.
		String relayURL = buildRelayState(dboProviderSettings,relayState);

		return redirectWithError(relayURL,message);
	}

	/**
	 * Wraps the message in a false Result under tag "ex"; returns null after logging if
	 * serialization or URI building fails.
	 */
	private URI redirectWithError(String redirectUrl, String message) {
			Result<Boolean> result = new Result<>();
			result.setResultMessage(message);
			result.setResult(false);
			URI uri = null;
			try {
				uri = formatTag(redirectUrl,"ex",result);
			}
			catch(IOException ex) {
				logger.error("Failed to create JSON error string from data");
			}
			catch(URISyntaxException ex) {
				logger.error("Failed to create valid URI");
			}

			return uri;
	}

	/**
	 * Sends the whole SystemUser, including its token and app roles, under tag "s"; returns null
	 * after logging on failure.
	 */
	private URI redirectSuccess(String redirectUrl,SystemUser glamUser) {

		URI uri = null;
		try {
			uri = formatTag(redirectUrl,"s",glamUser);
		}
		catch(IOException ex) {
			logger.error("Failed to create JSON object from user data");
		}
		catch(URISyntaxException ex) {
			logger.error("Failed to create valid URI for successful login");
		}

		return uri;
	}

	/**
	 * Validates the identity provider's login response and signs the user in; every outcome except
	 * an unknown provider ends as a success or error redirect URI.
	 */
	public URI handleLoginResponse(String provider, KrestUserService userDetailsService, KrestUserService userService, SessionAuthenticationStrategy sas, SecurityContext security, ITokenManager tokenManager) throws SamlException {
		Map<String,SamlConfig> samlConfig = validateProvider(provider);
		boolean active = true;

		DaoSSOProviderSetting daoProviderSettings = new DaoSSOProviderSetting(sessionFactory);
		GlamSSOProviderSetting dboProviderSettings = daoProviderSettings.getForProvider(SSO_PROVIDER, provider);
System.out.println("handelogin check settings");
		// Checked before the try so an unknown provider gives a 404; the error redirects below
		// also need these settings to resolve the relay URL.
		if(dboProviderSettings == null) {
			logger.error("No provider found for " + provider);
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("Failed to login. No such provider found.").type(MediaType.TEXT_PLAIN).build());
		}


		try {
			SamlConfig providerConfig = samlConfig.get(provider);

			KeystoreConfig keystoreConfig = providerConfig.getKeystoreConfig();
			KeyStore keystore = loadKeystore(keystoreConfig);

			Auth auth = createAuth(providerConfig, keystore,dboProviderSettings);

			// Parses and validates the SAMLResponse posted in the current request; isAuthenticated
			// reflects the result.
			auth.processResponse();

			// A rejected response still gets a redirect URI, carrying the error message back to
			// the resolved relay URL.
			if(!auth.isAuthenticated()) {
				logger.error("SAML response was not accepted: " + auth.getErrors());
				String relayUrl = resolveRelayUrl(dboProviderSettings);
				return redirectWithError(relayUrl,"Failed to login with service provider");
			}

            for (String key : auth.getAttributes().keySet()) {
			    System.out.println(key + " = " + auth.getAttribute(key));

            }
			List<GrantedAuthority> userRoles = new ArrayList<>();

			BaseUserDao daoBaseUsers = new BaseUserDao();
	        daoBaseUsers.setSessionFactory(sessionFactory);

			SystemUser glamUser = popupateUser(auth, dboProviderSettings);

			//create or retrieve the local user; generate an id unless a guid was mapped
			boolean generateId = StringUtils.isEmpty(glamUser.getUserId());
			// Returns whether a local user was created and the id to use; that id replaces
			// whatever popupateUser set.
			KrestUserService.SupplementaryInfo additionalInfo = userDetailsService.createOrRetrieveDetails(glamUser,generateId);
			boolean userCreated = additionalInfo.isCreated();
			glamUser.setUserId(additionalInfo.getUserId());
			// A null or false setting selects the local-roles branch below.
			if(dboProviderSettings.getProviderUseRoles() != null && dboProviderSettings.getProviderUseRoles()) {
				//Use SAML roles
				if(logger.isDebugEnabled())
					logger.debug("Using mapped roles from Identity Provider.");

				//check if authorization tag exists
				if(auth.getAttribute(dboProviderSettings.getProviderMapRole()) != null) {
						//get roles that was persisted
						DaoSSOProviderRole daoSSOProviderRole = new DaoSSOProviderRole(sessionFactory);
						// Loads the first page of up to 100 stored role mappings for this
						// provider's psId; rows past that page are not matched.
						CenterResult<SSOProviderRole> centerResult = daoSSOProviderRole.getAll(100,0,null,Expression.eq("psId",dboProviderSettings.getPsId()));
						List<SSOProviderRole> dboProviderRoles = centerResult.getList();

						// Each asserted role value is compared with every stored mapping, and each
						// match adds that mapping's GLAM role, so two rows for one SAML role give
						// two authorities.
						for (String role : auth.getAttribute(dboProviderSettings.getProviderMapRole())) {
						if(logger.isDebugEnabled()) {
							logger.debug("Found SAML Role for " + role);
						}

						for(SSOProviderRole dboProviderRole : dboProviderRoles) {
							if(Objects.equal(dboProviderRole.getRoleName(),role))
								userRoles.add(new GrantedAuthorityImpl(dboProviderRole.getGlamRole()));
							}
					}
				}
				else {
					// Login still continues, with an empty role list.
					logger.error("No roles found when using attribute: " + dboProviderSettings.getProviderMapRole());
				}

				//User handler for account sync service
				if(userHandler != null) {
					userHandler.handleUser(glamUser,userRoles);
				}
			}
			else {
				// A newly created local user also gets a system user record before local roles are
				// looked up.
				if(userCreated) {
					//create the system user record
					SystemUserDao systemUserDao = new SystemUserDao();
					systemUserDao.setSessionFactory(sessionFactory);
					systemUserDao.softCreateSystemUser(glamUser.getUserId());
				}

				//Use local roles
				userRoles = userService.getRolesForUserId(additionalInfo.getUserId());

				// A user with no stored roles gets GLAM_KEYHOLDER as the only authority.
				if(userRoles.isEmpty()) {
						if(logger.isInfoEnabled())
							logger.info("No roles assigned to user, assigning keyholder role");

						userRoles.add(new GrantedAuthorityImpl("GLAM_KEYHOLDER"));
				}
			}

			// Built with an empty password string and the roles resolved above; this object
			// becomes the authentication principal.
			KrestUser userDetails = new KrestUser(
				additionalInfo.getUserId(),
				glamUser.getUserName(),
				"",
				active,
				true,
				true,
				true,
				userRoles
				);

			// No credentials are attached; setting it on SecurityContextHolder marks the current
			// thread as authenticated with these authorities.
			UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());

			SecurityContextHolder.getContext().setAuthentication(authentication);


			// Register the new Authentication with the SAS
			if(sas != null) {
				if(logger.isDebugEnabled())
					logger.debug("Handling Session Authentication Strategy...");

				sas.onAuthentication(authentication, request, response);
	        }

	        // For each application in APPS, every listed role the passed SecurityContext reports
	        // yields one UserAppRole, e.g. GLAM_USER and GLAM_ADMIN give two entries with the same
	        // app id.
	        glamUser.setUserAppRole(new ArrayList<UserAppRole>());
            for (String keyAppId : APPS.keySet()) {
                UserAppRole appRole = new UserAppRole();
                appRole.setAppId(keyAppId);
                String[] appRoles = APPS.get(keyAppId);
                // After each add a fresh UserAppRole is started, so entries in the list never
                // share one object.
                for (String role : appRoles) {
                    if (security.isUserInRole(role)) {
                        appRole.setRole(role);
                        glamUser.getUserAppRole().add(appRole);
                        //clear appRole
                        appRole = new UserAppRole();
                        appRole.setAppId(keyAppId);
                    }
                }
            }

			//setup the token for this authentication
			String token = tokenManager.addTokenHeader(authentication, request, response);
	        glamUser.setToken(token);

	        //Keep track of the SSO information relevant to SAML
	        //this information belongs to the didentity provider and is stored in the session
	        //so the IdP server can be told that the user has logged out.
	        HttpSession session = request.getSession();
	        String sessionId = request.getSession().getId();
	        SSOProvider ssoProvider = new SSOProvider();
         	ssoProvider.setType(ISSOEnums.eSSOProvider.SAML);
         	ssoProvider.setAbbreviation(provider);
         	// logout reads these same session keys to build the logout request, so the names must
         	// match in both places.
         	session.setAttribute("sso",ssoProvider);
         	session.setAttribute("nameId",auth.getNameId());
			session.setAttribute("nameIdFormat",auth.getNameIdFormat());
			session.setAttribute("nameidNameQualifier",auth.getNameIdNameQualifier());
			session.setAttribute("nameidSPNameQualifier",auth.getNameIdSPNameQualifier());
			session.setAttribute("sessionIndex",auth.getSessionIndex());
			if(logger.isDebugEnabled())
	        	logger.debug("Created session " + sessionId);

			//when pasing we don't know if state  = null or empty..so attempt both
			String relayUrl = resolveRelayUrl(dboProviderSettings);
System.out.println("here " + relayUrl);
System.out.println("relay url " + relayUrl);
			return redirectSuccess(relayUrl,glamUser);
		}
		catch (Exception ex) {
            logger.error(ex);
		}
		// Reached only after an exception; the user gets the generic failure message at the
		// resolved relay URL.
		String relayUrl = resolveRelayUrl(dboProviderSettings);
System.out.println("here " + relayUrl);
		return redirectWithError(relayUrl,"Failed to login with service provider");
	}

	/**
	 * Starts the single logout with the identity provider using the SAML details kept in the session.
	 * @param provider The name that represents the specific configuration.
	 * @return The logout URL, or null when the logout could not be started
	 * @throws SamlException
	 */
	public String logout(String provider) throws SamlException {
		Map<String,SamlConfig> samlConfig = validateProvider(provider);
		new Result();

		try {
			SamlConfig providerConfig = samlConfig.get(provider);

			KeystoreConfig keystoreConfig = providerConfig.getKeystoreConfig();
			KeyStore keystore = loadKeystore(keystoreConfig);

			DaoSSOProviderSetting daoProviderSettings = new DaoSSOProviderSetting(sessionFactory);
			GlamSSOProviderSetting dboProviderSettings = daoProviderSettings.getForProvider(SSO_PROVIDER, provider);

			Auth auth = createAuth(providerConfig, keystore,dboProviderSettings);
			HttpSession session = request.getSession();

			// Each value stored at login is read back as a string, or left null when absent, e.g.
			// all null when the session never completed an SSO login.
			String nameId = null;
			if(session.getAttribute("nameId") != null)
				nameId = session.getAttribute("nameId").toString();

			String nameIdFormat = null;
			if(session.getAttribute("nameIdFormat") != null)
				nameIdFormat = session.getAttribute("nameIdFormat").toString();

			String nameidNameQualifier = null;
			if(session.getAttribute("nameidNameQualifier") != null)
				nameidNameQualifier = session.getAttribute("nameidNameQualifier").toString();

			String nameidSPNameQualifier = null;
			if(session.getAttribute("nameidSPNameQualifier")!= null)
				nameidSPNameQualifier = session.getAttribute("nameidSPNameQualifier").toString();

			String sessionIndex = null;
			if(session.getAttribute("sessionIndex")!= null)
				sessionIndex = session.getAttribute("sessionIndex").toString();

			System.out.println("logout with "+nameId + ":" + sessionIndex + ":" + nameIdFormat + ":" + nameidNameQualifier + ":" + nameidSPNameQualifier);
			// With stay set to true OneLogin returns the built logout request URL instead of
			// redirecting, and the caller sends the user there.
			String url = auth.logout("/saml/logout/response", nameId, sessionIndex, true, nameIdFormat, nameidNameQualifier, nameidSPNameQualifier);
System.out.println("redirect stay = true result " + url);
			return url;
		}
		catch(IOException ex) {
			logger.error(ex);
		}
		catch(SettingsException ex) {
			logger.error(ex);
		}
		catch(com.onelogin.saml2.exception.Error ex) {
			logger.error(ex);
		}
		catch(KeyStoreException ex) {
			logger.error(ex);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			logger.error(ex);
		}
		// Reached after any caught failure; only the SamlException from validateProvider escapes
		// this method.
		return null;
	}

	/**
	 * Processes the identity provider's single-logout message in the current request and returns
	 * the application URL to land on.
	 */
	public URI handleLogoutResponse(String provider) throws SamlException {
		Map<String,SamlConfig> samlConfig = validateProvider(provider);
		new Result();

		try {
			SamlConfig providerConfig = samlConfig.get(provider);

			KeystoreConfig keystoreConfig = providerConfig.getKeystoreConfig();
			KeyStore keystore = loadKeystore(keystoreConfig);

			DaoSSOProviderSetting daoProviderSettings = new DaoSSOProviderSetting(sessionFactory);
			GlamSSOProviderSetting dboProviderSettings = daoProviderSettings.getForProvider(SSO_PROVIDER, provider);

			Auth auth = createAuth(providerConfig, keystore,dboProviderSettings);
			// OneLogin reads and validates the logout message from the injected request.
			auth.processSLO();
			String url = dboProviderSettings.getProviderApplicationURL();
			// A null application URL or one with bad syntax throws here and is caught below,
			// ending with null.
			return new URI(url);

		}
		catch(IOException ex) {
			logger.error(ex);
		}
		catch(SettingsException ex) {
			logger.error(ex);
		}
		catch(com.onelogin.saml2.exception.Error ex) {
			logger.error(ex);
		}
		catch(KeyStoreException ex) {
			logger.error(ex);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			logger.error(ex);
		}
		// Any caught failure, including a missing settings row, makes the method return null
		// instead of a URI.
		return null;
	}
}
