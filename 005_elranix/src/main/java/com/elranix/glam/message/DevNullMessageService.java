/*
 * Implements the message service as a sink: setup and teardown do nothing, and publishing drops
 * each message after an optional debug line.
 */
package com.elranix.glam.message;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DevNullMessageService implements IMessageService {

	private static final Logger logger = LogManager.getLogger(DevNullMessageService.class);

	public DevNullMessageService() {

	}
	
	@Override
	public void init() {

	}

	@Override
	public void init(String configPath) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean publish(GlamMessage msg) {
		if (logger.isDebugEnabled()) {
			logger.debug("Send message to /dev/null");
		}
		// Reports success so callers treat the dropped message as sent.
		return true;
	}

}
