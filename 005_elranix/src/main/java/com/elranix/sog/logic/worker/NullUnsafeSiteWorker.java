/*
 * No-op monitor that drops every request, with empty init and destroy hooks.
 */
package com.elranix.sog.logic.worker;

public class NullUnsafeSiteWorker implements IUnsafeSiteService {

	@Override
	public void monitor(CheckUnsafeSite item) {
		// Do nothing!
	}
	
	public void init() { }
	public void destroy() { }
}
