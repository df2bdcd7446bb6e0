/*
 * Looks up a notification by its numeric id with a Hibernate criteria query and, if none exists,
 * creates and saves one in the caller's session, so the caller gets back an entity for that id.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamNotification;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoNotification {
	
	private final SessionFactory sessionFactory;
	
	public DaoNotification(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	public GlamNotification handleNotification(final Session session, int id, String description) {
		GlamNotification glamNotification = (GlamNotification) session.createCriteria(GlamNotification.class)
			.add(Expression.eq("notificationId", id)).uniqueResult();
		// An existing row keeps its stored description; the description argument is used only when
		// a new row is created.
		if (glamNotification == null) {
			glamNotification = new GlamNotification();
			glamNotification.setNotificationId(id);
			glamNotification.setNotificationDesc(description);
			session.saveOrUpdate(glamNotification);
		}
		return glamNotification;
	}
}
