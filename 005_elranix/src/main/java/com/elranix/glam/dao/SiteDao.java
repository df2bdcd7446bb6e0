/*
 * Provides Hibernate data access for sites: it builds criteria filters, lists sites page by page
 * (optionally with their locks and the locks' domains), creates, updates and deletes sites with
 * history records, and links sites to locks and assets. Each public write method that takes no
 * Session opens a session from the inherited session factory and begins a transaction. It then
 * delegates to an overload that takes the Session, commits, rolls back on HibernateException and
 * closes the session in finally. Validation problems such as a duplicate name or an unknown site
 * are reported by adding entries to the caller's ServiceErrorList, except in the asset methods,
 * which throw EntityNotFoundException. The filter builders return Criterion objects whose property
 * paths and aliases must match the criteria they are later added to.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.Domain;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Site;
import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.converter.ConverterDomain;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.ConverterSite;
import com.elranix.glam.dao.result.GlamSiteResult;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamSite;
import com.elranix.glam.dbo.GlamSiteAccessPoint;
import com.elranix.glam.dbo.GlamSiteAsset;
import com.elranix.glam.dbo.GlamSiteAssetPK;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Data access object for GlamSite entities. The sessionFactory field used by the session-opening
 * methods is inherited from Dao, as are the and and generateGUID helpers.
 */
public class SiteDao extends Dao<GlamSite> {
    private static final Logger logger = Logger.getLogger(SiteDao.class);
    /**
     * Translates sort keys accepted from callers into GlamSite property names for ordering in
     * getAll; keys not in this map fall back to siteId.
     */
    private static final Map<String, String> ORDER_MAP;

    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("siteId", "siteId");
        temp.put("name", "siteName");
        temp.put("description", "siteDescription");
        temp.put("code", "siteCode");
        temp.put("address", "siteAddress");
        // Wrapped as unmodifiable because the map is a shared static, so no caller can add sort
        // keys at runtime.
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * Leaves the session factory unset, so it must be supplied through the inherited setter before
     * any method that opens a session is called.
     */
    public SiteDao() {
    }

    public SiteDao(SessionFactory sessionFactory) {
        setSessionFactory(sessionFactory);
    }

    /**
     * Each non-empty argument adds one clause, joined to the previous ones with the inherited and
     * helper starting from null. If every argument is null or empty, null is returned, which
     * getAll treats as no filter. A '*' in the name, code or address becomes the SQL LIKE wildcard
     * '%', so "Main*" matches every site name starting with "Main".
     */
    public Criterion buildFilter(String filterSiteId, String filterName,
            String filterCode, String filterAddress) {

        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(filterSiteId)) {
            // The site id filter is expanded by FilterUtils into an array of ids and matched with
            // an IN clause rather than LIKE, so wildcards do not apply to ids.
            String[] ids = FilterUtils.getStringIdRange(filterSiteId);
            filter = and(filter, Expression.in("siteId", ids));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterName)) {
            filterName = filterName.replace('*', '%');
            filter = and(filter, Expression.like("siteName", filterName));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterCode)) {
            filterCode = filterCode.replace('*', '%');
            filter = and(filter, Expression.like("siteCode", filterCode));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterAddress)) {
            filterAddress = filterAddress.replace('*', '%');
            filter = and(filter, Expression.like("siteAddress", filterAddress));
        }

        return filter;
    }

    /**
     * The property paths use the alias "trans" and glamTransactionSchedulePK, so this filter only
     * fits a criteria over transaction schedules that defines that alias. When both start and end
     * are given, date is ignored. When neither the range nor date is given and glamSite is null,
     * the result is null.
     */
    public Criterion buildSiteScheduleFilter(Integer start, Integer end,
            Integer date, GlamSite glamSite) {

        Criterion filter = null;

        //filter for trans.Date
        if (start != null && end != null) {
            // Overlap test: a transaction matches if it starts or ends inside [start, end], or
            // starts before and ends after the whole range. For example, with start=100 and
            // end=200, a transaction from 50 to 150 matches by its end, and one from 50 to 250
            // matches by spanning the range.
            Criterion tds = Expression.between("trans.transactionDateStart",
                    start, end);
            Criterion tde = Expression.between("trans.transactionDateEnd", start, end);
            Criterion td = Expression.or(tds, tde);

            Criterion tdss = Expression.le("trans.transactionDateStart", start);
            Criterion tdes = Expression.ge("trans.transactionDateEnd", end);
            Criterion tdands = Expression.and(tdss, tdes);

            Criterion f = Expression.disjunction().add(td).add(tdands);

            filter = and(filter, f);
        } else if (date != null) {
            // date is in seconds since the epoch; multiplying by the long literal 1000L keeps the
            // product in long arithmetic, so large second counts do not overflow int.
            Date temp = new Date(date * 1000L);
            Calendar cal = Calendar.getInstance();

            // The day bounds are computed in the JVM's default time zone, so the same date value
            // can select a different day on servers with different zones.
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTime(temp);
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);

            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(temp);
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);

            if (logger.isDebugEnabled()) {
                logger.debug("transDate: " + dayEnd.toString());
            }

            // Converts back to whole seconds to compare with the Integer schedule columns. Integer
            // division drops the milliseconds inherited from the original date, which Calendar.set
            // left untouched.
            int intDayStart = (int) (dayStart.getTime().getTime() / 1000);
            int intDayEnd = (int) (dayEnd.getTime().getTime() / 1000);

            // Same overlap test as the explicit range, applied to the whole calendar day from
            // 00:00:00 to 23:59:59.
            Criterion tds = Expression.between("trans.transactionDateStart",
                    intDayStart, intDayEnd);
            Criterion tde = Expression.between("trans.transactionDateEnd",
                    intDayStart, intDayEnd);
            Criterion td = Expression.or(tds, tde);

            Criterion tdss = Expression.le("trans.transactionDateStart",
                    intDayStart);
            Criterion tdes = Expression.ge("trans.transactionDateEnd",
                    intDayEnd);
            Criterion tdands = Expression.and(tdss, tdes);

            Criterion f = Expression.disjunction().add(td).add(tdands);

            filter = and(filter, f);
        }

        //filter for lockId's of glamSite
        if (glamSite != null) {
            // Builds an OR of equality tests, one per access point linked to the site, so only
            // schedule rows for that site's locks match.
            Disjunction critLocks = Expression.disjunction();
            for (GlamSiteAccessPoint siteLock : glamSite.getSiteAccessPoints()) {
                critLocks.add(Expression
                        .eq("glamTransactionSchedulePK.accessPointId",
                                siteLock.getGlamSiteAccessPointPK()
                                        .getAccessPointId()));
            }

            filter = and(filter, critLocks);
        }

        return filter;
    }

    /**
     * The paths use the aliases siteLock and lock, which getAll creates only when filterLocks is
     * non-null; outside getAll the caller must create the same aliases. Returns null when both
     * arguments are empty, and '*' in the description becomes the LIKE wildcard '%'.
     */
    public Criterion buildLockFilter(String filterLockId,
            String filterLockDescription) {

        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(filterLockId)) {
            String[] ids = FilterUtils.getStringIdRange(filterLockId);
            filter = and(filter,
                    Expression.in("siteLock.accessPoint.accessPointId", ids));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterLockDescription)) {
            filterLockDescription = filterLockDescription.replace('*', '%');
            filter = and(filter,
                    Expression.like("lock.accessPointDescription", filterLockDescription));
        }

        return filter;
    }

    /**
     * Public entry for listing sites in its own session. The result starts with count 0, so when a
     * HibernateException occurs the caller receives an empty result rather than an exception.
     */
    public GlamSiteResult<Site> getAll(int limit, int offset, String order, String orderBy,
            Boolean showLocks, Boolean domained, Criterion filter,
            Criterion filterLocks) {
        GlamSiteResult<Site> result = new GlamSiteResult<Site>(0);
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            result = getAll(s, limit, offset, order, orderBy, showLocks, domained,
                    filter, filterLocks);

            s.getTransaction();
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all sites. " + ex);
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Unlike getAll, a database failure here returns null rather than an empty list, letting
     * callers tell a failure apart from a table with no sites.
     */
    public List<String> getAllSiteCodes(int limit) {

        Session s = null;

        try {
            s = sessionFactory.openSession();

            return getAllSiteCodes(s, limit);

        } catch (HibernateException ex) {
            logger.error("Could not retrieve all site codes. " + ex);
            return null;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * Runs a count first and loads entities only if the count query returns a value. It then
     * returns the codes of at most limit sites ordered by siteId ascending, including null codes
     * if a site has none.
     */
    public List<String> getAllSiteCodes(Session s, int limit) throws HibernateException {
        List<String> result = new ArrayList<String>();

        //Create first Criteria

        Criteria crit = s.createCriteria(GlamSite.class);

        String hibOrder = "siteId";

        Number num = (Number) crit.setProjection(
                        Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if(num != null) {
            // Removing the projection makes the same criteria return entities again. The result
            // transformer is then set explicitly, since setting a projection also changes the
            // transformer.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            List<GlamSite> glamSites = crit.addOrder(Order.asc(hibOrder))
                    .setMaxResults(limit).list();
            if(glamSites != null) {
              ConverterSite conv = new ConverterSite();
              for (GlamSite site : glamSites) {
                  String tempSiteCode = site.getSiteCode();
                  result.add(tempSiteCode);
              }
            }

        }

        return result;
    }

    /**
     * Two-phase paging. The first query applies the filters and joins, counts distinct site ids
     * and fetches one page of distinct ids. The second query loads those sites with their access
     * point links. Paging over distinct ids makes limit and offset count sites rather than joined
     * rows, which would repeat a site once per lock.
     */
    public GlamSiteResult<Site> getAll(Session s, int limit, int offset,
            String order, String orderBy, Boolean showLocks, Boolean domained, Criterion filter,
            Criterion filterLocks) throws HibernateException {
        GlamSiteResult<Site> result = new GlamSiteResult<Site>();

        //Create first Criteria

        Criteria crit = s.createCriteria(GlamSite.class);

        if (filter != null) {
            crit = crit.add(filter);
        }

        if (filterLocks != null) {
            // When a lock filter is given, the criteria is joined through siteAccessPoints (alias
            // siteLock) to accessPoint (alias lock), and the filter is added on that sub-criteria.
            // Left joins keep sites without locks among the joined rows before the filter applies.
            crit.createCriteria("siteAccessPoints", "siteLock",
                            Criteria.LEFT_JOIN)
                    .createCriteria("accessPoint", "lock", Criteria.LEFT_JOIN)
                    .add(filterLocks);
            // Forcing showLocks on means results filtered by lock always include the locks.
            showLocks = true;
        } else if (showLocks) {
            // Without a lock filter, the join is added only to match the shape of the second
            // query; it does not restrict rows.
            crit.createCriteria("siteAccessPoints", "siteLock",
                    Criteria.LEFT_JOIN);
        }

        // Sort keys from the API are mapped to entity property names. An unknown or null key falls
        // back to "siteId", so only the mapped properties can reach the order.
        String hibOrder = ORDER_MAP.containsKey(order)
                ? ORDER_MAP.get(order) : "siteId";

        //total number of records which fulfill the criteria
        Number num = (Number) crit.setProjection(
                        Projections.countDistinct(Projections.id().toString())).uniqueResult();

        // The count is the number of distinct matching sites across all pages, independent of
        // limit and offset.
        if (num != null) {
            result.setCount(num.intValue());
            // Switches the same criteria from counting to returning distinct site ids, so the
            // filters and joins added above are reused for the page query.
            crit.setProjection(
                    Projections.distinct(Projections.property(
                                    Projections.id().toString())));
            crit.setResultTransformer(Criteria.ROOT_ENTITY);

            // orderBy and the mapped property are handed to SortingUtils to build the Order.
            // offset and limit then select one page of ids, for example offset=20 and limit=10 for
            // the third page of ten.
            List<String> glamSiteIds = crit.addOrder(SortingUtils.getOrderDirection(orderBy, hibOrder))
                    .setMaxResults(limit).setFirstResult(offset).list();

            //Get all sites using first list of IDs...
            if ((glamSiteIds != null) && !glamSiteIds.isEmpty()) {

                // Loads full entities for the page ids with a left join on their links. That join
                // can return the same site once per linked lock, which the cache below accounts
                // for.
                List<GlamSite> glamSites = s.createCriteria(GlamSite.class)
                        .createAlias("siteAccessPoints", "siteLock",
                                Criteria.LEFT_JOIN)
                        .add(Expression.in("siteId", glamSiteIds)).list();

                // Holds the site ids already added to the result, so a site repeated by the join
                // appears only once in the list.
                Set<String> cache = new HashSet<>();
                ConverterSite conv = new ConverterSite();
                ConverterDomain convDomain = new ConverterDomain();
                ConverterLock convLock = new ConverterLock();

                for (GlamSite site : glamSites) {
                    // The site is converted without locks; locks are added below only when
                    // showLocks is set.
                    Site siteApi = conv.toAPIInstance(site, null);

                    if (showLocks) {
                        int size = site.getSiteAccessPoints().size();
                        if (size > 0) {
                            for (GlamSiteAccessPoint siteLock : site.getSiteAccessPoints()) {
                                // Each linked access point is converted to an API Lock and
                                // appended to the site's access points.
                                Lock apiLock = convLock.toAPIInstance(
                                        siteLock.getAccessPoint());
                                //Test domained parameter
                                if (domained) {
                                    int domainSize = siteLock.getAccessPoint()
                                            .getGlamDomainAccessPointCollection()
                                            .size();
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Lock is in " + domainSize
                                                + " domains.");
                                    }
                                    List<Domain> accessPointDomains = new ArrayList<Domain>();

                                    Collection<GlamDomainAccessPoint> apDomains = siteLock.getAccessPoint()
                                            .getGlamDomainAccessPointCollection();
                                    if (apDomains != null) {
                                        for (GlamDomainAccessPoint apDomain : apDomains) {
                                            Domain jsonDomain = convDomain
                                                    .toAPIInstance(apDomain
                                                            .getGlamDomain());
                                            accessPointDomains.add(jsonDomain);
                                        }
                                    }
                                    // Set domains for exact Lock.
                                    apiLock.setDomains(accessPointDomains);
                                }
                                siteApi.getAccessPoints().add(apiLock);
                            }
                        }

                    }
                    // Only the first converted instance of each site id is kept; later duplicates
                    // produced by the join are dropped.
                    if (!cache.contains(site.getSiteId())) {
                        result.getList().add(siteApi);
                        cache.add(site.getSiteId());
                    }
                }
            }
        }

        return result;
    }

    /**
     * A uniqueness error leaves the transaction to commit with nothing written, because create
     * returns before any save. A HibernateException rolls back and adds an InternalServerError
     * with code SFC_ERR_DB.
     */
    public void create(Site site, ServiceErrorList errors,
            String lastChangedBy) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            create(s, site, errors, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not add new site. " + ex);
            errors.add(new InternalServerError("Could not add new site.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * The entity's lastChangedBy comes from the security context, while the history record uses
     * the lastChangedBy argument. Any existing site with the same name stops the creation with a
     * UniquenessError on siteName. The new id is written back into the passed Site, so the caller
     * sees it after the call.
     */
    private void create(Session s, Site site, ServiceErrorList errors,
            String lastChangedBy) throws HibernateException {
        String userId = SecurityUtils.getUserId();
        ConverterSite conv = new ConverterSite();
        //check uniqueness of the site name

        Number num = (Number) s.createCriteria(GlamSite.class)
                .add(Expression.eq("siteName", site.getSiteName()))
                .setProjection(Projections.count(Projections.id().toString())).uniqueResult();

        if ((num != null) && (num.intValue() > 0)) {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("siteName");
            errors.add(uq);
            return;
        }

        //Set siteId:
        site.setSiteId(generateGUID());

        //Create site entity
        GlamSite glamSite = conv.toDBOInstance(site);
        //lastChangedBy
        glamSite.setLastChangedBy(userId);
        // The site is saved before its history record and links, so both can refer to its
        // generated id.
        s.save(glamSite);

        DaoHistorySite history = new DaoHistorySite();
        s.save(history.created(glamSite, lastChangedBy));

        //GlamLocks:
        if (GeneralUtils.isNotNullOrEmpty(site.getAccessPoints())) {
            // Only locks whose id matches an existing access point are linked; unknown lock ids
            // are skipped without an error.
            for (Lock siteLock : site.getAccessPoints()) {
                GlamAccessPoint glamLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                        .add(Expression.eq("accessPointId", siteLock.getLockId()))
                        .uniqueResult();
                if (glamLock != null) {

                    GlamSiteAccessPoint glamSiteAccessPoint = conv
                            .toLinkDBOInstance(glamSite.getSiteId(),
                                    siteLock.getLockId());
                    s.saveOrUpdate(glamSiteAccessPoint);

                }
            }
        }
    }

    /**
     * Same session and transaction handling as create; validation errors returned by the inner
     * update still lead to a commit with no changes.
     */
    public void update(Site site, ServiceErrorList errors,
            String lastChangedBy) {

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            update(s, site, errors, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not update site. " + ex);
            errors.add(new InternalServerError("Could not update site.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * A null field in the incoming Site means "leave unchanged". The write and history record
     * happen only if at least one non-null field differs from the stored value. Only name,
     * description, code, address, longitude and latitude are compared here; links to locks are
     * changed through assign and revoke.
     */
    public void update(Session s, Site site, ServiceErrorList errors,
            String lastChangedBy) throws HibernateException {
        String userId = SecurityUtils.getUserId();
        ConverterSite conv = new ConverterSite();
        //check if site exists

        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("siteId", site.getSiteId())).uniqueResult();

        // An unknown site id adds an EntityNotFoundError and writes nothing.
        if (glamSite == null) {
            errors.add(new EntityNotFoundError("site"));
            return;

        }

        //preserve old values:
        String oldSiteName = glamSite.getSiteName();
        String oldSiteDescription = glamSite.getSiteDescription();
        String oldSiteCode = glamSite.getSiteCode();
        String oldSiteAddress = glamSite.getSiteAddress();
        // Longitude is stored as the X coordinate and latitude as the Y coordinate of the site's
        // coordinates.
        Double oldSiteLongitude = glamSite.getSiteCoordinates().getX();
        Double oldSiteLatitude = glamSite.getSiteCoordinates().getY();

        boolean updateRequired = false;

        // A rename is checked against other sites only, excluding this site's id. For example,
        // renaming site A to "North" while site B is already "North" gives a count of 1, adds a
        // UniquenessError and returns before any field is written.
        if ((site.getSiteName() != null)
                && !site.getSiteName().equals(oldSiteName)) {

            Conjunction con = Expression.conjunction();
            con.add(Expression.eq("siteName", site.getSiteName()));
            con.add(Expression.ne("siteId", site.getSiteId()));

            Number num = (Number) s.createCriteria(GlamSite.class)
                    .add(con)
                    .setProjection(Projections.count(Projections.id().toString())).uniqueResult();

            if ((num != null) && (num.intValue() > 0)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Number of site : " + num.intValue());
                }
                UniquenessError uq = new UniquenessError();
                uq.setFieldName("siteName");
                errors.add(uq);
                return;
            } else {
                updateRequired = true;
                if (logger.isDebugEnabled()) {
                    logger.debug("Site name will be updated");
                }
            }
        }
        if ((site.getSiteDescription() != null)
                && !site.getSiteDescription().equals(oldSiteDescription)) {
            updateRequired = true;
            if (logger.isDebugEnabled()) {
                logger.debug("Site description will be updated");
            }
        }
        if ((site.getSiteCode() != null)
                && !site.getSiteCode().equals(oldSiteCode)) {
            updateRequired = true;
            if (logger.isDebugEnabled()) {
                logger.debug("Site code will be updated");
            }
        }
        if ((site.getSiteAddress() != null)
                && !site.getSiteAddress().equals(oldSiteAddress)) {
            updateRequired = true;
            if (logger.isDebugEnabled()) {
                logger.debug("Site address will be updated");
            }
        }
        if ((site.getSiteLongitude() != null)
                && !site.getSiteLongitude().equals(oldSiteLongitude)) {
            updateRequired = true;
            if (logger.isDebugEnabled()) {
                logger.debug("Site longitude will be updated");
            }
        }
        if ((site.getSiteLatitude() != null)
                && !site.getSiteLatitude().equals(oldSiteLatitude)) {
            updateRequired = true;
            if (logger.isDebugEnabled()) {
                logger.debug("Site lattitude will be updated");
            }
        }

        // Skipping the write when nothing changed also avoids an empty history record.
        if (updateRequired) {
            //Update site entity
            conv.updateDBOIntance(site, glamSite);
            //lastChangedBy
            glamSite.setLastChangedBy(userId);
            s.update(glamSite);

            DaoHistorySite history = new DaoHistorySite();
            s.save(history.updated(glamSite, lastChangedBy));
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No values changed, update will not be done");
            }
        }
    }

    /**
     * Returns the API form of the deleted site, or null when the site was not found or the delete
     * failed.
     */
    public Site delete(String siteId, ServiceErrorList errors, String lastChangedBy) {

        Session s = null;
        Site site = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            site = delete(s, siteId, errors, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not delete site. " + ex);
            errors.add(new InternalServerError("Could not delete site.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return site;
    }

    /**
     * The site is converted before deletion, so the returned object carries its last stored
     * values. The history record is built from the same entity after the delete.
     */
    private Site delete(Session s, String siteId, ServiceErrorList errors,
            String lastChangedBy) throws HibernateException {
        Site site = null;
        ConverterSite conv = new ConverterSite();
        //check if site exists
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("siteId", siteId)).uniqueResult();

        if (glamSite != null) {
            //convert to API model:
            site = conv.toAPIInstance(glamSite, null);
            //remove site:
            s.delete(glamSite);

            DaoHistorySite history = new DaoHistorySite();
            s.save(history.deleted(glamSite, lastChangedBy));
        } else {
            errors.add(new EntityNotFoundError("site"));
        }
        return site;
    }

    /**
     * Adds links between a site and locks in one transaction; failures roll back and add an
     * InternalServerError.
     */
    public void assign(Site site, ServiceErrorList errors,
            String lastChangedBy) {

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            assign(s, site, errors, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not assign keys to site. " + ex);
            errors.add(new InternalServerError("Could not assign keys to site.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * Links are saved with saveOrUpdate keyed by the site and lock ids. A link that already exists
     * is updated rather than duplicated, but a history record is still written for every lock id
     * that matches an existing access point. Unknown lock ids are skipped.
     */
    private void assign(Session s, Site site, ServiceErrorList errors,
            String lastChangedBy) throws HibernateException {

        ConverterSite conv = new ConverterSite();

        //check if site exists

        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("siteId", site.getSiteId())).uniqueResult();

        if (glamSite == null) {
            errors.add(new EntityNotFoundError("site"));
            return;

        }

        //Add GlamSiteAccessPoint entities for each lock in site:
        DaoHistorySite history = new DaoHistorySite();
        for (Lock siteLock : site.getAccessPoints()) {

            GlamAccessPoint glamLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                    .add(Expression.eq("accessPointId", siteLock.getLockId()))
                    .uniqueResult();

            if (glamLock != null) {
                //as the check is against the composite primary key: GlamSiteAccessPointPK:
                //if link already exists, it will not be saved again...
                //TODO: find better way to check entity
                GlamSiteAccessPoint glamSiteAccessPoint = conv
                        .toLinkDBOInstance(glamSite.getSiteId(),
                                siteLock.getLockId());
                s.saveOrUpdate(glamSiteAccessPoint);
                s.save(history.created(glamSiteAccessPoint, lastChangedBy));
            }
        }

    }

    /**
     * If key exist in site, it is removed...See GlamSiteAccessPoint
     */
    public void revoke(Site site, ServiceErrorList errors,
            String lastChangedBy) {

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            revoke(s, site, errors, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not assign keys to site. " + ex);
            errors.add(new InternalServerError("Could not revoke keys from site.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * The site itself is not checked for existence. Each link is looked up by site id and lock id,
     * and only existing links are deleted, each followed by a deletion history record. Lock ids
     * without a link are skipped silently.
     */
    private void revoke(Session s, Site site, ServiceErrorList errors,
            String lastChangedBy) throws HibernateException {

        //Remove GlamSiteAccessPoint entities for each lock in site:
        DaoHistorySite history = new DaoHistorySite();
        for (Lock siteLock : site.getAccessPoints()) {

            GlamSiteAccessPoint glamSiteAccessPoint = (GlamSiteAccessPoint) s
                    .createCriteria(GlamSiteAccessPoint.class)
                    .add(Expression.eq("site.siteId", site.getSiteId()))
                    .add(Expression.eq("accessPoint.accessPointId", siteLock.getLockId()))
                    .uniqueResult();

            if (glamSiteAccessPoint != null) {
                s.delete(glamSiteAccessPoint);
                s.save(history.deleted(glamSiteAccessPoint, lastChangedBy));

            }
        }

    }

    /**
     * Runs outside a transaction and with a left join on the site's links. A null criterion is
     * rejected with a NullPointerException before any session is opened. Returns null when no site
     * matches or when a HibernateException is logged. The session is closed before return, so the
     * entity is detached.
     */
    public GlamSite findSiteBy(Criterion crit) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting site by...");
        }
        if (crit == null) {
            throw new NullPointerException("Criterion CANNOT be NULL.");
        }
        Session s = null;
        GlamSite glamSite = null;
        Criteria c = null;
        try {
            s = sessionFactory.openSession();
            c = s.createCriteria(GlamSite.class);
            c.createCriteria("siteAccessPoints", "siteLock", Criteria.LEFT_JOIN);
            glamSite = (GlamSite) c.add(crit).uniqueResult();
        } catch (NonUniqueObjectException ex) {
            logger.error("Multiple instances for this criterion." + ex);
            glamSite = (GlamSite) c.setMaxResults(1).setFirstResult(0).list()
                    .get(0);
        } catch (HibernateException ex) {
            logger.error("Get site caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return glamSite;
    }

    /**
     * Looks up a site by exact id through findSiteBy, with the same null-on-failure behaviour.
     */
    public GlamSite findSiteById(String id) {
        logger.debug("site Id: " + id);
        Criterion c = Expression.eq("siteId", id);
        return findSiteBy(c);

    }

    /**
     * EntityNotFoundException is not a HibernateException, so it passes through to the caller,
     * with only the finally block running. Database errors are only logged, so a caller cannot
     * tell them from success.
     */
    public void assignAssets(String siteId, List<Asset> assets, String lastChangedBy)
            throws EntityNotFoundException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            assignAssets(s, siteId, assets, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not assign assets to site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * For each asset id that exists, the asset is first unlinked from every other site and then
     * linked to this one, so afterwards it belongs to this site only. For example, asset X linked
     * to S1 and assigned to S2 loses its S1 link and gains an S2 link. Unknown asset ids are
     * skipped.
     */
    private void assignAssets(Session s, String siteId, List<Asset> assets,
            String lastChangedBy) throws EntityNotFoundException, HibernateException {
        ConverterSite conv = new ConverterSite();

        //check if site exists
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("siteId", siteId)).uniqueResult();
        if (glamSite == null) {
            throw new EntityNotFoundException(new EntityNotFoundError("siteId", siteId));
        }

        for (Asset asset : assets) {
            GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class)
                    .add(Expression.eq("id", asset.getId())).uniqueResult();
            if (glamAsset != null) {
                // The ne condition on siteId keeps an existing link to this same site; that link
                // is updated by saveOrUpdate below instead of being deleted and recreated.
                List <GlamSiteAsset> glamSiteAssets = s.createCriteria(GlamSiteAsset.class)
                        .add(Expression.eq("primaryKey.assetId", asset.getId()))
                        .add(Expression.ne("primaryKey.siteId", siteId))
                        .list();
                for (GlamSiteAsset existing : glamSiteAssets) {
                    // Each removed link is stamped with lastChangedBy and saved before it is
                    // deleted in the same session.
                    existing.setLastChangedBy(lastChangedBy);
                    s.save(existing);
                    s.delete(existing);
                }

                // The link's composite key is built from this site's id and the asset's stored id.
                GlamSiteAssetPK pk = new GlamSiteAssetPK(siteId, glamAsset.getId());
                GlamSiteAsset glamSiteAsset = new GlamSiteAsset();
                glamSiteAsset.setPrimaryKey(pk);
                glamSiteAsset.setLastChangedBy(lastChangedBy);
                s.saveOrUpdate(glamSiteAsset);
            }
        }
    }

    /**
     * Same handling as assignAssets: an unknown site propagates as EntityNotFoundException, and
     * database errors are only logged.
     */
    public void unAssignAssets(String siteId, List<Asset> assets, String lastChangedBy)
            throws EntityNotFoundException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            unAssignAssets(s, siteId, assets, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not assign assets to site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * Each asset is matched by the composite key of this site and the asset id; assets without a
     * link to this site are skipped. The asset itself is not checked for existence.
     */
    private void unAssignAssets(Session s, String siteId, List<Asset> assets,
            String lastChangedBy) throws EntityNotFoundException, HibernateException {
        ConverterSite conv = new ConverterSite();

        //check if site exists
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("siteId", siteId)).uniqueResult();
        if (glamSite == null) {
            throw new EntityNotFoundException(new EntityNotFoundError("siteId", siteId));
        }

        for (Asset asset : assets) {
            GlamSiteAssetPK pk = new GlamSiteAssetPK(siteId, asset.getId());
            GlamSiteAsset glamSiteAsset = (GlamSiteAsset) s.createCriteria(GlamSiteAsset.class)
                    .add(Expression.eq("primaryKey", pk)).uniqueResult();
            if (glamSiteAsset != null) {

                // The link is stamped with lastChangedBy and updated before it is deleted in the
                // same session.
                glamSiteAsset.setLastChangedBy(lastChangedBy);
                s.update(glamSiteAsset);
                s.delete(glamSiteAsset);

            }
        }
    }


}
