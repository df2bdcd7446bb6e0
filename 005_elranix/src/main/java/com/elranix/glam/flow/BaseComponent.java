/*
 * Base class that holds a shared Hibernate session factory for subclasses.
 */
package com.elranix.glam.flow;

import org.hibernate.SessionFactory;

public class BaseComponent {
	protected final SessionFactory sessionFactory;
	
	public BaseComponent(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
}
