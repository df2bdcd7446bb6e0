/*
 * Data access for sites stored through Hibernate: it builds Criterion filters from request
 * strings, pages GlamSite rows into API Site objects, and creates, updates, deletes, validates and
 * clears sites, writing history rows with each change. Most operations pair a wrapper with a
 * Session form. The wrapper opens a session from the inherited sessionFactory, commits or rolls
 * back, and closes it. The Session form does the work, so callers can join it into a larger
 * transaction. Business failures go into the caller's ServiceErrorList or a returned ServiceError
 * rather than exceptions. checkSiteSafeStatus reads lock states after key transactions to mark
 * occupied sites safe or unsafe, publishing events through the optional messageService.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.api.Lock;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.converter.ConverterMobilePoint;
import com.elranix.glam.converter.ConverterSystemuser;
import com.elranix.glam.and.dao.ActionLogDao;
import com.elranix.glam.dao.ApplicationRoleDao;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.DaoUser;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.KrfRoleDao;
import com.elranix.glam.dao.KrfUserRoleDao;
import com.elranix.glam.dao.MobilePointDao;
import com.elranix.glam.dao.NotificationDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.UserApplicationDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisPoint;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.glam.services.IKeyCommunicationService;
import com.elranix.glam.services.InstantCommunicationService;
import com.elranix.glam.services.KeyCommunicationService;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.sog.ext.exam.converter.ConverterExamCenter;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.Endpoint;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.Site;
import com.elranix.sog.logic.api.SiteAccessPointRule;
import com.elranix.sog.logic.bean.SchemaAssetCount;
import com.elranix.sog.logic.converter.ConverterLogicFeature;
import com.elranix.sog.logic.converter.ConverterSchema;
import com.elranix.sog.logic.converter.ConverterSchemaAsset;
import com.elranix.sog.logic.converter.ConverterSite;
import com.elranix.sog.logic.dbo.GlamHisSite;
import com.elranix.sog.logic.dbo.GlamHisSiteApAsset;
import com.elranix.sog.logic.dbo.GlamHisSiteTransaction;
import com.elranix.sog.logic.dbo.GlamHisSiteTransactionApAsset;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.dbo.GlamSiteInUse;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransactionApAsset;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;

/**
 * The sessionFactory field, generateGUID and the and, or, like and isDeleted criterion helpers
 * used throughout this class are inherited through Dao<GlamSite>.
 */
public class DaoGlamSite extends Dao<GlamSite> {

    private static final Logger logger = LogManager.getLogger(DaoGlamSite.class);
    /**
     * Maps an API sort key to the criteria property that getAll orders by. description, name and
     * center all sort on the joined point description, while abbreviation and abb sort on
     * centerAbbreviation. Any key not in the map, null included, falls back to point.pointDesc in
     * getAll.
     */
    private static final Map<String, String> ORDER_MAP;
    /**
     * Notification ids. siteLocksOpen looks up UNSAFE_SITE_FLAGGED and updateSiteSafeStatus looks
     * up UNSAFE_SITE_CLEARED, and each writes its log only when that notification row exists.
     * logKeyholderLeftSite creates KEYHOLDER_LEFT_SITE when it is missing.
     */
    private static final int UNSAFE_SITE_FLAGGED = 39;
    private static final int UNSAFE_SITE_CLEARED = 40;
    private static final int KEYHOLDER_LEFT_SITE = 62;

    static {
        // The table is filled in a temporary map and then wrapped as unmodifiable, so the shared
        // static lookup cannot be changed at run time.
        Map<String, String> temp = new HashMap();
        temp.put("description", "point.pointDesc");
        temp.put("name", "point.pointDesc");
        temp.put("center", "point.pointDesc");
        temp.put("abbreviation", "centerAbbreviation");
        temp.put("abb", "centerAbbreviation");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * Optional publisher for site events. Every publish call in this class is guarded by a null
     * check, so without a service the events are only stored in the log tables.
     */
    private IMessageService messageService;
    /**
     * Chooses between two kinds of occupancy: shared occupancy, tracked in GlamSiteInUse rows per
     * key, and single occupancy, held in the site's own siteInUseBy field. The Session form of
     * checkSiteSafeStatus unboxes this value, so it must be non-null when that form is called. The
     * two-argument form turns a null into false first.
     */
    private Boolean allowSiteMultipleAccess;

    /**
     * Leaves sessionFactory unset. It must be supplied before any wrapper method runs, since each
     * wrapper opens its session from it.
     */
    public DaoGlamSite() {

    }

    public DaoGlamSite(SessionFactory factory) {
        this.sessionFactory = factory;
    }

    public IMessageService getMessageService() {
        return messageService;
    }

    public void setMessageService(IMessageService messageService) {
        this.messageService = messageService;
    }

    public Boolean getAllowSiteMultipleAccess() {
        return allowSiteMultipleAccess;
    }

    public void setAllowSiteMultipleAccess(Boolean allowSiteMultipleAccess) {
        this.allowSiteMultipleAccess = allowSiteMultipleAccess;
    }

    /**
     * Combines the request strings into one AND criterion for getAll. A null or empty argument
     * adds nothing. The boolean-like arguments act only on "true" or "false" in any letter case
     * and ignore other text. The chain starts from null and each step ANDs its condition on, so
     * when nothing is added the result can be null, which getAll accepts.
     */
    public Criterion buildFilter(String deleted, String pointDescription, String isUnsafe,
                                 String isValidated, String siteInUse, String abbreviation, String siteNumber,
                                 String branchCode, String siteType, String pointId) {
        Criterion filter = null;
        filter = isDeleted(filter, deleted);
        // point.pointDesc needs the "point" alias that getAll creates on glamPoint, so this filter
        // only fits queries that define that alias.
        filter = like(filter, pointDescription, "point.pointDesc");
        filter = like(filter, abbreviation, "siteAbbreviation");
        if (!GeneralUtils.isNullOrEmpty(isUnsafe)) {
            if (isUnsafe.equalsIgnoreCase("true")) {
                filter = and(filter, Expression.eq("siteUnsafe", true));
            } else if (isUnsafe.equalsIgnoreCase("false")) {
                filter = and(filter, Expression.eq("siteUnsafe", false));
            }
        }

        if (!GeneralUtils.isNullOrEmpty(isValidated)) {
            if (isValidated.equalsIgnoreCase("true")) {
                filter = and(filter, Expression.eq("siteValid", true));
            } else if (isValidated.equalsIgnoreCase("false")) {
                filter = and(filter, Expression.eq("siteValid", false));
            }
        }

        // A site counts as in use while siteInUseBy holds a keyholder id, the field that
        // updateSiteSafeStatus and clearSite reset to null. GlamSiteInUse rows of shared occupancy
        // are not looked at here.
        if (!GeneralUtils.isNullOrEmpty(siteInUse)) {
            if (siteInUse.equalsIgnoreCase("true")) {
                filter = and(filter, Expression.isNotNull("siteInUseBy"));
            } else if (siteInUse.equalsIgnoreCase("false")) {
                filter = and(filter, Expression.isNull("siteInUseBy"));
            }
        }

        // Each number yielded by FilterUtils.getIntegerIdRange becomes an equality inside one OR,
        // so a site matches when its number equals any of them. A null or empty array adds no
        // condition.
        if (!GeneralUtils.isNullOrEmpty(siteNumber)) {
            Integer[] siteNumbers = FilterUtils.getIntegerIdRange(siteNumber);
            if (siteNumbers != null && siteNumbers.length > 0) {
                Disjunction dis = Expression.disjunction();
                for (Integer siteNum : siteNumbers) {
                    dis.add(Expression.eq("siteNumber", siteNum));
                }
                filter = and(filter, dis);
            }
        }

        filter = like(filter, branchCode, "siteBranchCode");
        // An unrecognised site type is logged and dropped, which widens the result instead of
        // failing the request.
        if (!GeneralUtils.isNullOrEmpty(siteType)) {
            try {
                ICommonEnums.eSiteType enumType = ICommonEnums.eSiteType.fromValue(siteType);
                filter = and(filter, Expression.eq("siteType", enumType));
            } catch (Exception ex) {
                logger.error("Could not convert site type from " + siteType);
            }
        }

        if (!GeneralUtils.isNullOrEmpty(pointId)) {
            filter = and(filter, Expression.eq("sitePointId", pointId));
        }

        return filter;
    }

    /**
     * Filters on the "aps" alias, which getAll creates on glamSiteApAssetCollection only when this
     * filter is non-null. Both conditions apply to the same joined row, so a site matches only
     * when one of its asset rows has both the given access point and the given serial.
     */
    public Criterion buildAccessPointFilter(String apId, String assetSerial) {
        Criterion filter = null;
        if (!GeneralUtils.isNullOrEmpty(apId)) {
            filter = and(filter, Expression.eq("aps.accessPointId", apId));
        }

        if (!GeneralUtils.isNullOrEmpty(assetSerial)) {
            //asset
            filter = and(filter, Expression.eq("aps.apAssetSerial", assetSerial));
        }
        return filter;
    }

    /**
     * A reduced form of buildFilter that covers only the deleted flag and the site point id, for
     * queries rooted on GlamSite that have no point alias.
     */
    public Criterion buildSiteApFilter(String deleted, String pointId) {
        Criterion filter = null;
        filter = isDeleted(filter, deleted);
        if (!GeneralUtils.isNullOrEmpty(pointId)) {
            filter = and(filter, Expression.eq("sitePointId", pointId));
        }
        return filter;
    }

    /**
     * Uses the "schema" and "asset" aliases created in findSiteApAssets. A schemaId that is not a
     * whole number is logged and ignored, so the query then covers every schema.
     */
    public Criterion buildSiteSchemaApFilter(String schemaId, String name) {
        Criterion filter = null;
        if (!GeneralUtils.isNullOrEmpty(schemaId)) {
            try {
                int intSchemaId = Integer.parseInt(schemaId);
                filter = and(filter, Expression.eq("schema.schemaId", intSchemaId));
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse schemaId: " + schemaId);
            }
        }

        if (!GeneralUtils.isNullOrEmpty(name)) {
            filter = like(filter, name, "asset.schasName");
        }
        return filter;
    }

    /**
     * Entries in assetType are ORed, so an asset of any listed type passes. Entries in
     * notAssetType are ANDed as not-equal, so an asset must differ from every listed type. Both
     * lists are upper-cased before the enum lookup, and entries that name no asset type are logged
     * and skipped.
     */
    public Criterion buildAssetFilter(String assetType, String notAssetType) {
        Criterion filter = null;
        if (!GeneralUtils.isNullOrEmpty(assetType)) {
            Disjunction dis = null;
            String[] types = FilterUtils.getStringIdRange(assetType);
            for (String type : types) {
                try {
                    SchemaAssetBase.eAssetType eAssetType = SchemaAssetBase.eAssetType.fromValue(type.toUpperCase());
                    // The junction is created only on the first valid entry. A list with no valid
                    // entry therefore adds no condition at all, rather than an empty junction.
                    if (dis == null) {
                        dis = Expression.disjunction();
                    }
                    dis.add(Expression.eq("asset.assetType", eAssetType));
                } catch (IllegalArgumentException ex) {
                    logger.error("Could not convert asset type: " + assetType);
                }
            }
            if (dis != null) {
                filter = and(filter, dis);
            }
        }

        if (!GeneralUtils.isNullOrEmpty(notAssetType)) {
            Conjunction con = null;
            String[] types = FilterUtils.getStringIdRange(notAssetType);
            for (String type : types) {
                try {
                    SchemaAssetBase.eAssetType eAssetType = SchemaAssetBase.eAssetType.fromValue(type.toUpperCase());
                    if (con == null) {
                        con = Expression.conjunction();
                    }
                    con.add(Expression.ne("asset.assetType", eAssetType));
                } catch (IllegalArgumentException ex) {
                    logger.error("Could not convert asset type: " + notAssetType);
                }
            }
            if (con != null) {
                filter = and(filter, con);
            }
        }
        return filter;
    }

    /**
     * Matches the serial on the root entity without any alias, as needed by getEndpoints, whose
     * root is GlamSiteApAsset.
     */
    public Criterion buildEndpointFilter(String assetSerial) {
        Criterion filter = null;
        if (!GeneralUtils.isNullOrEmpty(assetSerial)) {
            filter = and(filter, Expression.eq("apAssetSerial", assetSerial));
        }

        return filter;
    }

    /**
     * Fills the audit fields of the API site with one lookup per stored user id. The creator,
     * validators A and B, and schema setter are read as KrfUser, and the keyholder at the site as
     * GlamObjholder. A user id that finds no row leaves its field empty, while the matching
     * timestamps are copied regardless. atSiteFrom is set only when the keyholder is found.
     */
    private void populateUserDetails(Session s, GlamSite glamSite, Site site, ConverterSystemuser convSysUser,
                                     ConverterKeyholder convKeyholder) {

        // Each lookup runs only when its id is set. uniqueResult expects usrId to identify at most
        // one row.
        if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteCreatedBy())) {
            //created by
            KrfUser userOnly = (KrfUser) s.createCriteria(KrfUser.class)
                    .add(Expression.eq("usrId", glamSite.getSiteCreatedBy()))
                    .uniqueResult();
            if (userOnly != null) {
                site.setCreatedBy(convSysUser.toAPIInstance(userOnly, null));
            }
        }
        site.setCreatedOn(glamSite.getSiteCreatedOn());
        if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteValidatedByUserIdA())) {
            //validated by A
            KrfUser userOnly = (KrfUser) s.createCriteria(KrfUser.class)
                    .add(Expression.eq("usrId", glamSite.getSiteValidatedByUserIdA()))
                    .uniqueResult();
            if (userOnly != null) {
                site.setValidatedByA(convSysUser.toAPIInstance(userOnly,null));
            }
        }
        site.setValidatedOnA(glamSite.getSiteValidatedOnByUserA());
        if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteValidatedByUserIdB())) {
            //validated by B
            KrfUser userOnly = (KrfUser) s.createCriteria(KrfUser.class)
                    .add(Expression.eq("usrId", glamSite.getSiteValidatedByUserIdB()))
                    .uniqueResult();
            if (userOnly != null) {
                site.setValidatedByB(convSysUser.toAPIInstance(userOnly,null));
            }
        }
        site.setValidatedOnB(glamSite.getSiteValidatedOnByUserB());

        if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteSchemaSetBy())) {
            //schema set by
            KrfUser userOnly = (KrfUser) s.createCriteria(KrfUser.class)
                    .add(Expression.eq("usrId", glamSite.getSiteSchemaSetBy()))
                    .uniqueResult();
            if (userOnly != null) {
                site.setSchemaSetBy(convSysUser.toAPIInstance(userOnly,null));
            }
        }
        site.setSchemaSetOn(glamSite.getSiteSchemaSetOn());

        // The occupant is a keyholder record rather than a system user, so it is converted with
        // ConverterKeyholder, and its start time is copied only alongside it.
        if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteInUseBy())) {
            //keyholder at site
            GlamObjholder holderInUse = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                    .add(Expression.eq("usrId", glamSite.getSiteInUseBy()))
                    .uniqueResult();
            if (holderInUse != null) {
                site.setAtSite(convKeyholder.toAPIInstance(holderInUse,null));
                site.setAtSiteFrom(glamSite.getSiteInUseStarted());
            }
        }
    }
    
    /**
     * Read-only wrapper: no transaction is begun. On HibernateException the error is logged and
     * the result created before the query is returned in place of a partial one.
     */
    public CenterResult<Site> getAll(int limit, int offset, String order, Criterion filter, Criterion filterAp,
                                     boolean includeUserInfo, String keyholderId) {
        CenterResult<Site> result = new CenterResult<>(0);
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter, filterAp, includeUserInfo, keyholderId);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                // clear detaches everything the session loaded before close. The returned API
                // objects were already converted, so they no longer need the session.
                s.clear();
                s.close();
            }
        }
        return result;
    }
    
    /**
     * Counts the distinct matching sites first, then reuses the same criteria as an entity query
     * with ordering and paging. The count is therefore the total across all pages, while the list
     * holds one page. includeUserInfo adds the per-site user lookups of populateUserDetails.
     */
    public CenterResult<Site> getAll(Session s, int limit, int offset, String order, Criterion filter,
                                     Criterion filterAp, boolean includeUserInfo, String keyholderId) {
        CenterResult<Site> result = new CenterResult<>();
        ConverterSystemuser convSysUser = new ConverterSystemuser();
        ConverterKeyholder convKeyholder = new ConverterKeyholder();

        Criteria crit = s.createCriteria(GlamSite.class);
        // A left join, so sites without a point are still counted, while filters and sorting can
        // still use point.pointDesc.
        crit = crit.createAlias("glamPoint", "point", Criteria.LEFT_JOIN);
        if (filter != null) {
            crit = crit.add(filter);
        }
        //keyholders
        if (!GeneralUtils.isNullOrEmpty(keyholderId)) {
            // Restricts the result to sites whose point is the reference point of a domain the
            // keyholder belongs to. The domains are found through their keyholder links, and their
            // distinct pointId values become an OR of site point ids.
            Disjunction dis = null;
            List<String> pointIds = s.createCriteria(GlamDomain.class)
                    .createAlias("glamDomainObjholderCollection", "objHolder", Criteria.LEFT_JOIN)
                    .add(Expression.eq("objHolder.glamObjholder.usrId", keyholderId))
                    .setProjection(Projections.distinct(Projections.property("pointId")))
                    .list();
            if (pointIds != null && !pointIds.isEmpty()) {
                // Null point ids are skipped. If every domain found has a null pointId, dis stays
                // null and no keyholder restriction is added.
                for (String pointId : pointIds) {
                    if (pointId != null) {
                        if (dis == null) {
                            dis = Expression.disjunction();
                        }
                        dis.add(Expression.eq("sitePointId", pointId));
                    }
                }
            } else {
                //null will get on match anything
                //this will make it return no matches which is the result
                //required on no match.
                dis = Expression.disjunction();
                dis.add(Expression.eq("sitePointId", "NULL"));
            }
            if (dis != null) {
                System.out.println("added");
                crit = crit.add(dis);
            }
        }

        // Joining the asset collection can return a site once per matching asset row. This is why
        // the count uses countDistinct and the listing uses DISTINCT_ROOT_ENTITY.
        if (filterAp != null) {
            crit = crit.createAlias("glamSiteApAssetCollection", "aps", Criteria.LEFT_JOIN)
                    .add(filterAp);
        }

        // The sort key is resolved before the count. Ordering is always ascending and is added
        // only to the listing query.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "point.pointDesc";
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
                .uniqueResult();
        // A null count leaves the result with its initial count and an empty list.
        if (num != null) {
            result.setCount(num.intValue());
            // Dropping the projection turns the same criteria back into an entity query.
            // DISTINCT_ROOT_ENTITY then returns each site once, even when the joins repeat it.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            List<GlamSite> glamSites = crit.addOrder(Order.asc(hibOrder))
                    .setMaxResults(limit)
                    .setFirstResult(offset)
                    .list();
            if (glamSites != null) {
                for (GlamSite glamSite : glamSites) {
                    // ConverterSite.fromDbo is followed by a separate schema conversion. A site
                    // with no schema keeps whatever fromDbo set for schema and schemaId.
                    Site site = ConverterSite.fromDbo(glamSite);
                    if (glamSite.getSchema() != null) {
                        site.setSchema(ConverterSchema.fromDbo(glamSite.getSchema()));
                        site.setSchemaId(glamSite.getSchema().getSchemaId());
                    }
                    if (includeUserInfo) {
                        populateUserDetails(s, glamSite, site, convSysUser, convKeyholder);
                    }
                    result.getList().add(site);
                }
            }
        }
        return result;
    }

    /**
     * Session-owning wrapper for the description autocomplete. On HibernateException it logs the
     * error and returns an empty list.
     */
    public List<GlamSite> getAutoCompleteDesc(String desc, String match, int limit, boolean isDeleted) {
        List<GlamSite> result = new ArrayList();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAutoCompleteDesc(s, desc, match, limit, isDeleted);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * match "bw" puts the wildcard after desc, so it finds descriptions starting with desc. "ew"
     * puts it before, so it finds descriptions ending in desc. Null or empty match searches
     * anywhere. Any other non-empty value adds no text condition, leaving only the deleted filter,
     * which relies on and() accepting a null first argument as buildFilter does.
     */
    public List<GlamSite> getAutoCompleteDesc(Session s, String desc, String match, int limit, boolean isDeleted) {
        // desc is placed into the LIKE pattern as given, so any % or _ inside it also acts as a
        // wildcard.
        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            if ("bw".equals(match)) {
                crit = Expression.like("point.pointDesc", desc + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like("point.pointDesc", "%" + desc);
            }
        }
        else {
            //default
            crit = Expression.like("point.pointDesc", "%" + desc + "%");
        }
        // When the deleted flag is not set, rows whose isDeleted is null count as live alongside
        // false. When it is set, only rows marked true match.
        if (!isDeleted) {
            crit = and(crit, or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)));
        } else {
            crit = and(crit, Expression.eq("isDeleted", true));
        }

        // Results are ordered descending by description with no offset, so callers only ever see
        // the first limit matches.
        Order order = Order.desc("point.pointDesc");

        if (logger.isDebugEnabled()) {
            logger.debug("Getting locks...");
        }

        boolean useDistinct = false;

        List<GlamSite> sites = new ArrayList<>();

        // The "point" alias is required by both the text condition and the ordering on
        // point.pointDesc.
        Criteria mainCrit = s.createCriteria(GlamSite.class);
        mainCrit = mainCrit.createAlias("glamPoint", "point", Criteria.LEFT_JOIN);
        mainCrit.add(crit);
        if (useDistinct) {
            mainCrit.setProjection(Projections.distinct(Projections.id()));
            List<String> lockIds = mainCrit.setMaxResults(limit)
                    .addOrder(order)
                    .list();
            if (lockIds.size() > 0) {
                Criteria critLockId = s.createCriteria(GlamAccessPoint.class);
                sites = critLockId.add(Expression.in("accessPointId", lockIds)).list();
            }
        } else {
            sites = mainCrit.setMaxResults(limit)
                    .addOrder(order)
                    .list();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Number of keyholders: " + sites.size());
        }
        return sites;
    }
    
    public List<GlamSite> getAutoCompleteBranchCode(String desc, String match, int limit, boolean isDeleted) {
        List<GlamSite> result = new ArrayList();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAutoCompleteBranchCode(s, desc, match, limit, isDeleted);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }


    /**
     * Applies the same match rules as getAutoCompleteDesc to siteBranchCode. That field lives on
     * the site itself, so no join is needed. Results are ordered by branch code, descending, and
     * capped at limit.
     */
    public List<GlamSite> getAutoCompleteBranchCode(Session s, String desc, String match, int limit, boolean isDeleted) {
        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            if ("bw".equals(match)) {
                crit = Expression.like("siteBranchCode", desc + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like("siteBranchCode", "%" + desc);
            }
        } else {
            //default
            crit = Expression.like("siteBranchCode", "%" + desc + "%");
        }
        if (!isDeleted) {
            crit = and(crit, or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)));
        } else {
            crit = and(crit, Expression.eq("isDeleted", true));
        }

        Order order = Order.desc("siteBranchCode");

        if (logger.isDebugEnabled()) {
            logger.debug("Getting locks...");
        }

        List<GlamSite> sites = new ArrayList<>();

        Criteria mainCrit = s.createCriteria(GlamSite.class);
        mainCrit.add(crit);

        sites = mainCrit.setMaxResults(limit)
                .addOrder(order)
                .list();

        if (logger.isDebugEnabled()) {
            logger.debug("Number of sites filtered by branch code: " + sites.size());
        }
        return sites;
    }
    
    /**
     * Wrapper for the serial autocomplete; it returns an empty list when the query fails.
     */
    public List<GlamSiteApAsset> getAutoAssetSerial(String desc, String match, int limit,
                                                    boolean isDeleted) {
        List<GlamSiteApAsset> result = new ArrayList();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAutoAssetSerial(s, desc, match, limit, isDeleted);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }


    /**
     * Searches site asset rows, not sites, by apAssetSerial with the same bw, ew and anywhere
     * match rules. The deleted condition applies to the asset row's own isDeleted flag. At most
     * limit rows are returned, descending by serial.
     */
    public List<GlamSiteApAsset> getAutoAssetSerial(Session s, String desc, String match, int limit, boolean isDeleted) {
        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            if ("bw".equals(match)) {
                crit = Expression.like("apAssetSerial", desc + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like("apAssetSerial", "%" + desc);
            }
        } else {
            //default
            crit = Expression.like("apAssetSerial", "%" + desc + "%");
        }
        if (!isDeleted) {
            crit = and(crit, or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)));
        } else {
            crit = and(crit, Expression.eq("isDeleted", true));
        }

        Order order = Order.desc("apAssetSerial");

        if (logger.isDebugEnabled()) {
            logger.debug("Getting locks...");
        }

        List<GlamSiteApAsset> siteApAssets = new ArrayList<>();

        Criteria mainCrit = s.createCriteria(GlamSiteApAsset.class);
        mainCrit.add(crit);

        siteApAssets = mainCrit.setMaxResults(limit)
                .addOrder(order)
                .list();

        return siteApAssets;
    }
    
    /**
     * Runs create in one transaction. The Session form reports validation failures by adding
     * errors and returning false without throwing. All of its checks come before its first save,
     * so a rejected site commits an empty transaction. Only a HibernateException triggers
     * rollback, after which false is returned.
     */
    public boolean create(Site site, boolean createOh, int powerDownMinSeconds,
            int powerDownMaxSeconds, ServiceErrorList errors,
            Integer defaultAccessCount, Integer maxAccessCount) {
        boolean createdSite = false;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            createdSite = create(s, site, createOh, powerDownMinSeconds, powerDownMaxSeconds, errors,
                                 defaultAccessCount, maxAccessCount);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not add new glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return createdSite;
    }

    /**
     * Gives a keyholder two roles in the caller's session: the base ROLE_USER role and the
     * GLAM_KEYHOLDER application role, each found or created by name. A HibernateException is
     * logged and rethrown, so the surrounding transaction can roll back instead of keeping a
     * keyholder without roles.
     */
    public void handleObjholderRole(String userId, Session s) throws HibernateException {
        try {
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER", s);
            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            KrfUserRole baseUserRole = new KrfUserRole(roleId, userId);
            daoBaseUserRole.add(baseUserRole, s);

            //add application level role
            ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
            String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_KEYHOLDER", s);
            UserApplicationDao daoUserApp = new UserApplicationDao();
            KrfUserApplication userApp = new KrfUserApplication(
                "dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId,
                appRoleId);
            daoUserApp.add(userApp, s);
        } catch (HibernateException ex) {
            logger.error("Could not assign the keyholder the 'GLAM_KEYHOLDER' role. " + ex);
            throw ex;
        }
    }

    /**
     * Provides a keyholder named after the new site, with last name "Branch"; a site described
     * "Main Street" gets the holder Main Street Branch. The first existing holder with that name,
     * even a deleted one, is reused: it is undeleted and linked to the domain. Otherwise a new
     * owner holder is saved, given roles, linked to the domain and recorded with an ADDED history
     * row.
     */
    private GlamObjholder createSiteKeyholder(Session s, String firstName, int domainId, String userId) {
        List<GlamObjholder> listObjHolder = s.createCriteria(GlamObjholder.class)
                .add(Expression.eq("usrFirstname", firstName))
                .add(Expression.eq("usrLastname", "Branch"))
                .setMaxResults(1)
                .list();
        if (listObjHolder != null && !listObjHolder.isEmpty()) {
            GlamObjholder glamObjHolder = listObjHolder.get(0);
            if (logger.isInfoEnabled()) {
                logger.info("Moving keyholder " + glamObjHolder.toString() + " to domain [" + domainId + "]");
            }
            glamObjHolder.setIsDeleted(false);
            // A reused holder is stamped with the current security user, and a new one with the
            // userId argument. create passes the current security user as userId, so the two match
            // there.
            glamObjHolder.setLastChangedBy(SecurityUtils.getUserId());
            glamObjHolder.setLastChangedOn(Calendar.getInstance().getTime());
            s.update(glamObjHolder);
            // The link to the site's domain is a GlamDomainObjholder keyed by domain id and holder
            // id.
            GlamDomainObjholderPK pk = new GlamDomainObjholderPK(domainId, glamObjHolder.getUsrId());
            GlamDomainObjholder domainOh = new GlamDomainObjholder(pk);
            s.saveOrUpdate(domainOh);
            return listObjHolder.get(0);
        } else {
            String id = generateGUID();
            GlamObjholder oh = new GlamObjholder(id);
            oh.setUsrFirstname(firstName);
            oh.setUsrLastname("Branch");

            DaoUser userDao = new DaoUser(true);
            userDao.handleUserActiveAccount(oh, userId);

            oh.setIsDeleted(false);
            // Set default to is owner
            oh.setObjholderIsOwner(true);
            oh.setLastChangedBy(userId);
            oh.setLastChangedOn(Calendar.getInstance().getTime());
            // The holder is saved before its roles and domain link are added, since both of those
            // refer to its id.
            s.save(oh);

            //add role
            handleObjholderRole(id, s);

            GlamDomainObjholderPK pk = new GlamDomainObjholderPK(domainId, id);
            GlamDomainObjholder domainOh = new GlamDomainObjholder(pk);
            s.saveOrUpdate(domainOh);
            DaoHistoryObjholder his = new DaoHistoryObjholder();
            GlamHisObjholder hisGlamObjholder = his.fromObjHolder(oh, userId);
            hisGlamObjholder.setHisAction("ADDED");
            s.save(hisGlamObjholder);

            return oh;
        }
    }
    
    /**
     * Completes and stores the new site together with its history. It links the site to the saved
     * point, stores a blank abbreviation as null, and marks the site live and invalid, so a fresh
     * site needs validation. It stamps the creator with the current security user and time. The
     * point history row is saved first, because the id it returns is set on the site history row.
     */
    private void saveGlamSite(Session s, GlamSite glamSite, GlamPoint glamPoint, String abbreviation) throws HibernateException {
        String userId = SecurityUtils.getUserId();
        // The time is seconds since the epoch, cast to int, which is the form the site's time
        // fields use.
        int timeNow = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

        glamSite.setSitePointId(glamPoint.getPointId());
        // A blank abbreviation is stored as null, the same value that deleting a site leaves
        // behind.
        if (GeneralUtils.isNullOrEmpty(abbreviation)) {
            glamSite.setSiteAbbreviation(null);
        } else {
            glamSite.setSiteAbbreviation(abbreviation);
        }
        glamSite.setIsDeleted(false);
        //invalidate glam center
        glamSite.invalidate();
        glamSite.setSiteCreatedBy(userId);
        glamSite.setSiteCreatedOn(timeNow);
        glamSite.setLastChangedBy(userId);
        glamPoint.setLastChangedBy(userId);
        s.save(glamSite);
        GlamHisPoint hisPoint = GlamHisPoint.added(glamPoint);

        Long id = null;
        id = (Long) s.save(hisPoint);

        GlamHisSite hisSite = GlamHisSite.added(glamSite);
        hisSite.setHisPointId(id);
        s.save(hisSite);
    }

    /**
     * Runs the named query GlamSchema.assetCount for one asset type and a required count, and maps
     * each row to SchemaAssetCount by column alias. The query's definition decides which schemas
     * are returned. matchSiteEndpoints treats each row as a schema able to hold that many assets
     * of the type.
     */
    private List<SchemaAssetCount> findAssetCount(Session s, SchemaAssetBase.eAssetType type, int count) throws HibernateException {
        List<SchemaAssetCount> result = null;
        Query crit = s.getNamedQuery("GlamSchema.assetCount");
        crit.setString("assetType", type.toString());
        crit.setInteger("assetCount", count);
        crit.setResultTransformer(Transformers.aliasToBean(SchemaAssetCount.class));
        result = crit.list();
        System.out.println("========+++==========");
        return result;
    }

    /**
     * Chooses a schema from the requested endpoints and assigns each endpoint to a schema asset of
     * its type. Example: endpoints of types A, A and B give {A:2, B:1}. If findAssetCount returns
     * schemas 5 and 7 for A and only 7 for B, the per-schema tallies are {5:1, 7:2}. Only schema 7
     * reaches 2, the number of types, so it is valid. When no schema is valid, the system default
     * schema is used.
     */
    protected void matchSiteEndpoints(Session s, Site site, GlamSite glamSite,
                                      ServiceErrorList errors) throws HibernateException {
        if (site.getEndpoints() != null && !site.getEndpoints().isEmpty()) {
            //try to figure out the schema as well and populate the schema
            //this should happen in an auto matter. Not reliant on xml file
            //passed or anything
            //1. Count the assets in the request
            if (logger.isDebugEnabled()) {
                logger.debug("Try to match to schema...");
            }
            List<Endpoint> requestEndpoints = site.getEndpoints();
            // The site's endpoint list is emptied here and refilled only with endpoints that get a
            // schema asset, so on return it shows what was actually assigned.
            site.setEndpoints(new ArrayList<Endpoint>());
            //get default schema
            SystemDetailDao daoSysDetails = new SystemDetailDao();
            GlamSystemDetails glamSysDetails = daoSysDetails.findFirstAndOnlyCreate(s);
            // Without a default schema in the system details, nothing is assigned and the site
            // keeps an empty endpoint list; only a warning is logged.
            if (glamSysDetails.getDefaultSchemaId() != null) {
                //count the requested asset types
                Map<SchemaAssetBase.eAssetType, Integer> reqLayoutCount = new HashMap<>();
                // reqLayoutCount maps each asset type to the number of endpoints that request it.
                for (Endpoint ep : requestEndpoints) {
                    if (!reqLayoutCount.containsKey(ep.getAssetType())) {
                        reqLayoutCount.put(ep.getAssetType(), 0);
                    }
                    int cnt = reqLayoutCount.get(ep.getAssetType());
                    cnt++;
                    reqLayoutCount.put(ep.getAssetType(), cnt);
                }
                if (logger.isDebugEnabled()) {
                    for (SchemaAssetBase.eAssetType key : reqLayoutCount.keySet()) {
                        logger.debug("Need: " + key + " [ " + reqLayoutCount.get(key) + " ]");
                    }
                }
                Map<SchemaAssetBase.eAssetType, List<SchemaAssetCount>> existingCount = new HashMap<>();
                boolean assetMismatch = false;
                for (SchemaAssetBase.eAssetType key : reqLayoutCount.keySet()) {
                    List<SchemaAssetCount> assets = findAssetCount(s, key, reqLayoutCount.get(key));
                    // A single type with no candidate schema ends the search, and the default
                    // schema is then used.
                    if (assets == null || assets.isEmpty()) {
                        assetMismatch = true;
                        break;
                    } else {
                        existingCount.put(key, assets);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Count for: " + key);
                            for (SchemaAssetCount as : assets) {
                                logger.debug(as.getSchemaId() + " count: " + as.getAssetCount());
                            }
                        }
                    }
                }
                List<Integer> validSchemaIds = new ArrayList<>();
                if (!assetMismatch) {
                    //Not overriding the equals or hash code for pojo.
                    //using in memory hashmap
                    Map<Integer, Integer> checkMap = new HashMap<>();
                    for (SchemaAssetBase.eAssetType key : existingCount.keySet()) {
                        List<SchemaAssetCount> schemaCountList = existingCount.get(key);
                        for (SchemaAssetCount schemaCount : schemaCountList) {
                            // checkMap counts, for each schema id, how many requested types
                            // returned that schema.
                            if (!checkMap.containsKey(schemaCount.getSchemaId())) {
                                checkMap.put(schemaCount.getSchemaId(), 0);
                            }
                            int tempCnt = checkMap.get(schemaCount.getSchemaId());
                            tempCnt++;
                            checkMap.put(schemaCount.getSchemaId(), tempCnt);
                        }
                    }
                    // A schema is valid when its tally equals the number of requested types. Which
                    // valid schema comes first depends on HashMap iteration order, not on schema
                    // id.
                    for (Integer schemaId : checkMap.keySet()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("SchemaId: [" + schemaId + "] count: " + checkMap.get(schemaId));
                        }
                        //we have matched a schema on asset types.
                        if (checkMap.get(schemaId) == reqLayoutCount.size()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This schema seems to have what we need!");
                            }
                            validSchemaIds.add(schemaId);
                        }
                    }
                }
                //pick the first schema
                Integer schemaId = validSchemaIds.isEmpty() ? glamSysDetails.getDefaultSchemaId() : validSchemaIds.get(0);
                // A schema id that finds no row adds EntityNotFoundError and leaves the site and
                // its assets untouched.
                GlamSchema glamSchema = (GlamSchema) s.createCriteria(GlamSchema.class)
                        .add(Expression.eq("schemaId", schemaId))
                        .uniqueResult();
                if (glamSchema == null) {
                    EntityNotFoundError nf = new EntityNotFoundError("schemaId", schemaId.toString());
                    errors.add(nf);
                } else {
                    // Setting a schema resets validation and writes point and site history, as
                    // assignSchema does. The API site is given the schema and the user who set it.
                    glamSite.setSchema(glamSchema);
                    String userId = SecurityUtils.getUserId();
                    int timeNow = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                    glamSite.setSiteSchemaSetBy(userId);
                    glamSite.setSiteSchemaSetOn(timeNow);
                    glamSite.setSiteValid(false);
                    glamSite.invalidate();
                    s.update(glamSite);
                    GlamHisPoint hisPoint = GlamHisPoint.updated(glamSite.getGlamPoint());
                    Long id = (Long) s.save(hisPoint);
                    GlamHisSite hisSite = GlamHisSite.schemaAssigned(glamSite);
                    hisSite.setHisPointId(id);
                    s.save(hisSite);
                    site.setSchemaId(glamSchema.getSchemaId());
                    site.setSchema(ConverterSchema.fromDbo(glamSchema));

                    GlamSystemuser userOnly = (GlamSystemuser) s.createCriteria(GlamSystemuser.class)
                            .add(Expression.eq("usrId", glamSite.getSiteSchemaSetBy()))
                            .uniqueResult();
                    if (userOnly != null) {
                        ConverterSystemuser convSysUser = new ConverterSystemuser();
                        site.setSchemaSetBy(convSysUser.toAPIInstance(userOnly));
                    }
                    site.setSchemaSetOn(glamSite.getSiteSchemaSetOn());
                    //now match up the assets.
                    //for each endpoint look for same schemaType
                    for (Endpoint ep : requestEndpoints) {
                        // Each endpoint takes the first remaining schema asset of its type.
                        // it.remove() drops that asset from the loaded collection, so a second
                        // endpoint of the same type goes to the next one. The inner loop stops at
                        // the first same-type asset whether or not the endpoint is accepted. As a
                        // result, an endpoint whose serial is in use is not tried on other assets.
                        for (Iterator<GlamSchemaAsset> it = glamSchema.getGlamSchemaAssetCollection().iterator(); it.hasNext();) {
                            GlamSchemaAsset glamSchemaAsset = it.next();
                            if (glamSchemaAsset.getAssetType() == ep.getAssetType()) {
                                //check the serial is not used elsewhere
                                Conjunction con = Expression.conjunction();
                                con.add(Expression.eq("apAssetSerial", ep.getAssetSerial()));
                                // Looks up the serial across all site asset rows, and uniqueResult
                                // expects at most one. A live holder of the serial rejects the
                                // endpoint with a UniquenessError. A deleted holder has its serial
                                // cleared, so the serial can move to this site.
                                GlamSiteApAsset checkAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                                        .add(con)
                                        .uniqueResult();
                                if (checkAsset != null && !checkAsset.getIsDeleted()) {
                                    //duplicate
                                    logger.warn("Requested endpoint serial already in use. Cannot use: " + ep.getAssetSerial());
                                    UniquenessError uq = new UniquenessError();
                                    uq.setFieldName("assetSerial");
                                    uq.setFieldValue(ep.getAssetSerial());
                                    errors.add(uq);
                                } else {                                
                                    if (checkAsset != null && checkAsset.getIsDeleted()) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Deleted asset found...removing asset serial number from it.");
                                        }
                                        checkAsset.setApAssetSerial(null);                                        
                                        s.update(checkAsset);
                                    }

                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Assign asset to endpoint.");
                                    }
                                    it.remove();
                                    // Site asset rows are keyed by site point id and schema asset
                                    // id. An existing row has its serial, make, model and
                                    // alternative name replaced; otherwise a new live row is
                                    // created with those values.
                                    GlamSiteApAsset siteApAssetDetails = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                                            .add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId()))
                                            .add(Expression.eq("glamSiteApAssetPK.assetId", glamSchemaAsset.getAssetId()))
                                            .uniqueResult();
                                    if (siteApAssetDetails == null) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Creating asset details for this site and asset so long.");
                                        }
                                        GlamSiteApAssetPK newApAssetPK = new GlamSiteApAssetPK(glamSite.getSitePointId(), glamSchemaAsset.getAssetId());
                                        GlamSiteApAsset newApAsset = new GlamSiteApAsset(newApAssetPK);
                                        newApAsset.setApAssetSerial(ep.getAssetSerial());
                                        newApAsset.setApAssetMake(ep.getAssetMake());
                                        newApAsset.setApAssetModel(ep.getAssetModel());
                                        newApAsset.setApAssetAltName(ep.getAssetAltName());
                                        newApAsset.setIsDeleted(false);
                                        newApAsset.setLastChangedBy(userId);
                                        s.saveOrUpdate(newApAsset);
                                    } else {
                                        siteApAssetDetails.setApAssetSerial(ep.getAssetSerial());
                                        siteApAssetDetails.setApAssetMake(ep.getAssetMake());
                                        siteApAssetDetails.setApAssetModel(ep.getAssetModel());
                                        siteApAssetDetails.setApAssetAltName(ep.getAssetAltName());
                                        s.update(siteApAssetDetails);
                                    }
                                    site.getEndpoints().add(ep);
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                logger.warn("Default schema has NOT been set!");
            }
        }
    }    
    
    /**
     * Checks the rules shared by create and update, and stops at the first failure by adding one
     * error and returning false. The branch code must not be used by another live site. The key
     * power down time must lie within the inclusive range in seconds. The access count must not
     * exceed the maximum. maxSiteAccessCount is unboxed, so it must be non-null whenever the site
     * carries an access count.
     */
    private boolean validSiteExtras(Session s, Site site, int powerDownMinSeconds, 
                                    int powerDownMaxSeconds, Integer maxSiteAccessCount, 
                                    ServiceErrorList errors) {
        boolean valid = true;
        Number num = null;        
        // A null branch code skips the uniqueness check entirely.
        if (site.getBranchCode() != null) {
            Criteria critValidate = s.createCriteria(GlamSite.class);
            Conjunction and = Expression.conjunction();
            // Without a point id, every live site is compared. With one, the site itself is
            // excluded, so it may keep its own code.
            if (GeneralUtils.isNotNullOrEmpty(site.getPointId())) {
                and.add(Expression.ne("sitePointId", site.getPointId()));
            }
            and.add(Expression.eq("isDeleted", false));
            and.add(Expression.eq("siteBranchCode", site.getBranchCode()));
            critValidate.add(and);
            num = (Number) critValidate.setProjection(Projections.count(Projections.id().toString()))
                                .uniqueResult();
            if (num != null && num.intValue() > 0) {
                logger.warn("Could not create site as branch code " + site.getBranchCode() +
                            " already in user.");
                UniquenessError uq = new UniquenessError();
                uq.setFieldName("siteBranchCode");
                errors.add(uq);
                return false;
            }
        }
        
        // The range is inclusive: with limits of 60 and 600, a value of 600 passes and 601 fails.
        // A null time skips the check.
        if (site.getKeyPowerDownTime() != null && 
            (site.getKeyPowerDownTime() < powerDownMinSeconds || 
            site.getKeyPowerDownTime() > powerDownMaxSeconds)) {
            ValidationError validError = new ValidationError();
            logger.warn("Could not create site as key power down [" + site.getKeyPowerDownTime() + "] not within limits [" + 
                        powerDownMinSeconds + ":" + powerDownMaxSeconds + "]");
            validError.setFieldName("keyPowerDownTime");
            // The error reports the limits in whole minutes using integer division, so limits of
            // 90 and 600 seconds are reported as 1 and 10.
            validError.setMinLength(powerDownMinSeconds / 60);
            validError.setMaxLength(powerDownMaxSeconds / 60);
            errors.add(validError);
            return false;
        }
        
        // A null access count skips this check.
        if (site.getSiteAccessCount() != null && 
            site.getSiteAccessCount() > maxSiteAccessCount) {
            ValidationError validError = new ValidationError();
            logger.warn("Site access count of " + site.getSiteAccessCount() + 
                        " exceeds maximum value of " + maxSiteAccessCount);
            validError.setFieldName("siteAccessCount");
            validError.setMinLength(0);
            validError.setMaxLength(maxSiteAccessCount);
            errors.add(validError);
            return false;
        }
        return valid;
    }
  
    /**
     * Creates a site in the given session. The checks run in order, each a count among non-deleted
     * rows: point description, then abbreviation, then site number, then validSiteExtras. The
     * first failure adds an error and returns false before anything is written. A passing site
     * gets a new point with a fresh GUID, a domain, optionally a keyholder named after it, and
     * finally the site row with history. The request site receives the new point and domain ids.
     */
    public boolean create(Session s, Site site, boolean createOh, int powerDownMinSeconds, 
            int powerDownMaxSeconds, ServiceErrorList errors,
            Integer defaultAccessCount, Integer maxAccessCount) throws HibernateException {
        boolean createdSite = false;
        MobilePointDao daoPoint = new MobilePointDao();
        ConverterMobilePoint convMobilePoint = new ConverterMobilePoint();
        Number num = (Number) s.createCriteria(GlamPoint.class)
                .add(Expression.and(
                        Expression.eq("isDeleted", false),
                        Expression.eq("pointDesc", site.getPointDescription())
                ))
                .setProjection(Projections.count(Projections.id().toString()))
                .uniqueResult();
        // A description clash adds its error and skips everything else through the else branch.
        // The later checks return early instead.
        if (num != null && num.intValue() > 0) {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("pointDescription");
            errors.add(uq);
        } else {
            //test abbreviation
            if (!GeneralUtils.isNullOrEmpty(site.getAbbreviation())) {
                num = (Number) s.createCriteria(GlamSite.class)
                        .add(Expression.and(
                                Expression.eq("isDeleted", false),
                                Expression.eq("siteAbbreviation", site.getAbbreviation())
                        ))
                        .setProjection(Projections.count(Projections.id().toString()))
                        .uniqueResult();
                if (num != null && num.intValue() > 0) {
                    UniquenessError uq = new UniquenessError();
                    uq.setFieldName("abbreviation");
                    errors.add(uq);
                    return createdSite;
                }
            }
            
            //test site number
            if (site.getSiteNumber() != null) {
                num = (Number) s.createCriteria(GlamSite.class)
                        .add(Expression.and(
                                Expression.eq("isDeleted", false),
                                Expression.eq("siteNumber", site.getSiteNumber())
                        ))
                        .setProjection(Projections.count(Projections.id().toString()))
                        .uniqueResult();
                if (num != null && num.intValue() > 0) {
                    UniquenessError uq = new UniquenessError();
                    uq.setFieldName("siteNumber");
                    errors.add(uq);
                    return createdSite;
                }
            }                        
            if (!validSiteExtras(s, site, powerDownMinSeconds, powerDownMaxSeconds, maxAccessCount, errors)) {
                return createdSite;
            }
            String userId = SecurityUtils.getUserId();
            GlamPoint glamPoint = convMobilePoint.toDBOInstance(site);
            glamPoint.setIsDeleted(false);
            RoutePoint rp = new RoutePoint();
            String pointId = generateGUID();
            glamPoint.setId(pointId);

            // The point is saved before its domain is resolved, since handleSiteDomain may update
            // the point and stores its id on a new domain.
            s.save(glamPoint);

            rp.setPointId(pointId);

            // If the converted point has no domain, handleSiteDomain reuses a domain named like
            // the description or creates one, and either way returns its id.
            int domainId = handleSiteDomain(s, glamPoint);

            rp.setDomainId(domainId);
            site.setPointId(rp.getPointId());
            site.setDomainId(rp.getDomainId());
            // With createOh, a keyholder named after the site joins its domain before the site row
            // itself is saved.
            if (createOh) {
                createSiteKeyholder(s, site.getPointDescription(), rp.getDomainId(), userId);
            }
            // pointId was just set from generateGUID, so the site is saved whenever that call
            // returned a non-empty value.
            if (!GeneralUtils.isNullOrEmpty(glamPoint.getPointId())) {
                GlamSite glamSite = ConverterSite.toDbo(site);
                saveGlamSite(s, glamSite, glamPoint, site.getAbbreviation());
                createdSite = true;
                site.setPointId(rp.getPointId());
            }
        }
        return createdSite;
    }
    
    /**
     * Runs update in one transaction. Validation failures are added to errors without throwing,
     * and every check comes before the first write, so a rejected update changes nothing. A
     * HibernateException rolls back and is only logged.
     */
    public void update(Site site, ServiceErrorList errors, int powerDownMinSeconds, 
            int powerDownMaxSeconds, boolean invalidateOnChange, Integer maxSiteAccessCount) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            update(s, site, errors, powerDownMinSeconds, powerDownMaxSeconds, invalidateOnChange,
                   maxSiteAccessCount);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not update glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }
    
    /**
     * Check if site conditions have been 
     * changed to the extent to invalidate
     * the site.
     */
    private boolean siteNeedInvalidated(Site site, GlamSite glamSite) {
        // Returns true at the first stored value the request changes, checking only the fields the
        // request supplies: maximum allowed time, then radius, then longitude and latitude. An
        // unsafe site returns false before any comparison is made. A stored null radius counts as
        // 0.0, so a request of 0.0 is no change while 5.0 is.
        boolean invalidate = false;
        //The site is unsafe no invalidation can happen the owners
        //have to go and resolve the problem.
        if (glamSite.getSiteUnsafe() != null && glamSite.getSiteUnsafe()) {
            return invalidate;
        }
        //has max allowed time changed.
        if (site.getMaxAllowedTime() != null && 
            !GeneralUtils.equals(site.getMaxAllowedTime(), glamSite.getSiteMaxAllowedTime())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Site max allowed time changed.");
            }
            return true;
        }
        //has site radius change
        if (site.getPointRadius() != null && 
            !Double.isNaN(site.getPointRadius())) {
            Double tmpSiteRadius = glamSite.getGlamPoint().getPointRadius() == null ? 0.0 : 
                               glamSite.getGlamPoint().getPointRadius();
            if (!GeneralUtils.equals(site.getPointRadius(), tmpSiteRadius)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Site radius changed.");
                }
                return true;
            }
        }
        //has geolocation changed
        if (site.getLatitude() != null && site.getLongitude() != null
            && !Double.isNaN(site.getLatitude()) && !Double.isNaN(site.getLongitude())) {
            // The point location's X is compared with the longitude and its Y with the latitude.
            Double tmpLon = glamSite.getGlamPoint().getPointLocation().getX();
            Double tmpLat = glamSite.getGlamPoint().getPointLocation().getY();
            if (!GeneralUtils.equals(site.getLongitude(), tmpLon)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Longitude changed.");
                }
                return true;
            }
            if (!GeneralUtils.equals(site.getLatitude(), tmpLat)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Latitude changed");
                }
                return true;
            }            
        }
        return invalidate;
    }
    
    /**
     * Returns the domain id of the site's point and repairs a point that has no domain. The first
     * domain whose name equals the point description is reused; otherwise a new live domain with
     * that name is created. Either way the domain's pointId is set to this point and the point is
     * updated to refer to it.
     */
    private int handleSiteDomain(Session s, GlamPoint sitePoint) throws HibernateException {
        int domainId = 0;
        String userId = SecurityUtils.getUserId();
        if (sitePoint.getGlamDomain() == null) {
            logger.warn("Site does not have a domain anymore...fixing this.");
            List<GlamDomain> glamDomains = (List<GlamDomain>) s.createCriteria(GlamDomain.class)
                    .add(Expression.eq("domainName", sitePoint.getPointDesc()))
                    .list();
            if (GeneralUtils.isNullOrEmpty(glamDomains)) {
                logger.warn("Creating new domain for site.");
                GlamDomain glamDomain = new GlamDomain();
                glamDomain.setDomainName(sitePoint.getPointDesc());
                glamDomain.setLastChangedOn(Calendar.getInstance().getTime());
                glamDomain.setLastChangedBy(userId);
                glamDomain.setIsDeleted(false);
                //assign domain id to ref point
                glamDomain.setPointId(sitePoint.getPointId());

                // save returns the generated key, which here is the Integer domain id.
                Integer tempId = (Integer) s.save(glamDomain);
                sitePoint.setGlamDomain(glamDomain);
                sitePoint.setLastChangedBy(userId);
                s.update(sitePoint);
                domainId = tempId;
            } else {
                logger.warn("Using existing domain found on system.");
                GlamDomain glamDomain = glamDomains.get(0);
                sitePoint.setGlamDomain(glamDomain);
                sitePoint.setLastChangedBy(userId);
                s.update(sitePoint);
                glamDomain.setPointId(sitePoint.getPointId());
                s.update(glamDomain);
                domainId = glamDomain.getDomainId();
            }
        } else {
            domainId = sitePoint.getGlamDomain().getDomainId();
        }
        return domainId;
    }
        
    /**
     * Updates a site found by point id, adding EntityNotFoundError when none exists. The
     * description, abbreviation and site number must be unique among the other live rows, and
     * validSiteExtras must pass. All checks run before any write. After that, the domain is
     * repaired if needed, validation is reset when tracked fields change, and only the request
     * fields that are set override stored values.
     */
    public void update(Session s, Site site, ServiceErrorList errors, 
                       int powerDownMinSeconds, int powerDownMaxSeconds, boolean invalidateOnChange, 
                       Integer maxSiteAccessCount) throws HibernateException {
        MobilePointDao daoPoint = new MobilePointDao();
        ConverterMobilePoint convMobilePoint = new ConverterMobilePoint();
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", site.getPointId()))
                .uniqueResult();
        if (glamSite == null) {
            EntityNotFoundError nf = new EntityNotFoundError("pointId", site.getPointId());
            errors.add(nf);
            return;
        }

        //test for description
        Junction and = Expression.conjunction().add(Expression.eq("isDeleted", false))
                .add(Expression.ne("pointId", site.getPointId()))
                .add(Expression.eq("pointDesc", site.getPointDescription()));
        // Each uniqueness check excludes the site's own point id, so resubmitting unchanged values
        // passes.
        Number num = (Number) s.createCriteria(GlamPoint.class)
                .add(and)
                .setProjection(
                        Projections.count(Projections.id().toString())
                )
                .uniqueResult();
        if (num != null && num.intValue() > 0) {
            UniquenessError uq = new UniquenessError();
            uq.setFieldName("pointDescription");
            errors.add(uq);
        } else {
            //test abbreviation
            if (!GeneralUtils.isNullOrEmpty(site.getAbbreviation())) {
                and = Expression.conjunction().add(Expression.eq("isDeleted", false))
                        .add(Expression.ne("sitePointId", site.getPointId()))
                        .add(Expression.eq("siteAbbreviation", site.getAbbreviation()));
                num = (Number) s.createCriteria(GlamSite.class)
                        .add(and)
                        .setProjection(
                                Projections.count(Projections.id().toString())
                        )
                        .uniqueResult();
                if (num != null && num.intValue() > 0) {
                    UniquenessError uq = new UniquenessError();
                    uq.setFieldName("abbreviation");
                    errors.add(uq);
                    return;
                }
            }
            if (site.getSiteNumber() != null) {
                and = Expression.conjunction().add(Expression.eq("isDeleted", false))
                        .add(Expression.ne("sitePointId", site.getPointId()))
                        .add(Expression.eq("siteNumber", site.getSiteNumber()));
                num = (Number) s.createCriteria(GlamSite.class)
                        .add(and)
                        .setProjection(
                                Projections.count(Projections.id().toString())
                        )
                        .uniqueResult();
                if (num != null && num.intValue() > 0) {
                    UniquenessError uq = new UniquenessError();
                    uq.setFieldName("siteNumber");
                    errors.add(uq);
                    return;
                }
            }            
            if (!validSiteExtras(s, site, powerDownMinSeconds, powerDownMaxSeconds, maxSiteAccessCount, errors)) {
                return;
            }
            String userId = SecurityUtils.getUserId();
            GlamPoint sitePoint = glamSite.getGlamPoint();
            // The domain is repaired even when nothing else in the request changes.
            int domainId = handleSiteDomain(s, sitePoint);
            site.setDomainId(domainId);                        
            boolean invalidateSite = false;
            // With invalidateOnChange, a change of time, radius or location resets validation. A
            // changed key power down time resets it in either case.
            if (invalidateOnChange) {
                invalidateSite = siteNeedInvalidated(site, glamSite);
            }
            if (site.getKeyPowerDownTime() != null && 
                !GeneralUtils.equals(site.getKeyPowerDownTime(), glamSite.getSiteKeyPowerDownTime())) {
                //invalidate site when key power down changes
                if (logger.isDebugEnabled()) {
                    logger.debug("Site invalidated on key power down change.");
                }
                invalidateSite = true;
            }
            // Invalidation writes its own history row in addition to the update rows saved below.
            // The request site then reports the resulting validity.
            if (invalidateSite) {
                logger.warn("Site needs to be invalidated.");
                glamSite.invalidate();
                GlamHisSite hisSite = GlamHisSite.inValidated(glamSite);
                s.save(hisSite);                
                site.setIsValidated(false);
            } else {
                site.setIsValidated(glamSite.getSiteValid());
            }                                
            // Point fields come from the request through the converter and are saved by
            // MobilePointDao.updateRoutePoint before the site itself is updated.
            convMobilePoint.updateDBOIntance(site, sitePoint);                                                                   
            sitePoint.setLastChangedBy(userId);
            daoPoint.updateRoutePoint(s, sitePoint, false);
            glamSite.setLastChangedBy(userId);
            // The abbreviation can be set or changed but not removed: a blank value in the request
            // keeps the stored one.
            if (glamSite.getSiteAbbreviation() == null && !GeneralUtils.isNullOrEmpty(site.getAbbreviation())) {
                glamSite.setSiteAbbreviation(site.getAbbreviation());
            } else if (glamSite.getSiteAbbreviation() != null && !GeneralUtils.isNullOrEmpty(site.getAbbreviation())
                    && !glamSite.getSiteAbbreviation().equals(site.getAbbreviation())) {
                glamSite.setSiteAbbreviation(site.getAbbreviation());
            } if (glamSite.getSiteMaxAllowedTime() == null) {
                glamSite.setSiteMaxAllowedTime(60);
            }
            if (site.getMaxAllowedTime() != null
                    && !glamSite.getSiteMaxAllowedTime().equals(site.getMaxAllowedTime())) {
                glamSite.setSiteMaxAllowedTime(site.getMaxAllowedTime());
            }
            // The minimum allowed time is overwritten only when the request gives one that differs
            // from the stored value.
            if (site.getMinAllowedTime() != null && 
                glamSite.getSiteMinAllowedTime() != site.getMinAllowedTime().intValue()) {
                glamSite.setSiteMinAllowedTime(site.getMinAllowedTime());
            }
            if (site.getKeyPowerDownTime() != null && 
                !GeneralUtils.equals(site.getKeyPowerDownTime(), glamSite.getSiteKeyPowerDownTime())) {
                glamSite.setSiteKeyPowerDownTime(site.getKeyPowerDownTime());
            }
            // A site that still has no power down time takes the configured minimum.
            if (glamSite.getSiteKeyPowerDownTime() == null) {
                glamSite.setSiteKeyPowerDownTime(powerDownMinSeconds);   
            }
            if (site.getType() != null && !GeneralUtils.equals(site.getType(), glamSite.getSiteType())) {
                glamSite.setSiteType(site.getType());
            }
            // A site that still has no type becomes BRANCH.
            if (glamSite.getSiteType() == null) {
                glamSite.setSiteType(ICommonEnums.eSiteType.BRANCH);
            }
            if (site.getBranchCode() != null && 
                !GeneralUtils.equals(site.getBranchCode(), glamSite.getSiteBranchCode())) {
                glamSite.setSiteBranchCode(site.getBranchCode());
            }
            // The access count is copied whenever it is supplied, even when unchanged; its limit
            // was already checked in validSiteExtras.
            if (site.getSiteAccessCount() != null) {
                glamSite.setSiteAccessCount(site.getSiteAccessCount());
            }

            s.update(glamSite);

            // Point history is saved first so that its id can link the site history row, the same
            // pairing that create and delete use.
            GlamHisPoint hisPoint = GlamHisPoint.updated(sitePoint);
            Long id = null;
            id = (Long) s.save(hisPoint);

            GlamHisSite hisSite = GlamHisSite.updated(glamSite);
            hisSite.setHisPointId(id);
            s.save(hisSite);

        }
    }    

    /**
     * delete and restore differ only in the flag they pass to deleteRestore.
     */
    public Site delete(String pointId, ServiceErrorList errors) {
        return this.deleteRestore(pointId, errors, true);
    }

    public Site restore(String pointId, ServiceErrorList errors) {
        return this.deleteRestore(pointId, errors, false);
    }

    /**
     * Transactional wrapper that returns null when the site is not found or the transaction fails.
     */
    public Site deleteRestore(String pointId, ServiceErrorList errors, boolean delete) {
        Session s = null;
        Site site = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            site = deleteRestore(s, pointId, errors, delete);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not delete glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return site;
    }

    /**
     * Soft-deletes or restores a site together with its point and every site asset row, writing a
     * history row for each asset, for the point and for the site. Deleting also clears the
     * abbreviation and site number so that new sites can take them; restoring does not bring them
     * back. A missing site returns null and adds no error.
     */
    public Site deleteRestore(Session s, String pointId, ServiceErrorList errors, boolean delete) throws HibernateException {
        Site site = null;
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", pointId))
                .uniqueResult();
        ConverterExamCenter converter = new ConverterExamCenter();
        if (glamSite != null) {
            String userId = SecurityUtils.getUserId();
            glamSite.setLastChangedBy(userId);
            GlamPoint glamPoint = glamSite.getGlamPoint();
            glamPoint.setLastChangedBy(userId);
            if (delete) {
                glamSite.setIsDeleted(true);
                glamPoint.setIsDeleted(true);
                //mark the abbreviation as null
                glamSite.setSiteAbbreviation(null);
                glamSite.setSiteNumber(null);
                s.update(glamSite);
                s.update(glamPoint);
                // The emptiness check comes before the loop, so a site without asset rows changes
                // only the site and its point.
                if (!GeneralUtils.isNullOrEmpty(glamSite.getGlamSiteApAssetCollection())) {
                    for (GlamSiteApAsset glamSiteApAsset : glamSite.getGlamSiteApAssetCollection()) {
                        glamSiteApAsset.setIsDeleted(true);
                        s.update(glamSiteApAsset);
                        GlamHisSiteApAsset hisSiteApAsset = GlamHisSiteApAsset.deleted(glamSiteApAsset);
                        s.save(hisSiteApAsset);
                    }
                }

                GlamHisPoint hisPoint = GlamHisPoint.deleted(glamPoint);
                Long id = null;
                id = (Long) s.save(hisPoint);

                GlamHisSite hisSite = GlamHisSite.deleted(glamSite);
                hisSite.setHisPointId(id);
                s.save(hisSite);
            } else {
                glamSite.setIsDeleted(false);
                glamPoint.setIsDeleted(false);
                s.update(glamSite);
                s.update(glamPoint);
                if (!GeneralUtils.isNullOrEmpty(glamSite.getGlamSiteApAssetCollection())) {
                    for (GlamSiteApAsset glamSiteApAsset : glamSite.getGlamSiteApAssetCollection()) {
                        glamSiteApAsset.setIsDeleted(false);
                        s.update(glamSiteApAsset);
                        GlamHisSiteApAsset hisSiteApAsset = GlamHisSiteApAsset.restored(glamSiteApAsset);
                        s.save(hisSiteApAsset);
                    }
                }

                GlamHisPoint hisPoint = GlamHisPoint.restored(glamPoint);
                Long id = null;
                id = (Long) s.save(hisPoint);

                GlamHisSite hisSite = GlamHisSite.restored(glamSite);
                hisSite.setHisPointId(id);
                s.save(hisSite);
            }
            // The returned site is converted after the changes, so it shows the new deleted state.
            site = ConverterSite.fromDbo(glamSite);

        }
        return site;
    }

    public Site validate(String pointId, String validationStrictness, ServiceErrorList errors) {
        Session s = null;
        Site site = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            site = validate(s, pointId, validationStrictness, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not vlidate glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return site;
    }
    
    /**
     * Applies the two-person rule using two validator slots, A and B. Example: with both slots
     * empty, user X takes A; then user Y takes B and the site becomes valid. Had X tried again
     * instead, SU_VE would be added and false returned with nothing changed. With both slots
     * filled, no slot changes and the site is set valid again.
     */
    private boolean validatedSite(GlamSite glamSite, String userId, int timeNow, ServiceErrorList errors) {
        boolean validated = false;
        //Same user cannot do validation twice
        if (GeneralUtils.isNullOrEmpty(glamSite.getSiteValidatedByUserIdA())) {                                    
            if (GeneralUtils.isNullOrEmpty(glamSite.getSiteValidatedByUserIdB())) {
                glamSite.setSiteValidatedByUserIdA(userId);
                glamSite.setSiteValidatedOnByUserA(timeNow);
            } else {
                boolean seVe = sameUserValidationError(glamSite.getSiteValidatedByUserIdB(), userId, errors);
                if (seVe) {
                    return validated;
                }
                glamSite.setSiteValidatedByUserIdA(userId);
                glamSite.setSiteValidatedOnByUserA(timeNow);
            }
        } else {
            if (GeneralUtils.isNullOrEmpty(glamSite.getSiteValidatedByUserIdB())) {
                boolean seVe = sameUserValidationError(glamSite.getSiteValidatedByUserIdA(), userId, errors);
                if (seVe) {
                    return validated;
                }
                glamSite.setSiteValidatedByUserIdB(userId);
                glamSite.setSiteValidatedOnByUserB(timeNow);
            }                                    
        }
        if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteValidatedByUserIdA()) &&
            !GeneralUtils.isNullOrEmpty(glamSite.getSiteValidatedByUserIdB())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Two different people validated. Site is now valid");
            }
            glamSite.setSiteValid(true);
        }
        validated = true;
        return validated;
    }
    
    /**
     * Adds SU_VE and returns true when userId equals the recorded validator. userId must be
     * non-null, since equals is called on it.
     */
    private boolean sameUserValidationError(String existingUserId, String userId, ServiceErrorList errors) {
        boolean suVe = false;
        if (userId.equals(existingUserId)) {
            InvalidOperationError inv = new InvalidOperationError("SU_VE", "Same user cannot validate again.");
            errors.add(inv);
            suVe = true;
        }
        return suVe;
    }

    /**
     * Validates a site found by point id. It requires a valid schema, at least one site asset row,
     * and a row for each schema asset other than PRE_LOCK; each failure adds an error and returns
     * null. validationStrictness, compared case-insensitively, then decides the outcome. Empty or
     * none sets the site valid, and relaxed also records the user as validator A. semi applies the
     * two-person rule, and strict additionally bars the creator. Any other value changes nothing
     * but still writes the update and history.
     */
    public Site validate(Session s, String pointId, String validationStrictness, ServiceErrorList errors) throws HibernateException {
        Site site = null;
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", pointId))
                .uniqueResult();
        ConverterExamCenter converter = new ConverterExamCenter();
        if (glamSite != null) {
            //check that the locks can be validated
            //the schema must be valid
            //if there is no schema then it generally also means
            //there is no locks.
            if (glamSite.getSchema() == null || !glamSite.getSchema().getSchemaValid()) {
                logger.warn("Site cannot be validated until its schema has been set and the schema itself has been validated.");
                InvalidOperationError inv = new InvalidOperationError("REQ_VALID_SCHEMA", "Site required validated schema.");
                errors.add(inv);
            } else {
                //check that the schema has locks
                if (glamSite.getGlamSiteApAssetCollection() == null
                        || glamSite.getGlamSiteApAssetCollection().isEmpty()) {
                    logger.warn("No locks defined for schema assets.");
                    InvalidOperationError inv = new InvalidOperationError("REQ_LOCK_DEFINES", "Site requires defined locks against all schema assets.");
                    errors.add(inv);
                } else {
                    //the locks need to be defined for the assets
                    boolean valid = true;
                    // A site asset row only has to exist for the pair of site and schema asset;
                    // whether it points at an access point is not checked.
                    for (GlamSchemaAsset glamAsset : glamSite.getSchema().getGlamSchemaAssetCollection()) {
                        GlamSiteApAsset siteAssetLock = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                                .add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId()))
                                .add(Expression.eq("glamSiteApAssetPK.assetId", glamAsset.getAssetId()))
                                .uniqueResult();
                        // PRE_LOCK assets are exempt from needing a site asset row.
                        if (glamAsset.getAssetType() == SchemaAssetBase.eAssetType.PRE_LOCK) {
                            //Pre-lock asset does not require a lock.
                            if (logger.isDebugEnabled()) {
                                logger.debug("Pre-lock does not require a lock as the other assets.");
                            }
                        } else if (siteAssetLock == null) {
                            logger.warn("Could not find site asset lock for site: " + glamSite.toString()
                                    + " asset: " + glamAsset.toString());
                            valid = false;
                            break;
                        }
                    }
                    if (!valid) {
                        logger.warn("Not all locks defined for schema assets.");
                        InvalidOperationError inv = new InvalidOperationError("REQ_LOCK_DEFINES", "Site requires defined locks against all schema assets.");
                        errors.add(inv);
                    } else {                        
                        String userId = SecurityUtils.getUserId();
                        glamSite.setLastChangedBy(userId);
                        int timeNow = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                        if (GeneralUtils.isNullOrEmpty(validationStrictness) 
                                || "none".equals(validationStrictness.toLowerCase())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("We do not care just set the site to be valid!");
                            }
                            glamSite.setSiteValid(true);
                        } else if ("relaxed".equals(validationStrictness.toLowerCase())) {
                            //it is up to the user to decide if this is a good idea
                            glamSite.setSiteValid(true);
                            glamSite.setSiteValidatedByUserIdA(userId);
                            glamSite.setSiteValidatedOnByUserA(timeNow);
                        } else if ("semi".equals(validationStrictness.toLowerCase())) {
                            boolean validatedSite = validatedSite(glamSite, userId, timeNow, errors);
                            if (!validatedSite) return site;
                        } else if ("strict".equals(validationStrictness.toLowerCase())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Strict validation rules apply.");
                            }
                            //validator cannot be the creator.
                            if (GeneralUtils.equals(glamSite.getSiteCreatedBy(), userId)) {
                                logger.error("Person that created site CANNOT validate it as well!");
                                InvalidOperationError inv = new InvalidOperationError("SC_CV", "Site creator cannot validate.");
                                errors.add(inv);
                                return site;
                            } else {
                                boolean validatedSite = validatedSite(glamSite, userId, timeNow, errors);
                                if (!validatedSite) {
                                    logger.warn("Site did not validate");
                                    return site;
                                }
                            }
                        }
                        // The update and history rows are written on every strictness path that
                        // did not return early.
                        s.update(glamSite);

                        GlamHisPoint hisPoint = GlamHisPoint.updated(glamSite.getGlamPoint());
                        Long id = (Long) s.save(hisPoint);
                        GlamHisSite hisSite = GlamHisSite.validated(glamSite);
                        hisSite.setHisPointId(id);
                        s.save(hisSite);

                        site = ConverterSite.fromDbo(glamSite);
                    }
                }
            }
        }
        return site;
    }

    public Site assignSchema(String pointId, Integer schemaId, ServiceErrorList errors) {
        Site result = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = assignSchema(s, pointId, schemaId, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not update glam site. " + ex);

        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Replaces the site's schema. Every existing site asset row is deleted with a history row, and
     * its access point is kept but renamed and stripped of location: with point "Depot" and asset
     * "Front" it becomes "[OLD] Depot-Front". The site then gets the new schema, loses validation,
     * and writes point and site history. A missing site or schema adds EntityNotFoundError and
     * returns null.
     */
    public Site assignSchema(Session s, String pointId, Integer schemaId, ServiceErrorList errors) throws HibernateException {
        Site result = null;
        MobilePointDao daoPoint = new MobilePointDao();
        ConverterMobilePoint convMobilePoint = new ConverterMobilePoint();
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", pointId))
                .uniqueResult();
        if (glamSite == null) {
            EntityNotFoundError nf = new EntityNotFoundError("pointId", pointId.toString());
            errors.add(nf);
        } else {
            GlamSchema glamSchema = (GlamSchema) s.createCriteria(GlamSchema.class).add
            (
                Expression.eq("schemaId", schemaId)
            )
            .uniqueResult();
            
            if (glamSchema == null) {
                EntityNotFoundError nf = new EntityNotFoundError("schemaId", schemaId.toString());
                errors.add(nf);
            } else {
                //remove all previous access points and asset mappings
                List<GlamSiteApAsset> prevSiteAssets = (List<GlamSiteApAsset>) s.createCriteria(GlamSiteApAsset.class)
                        .add(Expression.eq("glamSiteApAssetPK.sitePointId", pointId))
                        .list();
                if (prevSiteAssets != null && !prevSiteAssets.isEmpty()) {
                    for (GlamSiteApAsset prevSiteApAsset : prevSiteAssets) {
                        StringBuilder apName = new StringBuilder();
                        apName.append("[OLD]");
                        if (glamSite.getGlamPoint() != null) {
                            apName.append(" ");
                            apName.append(glamSite.getGlamPoint().getPointDesc());
                            apName.append("-");
                        }
                        // Each old row's schema asset is read for its name, so every old row must
                        // have one.
                        apName.append(prevSiteApAsset.getGlamSchemaAsset().getSchasName());
                        if (prevSiteApAsset.getGlamAccessPoint() != null) {
                            prevSiteApAsset.getGlamAccessPoint().setAccessPointDescription(apName.toString());
                            prevSiteApAsset.getGlamAccessPoint().setAccessPointLocation(null);
                            s.update(prevSiteApAsset.getGlamAccessPoint());
                        }
                        // The row is deleted before its history copy is saved; that copy is built
                        // from the in-memory object.
                        s.delete(prevSiteApAsset);
                        GlamHisSiteApAsset hisSiteApAsset = GlamHisSiteApAsset.deleted(prevSiteApAsset);
                        s.save(hisSiteApAsset);
                    }
                }
                glamSite.setSchema(glamSchema);
                String userId = SecurityUtils.getUserId();
                int timeNow = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                glamSite.setSiteSchemaSetBy(userId);
                glamSite.setSiteSchemaSetOn(timeNow);
                glamSite.setSiteValid(false);
                glamSite.invalidate();
                s.update(glamSite);
                GlamHisPoint hisPoint = GlamHisPoint.updated(glamSite.getGlamPoint());
                Long id = (Long) s.save(hisPoint);
                GlamHisSite hisSite = GlamHisSite.schemaAssigned(glamSite);
                hisSite.setHisPointId(id);
                s.save(hisSite);                

                result = ConverterSite.fromDbo(glamSite);
                result.setSchemaId(glamSchema.getSchemaId());
                result.setSchema(ConverterSchema.fromDbo(glamSchema));
                GlamSystemuser userOnly = (GlamSystemuser) s.createCriteria(GlamSystemuser.class)
                        .add(Expression.eq("usrId", glamSite.getSiteSchemaSetBy()))
                        .uniqueResult();
                if (userOnly != null) {
                    ConverterSystemuser convSysUser = new ConverterSystemuser();
                    result.setSchemaSetBy(convSysUser.toAPIInstance(userOnly));
                }
                result.setSchemaSetOn(glamSite.getSiteSchemaSetOn());                
            }
        }
        return result;
    }
    
    /**
     * Read-only wrapper around the Session form. The second criterion is passed on to it as the
     * schema filter.
     */
    public CenterResult<SiteAccessPointRule> findSiteApAssets(int limit, int offset, String order,
                                                              Criterion filterSite, Criterion filterAp, Criterion filterAsset, boolean retrieveFeatures) {
        CenterResult<SiteAccessPointRule> result = new CenterResult<>(0);
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = findSiteApAssets(s, limit, offset, order, filterSite, filterAp, filterAsset, retrieveFeatures);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Plain bean holding a site point id, an access point id, a schema asset id and a schema, with
     * no behaviour of its own.
     */
    public static class GlamSiteApRule {
        private String sitePointId;
        private String apId;
        private Integer assetId;
        private GlamSchema schema;

        public String getSitePointId() {
            return sitePointId;
        }

        public void setSitePointId(String sitePointId) {
            this.sitePointId = sitePointId;
        }

        public String getApId() {
            return apId;
        }

        public void setApId(String apId) {
            this.apId = apId;
        }

        public Integer getAssetId() {
            return assetId;
        }

        public void setAssetId(Integer assetId) {
            this.assetId = assetId;
        }

        public GlamSchema getSchema() {
            return schema;
        }

        public void setSchema(GlamSchema schema) {
            this.schema = schema;
        }
    }

    /**
     * Filters on the "site" alias, which getEndpoints creates on glamSite.
     */
    public Criterion buildSiteApAssetFilter(String deleted, String pointId) {
        Criterion filter = null;
        filter = isDeleted(filter, deleted);
        if (!GeneralUtils.isNullOrEmpty(pointId)) {
            filter = and(filter, Expression.eq("site.sitePointId", pointId));
        }
        return filter;
    }

    public CenterResult<SiteAccessPointRule> findSiteApAssets(Session s, int limit, int offset, String order,
                                                              Criterion filterSite, Criterion filterSchema, Criterion filterAsset, boolean retrieveFeatures) {
        /**
         * Rather than using the siteaccesspoint stuff we use the
         * site.getSchema.getAssets[] and then get hold of the locks by
         * matching the GLAM_SITE_APASSET(where siteId, SchemaAssetId)
         * [may not exist] and then take the apId from the GLAM_ACCESS_POINT
         * This means effectively GlamSiteApAsset is the property that defines
         * which lock willbe used within a site when unlocking an asset in a
         * site.
         */
        CenterResult<SiteAccessPointRule> result = new CenterResult<>();
        // Lists one rule per site and schema asset. The site is left joined to its schema and the
        // schema's assets. ALIAS_TO_ENTITY_MAP returns each row as a map with the root under
        // "this" and the joined entities under "schema" and "asset". For each asset, the site
        // asset row for that pair supplies the lock, serial and other details. The count covers
        // the joined rows before paging.
        Criteria crit = s.createCriteria(GlamSite.class);

        if (filterSite != null) {
            crit = crit.add(filterSite);
        }

        // From here on crit is the subcriteria for the schema, so later add calls attach to it,
        // while listing and counting still run the whole query.
        crit = crit.createCriteria("schema", "schema", Criteria.LEFT_JOIN);
        if (filterSchema != null) {
            crit = crit.add(filterSchema);
        }

        crit = crit.createCriteria("schema.glamSchemaAssetCollection", "asset", Criteria.LEFT_JOIN);
        if (filterAsset != null) {
            crit = crit.add(filterAsset);
        }

        String hibOrder = "sitePointId";

        Number num = (Number) crit.setProjection(Projections.count(Projections.id().toString()))
                .uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            Iterator it = crit.setMaxResults(limit)
                    .setFirstResult(offset)
                    .list()
                    .iterator();
            while (it.hasNext()) {
                Map map = (Map) it.next();
                SiteAccessPointRule sapRule = new SiteAccessPointRule();
                //site
                GlamSite glamSite = (GlamSite) map.get("this");
                Site site = ConverterSite.fromDbo(glamSite);
                sapRule.setPointId(glamSite.getSitePointId());
                sapRule.setSite(site);
                //schema
                if (map.containsKey("schema")) {
                }
                //asset
                if (map.containsKey("asset")) {
                    // A site without schema assets yields a null asset and is skipped by continue.
                    // It is therefore not added to the list, although the count included it.
                    GlamSchemaAsset glamSchemaAsset = (GlamSchemaAsset) map.get("asset");
                    if (glamSchemaAsset == null) {
                        continue;
                    }
                    //lock
                    GlamSiteApAsset glamSiteAssetLock = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                            .add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId()))
                            .add(Expression.eq("glamSiteApAssetPK.assetId", glamSchemaAsset.getAssetId()))
                            .uniqueResult();
                    // A schema asset without a site asset row still produces a rule, only without
                    // the lock and asset details.
                    if (glamSiteAssetLock != null) {
                        GlamAccessPoint glamAp = glamSiteAssetLock.getGlamAccessPoint();
                        if (glamAp != null) {
                            Lock lock = new Lock();
                            lock.setLockId(glamAp.getAccessPointId());
                            lock.setLockTagId(glamAp.getAccessPointRfId());
                            lock.setLockDescription(glamAp.getAccessPointDescription());
                            lock.setLockState(glamAp.getAccessPointStatus());
                            lock.setLockCommissionState(glamAp.getAccessPointComStatus());
                            sapRule.setApId(glamSiteAssetLock.getAccessPointId());
                            sapRule.setLock(lock);
                        }
                        sapRule.setAssetSerial(glamSiteAssetLock.getApAssetSerial());
                        sapRule.setAssetMake(glamSiteAssetLock.getApAssetMake());
                        sapRule.setAssetModel(glamSiteAssetLock.getApAssetModel());
                        sapRule.setAssetAltName(glamSiteAssetLock.getApAssetAltName());
                        sapRule.setAssetSerialAlt(glamSiteAssetLock.getApAssetSerialAlt());
                        sapRule.setEntryType(glamSiteAssetLock.getApEntryType());
                        sapRule.setMode(glamSiteAssetLock.getApMode());
                        sapRule.setClearingDevice(glamSiteAssetLock.getApClearingDevice());
                    }
                    sapRule.setAssetId(glamSchemaAsset.getAssetId());

                    SchemaAsset apiSchemaAsset = ConverterSchemaAsset.fromDbo(glamSchemaAsset);
                    LogicFeature[] assetFeatures = null;
                    Collection<GlamSchemaAssetFeature> schemaAssetFeatureList = null;
                    // Features come from two places: templates on the schema asset, and site-level
                    // GlamSiteApAssetFeature rows for this site and asset, loaded below.
                    if (retrieveFeatures) {
                        //assign featues as well
                        schemaAssetFeatureList = glamSchemaAsset.getGlamLogicFeatures();
                        assetFeatures = ConverterLogicFeature.getFeatures(schemaAssetFeatureList);
                        apiSchemaAsset.setFeatures(assetFeatures);
                    }

                    sapRule.setAsset(apiSchemaAsset);

                    //wait till last then we have the asset setup
                    if (retrieveFeatures) {
                        List<GlamSiteApAssetFeature> apAssetFeatures = (List<GlamSiteApAssetFeature>) s.createCriteria(GlamSiteApAssetFeature.class)
                                .add(Expression.eq("sitePointId", glamSite.getSitePointId()))
                                .add(Expression.eq("assetId", glamSchemaAsset.getAssetId()))
                                .createCriteria("glamLogicFeature", "glamLogicFeature")
                                .list();
                        //Normalise the site asset: template features already defined on the site asset are removed
                        List<LogicFeature> tempList = new ArrayList<>();
                        if (assetFeatures != null) {
                            Collections.addAll(tempList, assetFeatures);
                        }
                        // A template is dropped when a site-level feature refers by saf id to a
                        // schema asset feature whose featureId equals the template's id. Example:
                        // with templates 3 and 4 and a site row pointing at the schema asset
                        // feature of 3, the merged list holds the site feature plus a copy of 4.
                        if (apAssetFeatures != null && schemaAssetFeatureList != null) {
                            for (GlamSiteApAssetFeature gaf : apAssetFeatures) {
                                for (Iterator<GlamSchemaAssetFeature> itCheck = schemaAssetFeatureList.iterator(); itCheck.hasNext();) {
                                    GlamSchemaAssetFeature b = itCheck.next();
                                    if (gaf.getSafId() != null && Objects.equals(gaf.getSafId(), b.getSafId())) {
                                        for (Iterator<LogicFeature> itc = tempList.iterator(); itc.hasNext();) {
                                            LogicFeature f = itc.next();
                                            if (f.getId().equals(b.getFeatureId())) {
                                                itc.remove();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        LogicFeature[] temp = ConverterLogicFeature.getFeatures(apAssetFeatures);
                        List<LogicFeature> mergedFeatureList = new ArrayList<>();
                        if (temp != null && temp.length > 0) {
                            mergedFeatureList.addAll(Arrays.asList(temp));
                        }

                        //the not found should be added to that of the segments
                        //in this site.
                        for (LogicFeature f : tempList) {
                            //make clone as when the site sapRule feature is merged this one will be cached in memory
                            LogicFeature clone = ObjectUtils.clone(f);
                            // Copying leaves untouched the template objects that also sit in the
                            // array set on apiSchemaAsset. The copy gets a null id and the
                            // template's id as templateId.
                            int templateId = f.getId();
                            clone.setId(null);
                            clone.setTemplateId(templateId);
                            mergedFeatureList.add(clone);
                        }
                        //Add combination of site defined asset and templates
                        sapRule.setFeatures(mergedFeatureList.toArray(new LogicFeature[0]));
                    }
                }
                result.getList().add(sapRule);
            }
        }
        return result;
    }

    /**
     * Query rooted on GlamSchemaAsset that joins its schema, that schema's sites and the site
     * asset rows. It reads ALIAS_TO_ENTITY_MAP rows through the same keys as findSiteApAssets,
     * without the feature handling.
     */
    public CenterResult<SiteAccessPointRule> Old_findSiteApAssets(Session s, int limit, int offset, String order,
                                                                  Criterion filterSite, Criterion filterSchema) {
        CenterResult<SiteAccessPointRule> result = new CenterResult<>();
        
        Criteria crit = s.createCriteria(GlamSchemaAsset.class);
        
          crit = crit.createAlias("schema", "schema", Criteria.LEFT_JOIN);
          
          crit = crit.createAlias("schema.glamSiteCollection", "site", Criteria.LEFT_JOIN);
          crit = crit.createAlias("glamSiteApAssetCollection", "siteasset", Criteria.LEFT_JOIN);
          
          if (filterSite!=null) {
              System.out.println("filter site");
              crit= crit.add(filterSite);
          }
          
          crit.add(Expression.eq("siteasset.apAssetSerial", "cheese"));
          

        String hibOrder = "sitePointId";

        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
                .uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            Iterator it = crit.setMaxResults(limit)
                    .setFirstResult(offset)
                    .list()
                    .iterator();
            while (it.hasNext()) {
                Object n=it.next();
                if (n instanceof Integer) {
                    Integer schemaAssetId=(Integer) n;
                    System.out.println(schemaAssetId);
                } else {
                    Map map = (Map) n;
                    System.out.println("keyset: "+map.size());
                    for (Object key : map.keySet()) {
                        System.out.println("key: "+key+" value: "+map.get(key));
                    }
                    
                    System.out.println(map.get("this"));
                    if (map.get("this") == null) {
                        continue;
                    }
                    SiteAccessPointRule sapRule = new SiteAccessPointRule();
                    //site
                    GlamSite glamSite = (GlamSite) map.get("this");
                    Site site = ConverterSite.fromDbo(glamSite);
                    sapRule.setPointId(glamSite.getSitePointId());
                    sapRule.setSite(site);
                    //schema
                    if (map.containsKey("schema")) {}
                    
                        //asset
                        if (map.containsKey("asset")) {
                            GlamSchemaAsset glamSchemaAsset = (GlamSchemaAsset) map.get("asset");
                            if (glamSchemaAsset == null) {
                                continue;
                            }
                            //lock
                            GlamSiteApAsset glamSiteAssetLock = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                                    .add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId()))
                                    .add(Expression.eq("glamSiteApAssetPK.assetId", glamSchemaAsset.getAssetId()))
                                    .uniqueResult();
                            if (glamSiteAssetLock != null) {
                                GlamAccessPoint glamAp = glamSiteAssetLock.getGlamAccessPoint();
                                if (glamAp != null) {
                                    Lock lock = new Lock();
                                    lock.setLockId(glamAp.getAccessPointId());
                                    lock.setLockTagId(glamAp.getAccessPointRfId());
                                    lock.setLockDescription(glamAp.getAccessPointDescription());
                                    lock.setLockState(glamAp.getAccessPointStatus());
                                    lock.setLockCommissionState(glamAp.getAccessPointComStatus());
                                    sapRule.setApId(glamSiteAssetLock.getAccessPointId());
                                    sapRule.setLock(lock);
                                }
                                sapRule.setAssetSerial(glamSiteAssetLock.getApAssetSerial());
                                sapRule.setAssetMake(glamSiteAssetLock.getApAssetMake());
                                sapRule.setAssetModel(glamSiteAssetLock.getApAssetModel());
                            }
                            sapRule.setAssetId(glamSchemaAsset.getAssetId());
                            sapRule.setAsset(ConverterSchemaAsset.fromDbo(glamSchemaAsset));
                        }
                        result.getList().add(sapRule);
                    }
            }
        }
        return result;
    }
    
    /**
     * Read-only wrapper; on failure it logs the error and returns the empty result created before
     * the query.
     */
    public CenterResult<SiteAccessPointRule> getEndpoints(int limit, int offset, String order,
                                                          Criterion filter,
                                                          Criterion filterAp,
                                                          Criterion filterEndpoint,
                                                          Criterion filterAsset, boolean minimal) {
        CenterResult<SiteAccessPointRule> result = new CenterResult<>(0);
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getEndpoints(s, limit, offset, order, filter, filterAp, filterEndpoint, filterAsset, minimal);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }
    
    /**
     * Lists the asset rows themselves (one per site asset), filtered through the "ap", "site" and
     * "asset" aliases. With minimal set, the lock and site are left out and the asset is reduced
     * to its id and type.
     */
    public CenterResult<SiteAccessPointRule> getEndpoints(Session s, int limit, int offset, String order,
                                                          Criterion filterSite,
                                                          Criterion filterSchema,
                                                          Criterion filterEndpoint,
                                                          Criterion filterAsset, boolean minimal) {
        /**
         * Rather than using the siteaccesspoint stuff we use the
         * site.getSchema.getAssets[] and then get hold of the locks by
         * matching the GLAM_SITE_APASSET(where siteId, SchemaAssetId)
         * [may not exist] and then take the apId from the GLAM_ACCESS_POINT
         * This means effectively GlamSiteApAsset is the property that defines
         * which lock willbe used within a site when unlocking an asset in a
         * site.
         */
        CenterResult<SiteAccessPointRule> result = new CenterResult<>();
        // Rooted on GlamSiteApAsset, so each result is one site asset row. Its joins are
        // single-valued and do not repeat rows, which lets the count use rowCount. The "ap",
        // "site" and "asset" aliases serve filters such as buildSiteApAssetFilter and
        // buildAssetFilter.
        Criteria crit = s.createCriteria(GlamSiteApAsset.class);
        crit = crit.createAlias("glamAccessPoint", "ap", Criteria.LEFT_JOIN);
        crit = crit.createAlias("glamSite", "site", Criteria.LEFT_JOIN);
        crit = crit.createAlias("glamSchemaAsset", "asset", Criteria.LEFT_JOIN);

        if (filterSite != null) {
            crit = crit.add(filterSite);
        }

        if (filterSchema != null) {
            crit = crit.add(filterSchema);
        }
        
        if (filterEndpoint != null) {
            crit = crit.add(filterEndpoint);
        }
        
        if (filterAsset != null) {
            crit = crit.add(filterAsset);
        }

        String hibOrder = "sitePointId";

        Number num = (Number) crit.setProjection(Projections.rowCount())
                .uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            crit.setProjection(null);
            // ROOT_ENTITY makes the list return GlamSiteApAsset rows rather than arrays of the
            // joined entities.
            crit.setResultTransformer(Criteria.ROOT_ENTITY);

            List<GlamSiteApAsset> siteApAssets = crit.setMaxResults(limit)
                    .setFirstResult(offset)
                    .list();

            for (GlamSiteApAsset siteApAsset : siteApAssets) {
                SiteAccessPointRule sapRule = new SiteAccessPointRule();
                GlamAccessPoint glamAp = siteApAsset.getGlamAccessPoint();

                if (glamAp != null) {
                    if (!minimal) {
                        Lock lock = new Lock();
                        lock.setLockId(glamAp.getAccessPointId());
                        lock.setLockTagId(glamAp.getAccessPointRfId());
                        lock.setLockDescription(glamAp.getAccessPointDescription());
                        lock.setLockState(glamAp.getAccessPointStatus());
                        lock.setLockCommissionState(glamAp.getAccessPointComStatus());
                        sapRule.setLock(lock);
                    }
                    sapRule.setApId(glamAp.getAccessPointId());
                }
                sapRule.setAssetSerial(siteApAsset.getApAssetSerial());
                sapRule.setAssetMake(siteApAsset.getApAssetMake());
                sapRule.setAssetModel(siteApAsset.getApAssetModel());
                // Every row is expected to have a schema asset and a site, since both are read
                // below without null checks.
                if (!minimal) {
                    sapRule.setAsset(ConverterSchemaAsset.fromDbo(siteApAsset.getGlamSchemaAsset()));
                } else {
                    SchemaAsset asset = new SchemaAsset();
                    asset.setAssetId(siteApAsset.getGlamSchemaAsset().getAssetId());
                    asset.setAssetType(siteApAsset.getGlamSchemaAsset().getAssetType());
                    sapRule.setAsset(asset);
                }

                sapRule.setAssetId(siteApAsset.getGlamSchemaAsset().getAssetId());
                if (!minimal) {
                    sapRule.setSite(ConverterSite.fromDbo(siteApAsset.getGlamSite()));
                }
                sapRule.setPointId(siteApAsset.getGlamSite().getSitePointId());
                result.getList().add(sapRule);
            }
        }
        return result;
    }                

    
    /**
     * Records that a keyholder left a site. It writes an access point log with no access point,
     * stamped with the site's point and location, the key and the holder. The log is tied to the
     * KEYHOLDER_LEFT_SITE notification, which is created with a description if missing. It is
     * stored through EventLogStaticLockDao in the caller's session and then published when a
     * messageService is set.
     */
    public void logKeyholderLeftSite(Session s, GlamSite glamSite, int timeNow, String aoId, String ohId) {
        GlamAccessPointLog glamLog = new GlamAccessPointLog();
        glamLog.setKeyLogTime(timeNow);
        glamLog.setAccessObjectId(aoId);
        glamLog.setAccessPointId(null);
        glamLog.setPointId(glamSite.getSitePointId());
        glamLog.setApLogLocation(glamSite.getGlamPoint().getPointLocation());
        glamLog.setKeyholderId(ohId);
        
        NotificationDao daoNotify = new NotificationDao();
        GlamNotification notification = daoNotify.findNotificationById(KEYHOLDER_LEFT_SITE, s);
        if (notification == null) {
            notification = new GlamNotification(KEYHOLDER_LEFT_SITE);
            notification.setNotificationDesc("Keyholder left site.");
            s.save(notification);
        }
        EventLogStaticLockDao daoEvtLog = new EventLogStaticLockDao();
        glamLog.setLogNotificationId(notification);
        daoEvtLog.add(glamLog, s);
        if (messageService!=null) {
            messageService.publish(new IMessageService.GlamEventMessage(glamLog));
        }
    }
    
    /**
     * In multi-access mode this key's GlamSiteInUse row for glamSite is removed after the leave is logged.
     */
    protected void multiAccessKeyholderLeft(Session s, GlamSite glamSite, String aoId, String keyholderAtSiteId, 
                                            int timeNow) {        
        logKeyholderLeftSite(s, glamSite, timeNow, aoId, keyholderAtSiteId);
        // Deletes only the in-use row of this key at glamSite.
        Query q = s.createQuery("DELETE FROM GlamSiteInUse WHERE glamSiteInUsePK.aoId = :aoId AND glamSiteInUsePK.sitePointId = :sitePointId");
        q.setParameter("aoId", aoId);
        q.setParameter("sitePointId", glamSite.getSitePointId());
        // executeUpdate runs a bulk delete in the database, bypassing any GlamSiteInUse entities
        // already loaded in the session.
        q.executeUpdate();
    }
    
    /**
     * Marks a site safe again. The current occupant and key become the last access at timeNow. A
     * leave event is logged when someone was at the site, and the occupancy and clear request
     * fields are emptied. An unsafe site also loses its flag and has its open action logs closed
     * through ActionLogDao. An UNSAFE_SITE_CLEARED event is then logged and published, if that
     * notification exists.
     */
    protected void updateSiteSafeStatus(Session s, GlamSite glamSite, String aoId, String ohId, 
                                        int timeNow) throws HibernateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Site seems to be save.");
        }
        //clear up current site until next keyholder comes
        glamSite.setSiteLastAccessedBy(glamSite.getSiteInUseBy());
        glamSite.setSiteLastAccessedOn(timeNow);
        glamSite.setSiteLastAccessedByAo(glamSite.getSiteInUseByAoId());
        if (GeneralUtils.isNotNullOrEmpty(glamSite.getSiteInUseBy())) {
            logKeyholderLeftSite(s, glamSite, timeNow, aoId, ohId);
        }        
        glamSite.setSiteInUseBy(null);
        glamSite.setSiteInUseStarted(null);
        glamSite.setSiteInUseByAoId(null);
        glamSite.setSiteClearRequestBy(null);
        if (glamSite.getSiteUnsafe()) {
            //clear notification
            if (logger.isInfoEnabled()) {
                logger.info("Site seemed to be unsafe. Now it safe again.");
            }
            glamSite.setSiteUnsafe(false);

            ActionLogDao daoActionLog = new ActionLogDao();
            // ActionLogDao is given this DAO's sessionFactory rather than the session s.
            daoActionLog.setSessionFactory(sessionFactory);
            //ensure that any open agent actions are closed
            daoActionLog.checkUnsafeSiteActionLogs(glamSite);
            //notify that site has been cleared
            GlamAccessPointLog glamLog = new GlamAccessPointLog();
            glamLog.setKeyLogTime(timeNow);
            glamLog.setAccessObjectId(aoId);
            glamLog.setAccessPointId(null);
            glamLog.setPointId(glamSite.getSitePointId());
            glamLog.setApLogLocation(null);
            glamLog.setKeyholderId(ohId);
            NotificationDao daoNotify = new NotificationDao();
            // Unlike the leave notification, a missing UNSAFE_SITE_CLEARED row is not created; the
            // log is simply skipped, while the flag is still cleared.
            GlamNotification notification = daoNotify.findNotificationById(UNSAFE_SITE_CLEARED, s);
            if (notification != null) {
                EventLogStaticLockDao daoEvtLog = new EventLogStaticLockDao();
                glamLog.setLogNotificationId(notification);
                daoEvtLog.add(glamLog, s);
                if (messageService!=null) {
                    messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                }
            }
        }
        s.update(glamSite);
    }
    
    /**
     * Flags a site unsafe when its locks are not all closed, and does so only once. An unflagged
     * site gets the flag and an action from ActionLogDao.actionUnsafeSite. It also gets an
     * UNSAFE_SITE_FLAGGED log, published if that notification exists. Occupancy fields stay set,
     * so the keyholder remains marked at the site and the next check looks at it again. An already
     * unsafe site is left as it is.
     */
    protected void siteLocksOpen(Session s, GlamSite glamSite, String aoId, String ohId,
                                 int timeNow) throws HibernateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Site has open locks.");
        }
        if (!glamSite.getSiteUnsafe()) {
            //set notification
            if (logger.isInfoEnabled()) {
                logger.info("Site not unsafe flagging.");
            }
            glamSite.setSiteUnsafe(true);
            ActionLogDao daoActionLog = new ActionLogDao();
            daoActionLog.setSessionFactory(sessionFactory);
            daoActionLog.actionUnsafeSite(glamSite, aoId, ohId, timeNow);

            GlamAccessPointLog glamLog = new GlamAccessPointLog();
            // This log gets its id from generateGUID and is saved directly, while the other event
            // logs go through EventLogStaticLockDao.
            glamLog.setAccessPointLogId(generateGUID());
            glamLog.setKeyLogTime(timeNow);
            glamLog.setPointId(glamSite.getSitePointId());
            glamLog.setKeyholderId(ohId);
            glamLog.setAccessObjectId(aoId);
            glamLog.setAccessPointId(null);
            glamLog.setApLogLocation(glamSite.getGlamPoint().getPointLocation());
            // The notification is looked up by criteria here; if it is missing, only the log is
            // skipped and the site is still flagged.
            GlamNotification notification = (GlamNotification) s.createCriteria(GlamNotification.class)
                    .add(Expression.eq("notificationId", UNSAFE_SITE_FLAGGED))
                    .uniqueResult();
            if (notification != null) {
                glamLog.setLogNotificationId(notification);
                s.save(glamLog);
                if (messageService!=null) {
                    messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                }
            }            
            s.update(glamSite);
        } else {
            logger.info("Site already flagged unsafe!");
        }
    }
    /**
     * This method is used within the other transaction methods
     * and thus should not be externally accessible.
     */
    public Site checkSiteSafeStatus(Session s, String ohId, GlamAccessObjectKey glamKey, boolean checkOnly, 
                                    IKeyCommunicationService keyCommunicationService,
                                    int time) throws HibernateException {
        // Decides, for each site the key or keyholder occupies, whether it is safe again. A time
        // of zero or below means now, and timeNow then grows by one per handled site so events get
        // distinct seconds. With shared occupancy, the key's GlamSiteInUse rows are ended unless
        // the key still communicates and the row has not expired; checkOnly skips this. With
        // single occupancy, the sites whose siteInUseBy is ohId are checked lock by lock. The last
        // site handled is returned, or null.
        String aoId = glamKey.getAccessObjectId();
        Site site = null;
        int timeNow = time <= 0 ? (int) (Calendar.getInstance().getTimeInMillis() / 1000) : time;
        List<GlamSite> glamPrevSites = new ArrayList();
        
        if (allowSiteMultipleAccess) {
            if (!checkOnly) {
                //this is the concurrent stuff
                List<GlamSiteInUse> inUseSites = s.createCriteria(GlamSiteInUse.class)
                              .add(Expression.eq("glamSiteInUsePK.aoId", aoId))
                              .createAlias("glamSite", "site")
                              .list();
                for (GlamSiteInUse b : inUseSites) {
                    // A row whose site is missing is only logged and left in place.
                    if (b.getGlamSite() == null) {
                        logger.error("Site null for site in use. "+b.getGlamSiteInUsePK().getSitePointId());
                    } else {
                        //the site stays in use while the key communicates and the entry has not expired
                        if (keyCommunicationService.keyHasActiveCommunication(glamKey) 
                            && timeNow <= (b.getExpireOn().getTime() / 1000)) {
                            logger.info("Site activity still allowed not checking site just yet...");
                        } else {  
                            // timeNow++ passes the current second and moves the next leave one
                            // second later.
                            multiAccessKeyholderLeft(s, b.getGlamSite(), aoId, b.getGlamSiteInUsePK().getUserId(), timeNow++);
                            site = ConverterSite.fromDbo(b.getGlamSite());
                        }
                    }
                }
            }
        } else {            
            //sites the keyholder is currently marked as being at
            glamPrevSites = s.createCriteria(GlamSite.class)
                    .add(Expression.eq("siteInUseBy", ohId))
                    .list();

            for (GlamSite glamSite : glamPrevSites) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Check site: " + glamSite.getSitePointId());
                }
                //First we need to calculate if the site transactions
                //have not expired for this site              
                if (keyCommunicationService.keyHasActiveCommunication(glamKey) 
                    && glamSite.getSiteInUseStarted() != null) {
                    // The site stays occupied while the key communicates and the allowed time has
                    // not run out. Example: a site started at 1000 with a maximum of 2 hours has a
                    // maxTime of 1000 + 7200 = 8200, so a check at 8000 skips it.
                    int maxTime = glamSite.getSiteInUseStarted() + (glamSite.getSiteMaxAllowedTime() * 3600);
                    if (timeNow <= maxTime) {
                        logger.info("Site activity still allowed not checking site just yet...");
                        continue;
                    }
                }
                // A site in maintenance is cleared as safe without its locks being looked at.
                if (glamSite.getSiteMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Site in 'MAINTENANCE' mode, skipping over it!");
                    }
                    updateSiteSafeStatus(s, glamSite, aoId, ohId, timeNow);
                    timeNow++;
                    continue;
                }
                //check that the assets on this site are locked
                List<GlamSiteApAsset> siteAssets = s.createCriteria(GlamSiteApAsset.class)
                        .add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId()))
                        .list();
                // A site without asset rows is neither cleared nor flagged; it stays occupied and
                // is still returned.
                if (siteAssets != null && !siteAssets.isEmpty()) {
                    //is the site safe?
                    boolean allLocksClosed = true;
                    for (GlamSiteApAsset glamApAsset : siteAssets) {
                        // Assets in maintenance are ignored, so only operational ones can keep the
                        // site unsafe.
                        if (glamApAsset.getApMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Asset in 'MAINTENANCE' mode, skipping over it.");
                            }
                            continue;
                        }
                        Disjunction dis = Expression.disjunction();
                        dis.add(Expression.eq("assetEnter.assetId", glamApAsset.getGlamSiteApAssetPK().getAssetId()));
                        dis.add(Expression.eq("assetExit.assetId", glamApAsset.getGlamSiteApAssetPK().getAssetId()));
                        List<GlamSchemaAssetGroup> assetGroups = (List<GlamSchemaAssetGroup>) s.createCriteria(GlamSchemaAssetGroup.class)
                                .add(dis)
                                .list();
                        //no asset group then the asset itself is checked
                        if (assetGroups == null || assetGroups.isEmpty()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("No asset group associated with this asset...checking it!");
                            }
                            // An asset outside any group is checked on its own. One without an
                            // access point cannot make the site unsafe.
                            if (glamApAsset.getGlamAccessPoint() != null
                                    && glamApAsset.getGlamAccessPoint().getAccessPointStatus() != Lock.eLockState.CLOSED) {
                                allLocksClosed = false;
                                break;
                            }
                        } else {
                            //there is something we need to check the group to determine if it is the entrance
                            //if it is an entrance we need to make sure that it is in SAFE-DOOR GROUP otherwise skip it.
                            for (GlamSchemaAssetGroup groups : assetGroups) {
                                // In a SAFE_DOOR group, or a group without a type, only the
                                // entrance asset's lock counts. In a PRE_LOCK group only the exit
                                // asset's lock counts. Other group members and groups of other
                                // types are not checked.
                                if (groups.getGroupType() == null || groups.getGroupType() == AssetGroupBase.eGroupType.SAFE_DOOR) {
                                    //check if this is the one associated with entrance
                                    if (groups.getAssetEnter() != null && groups.getAssetEnter().getAssetId().equals(glamApAsset.getGlamSiteApAssetPK().getAssetId())) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("This is the asset associated with the entrance...checking it!");
                                            logger.debug(glamApAsset.getGlamAccessPoint().getAccessPointStatus());
                                        }
                                        //we have the entrance so check it
                                        if (glamApAsset.getGlamAccessPoint().getAccessPointStatus() != Lock.eLockState.CLOSED) {
                                            allLocksClosed = false;
                                            break;
                                        }
                                    } else {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Not associated with entrance, skipping over it!");
                                        }
                                    }
                                } else if (groups.getGroupType() == AssetGroupBase.eGroupType.PRE_LOCK) {
                                    if (groups.getAssetExit() != null && groups.getAssetExit().getAssetId().equals(glamApAsset.getGlamSiteApAssetPK().getAssetId())) {
                                        if (glamApAsset.getGlamAccessPoint().getAccessPointStatus() != Lock.eLockState.CLOSED) {
                                            allLocksClosed = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When every checked lock is closed the site is cleared; any open lock flags
                    // it unsafe instead. Either way timeNow then advances by one.
                    if (allLocksClosed) {
                        updateSiteSafeStatus(s, glamSite, aoId, ohId, timeNow);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Not all locks closed");
                        }
                        siteLocksOpen(s, glamSite, aoId, ohId, timeNow);
                    }
                    timeNow++;
                }
                // Every site that reaches this line is converted, so the returned value is the
                // last one checked.
                site = ConverterSite.fromDbo(glamSite);
            }            
        }
        return site;
    }
    
    public GlamSiteApAsset findSiteForLock(GlamAccessPoint glamLock) {
        GlamSiteApAsset result = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = findSiteForLock(s, glamLock);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }
    
    /**
     * Finds the site asset row that uses this access point. The alias on glamSite.glamPoint is an
     * inner join, so a row whose site has no point is not returned. More than one row for the lock
     * makes uniqueResult throw, which the wrapper logs and turns into null.
     */
    public GlamSiteApAsset findSiteForLock(Session s, GlamAccessPoint glamLock) throws HibernateException {
        return (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                .add(Expression.eq("accessPointId", glamLock.getAccessPointId()))
                .createAlias("glamSite.glamPoint", "point")
                .uniqueResult();
    }
    
    public Site clearSite(String pointId, ServiceErrorList errors) {
        Session s = null;
        Site site = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            site = clearSite(s, pointId, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not clear glam site. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return site;
    }
    
    /**
     * Clears a site only after requests from two different users. The first request records the
     * requester and changes nothing else. A second request by another user moves the present
     * occupant, key and start time into the last-access fields, empties the occupancy and the
     * request, and deletes every GlamSiteInUse row for the site. The same user asking twice gets
     * SU_CLEAR and null. Both steps write a MANUAL_CLEAR history row.
     */
    public Site clearSite(Session s, String pointId, ServiceErrorList errors) throws HibernateException {
        Site site = null;
        String requestingUserId = SecurityUtils.getUserId();
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", pointId))
                .uniqueResult();
        if (glamSite != null) {
            boolean allowSiteClear = false;
            if (GeneralUtils.isNullOrEmpty(glamSite.getSiteClearRequestBy())) {
                //CAN set clear
                if (logger.isDebugEnabled()) {
                    logger.debug("First user to request clear.");
                }
                glamSite.setSiteClearRequestBy(requestingUserId);
            } else {
                if (glamSite.getSiteClearRequestBy().equals(requestingUserId)) {                    
                    logger.warn("Same user cannot clear, another is required.");
                    InvalidOperationError inv = new InvalidOperationError("SU_CLEAR", "Same user cannot clear the sites again.");
                    errors.add(inv);
                    return site;
                } else {                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("Another user confirming site clearing, this we can allow.");
                    }                    
                    allowSiteClear = true;
                }                
            }
            if (allowSiteClear) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Resetting site last in use by.");
                } 
                glamSite.setLastChangedBy(SecurityUtils.getUserId());
                if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteInUseBy())) {
                    glamSite.setSiteLastAccessedBy(glamSite.getSiteInUseBy());
                }
                glamSite.setSiteInUseBy(null);

                if (!GeneralUtils.isNullOrEmpty(glamSite.getSiteInUseByAoId())) {
                    glamSite.setSiteLastAccessedByAo(glamSite.getSiteInUseByAoId());
                }
                glamSite.setSiteInUseByAoId(null);

                if (glamSite.getSiteInUseStarted() != null) {
                    glamSite.setSiteLastAccessedOn(glamSite.getSiteInUseStarted());
                }
                glamSite.setSiteInUseStarted(null);
                glamSite.setSiteClearRequestBy(null);
                // Shared-occupancy rows are removed for every key at this site, unlike
                // multiAccessKeyholderLeft, which removes one key's row.
                Query q = s.createQuery("DELETE FROM GlamSiteInUse WHERE glamSiteInUsePK.sitePointId = :sitePointId");
                q.setParameter("sitePointId", pointId);
                q.executeUpdate();
            }
            s.update(glamSite);
            // This is set after update, but the site is persistent in this session, so the value
            // is still written at commit. The history row copies it.
            glamSite.setLastChangedBy(SecurityUtils.getUserId());
            GlamHisSite glamHisSite = GlamHisSite.fromGlamSite(glamSite);
            glamHisSite.setHisAction("MANUAL_CLEAR");
            s.save(glamHisSite);
            site = ConverterSite.fromDbo(glamSite);
        }
        return site;
    }
    
    public List<Site> changeMode(List<Site> sites, ServiceErrorList errors) {
        Session s = null;
        List<Site> site = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            site = changeMode(s, sites, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not change site modes. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return site;

    }
    
    /**
     * Sets each listed site's mode, or toggles it when the request gives none: MAINTENANCE becomes
     * OPERATIONAL, and any other mode, null included, becomes MAINTENANCE. Each change writes a
     * mode history row, invalidates the site and writes an invalidation row. Unknown point ids add
     * EntityNotFoundError. The request sites are returned carrying the resulting mode.
     */
    public List<Site> changeMode(Session s, List<Site> sites, ServiceErrorList errors) throws HibernateException {
        List<Site> changedSites = new ArrayList<>();
        String requestingUserId = SecurityUtils.getUserId();
        if (sites != null) {
            for (Site site : sites) {
                GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                        .add(Expression.eq("sitePointId", site.getPointId()))
                        .uniqueResult();
                if (glamSite != null) {
                    /**
                     * we toggle if no mode is set, otherwise
                     * set the site mode accordingly.
                     */
                    if (site.getMode() == null) {
                        if (glamSite.getSiteMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
                            glamSite.setSiteMode(ICommonEnums.eSiteorAssetMode.OPERATIONAL);
                        } else {
                            glamSite.setSiteMode(ICommonEnums.eSiteorAssetMode.MAINTENANCE);
                        }
                    } else {
                        glamSite.setSiteMode(site.getMode());
                    }
                    glamSite.setLastChangedBy(requestingUserId);
                    GlamHisSite hisSite = GlamHisSite.modeChanged(glamSite);
                    s.save(hisSite);    
                    //we have to invalidate the site after changing 
                    glamSite.invalidate();
                    s.update(glamSite);
                    hisSite = GlamHisSite.inValidated(glamSite);
                    s.save(hisSite);      
                    site.setMode(glamSite.getSiteMode());
                    changedSites.add(site);
                } else {
                    logger.error("Site not found for id: " + site.getPointId());
                    errors.add(new EntityNotFoundError("pointId", site.getPointId()));
                }
                // Flushing and clearing after each site writes its changes and detaches it before
                // the next one, which keeps the session small for long lists.
                s.flush();
                s.clear();
            }
        }
        return changedSites;
    }
    
    /**
     * Transactional wrapper; on failure it rolls back and returns false.
     */
    public boolean suspendSiteSchedules(Lock lock, String objHolderId, int timeUpdated, ServiceErrorList errors) {
        Session s = null;
        boolean suspended = false;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            suspended = suspendSiteSchedules(s, lock, objHolderId, timeUpdated, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not suspend site schedules. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return suspended;
    }
    
    /**
     * A transaction is active at timeUpdated when start <= timeUpdated <= end, or when either
     * bound is null. With start 100 and end 200, a time of 200 matches and 201 does not.
     */
    protected Criterion filterTodaySiteTransactions(int timeUpdated) {
        Criterion tds = Expression.le("transactionDateStart", timeUpdated);
        Criterion tde = Expression.ge("transactionDateEnd", timeUpdated);
        Criterion td  = Expression.and(tds, tde);
        Criterion nullableTime = Expression.disjunction()
                .add(Expression.isNull("transactionDateStart"))
                .add(Expression.isNull("transactionDateEnd"));
        return Expression.disjunction()
                .add(td)
                .add(nullableTime);
    }
    
    /**
     * Selects the keyholder's live, unsuspended transactions for this site that are active at
     * timeUpdated. sitePointId is an association on the transaction, hence the nested property
     * path.
     */
    protected Criterion buildSiteTransactionFilter(GlamSite glamSite, String objHolderId, int timeUpdated) {
        //first get site transaction for today                                    
        Criterion critTodaySiteTrans = filterTodaySiteTransactions(timeUpdated);

        Criterion cTransSched = Expression.eq("sitePointId.sitePointId", glamSite.getSitePointId());
        Criterion critLockDown = Expression.eq("isDeleted", false);
        Criterion critSuspended = Expression.eq("isSuspended", false);
        cTransSched = Expression.conjunction()
                .add(cTransSched)
                .add(critTodaySiteTrans)
                .add(critLockDown)
                .add(critSuspended)
                .add(Expression.eq("userId", objHolderId));
        return cTransSched;
    }
    
    /**
     * Suspends every endpoint row of the transaction, each with a suspended history row; the
     * transaction itself is left to the caller.
     */
    private void suspendSiteEndpointTransactions(Session s, GlamSiteTransaction siteTrans, String userId) throws HibernateException {
        for (GlamSiteTransactionApAsset siteTransAsset : siteTrans.getGlamSiteTransactionApAssetCollection()) {
            siteTransAsset.setIsSuspended(true);
            siteTransAsset.setLastChangedBy(userId);
            s.update(siteTransAsset);
            GlamHisSiteTransactionApAsset his = GlamHisSiteTransactionApAsset.suspended(siteTransAsset);
            s.save(his);
        }
    }
    
    /**
     * Suspends only the endpoint rows whose access point id equals the lock id.
     */
    private void suspendSiteEndpointTransaction(Session s, GlamSiteTransaction siteTrans, Lock lock, String userId) throws HibernateException {
        for (GlamSiteTransactionApAsset siteTransAsset : siteTrans.getGlamSiteTransactionApAssetCollection()) {
            //get access point
            if (GeneralUtils.equals(siteTransAsset.getGlamSiteTransactionApAssetPK().getAccessPointId(), lock.getLockId())) {
                siteTransAsset.setIsSuspended(true);
                siteTransAsset.setLastChangedBy(userId);
                s.update(siteTransAsset);
                GlamHisSiteTransactionApAsset his = GlamHisSiteTransactionApAsset.suspended(siteTransAsset);
                s.save(his);
            }
        }
    }
    
    /**
     * Suspends each matching transaction entirely: first its endpoint rows, then the transaction
     * itself, each with history.
     */
    private void suspendActiveSchedules(Session s,
            GlamSite glamSite, String objHolderId, String userId, int timeUpdated) throws HibernateException {
        Criteria crit = s.createCriteria(GlamSiteTransaction.class);
        Criterion cTransSched = buildSiteTransactionFilter(glamSite, objHolderId, timeUpdated);
        crit.add(cTransSched);
        List<GlamSiteTransaction> activeTransactions = (List<GlamSiteTransaction>) crit.list();
        if (activeTransactions != null && !activeTransactions.isEmpty()) {
            for (GlamSiteTransaction siteTrans : activeTransactions) {
                suspendSiteEndpointTransactions(s, siteTrans, userId);
                siteTrans.setIsSuspended(true);
                siteTrans.setLastChangedBy(userId);
                s.update(siteTrans);
                GlamHisSiteTransaction his = GlamHisSiteTransaction.suspended(siteTrans);
                s.save(his);
            }
        }
    }
    
    /**
     * Suspends only the lock's endpoint rows in each matching transaction; the transactions
     * themselves stay active for their other endpoints.
     */
    private void suspendEndpointActiveSchedules(Session s,
            GlamSite glamSite, Lock glamLock, String objHolderId, String userId, int timeUpdated) throws HibernateException {
        Criteria crit = s.createCriteria(GlamSiteTransaction.class);
        Criterion cTransSched = buildSiteTransactionFilter(glamSite, objHolderId, timeUpdated);
        crit.add(cTransSched);
        List<GlamSiteTransaction> activeTransactions = (List<GlamSiteTransaction>) crit.list();
        if (activeTransactions != null && !activeTransactions.isEmpty()) {
            for (GlamSiteTransaction siteTrans : activeTransactions) {
                suspendSiteEndpointTransaction(s, siteTrans, glamLock, userId);
            }
        }
    }
    /**
     * The entrance lock/endpoint must suspend all transactions for the
     * site.
     * A lock that only has one endpoint need to be suspended across ALL tx for the site.
     * 
     * @param s
     * @param lock
     * @param objHolderId
     * @param timeUpdated
     * @param errors
     * @return
     * @throws HibernateException 
     */
    public boolean suspendSiteSchedules(Session s, Lock lock, String objHolderId, 
                                        int timeUpdated, ServiceErrorList errors) throws HibernateException {
        // The lock must belong to a site asset row that has a site, or nothing happens. A schema
        // with a single asset, or a group naming this asset as its entrance, suspends all of the
        // keyholder's active site transactions. A SAFE_DOOR_GATE asset outside any group suspends
        // its own endpoint rows and then all transactions. Any other ungrouped asset suspends only
        // its endpoint rows. A grouped asset that is not the entrance suspends nothing.
        boolean suspended = false;
        Calendar.getInstance().getTime();
        if (lock == null) {
            return false;
        }
        String userId = SecurityUtils.getUserId();

        // uniqueResult assumes that an access point belongs to at most one site asset row.
        GlamSiteApAsset siteApAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                .add(Expression.eq("accessPointId", lock.getLockId()))
                .uniqueResult();
        if (siteApAsset == null) {
            return false;
        }

        GlamSite glamSite = siteApAsset.getGlamSite();
        if (glamSite == null) {
            return false;
        }

        if (siteApAsset != null) {//assigned to an asset
            if (logger.isDebugEnabled()) {
                logger.debug("Lock assigned to site asset.");
            }
            //this is only one with one endpoint, we suspend the schedule
            if (siteApAsset.getGlamSchemaAsset() != null
                    && siteApAsset.getGlamSchemaAsset().getSchema() != null
                    && siteApAsset.getGlamSchemaAsset().getSchema().getGlamSchemaAssetCollection() != null
                    && siteApAsset.getGlamSchemaAsset().getSchema().getGlamSchemaAssetCollection().size() == 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This is an only lock, suspend all site transactions.");
                }
                suspendActiveSchedules(s, glamSite, objHolderId, userId, timeUpdated);
                //this lock belongs to a group assigned to main entrance
            } else if (siteApAsset.getGlamSchemaAsset() != null
                    && siteApAsset.getGlamSchemaAsset().getAssetGroup() != null) {
                //This is the safety door which should be main entrance
                GlamSchemaAsset assetEntrance = siteApAsset.getGlamSchemaAsset().getAssetGroup().getAssetEnter();

                if (assetEntrance != null && assetEntrance.getAssetId().equals(siteApAsset.getGlamSiteApAssetPK().getAssetId())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("This is the entrance lock, suspend all site transactions.");
                    }
                    suspendActiveSchedules(s, glamSite, objHolderId, userId, timeUpdated);
                }
            } else if (siteApAsset.getGlamSchemaAsset() != null
                    && siteApAsset.getGlamSchemaAsset().getAssetType() == SchemaAssetBase.eAssetType.SAFE_DOOR_GATE) {
                suspendEndpointActiveSchedules(s, glamSite, lock, objHolderId, userId, timeUpdated);
                // timeUpdated++ passes the same value as the call above and only increments
                // afterwards.
                suspendActiveSchedules(s, glamSite, objHolderId, userId, timeUpdated++);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Suspend individual endpoint schedule.");
                }
                suspendEndpointActiveSchedules(s, glamSite, lock, objHolderId, userId, timeUpdated);
            }

        }

        return suspended;
    }
    
    /**
     * Unlike most wrappers here, this one rethrows the HibernateException after rollback, so
     * callers see the failure.
     */
    public ServiceError assignKeyholder(String siteId, String userId) {
        Session s = null;
        ServiceError result = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = assignKeyholder(s, siteId, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not assign keyholder to site. " + ex);
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }
    
    /**
     * Adds the keyholder to the domain of the site's point, the same domain link that getAll's
     * keyholder filter follows. It returns null on success or the error otherwise, without using
     * an error list. The site must have a point, which is read without a null check.
     */
    public ServiceError assignKeyholder(Session s, String siteId, String userId) {
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", siteId))
                .uniqueResult();
        if (glamSite == null) {
            return new EntityNotFoundError("siteId", siteId);
        }

        GlamObjholder glamObjholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                .add(Expression.eq("usrId", userId))
                .uniqueResult();
        if (glamObjholder == null) {
            return new EntityNotFoundError("userId", userId);
        }

        GlamDomain glamDomain = glamSite.getGlamPoint().getGlamDomain();
        if (glamDomain == null) {
            logger.error("Site " + siteId + " is NOT part of a domain");
            return new InvalidOperationError("SFC_SITE_NOT_IN_DOMAIN", "Site not in domain");
        }

        //add the keyholder to domain.
        GlamDomainObjholderPK pk = new GlamDomainObjholderPK(glamDomain.getDomainId(), userId);
        GlamDomainObjholder glamObjHolderDomain = new GlamDomainObjholder(pk);
        s.saveOrUpdate(glamObjHolderDomain);

        return null;
    }
    
    public ServiceError deassignKeyholder(String siteId, String userId) {
        Session s = null;
        ServiceError result = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = deassignKeyholder(s, siteId, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            logger.error("Could not assign keyholder to site. " + ex);
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }
    
    /**
     * Removes the keyholder's link to the site's domain by deleting an object built from the key,
     * without loading the link first. Its error handling matches assignKeyholder.
     */
    public ServiceError deassignKeyholder(Session s, String siteId, String userId) {
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", siteId))
                .uniqueResult();
        if (glamSite == null) {
            return new EntityNotFoundError("siteId", siteId);
        }

        GlamObjholder glamObjholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                .add(Expression.eq("usrId", userId))
                .uniqueResult();
        if (glamObjholder == null) {
            return new EntityNotFoundError("userId", userId);
        }

        GlamDomain glamDomain = glamSite.getGlamPoint().getGlamDomain();
        if (glamDomain == null) {
            logger.error("Site " + siteId + " is NOT part of a domain");
            return new InvalidOperationError("SFC_SITE_NOT_IN_DOMAIN", "Site not in domain");
        }

        //remove the keyholder from domain.
        GlamDomainObjholderPK pk = new GlamDomainObjholderPK(glamDomain.getDomainId(), userId);
        GlamDomainObjholder glamObjHolderDomain = new GlamDomainObjholder(pk);
        s.delete(glamObjHolderDomain);

        return null;
    }

    /**
     * Switches disaster mode through DatabaseHandler.transactOnce, which receives the work as a
     * lambda on session s. A missing site throws EntityNotFoundException rather than adding an
     * error. The change invalidates the site and writes a site history row with no linked point
     * history row.
     */
    protected boolean changeDisasterMode(String sitePointId, String lastChangeBy, boolean mode) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.transactOnce((s, t) -> {
            GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                    .add(Expression.eq("sitePointId", sitePointId))
                    .uniqueResult();
            if (glamSite == null) {
                throw EntityNotFoundException.build("sitePointId", sitePointId);
            }

            glamSite.setLastChangedBy(lastChangeBy);
            glamSite.setInDisasterMode(mode);
            glamSite.invalidate();
            s.update(glamSite);
            GlamHisSite glamHisSite = GlamHisSite.updated(glamSite);
            s.save(glamHisSite);

            return true;
        });
    }

    public boolean enableDisasterMode(String sitePointId, String lastChangeBy) throws GlamException {
        return changeDisasterMode(sitePointId, lastChangeBy, true);
    }

    public boolean disableDisasterMode(String sitePointId, String lastChangeBy) throws GlamException {
        return changeDisasterMode(sitePointId, lastChangeBy, false);
    }

    public boolean arriveAtSite(String keyId) throws GlamException {
        return true;
    }

    public boolean departFromSite(String keyId,
                                  DaoSiteTransaction.FingerprintOptions fingerprintOptions, 
                                  Boolean allowSiteMultipleAccess, 
                                  Boolean allowSiteNoLocation,
                                  Boolean ignoreSiteDistance,
                                  Boolean allowInvalided,
                                  IKeyCommunicationService keyCommunicationService) throws GlamException {
        return true;
    }

    /**
     * Whether a site held by a key still in communication stays in use until its allowed time is
     * over (true), or is checked at once (false), when checkSiteSafeStatus(ohId, aoId) runs.
     */
    private boolean useSiteAllowTime = true;

    public void setUseSiteAllowTime(boolean useSiteAllowTime) {
        this.useSiteAllowTime = useSiteAllowTime;
    }

    /**
     * Checks, in its own session and transaction, whether the sites the keyholder (with the key
     * aoId) is marked at are safe again after a transaction has ended; see the Session form.
     * Without multiple access set, sites are held by one keyholder at a time.
     */
    public void checkSiteSafeStatus(String ohId, String aoId) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // The key is loaded first because the Session form needs the GlamAccessObjectKey. An
            // unknown key rolls back and returns with only a warning.
            GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                    .add(Expression.eq("accessObjectId", aoId))
                    .uniqueResult();
            if (glamKey == null) {
                logger.warn("Key [" + aoId + "] not found, cannot check its sites.");
                s.getTransaction().rollback();
                return;
            }
            // Writes false into the shared field, so later calls on this instance see it as well.
            if (allowSiteMultipleAccess == null) {
                allowSiteMultipleAccess = false;
            }
            // useSiteAllowTime picks the communication service. The time argument of 0 makes the
            // Session form use the current time.
            IKeyCommunicationService communication = useSiteAllowTime
                    ? new KeyCommunicationService() : new InstantCommunicationService();
            checkSiteSafeStatus(s, ohId, glamKey, false, communication, 0);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Failed to check safe. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Returns sites from MAINTENANCE to OPERATIONAL mode once their maintenance is over: nobody is
     * at the site and no transaction for it is running or still to come. Each change is recorded
     * under userId with a mode history row and, as for every mode change, invalidates the site.
     */
    public List<Site> checkMaintenanceSites(String userId) {
        // Transactional wrapper. On failure the transaction is rolled back and an empty list is
        // returned, since none of the changes remain.
        Session s = null;
        List<Site> changed = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            changed = checkMaintenanceSites(s, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not check maintenance sites. " + ex);
            changed = new ArrayList<>();
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return changed;
    }

    public List<Site> checkMaintenanceSites(Session s, String userId) throws HibernateException {
        List<Site> changed = new ArrayList<>();
        int timeNow = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        // A site leaves maintenance only when siteInUseBy is empty, it has no GlamSiteInUse rows,
        // and it has no live, unsuspended transaction whose end is null or not before now. Start
        // times are not looked at, so a transaction still to come keeps the site in maintenance.
        // With now at 4000, a transaction ending at 5000 blocks the change and one ending at 3999
        // does not.
        List<GlamSite> maintenanceSites = s.createCriteria(GlamSite.class)
                .add(Expression.eq("siteMode", ICommonEnums.eSiteorAssetMode.MAINTENANCE))
                .list();
        for (GlamSite glamSite : maintenanceSites) {
            if (GeneralUtils.isNotNullOrEmpty(glamSite.getSiteInUseBy())) {
                continue;
            }
            Number atSite = (Number) s.createCriteria(GlamSiteInUse.class)
                    .add(Expression.eq("glamSiteInUsePK.sitePointId", glamSite.getSitePointId()))
                    .setProjection(Projections.rowCount())
                    .uniqueResult();
            if (atSite != null && atSite.intValue() > 0) {
                continue;
            }
            Number scheduled = (Number) s.createCriteria(GlamSiteTransaction.class)
                    .add(Expression.eq("sitePointId.sitePointId", glamSite.getSitePointId()))
                    .add(Expression.eq("isDeleted", false))
                    .add(Expression.eq("isSuspended", false))
                    .add(Expression.or(Expression.isNull("transactionDateEnd"),
                            Expression.ge("transactionDateEnd", timeNow)))
                    .setProjection(Projections.rowCount())
                    .uniqueResult();
            if (scheduled != null && scheduled.intValue() > 0) {
                continue;
            }
            if (logger.isInfoEnabled()) {
                logger.info("Maintenance of site " + glamSite.getSitePointId() + " is over, back to OPERATIONAL.");
            }
            glamSite.setSiteMode(ICommonEnums.eSiteorAssetMode.OPERATIONAL);
            glamSite.setLastChangedBy(userId);
            // Mode history is saved before invalidation, in the same order as changeMode, so the
            // two rows record the change in turn.
            s.save(GlamHisSite.modeChanged(glamSite));
            glamSite.invalidate();
            s.update(glamSite);
            s.save(GlamHisSite.inValidated(glamSite));
            changed.add(ConverterSite.fromDbo(glamSite));
        }
        return changed;
    }
}
