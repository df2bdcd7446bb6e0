package com.elranix.sog.client.session;

import com.elranix.krest.manager.api.KrestManJAXBContextProvider;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.exception.GlamInitializationException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.api.json.JSONConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

/**
 * Holds the Jersey client and the JSON mapper used by the client services.
 */
public class GlamSession
{
	private ObjectMapper m_Mapper;
	private Client m_Client;
	private ClientConfig m_Clientcfg;
	private String m_Url;
	/**
	 * Cookies are kept for the life of the session. Every response's cookies replace stored
	 * cookies of the same name, and cookies the server expires are dropped. The list is public and
	 * is shared by every request made through this client.
	 */
	public List<Object> cookies = null;
	
	public GlamSession()
	{
		m_Clientcfg = new DefaultClientConfig();
		m_Clientcfg.getClasses().add(KrestManJAXBContextProvider.class);
		// POJO mapping lets Jersey bind JSON directly. The services themselves read bodies as
		// String and parse them with m_Mapper.
		m_Clientcfg.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING,true);
		
		//for POJOs using JAXB annotations
		m_Mapper = new ObjectMapper();
		// JAXB annotations are consulted first, with Jackson annotations as the fallback, for both
		// reading and writing.
		AnnotationIntrospector introspector = new AnnotationIntrospector.Pair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
		m_Mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
		m_Mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
	}
	
	public void initialize(String username, String password, String url)
	{
		m_Url = url;

		// Creates a client instance that produces and consumes JSON from the Jackson provider package
		m_Client = Client.create(m_Clientcfg);
		// Basic auth is added only when a username is given; a null password is passed through as
		// is.
		if (username != null)
			m_Client.addFilter(new HTTPBasicAuthFilter(username, password));

		// Sends the stored cookies with each request and records the cookies the server returns,
		// so the server session carries across calls.
		m_Client.addFilter(new ClientFilter()
		{
			@Override
			public ClientResponse handle(ClientRequest cr) throws ClientHandlerException 
			{
				List<Object> sent = null;
				synchronized (GlamSession.this)
				{
					if (cookies != null && !cookies.isEmpty())
						sent = new ArrayList<>(cookies);
				}
				if (sent != null)
					cr.getHeaders().put("Cookie", sent);

				ClientResponse response = getNext().handle(cr);
				if (response.getCookies()!= null) 
				{
					synchronized (GlamSession.this)
					{
						if (cookies == null)
							cookies = new ArrayList<>();
						for (NewCookie c : response.getCookies())
						{
							for (Iterator<Object> it = cookies.iterator(); it.hasNext();)
							{
								Object o = it.next();
								if (o instanceof Cookie && ((Cookie) o).getName().equals(c.getName()))
									it.remove();
							}
							if (c.getMaxAge() != 0)
								cookies.add(c);
						}
					}
				}
				return response;
			}
		});

	}
	
	public void initialize(String username, String password, String url, boolean failUnknownProperties)
	{
		this.initialize(username, password, url);
		// Applied after the client is built. It changes only m_Mapper, which is shared by every
		// service using this session.
		m_Mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, failUnknownProperties);
	}
	
	/**
	 * This overload installs no cookie filter and leaves FAIL_ON_UNKNOWN_PROPERTIES at the mapper
	 * default.
	 */
	public void initialize(GlamConfig config)
	{
		m_Url = config.getUrl();

		// Creates a client instance that produces and consumes JSON from the Jackson provider package
		m_Client = Client.create(m_Clientcfg);
		if (config.getUserName() != null)
			m_Client.addFilter(new HTTPBasicAuthFilter(config.getUserName(), config.getPassword()));
	}

	/**
	 * Has no effect before initialize, because no client exists yet.
	 */
	public void setReadTimeout(int timeout)
	{
		if (m_Client != null)
			m_Client.setReadTimeout(timeout);
	}
	
	public Client getClient()
	{
		return(m_Client);
	}
	
	public ObjectMapper getMapper()
	{
		return(m_Mapper);
	}
	
	/**
	 * Returns the URL of GLAM CLOUD server.
	 * @return server URL
	 */
	public String getUrl()
	{
		return(m_Url);
	}
	
	public void setUrl(String m_Url)
	{
		this.m_Url = m_Url;
	}
	
	/*
	* Releases the resources of the Jersey client.
	*/
	public void close()
	{
		if (m_Client != null)
			m_Client.destroy();
	}

	/**
	 * Holds one static configuration for the whole process; every session it creates uses the same
	 * credentials and URL.
	 */
	public static final class GlamSessionFactory 
	{
		private static GlamConfig m_GlamConfig = null;
		
		public static GlamSession createSession() throws GlamInitializationException
		{
			// createSession fails until initialize has supplied a configuration.
			if (m_GlamConfig == null)
				throw new GlamInitializationException();
			
			GlamSession s = new GlamSession();
			s.initialize(m_GlamConfig.getUserName(), m_GlamConfig.getPassword(), m_GlamConfig.getUrl(), m_GlamConfig.failOnUnknownProperties());
			return s;
		}

		public static void initialize(GlamConfig config)
		{
			if (config == null)
				throw new NullPointerException("Configuration cannot be null!");
			m_GlamConfig = config;
		}
		
		public static String getUrl()
		{
			// Services build request URLs from this value, not from the session's own URL. Before
			// configuration it is empty.
			if (m_GlamConfig == null)
				return "";
			else
				return m_GlamConfig.getUrl();
		}
	}	
}
