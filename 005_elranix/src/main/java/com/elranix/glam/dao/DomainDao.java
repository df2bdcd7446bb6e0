package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPointHistory;
import com.elranix.glam.dbo.GlamDomainAccessPointPK;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderHistory;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.DaoNumericId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DomainDao extends DaoNumericId<GlamDomain>
  {
  private final static Logger logger = Logger.getLogger(DomainDao.class);

  /**
   * Default value for domain listing order-on value.
   */
  private final static String DEFAULT_DOMAIN_ORDER_ON = "domainName";

  /**
   * Static map of all the ordering fields available.
   */
  private final static Map<String, String> STATIC_DOMAIN_ORDER_ON;
  static
    {
    // Initialize the static portion
    Map<String, String> temp = new HashMap<String, String>();

    temp.put(DEFAULT_DOMAIN_ORDER_ON, "domainName");
    temp.put("name", "domainName");

    STATIC_DOMAIN_ORDER_ON = Collections.unmodifiableMap(temp);
    }

  /**
   * Conditionally joins the filter criterion with given criterion for domain. A null or empty parent Id selects domains with a NULL parent
   * in the DB; a parent Id that is not a number is ignored.
   *
   * @param parentId string entity parent Id value
   * @param name string entity name value
   * @return Criterion of the verbose field combination (null if not applied)
   */
  public Criterion buildFilter(final String parentId, final String name)
    {
    Criterion filter = null;

    // A present parent Id must parse as an int; a value such as "12a" drops the parent filter and
    // leaves only the name filter.
    if (parentId != null && !parentId.isEmpty())
      {
      int intParentId = 0;

      try
        {
        intParentId = Integer.parseInt(parentId);

        filter = and(filter, Expression.eq("parentDomainId", intParentId));
        }
      catch (NumberFormatException ex)
        {
        logger.warn("Ignoring domain parent Id filter, could not convert to integer.");
        }
      }
    else
      {
      // Both null and "" select root domains, those with no parent.
      filter = and(filter, Expression.isNull("parentDomainId"));
      }

    if (name != null && !name.isEmpty())
      {
      // The name is used as a raw LIKE pattern, so the caller supplies any wildcards, for example
      // "abc%".
      filter = and(filter, Expression.like("domainName", name));
      }

    return filter;
    } // buildFilter

  /**
   * Finds domain by a domainName value.
   *
   * @param name supplied domainName value
   * @return the domain or null (if not found)
   */
  public GlamDomain findByName(final String name)
    {
    Criterion crit = Expression.eq("domainName", name);

    // Use the exception logging and "find by" descended functionality
    return findBy(GlamDomain.class, crit);
    }

  /**
   * Finds a domain by its Id.
   *
   * @param domainId the domain Id to search for
   * @return found domain described by the input Id
   */
  public GlamDomain findById(final int domainId)
    {
    Criterion crit = Expression.eq("domainId", domainId);

    // Use the exception logging and "find by" descended functionality
    return findBy(GlamDomain.class, crit);
    }

  /**
   * Finds a domain by its Id.
   *
   * @param domainId the domain Id to search for
   * @param s the Hibernate session to use
   * @return domain described by the input Id
   */
  public GlamDomain findById(final int domainId, final Session s)
    {
    Criterion crit = Expression.eq("domainId", domainId);

    // Use the exception logging and "find by" descended functionality
    return findBy(GlamDomain.class, crit, s);
    }

  /**
   * Gets a set of child domains for a defined parent domain Id.
   *
   * @param parentId origin domain Id from which to collect domain children
   * @param limit number of child domains to be returned
   * @param offset payload offset from starting end of child domains
   * @return list of found domain child(ren)
   */
  public List<GlamDomain> findDomainChildren(final int parentId, final int limit, final int offset)
    {
    Criterion crit = Expression.eq("parentDomainId", parentId);

    // Use the exception logging and "list" descended functionality
    return this.getList(GlamDomain.class, limit, offset, Order.asc("domainName"), crit);
    }

  /**
   * Gets a set of root domains that are not defined any parent.
   *
   * @param limit number of root domains to be returned
   * @param offset payload offset from starting end of root domains
   * @return list of found domain root(s)
   */
  public List<GlamDomain> findRootDomains(final int limit, final int offset)
    {
    Criterion crit = Expression.isNull("parentDomainId");

    // Use the exception logging and "list" descended functionality
    return this.getList(GlamDomain.class, limit, offset, Order.asc("domainName"), crit);
    }

  /**
   * Gets list of descending child domains given the parentIds (instead of single parentId value).<br>
   * <br>
   * This instead finds the children of any parent domain sent over.
   *
   * @param parentIds list of domain parent IDs
   * @param limit number of child domains to be returned
   * @param offset payload offset from starting end of child domains
   * @return list of found domain child(ren)
   */
  public List<GlamDomain> findDomainChildrenDesc(final Integer[] parentIds, final int limit, final int offset)
    {
    // An empty or null array is passed to Hibernate as it stands, with no guard here.
    Criterion crit = Expression.in("parentDomainId", parentIds);

    // Use the exception logging and "list" descended functionality
    return this.getList(GlamDomain.class, limit, offset, Order.asc("domainName"), crit);
    }

  /**
   * Despite the name, this selects the domains whose own Ids are listed, not their children.
   */
  public List<GlamDomain> findDomainChildrenAsc(final Integer[] domainIds, final int limit, final int offset)
    {
    Criterion crit = Expression.in("domainId", domainIds);

    // Use the exception logging and "list" descended functionality
    return this.getList(GlamDomain.class, limit, offset, Order.asc("domainName"), crit);
    }

  /**
   * Looks up the domain by Id for applying a lockdown.
   *
   * @param domainId specified domain Id
   * @return the domain matching the supplied Id
   */
  public GlamDomain applyLockDown(final int domainId)
    {
    Criterion crit = Expression.eq("domainId", domainId);

    // Use the exception logging and "find by" descended functionality
    return findBy(GlamDomain.class, crit);
    }

  /**
   * Looks up the domain by Id for removing a lockdown.
   *
   * @param domainId specified domain Id
   * @return the domain matching the supplied Id
   */
  public GlamDomain removeLockDown(final int domainId)
    {
    Criterion crit = Expression.eq("domainId", domainId);

    // Use the exception logging and "find by" descended functionality
    return findBy(GlamDomain.class, crit);
    }

  /**
   * Gets count of the domain entities in the system, optionally applying a filter criterion. No persistence exception thrown - catches
   * and logs any due issues and WILL return 0.
   *
   * @param crit optional domain filter for counting
   * @return count of the domain objects from the disk
   */
  public int getCount(final Criterion crit)
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("getUserCount");
      }

    int count = 0;
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Number num = null;

      Criteria critMain = s.createCriteria(GlamDomain.class);

      if (crit != null)
        {
        // Apply the incoming filter criterion
        critMain.add(crit);
        }

      // Pass on 0 as default value when there are no records
      num = (Number)critMain.setProjection(Projections.rowCount()).uniqueResult();

      if (num != null)
        {
        count = num.intValue();
        }
      }
    catch (HibernateException ex)
      {
      // The error is logged and swallowed, so a failed count cannot be told apart from an empty
      // result.
      logger.error("DAO getCount error: " + ex);
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    return count;
    } // getCount

  /**
   * Listing for domains in the system, optionally applying filters with ordering on, by and offset/limit applying. Persistence
   * exceptions are caught and logged.<br>
   * <br>
   * When the orderon parameter is empty or unknown, the domain name is used for ordering.
   *
   * @param limit paged limit size (number of rows)
   * @param offset paged offset (entity offset)
   * @param orderon criteria field by which to apply ordering
   * @param orderby desc for reverse or asc for forward order (default)
   * @param filter constraining filter criterion for filtering the resulting list
   * @return may be empty list of domains matching the listing criteria
   */
  public List<GlamDomain> listDomains(final int limit, final int offset, final String orderon, final String orderby, final Criterion filter)
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting keys...");
      }

    Session s = null;
    Order order = null;

    List<GlamDomain> domains = new ArrayList<GlamDomain>();
    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criteria critMain = s.createCriteria(GlamDomain.class);

      // order is always null here, so this branch always runs and an ordering is always added.
      if (order == null)
        {
        // orderon must not be null, or this throws NullPointerException outside the
        // HibernateException handler.
        if (!orderon.isEmpty())
          {
          if (STATIC_DOMAIN_ORDER_ON.containsKey(orderon))
            {
            // Both "domainName" and "name" map to the domainName property; any other key falls
            // back to domainName.
            order = SortingUtils.getOrderDirection(orderby, STATIC_DOMAIN_ORDER_ON.get(orderon));
            }
          else
            {
            order = SortingUtils.getOrderDirection(orderby, DEFAULT_DOMAIN_ORDER_ON);
            }
          }
        else
          {
          order = SortingUtils.getOrderDirection(orderby, DEFAULT_DOMAIN_ORDER_ON);
          }

        critMain.addOrder(order);
        }

      if (filter == null)
        {
        // No filter found, apply last chain just limit/offset
        domains = critMain.setMaxResults(limit).setFirstResult(offset).list();
        }
      else
        {
        // Apply full filter (added) and limit/offset
        domains = critMain.setMaxResults(limit).setFirstResult(offset).add(filter).list();
        }

      if (logger.isDebugEnabled())
        {
        logger.debug("Number of " + "keyholders: " + domains.size());
        }
      }
    catch (HibernateException ex)
      {
      logger.error("Get keys caused error: " + ex);

      // s is assigned before any Hibernate call in the try block, so it is not null when a
      // HibernateException arrives here.
      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }

    return domains;
    } // listDomains

  /**
   * Builds an unsaved history row from the composite key; the caller saves it in the same session
   * as the change it records.
   */
  private GlamDomainAccessPointHistory from(final GlamDomainAccessPoint domain, final String userId, final String hisAction)
    {
    GlamDomainAccessPointHistory history = new GlamDomainAccessPointHistory();

    history.setHisAction(hisAction);
    history.setLastChangedBy(userId);
    history.setAccessPointId(domain.getGlamDomainAccessPointPK().getAccessPointId());
    history.setDomainId(domain.getGlamDomainAccessPointPK().getDomainId());

    return history;
    }

  public GlamDomainAccessPointHistory created(final GlamDomainAccessPoint domain, final String userId)
    {
    return from(domain, userId, "CREATED");
    }

  public GlamDomainAccessPointHistory deleted(final GlamDomainAccessPoint domain, final String userId)
    {
    return from(domain, userId, "DELETED");
    }

  /**
   * Builds an unsaved history row for a holder association from its composite key; the caller
   * persists it.
   */
  private GlamDomainObjholderHistory from(final GlamDomainObjholder dbo, final String userId, final String hisAction)
    {
    GlamDomainObjholderHistory history = new GlamDomainObjholderHistory();

    history.setHisAction(hisAction);
    history.setLastChangedBy(userId);
    history.setUsrId(dbo.getGlamDomainObjholderPK().getUsrId());
    history.setDomainId(dbo.getGlamDomainObjholderPK().getDomainId());

    return history;
    }

  public GlamDomainObjholderHistory created(final GlamDomainObjholder domain, final String userId)
    {
    return from(domain, userId, "CREATED");
    }

  public GlamDomainObjholderHistory deleted(final GlamDomainObjholder domain, final String userId)
    {
    return from(domain, userId, "DELETED");
    }

  /**
   * Adds a domain access point to this database.
   *
   * @param domainAP domain access point object to be persisted
   * @param userId value for the user or service account ID that changed the entry
   * @throws HibernateException on any persistence exception
   */
  public void add(final GlamDomainAccessPoint domainAP, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      // The entity and its history row are saved in one transaction, so both are committed or both
      // are rolled back.
      s.save(domainAP);

      GlamDomainAccessPointHistory history = this.created(domainAP, userId);

      s.save(history);

      s.getTransaction().commit();
      }
    // NonUniqueResultException is an extension of HibernateException
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  /**
   * Saves or updates a domain access point in this database.
   *
   * @param domainAP domain access point object to be persisted
   * @param userId value for the user or service account ID that changed the entry
   * @throws HibernateException on any persistence exception
   */
  public void saveOrUpdate(final GlamDomainAccessPoint domainAP, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      this.saveOrUpdate(s, domainAP, userId);

      s.getTransaction().commit();
      }
    // NonUniqueResultException is an extension of HibernateException
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  /**
   * Saves or updates a domain access point in this database by a supplied opened session.
   *
   * @param s session to be used for the operation
   * @param domainAP domain access point object to be persisted
   * @param userId value for the user or service account ID that changed the entry
   * @throws HibernateException on any persistence exception
   */
  public void saveOrUpdate(final Session s, final GlamDomainAccessPoint domainAP, final String userId) throws HibernateException
    {
    s.saveOrUpdate(domainAP);

    // Every save or update is recorded as CREATED, even when an existing row is updated.
    GlamDomainAccessPointHistory history = this.created(domainAP, userId);

    s.save(history);
    }

  /**
   * Deletes a domain access point from this database.
   *
   * @param domainAP domain access point object to be removed
   * @param userId value for the user or service account ID that changed the entry
   * @throws HibernateException on any persistence exception
   */
  public void delete(final GlamDomainAccessPoint domainAP, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      // The history row takes its key values from the entity after the delete is queued; both
      // commit together.
      s.delete(domainAP);

      GlamDomainAccessPointHistory history = this.deleted(domainAP, userId);

      s.save(history);

      s.getTransaction().commit();
      }
    // NonUniqueResultException is an extension of HibernateException
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  /**
   * Gets the DAO entry by composite primary key.
   *
   * @param pk composite primary key (domain Id and access point Id)
   * @return null or the entry matching the given PK
   * @throws HibernateException on any persistence exception
   * @throws NonUniqueResultException the non unique result exception
   */
  public GlamDomainAccessPoint findDomainAccessPoint(final GlamDomainAccessPointPK pk) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    if (pk == null)
      {
      throw new NullPointerException("Criterion CANNOT be NULL.");
      }

    Session s = null;
    GlamDomainAccessPoint entity = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criterion crit = Expression.conjunction()
              .add(Expression.eq("glamDomainAccessPointPK.domainId", pk.getDomainId()))
              .add(Expression.eq("glamDomainAccessPointPK.accessPointId", pk.getAccessPointId()));

      // uniqueResult throws NonUniqueResultException when more than one row matches; the composite
      // key keeps this to at most one.
      entity = (GlamDomainAccessPoint)s.createCriteria(GlamDomainAccessPoint.class).add(crit).uniqueResult();
      }
    catch (HibernateException ex)
      {
      logger.error("Get keys caused error: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    return entity;
    } // findDomainAccessPoint

  /**
   * Gets the DAO entry by the lock (access point) Id.
   *
   * @param lockId lock (access point) Id
   * @return null or the entry matching the given lock Id
   * @throws HibernateException on any persistence exception
   * @throws NonUniqueResultException the non unique result exception
   */
  public GlamDomainAccessPoint findDomainAccessPointForLock(final String lockId) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    if (lockId == null)
      {
      throw new NullPointerException("Criterion CANNOT be NULL.");
      }

    Session s = null;
    GlamDomainAccessPoint entity = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criterion crit = Expression.conjunction()
              .add(Expression.eq("glamDomainAccessPointPK.accessPointId", lockId));

      // Only the access point Id is matched, so a lock assigned to several domains makes
      // uniqueResult throw NonUniqueResultException.
      entity = (GlamDomainAccessPoint)s.createCriteria(GlamDomainAccessPoint.class).add(crit).uniqueResult();
      }
    catch (HibernateException ex)
      {
      logger.error("Get keys caused error: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    return entity;
    } // findDomainAccessPointForLock

  /**
   * Gets the Ids of the domains assigned to the user, expanded through FilterUtils.descendChildren.
   *
   * @param userId user Id
   * @return domainIds for the supplied user (empty when none are assigned)
   * @throws HibernateException on any persistence exception
   * @throws NonUniqueResultException the non unique result exception
   */
  public ArrayList<Integer> findDomainIdsForUser(final String userId) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    if (userId == null)
      {
      throw new NullPointerException("Criterion CANNOT be NULL.");
      }

    Session s = null;
    List<GlamDomainObjholder> assignedDomainList;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criterion crit = Expression.conjunction()
              .add(Expression.eq("glamDomainObjholderPK.usrId", userId));

      assignedDomainList = s.createCriteria(GlamDomainObjholder.class).add(crit).list();

      if ((assignedDomainList != null) && (!assignedDomainList.isEmpty()))
        {
        // Build a comma separated list of the assigned domain Ids
        StringBuilder sb = new StringBuilder();
        // The Ids are joined without a trailing comma, for example Ids 3, 7 and 9 give "3,7,9".
        int indexMax = assignedDomainList.size() - 1;

        for (int i = 0; i < assignedDomainList.size(); i++)
          {
          GlamDomainObjholder dboDomain = assignedDomainList.get(i);

          sb.append(dboDomain.getGlamDomainObjholderPK().getDomainId().toString());

          if (i < indexMax)
            {
            sb.append(",");
            }
          }

        // Returns from inside try; finally still closes the session before the caller gets the
        // list.
        return FilterUtils.descendChildren(true, sb.toString(), sessionFactory);
        }
      }
    catch (HibernateException ex)
      {
      logger.error("Get keys caused error: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    // Reached only when the user has no assigned domains.
    return new ArrayList<Integer>();
    }

  /**
   * Gets the DAO entries by the lock (access point) Id.
   *
   * @param lockId lock (access point) Id
   * @return the entries matching the given lock Id (may be empty)
   * @throws HibernateException on any persistence exception
   * @throws NonUniqueResultException the non unique result exception
   */
  public List<GlamDomainAccessPoint> findDomainAccessPoints(final String lockId) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    Session s = null;
    List<GlamDomainAccessPoint> entries = new ArrayList<GlamDomainAccessPoint>();

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criterion crit = Expression.eq("glamDomainAccessPointPK.accessPointId", lockId);

      entries = (List<GlamDomainAccessPoint>)s.createCriteria(GlamDomainAccessPoint.class).add(crit).list();
      }
    catch (HibernateException ex)
      {
      logger.error("Get keys caused error: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    return entries;
    } // findDomainAccessPoints

  /**
   * Gets the lock entries by a defined domain Id and lockdown filter. Only locks whose lockdown flag is the opposite of the
   * desired lockdown value are returned.
   *
   * @param domainId targeted domain Id for getting domain lock entry-children
   * @param limit limits the number of returned entries
   * @param desiredLockdown lockdown state wanted; only locks not yet in that state are picked up
   * @return the entries matching the given domainId (may be empty)
   * @throws HibernateException on any persistence exception
   * @throws NonUniqueResultException the non unique result exception
   */
  public List<GlamDomainAccessPoint> findDomainAccessPoints(final int domainId, final int limit,
          final boolean desiredLockdown) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    Session s = null;
    List<GlamDomainAccessPoint> entries = new ArrayList<GlamDomainAccessPoint>();

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criterion crit = Expression.eq("glamDomainAccessPointPK.domainId", domainId);

      entries = (List<GlamDomainAccessPoint>)s.createCriteria(GlamDomainAccessPoint.class).add(crit)
              .createAlias("glamAccessPoint", "lock", CriteriaSpecification.LEFT_JOIN).add(Expression.eq("lock.inLockdown", !desiredLockdown)).setMaxResults(limit).list();
      }
    catch (HibernateException ex)
      {
      logger.error("Find locks in domain caused error: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    return entries;
    } // findDomainAccessPoints

  public void add(final GlamDomainObjholder domainAP, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      s.save(domainAP);

      GlamDomainObjholderHistory history = this.created(domainAP, userId);

      s.save(history);

      s.getTransaction().commit();
      }
    // NonUniqueResultException is an extension of HibernateException
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  public void delete(final GlamDomainObjholder domainAP, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      s.delete(domainAP);

      GlamDomainObjholderHistory history = this.deleted(domainAP, userId);

      s.save(history);

      s.getTransaction().commit();
      }
    // NonUniqueResultException is an extension of HibernateException
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  public GlamDomainObjholder find(final GlamDomainObjholderPK pk) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    if (pk == null)
      {
      throw new NullPointerException("Criterion CANNOT be NULL.");
      }

    Session s = null;
    GlamDomainObjholder entity = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criterion crit = Expression.conjunction()
              .add(Expression.eq("glamDomainObjholderPK.domainId", pk.getDomainId()))
              .add(Expression.eq("glamDomainObjholderPK.usrId", pk.getUsrId()));

      entity = (GlamDomainObjholder)s.createCriteria(GlamDomainObjholder.class).add(crit).uniqueResult();
      }
    catch (HibernateException ex)
      {
      logger.error("Get keys caused error: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    return entity;
    }

  /**
   * Gets the domain holder associations by user.
   *
   * @param usrId id of the user
   * @return the entries matching the given usrId (may be empty)
   * @throws HibernateException on any persistence exception
   * @throws NonUniqueResultException the non unique result exception
   */
  public List<GlamDomainObjholder> find(final String usrId) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    Session s = null;
    List<GlamDomainObjholder> entries = new ArrayList<GlamDomainObjholder>();

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      Criterion crit = Expression.eq("glamDomainObjholderPK.usrId", usrId);

      entries = (List<GlamDomainObjholder>)s.createCriteria(GlamDomainObjholder.class).add(crit).list();
      }
    catch (HibernateException ex)
      {
      logger.error("Get keys caused error: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }

    return entries;
    } // find

  /**
   * Drills into the domains, handles all of their children and then deletes the domains themselves, with history,
   * in a single transaction.
   *
   * @param domains the domains whose children are to be handled
   * @param userId user making the change
   * @param delete The type of handling to do, true is deleting the children
   * @throws HibernateException on any persistence related exception
   * @throws NonUniqueResultException in case Hibernate's unique result has multiple rows
   */
  public void drillDownDeleteParents(final List<GlamDomain> domains, final boolean delete, final String userId) throws HibernateException, NonUniqueResultException
    {
    if (logger.isDebugEnabled())
      {
      logger.debug("Getting entity...");
      }

    List<GlamDomain> children = new ArrayList<GlamDomain>();

    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      // The whole tree is handled in one transaction, so a failure at any depth rolls back every
      // delete, update and history row.
      drillDownDeleteParents(s, domains, delete, userId);

      s.getTransaction().commit();
      }
    catch (HibernateException ex)
      {
      logger.error("Drill down handling of domains failed: " + ex);

      if (s.getTransaction() != null && s.getTransaction().isActive())
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.clear();
        s.close();
        }
      }
    } // drillDownDeleteParents

  /**
   * Drills into the domains, handles all of their children and then deletes the domains themselves, with history.
   *
   * @param s Hibernate session to use for this transaction
   * @param domains the domains whose children are to be handled
   * @param userId user making the change
   * @param delete The type of handling to do, true is deleting the children
   * @throws HibernateException on any persistence related exception
   * @throws NonUniqueResultException in case Hibernate's unique result has multiple rows
   */
  public void drillDownDeleteParents(final Session s, final List<GlamDomain> domains, final boolean delete, final String userId)
          throws HibernateException, NonUniqueResultException
    {
    try
      {
      // Children are handled before the given domains are deleted, so no remaining child row
      // refers to a deleted parent.
      drillDownDelete(s, domains, delete, userId);

      // A second DAO instance does the parent deletes on the same session, so they still belong to
      // the caller's transaction.
      DomainDao daoDomain = new DomainDao();

      for (GlamDomain parentDomain : domains)
        {
        daoDomain.deleteWithHistory(s, parentDomain, userId);
        }
      }
    catch (HibernateException ex)
      {
      throw ex;
      }
    } // drillDownDeleteParents

  /**
   * Drills into the domains and handles all of their children recursively, with history.<br>
   * <br>
   * Does not handle the given domains themselves.<br>
   * <br>
   * Action argument: false moves the children to the root (sets the child's parent to null), true deletes the children (the whole subtree).
   *
   * @param s Hibernate session to use for this transaction
   * @param domains the domains whose children are to be handled
   * @param userId user making the change
   * @param delete The type of handling to do, true is deleting the children
   * @throws HibernateException on any persistence related exception
   * @throws NonUniqueResultException in case Hibernate's unique result has multiple rows
   */
  protected void drillDownDelete(final Session s, final List<GlamDomain> domains, final boolean delete, final String userId)
          throws HibernateException, NonUniqueResultException
    {
    try
      {
      for (GlamDomain domain : domains)
        {
        if (logger.isDebugEnabled())
          {
          logger.debug("Parent domain: " + domain.getDomainName());
          }

        Criterion crit = Expression.eq("parentDomainId", domain.getDomainId());

        Criteria mainCrit = s.createCriteria(GlamDomain.class).add(crit);

        Number num = null;

        // Counts the children first so the entity list is only loaded for a domain that has any; a
        // null count is read as zero.
        num = (Number)mainCrit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();

        int count = 0;

        if (num != null)
          {
          count = num.intValue();
          }

        // Reset the projection so the same criteria returns the child entities
        mainCrit.setProjection(null);

        // Setting the projection to null leaves the criteria returning rows as a projection would,
        // so the root entity transformer is restored before list() to get GlamDomain objects back.
        mainCrit.setResultTransformer(Criteria.ROOT_ENTITY);

        if (count > 0)
          {
          if (logger.isDebugEnabled())
            {
            logger.debug("There are " + count + " children in this domain.");
            }

          List<GlamDomain> children = mainCrit.list();

          // Do a recursion drill down, if there are children to be deleted
          if (delete)
            {
            drillDownDelete(s, children, delete, userId);
            }

          for (GlamDomain childDomain : children)
            {
            if (logger.isDebugEnabled())
              {
              logger.debug("Handling child domain: " + childDomain.getDomainName());
              }

            if (delete)
              {
              // Delete the child, its own children were handled by the recursion
              deleteWithHistory(s, childDomain, userId);
              }
            else
              {
              // Remove the parent of the child
              childDomain.setParentDomainId(null);

              updateWithHistory(s, childDomain, userId);
              }
            }

          // Flush the changes of this level and clear the session
          s.flush();
          // Clearing keeps the session from growing across a large tree; entities loaded earlier
          // in the caller become detached after this point.
          s.clear();
          }
        }
      }
    catch (HibernateException ex)
      {
      throw ex;
      }
    } // drillDownDelete

  /**
   * Holder for a transaction result.
   *
   * @param <T> type of the result
   */
  public static final class TransactionResult<T>
    {
    // The primary transaction result object
    T result;
    }

  /**
   * Placeholder for a session transaction; always returns null.
   *
   * @param <T> domain transaction object DBO mapping
   * @param dbo domain object
   * @return always null
   */
  static <T extends GlamDomain> TransactionResult<T> sessionTransaction(T dbo)
    {
    // Always returns null and never opens a session.
    return null;
    }

  /**
   * Adds domain to the underlying DB along with history.
   *
   * @param dboDomain the domain to be put on the disk
   * @param userId user who made the change
   * @return the persisted domain Id (on success)
   * @throws HibernateException on any persistence related issue
   */
  public int addWithHistory(final GlamDomain dboDomain, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      int id = addWithHistory(s, dboDomain, userId);

      s.getTransaction().commit();

      return id;
      }
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  /**
   * Adds domain to the underlying DB along with history, using the supplied session.
   *
   * @param s the Hibernate session to use
   * @param dboDomain the domain to be put on the disk
   * @param userId user who made the change
   * @return the persisted domain Id (on success)
   * @throws HibernateException on any persistence related issue
   */
  public int addWithHistory(final Session s, final GlamDomain dboDomain, final String userId) throws HibernateException
    {
    dboDomain.setLastChangedBy(userId);
    // The audit fields are set before the write so the stored row and its history entry show the
    // same user and time.
    dboDomain.setLastChangedOn(Calendar.getInstance().getTime());

    // The Id is returned after the save within the session, before the caller commits; a rollback
    // afterwards leaves an Id with no row.
    int id = add(dboDomain, s);

    DaoHistoryDomain daoHistoryDomain = new DaoHistoryDomain();

    // Apply the history expansion of the transaction
    s.save(daoHistoryDomain.created(dboDomain, userId));

    return id;
    } // addWithHistory

  /**
   * Sets the requested changes for an existing domain of this database along with history.
   *
   * @param dboDomain domain to be updated
   * @param userId user who made the change
   * @throws HibernateException on any persistence related issue
   */
  public void updateWithHistory(final GlamDomain dboDomain, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      updateWithHistory(s, dboDomain, userId);

      s.getTransaction().commit();
      }
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  /**
   * Sets the requested changes for an existing domain of this database along with history.
   *
   * @param s the Hibernate session to use
   * @param dboDomain domain to be updated
   * @param userId user who made the change
   * @throws HibernateException on any persistence related issue
   */
  public void updateWithHistory(final Session s, final GlamDomain dboDomain, final String userId) throws HibernateException
    {
    dboDomain.setLastChangedBy(userId);
    dboDomain.setLastChangedOn(Calendar.getInstance().getTime());

    update(dboDomain, s);

    DaoHistoryDomain daoHistoryDomain = new DaoHistoryDomain();

    // Apply the history expansion of the transaction
    s.save(daoHistoryDomain.updated(dboDomain, userId));
    } // updateWithHistory

  /**
   * Deletes an existing domain from this database along with history.
   *
   * @param dboDomain domain to be deleted
   * @param userId user who made the change
   * @throws HibernateException on any persistence related issue
   */
  public void deleteWithHistory(final GlamDomain dboDomain, final String userId) throws HibernateException
    {
    Session s = null;

    try
      {
      // Open a fresh session
      s = sessionFactory.openSession();

      s.beginTransaction();

      deleteWithHistory(s, dboDomain, userId);

      s.getTransaction().commit();
      }
    catch (HibernateException ex)
      {
      if (s != null && s.getTransaction() != null)
        {
        // Abort transaction
        s.getTransaction().rollback();
        }

      throw ex;
      }
    finally
      {
      if (s != null)
        {
        // Free up session resources
        s.close();
        }
      }
    }

  /**
   * Deletes an existing domain from this database along with history.
   *
   * @param s the Hibernate session to use
   * @param dboDomain domain to be deleted
   * @param userId user who made the change
   * @throws HibernateException on any persistence related issue
   */
  public void deleteWithHistory(final Session s, final GlamDomain dboDomain, final String userId) throws HibernateException
    {
    dboDomain.setLastChangedBy(userId);
    // The audit fields are stamped before deletion so the history row created below can copy them.
    dboDomain.setLastChangedOn(Calendar.getInstance().getTime());

    delete(dboDomain, s);

    DaoHistoryDomain daoHistoryDomain = new DaoHistoryDomain();

    // Apply the history expansion of the transaction
    s.save(daoHistoryDomain.deleted(dboDomain, userId));
    } // deleteWithHistory
  }
