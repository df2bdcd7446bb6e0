/*
 * Abstract base for history DAOs that adds a lookup of a user's latest name from GlamHisObjholder
 * history rows, taking only the newest row by lastChangedOn.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.krest.dao.DaoNumericLong;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public abstract class DaoHistoryUserBase<T> extends DaoNumericLong<T> {

	
	private static final Logger  logger = LogManager.getLogger(DaoHistoryUserBase.class);
	/**
	 * Opens its own Session instead of taking a caller's, and returns null when no history row
	 * exists or a HibernateException occurs; the finally block clears and closes that session in
	 * every case.
	 */
	public UserMinimal findUser(String userId) {

		Session s = null;
		UserMinimal result = null;

		try {
			s = sessionFactory.openSession();

			@SuppressWarnings("unchecked")
			List<GlamHisObjholder> historyUsers =s.createCriteria(GlamHisObjholder.class)
				.add(Expression.eq("usrId", userId))
				.addOrder(Order.desc("lastChangedOn"))
				.setMaxResults(1)
				.list();

			if(historyUsers != null && !historyUsers.isEmpty()){
				result = new UserMinimal();
				result.setUserId(historyUsers.get(0).getUsrId());
				result.setFirstName(historyUsers.get(0).getUsrFirstname());
				result.setLastName(historyUsers.get(0).getUsrLastname());
			}

		} catch (HibernateException ex) {
			logger.error("Failed to retrieve keyholder history. {}", ex);

			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			return result;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return result;
	}
	
	
}
