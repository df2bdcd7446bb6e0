/*
 * Base class for rule classes, giving subclasses the session factory plus the acting user's id and
 * role checks.
 */
package com.elranix.glam.flow;

import org.hibernate.SessionFactory;

public class BaseRules {
	protected final SessionFactory sessionFactory;
	protected final UserInfo userInfo;
	
	public BaseRules(SessionFactory sessionFactory, UserInfo userInfo) {
		this.sessionFactory = sessionFactory;
		this.userInfo = userInfo;
	}
}
