/*
 * Registers a notification subscription once per pair of access object and token, and writes the
 * row id back into the NotificationSubscription that was passed in.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.NotificationSubscription;
import com.elranix.glam.dbo.GlamUserNotificationSubscription;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.exception.GlamException;

import java.util.Calendar;

import org.hibernate.criterion.Expression;

public class DaoNotificationSubscription extends DaoNumericId<GlamUserNotificationSubscription> {
	public void add(final NotificationSubscription subscription) throws GlamException {

		DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {

			// uniqueResult expects at most one row per keyId and token pair. When such a row
			// exists, nothing is written and its id is reused, so repeated calls add no rows and
			// do not change the stored userId.
			GlamUserNotificationSubscription existSubscription = (GlamUserNotificationSubscription) s
					.createCriteria(GlamUserNotificationSubscription.class)
					.add(Expression.eq("accessObjectId", subscription.getKeyId()))
					.add(Expression.eq("token", subscription.getToken())).uniqueResult();

			if (existSubscription == null) {
				GlamUserNotificationSubscription glamSubscription = new GlamUserNotificationSubscription();
				glamSubscription.setAccessObjectId(subscription.getKeyId());
				glamSubscription.setUserId(subscription.getUserId());
				glamSubscription.setToken(subscription.getToken());
				glamSubscription.setCreatedOn(Calendar.getInstance().getTime());
				s.save(glamSubscription);
				// The id is read after save, which assigns the generated identifier, so the
				// caller's object carries the new key.
				subscription.setId(glamSubscription.getId());
			} else {
				subscription.setId(existSubscription.getId());
			}

			// add returns void, so this value only satisfies the transactOnce callback.
			return true;
		});
	}
}
