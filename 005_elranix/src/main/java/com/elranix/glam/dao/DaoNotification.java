/*
 * Reads notifications in a single DatabaseHandler transaction, leaving out those whose ids appear
 * in a comma-separated filter string.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamNotification;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoNotification extends DaoNumericId<GlamNotification> {

	public DaoNotification() {
		super();
	}

	public DaoNotification(SessionFactory sessionFactory) {
		super();
		this.sessionFactory = sessionFactory;
	}

	public List<GlamNotification> findNotifications(String filterIds) throws GlamException {

		// filterIds must not be null. Parts that do not parse as integers, including empty parts
		// and parts with spaces, are skipped; for example, "3,x, 5" yields ids [3].
		String[] split = filterIds.split(",");
		List<Integer> ids = new ArrayList<>();

		for (String s : split) {
			try {
				ids.add(Integer.parseInt(s));
			} catch (NumberFormatException e) {
			}
		}

		List<GlamNotification> items = (List<GlamNotification>) DatabaseHandler.create(sessionFactory)
				.transactOnce((s, tx) -> {
					Criteria crit = s.createCriteria(GlamNotification.class);
					// With no valid ids the NOT IN clause is left out, so every notification is
					// returned.
					if (ids.size() > 0) {
						crit.add(Expression.not(Expression.in("notificationId", ids)));
					}
					return crit.list();
				});

		return items;
	}

}
