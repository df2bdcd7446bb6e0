/*
 * Data access for GlamRoute entities and for the links between routes and points
 * (GlamRouteHasPoint), where each change is saved alongside a DaoHistoryRoute audit record. Many
 * operations come in pairs. A public wrapper opens its own session and transaction, delegates to
 * an overload that takes a Session, then commits, or rolls back on HibernateException, and closes
 * the session. The Session overloads do no transaction handling, so a caller can combine several
 * of them in one transaction. The link methods first resolve the route, then handle the points one
 * by one, collecting successes and not-found errors in a GlamRoutePointResult and flushing the
 * session at intervals.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dao.result.GlamRoutePointResult;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamRoute;
import com.elranix.glam.dbo.GlamRouteHasPoint;
import com.elranix.glam.dbo.GlamRouteHasPointPK;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.EntityNotFoundError;

import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;

public class RouteDao extends Dao<GlamRoute> {

	private static final Logger logger = Logger.getLogger(RouteDao.class); 

	public RouteDao() {
		super();
	}

	/**
	 * Builds a like restriction on routeName in which the caller's '*' wildcards become SQL '%',
	 * so "North*" matches any name starting with North. Returns null when routeName is null or
	 * empty.
	 */
	public Criterion buildFilter(String routeName) {
		Criterion crit = null;

		if (routeName != null && !routeName.isEmpty()) {
			routeName = routeName.replace('*', '%');
			crit = and(crit, Expression.like("routeName", routeName));
		}

		return crit;
	}

	/**
	 * Substring match: "ab" becomes "%ab%" and matches any routeName containing ab. A '*' is not
	 * translated here. Returns null for null or empty input.
	 */
	public Criterion buildAutoFilter(String routeName) {
		Criterion crit = null;

		if (routeName != null && !routeName.isEmpty()) {
			routeName = '%' + routeName + '%';
			crit =  and(crit, Expression.like("routeName", routeName));
		}

		return crit;
	}

	/**
	 * Runs the Session overload in its own transaction. On HibernateException the error is logged
	 * and the transaction rolled back, and the method returns the empty result created at the
	 * start, because the assignment from the overload never happened. The caller gets no
	 * exception.
	 */
	public GlamRoutePointResult addGlamRouteHasPoint(String routeId, List<RoutePoint> points, String userId) {
		GlamRoutePointResult result = new GlamRoutePointResult();
		
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			result = addGlamRouteHasPoint(routeId, points, s, userId);
			
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Could not add points to route. " + ex); 
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			return result;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Links each listed point to the route with its sequence number and writes a history record
	 * for each link. A missing route yields a result whose routeId is null and nothing else. A
	 * point id with no GlamPoint adds an EntityNotFoundError and is skipped. The caller owns the
	 * transaction, and exceptions propagate.
	 */
	public GlamRoutePointResult addGlamRouteHasPoint(String routeId, List<RoutePoint> points, Session s, String userId)
			throws HibernateException {
		GlamRoutePointResult result = new GlamRoutePointResult();
		try {
			Criteria critFindRoute = s.createCriteria(GlamRoute.class).add(Expression.eq("routeId", routeId));
			GlamRoute dboRoute = (GlamRoute) critFindRoute.uniqueResult();

			if (dboRoute == null) {
				logger.warn("Route could not be found on system using id of: " + routeId); 
				result.setRouteId(null);
				return result;
			} else {
				result.setRouteId(dboRoute.getRouteId());
			}
				
			Criteria critPoint = null;
			int batch = 0;
			DaoHistoryRoute daoHistory = new DaoHistoryRoute();
			for (RoutePoint point : points) {
				
				critPoint = s.createCriteria(GlamPoint.class)
						.add(Expression.eq("pointId", point.getPointId()));
				GlamPoint dboPoint = (GlamPoint) critPoint.uniqueResult();
				
				if (dboPoint == null) {
					logger.warn("Point does not exist for id of: " + point.getPointId());
					result.getServiceErrorList().add(new EntityNotFoundError("point", point.getPointId()));
				} else {
					// The link key is built from the routeId argument and the point id, and
					// saveOrUpdate lets Hibernate insert or update the row for that key.
					GlamRouteHasPointPK routeHasPointpk = new GlamRouteHasPointPK(point.getPointId(), routeId);
					GlamRouteHasPoint glamRoutePoint = new GlamRouteHasPoint(routeHasPointpk);
					glamRoutePoint.setRoutePointSeqNum(point.getRouteSeqNum());
					s.saveOrUpdate(glamRoutePoint);
					s.save(daoHistory.created(glamRoutePoint, userId));
					result.getSuccessfulPoints().add(point);
				}

				// batch counts every point, found or not. The post-increment test is true for 0,
				// 20, 40 and so on, so flushes follow points 1, 21, 41. flush writes the pending
				// rows and clear empties the session cache, which keeps memory bounded on long
				// lists.
				if (batch++ % 20 == 0) {
					s.flush();
					s.clear();
				}
			}
		} catch (HibernateException ex) {
			throw ex;
		}
		return result;
	}
	
	/**
	 * Same shape as the add wrapper: errors are logged and rolled back, and the empty result
	 * created here is returned instead of an exception.
	 */
	public GlamRoutePointResult updateGlamRouteHasPoint(String routeId, List<RoutePoint> points, String userId) {
		GlamRoutePointResult result = new GlamRoutePointResult();
		
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			result = updateGlamRouteHasPoint(routeId, points, s, userId);
			
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			logger.error("Could not add points to route. " + ex); 
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			return result;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Changes the sequence number only on links that already exist between this route and each
	 * point, and creates no links. A point not linked to this route is reported as an
	 * EntityNotFoundError even if the point itself exists.
	 */
	public GlamRoutePointResult updateGlamRouteHasPoint(String routeId, List<RoutePoint> points, Session s, String userId)
			throws HibernateException {
		GlamRoutePointResult result = new GlamRoutePointResult();
		try {
			Criteria critFindRoute = s.createCriteria(GlamRoute.class).add(Expression.eq("routeId", routeId));
			GlamRoute dboRoute = (GlamRoute) critFindRoute.uniqueResult();

			if (dboRoute == null) {
				logger.warn("Route could not be found on system using id of: " + routeId); 
				result.setRouteId(null);
				return result;
			} else {
				result.setRouteId(dboRoute.getRouteId());
			}
				
			Criteria critPoint = null;
			int batch = 0;
			DaoHistoryRoute daoHistory = new DaoHistoryRoute();
			for (RoutePoint point : points) {
				
				// Matches both halves of the composite key through the glamRouteHasPointpk
				// component path.
				critPoint = s.createCriteria(GlamRouteHasPoint.class)
					    .add(Expression.conjunction()
					        .add(Expression.eq("glamRouteHasPointpk.pointId", point.getPointId()))
					        .add(Expression.eq("glamRouteHasPointpk.routeId", routeId)));
				GlamRouteHasPoint dboPoint = (GlamRouteHasPoint) critPoint.uniqueResult();
				
				if (dboPoint == null) {
					logger.warn("Point does not exist for id of: " + point.getPointId());
					result.getServiceErrorList().add(new EntityNotFoundError("point", point.getPointId()));
				} else {
					dboPoint.setRoutePointSeqNum(point.getRouteSeqNum());
					s.update(dboPoint);
					s.save(daoHistory.updated(dboPoint, userId));
					result.getSuccessfulPoints().add(point);
	
					// Here the counter advances only for updated links, so not-found points do not
					// count toward the flush interval. The first flush follows the first
					// successful update.
					if (batch++ % 20 == 0) {
						s.flush();
						s.clear();
					}
				}
			}
		} catch (HibernateException ex) {
			throw ex;
		}
		return result;
	}
	
	/**
	 * Unlike the add and update wrappers, this one rethrows the HibernateException after the
	 * rollback.
	 */
	public GlamRoutePointResult removeGlamRouteHasPoint(String routeId, List<RoutePoint> points, String userId) {
		GlamRoutePointResult result = new GlamRoutePointResult();
		
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			result = removeGlamRouteHasPoint(routeId, points, s, userId);
			
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
		
		return result;
	}

	/**
	 * Bulk-deletes the link for each point. Points with no link are skipped silently, with no
	 * error entry. The history record is built from a new GlamRouteHasPoint holding only the key,
	 * since the deleted row is never loaded, so no sequence number is set on it.
	 */
	public GlamRoutePointResult removeGlamRouteHasPoint(String routeId, List<RoutePoint> points, Session s, String userId)
			throws HibernateException {
		GlamRoutePointResult result = new GlamRoutePointResult();
		try {
			Criteria critFindRoute = s.createCriteria(GlamRoute.class).add(Expression.eq("routeId", routeId));
			GlamRoute dboRoute = (GlamRoute) critFindRoute.uniqueResult();

			if (dboRoute == null) {
				logger.warn("Route could not be found on system using id of: " + routeId); 
				result.setRouteId(null);
				return result;
			} else {
				result.setRouteId(dboRoute.getRouteId());
			}
				
			// One HQL delete is prepared once and reused, with both parameters rebound on each
			// pass before executeUpdate.
			Query q = s.createQuery("DELETE FROM GlamRouteHasPoint WHERE glamRouteHasPointpk.routeId=:routeId AND glamRouteHasPointpk.pointId=:pointId ");
			
			int batch = 0;
			DaoHistoryRoute daoHistory = new DaoHistoryRoute();
			for (RoutePoint point : points) {
				q.setParameter("routeId", routeId);
				q.setParameter("pointId", point.getPointId());

				int deleted = q.executeUpdate();
				// executeUpdate returns the affected row count, so 0 means the point was not
				// linked to this route.
				if (deleted > 0) {
					GlamRouteHasPointPK pk = new GlamRouteHasPointPK(point.getPointId(), routeId);
					GlamRouteHasPoint deleteHasPoint = new GlamRouteHasPoint(pk);
					s.save(daoHistory.deleted(deleteHasPoint, userId));
					result.getSuccessfulPoints().add(point);
				} 
				// As in the add path, every point counts here, so flushes follow points 1, 21, 41.
				if (batch++ % 20 == 0) {
					s.flush();
					s.clear();
				}
			}
		} catch (HibernateException ex) {
			throw ex;
		}
		
		return result;
	}
	
	/**
	 * Runs the named query GlamRouteHasPoint.deleteByPointId in its own transaction with pointId
	 * bound. No history records are written here, and failures are rolled back and rethrown.
	 */
	public void removeGlamRouteHasPointByPointId(String pointId) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			s.getNamedQuery("GlamRouteHasPoint.deleteByPointId")
				.setString("pointId", pointId).executeUpdate();
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Same pattern as the point variant, binding routeId to the named query
	 * GlamRouteHasPoint.deleteByRouteId, with no history records.
	 */
	public void removeGlamRouteHasPointByRouteId(String routeId) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			s.getNamedQuery("GlamRouteHasPoint.deleteByRouteId")
				.setString("routeId", routeId).executeUpdate();
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}
	
	/**
	 * Stamps the user and current time on the route, then saves the route and its creation history
	 * record in one transaction, so both commit or neither does. Returns the id given back by add.
	 */
	public String addWithHistory(GlamRoute dboRoute, String userId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			dboRoute.setLastChangedBy(userId);
			dboRoute.setLastChangedOn(Calendar.getInstance().getTime());

			s.beginTransaction();
			String id = add(dboRoute, s);
			DaoHistoryRoute history = new DaoHistoryRoute();
			s.save(history.created(dboRoute, userId));
			s.getTransaction().commit();
			return id;
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	public void updateWithHistory(GlamRoute dboRoute, String userId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			updateWithHistory(s, dboRoute, userId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Stamps lastChangedBy and lastChangedOn, updates the route and saves an update history
	 * record, all in the caller's session. It begins and commits nothing, so the caller must
	 * commit, as the wrapper above does.
	 */
	public void updateWithHistory(Session s, GlamRoute dboRoute, String userId) throws HibernateException {
		dboRoute.setLastChangedBy(userId);
		dboRoute.setLastChangedOn(Calendar.getInstance().getTime());
		update(dboRoute, s);
		DaoHistoryRoute history = new DaoHistoryRoute();
		s.save(history.updated(dboRoute, userId));
	}

	public void deleteWithHistory(GlamRoute dboRoute, String userId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			deleteWithHistory(s, dboRoute, userId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * The change stamps are set just before the delete, so the history record taken afterwards
	 * carries the deleting user and time.
	 */
	public void deleteWithHistory(Session s, GlamRoute dboRoute, String userId) throws HibernateException {
		dboRoute.setLastChangedBy(userId);
		dboRoute.setLastChangedOn(Calendar.getInstance().getTime());
		delete(dboRoute, s);
		DaoHistoryRoute history = new DaoHistoryRoute();
		s.save(history.deleted(dboRoute, userId));
	}
}
