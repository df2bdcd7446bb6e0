/*
 * Stores and queries access requests that tie a keyholder (userId), the logged-in supervisor, a
 * site point or a route, an optional key, a time window and an operation, plus rows for individual
 * site assets (endpoints) with their multi-access verifying users. The buildFilter* methods
 * produce Hibernate criteria that getAllAssociated either applies against aliases it creates
 * itself (request, asset, site, point, reason) or wraps in subqueries, so each filter must be
 * passed in its matching argument slot. The write operations create, update, delete and
 * purgeSchedules each have a wrapper that opens its own session, runs the Session overload inside
 * a transaction, commits, and on HibernateException rolls back. Deletion is a soft delete through
 * isDeleted, and most changes also save a history record in the same session.
 */
package com.elranix.sog.logic.dao;

import com.elranix.sog.logic.api.GenericReason;
import com.elranix.glam.api.IReasonShared;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.converter.ConverterRoute;
import com.elranix.glam.and.dao.ActionLogDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamRoute;
import com.elranix.glam.dbo.GlamRouteHasPoint;
import com.elranix.glam.mobile.api.Route;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.glam.utils.CompareUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetFeature;
import com.elranix.sog.logic.api.Endpoint;
import com.elranix.sog.logic.api.EndpointRequest;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.LogicFeatureMultiAccess;
import com.elranix.sog.logic.api.Site;
import com.elranix.sog.logic.api.SiteTransactionRequest;
import com.elranix.sog.logic.converter.ConverterSchemaAsset;
import com.elranix.sog.logic.converter.ConverterSite;
import com.elranix.sog.logic.converter.ConverterSiteTransactionRequest;
import com.elranix.sog.logic.dbo.GlamHisSiteTransactionApAssetRequest;
import com.elranix.sog.logic.dbo.GlamHisSiteTransactionRequest;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetRequest;
import com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetRequestPK;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequest;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequestMultiAccess;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequestMultiAccessHistory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Subqueries;

/**
 * Relies on inherited members that are not declared here: sessionFactory, the lastChangedById
 * accessors, add, and the isDeleted/eq/like/and criterion helpers used by the filter builders.
 */
public class DaoSiteTransactionRequest extends DaoNumericId<GlamSiteTransactionRequest> {

    private static final Logger logger = LogManager.getLogger(DaoSiteTransactionRequest.class);

    /**
     * Does not assign sessionFactory, so the wrapper methods that call
     * sessionFactory.openSession() need it assigned some other way before use; the Session
     * overloads work without it.
     */
    public DaoSiteTransactionRequest() {
    }

    /**
     * lastChangedById is later overwritten by create(Session) with the logged-in user, but
     * handleRequestMultiUsersHistory and handleRequestMultiUser read whatever value is current at
     * that moment.
     */
    public DaoSiteTransactionRequest(SessionFactory sessionFactory, String lastChangedById) {
        this.sessionFactory = sessionFactory;
        setLastChangedById(lastChangedById);
    }
    private boolean allowSiteNoLocation = false;
    private boolean allowSiteMultipleAccess = true;
    private boolean ignoreSiteDistance = true;
    
    /**
     * Maps the short sort keys a caller passes to entity property names. Any key not in the map
     * falls back to transactionDateStart in both getAll and getAllAssociated.
     */
    private static final Map<String, String> ORDER_MAP;

    static {
        // Filled once into a local map and wrapped unmodifiable, so the shared static map cannot
        // change after class load. For example, "end" resolves to transactionDateEnd, while "End",
        // null or "foo" all fall back to the start date.
        final Map<String, String> temp = new HashMap<>();
        temp.put("jobcard", "transactionJobCard");
        temp.put("start", "transactionDateStart");
        temp.put("end", "transactionDateEnd");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }
    
    /**
     * Starts from a null criterion and threads it through each helper, each call receiving the
     * filter built so far and returning the next one, so the result can stay null when no argument
     * contributes. Meant for the plain filter argument of getAll or getAllAssociated, as it names
     * root properties only.
     */
    public Criterion buildFilter(String deleted, String userId, String supervisorId, String pointId) {
        Criterion filter = null;
        filter = isDeleted(filter, deleted);
        filter = eq(filter, userId, "userId");
        filter = eq(filter, supervisorId, "supervisorId");
        filter = eq(filter, pointId, "sitePointId");
        return filter;
    }
    
    /**
     * For an approver the filter keeps only requests whose asset collection is empty, that is,
     * requests for the site alone. Otherwise it matches the asset schema name through the "asset"
     * alias, which getAllAssociated creates only when this filter is passed as filterAsset.
     */
    public Criterion buildFilterAsset(boolean siteApprover, String name) {
        Criterion filter = null;
        
        if (siteApprover) {
            filter = and(filter, Expression.isEmpty("siteTransactionRequestAssets"));
        } else {
            filter = eq(filter, name, "asset.schasName");
        }
        return filter;
    }
    
    /**
     * Uses the "point" alias, which exists only when the result is passed as filterSite to
     * getAllAssociated, where the site and site.glamPoint joins are added.
     */
    public Criterion buildFilterSite(String pointDesc) {
        Criterion filter = null;
        filter = like(filter, pointDesc, "point.pointDesc");
        return filter;
    }
    
    /**
     * Property names are on GlamObjholder, not on the request, so this filter only works as
     * filterKeyholder, where getAllAssociated runs it as a subquery over holders and matches their
     * ids against userId.
     */
    public Criterion buildFilterKeyholder(String firstName, String lastName) {
        Criterion filter = null;
        filter = like(filter, firstName, "usrFirstname");
        filter = like(filter, lastName, "usrLastname");
        return filter;
    }
    
    /**
     * Property is on GlamSiteApAsset; getAllAssociated uses it as a subquery that yields the asset
     * ids whose serial matches, then keeps request rows whose joined asset id is among them.
     */
    public Criterion buildFilterSiteApAsset(String assetSerial) {
        Criterion filter = null;
        filter = like(filter, assetSerial, "apAssetSerial");
        return filter;
    }
    
    /**
     * Either part can be absent. An unparseable id is logged and ignored rather than failing, so
     * the text filter, if any, still applies alone.
     */
    public Criterion buildFilterReason(String reasonId, String reasonText) {
        Criterion filter = null;
        if (!StringUtils.isEmpty(reasonId)) {
            try {
                // For example "42" adds reasonId = 42, while "42a" throws NumberFormatException,
                // is logged, and leaves the filter unchanged.
                Integer id = Integer.parseInt(reasonId);
                filter = and(filter, Expression.eq("reasonId", id));
            } catch (NumberFormatException ex) {
                logger.error("Could not parse reasonId: " + reasonId);
            }
        }
        // filter by reason text
        if (!StringUtils.isEmpty(reasonText)) {
            filter = like(filter, reasonText, "reason.reasonText");
            // Text matching is limited to reasons of type REASON; the "reason" alias is created by
            // getAllAssociated only when this filter is passed as filterReason.
            filter = and(filter, Expression.eq("reason.reasonType", IReasonShared.eReasonType.REASON));
        }
        return filter;
    } 
    
    /**
     * Opens a read-only session with no transaction and delegates to getAllAssociated, not to the
     * simpler getAll(Session,...). On HibernateException the error is only logged and an empty
     * CenterResult is returned, so callers cannot tell a failure from an empty page.
     */
    public CenterResult<SiteTransactionRequest> getAll(int limit, int offset, String order, Criterion filter,
            Criterion filterAsset, Criterion filterSite, Criterion filterKeyholder, Criterion filterSiteApAsset,
            Criterion filterReason) {
        CenterResult<SiteTransactionRequest> result = new CenterResult<>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAllAssociated(s, limit, offset, order, filter, filterAsset,
                    filterSite, filterKeyholder, filterSiteApAsset, filterReason);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all operation logic. " + ex);
        } finally {
            if (s != null) {
                // Clearing detaches every entity loaded while building the page before the session
                // closes; the returned API objects are already converted and do not depend on the
                // session.
                s.clear();
                s.close();
            }
        }

        return result;
    }
    
    /**
     * Lists requests with one entry per request and all of its asset rows as endpoints, unlike
     * getAllAssociated, which returns one entry per joined asset row. It runs a count query first
     * and then the page query on the same Criteria.
     */
    public CenterResult<SiteTransactionRequest> getAll(Session s, int limit, int offset, String order, Criterion filter) throws HibernateException {
        CenterResult<SiteTransactionRequest> result = new CenterResult<>();

        Criteria crit = s.createCriteria(GlamSiteTransactionRequest.class);
        if (filter != null) {
            crit = crit.add(filter);
        }
        // An unknown or null order falls back to the start date, for example "jobcard" sorts by
        // transactionJobCard and "x" by transactionDateStart.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "transactionDateStart";
        
        // The count projection is set on the same Criteria object that later returns the page,
        // which is why the projection is reset before listing.
        Number num = (Number) crit.setProjection(
                Projections.countDistinct(Projections.id().toString())).uniqueResult();

        if (num != null) {
            result.setCount(num.intValue());
            // Clearing the projection turns the Criteria back into an entity query; without it
            // list() would return the count again.
            crit.setProjection(null);
            // Keeps each root request once even if fetched associations would repeat it in the SQL
            // result.
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            List<GlamSiteTransactionRequest> siteTransactions
                    = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
            
            final ConverterKeyholder convHolder = new ConverterKeyholder();
            final ConverterKey convKey = new ConverterKey();
            final ConverterRoute convRoute = new ConverterRoute();

            if (siteTransactions != null) {
                for (GlamSiteTransactionRequest siteTransaction : siteTransactions) {

                    // Every listed request triggers further lookups in the same session: the
                    // keyholder, and when the ids are set, the route, the key and the supervisor.
                    // A page of n requests can therefore issue up to 4n extra queries.
                    SiteTransactionRequest req = ConverterSiteTransactionRequest.fromDbo(siteTransaction);
                    // check keyholder
                    GlamObjholder glamKeyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                            .add(Expression.eq("usrId", siteTransaction.getUserId()))
                            .uniqueResult();
                    req.setOh(convHolder.toAPIInstance(glamKeyholder));
                    if (siteTransaction.getSite() != null) {
                        req.setSite(ConverterSite.fromDbo(siteTransaction.getSite()));
                    }
                    // A route id that matches no route leaves req without a route rather than
                    // failing the listing.
                    if (!GeneralUtils.isNullOrEmpty(siteTransaction.getRouteId())) {
                        GlamRoute glamRoute = (GlamRoute) s.createCriteria(GlamRoute.class)
                                .add(Expression.eq("routeId", siteTransaction.getRouteId()))
                                .uniqueResult();
                        if (glamRoute != null) {
                            Route route = convRoute.toAPIInstance(glamRoute);
                            List<RoutePoint> rps = new ArrayList<>();
                            if (glamRoute.getRoutePoints() != null && !glamRoute.getRoutePoints().isEmpty()) {
                                for (GlamRouteHasPoint glamRp : glamRoute.getRoutePoints()) {
                                    // use site as its child
                                    RoutePoint rp = new Site();
                                    // Site is assigned to a RoutePoint variable, so Site is a
                                    // RoutePoint subtype; only the point id and description are
                                    // filled, from the route-point key and its point row.
                                    rp.setPointId(glamRp.getGlamRouteHasPointpk().getPointId());
                                    rp.setPointDescription(glamRp.getGlamPoint().getPointDesc());
                                    
                                    rps.add(rp);
                                }
                            }
                            route.setRoutePoints(rps);
                            req.setRoute(route);
                        }
                    }

                    // The key is attached only when both the id is set and a matching
                    // GlamAccessObjectKey row is found.
                    if (!GeneralUtils.isNullOrEmpty(siteTransaction.getAccessObjectId())) {
                        GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                                .add(Expression.eq("accessObjectId", siteTransaction.getAccessObjectId()))
                                .uniqueResult();
                        if (glamKey != null) {
                            req.setAo(convKey.toAPIInstance(glamKey));
                        }
                    }

                    // The supervisor lookup uses the same holder table as the keyholder, matched
                    // on supervisorId instead of userId.
                    if (!GeneralUtils.isNullOrEmpty(siteTransaction.getSupervisorId())) {
                        GlamObjholder glamSupervisor = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                                .add(Expression.eq("usrId", siteTransaction.getSupervisorId()))
                                .uniqueResult();
                        req.setSupervisor(convHolder.toAPIInstance(glamSupervisor));
                    }
                    
                    // The endpoints list is created lazily on the first asset, so a request
                    // without asset rows keeps whatever endpoints value fromDbo produced.
                    if (!GeneralUtils.isNullOrEmpty(siteTransaction.getSiteTransactionRequestAssets())) {
                        for (GlamSiteTransactionApAssetRequest siteApReq : siteTransaction.getSiteTransactionRequestAssets()) {
                            Endpoint ep = new Endpoint();
                            ep.setAssetId(siteApReq.getGlamSiteTransactionApAssetRequestPK().getAssetId());
                            ep.setAsset(ConverterSchemaAsset.fromDbo(siteApReq.getGlamSchemaAsset()));
                            if (req.getEndpoints() == null) {
                                req.setEndpoints(new ArrayList<>());
                            }
                            req.getEndpoints().add(ep);
                        }
                    }

                    result.getList().add(req);
                }
            }
        }

        return result;
    }
    
    /**
     * Joins each request to its asset rows with a left join, so the result holds one row per
     * request and asset pair, plus one row for a request with no asset rows. Optional filters add
     * further aliases or subqueries, then the same count-then-page sequence as getAll runs. Each
     * row becomes its own SiteTransactionRequest carrying at most one endpoint in ep, so a request
     * with three live assets appears three times.
     */
    public CenterResult<SiteTransactionRequest> getAllAssociated(Session s, int limit, int offset, String order, Criterion filter,
            Criterion filterAsset, Criterion filterSite, Criterion filterKeyholder, Criterion filterSiteApAsset, 
            Criterion filterReason) throws HibernateException {
        CenterResult<SiteTransactionRequest> result = new CenterResult<>();

        Criteria crit = s.createCriteria(GlamSiteTransactionRequest.class);
        
        // The alias "request" refers to the asset-request rows, not to the root entity; the later
        // filters and the result map both use this name.
        crit.createAlias("siteTransactionRequestAssets", "request", Criteria.LEFT_JOIN);
        // The isNull branch keeps requests with no asset rows, whose left-joined columns are all
        // null, while soft-deleted asset rows are dropped.
        crit.add(Expression.or(Expression.eq("request.isDeleted", false), Expression.isNull("request.isDeleted")));
        
        // The asset alias is added only when filterAsset is given, because buildFilterAsset is the
        // only builder that refers to it.
        if (filterAsset != null) {
            crit.createAlias("request.glamSchemaAsset", "asset", Criteria.LEFT_JOIN);
            crit.add(filterAsset);
        }
        
        // Both joins are created only together with the site filter, since buildFilterSite refers
        // to point.pointDesc, reached through site.glamPoint.
        if (filterSite != null) {
            crit.createAlias("site", "site", Criteria.LEFT_JOIN);
            crit.createAlias("site.glamPoint", "point", Criteria.LEFT_JOIN);
            crit.add(filterSite);
        }
        
        // The holder filter runs as a subquery returning distinct holder ids, and a request
        // qualifies when its userId is one of them.
        if (filterKeyholder != null) {
            DetachedCriteria deCrit
                    = DetachedCriteria.forClass(GlamObjholder.class)
                    .add(filterKeyholder)
                    .setProjection(Projections.distinct(Projections.id()));

            crit = crit.add(Subqueries.propertyIn("userId", deCrit));
        }
        
        // match the requested endpoints against the filtered site assets
        if (filterSiteApAsset != null) {
            // Projects the asset ids of site assets matching the serial filter; the check below
            // compares them with the asset id of the joined asset-request row.
            DetachedCriteria deCrit
                    = DetachedCriteria.forClass(GlamSiteApAsset.class)
                    .setProjection(Projections.distinct(Property.forName("glamSiteApAssetPK.assetId")))
                    .add(filterSiteApAsset);

            // This is check for asset
            crit = crit.add(Subqueries.propertyIn("request.glamSiteTransactionApAssetRequestPK.assetId", deCrit));
        }
        
        // Left join keeps requests without a reason row, unless filterReason itself excludes them.
        if (filterReason != null) {
            crit.createAlias("requestReason", "reason", Criteria.LEFT_JOIN);
            crit.add(filterReason);
        }
        
        if (filter != null) {
            crit = crit.add(filter);
        }
        // Same fallback as getAll: any key not in ORDER_MAP sorts by transactionDateStart.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "transactionDateStart";

        // Counts joined rows, not distinct requests, which matches how many entries the listing
        // produces for the same criteria; a request with two live assets counts as 2.
        Number num = (Number) crit.setProjection(
                Projections.count(Projections.id().toString())).uniqueResult();

        if (num != null) {
            result.setCount(num.intValue());
            crit.setProjection(null);
            // Each result row becomes a map keyed by alias, holding the root entity under "this"
            // and the joined asset-request row under "request", which is what the loop below
            // reads.
            crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            final Iterator it = crit
                    .addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list().iterator();

            final ConverterKeyholder convHolder = new ConverterKeyholder();
            final ConverterKey convKey = new ConverterKey();
            final ConverterRoute convRoute = new ConverterRoute();

            if (it != null) {
                while (it.hasNext()) {
                    final Map map = (Map) it.next();
                    // The root entity is always present under "this"; the "request" entry is null
                    // for requests without asset rows.
                    GlamSiteTransactionRequest siteTransaction = (GlamSiteTransactionRequest) map.get("this");
                    SiteTransactionRequest req = ConverterSiteTransactionRequest.fromDbo(siteTransaction);
                    
                    // check keyholder
                    GlamObjholder glamKeyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                            .add(Expression.eq("usrId", siteTransaction.getUserId()))
                            .uniqueResult();
                    req.setOh(convHolder.toAPIInstance(glamKeyholder));
                    if (siteTransaction.getSite() != null) {
                        req.setSite(ConverterSite.fromDbo(siteTransaction.getSite()));
                    }
                    if (!GeneralUtils.isNullOrEmpty(siteTransaction.getRouteId())) {
                        GlamRoute glamRoute = (GlamRoute) s.createCriteria(GlamRoute.class)
                                .add(Expression.eq("routeId", siteTransaction.getRouteId()))
                                .uniqueResult();
                        if (glamRoute != null) {
                            Route route = convRoute.toAPIInstance(glamRoute);
                            List<RoutePoint> rps = new ArrayList<>();
                            if (glamRoute.getRoutePoints() != null && !glamRoute.getRoutePoints().isEmpty()) {
                                for (GlamRouteHasPoint glamRp : glamRoute.getRoutePoints()) {
                                    // use site as its child
                                    RoutePoint rp = new Site();
                                    rp.setPointId(glamRp.getGlamRouteHasPointpk().getPointId());
                                    rp.setPointDescription(glamRp.getGlamPoint().getPointDesc());
                                    
                                    rps.add(rp);
                                }
                            }
                            route.setRoutePoints(rps);
                            req.setRoute(route);
                        }
                    }
                    
                    if (!GeneralUtils.isNullOrEmpty(siteTransaction.getAccessObjectId())) {
                        GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                                .add(Expression.eq("accessObjectId", siteTransaction.getAccessObjectId()))
                                .uniqueResult();
                        if (glamKey != null) {
                            req.setAo(convKey.toAPIInstance(glamKey));
                        }
                    }
                    
                    if (!GeneralUtils.isNullOrEmpty(siteTransaction.getSupervisorId())) {
                        GlamObjholder glamSupervisor = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                                .add(Expression.eq("usrId", siteTransaction.getSupervisorId()))
                                .uniqueResult();
                        req.setSupervisor(convHolder.toAPIInstance(glamSupervisor));
                    }
                    
                    // The reason text is read from the loaded requestReason association whenever
                    // reasonId is set, and the API reason is built as an access-request reason
                    // with that id and text.
                    if (siteTransaction.getReasonId() != null) {
                        req.setReasonId(siteTransaction.getReasonId());
                        GenericReason requestReason = GenericReason.createAccessRequest();
                        requestReason.setId(siteTransaction.getReasonId());
                        requestReason.setText(siteTransaction.getRequestReason().getReasonText());
                        req.setReason(requestReason);
                    }
                    
                    // Only the single joined asset row of this result row is exposed, through ep
                    // and isEpDeclined, rather than being appended to the endpoints list.
                    if (map.containsKey("request") && map.get("request") != null) {
                        GlamSiteTransactionApAssetRequest siteApReq = (GlamSiteTransactionApAssetRequest)map.get("request");
                        Endpoint ep = new Endpoint();
                        ep.setAssetId(siteApReq.getGlamSiteTransactionApAssetRequestPK().getAssetId());
                        ep.setAsset(ConverterSchemaAsset.fromDbo(siteApReq.getGlamSchemaAsset()));
                        if (req.getEndpoints() == null) {
                            req.setEndpoints(new ArrayList<>());
                        }
                        // Carries that asset row's declined flag, so each row of a multi-asset
                        // request can report its own decision.
                        req.setIsEpDeclined(siteApReq.getIsDeclined());
                        req.setEp(ep);
                    }
                    
                    result.getList().add(req);
                }
            }
        }
    	
        return result;
    }
    
    /**
     * Runs create(Session) in its own transaction and commits even when that method returned early
     * after adding validation errors, in which case nothing was written. Hibernate failures are
     * rolled back and translated into errors entries.
     */
    public void create(SiteTransactionRequest siteTransaction, ServiceErrorList errors, Integer siteDefaultAccessCount) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            create(s, siteTransaction, errors, siteDefaultAccessCount);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            logger.error("Could not add new site schema asset. " + ex);
            // Only a Hibernate exception whose direct cause is an SQLException is inspected for
            // its error code; every other failure is reported as SFC_ERROR.
            if (ex.getCause() != null && ex.getCause() instanceof SQLException) {
                SQLException sqlEx = (SQLException) ex.getCause();
                // Error code 1062 is treated as a duplicate, per the log message, and reported as
                // two uniqueness errors, one on assetId and one on operationId; any other SQL code
                // becomes an internal server error.
                if (sqlEx.getErrorCode() == 1062) {
                    logger.error("Duplicate operation and asset rule was found!");

                    UniquenessError error = new UniquenessError();
                    error.setFieldName("assetId");
                    error.setIsRequired(true);
                    errors.add(error);

                    error = new UniquenessError();
                    error.setFieldName("operationId");
                    error.setIsRequired(true);
                    errors.add(error);

                } else {
                    errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
                }
            } else {
                errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
            }

        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }
    
    /**
     * Removes every multi-access user row for this request and asset, matched on requestId and
     * assetId only, and writes a deletion history row for each, so the asset starts from an empty
     * user list before handleRequestMultiUser adds the new ones.
     */
    private void handleRequestMultiUsersHistory(Session s, GlamSiteTransactionApAssetRequestPK pk) {
        List<GlamSiteTransactionRequestMultiAccess> existingList
                = s
                .createCriteria(GlamSiteTransactionRequestMultiAccess.class)
                .add(Expression.eq("requestId", pk.getRequestId()))
                .add(Expression.eq("assetId", pk.getAssetId()))
                .list();

        for (GlamSiteTransactionRequestMultiAccess old : existingList) {
            // The changer is set on the entity before it is deleted and passed to the history
            // factory, so the change is attributed to the current lastChangedById.
            old.setLastChangedBy(getLastChangedById());
            s.delete(old);

            s.save(GlamSiteTransactionRequestMultiAccessHistory.deleted(old));
        }
    }
    
    /**
     * Inserts one multi-access row per user listed in the feature, keyed by the full request,
     * access point and asset key, each with an "added" history row. Duplicated users in the list
     * produce one save each.
     */
    private void handleRequestMultiUser(Session s, LogicFeatureMultiAccess lfma, GlamSiteTransactionApAssetRequestPK pk) {
        for (UserMinimal user : lfma.getUsers()) {
            GlamSiteTransactionRequestMultiAccess mac = new GlamSiteTransactionRequestMultiAccess();
            mac.setAccessPointId(pk.getAccessPointId());
            mac.setAssetId(pk.getAssetId());
            mac.setRequestId(pk.getRequestId());
            mac.setUserId(user.getUserId());
            mac.setLastChangedBy(getLastChangedById());
            s.save(mac);

            s.save(GlamSiteTransactionRequestMultiAccessHistory.added(mac));
        }
    }
    
    /**
     * Links each requested endpoint to the request through the site's asset row, which supplies
     * the access point. Endpoints are skipped when their asset id was already handled, when the
     * asset is not linked to the request's site point, or when the site asset has no access point.
     * The errors list is not written to here; skipped endpoints are only logged.
     */
    protected void addRequestEndpoints(Session s, GlamSiteTransactionRequest glamTransactionRequest,
            SiteTransactionRequest siteTransaction,
            ServiceErrorList errors) throws HibernateException {

        // A null or empty endpoint list leaves the request's existing asset rows untouched.
        if (GeneralUtils.isNullOrEmpty(siteTransaction.getEndpoints())) {
            return;
        }

        final String userId = SecurityUtils.getUserId();
        final DaoLogicFeature daoLogicFeature = new DaoLogicFeature();
        Set<Integer> usedAssetids = new HashSet<>();

        // now find the endpoints
        for (Endpoint ep : siteTransaction.getEndpoints()) {
            // Deduplicates by asset id within one call, for example endpoints with asset ids 5, 7,
            // 5 produce rows for 5 and 7 only, and the second 5 is skipped along with its
            // features.
            if (usedAssetids.contains(ep.getAssetId())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Already used this endpoint.");
                }
                continue;
            }
            usedAssetids.add(ep.getAssetId());

            // The site asset is found by its composite key of the request's sitePointId and the
            // endpoint's asset id, so for a request that stores only a routeId the key carries a
            // null point id.
            GlamSiteApAsset glamCheckAsset
                    = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                    .add(Expression.eq("glamSiteApAssetPK",
                                    new GlamSiteApAssetPK(glamTransactionRequest.getSitePointId(), ep.getAssetId())))
                    .uniqueResult();

            if (glamCheckAsset != null) {
                // The access point is part of the new row's primary key, so an asset without one
                // cannot be linked.
                if (glamCheckAsset.getGlamAccessPoint() == null) {
                    logger.warn("Asset does not have lock defined, skipping over it!");
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Found site asset.");
                }

                // this site has the asset and its access point. link these with the request.
                final GlamSiteTransactionApAssetRequestPK pk = new GlamSiteTransactionApAssetRequestPK(glamTransactionRequest.getRequestId(),
                        glamCheckAsset.getAccessPointId(), ep.getAssetId());

                // The row's key combines the request id, the site asset's access point and the
                // asset id; the row starts as neither deleted nor declined.
                GlamSiteTransactionApAssetRequest assetRequest = new GlamSiteTransactionApAssetRequest(pk);
                assetRequest.setIsDeleted(false);
                assetRequest.setIsDeclined(false);
                assetRequest.setLastChangedBy(userId);

                // saveOrUpdate lets the same key be written again on repeated create calls,
                // resetting the deleted and declined flags to false.
                s.saveOrUpdate(assetRequest);

                // history record
                GlamHisSiteTransactionApAssetRequest hisSiteApReq = GlamHisSiteTransactionApAssetRequest.added(assetRequest);
                s.save(hisSiteApReq);

                // Only multi-access features cause changes to the verifying users; an endpoint
                // with no asset or no features keeps its current multi-access rows.
                if (ep.getAsset() != null && ep.getAsset().getFeatures() != null) {
                    for (LogicFeature lf : ep.getAsset().getFeatures()) {
                        if (lf instanceof LogicFeatureMultiAccess) {
                            final LogicFeatureMultiAccess lfma = (LogicFeatureMultiAccess) lf;

                            // delete the old verifying users and replace them with the requested ones
                            handleRequestMultiUsersHistory(s, pk);

                            // now create the users
                            handleRequestMultiUser(s, lfma, pk);
                        }
                    }
                }
            } else {
                logger.warn("Asset not linked to site. SitePointId: [" + glamTransactionRequest.getSitePointId()
                        + "] AssetId: [" + ep.getAssetId() + "]");
            }
        }
    }
         
    /**
     * Validates in a fixed order, keyholder, site, multi-access rules, supervisor, key, route,
     * then site-or-route, and on the first failure adds an error and returns before anything is
     * written. It then either reuses an existing request with the same keyholder, location, key,
     * supervisor, window and operation, or inserts a new one, links endpoints and writes history.
     * The request id ends up in siteTransaction.requestId in both cases.
     */
    public void create(Session s,  SiteTransactionRequest siteTransaction, ServiceErrorList errors, Integer defaultSiteAccessCount)
            throws HibernateException {
        final String userId = SecurityUtils.getUserId();
        // Makes the logged-in user the changer used by the multi-access helpers, which read
        // lastChangedById.
        setLastChangedById(userId);

        // The keyholder must already exist in the holder table; an unknown userId stops the
        // request with an EntityNotFoundError on usrId.
        GlamObjHolderOnly objHolder = (GlamObjHolderOnly) s.createCriteria(GlamObjHolderOnly.class)
                .add(Expression.eq("usrId", siteTransaction.getUserId())).uniqueResult();
        
        if (objHolder == null) {
            logger.warn("Specified keyholder does not exist: " + siteTransaction.getUserId());
            EntityNotFoundError enf = new EntityNotFoundError("usrId", siteTransaction.getUserId());
            errors.add(enf);
            return;
        }
        
        GlamSite glamSite = null;
        // A point id is optional because a route can stand in for the site; when one is given it
        // must match an existing site.
        if (!GeneralUtils.isNullOrEmpty(siteTransaction.getPointId())) {
            // First make sure point exists...
            glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                    .add(Expression.eq("sitePointId", siteTransaction.getPointId())).uniqueResult();

            if (glamSite == null) {
                logger.warn("Specified point does not exist: " + siteTransaction.getPointId());
                EntityNotFoundError enf = new EntityNotFoundError("sitePointId", siteTransaction.getPointId());
                errors.add(enf);
                return;
            }
        }

        // check multi access - make sure they have asset and the count is valid
        final DaoLogicFeature daoLogicFeature = new DaoLogicFeature();
        boolean errorsFound = false;
        // Checks every endpoint against each of its multi-access features before returning, so all
        // failures are collected into errors in one pass rather than stopping at the first.
        if (siteTransaction.getEndpoints() != null) {
            for (Endpoint ep : siteTransaction.getEndpoints()) {
                // Features are looked up by asset and by the request's point id, so for a
                // route-only request this search uses a null point.
                List<AssetFeature> assetFeatures = daoLogicFeature.findFeatures(s, ep.getAssetId(), siteTransaction.getPointId(), LogicFeature.eLogicFeatureType.MULTI_ACCESS);

                if (assetFeatures != null && !assetFeatures.isEmpty()) {
                    for (AssetFeature af : assetFeatures) {

                        if (af.getFeature() instanceof LogicFeatureMultiAccess) {

                            GlamSiteApAsset glamCheckAsset
                                    = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                                    .add(Expression.eq("glamSiteApAssetPK",
                                                    new GlamSiteApAssetPK(siteTransaction.getPointId(), ep.getAssetId())))
                                    .uniqueResult();
                            if (glamCheckAsset == null) {
                                // asset not linked to this site
                                continue;
                            }

                            LogicFeatureMultiAccess tmp = (LogicFeatureMultiAccess) af.getFeature();
                            // An error is added when the endpoint does not satisfy
                            // containsMultiAccessFeatures for the feature's verification count;
                            // the message names the schema asset and the count, for example "Door
                            // requires 2 verifications".
                            if (!ep.containsMultiAccessFeatures(tmp.getVerificationCount())) {
                                logger.error("Multi access verification for " + ep.getAssetId() + " count required " + tmp.getVerificationCount());
                                InvalidOperationError inv = new InvalidOperationError(
                                        "SFC_INVALID_REQUEST",
                                        "REQ_MULTI_ACCESS_VERIFICATION_FAIL",
                                        String.format("%s requires %d verifications",
                                                glamCheckAsset.getGlamSchemaAsset().getSchasName(),
                                                tmp.getVerificationCount()));
                                inv.setObject(af);
                                errors.add(inv);
                                errorsFound = true;
                            }

                            // Independently of the count check, an endpoint fails when
                            // invalidKeyholderAsValidator reports the keyholder among its
                            // validators.
                            if (ep.invalidKeyholderAsValidator(siteTransaction.getUserId())) {
                                InvalidOperationError inv = new InvalidOperationError(
                                        "SFC_INVALID_REQUEST",
                                        "REQ_MULTI_ACCESS_USER_AS_VALIDATOR",
                                        "Keyholder cannot be part of verification");
                                inv.setObject(af);
                                errors.add(inv);
                                errorsFound = true;
                            }

                            // Removes the loaded site asset from the session's first-level cache
                            // after both checks; both checks may fire for one feature, so one
                            // endpoint can add two errors.
                            s.evict(glamCheckAsset);
                        }
                    }
                }
            }
        }

        // Returning here skips every later check, so a request with multi-access errors reports
        // only those, even if the supervisor, key or route is also invalid.
        if (errorsFound) {
            return;
        }
        
        GlamObjHolderOnly glamSupervisor = null;

        if (logger.isDebugEnabled()) {
            logger.debug("User logged: " + userId);
        }

        // The supervisor is always the logged-in user, not a value from the request; that user
        // must also exist in the holder table.
        glamSupervisor = (GlamObjHolderOnly) s.createCriteria(GlamObjHolderOnly.class)
                .add(Expression.eq("usrId", userId))
                .uniqueResult();

        if (glamSupervisor == null) {
            // the logged in user acts as the supervisor
            logger.warn("Specified supervisor does not exist: " + userId);
            EntityNotFoundError enf = new EntityNotFoundError("supervisorId", userId);
            errors.add(enf);
            return;
        }

        GlamAccessObjectKey glamKey = null;
        // A key is optional, but a key id that matches no key stops creation.
        if (!GeneralUtils.isNullOrEmpty(siteTransaction.getAoId())) {
            if (logger.isDebugEnabled()) {
                logger.debug("User specified key: " + siteTransaction.getAoId());
            }
            glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                    .add(Expression.eq("accessObjectId", siteTransaction.getAoId())).uniqueResult();
            if (glamKey == null) {
                logger.warn("Specified key does not exist: " + siteTransaction.getAoId());
                EntityNotFoundError enf = new EntityNotFoundError("aoId", siteTransaction.getAoId());
                errors.add(enf);
                return;
            }
        }
        
        GlamRoute glamRoute = null;
        // Like the key, the route is optional, but an unknown route id stops creation.
        if (!GeneralUtils.isNullOrEmpty(siteTransaction.getRouteId())) {
            glamRoute = (GlamRoute) s.createCriteria(GlamRoute.class)
                    .add(Expression.eq("routeId", siteTransaction.getRouteId())).uniqueResult();

            if (glamRoute == null) {
                logger.warn("Specified route does not exist: " + siteTransaction.getRouteId());
                EntityNotFoundError enf = new EntityNotFoundError("routeId", siteTransaction.getRouteId());
                errors.add(enf);
                return;
            }        
        }
        
        // a site or a route is required
        if (glamSite == null && glamRoute == null) {
            logger.warn("No site nor route defined.");
            InvalidOperationError inv = new InvalidOperationError("SITE_OR_ROUTE_REQ", "Site/Route is required.");
            errors.add(inv);
            return;
        }
                    
        // Built here but used only at the end of the method, after the request and its endpoints
        // are written.
        final ActionLogDao daoActionLog = new ActionLogDao();
        daoActionLog.setSessionFactory(sessionFactory);

        // The default access count is passed into the conversion, which is the only use of
        // defaultSiteAccessCount in this method.
        GlamSiteTransactionRequest glamSiteTrans = ConverterSiteTransactionRequest.toDbo(siteTransaction, defaultSiteAccessCount);
        glamSiteTrans.setIsDeleted(false);
        glamSiteTrans.setLastChangedBy(userId);
        
        // When both a site and a route were resolved, only the site point id is stored on a new
        // request; the route id is stored only for route-only requests, and such a route needs at
        // least one point.
        if (glamSite == null) {
            if (glamRoute.getRoutePoints() == null || glamRoute.getRoutePoints().isEmpty()) {
                logger.warn("No points defined for this route: " + glamRoute.toString());
                InvalidOperationError inv = new InvalidOperationError("INVALID_ROUTE", "No sites defined on this route.");
                errors.add(inv);
                return;
            }
            
            glamSiteTrans.setRouteId(glamRoute.getRouteId());
        } else {
            glamSiteTrans.setSitePointId(glamSite.getSitePointId());
        }
        
        if (glamKey != null) {
            glamSiteTrans.setAccessObjectId(glamKey.getAccessObjectId());
        }
        
        // finds a request by the keyholder
        // with this controlpoint, keyholder, supervisor
        Conjunction crit = Expression.conjunction();
        // The lookup for an existing request adds the site condition only when no route was
        // resolved and the route condition only when no site was resolved; the key condition is
        // added only when a key was given.
        crit.add(Expression.eq("userId", objHolder.getUsrId()));
        if (glamRoute == null) {
            crit.add(Expression.eq("sitePointId", siteTransaction.getPointId()));
        }
        if (glamSite == null) {
            crit.add(Expression.eq("routeId",  siteTransaction.getRouteId()));
        }
        if (glamKey != null) {
            crit.add(Expression.eq("accessObjectId", siteTransaction.getAoId()));
        }
        // Matching on supervisorId, start, end and operation means a change to any of these
        // creates a new request rather than reusing one.
        crit.add(Expression.eq("supervisorId", userId));
        crit.add(Expression.eq("transactionDateStart", siteTransaction.getStart()));
        crit.add(Expression.eq("transactionDateEnd", siteTransaction.getEnd()));
        crit.add(Expression.eq("transactionOperation", siteTransaction.getOperation()));
        // Only one match is fetched, so if several rows share these values the first one returned
        // is reused.
        List<GlamSiteTransactionRequest> checkSupScheds = s.createCriteria(GlamSiteTransactionRequest.class)
                .add(crit)
                .setMaxResults(1).list();

        if (checkSupScheds != null && !checkSupScheds.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found an existing site request. " + checkSupScheds.size());
            }
            
            GlamSiteTransactionRequest checkSupSched = checkSupScheds.get(0);
            // Captures whether the matched request had been soft-deleted before it is un-deleted
            // below; a null flag counts as not deleted.
            boolean usedRequest = checkSupSched.getIsDeleted() == null ? false : checkSupSched.getIsDeleted();
            checkSupSched.setIsDeleted(false);
            checkSupSched.setLastChangedBy(userId);
            
            // The match is un-deleted and saved in every branch below, so re-submitting a deleted
            // request revives it.
            s.update(checkSupSched);
            
            // A changed job card is written through the managed entity and history records the
            // update; the endpoints are linked too.
            if (CompareUtils.valueUpdateRequired(checkSupSched.getTransactionJobCard(), siteTransaction.getJobCard())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Assign a jobcard to an existing schedule request.");
                }
                checkSupSched.setTransactionJobCard(siteTransaction.getJobCard());
                
                addRequestEndpoints(s, checkSupSched, siteTransaction, errors);
                
                GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.updated(checkSupSched);
                s.save(hisRequest);
                
            } else if (usedRequest) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Un-delete existing schedule request.");
                }

                // Endpoints are linked before the cleanup loop runs over the request's asset rows.
                addRequestEndpoints(s, checkSupSched, siteTransaction, errors);
                
                // Asset rows still flagged as deleted are removed from the database with a
                // deletion history row each, and dropped from the loaded collection through the
                // iterator so it stays consistent with the session.
                if (!GeneralUtils.isNullOrEmpty(checkSupSched.getSiteTransactionRequestAssets())) {
                    Iterator<GlamSiteTransactionApAssetRequest> it = checkSupSched.getSiteTransactionRequestAssets().iterator();
                    while (it.hasNext()) {
                        GlamSiteTransactionApAssetRequest glamApReq = it.next();
                        // delete those that are deleted
                        if (glamApReq.getIsDeleted()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Delete old endpoint request: " + glamApReq.toString());
                            }
                            s.delete(glamApReq);
                            
                            GlamHisSiteTransactionApAssetRequest hisSiteApReq = GlamHisSiteTransactionApAssetRequest.deleted(glamApReq);
                            hisSiteApReq.setLastChangedBy(userId);
                            s.save(hisSiteApReq);
                            
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while walking the collection.
                            it.remove();
                        }
                    }
                }
                
                GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.updated(checkSupSched);
                s.save(hisRequest);
                
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Check schedule request endpoints.");
                }
                // still need to check for changes
                addRequestEndpoints(s, checkSupSched, siteTransaction, errors);
            }

            // In all three branches the caller learns the id of the reused request instead of a
            // new one.
            siteTransaction.setRequestId(checkSupSched.getRequestId());
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Schedule request does not exist..create it.");
            }

            // The supervisor and keyholder ids are taken from the validated holder rows rather
            // than from the incoming request.
            glamSiteTrans.setSupervisorId(glamSupervisor.getUsrId());
            glamSiteTrans.setUserId(objHolder.getUsrId());
            
            // add returns the new request's id, which is also handed back to the caller through
            // siteTransaction.
            final int requestId = add(glamSiteTrans, s);
            siteTransaction.setRequestId(requestId);
            
            // The requestId is required to make the association, so add the endpoints after the request is saved.
            addRequestEndpoints(s, glamSiteTrans, siteTransaction, errors);

            // Setting the id on the entity before the history row is built means the "added"
            // history record is made from an entity that carries the new id.
            glamSiteTrans.setRequestId(requestId);
            
            GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.added(glamSiteTrans);
            s.save(hisRequest);
        }

        // log the request action
        GlamObjHolderOnly holderAction = (glamSupervisor == null) ? objHolder : glamSupervisor;
        // glamSupervisor is non-null at this point, because the method returns earlier otherwise,
        // so the action is logged against the logged-in user acting as supervisor.
        daoActionLog.siteTransactionRequest(holderAction, s);
    }
    
    /**
     * Every HibernateException becomes an SFC_ERROR entry after rollback; validation errors from
     * update(Session) are committed with nothing changed, since that method returns before
     * writing.
     */
    public void update(SiteTransactionRequest siteTransaction, ServiceErrorList errors, boolean approver) {
        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            update(s, siteTransaction, errors, approver);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update site request. " + ex);
            errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
            return;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }
    
    /**
     * Loads the request by id and, unless the caller is an approver, requires the logged-in user
     * to be its supervisor. Each non-null field of the input overwrites the stored one, so null
     * means keep the current value; the request is also un-deleted and an update history row is
     * written.
     */
    public void update(Session s, SiteTransactionRequest siteTransaction, ServiceErrorList errors, boolean approver)
            throws HibernateException {
        // only the supervisor in charge of this request or an approver can update it
        GlamSiteTransactionRequest glamSiteRequest = (GlamSiteTransactionRequest) s.createCriteria(GlamSiteTransactionRequest.class)
                .add(Expression.eq("requestId", siteTransaction.getRequestId())).uniqueResult();

        if (glamSiteRequest != null) {
            final String userId = SecurityUtils.getUserId();
            // GeneralUtils.equals compares the current user with the stored supervisor id; a
            // mismatch for a non-approver adds NOT_REQ_OWNER and writes nothing.
            if (!approver && !GeneralUtils.equals(userId, glamSiteRequest.getSupervisorId())) {
                logger.error("Another user created this request: " + glamSiteRequest.getSupervisorId() + " and not: " + userId);
                InvalidOperationError invOp = new InvalidOperationError("NOT_REQ_OWNER", "Another user requested this");
                errors.add(invOp);
                return;
            }
            
            // Any successful update also clears the soft-delete flag, so updating a deleted
            // request revives it.
            glamSiteRequest.setIsDeleted(false);
            glamSiteRequest.setLastChangedBy(userId);
            
            // Null fields leave the stored values in place; for example a start of 100 with a null
            // end changes only the start.
            if (siteTransaction.getStart() != null) {
                glamSiteRequest.setTransactionDateStart(siteTransaction.getStart());
            }
            if (siteTransaction.getEnd() != null) {
                glamSiteRequest.setTransactionDateEnd(siteTransaction.getEnd());
            }
            if (siteTransaction.getJobCard() != null) {
                glamSiteRequest.setTransactionJobCard(siteTransaction.getJobCard());
            }
            if (siteTransaction.getOperation() != null) {
                glamSiteRequest.setTransactionOperation(siteTransaction.getOperation());
            }
            
            if (siteTransaction.getSiteAccessCount() != null) {
                glamSiteRequest.setSiteAccessCount(siteTransaction.getSiteAccessCount());
            }

            // The id here is the same one used to load the entity, so this set does not move the
            // request to another id.
            if (siteTransaction.getRequestId() != null) {
                glamSiteRequest.setRequestId(siteTransaction.getRequestId());
            }
            if (siteTransaction.getReasonId() != null) {
                glamSiteRequest.setReasonId(siteTransaction.getReasonId());
            }

            // The history row is saved after the update, in the same transaction.
            s.update(glamSiteRequest);
            
            GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.updated(glamSiteRequest);
            s.save(hisRequest);
            
        } else {
            // An unknown request id is reported as an EntityNotFoundError on requestId.
            logger.warn("Request does not exist: " + siteTransaction.getRequestId());
            EntityNotFoundError enf = new EntityNotFoundError("requestId", siteTransaction.getRequestId().toString());
            errors.add(enf);
        }
        
    }
    
    /**
     * Returns the converted request on success and null on failure. Unlike create and update, a
     * HibernateException is only logged and rolled back, with nothing added to errors.
     */
    public SiteTransactionRequest delete(boolean siteRequester, EndpointRequest epRequest, ServiceErrorList errors) {
        Session s = null;

        SiteTransactionRequest result = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = delete(s, siteRequester, epRequest, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update site request. " + ex);
            // Returning from the catch still runs the finally block, so the session is closed on
            // this path too.
            return result;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }
    
    /**
     * Soft-deletes either a single asset row of a request, when epRequest carries an asset id that
     * has rows, or the whole request. The whole request is also marked deleted when removing an
     * asset leaves no live asset rows. Either way the action log is checked and the stored request
     * is returned converted.
     */
    public SiteTransactionRequest delete(Session s, boolean siteRequester,
            EndpointRequest epRequest,
            ServiceErrorList errors) throws HibernateException {
        SiteTransactionRequest result = null;

        GlamSiteTransactionRequest glamSiteRequest = (GlamSiteTransactionRequest) s.createCriteria(GlamSiteTransactionRequest.class)
                .add(Expression.eq("requestId", epRequest.getRequestId())).uniqueResult();

        // do not allow site requester to delete other users endpoint
        if (glamSiteRequest != null && siteRequester
                && glamSiteRequest.getSiteTransactionRequestAssets() != null
                && !glamSiteRequest.getSiteTransactionRequestAssets().isEmpty()) {
            // A site requester may delete only requests without asset rows; one that has any asset
            // rows is refused with REQ_NOT_ALLOW_DEL_SITE_REQ before anything is changed.
            logger.warn("Site access requester cannot delete other endpoints. " + glamSiteRequest);
            InvalidOperationError inv = new InvalidOperationError("REQ_NOT_ALLOW_DEL_SITE_REQ", "Site requester can only delete site requets.");
            errors.add(inv);
            return result;
        }

        List<GlamSiteTransactionApAssetRequest> glamSiteApReqs = null;
        // Without an asset id the list stays null, which makes the whole request the target of the
        // deletion.
        if (epRequest.getAssetId() != null) {
            glamSiteApReqs = s.createCriteria(GlamSiteTransactionApAssetRequest.class)
                    .add(Expression.eq("glamSiteTransactionApAssetRequestPK.requestId", epRequest.getRequestId()))
                    .add(Expression.eq("glamSiteTransactionApAssetRequestPK.assetId", epRequest.getAssetId()))
                    .list();
        }
        
        if (glamSiteRequest != null) {
            final String userId = SecurityUtils.getUserId();
            boolean deleteCompleteRequest = false;
            // An asset id that matches no row of this request also falls through to deleting the
            // whole request.
            if (glamSiteApReqs == null || glamSiteApReqs.isEmpty()) {
                deleteCompleteRequest = true;
            } else {
                for (GlamSiteTransactionApAssetRequest glamSiteApReq : glamSiteApReqs) {
                    glamSiteApReq.setLastChangedBy(userId);
                    glamSiteApReq.setIsDeleted(true);
                    s.saveOrUpdate(glamSiteApReq);
                    
                    GlamHisSiteTransactionApAssetRequest hisSiteApReq = GlamHisSiteTransactionApAssetRequest.deleted(glamSiteApReq);
                    s.save(hisSiteApReq);
                    
                    // After each asset row is flagged, the request's rows not flagged as deleted
                    // are counted to decide whether any endpoint is still live.
                    Number left = (Number) s.createCriteria(GlamSiteTransactionApAssetRequest.class)
                            .add(Expression.eq("glamSiteTransactionApAssetRequestPK.requestId", epRequest.getRequestId()))
                            .add(Expression.eq("isDeleted", false))
                            .setProjection(Projections.rowCount())
                            .uniqueResult();
                    
                    // For example, a request with assets A and B: deleting A leaves a count of 1
                    // and keeps the request, while a later delete of B leaves 0 and marks the
                    // whole request deleted.
                    if (left != null && left.intValue() <= 0) {
                        deleteCompleteRequest = true;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Still left: " + (left == null ? 0 : left.intValue()));
                    }
                }
            }
            
            // Only the flag changes; the asset rows and history remain, and create can revive the
            // request later.
            if (deleteCompleteRequest) {
                glamSiteRequest.setIsDeleted(true);
                glamSiteRequest.setLastChangedBy(userId);
                
                s.update(glamSiteRequest);
                
                GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.deleted(glamSiteRequest);
                s.save(hisRequest);
            }

            final ActionLogDao daoActionLog = new ActionLogDao();

            // Runs whether one asset or the whole request was removed, passing the request's
            // supervisor, the request id and the same session.
            daoActionLog.checkSiteRequests(glamSiteRequest.getSupervisorId(), epRequest.getRequestId(), s);

            // The result reflects the stored request after the flag change, not the incoming
            // epRequest.
            result = ConverterSiteTransactionRequest.fromDbo(glamSiteRequest);

        } else {
            logger.warn("Request does not exist: " + epRequest.getRequestId());
            EntityNotFoundError enf = new EntityNotFoundError("requestId", epRequest.getRequestId().toString());
            errors.add(enf);
        }
        
        return result;
    }
    
    /**
     * Returns true only when purgeSchedules(Session) finished and the commit succeeded; any
     * HibernateException is logged, rolled back and turns into false.
     */
    public boolean purgeSchedules() {
        Session s = null;
        
        boolean result = false;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = purgeSchedules(s);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not purge old schedule. " + ex);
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
    
    /**
     * Soft-deletes every live request whose end time is at or before now, in batches of 250
     * ordered by requestId, with a deletion history row each. It returns true once the loop ends;
     * failures surface as HibernateException.
     */
    public boolean purgeSchedules(Session s) throws HibernateException {
        if (logger.isDebugEnabled()) {
            logger.debug("deleteSupervisorSchedule");
        }
        boolean result = false;
        // Time is compared in whole seconds since the epoch, so the end dates are expected in
        // seconds; for example 1,700,000,000,123 ms becomes 1,700,000,000.
        final int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

        if (logger.isDebugEnabled()) {
            logger.debug("Delete site requested schedules that ended before now: " + now);
        }

        // Process in batches. Marked requests drop out of the query, so the offset stays at the start.
        int offset = 0;
        // Batch size caps how many entities one query loads; after each batch the session is
        // flushed and cleared.
        int maxReturnSize = 250;

        boolean done = false;
        while (!done) {
            // Each pass reruns the query at offset zero; the isDeleted = false condition is what
            // moves the window forward.
            Criteria crit = s.createCriteria(GlamSiteTransactionRequest.class)
                    .add(Expression.le("transactionDateEnd", now))
                    .add(Expression.eq("isDeleted", false))
                    .addOrder(Order.asc("requestId"))
                    .setMaxResults(maxReturnSize)
                    .setFirstResult(offset);

            List<GlamSiteTransactionRequest> requests = crit.list();
            for (GlamSiteTransactionRequest request : requests) {
                // Each purged request id is logged at warn level.
                logger.warn(request.getRequestId());
                
                request.setIsDeleted(true);
                s.update(request);

                GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.deleted(request);
                s.save(hisRequest);
            }

            // Flushing writes this batch's updates so the next query no longer returns them, and
            // clearing drops the batch from the session to keep memory bounded.
            s.flush();
            s.clear();

            // A short batch ends the loop, for example 600 expired requests give batches of 250,
            // 250 and 100, and exactly 500 give 250, 250 and then an empty batch.
            if (requests.size() < maxReturnSize) {
                done = true;
            }
        }

        // Only reached when no batch threw, so true means every batch was processed in this
        // session.
        result = true;
        
        return result;
    }
}
