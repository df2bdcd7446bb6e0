/*
 * Persists examination centers through Hibernate, each stored as an ExamCenter row tied to a
 * GlamPoint that holds the description, location and radius. Most public operations come in pairs:
 * a wrapper opens a session and transaction, calls the Session overload, then commits, or rolls
 * back and logs on HibernateException. The Session overloads can be chained in one transaction, as
 * the CSV and pre-parsed uploads do when they match each row by abbreviation, then by name, and
 * otherwise create a center. Create, update and delete write history rows, and can create, rename
 * or remove object holders named after the center.
 */
package com.elranix.sog.ext.exam.dao;

import com.elranix.glam.converter.ConverterMobilePoint;
import com.elranix.glam.dao.ApplicationRoleDao;
import com.elranix.glam.dao.KrfRoleDao;
import com.elranix.glam.dao.KrfUserRoleDao;
import com.elranix.glam.dao.MobilePointDao;
import com.elranix.glam.dao.UserApplicationDao;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.dbo.GlamHisPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.exam.BindTableCenter;
import com.elranix.sog.exam.CenterSubject;
import com.elranix.sog.exam.ExaminationCenter;
import com.elranix.sog.exam.UploadCenterFailure;
import com.elranix.sog.exam.UploadCenterResult;
import com.elranix.sog.exam.dbo.ExamCenter;
import com.elranix.sog.exam.dbo.ExamTimetable;
import com.elranix.sog.exam.dbo.GlamHisExtExamCenter;
import com.elranix.sog.exam.dbo.GlamHisExtExamTimetable;
import com.elranix.sog.ext.exam.converter.ConverterExamCenter;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.opencsv.CSVReader;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * sessionFactory, and() and generateGUID() are not declared in this class and come from the Dao
 * superclass.
 */
public class DaoGlamExamCenter extends Dao<ExamCenter> {

    /** Logging utility. */
    private static final Logger logger = Logger.getLogger(DaoGlamExamCenter.class);

    /** The order map. */
    private static final Map<String, String> ORDER_MAP;

    /** The Constant SITE_NAME. */
    private static final String SITE_NAME = "name";

    /** The Constant SITE_ABBREVIATION. */
    private static final String SITE_ABBREVIATION = "abbreviation";

    /** The Constant SITE_LON. */
    private static final String SITE_LON = "longitude";

    /** The Constant SITE_LAT. */
    private static final String SITE_LAT = "latitude";

    /** The Constant SITE_ADDRESS. */
    private static final String SITE_ADDRESS = "address";

    /** The Constant SITE_CONTACT. */
    private static final String SITE_CONTACT = "contact";

    /** The Constant SITE_GRACE_START. */
    private static final String SITE_GRACE_START = "gracestart";

    /** The Constant SITE_GRACE_END. */
    private static final String SITE_GRACE_END = "graceend";

    /** The Constant SITE_RADIUS. */
    private static final String SITE_RADIUS = "radius";

    /** The Constant SITE_LOC_REQ. */
    private static final String SITE_LOC_REQ = "location";

    /**
     * Default grace periods, used when an upload row has no grace value or one that does not
     * parse, or when a pre-parsed center leaves it null.
     */
    private final static int DEFAULT_GRACE_START = 60;

    private final static int DEFAULT_GRACE_END = 60;

    /**
     * Default radius for a center whose row or API object gives none; the same value is kept when
     * a radius cell cannot be parsed.
     */
    private final static double DEFAULT_CENTER_RADIUS = 100.;

    static {
        // Maps the sort keys a client may pass to Criteria property paths, and several keys share
        // a path: 'name' and 'center' both sort by point.pointDesc. The map is wrapped as
        // unmodifiable so no caller can change the shared static lookup.
        final Map<String, String> temp = new HashMap<>();
        temp.put("description", "point.pointDesc");
        temp.put("name", "point.pointDesc");
        temp.put("center", "point.pointDesc");
        temp.put("abbreviation", "centerAbbreviation");
        temp.put("abb", "centerAbbreviation");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * Returns null when both arguments are null or empty, so getAll then adds no restriction. Each
     * '*' becomes the SQL LIKE wildcard '%', so 'Nor*' matches any description starting with
     * 'Nor', while a value without '*' must match exactly. The path point.pointDesc relies on the
     * 'point' alias that getAll creates.
     */
    public Criterion buildFilter(String pointDescription, String abbreviation) {
        Criterion filter = null;
        if (pointDescription != null && !pointDescription.isEmpty()) {
            pointDescription = pointDescription.replace('*', '%');
            filter = and(filter, Expression.like("point.pointDesc", pointDescription));
        }
        if (abbreviation != null && !abbreviation.isEmpty()) {
            abbreviation = abbreviation.replace('*', '%');
            filter = and(filter, Expression.like("centerAbbreviation", abbreviation));
        }
        return filter;
    }

    /**
     * On HibernateException the error is only logged and the CenterResult built first is returned,
     * so a failure yields a count of zero and an empty list.
     */
    public CenterResult<ExaminationCenter> getAll(int limit, int offset, String order, Criterion filter) {
        CenterResult<ExaminationCenter> result = new CenterResult<ExaminationCenter>(0);
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all examination centers. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Runs two passes over one Criteria: first a distinct id count for the whole filtered set,
     * which is the total used for paging, then the page itself. The left join on glamPoint keeps
     * centers that have no point and supplies the 'point' alias used by sorting and filtering.
     */
    public CenterResult<ExaminationCenter> getAll(Session s, int limit, int offset, String order, Criterion filter) {
        CenterResult<ExaminationCenter> result = new CenterResult<>();
        Criteria crit = s.createCriteria(ExamCenter.class);
        crit = crit.createAlias("glamPoint", "point", Criteria.LEFT_JOIN);
        if (filter != null) {
            crit = crit.add(filter);
        }
        // A null or unknown order key falls back to sorting by description.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "point.pointDesc";
        // The count is taken before setMaxResults and setFirstResult are applied, so it reflects
        // every match and not just the requested page.
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            // Removing the projection returns the Criteria to entity results; DISTINCT_ROOT_ENTITY
            // collapses rows repeated by the join into one ExamCenter each.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            // Sorting is always ascending, and offset and limit apply after ordering, so limit 20
            // with offset 40 returns the third page of 20 centers.
            List<ExamCenter> glamExamCenters = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
            if (glamExamCenters != null) {
                ConverterExamCenter conv = new ConverterExamCenter();
                for (ExamCenter center : glamExamCenters) {
                    // Each entity is converted to the API form, with null passed as the
                    // converter's second argument.
                    result.getList().add(conv.toAPIInstance(center, null));
                }
            }
        }
        return result;
    }

    /**
     * "bw" puts the wildcard after the value and "ew" before it. Any other non-empty match mode
     * leaves the criterion null, while an empty mode searches for the value anywhere.
     */
    public List<ExamCenter> getAutoCompleteAbbr(String abbreviation, String match, int limit) {
        // Stays null for a match mode other than 'bw' or 'ew', and the query below then returns up
        // to limit centers with no abbreviation restriction.
        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            // Which type of match is selected
            if ("bw".equals(match)) {
                crit = Expression.like("centerAbbreviation", abbreviation + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like("centerAbbreviation", "%" + abbreviation);
            }
        } else {
            crit = Expression.like("centerAbbreviation", "%" + abbreviation + "%");
        }

        // Results come back in descending abbreviation order, and limit caps the number returned.
        Order order = Order.desc("centerAbbreviation");

        if (logger.isDebugEnabled()) {
            logger.debug("Getting locks...");
        }

        Session s = null;
        List<ExamCenter> examCenters = new ArrayList<>();

        // If the query throws a HibernateException, the empty list created above is what gets
        // returned.
        try {
            s = sessionFactory.openSession();

            Criteria mainCrit = s.createCriteria(ExamCenter.class);
            if (crit != null) {
                mainCrit.add(crit);
            }
            examCenters = mainCrit.setMaxResults(limit).addOrder(order).list();

            if (logger.isDebugEnabled()) {
                logger.debug("Number of keyholders: " + examCenters.size());
            }
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return examCenters;
    }

    /**
     * Runs create in its own transaction. Validation failures go into errors and the transaction
     * still commits, which writes nothing because the Session overload returns before any save. A
     * HibernateException is rolled back and logged but is not added to errors.
     */
    public void create(ExaminationCenter center, boolean createOh, ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            create(s, center, createOh, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not add new examination center. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Handle the GLAM_KEYHOLDER role for this object holder
     * @param userId the user identifier
     * @param s the session
     * @param lastChangedBy the last change by
     * @throws HibernateException
     */
    public void handleObjholderRole(String userId, Session s, String lastChangedBy) throws HibernateException {
        // Both role grants use the caller's session, so they commit or roll back together with the
        // object holder that create has just saved. The exception is logged and rethrown so the
        // enclosing transaction wrapper can roll back.
        try {

            // Base role ROLE_USER
            final KrfRoleDao daoKrfRole = new KrfRoleDao();
            // findOrCreateRoleId returns the id of the named role within this session; the user is
            // linked to that id as the base role.
            final String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER", s);
            final KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            KrfUserRole baseUserRole = new KrfUserRole(roleId, userId);
            daoBaseUserRole.add(baseUserRole, s);

            // Application role GLAM_KEYHOLDER
            final ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
            final String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_KEYHOLDER", s);

            final UserApplicationDao daoUserApp = new UserApplicationDao();
            // The application id is a fixed literal. The user's link to that application carries
            // the GLAM_KEYHOLDER role id and is written together with a history entry attributed
            // to lastChangedBy.
            KrfUserApplication userApp = new KrfUserApplication("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId, appRoleId);
            daoUserApp.addWithHistory(s, userApp, lastChangedBy);

        } catch (HibernateException ex) {
            logger.error("Could not assign the keyholder the 'GLAM_KEYHOLDER' role. " + ex);
            throw ex;
        }
    }

    /**
     * Checks uniqueness first and stops at the first clash, so errors gains at most one
     * UniquenessError and nothing is saved. Otherwise the point is written first, then the center
     * history and the center, then the optional object holder, all in the caller's session.
     */
    public void create(Session s, ExaminationCenter center, boolean createOh, ServiceErrorList errors) throws HibernateException {
        final String userId = SecurityUtils.getUserId();
        final MobilePointDao daoPoint = new MobilePointDao();
        final ConverterExamCenter conv = new ConverterExamCenter();
        // The description must be unique across all GlamPoint rows, not only those that belong to
        // exam centers. The field name 'pointDescription' is the one handleCreationErrors later
        // matches on.
        Number num = (Number) s.createCriteria(GlamPoint.class).add(Expression.eq("pointDesc", center.getPointDescription())).setProjection(Projections.count(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0) {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("pointDescription");
            errors.add(uq);
            // Was found with the description
            return;
        }
        // Abbreviations must be unique among ExamCenter rows; the field name 'abbreviation' is
        // also matched by handleCreationErrors.
        num = (Number) s.createCriteria(ExamCenter.class).add(Expression.eq("centerAbbreviation", center.getCenterAbbreviation())).setProjection(Projections.count(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0) {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("abbreviation");
            errors.add(uq);
            // Abbreviation not unique
            return;
        }

        GlamPoint glamPoint = conv.toGlamPoint(center);

        // Delegate to the point dao
        glamPoint.setLastChangedBy(userId);
        // The point dao assigns the point id and domain id. Both are copied into the API object
        // before conversion, so the new ExamCenter shares the point's id and domain.
        RoutePoint rp = daoPoint.addRoutePoint(s, glamPoint,true);

        center.setPointId(rp.getPointId());
        center.setDomainId(rp.getDomainId());

        ExamCenter glamCenter = conv.toExamCenter(center);

        glamCenter.setLastChangedBy(userId);
        // The center's history row is tied to the point's history id. It is saved before the
        // center because the center must hold the id of its own history row when it is written.
        GlamHisExtExamCenter hisCenter = GlamHisExtExamCenter.updated(glamCenter, glamPoint.getHisId());
        Long hisIdCenter = (Long) s.save(hisCenter);
        glamCenter.setHisId(hisIdCenter);
        s.save(glamCenter);
        // The object holder gets the description as first name and the abbreviation as last name.
        // Update later finds holders by exactly this name pair, and delete finds them through the
        // domain link added below.
        if (createOh) {
            String id = generateGUID();

            // If we must create a oh, populate the object
            GlamObjholder oh = new GlamObjholder(id);
            oh.setUsrFirstname(center.getPointDescription());
            oh.setUsrLastname(center.getCenterAbbreviation());

            // Save it and assign a role to it.
            s.save(oh);
            handleObjholderRole(id, s, userId);

            // Associate the object holder to the domain
            GlamDomainObjholderPK pk = new GlamDomainObjholderPK(rp.getDomainId(), id);
            GlamDomainObjholder domainOh = new GlamDomainObjholder(pk);
            s.saveOrUpdate(domainOh);

        }
    }

    /**
     * Transaction wrapper for the update overload, with the same commit, rollback and logging
     * behaviour as the create wrapper.
     */
    public void update(ExaminationCenter center, boolean updateOh, ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            update(s, center, updateOh, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not add new examination center. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Applies the same uniqueness checks as create, but rows with this center's own pointId are
     * excluded. Saving a center with its unchanged description or abbreviation therefore does not
     * clash with itself.
     */
    public void update(Session s, ExaminationCenter center, boolean updateOh, ServiceErrorList errors) throws HibernateException {
        final String userId = SecurityUtils.getUserId();
        final MobilePointDao daoPoint = new MobilePointDao();
        final ConverterExamCenter conv = new ConverterExamCenter();
        Conjunction con = Expression.conjunction();
        con.add(Expression.eq("pointDesc", center.getPointDescription()));
        con.add(Expression.ne("pointId", center.getPointId()));
        Number num = (Number) s.createCriteria(GlamPoint.class).add(con).setProjection(Projections.count(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Number of point : " + num.intValue());
            }
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("pointDescription");
            errors.add(uq);
            // Was found with the description
            return;
        }
        con = Expression.conjunction();
        con.add(Expression.eq("centerAbbreviation", center.getCenterAbbreviation()));
        con.add(Expression.ne("pointId", center.getPointId()));
        num = (Number) s.createCriteria(ExamCenter.class).add(con).setProjection(Projections.count(Projections.id().toString())).uniqueResult();
        if (num != null && num.intValue() > 0) {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("abbreviation");
            errors.add(uq);
            // Abbreviation not unique
            return;
        }

        // Both the point and the center must exist for the given pointId. If either is missing, an
        // EntityNotFoundError is added and nothing is changed.
        GlamPoint glamPoint = (GlamPoint) s.createCriteria(GlamPoint.class).add(Expression.eq("pointId", center.getPointId())).uniqueResult();
        ExamCenter glamExamCenter = (ExamCenter) s.createCriteria(ExamCenter.class).add(Expression.eq("pointId", center.getPointId())).uniqueResult();
        if (glamPoint != null && glamExamCenter != null) {
            // The old names are read before the converters overwrite the entities, because this
            // name pair is the key for finding the object holders to rename.
            String oldDescription = glamPoint.getPointDesc();
            String oldAbbreviation = glamExamCenter.getCenterAbbreviation();
            // Holders are renamed unless the new description and the new abbreviation are both
            // non-null and both equal the old values. Changing only the abbreviation, for example
            // from 'ABC' to 'ABD', still triggers the rename.
            boolean updateOhRequired = true;
            if (center.getPointDescription() != null && center.getPointDescription().equals(oldDescription)) {
                if (center.getCenterAbbreviation() != null && center.getCenterAbbreviation().equals(oldAbbreviation)) {
                    updateOhRequired = false;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Center description and abbreviation still match...no update required.");
                    }
                }
            }

            ConverterMobilePoint convPoint = new ConverterMobilePoint();
            // The point is updated from the API object and saved through the point dao before the
            // center is touched, so the domain id it returns can be copied back into center.
            convPoint.updateDBOIntance(center, glamPoint);
            RoutePoint rp = daoPoint.updateRoutePoint(s, glamPoint, true);
            center.setPointId(glamPoint.getPointId());
            center.setDomainId(rp.getDomainId());
            conv.updateExamCenter(glamExamCenter, center);
            // Writes history for both entities, linking the center's history row to the new point
            // history id.
            updateAndCreateHistory(s, glamPoint, glamExamCenter, errors, userId);

            if (updateOh) {
                // Update the object holder(s) in the domain
                if (updateOhRequired) {
                    con = Expression.conjunction();
                    con.add(Expression.eq("usrFirstname", oldDescription));
                    con.add(Expression.eq("usrLastname", oldAbbreviation));

                    // Holders are matched only by the old first and last name pair, so every
                    // object holder with exactly those names is renamed, whatever its domain.
                    List<GlamObjholder> objHolders = s.createCriteria(GlamObjholder.class).add(con).list();
                    if (objHolders != null) {
                        for (GlamObjholder oh : objHolders) {
                            oh.setUsrFirstname(glamPoint.getPointDesc());
                            oh.setUsrLastname(glamExamCenter.getCenterAbbreviation());
                            s.update(oh);
                        }
                    }
                }
            }
        } else {
            // Not found return not found
            errors.add(new EntityNotFoundError("center"));
        }
    }

    /**
     * Unlike the create and update wrappers, this one also reports a HibernateException to the
     * caller by adding an InternalServerError with code SFC_ERROR to errors.
     */
    public ExaminationCenter delete(String pointId, boolean deleteOh, ServiceErrorList errors) {
        Session s = null;
        ExaminationCenter center = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            center = delete(s, pointId, deleteOh, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not add new examination center. " + ex);
            errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return center;
    }

    /**
     * Returns null and does nothing when no point has the given id. Otherwise the API view of the
     * center is built before anything is removed, so the caller gets the deleted center's data.
     */
    public ExaminationCenter delete(Session s, String pointId, boolean deleteOh, ServiceErrorList errors)
            throws HibernateException {
        String userId = SecurityUtils.getUserId();
        ExaminationCenter center = null;
        GlamPoint glamPoint = (GlamPoint) s.createCriteria(GlamPoint.class).add(Expression.eq("pointId", pointId)).uniqueResult();

        ConverterExamCenter conv = new ConverterExamCenter();
        if (glamPoint != null) {

            ExamCenter examCenter = (ExamCenter) s.createCriteria(ExamCenter.class).add(Expression.eq("pointId", pointId))
                    .uniqueResult();
            // A point without an ExamCenter still yields a result: a new, unsaved ExamCenter
            // carrying the point is converted instead.
            if (examCenter != null) {
                center = conv.toAPIInstance(examCenter, null);
            } else {
                ExamCenter fake = new ExamCenter(pointId);
                fake.setGlamPoint(glamPoint);
                center = conv.toAPIInstance(fake, null);
            }
            // Removing holders needs the point's domain, so when the point has no domain the
            // deleteOh flag has no effect.
            if (deleteOh && glamPoint.getGlamDomain() != null) {
                // Delete depends on the flag
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting object holder(s) in domain...");
                }

                // Every object holder linked to the point's domain is removed, not only the
                // holders named after this center.
                List<GlamDomainObjholder> objHolders = s.createCriteria(GlamDomainObjholder.class).add(Expression.eq(
                        "glamDomainObjholderPK.domainId", glamPoint.getGlamDomain().getDomainId())).list();
                Query q = s.createQuery("DELETE FROM GlamObjholder WHERE usrId = :usrId");
                // For each holder, access objects that reference it first have their userId set to
                // NULL, then the holder row is deleted, so no GlamAccessObject row keeps pointing
                // at a removed holder. Both HQL statements are prepared once and rebound for each
                // holder.
                Query qUpdateKey = s.createQuery("UPDATE GlamAccessObject SET userId = NULL "
                        + "WHERE userId = :usrId");
                for (GlamDomainObjholder oh : objHolders) {
                    qUpdateKey.setString("usrId", oh.getGlamDomainObjholderPK().getUsrId());
                    qUpdateKey.executeUpdate();
                    q.setString("usrId", oh.getGlamDomainObjholderPK().getUsrId());
                    q.executeUpdate();
                }
            }

            // Remove all the exam schedules
            Query q = s.createQuery("DELETE FROM ExamSchedule WHERE centerPointId = :centerPointId");
            // This bulk HQL delete removes all schedules for this center directly in the database,
            // before the point itself is deleted.
            q.setString("centerPointId", glamPoint.getPointId());
            q.executeUpdate();

            glamPoint.setLastChangedBy(userId);
            glamPoint.setLastChangedOn(Calendar.getInstance().getTime());
            // The point's deletion history is saved first because its id is attached to the
            // center's deletion history.
            GlamHisPoint hisPoint = GlamHisPoint.deleted(glamPoint);
            Long hisPointId = (Long) s.save(hisPoint);
            if (examCenter != null) {
                examCenter.setLastChangedBy(userId);
                GlamHisExtExamCenter hisCenter = GlamHisExtExamCenter.deleted(examCenter, hisPointId);
                Long l = (Long) s.save(hisCenter);
            }
            // The flush sends the pending history inserts to the database before clear empties the
            // session; the point is then deleted on its own.
            s.flush();
            s.clear();

            s.delete(glamPoint);

        }
        return center;
    }

    /**
     * Creates history rows for a center and for a timetable only when their hisId is null, so
     * repeated calls add no further history. The center path goes through createHistory, which
     * also records an 'added' history row for the center's point.
     */
    public void syncHistoryData(Session s, ExamCenter glamCenter, ExamTimetable glamTimeTable, ServiceErrorList errors,
            final String userId) throws HibernateException {
        if (glamCenter.getHisId() == null) {
            // Create the history if the exam center is orphaned.
            Long hisIdExamCenter = createHistory(s, glamCenter, errors, userId);
            glamCenter.setHisId(hisIdExamCenter);
        }

        if (glamTimeTable.getHisId() == null) {
            // If this timetable is orphaned
            glamTimeTable.setLastChangedBy(userId);
            glamTimeTable.setLastChangedOn(Calendar.getInstance().getTime());
            GlamHisExtExamTimetable hisTimeTable = GlamHisExtExamTimetable.added(glamTimeTable);
            Long hisId = (Long) s.save(hisTimeTable);
            glamTimeTable.setHisId(hisId);
            s.update(glamTimeTable);
        }
    }

    /**
     * Create the history for the object. Every time the exam center is orphaned
     * we must create a history record
     * @param s the session
     * @param center the exam center
     * @param errors the service errors
     * @param userId the user making the change
     * @return the new identifier
     * @throws HibernateException the error that might occur
     */
    public Long createHistory(Session s, ExamCenter center, ServiceErrorList errors, final String userId)
            throws HibernateException {
        return createHistory(s, center.getGlamPoint(), center, errors, userId);
    }

    /**
     * Create the history for the object. Every time the exam center is orphaned
     * we must create a history record
     * @param s the session
     * @param point the point
     * @param center the exam center
     * @param errors the service errors
     * @param userId the user making the change
     * @return the new identifier
     * @throws HibernateException the error that might occur
     */
    public Long createHistory(Session s, GlamPoint point, ExamCenter center, ServiceErrorList errors, final String userId)
            throws HibernateException {

        // One timestamp is taken here and shared by the point and the center, so both 'added'
        // history rows carry the same change time.
        Date now = Calendar.getInstance().getTime();

        point.setLastChangedBy(userId);
        point.setLastChangedOn(now);
        GlamHisPoint hisPoint = GlamHisPoint.added(point);
        Long hisPointId = (Long) s.save(hisPoint);
        point.setHisId(hisPointId);
        // The point is merged rather than updated, so this works whether or not that point
        // instance is attached to the session; the center, by contrast, is passed to update.
        s.merge(point);

        // After the point history, set the date so that it will match the history.
        center.setLastChangedBy(userId);
        center.setLastChangedOn(now);
        GlamHisExtExamCenter hisCenter = GlamHisExtExamCenter.added(center, hisPointId);
        Long hisIdCenter = (Long) s.save(hisCenter);
        center.setHisId(hisIdCenter);
        s.update(center);
        return hisIdCenter;
    }

    /**
     * Follows the same steps as createHistory but records 'updated' history rows. Only the point's
     * lastChangedOn is stamped here; the center's is not set in this method. Returns the center's
     * new history id.
     */
    public Long updateAndCreateHistory(Session s, GlamPoint point, ExamCenter center, ServiceErrorList errors, final String userId)
            throws HibernateException {

        point.setLastChangedBy(userId);
        point.setLastChangedOn(Calendar.getInstance().getTime());
        GlamHisPoint hisPoint = GlamHisPoint.updated(point);
        Long hisPointId = (Long) s.save(hisPoint);
        point.setHisId(hisPointId);
        s.update(point);

        center.setLastChangedBy(userId);
        GlamHisExtExamCenter hisCenter = GlamHisExtExamCenter.updated(center, hisPointId);
        Long hisIdCenter = (Long) s.save(hisCenter);
        center.setHisId(hisIdCenter);
        s.update(center);
        return hisIdCenter;
    }

    /**
     * Build the required list
     * @param COLUMN_MAP the column map
     * @return the required columns list
     */
    private List<String> buildRequiredList(Map<String, Boolean> COLUMN_MAP) {
        // Collects the keys flagged true, in map order. With the LinkedHashMap filled by
        // defaultColumns this gives name, abbreviation, longitude, latitude, which LoadFromFile
        // returns when required columns are missing.
        List<String> reqList = new ArrayList<>();
        for (String key : COLUMN_MAP.keySet()) {
            if (COLUMN_MAP.get(key)) {
                reqList.add(key);
            }
        }
        return reqList;
    }

    /**
     * Check that every required column is present in the index based column map
     * @param COLUMN_MAP the column map with the required flags
     * @param columns the index based column map
     * @return true if all required columns are present
     */
    private boolean requiredColumnsPresent(Map<String, Boolean> COLUMN_MAP, Map<Integer, String> columns) {
        // Every key flagged true must appear as a value in columns, at any index. The labelled
        // break stops at the first missing key, so an empty columns map fails as soon as any
        // column is required.
        boolean reqColumnsPresent = true;
        // Final check to ensure required columns were there.
        check: for (String column : COLUMN_MAP.keySet()) {
            if (COLUMN_MAP.get(column)) {
                boolean found = false;

                // this must be in the columns to break.
                find: for (Integer index : columns.keySet()) {
                    if (GeneralUtils.equals(column, columns.get(index))) {
                        found = true;
                        break find;
                    }
                }
                if (!found) {
                    // Nope did not find this required key break
                    reqColumnsPresent = false;
                    break check;
                }
            }
        }
        return reqColumnsPresent;
    }

    /**
     * This method populates the index based column map entries.
     * @param columns the user specified columns
     * @return the index based column map
     */
    private Map<Integer, String> populate(Map<String, Boolean> COLUMN_MAP, String columns) {
        // Keys are zero-based CSV field positions and values are column names taken from
        // COLUMN_MAP.
        Map<Integer, String> mapping = new HashMap<>();

        if (columns == null || columns.isEmpty()) {
            // Use default
            int idx = 0;
            for (String key : COLUMN_MAP.keySet()) {
                if (COLUMN_MAP.get(key)) {
                    mapping.put(idx++, key);
                }
            }
        } else {
            // Process only this columns.
            String[] colItems = columns.split(",");
            // Each comma-separated item takes its position in the list, and an unknown name is
            // skipped but still uses up an index: 'name,x,abbreviation,longitude,latitude' maps 0
            // name, 2 abbreviation, 3 longitude, 4 latitude. Items are not trimmed, so ' name'
            // does not match.
            int colIdx = 0;
            for (String colItem : colItems) {
                if (COLUMN_MAP.containsKey(colItem)) {
                    mapping.put(colIdx, colItem);
                }
                colIdx++;
            }
        }
        return mapping;
    }

    /**
     * Put the default columns
     */
    private void defaultColumns(Map<String, Boolean> columns) {
        // Insertion order matters because LoadFromFile passes a LinkedHashMap: it fixes the
        // default column positions used by populate. Only the first four columns are required.
        columns.put(SITE_NAME, true);
        columns.put(SITE_ABBREVIATION, true);
        columns.put(SITE_LON, true);
        columns.put(SITE_LAT, true);
        columns.put(SITE_ADDRESS, false);
        columns.put(SITE_CONTACT, false);
        columns.put(SITE_GRACE_START, false);
        columns.put(SITE_GRACE_END, false);
        columns.put(SITE_RADIUS, false);
        columns.put(SITE_LOC_REQ, false);
    }

    /**
     * Rearranges an index-to-name map to follow a comma-separated list. A named item moves to the
     * next index and its previous entry is removed; a blank item copies the entries above the
     * current index one position higher and leaves the index in between for the following item.
     */
    private void handleSpecifiedColumns(String columns, Map<Integer, String> COLUMN_MAP) {

        if (columns != null && !columns.isEmpty()) {
            // Process only this columns.
            String[] colItems = columns.split(",");

            int colIdx = 0;

            // Populate the column map with the values that are passed in
            for (String colItem : colItems) {
                // Items are trimmed here, so an item made only of spaces counts as blank.
                String columnName = colItem == null ? null : colItem.trim();

                if (columnName != null && !columnName.isEmpty()) {

                    // Find the entry with this column name and remove the entry
                    Integer origKey = null;
                    // The map is keyed by index, so finding a name takes a linear scan of its
                    // values. The first index holding the name is removed before the name is put
                    // at colIdx.
                    for (Integer key : COLUMN_MAP.keySet()) {
                        if (COLUMN_MAP.get(key).equals(columnName)) {
                            origKey = key;
                            break;
                        }
                    }

                    if (origKey != null) {
                        COLUMN_MAP.remove(origKey);
                    }
                    COLUMN_MAP.put(colIdx, columnName);
                    colIdx++;
                } else {
                    // Empty column name: shift the following entries by one index.
                    for (int i = COLUMN_MAP.size() - 1; i > colIdx; i--) {
                        COLUMN_MAP.put(i + 1, COLUMN_MAP.get(i));
                    }
                    colIdx++;
                }
            }
        }
    }

    /**
     * Transaction wrapper for the file upload. On HibernateException it rolls back, logs and
     * returns null; file and I/O exceptions propagate to the caller.
     */
    public UploadCenterResult LoadFromFile(File temp, String columns, boolean heading, String seperator, String enclosed,
            boolean preview, int previewCount) throws HibernateException, FileNotFoundException, IOException {
        Session s = null;
        UploadCenterResult result = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = LoadFromFile(s, temp, columns, heading, seperator, enclosed, preview, previewCount);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not load examination center(s) from file. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Handle the errors that occured when creating
     * an exam center.
     * @param center the exam center
     * @param result the upload center result
     * @param errors error list
     */
    private void handleCreationErrors(ExaminationCenter center, UploadCenterResult result, ServiceErrorList errors) {
        // Turns only UNIQUENESS errors into upload failures, choosing by the field names that
        // create sets, and adds one failure for each matching error. Other error types are ignored
        // here.
        for (ServiceError error : errors) {
            if (error.getErrorType() == ServiceError.eServiceErrorType.UNIQUENESS) {
                UniquenessError uniqueError = (UniquenessError) error;
                if (uniqueError.getFieldName().equals("pointDescription")) {
                    result.getFailures().add(UploadCenterFailure.duplicateDescription(center));
                } else if (uniqueError.getFieldName().equals("abbreviation")) {
                    result.getFailures().add(UploadCenterFailure.duplicateAbbreviation(center));
                }
            }
        }
    }

    /**
     * Pairs a populated center with whether it may be saved; LoadFromFile reads the two fields
     * directly.
     */
    private final class ExamSiteCreated {
        private ExaminationCenter center;

        private boolean valid;

        public ExamSiteCreated(ExaminationCenter center, boolean valid) {
            super();
            this.center = center;
            this.valid = valid;
        }
    }

    /**
     * Builds an API center from one row's name-to-value map. Only a blank name makes the result
     * invalid; every other problem either adds a failure outside preview or falls back to a
     * default.
     */
    private ExamSiteCreated populateExamCenter(Map<String, String> valueMap, UploadCenterResult result, boolean preview) {
        boolean success = true;
        ExaminationCenter center = new ExaminationCenter();
        if (GeneralUtils.isNullOrEmpty(valueMap.get(SITE_NAME))) {
            success = false;
            if (!preview) {
                result.getFailures().add(UploadCenterFailure.invalidDescription(center));
            }
        }
        center.setPointDescription(valueMap.get(SITE_NAME));

        // A blank abbreviation records a failure outside preview but leaves success true, so the
        // row still reaches the database lookups in LoadFromFile.
        if (GeneralUtils.isNullOrEmpty(valueMap.get(SITE_ABBREVIATION))) {
            if (!preview) {
                result.getFailures().add(UploadCenterFailure.invalidAbbreviation(center));
            }
        }
        center.setCenterAbbreviation(valueMap.get(SITE_ABBREVIATION));
        center.setCenterAddress(valueMap.get(SITE_ADDRESS));
        center.setCenterPhoneNumber(valueMap.get(SITE_CONTACT));

        // A default is kept when its column is absent or its text is not an integer: '90' gives
        // 90, while '1h' logs a warning and keeps 60.
        int graceStart = DEFAULT_GRACE_START;
        int graceEnd = DEFAULT_GRACE_END;
        try {
            if (valueMap.containsKey(SITE_GRACE_START)) {
                graceStart = Integer.parseInt(valueMap.get(SITE_GRACE_START));
            }
        } catch (NumberFormatException ex) {
            logger.warn("Could not parse grace start: " + valueMap.get(SITE_GRACE_START));
        }
        try {
            if (valueMap.containsKey(SITE_GRACE_END)) {
                graceEnd = Integer.parseInt(valueMap.get(SITE_GRACE_END));
            }
        } catch (NumberFormatException ex) {
            logger.warn("Could not parse grace end: " + valueMap.get(SITE_GRACE_END));
        }
        center.setGracePeriodStart(graceStart);
        center.setGracePeriodEnd(graceEnd);

        try {
            // Blank coordinates stay NaN rather than failing. A cell that does not parse aborts
            // both assignments, and outside preview an invalidCoordinates failure is recorded
            // without changing the returned validity.
            double lat = Double.NaN;
            double lon = Double.NaN;
            if (GeneralUtils.isNotNullOrEmpty(valueMap.get(SITE_LON))) {
                lon = Double.parseDouble(valueMap.get(SITE_LON));
            }
            if (GeneralUtils.isNotNullOrEmpty(valueMap.get(SITE_LAT))) {
                lat = Double.parseDouble(valueMap.get(SITE_LAT));
            }
            center.setLongitude(lon);
            center.setLatitude(lat);
        } catch (NumberFormatException ex) {
            if (preview) {
                center.setLongitude(Double.NaN);
                center.setLatitude(Double.NaN);
                preview = false;
            } else {
                // If you are not doing a preview, this is an invalid coordinates
                logger.error("Could not parse coordinates: " + valueMap.get(SITE_LON) + " " + valueMap.get(SITE_LAT));
                result.getFailures().add(UploadCenterFailure.invalidCoordinates(center));
                preview = false;
            }
        }

        // The radius falls back to the default when its column is absent or the value does not
        // parse.
        double radius = DEFAULT_CENTER_RADIUS;
        try {
            if (valueMap.containsKey(SITE_RADIUS)) {
                radius = Double.parseDouble(valueMap.get(SITE_RADIUS));
            }
        } catch (NumberFormatException ex) {
            logger.error("Could not parse radius: " + valueMap.get(SITE_RADIUS));
        }
        center.setPointRadius(radius);

        // The value is lower-cased first, so 'Yes' or 'TRUE' make location required and any other
        // present value makes it not required. An absent column means location is required.
        if (valueMap.containsKey(SITE_LOC_REQ)) {
            String location = valueMap.get(SITE_LOC_REQ).toLowerCase();
            if (GeneralUtils.equals("true", location) || GeneralUtils.equals("yes", location)) {
                center.setLocationRequired(true);
            } else {
                center.setLocationRequired(false);
            }
        } else {
            center.setLocationRequired(true);
        }
        return new ExamSiteCreated(center, success);
    }

    /**
     * Update the database point with the center details from the mobile api.
     * @param api the mobile api
     * @param dbo the database object
     */
    protected void updateCenterDetails(RoutePoint api, GlamPoint dbo) {
        // The stored description is replaced whenever the incoming one is non-null and differs
        // from it; a null incoming description leaves it unchanged.
        if (dbo.getPointDesc() == null && api.getPointDescription() != null) {
            dbo.setPointDesc(api.getPointDescription());
        } else if (dbo.getPointDesc() != null && api.getPointDescription() != null
                && !dbo.getPointDesc().equals(api.getPointDescription())) {
            dbo.setPointDesc(api.getPointDescription());
        }

        // A location is only filled in when the stored one is missing, NaN on both axes, or
        // exactly 0,0, and the incoming latitude and longitude are both present and numeric, so an
        // existing real location is never moved. The JTS coordinate takes x as longitude and y as
        // latitude.
        if ((dbo.getPointLocation() == null
                || (Double.isNaN(dbo.getPointLocation().getX()) && Double.isNaN(dbo.getPointLocation().getY()))
                || (dbo.getPointLocation().getX() == 0 && dbo.getPointLocation().getY() == 0))
                && api.getLatitude() != null && api.getLongitude() != null
                && !Double.isNaN(api.getLatitude())
                && !Double.isNaN(api.getLongitude())) {
            Coordinate coor = new Coordinate(api.getLongitude(), api.getLatitude());
            dbo.setPointLocation(new GeometryFactory().createPoint(coor));
        }

        // The radius can only grow: it changes only when the incoming value is non-null, numeric,
        // non-zero and larger than the stored radius.
        if (api.getPointRadius() != null && !Double.isNaN(api.getPointRadius())
                && api.getPointRadius() != 0
                && api.getPointRadius() > dbo.getPointRadius()) {
            // Round the radius up to a multiple of 50
            if (api.getPointRadius().intValue() % 50 != 0) {
                int rad = (int) (api.getPointRadius() / 50.);
                rad = (rad + 1) * 50;
                dbo.setPointRadius((float) rad);
            } else {
                dbo.setPointRadius((float) api.getPointRadius().intValue());
            }
        }

        // Grace periods, the location flag and GSM coverage are copied only when supplied, so null
        // fields in the API object keep the stored values.
        if (api.getGracePeriodStart() != null) {
            dbo.setGracePeriodStart(api.getGracePeriodStart());
        }

        if (api.getGracePeriodEnd() != null) {
            dbo.setGracePeriodEnd(api.getGracePeriodEnd());
        }

        if (api.getLocationRequired() != null) {
            dbo.setLocationRequired(api.getLocationRequired());
        }

        if (api.getGsmCoverage() != null) {
            dbo.setGsmCoverage(api.getGsmCoverage());
        }
    }

    /**
     * Reads the file row by row in the caller's session. Required columns are checked first; if
     * any is missing, the result carries only the list of required columns and the file is never
     * opened.
     */
    public UploadCenterResult LoadFromFile(Session s, File temp, String columns, boolean heading, String seperator, String enclosed,
            boolean preview, int previewCount) throws HibernateException, FileNotFoundException, IOException {
        UploadCenterResult result = new UploadCenterResult();

        Map<Integer, String> COLUMN_MAP = new HashMap<>();
        Map<String, Boolean> defaultColumnMap = new LinkedHashMap<>();

        // Put default columns
        defaultColumns(defaultColumnMap);

        // With no column list, the required columns get indexes 0..n-1 in the order they are put
        // by defaultColumns: name, abbreviation, longitude, latitude.
        COLUMN_MAP = populate(defaultColumnMap, columns);

        if (!requiredColumnsPresent(defaultColumnMap, COLUMN_MAP)) {
            logger.warn("Required columns not present...");
            List<String> reqColumns = buildRequiredList(defaultColumnMap);
            result.setReqColumns(reqColumns);
            return result;
        }

        // Only the first character of separator and of enclosed is used, and empty strings fall
        // back to a comma and a double quote.
        char charSeperator = seperator.isEmpty() ? ',' : seperator.charAt(0);
        char charQuote = enclosed.isEmpty() ? '"' : enclosed.charAt(0);

        if (logger.isDebugEnabled()) {
            logger.debug("Char seperator: '" + charSeperator + "' char enclosed: '" + charQuote + "'");
        }

        CSVReader reader = new CSVReader(new FileReader(temp), charSeperator, charQuote);

        String line = null;

        String[] splitColumns;
        int counter = 0;
        int uploadTotal = 0;
        int uploadSuccess = 0;
        int uploadFailed = 0;
        int previewed = 0;
        // With heading set, counter is only incremented through the short-circuit, so just the
        // first row is skipped; without heading, every row is data.
        while ((splitColumns = reader.readNext()) != null) {
            if (heading && counter++ == 0) {
                // Throw away the heading line.
                continue;
            }
            // Every data row counts toward the total, including rows rejected as invalid, which
            // add to neither the success nor the failure count.
            uploadTotal++;

            int colIndex = 0;

            Map<String, String> valueMap = new HashMap<>();

            // Fields are matched by position. Fields past the mapped indexes are ignored, and a
            // mapped index beyond the row's length leaves that column absent from valueMap. The
            // enclosing string is also removed from inside each value.
            for (String column : splitColumns) {
                if (COLUMN_MAP.containsKey(colIndex)) {
                    System.out.println(column + ":" + COLUMN_MAP.get(colIndex));
                    valueMap.put(COLUMN_MAP.get(colIndex), column.replace(enclosed, "").trim());
                }
                colIndex++;
            }

            // The row is populated before the preview limit is checked, so the row that triggers
            // the break has already been parsed.
            ExamSiteCreated populated = populateExamCenter(valueMap, result, preview);
            ExaminationCenter center = populated.center;

            if (preview) {
                // previewed is compared before it is incremented, so previewCount 5 shows rows 1
                // to 5 and stops on the sixth, and previewCount 0 shows none. Preview rows reach
                // the caller through the failures list via UploadCenterFailure.preview.
                if (previewed++ >= previewCount) {
                    // Only show the previews specified in previewCount
                    break;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding preview...");
                }
                result.setIsPreview(true);
                result.getFailures().add(UploadCenterFailure.preview(center));
            } else {
                if (populated.valid) {
                    // A valid row is matched by abbreviation first, then by description. Only when
                    // neither matches is a new center created, together with an object holder; an
                    // existing match is updated through hanldeCenterUpdate.
                    List<ExamCenter> glamCenters = s.createCriteria(ExamCenter.class)
                                                    .add(Expression.eq("centerAbbreviation", valueMap.get(SITE_ABBREVIATION)))
                                                    .list();
                    if (glamCenters != null && !glamCenters.isEmpty()) {
                        hanldeCenterUpdate(s, center, glamCenters, null);
                        uploadSuccess++;
                    } else {

                        if (logger.isDebugEnabled()) {
                            logger.debug("Trying to find school by name: " + valueMap.get(SITE_NAME));
                        }
                        glamCenters = s.createCriteria(ExamCenter.class)
                                       .createAlias("glamPoint", "point")
                                       .add(Expression.eq("point.pointDesc", valueMap.get(SITE_NAME)))
                                       .list();
                        if (glamCenters != null && !glamCenters.isEmpty()) {
                            hanldeCenterUpdate(s, center, glamCenters, null);
                            uploadSuccess++;
                        } else {
                            ServiceErrorList errors = new ServiceErrorList();
                            // create reports uniqueness clashes through errors, for example a
                            // description already used by another point, and handleCreationErrors
                            // turns these into upload failures.
                            create(s, center, true, errors);
                            if (!errors.isEmpty()) {
                                logger.error("Could not create site for " + center.getPointDescription() + " "
                                        + center.getCenterAbbreviation());
                                handleCreationErrors(center, result, errors);
                                uploadFailed++;
                            } else {
                                uploadSuccess++;
                            }
                        }
                    }
                    // Flushing and clearing after each saved row keeps the session from growing
                    // with the file, and lets the queries for later rows see this row's changes.
                    s.flush();
                    s.clear();
                }
            }
        }
        reader.close();
        // The three counters are copied into the result; a preview run leaves the success and
        // failure counts at zero.
        result.setUploadTotal(uploadTotal);
        result.setUploadFailed(uploadFailed);
        result.setUploadSuccess(uploadSuccess);

        return result;
    }

    /**
     * Transaction wrapper for bind; on HibernateException it rolls back, logs and returns null.
     */
    public BindTableCenter bind(BindTableCenter bindRule, ServiceErrorList errors) throws HibernateException {
        Session s = null;
        BindTableCenter result = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = bind(s, bindRule, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not bind examination center for subject timetable. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Resolves the center and the timetable by abbreviation, taking the first match when several
     * exist. The outcome is set on bindRule itself, which is also the return value.
     */
    public BindTableCenter bind(Session s, BindTableCenter bindRule, ServiceErrorList errors) throws HibernateException {
        // The center
        String centerAbbreviation = bindRule.getCenterAbbreviation();

        // The subject
        String subjectAbbreviation = bindRule.getExamAbbreviation();
        ExamCenter glamExamCenter = null;

        List<ExamCenter> glamCenters = s.createCriteria(ExamCenter.class)
                                        .add(Expression.eq("centerAbbreviation", centerAbbreviation))
                                        .list();
        if (glamCenters != null && !glamCenters.isEmpty()) {

            // The first glam center
            glamExamCenter = glamCenters.get(0);

            // Get the subject table
            ExamTimetable glamSubject = null;
            List<ExamTimetable> glamTimetables = s.createCriteria(ExamTimetable.class)
                                                  .add(Expression.eq("tableAbbreviation", subjectAbbreviation))
                                                  .list();
            if (glamTimetables != null && !glamTimetables.isEmpty()) {
                glamSubject = glamTimetables.get(0);

                // The schedule dao gets this dao's session factory and is handed one CenterSubject
                // that pairs the timetable id with the center's point id.
                DaoGlamExamSchedule daoExamSched = new DaoGlamExamSchedule();
                daoExamSched.setSessionFactory(sessionFactory);

                List<CenterSubject> subjects = new ArrayList<>();
                CenterSubject subject = new CenterSubject();
                subject.setTableId(glamSubject.getTableId());
                subject.setPointId(glamExamCenter.getPointId());
                subjects.add(subject);

                daoExamSched.assignSubToCenter(subjects, errors);

                // Any entry in errors decides the result, including entries the caller placed
                // there before the call.
                if (!errors.isEmpty()) {
                    logger.warn("Could not assigned subject to center.");
                    bindRule.setBindResult(BindTableCenter.eBindResult.COULD_NOT_BIND);
                    return bindRule;
                } else {
                    // Success
                    bindRule.setBindResult(BindTableCenter.eBindResult.SUCCESS);
                    return bindRule;
                }

            } else {
                logger.error("Unknown subject.");
                bindRule.setBindResult(BindTableCenter.eBindResult.UNKNOWN_SUBJECT);
                return bindRule;
            }

        } else {
            logger.error("Unknown examination center.");
            bindRule.setBindResult(BindTableCenter.eBindResult.UNKNOWN_CENTER);
            return bindRule;
        }
    }

    /**
     * Transaction wrapper for uploadParsed; on HibernateException it rolls back, logs and returns
     * null.
     */
    public UploadCenterResult uploadParsed(List<ExaminationCenter> centers, ServiceErrorList errors) {
        Session s = null;
        UploadCenterResult result = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = uploadParsed(s, centers, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not upload pre-parsed exam centers. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Fill in defaults for the values that were not provided.
     * @param center the exam center
     */
    protected void fillInDefaults(ExaminationCenter center) {
        // Only null fields are filled, so values supplied by the caller are kept. uploadParsed
        // calls this just before creating a center, not when updating one.
        if (center.getLocationRequired() == null) {
            center.setLocationRequired(true);
        }

        if (center.getGracePeriodStart() == null) {
            center.setGracePeriodStart(DEFAULT_GRACE_START);
        }

        if (center.getGracePeriodEnd() == null) {
            center.setGracePeriodEnd(DEFAULT_GRACE_END);
        }

        if (center.getPointRadius() == null) {
            center.setPointRadius(DEFAULT_CENTER_RADIUS);
        }
    }

    protected void hanldeCenterUpdate(Session s, ExaminationCenter center, List<ExamCenter> glamCenters,
            ServiceErrorList errors) throws HibernateException {
        // count is tested before it is incremented, so the first two matches (count 0 and 1) are
        // updated, and each match from the third on is deleted together with its domain's object
        // holders.
        int count = 0;
        for (ExamCenter glamCenter : glamCenters) {

            // Delete the duplicate centers after the second one.
            if (count++ > 1) {
                if (logger.isDebugEnabled()) {
                    logger.warn("Exam center with duplicate abbreviation, deleting: " + glamCenter.getPointId());
                }
                // An error list is created on demand because delete needs one; LoadFromFile passes
                // null here.
                if (errors == null) {
                    errors = new ServiceErrorList();
                }
                delete(s, glamCenter.getPointId(), true, errors);
                continue;
            }

            // The incoming center is applied to the existing point through updateCenterDetails,
            // which only fills a missing location and only grows the radius, and then to the
            // center through the converter.
            updateCenterDetails(center, glamCenter.getGlamPoint());
            ConverterExamCenter conv = new ConverterExamCenter();
            conv.updateExamCenter(glamCenter, center);
            s.update(glamCenter);
        }
    }

    /**
     * Validates each center in order: abbreviation, then description, then both coordinates
     * non-null; the first failed check records one failure and skips the rest. Centers that pass
     * are matched by abbreviation, then by description, or else created.
     */
    public UploadCenterResult uploadParsed(Session s, List<ExaminationCenter> centers, ServiceErrorList errors)
            throws HibernateException {
        UploadCenterResult result = new UploadCenterResult();
        int uploadTotal = 0;
        int uploadSuccess = 0;
        int uploadFailed = 0;

        for (ExaminationCenter center : centers) {
            if (GeneralUtils.isNullOrEmpty(center.getCenterAbbreviation())) {
                uploadFailed++;
                result.getFailures().add(UploadCenterFailure.invalidAbbreviation(center));
                continue;
            }

            if (GeneralUtils.isNullOrEmpty(center.getPointDescription())) {
                uploadFailed++;
                result.getFailures().add(UploadCenterFailure.invalidDescription(center));
                continue;
            }

            // Only null counts as missing here, so NaN coordinates pass this check.
            if (center.getLongitude() != null && center.getLatitude() != null) {
                List<ExamCenter> glamCenters = s.createCriteria(ExamCenter.class)
                                                .add(Expression.eq("centerAbbreviation", center.getCenterAbbreviation()))
                                                .list();
                if (glamCenters != null && !glamCenters.isEmpty()) {
                    hanldeCenterUpdate(s, center, glamCenters, errors);
                    uploadSuccess++;
                } else {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Trying to find school by name: " + center.getPointDescription());
                    }
                    glamCenters = s.createCriteria(ExamCenter.class)
                                   .createAlias("glamPoint", "point")
                                   .add(Expression.eq("point.pointDesc", center.getPointDescription()))
                                   .list();
                    if (glamCenters != null && !glamCenters.isEmpty()) {
                        hanldeCenterUpdate(s, center, glamCenters, errors);
                        uploadSuccess++;
                    } else {
                        // Create the center.
                        ServiceErrorList createErrors = new ServiceErrorList();
                        // Fill in defaults if not provided.
                        fillInDefaults(center);
                        // A separate error list per center means one center's clashes do not
                        // affect the checks for later ones; the shared errors list only receives
                        // entries from duplicate deletions.
                        create(s, center, true, createErrors);
                        if (!createErrors.isEmpty()) {
                            logger.error("Could not create site for " + center.getPointDescription() + " "
                                    + center.getCenterAbbreviation());
                            handleCreationErrors(center, result, createErrors);
                            uploadFailed++;
                        } else {
                            uploadSuccess++;
                        }
                    }
                }
                // Flushes and clears after each matched or created center, as LoadFromFile does;
                // centers rejected by validation skip this step.
                s.flush();
                s.clear();
            } else {
                uploadFailed++;
                result.getFailures().add(UploadCenterFailure.invalidCoordinates(center));
            }
        }

        result.setUploadTotal(uploadTotal);
        result.setUploadFailed(uploadFailed);
        result.setUploadSuccess(uploadSuccess);

        return result;
    }

}
