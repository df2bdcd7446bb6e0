/*
 * Manages single-use refresh tokens. requestRefreshToken stores a new GUID token for a user with
 * an expiry, refreshToken checks and consumes one, and deleteRefreshTokens removes all of a user's
 * tokens. Each operation runs in its own DatabaseHandler transaction.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamRefreshToken;
import com.elranix.krest.dao.DaoNumericLong;
import com.elranix.sog.logic.exception.GlamException;

import java.util.Date;
import java.util.Objects;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoToken extends DaoNumericLong<GlamRefreshToken> {
	public DaoToken() {
		super();
	}

	public DaoToken(SessionFactory sessionFactory) {
		super();
		this.sessionFactory = sessionFactory;
	}

	public String requestRefreshToken(String userId, long expireSeconds) throws GlamException {

		String ticket = DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {

			long now = System.currentTimeMillis();
			// Converts seconds to milliseconds in long arithmetic; for example, 3600 becomes
			// 3,600,000 ms, one hour after now.
			long expireIn = now + (expireSeconds * 1000l);
			Date dateExpire = new Date(expireIn);

			GlamRefreshToken glamRefreshToken = new GlamRefreshToken();
			glamRefreshToken.setCreatedOn(new Date(now));
			glamRefreshToken.setExpireOn(dateExpire);
			glamRefreshToken.setRefreshToken(generateGUID());
			glamRefreshToken.setUserId(userId);

			s.save(glamRefreshToken);
			return glamRefreshToken.getRefreshToken();
		});

		return ticket;
	}

	/**
	 * Returns false and keeps the row for an unknown token or one owned by another user. An
	 * expired token is deleted and yields false, and a valid one is deleted and yields true, so
	 * each token confirms at most once.
	 */
	public boolean refreshToken(String userId, String ticketToken) throws GlamException {

		Boolean confirmed = DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {
			long now = System.currentTimeMillis();
			Date nowDate = new Date(now);

			GlamRefreshToken confirmTicket = (GlamRefreshToken) s.createCriteria(GlamRefreshToken.class)
					.add(Expression.eq("refreshToken", ticketToken)).uniqueResult();

			if (confirmTicket == null)
				return false;
			if (!Objects.equals(confirmTicket.getUserId(), userId))
				return false;
			// A token whose expiry equals now still counts as valid, because after means strictly
			// later.
			if (nowDate.after(confirmTicket.getExpireOn())) {
				s.delete(confirmTicket);
				return false;
			}

			s.delete(confirmTicket);
			return true;
		});

		return confirmed;
	}

	public boolean deleteRefreshTokens(String userId) throws GlamException {
		Boolean confirmed = DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {
			// A bulk HQL delete that runs in the database without loading rows; the method returns
			// true even when the user had no tokens.
			Query q = s.createQuery("DELETE FROM GlamRefreshToken WHERE userId = :userId");
			q.setParameter("userId", userId);
			q.executeUpdate();
			return true;
		});
		return confirmed;
	}

}
