/*
 * Lists, creates, updates, toggles and looks up over-the-air update schedules. Writes run inside a
 * DatabaseHandler transaction and stamp the DAO's lastChangedById; list opens and closes its own
 * session, while the findByScheduleId methods are given one by the caller.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.utils.HibernateUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;

public class DaoAccessObjectOtaSchedule extends DaoNumericId<GlamAccessObjectOtaSchedule> {
  private static final Logger logger = LogManager.getLogger(DaoAccessObjectOtaSchedule.class);

  /** Specifies the default order column name */
  private static final String DEFAULT_ORDER_ON = "name";

  /** Specifies allowed order column names and mapping to DB field name */
  private static final Map<String, String> STATIC_ORDER_ON;

  static {
    // Both allowed client sort keys map to the identically named columns; name is the default
    // sort.
    Map<String, String> temp = new HashMap<>();
    temp.put("name", "name");
    temp.put("description", "description");

    STATIC_ORDER_ON = Collections.unmodifiableMap(temp);
  }

  public DaoAccessObjectOtaSchedule(SessionFactory sessionFactory, String lastChangedById) {
    this.sessionFactory = sessionFactory;
    setLastChangedById(lastChangedById);
  }

  /**
   * Starts from an empty conjunction and lets like and isTrue fold each text filter onto it for
   * the name, description and isEnabled fields, then hands the single criterion to the varargs
   * list.
   */
  public CenterResult<GlamAccessObjectOtaSchedule> list(
      Pagination pagination, String name, String description, String enabled) {
    Criterion filter = Expression.conjunction();
    filter = like(filter, name, "name");
    filter = like(filter, description, "description");
    filter = isTrue(filter, "isEnabled", enabled);
    return list(pagination, filter);
  }

  public CenterResult<GlamAccessObjectOtaSchedule> list(
      Pagination pagination, Criterion... filter) {
    if (logger.isDebugEnabled()) {
      logger.debug("Getting access object ota schedules...");
    }

    Session s = null;
    CenterResult<GlamAccessObjectOtaSchedule> list = new CenterResult<>();

    try {
      s = sessionFactory.openSession();
      Criteria critMain = s.createCriteria(GlamAccessObjectOtaSchedule.class);
      // A null varargs array and null entries are both skipped, so callers can pass optional
      // criteria directly.
      if (filter != null) {
        for (Criterion c : filter) {
          if (c != null) {
            critMain.add(c);
          }
        }
      }

      HibernateUtils.addOrder(critMain, pagination, STATIC_ORDER_ON, DEFAULT_ORDER_ON);

      if (logger.isDebugEnabled()) {
        logger.debug("Number of access object ota schedules: " + list.getCount());
      }

      return HibernateUtils.list(critMain, pagination);

    } catch (HibernateException ex) {
      logger.error("Get access object object ota schedules caused error: " + ex);
      if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
        s.getTransaction().rollback();
      }
      return list;
    } finally {
      if (s != null) {
        s.close();
      }
    }
  }

  public GlamAccessObjectOtaSchedule createOtaSchedule(GlamAccessObjectOtaSchedule dbo)
      throws GlamException {
    DatabaseHandler handler = new DatabaseHandler(sessionFactory);

    return handler.transactOnce(
        (session, tx) -> {
          // New schedules start enabled and not deleted, whatever the incoming object held.
          dbo.setLastChangedBy(getLastChangedById());
          dbo.setEnabled(true);
          dbo.setDeleted(false);
          session.save(dbo);
          dbo.setId(dbo.getId());
          return dbo;
        });
  }

  public GlamAccessObjectOtaSchedule updateOtaSchedule(GlamAccessObjectOtaSchedule dbo)
      throws GlamException {
    DatabaseHandler handler = new DatabaseHandler(sessionFactory);
    return handler.transactOnce(
        (session, tx) -> {
          // Update also forces enabled and not deleted, so saving a disabled schedule through this
          // method turns it back on.
          dbo.setLastChangedBy(getLastChangedById());
          dbo.setEnabled(true);
          dbo.setDeleted(false);
          session.update(dbo);
          return dbo;
        });
  }

  public GlamAccessObjectOtaSchedule enableOrDisable(Integer id, boolean enabled)
      throws GlamException {
    DatabaseHandler handler = new DatabaseHandler(sessionFactory);
    return handler.transactOnce(
        (session, tx) -> {
          GlamAccessObjectOtaSchedule dbo =
              findBy(GlamAccessObjectOtaSchedule.class, Expression.eq("id", id), session);
          // An unknown id ends the transaction with an EntityNotFoundException that names field id
          // and its value.
          if (dbo == null) {
            EntityNotFoundError error = new EntityNotFoundError();
            error.setFieldName("id");
            error.setFieldValue(id.toString());
            throw new EntityNotFoundException(error);
          }

          dbo.setLastChangedBy(getLastChangedById());
          // Only the enabled flag and lastChangedBy are changed on the loaded record; its other
          // fields keep their stored values.
          dbo.setEnabled(enabled);
          session.update(dbo);
          return dbo;
        });
  }

  /**
   * Parses the text id and delegates to the Integer overload; for example "12" looks up id 12,
   * while null, "" or "x12" make parseInt throw and the method returns null.
   */
  public GlamAccessObjectOtaSchedule findByScheduleId(Session s, String scheduleId) {
    try {

      int id = Integer.parseInt(scheduleId);
      return findByScheduleId(s, Integer.valueOf(id));
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  public GlamAccessObjectOtaSchedule findByScheduleId(Session s, Integer scheduleId) {
    return findBy(GlamAccessObjectOtaSchedule.class, Expression.eq("id", scheduleId));
  }
}
