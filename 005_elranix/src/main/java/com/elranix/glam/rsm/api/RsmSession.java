/*
 * Wraps a REST service behind a Jersey client: a login call obtains a token, and every read method
 * sends it in the Token-X header to a path under rsmservice on the configured base address. Both
 * constructors build the same client and a Jackson mapper; they differ only in where the
 * credentials and address come from. A caller sets the credentials, calls connect, uses the read
 * methods, then calls disconnect. The text getters return the body or throw, while the list
 * getters log status and parse errors and return null.
 */
package com.elranix.glam.rsm.api;

import com.elranix.krest.manager.api.KrestManJAXBContextProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.type.TypeReference;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class RsmSession {
	private static final Logger logger = Logger.getLogger(RsmSession.class);
	private Client m_Client;
	private ClientConfig m_Clientcfg;
	private ObjectMapper m_Mapper;
	private String m_UserName;
	private String m_Password;
	private String m_ResourceAddress;
	/**
	 * Both constructors set this to a fixed initial text, and each successful connect replaces it;
	 * reads made before connect send that initial text.
	 */
	private String m_Token;


	public RsmSession()
	{
		m_Clientcfg = new DefaultClientConfig();
		
		// Registers the provider and enables Jersey's POJO mapping; the methods below still fetch
		// String bodies and parse them with m_Mapper.
		m_Clientcfg.getClasses().add(KrestManJAXBContextProvider.class);
		m_Clientcfg.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		m_Client = Client.create(m_Clientcfg);
		m_Mapper = new ObjectMapper();
		// The Pair gives the JAXB introspector priority, so XmlElement names such as dev_id decide
		// the JSON keys; Jackson annotations are consulted after it.
		AnnotationIntrospector introspector = new AnnotationIntrospector.Pair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
		m_Mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		m_Mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
		m_Mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
		
		// These are built-in credentials and address; change them through the setters before
		// connect.
		m_UserName ="Default";
		m_Password ="Default";
		m_Token = "TokenValue";
		m_ResourceAddress = "http://10.15.2.111";
	}
	
	public RsmSession(RsmSessionConfig cfg)
	{
		m_Clientcfg = new DefaultClientConfig();
		
		m_Clientcfg.getClasses().add(KrestManJAXBContextProvider.class);
		m_Clientcfg.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		m_Client = Client.create(m_Clientcfg);
		m_Mapper = new ObjectMapper();
		AnnotationIntrospector introspector = new AnnotationIntrospector.Pair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
		m_Mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		m_Mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
		m_Mapper.getSerializationConfig().setAnnotationIntrospector(introspector);

		// A null cfg throws NullPointerException here. The values are read once, so later changes
		// to cfg do not reach this session.
		m_UserName = cfg.getM_UserName();
		m_Password = cfg.getM_Password();
		m_Token = "TokenValue";
		m_ResourceAddress = cfg.getM_ResourceAddress();
	}
	
	/**
	 * Logs in with the given credentials instead of the stored ones, posting to account/login
	 * under m_ResourceAddress; m_UserName and m_Password are left unchanged.
	 */
	public boolean connect(String username, String password, String url) throws IOException
	{
		LoginReqResponse rr;
		String returnToken = "FAIL";
		WebResource webresource = m_Client.resource(m_ResourceAddress).path("account").path("login");
		// String.valueOf turns a null argument into the text null, and URLEncoder escapes & and =
		// so they cannot split the form fields; for example, a&b becomes a%26b.
		String login = "username="+URLEncoder.encode(String.valueOf(username), "UTF-8") + "&password="+URLEncoder.encode(String.valueOf(password), "UTF-8");
		// A non-success status makes Jersey throw UniformInterfaceException, which is not caught
		// here and reaches the caller.
		String strLog = webresource.type("application/x-www-form-urlencoded" ).accept( "application/json" ).post(String.class,login);
		try {
			// The anonymous TypeReference subclass keeps the generic type for the mapper;
			// malformed JSON raises an IOException, which is logged and turned into false.
			rr = m_Mapper.readValue(strLog, new TypeReference<LoginReqResponse>(){});
			// a rejected login carries no success part
			if (rr == null || rr.getReqSuccess() == null)
			{
				return false;
			}
			returnToken = rr.getReqSuccess().getsResponseToken();
			m_Token = returnToken;
			return true;
		} catch (IOException e) {
			logger.error(e);
			return false;
		}		
	}
	
	/**
	 * Follows the same login flow as the three-argument connect, but uses m_UserName and
	 * m_Password, so set those first.
	 */
	public boolean connect() throws IOException
	{
		LoginReqResponse rr;
		String returnToken = "FAIL";
		WebResource webresource = m_Client.resource(m_ResourceAddress).path("account").path("login");
		String login = "username="+URLEncoder.encode(String.valueOf(m_UserName), "UTF-8") + "&password="+URLEncoder.encode(String.valueOf(m_Password), "UTF-8");
		String strLog = webresource.type("application/x-www-form-urlencoded" ).accept( "application/json" ).post(String.class,login);
		try {
			rr = m_Mapper.readValue(strLog, new TypeReference<LoginReqResponse>(){});
			// a rejected login carries no success part
			if (rr == null || rr.getReqSuccess() == null)
			{
				return false;
			}
			returnToken = rr.getReqSuccess().getsResponseToken();
			m_Token = returnToken;
			return true;
		} catch (IOException e) {
			logger.error(e);
			return false;
		}
		
	}
	
	public void disconnect()
	{
		if (null != m_Client)
		{
			m_Client.destroy();
		}		
	}
	
	/**
	 * Sends the same request as getRsmSites, to the sites path, and returns the raw reply.
	 */
	public String getAllRsmSites()
	{
		String returnString = "Fail";
		WebResource webresource = m_Client.resource(m_ResourceAddress).path("rsmservice").path("sites"); 
		// Returns the body as text without parsing; a non-success status throws
		// UniformInterfaceException to the caller.
		String str = webresource.header("Token-X", m_Token).accept( "application/json" ).get(String.class);
		
		// A null body becomes a NullPointerException rather than a null return, so callers get
		// either text or an exception; the alarm getters below do the same.
		if (null != str)
		{
			returnString = str;
			return returnString;
		}
		else throw new NullPointerException();
	}
	
	public String getAllAlarms()
	{
		String returnString = "Fail";
		WebResource webresource = m_Client.resource(m_ResourceAddress).path("rsmservice").path("alarms"); 
		String str = webresource.header("Token-X", m_Token).accept( "application/json" ).get(String.class);
		
		if (null != str)
		{
			returnString = str;
			return returnString;
		}
		else throw new NullPointerException();
	}
	/**
	 * Adds SiteCode as the site_id query parameter; for example, SiteCode 7 requests
	 * rsmservice/alarms?site_id=7.
	 */
	public String getAlarmsFoSiteId(String SiteCode) throws IOException
	{
		String returnString = "Fail";
		WebResource webresource = m_Client.resource(m_ResourceAddress).path("rsmservice").path("alarms")
										  .queryParam("site_id", SiteCode);
		String str = webresource.header("Token-X", m_Token).accept( "application/json" ).get(String.class);
		if (null != str)
		{
			returnString = str;
			return returnString;
		}
		else throw new NullPointerException();			
	}
	
	/**
	 * Works in two steps: a failing status or null body returns null at the fetch, and malformed
	 * JSON returns null at the parse, so a null result does not tell the caller which step failed.
	 */
	public List<RsmDevice> getAllDevices()
	{
		String returnString = "Fail";

		List<RsmDevice> rr;
		WebResource webresource = m_Client.resource(m_ResourceAddress)
				.path("rsmservice").path("devices");
		String str;
		try {
			str = webresource.header("Token-X", m_Token).accept( "application/json" ).get(String.class);
			if (null != str)
			{
				returnString = str;
				
			}
			else return null;
		} catch (UniformInterfaceException e1) {
			
			logger.error(e1);
			return null;
		} 
		
		try {
			rr = m_Mapper.readValue(str, new TypeReference<ArrayList<RsmDevice>>(){});
			return rr;
		} catch (IOException e) {
			logger.error(e);
			return null;
		}				
	}
	public List<RsmDevice> getDevicesForSiteId(String SiteCode)
	{
		String returnString = "Fail";
		List<RsmDevice> rr;
		WebResource webresource = m_Client.resource(m_ResourceAddress)
				.path("rsmservice").path("devices")
				  .queryParam("site_id", SiteCode);
		String str;
		try {
			str = webresource.header("Token-X", m_Token).accept( "application/json" ).get(String.class);
			if (null != str)
			{
				returnString = str;
				
			}
			else return null;
		} catch (UniformInterfaceException e1) {
			
			logger.error(e1);
			return null;
		} 
		
		try {
			rr = m_Mapper.readValue(str, new TypeReference<ArrayList<RsmDevice>>(){});
			return rr;
		} catch (IOException e) {
			logger.error(e);
			return null;
		}				
	}
		
	/**
	 * Parses the sites listing into RsmSite objects, with the same two-step null returns as
	 * getAllDevices; getAllRsmSites fetches the same path but returns the text.
	 */
	public List<RsmSite> getRsmSites()
	{
		String returnString = "Fail";

		List<RsmSite> rr;
		WebResource webresource = m_Client.resource(m_ResourceAddress)
				.path("rsmservice").path("sites");
		String str;
		try {
			str = webresource.header("Token-X", m_Token).accept( "application/json" ).get(String.class);
			if (null != str)
			{
				returnString = str;
				
			}
			else return null;
		} catch (UniformInterfaceException e1) {
			
			logger.error(e1);
			return null;
		} 
		
		try {
			rr = m_Mapper.readValue(str, new TypeReference<ArrayList<RsmSite>>(){});
			return rr;
		} catch (IOException e) {
			logger.error(e);
			return null;
		}				
	}
	
	/**
	 * DeviceCode.toString() throws NullPointerException on a null argument; an Integer 12 gives
	 * dev_id=12, while a Double 12.0 gives dev_id=12.0.
	 */
	public List<RsmPort> getPortsForDeviceId(Number DeviceCode)
	{
		List<RsmPort> rr;
		WebResource webresource = m_Client.resource(m_ResourceAddress)
				.path("rsmservice").path("ports")
				  .queryParam("dev_id", DeviceCode.toString());
		String str;
		try {
			str = webresource.header("Token-X", m_Token).accept( "application/json" ).get(String.class);
			if (null != str)
			{
				// Unlike the other list getters, this one returns null for an empty body before
				// any parse is tried.
				if (str.isEmpty())
				{
					return null;
				}
				else
				{
					try {
						rr = m_Mapper.readValue(str, new TypeReference<ArrayList<RsmPort>>(){});
						return rr;
					} catch (IOException e) {
						logger.error(e);
						return null;
					}
				}				
			}
			else return null;
		} catch (UniformInterfaceException e1) {
			
			logger.error(e1);
			return null;
		}		
	}
	
	
	public String getM_Password() {
		return m_Password;
	}

	public void setM_Password(String m_Password) {
		this.m_Password = m_Password;
	}

	public String getM_ResourceAddress() {
		return m_ResourceAddress;
	}

	public void setM_ResourceAddress(String m_ResourceAddress) {
		this.m_ResourceAddress = m_ResourceAddress;
	}

	public String getM_UserName() {
		return m_UserName;
	}

	public void setM_UserName(String m_UserName) {
		this.m_UserName = m_UserName;
	}

	public String getM_Token() {
		return m_Token;
	}

	/**
	 * Lets a caller supply a token directly; the read methods then send it even if connect was
	 * never called.
	 */
	public void setM_Token(String m_Token) {
		this.m_Token = m_Token;
	}


}
