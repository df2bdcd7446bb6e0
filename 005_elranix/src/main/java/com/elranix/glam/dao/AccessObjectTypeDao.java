package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectType;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.utils.HibernateUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.ext.exam.result.CenterResult;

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

/**
 * Class for retrieving access object type information
 */
public class AccessObjectTypeDao extends DaoNumericId<GlamAccessObjectType> {

  /** Specifies the logger for the class */
  private static final Logger logger = LogManager.getLogger(AccessObjectTypeDao.class);

  /** Specifies the default order column name */
  private static final String DEFAULT_ORDER_ON = "family";

  /** Specifies allowed order column names and mapping to DB field name */
  private static final Map<String, String> STATIC_ORDER_ON;

  static {
    // Keys are the order names a caller may pass and values are the mapped columns; "type" is an
    // alias that also sorts on family, not on the type column.
    Map<String, String> temp = new HashMap<>();
    temp.put("pcb", "pcb");
    temp.put("family", "family");
    temp.put("type", "family");

    // Wrapped unmodifiable so the shared static map cannot be changed by callers of addOrder.
    STATIC_ORDER_ON = Collections.unmodifiableMap(temp);
  }

  /**
   * Creates an instance of AccessObjectTypeDao
   */
  public AccessObjectTypeDao() {
  }

  /**
   * Builds an instance of AccessObjectTypeDao
   *
   * @param sessionFactory
   *          the session factory
   */
  public AccessObjectTypeDao(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  /**
   * Lists the access object types matching the filter
   *
   * @return paged list of access object types
   */
  public CenterResult<GlamAccessObjectType> list(Pagination pagination, Criterion filter) {
    if (logger.isDebugEnabled()) {
      logger.debug("Getting access object types...");
    }

    Session s = null;
    CenterResult<GlamAccessObjectType> list = new CenterResult<>();

    try {
      s = sessionFactory.openSession();
      Criteria critMain = s.createCriteria(GlamAccessObjectType.class);
      if (filter != null) {
        critMain.add(filter);
      }

      // Ordering names outside STATIC_ORDER_ON are resolved by HibernateUtils against this map,
      // with "family" as the fallback column.
      HibernateUtils.addOrder(critMain, pagination, STATIC_ORDER_ON, DEFAULT_ORDER_ON);

      // This logs the count of the empty result holder, which is still unfilled at this point, not
      // the number of rows fetched.
      if (logger.isDebugEnabled()) {
        logger.debug("Number of access object types: " + list.getCount());
      }

      return HibernateUtils.list(critMain, pagination);

    } catch (HibernateException ex) {
      logger.error("Get access object type caused error: " + ex);
      // The session is only opened here, so a transaction is rolled back only if one was started
      // and is still active.
      if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
        s.getTransaction().rollback();
      }
      // On a Hibernate failure the caller gets an empty result rather than an exception.
      return list;
    } finally {
      if (s != null) {
        s.close();
      }
    }
  }

  /**
   * Find GlamAccessObjectType by pcb and family
   *
   * @param s
   *          the database session service
   * @param family
   *          the family field
   * @param pcb
   *          the pcb field
   *
   * @return the GlamAccessObjectType object
   */
  public GlamAccessObjectType find(Session s, String family, String pcb) {
    // Matches on both pcb and family; uniqueResult throws if more than one row matches, and
    // returns null if none does.
    Criteria criteria = s.createCriteria(GlamAccessObjectType.class).add(Expression.eq("pcb", pcb))
        .add(Expression.eq("family", family));
    return (GlamAccessObjectType) criteria.uniqueResult();
  }

  /**
   * Create a new instance of GlamAccessObjectType
   *
   * @param s
   *          the database session service
   * @param family
   *          the family field
   * @param pcb
   *          the pcb field
   *
   * @return the GlamAccessObjectType object
   */
  public GlamAccessObjectType create(Session s, String family, String pcb, Integer keyType) {
    GlamAccessObjectType accessObjectType = new GlamAccessObjectType();
    accessObjectType.setFamily(family);
    accessObjectType.setPcb(pcb);
    accessObjectType.setType(keyType);
    accessObjectType.setDeleted(false);
    // New rows always start not deleted; the caller's session owns the transaction and the flush.
    s.saveOrUpdate(accessObjectType);
    return accessObjectType;
  }
}
