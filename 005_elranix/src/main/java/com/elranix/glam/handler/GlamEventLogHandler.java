package com.elranix.glam.handler;

import com.sun.jersey.api.core.InjectParam;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;

/**
 * Spring service with an injected SessionFactory; both entry points currently do nothing.
 */
@Service
public class GlamEventLogHandler {
	private static final Logger logger = Logger.getLogger(GlamEventLogHandler.class);
	
	@InjectParam
	SessionFactory sessionFactory;
	
	public void internal() {
		
	}
	
	public void external() {
		
	}
}
