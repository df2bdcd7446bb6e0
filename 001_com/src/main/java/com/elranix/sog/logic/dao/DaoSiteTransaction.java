/*
 * Stores, lists, suspends and hands out site transactions, the windows in which a keyholder may
 * open a site's assets, through Hibernate. Listing builds Criterion filters with the buildFilter
 * methods; getAll or getAllEndpoint then counts the matches, pages them in ORDER_MAP order and
 * converts them through toApi and toEndpoint. Hand-out runs findForKey, findForUser or
 * findForUserFingerprint into findSchedules. That method drops unusable sites and builds each
 * site's AssetLogic through normalSiteAccess, populateLockDetails and buildOperation, which share
 * a locks cache and a maintenanceAssets set. Methods that reach the database without being given a
 * Session open and close their own, and wrap their writes in a transaction.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DistanceCalc;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.LockOperation;
import com.elranix.sog.logic.api.LockRule;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSchemaAssetRule;
import com.elranix.sog.logic.dbo.GlamSchemaOperationLogic;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransactionApAsset;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.handler.SiteTransactionTimeHandler;
import com.elranix.glam.services.IKeyCommunicationService;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.TimeUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.Endpoint;
import com.elranix.sog.logic.api.EndpointRequest;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.sog.logic.api.GenericReason;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.LogicFeatureMultiAccess;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionCreated;
import com.elranix.sog.logic.batch.BatchAssetFailure;
import com.elranix.sog.logic.batch.BatchAssetTransaction;
import com.elranix.sog.logic.converter.ConverterLogicFeature;
import com.elranix.sog.logic.converter.ConverterSchemaAsset;
import com.elranix.sog.logic.converter.ConverterSite;
import com.elranix.sog.logic.converter.ConverterSiteTransaction;
import com.elranix.sog.logic.dbo.GlamHisSiteTransaction;
import com.elranix.sog.logic.dbo.GlamHisSiteTransactionApAsset;
import com.elranix.sog.logic.dbo.GlamLockInUse;
import com.elranix.sog.logic.dbo.GlamLockInUsePK;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.dbo.GlamSiteInUse;
import com.elranix.sog.logic.dbo.GlamSiteInUsePK;
import com.elranix.sog.logic.dbo.GlamSiteTransactionMultiAccess;
import com.elranix.sog.logic.dbo.GlamSiteTransactionMultiAccessHistory;
import com.elranix.sog.logic.rules.ICashMangementEngine;
import com.elranix.sog.logic.transform.LongestTransactionTransformer;
import com.elranix.sog.logic.transform.SiteTransactionUnifier;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the Dao base for the sessionFactory field, add, generateGUID and the and, eq, like and
 * isDeleted filter helpers. The flags and options below belong to the instance, so every call on
 * one instance shares them, and findForKey and findForUserFingerprint can change messageService
 * and fingerprintOptions for later calls.
 */
public class DaoSiteTransaction extends Dao<GlamSiteTransaction>
{

    private static final Logger logger = LoggerFactory.getLogger(DaoSiteTransaction.class);
    /**
     * Maps the sort keys accepted by getAll and getAllEndpoint to entity properties. Any other
     * key, null included, sorts by transactionDateStart: "end" sorts by transactionDateEnd, while
     * "site" falls back to the start. Sorting is always ascending.
     */
    private static final Map<String, String> ORDER_MAP;
    /**
     * Optional publisher for event logs. When it is null, logUserAtSite and handleSiteNotification
     * still save their logs but publish nothing. findForKey replaces it whenever it is handed a
     * non-null service.
     */
    private IMessageService messageService;

    public IMessageService getMessageService() {
        return messageService;
    }

    public void setMessageService(IMessageService messageService) {
        this.messageService = messageService;
    }

    public DaoSiteTransaction() {
        super();
    }

    /**
     * Sets the inherited sessionFactory, from which every method that opens its own session draws;
     * the no-argument constructor sets nothing here.
     */
    public DaoSiteTransaction(SessionFactory factory) {
        sessionFactory = factory;
    }
    /**
     * Read only by keyInSiteRange: when true, a site whose point does not require a location skips
     * the distance check and counts as in range.
     */
    private boolean allowSiteNoLocation = false;
    /**
     * When false, a site has one occupant, kept in its in-use fields, and findSchedules skips
     * sites that another keyholder occupies. When true, markAtSite keeps a GlamSiteInUse row per
     * keyholder and key instead. The flag is also handed to each DaoGlamSite made here.
     */
    private boolean allowSiteMultipleAccess = false;
    /**
     * When true, keyInSiteRange returns true without reading any location.
     */
    private boolean ignoreSiteDistance = false;
    /**
     * When true, findSchedules hands out sites and schemas not yet validated, without logging the
     * not-validated events.
     */
    private boolean allowInvalided = false;
    /**
     * When true, each schedule handed to a key gets one GlamUserScheduleLog row per asset logic.
     */
    private boolean logUserScheduleLog = true;
    private int powerDownMin = 5 * 60;

    public void setAllowSiteNoLocation(boolean allowSiteNoLocation) {
        this.allowSiteNoLocation = allowSiteNoLocation;
    }

    public void setAllowSiteMultipleAccess(boolean allowSiteMultipleAccess) {
        this.allowSiteMultipleAccess = allowSiteMultipleAccess;
    }

    public void setIgnoreSiteDistance(boolean ignoreSiteDistance) {
        this.ignoreSiteDistance = ignoreSiteDistance;
    }

    public void setAllowInvalided(boolean allowInvalided) {
        this.allowInvalided = allowInvalided;
    }

    public boolean isLogUserScheduleLog() {
        return logUserScheduleLog;
    }

    public void setLogUserScheduleLog(boolean logUserScheduleLog) {
        this.logUserScheduleLog = logUserScheduleLog;
    }

    public int getPowerDownMin() {
        return powerDownMin;
    }

    public void setPowerDownMin(int powerDownMin) {
        this.powerDownMin = powerDownMin;
    }

    /**
     * Builds ORDER_MAP once per class load and wraps it unmodifiable, so no caller can add or
     * change sort keys.
     */
    static
    {
        Map<String, String> temp = new HashMap<>();
        temp.put("jobcard",
                "transactionJobCard");
        temp.put("start",
                "transactionDateStart");
        temp.put("end",
                "transactionDateEnd");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * Build simple criterion to provide criteria for generics type.
     */
    public Criterion buildFilter(boolean spanDate,
            String transactionId,
            String deleted,
            Integer start,
            Integer end,
            Integer date,
            String userId,
            String supervisorId,
            String pointId,
            String isSuspended,
            String jobCardNo)
    {
        // Each condition below is ANDed onto filter through the base helpers, so the result
        // narrows with every argument given; the deleted flag is applied first, through isDeleted.
        Criterion filter = null;

        filter = isDeleted(filter,
                deleted);

        if (GeneralUtils.isNotNullOrEmpty(transactionId))
        {
            filter = and(filter,
                    Expression.eq("siteTransactionId",
                            transactionId));
        }

        // With both bounds, a transaction matches when its start or end falls in the window, when
        // it covers the whole window, or when either of its own bounds is null. For a window of
        // 1000 to 2000, a transaction from 500 to 1500 matches by its end and one from 500 to 2500
        // by covering. One from 1200 with no end matches by the null check. Transactions from 2100
        // to 3000 and from 500 to 900 match none. The date argument is ignored in this branch.
        if (start != null && end != null)
        {
            Criterion tds = Expression.between("transactionDateStart",
                    start,
                    end);
            Criterion tde = Expression.between("transactionDateEnd",
                    start,
                    end);
            Criterion td = Expression.or(tds,
                    tde);
            Criterion tdsStartInBetween = Expression.le("transactionDateStart",
                    start.intValue());
            Criterion tdeStartInBetween = Expression.ge("transactionDateEnd",
                    end.intValue());
            Criterion tdStartInBetween = Expression.and(tdsStartInBetween,
                    tdeStartInBetween);
            // A null start or end is read as open, so such a transaction overlaps any window asked
            // for.
            Criterion allTime = Expression.disjunction().
                    add(Expression.isNull("transactionDateStart")).add(Expression.isNull("transactionDateEnd"));
            td = Expression.or(td,
                    allTime);
            td = Expression.or(td,
                    tdStartInBetween);

            filter = and(filter,
                    td);
        }
        else if (date != null)
        {
            // Used only when start or end is missing. The date is unix seconds somewhere inside
            // the wanted day, and the day runs from 00:00:00 to 23:59:59 in the JVM's default time
            // zone, which Calendar.getInstance uses. A date at 14:30 gives that day's midnight and
            // its last second; the milliseconds kept from the input are dropped by the division by
            // 1000 below.
            Date temp = new Date(date * 1000L);
            Calendar tempCal = Calendar.getInstance();
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTime(temp);
            dayStart.set(Calendar.HOUR_OF_DAY,
                    0);
            dayStart.set(Calendar.MINUTE,
                    0);
            dayStart.set(Calendar.SECOND,
                    0);
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(temp);
            dayEnd.set(Calendar.HOUR_OF_DAY,
                    23);
            dayEnd.set(Calendar.MINUTE,
                    59);
            dayEnd.set(Calendar.SECOND,
                    59);
            // Both day bounds are compared in whole unix seconds as int, the same units as the
            // start and end of the other branch.
            int intDayStart = (int) (dayStart.getTime().getTime() / 1000L);
            int intDayEnd = (int) (dayEnd.getTime().getTime() / 1000L);
            Criterion tds = Expression.between("transactionDateStart",
                    intDayStart,
                    intDayEnd);
            Criterion tde = Expression.between("transactionDateEnd",
                    intDayStart,
                    intDayEnd);
            // Without spanDate, only transactions that start or end within the day match, so one
            // running from the day before to the day after is left out. There is no null clause
            // here, so a transaction with a null start matches only when its end falls in the day.
            Criterion td = Expression.or(tds,
                    tde);
            // spanDate also admits transactions that start at or before midnight and end at or
            // after the day's last second, that is, ones that cover the whole day.
            if (spanDate)
            {
                Criterion tdss = Expression.le("transactionDateStart",
                        intDayStart);
                Criterion tdes = Expression.ge("transactionDateEnd",
                        intDayEnd);
                Criterion tdands = Expression.and(tdss,
                        tdes);
                Criterion f = Expression.disjunction().add(td).add(tdands);
                filter = and(filter,
                        f);
            }
            else
            {
                filter = and(filter,
                        td);
            }
        }

        // The user and supervisor ids are compared with the transaction's own properties, while
        // the point id is matched through the sitePointId association's sitePointId.
        filter = eq(filter,
                userId,
                "userId");
        filter = eq(filter,
                supervisorId,
                "supervisorId");
        filter = eq(filter,
                pointId,
                "sitePointId.sitePointId");
        // isSuspended arrives as text. "true" or "false", in any letter case, adds a condition;
        // any other non-empty text adds none, so "yes" lists suspended and unsuspended
        // transactions alike.
        if (!GeneralUtils.isNullOrEmpty(isSuspended))
        {
            if (isSuspended.equalsIgnoreCase("true"))
            {
                filter = and(filter,
                        Expression.eq("isSuspended",
                                true));
            }
            else if (isSuspended.equalsIgnoreCase("false"))
            {
                filter = and(filter,
                        Expression.eq("isSuspended",
                                false));

            }

        }
        // The job card number is matched through the base like helper rather than by equality.
        if (!GeneralUtils.isNullOrEmpty(jobCardNo))
        {
            filter = like(filter,
                    jobCardNo,
                    "transactionJobCard");

        }

        return filter;
    }

    /**
     * The property reads the endpoint's schema asset through the alias "asset", which
     * getAllEndpoint creates only when this filter is passed as its filterAsset.
     */
    public Criterion buildFilterAsset(String name) {
        Criterion filter = null;
        filter = eq(filter, name, "asset.schasName");
        return filter;
    }

    /**
     * Uses the alias "point" for the site's point, which getAll creates for filterPoint and
     * getAllEndpoint creates for filterSite.
     */
    public Criterion buildFilterSite(String pointDesc) {
        Criterion filter = null;
        filter = like(filter, pointDesc, "point.pointDesc");
        return filter;
    }

    /**
     * Matches properties of GlamObjholder itself, so it fits the keyholder subquery of
     * getAllEndpoint; the first and last name conditions are ANDed when both apply.
     */
    public Criterion buildFilterKeyholder(String firstName, String lastName) {
        Criterion filter = null;

        filter = like(filter, firstName, "usrFirstname");
        filter = like(filter, lastName, "usrLastname");
        return filter;
    }

    /**
     * Applies to GlamSiteApAsset rows inside the access point subquery of getAllEndpoint, matching
     * the serial through like.
     */
    public Criterion buildFilterSiteApAsset(String assetSerial) {
        Criterion filter = null;
        filter = like(filter, assetSerial, "apAssetSerial");
        return filter;
    }

    /**
     * Uses the same "point" alias as buildFilterSite, but an empty description returns null, so
     * getAll then creates no aliases and adds no point condition.
     */
    public Criterion buildPointFilter(String pointDescription)
    {
        Criterion filter = null;

        if (!GeneralUtils.isNullOrEmpty(pointDescription))
        {
            filter = like(filter,
                    pointDescription,
                    "point.pointDesc");
        }

        return filter;
    }

    /**
     * Endpoint row counts of one transaction, filled by getEndpointScheduleCounts and read by
     * changeSuspension to decide whether every endpoint is suspended.
     */
    private final static class ScheduleCounter {

        private int totalCount;
        private int suspendCount;
        private boolean handled;

    }

    /**
     * Runs two count queries over the transaction's endpoint rows, the second limited to suspended
     * ones; deleted rows are counted too, since neither query checks isDeleted. With three rows,
     * two of them suspended, it returns 3 and 2. A null count leaves the field at zero.
     * changeSuspension flushes before calling it, so the database already holds the endpoint just
     * changed.
     */
    protected ScheduleCounter getEndpointScheduleCounts(Session s, GlamSiteTransaction glamSiteTransaction)
            throws HibernateException {

        ScheduleCounter counter = new ScheduleCounter();
        Number endpointCount = (Number) s.createCriteria(GlamSiteTransactionApAsset.class)
                .add(Expression.eq("glamSiteTransactionApAssetPK.siteTransactionId", glamSiteTransaction.getSiteTransactionId()))
                .setProjection(Projections.count("glamSiteTransactionApAssetPK.siteTransactionId")).uniqueResult();
        if (endpointCount != null) {
            counter.totalCount = endpointCount.intValue();
        }
        Number suspendCount = (Number) s.createCriteria(GlamSiteTransactionApAsset.class)
                .add(Expression.eq("glamSiteTransactionApAssetPK.siteTransactionId", glamSiteTransaction.getSiteTransactionId()))
                .add(Expression.eq("isSuspended", true))
                .setProjection(Projections.count("glamSiteTransactionApAssetPK.siteTransactionId")).uniqueResult();
        if (suspendCount != null) {
            counter.suspendCount = suspendCount.intValue();
        }

        return counter;
    }

    /**
     * Turns one schema operation into a LockOperation with one lock rule per rule whose asset has
     * a lock at this site. Rules of children with the same type are merged into this operation. A
     * child of another type becomes a child LockOperation through a recursive call, which queries
     * that child's own children. Returns null when the operation has no rules at all or when any
     * rule's asset has no lock at the site; callers then give the asset no operations.
     */
    public LockOperation buildOperation(Session s,
            GlamSite glamSite,
            GlamSchemaAsset schemaAsset,
            HashMap<String, GlamAccessPoint> locks,
            GlamSchemaOperationLogic glamOperation,
            HashSet<String> maintenanceAssets,
            boolean syncOperation)
    {
        boolean valid = true;
        LockOperation operation = new LockOperation();
        operation.setOperation(glamOperation.getOperationType());
        List<GlamSchemaAssetRule> logicRules = new ArrayList<>();
        if (glamOperation.getGlamSchemaAssetRuleCollection() != null)
        {
            logicRules.addAll(glamOperation.getGlamSchemaAssetRuleCollection());
        }
        //Grab children/further children with same operation type
        List<GlamSchemaOperationLogic> children = (List<GlamSchemaOperationLogic>) s.createCriteria(GlamSchemaOperationLogic.class).
                add(Expression.eq("parentOperation.operationId", glamOperation.getOperationId())).list();
        // Only this operation's direct children are queried; a same-type child adds its own rules,
        // but its children are not looked at here.
        if (children != null && !children.isEmpty())
        {
            for (GlamSchemaOperationLogic childOperation : children)
            {
                // A child without a rule collection is skipped whole, and no recursion happens for
                // it.
                if (childOperation.getGlamSchemaAssetRuleCollection() != null)
                {
                    if (GeneralUtils.equals(childOperation.getOperationType(), glamOperation.getOperationType()))
                    {
                        logicRules.addAll(childOperation.getGlamSchemaAssetRuleCollection());
                    }
                    else
                    {
                        //Build child operation too
                        LockOperation newChildOperation = buildOperation(s, glamSite, schemaAsset, locks, childOperation, maintenanceAssets, syncOperation);
                        // A child that comes back null is not attached, and the parent operation
                        // stays valid.
                        if (newChildOperation != null)
                        {
                            operation.setChild(newChildOperation);
                        }
                    }
                }
            }
        }
        if (!logicRules.isEmpty())
        {
            for (GlamSchemaAssetRule assetRule : logicRules)
            {
                LockRule lockRule = new LockRule();
                lockRule.setAssetId(assetRule.getAsset().getAssetId());
                lockRule.setRule(assetRule.getRuleState());
                // Looks up the record that links the rule's asset to a lock at this site;
                // uniqueResult expects at most one row per site and asset.
                GlamSiteApAsset siteApAsset = (GlamSiteApAsset) s.createCriteria(
                        GlamSiteApAsset.class).add(
                                Expression.and(
                                        Expression.eq("glamSite.sitePointId", glamSite.getSitePointId()),
                                        Expression.eq("glamSchemaAsset.assetId", assetRule.getAsset().getAssetId()))).
                        uniqueResult();
                if (siteApAsset != null && !GeneralUtils.isNullOrEmpty(siteApAsset.getAccessPointId()))
                {
                    // Outside sync mode, a rule against an asset-lock pair in maintenance is
                    // dropped without failing the operation. The pair counts as in maintenance
                    // when it is listed in maintenanceAssets or marked on its own row. Sync mode
                    // keeps every rule.
                    if (!syncOperation)
                    {
                        // The pair key is assetId-accessPointId, so asset 7 on lock AP1 gives
                        // "7-AP1"; normalSiteAccess and syncSiteAccess add entries in this same
                        // form.
                        String assetApId = assetRule.getAsset().getAssetId() + "-" + siteApAsset.getAccessPointId();
                        if (maintenanceAssets.contains(assetApId) || siteApAsset.getApMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE)
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("This asset-lock " + siteApAsset.getApAssetSerial() + " combination is in 'MAINTENANCE' mode. Ignoring rules against it: " + assetRule.getAsset().getSchasName());
                            }

                            continue;
                        }
                    }
                    lockRule.setApId(siteApAsset.getAccessPointId());
                    GlamAccessPoint ap = null;
                    // locks caches access points by id for the whole caller. The first lookup
                    // stores whatever it loads, and later rules and assets reuse it without a
                    // query.
                    if (!locks.containsKey(siteApAsset.getAccessPointId()))
                    {
                        ap = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).
                                add(Expression.eq("accessPointId", siteApAsset.getAccessPointId())).
                                uniqueResult();
                        locks.put(siteApAsset.getAccessPointId(), ap);
                    }
                    else
                    {
                        ap = locks.get(siteApAsset.getAccessPointId());
                    }
                    lockRule.setRfId(ap.getAccessPointRfId());
                    lockRule.setDescription(ap.getAccessPointDescription());
                    // Sync operations ask for every lock to be OPEN; otherwise each rule carries
                    // the lock's current status from its access point record.
                    if (syncOperation)
                    {
                        lockRule.setState(Lock.eLockState.OPEN);
                    }
                    else
                    {
                        lockRule.setState(ap.getAccessPointStatus());
                    }
                    operation.getRules().add(lockRule);
                }
                else
                {
                    // A rule whose asset has no lock at this site invalidates the whole operation;
                    // the loop stops, so later rules are not examined.
                    logger.warn("No access point defined for asset. [" + assetRule.getAsset().getAssetId() + "]");
                    valid = false;
                    break;
                }
            }
            if (!valid)
            {
                return null;
            }
            else
            {
                return operation;
            }
        }
        else
        {
            logger.error("No operation logic defined for this asset! "
                    + schemaAsset.toString());
            return null;
        }
    }

    /**
     * Decides in order. ignoreSiteDistance gives true, and a site whose location check is skipped
     * gives true. A point or key without a location gives false. Otherwise the Haversine distance
     * between key and point is compared with the point's radius. With a radius of 100, a key 80 or
     * 100 away is in range and one 120 away is not, because only a distance strictly greater than
     * the radius fails.
     */
    protected boolean keyInSiteRange(GlamSite glamSite,
            GlamAccessObjectKey glamKey) {
        boolean inRange = false;
        if (!ignoreSiteDistance) {
            GlamPoint glamPoint = glamSite.getGlamPoint();
            // A location check is skipped only when sites without a location are allowed and this
            // point does not require one. In that case the key is treated as in range.
            if (!allowSiteNoLocation || glamPoint.isLocationRequired()) { //Location check is required

                if (glamPoint.getPointLocation() == null) {
                    //Invalid site coordinates
                    logger.warn("Site : " + glamPoint.getPointDesc() + " has invalid coordinates.");
                    return inRange;
                } else {
                    if (glamKey.getKeyLocation() == null) {
                        //Key has no known location
                        logger.warn("Key: " + glamKey.toString() + " last location not known. Cannot send site transaction!");
                        return inRange;
                    } else {
                        // Passes the key and point Y coordinates first, then their X coordinates;
                        // the result is logged and compared in metres.
                        double tDist = DistanceCalc.CalcHaversine(glamKey.getKeyLocation().getY(), glamPoint.getPointLocation().getY(),
                                glamKey.getKeyLocation().getX(), glamPoint.getPointLocation().getX());
                        if (logger.isInfoEnabled()) {
                            StringBuilder keyInfo = new StringBuilder();
                            keyInfo.append("0x");
                            // The serial is logged in hex, so 255 reads 0xff, followed by the key
                            // box number; the string is built only when info logging is on.
                            keyInfo.append(Integer.toHexString(glamKey.getAccessObjSerialNo().intValue()));
                            keyInfo.append("/");
                            keyInfo.append(glamKey.getKeyBoxNo());
                            logger.info("Key " + keyInfo.toString() + " distance to site is " + tDist + " (m).");
                        }

                        // The radius is read as a float; a distance exactly equal to it still
                        // counts as in range.
                        if (tDist > glamPoint.getPointRadius().floatValue()) {
                            if (logger.isInfoEnabled()) {
                                StringBuilder pointInfo = new StringBuilder();
                                pointInfo.append(glamPoint.getPointId());
                                pointInfo.append("/");
                                pointInfo.append(glamPoint.getPointDesc());
                                logger.info("Key out of range to site: " + pointInfo.toString() + ". Further than " + glamPoint.getPointRadius() + " (m).");
                            }
                            return inRange;
                        } else {
                            inRange = true;
                        }
                    }
                }
            } else {
                logger.warn("Site does not require location to be set.");
                inRange = true;
            }
        } else {
            inRange = true;
        }
        return inRange;
    }

    /**
     * Sets the lock details captured about the asset about to be part of the
     * site transaction.
     *
     * @param s The session object
     * @param assetLogic The asset capturing the details.
     * @param schemaAsset The schema asset referenced by the asset logic
     * @param assetMainAp The access point against which to capture details.
     * @param locks The cached locks from previous calls
     * @throws HibernateException
     */
    protected void populateLockDetails(Session s,
            AssetLogic assetLogic,
            GlamSchemaAsset schemaAsset,
            GlamSiteApAsset assetMainAp,
            HashMap<String, GlamAccessPoint> locks) throws HibernateException
    {
        // Copies the lock's id, RF id, serial and description onto the asset logic. It uses the
        // same locks cache as buildOperation, so each access point is loaded once per caller.
        assetLogic.setApId(assetMainAp.getAccessPointId());
        GlamAccessPoint ap = null;
        if (!locks.containsKey(assetMainAp.getAccessPointId()))
        {
            ap = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).
                    add(Expression.eq("accessPointId", assetMainAp.getAccessPointId())).
                    uniqueResult();
            locks.put(assetMainAp.getAccessPointId(), ap);
        }
        else
        {
            ap = locks.get(assetMainAp.getAccessPointId());
        }
        assetLogic.setRfId(ap.getAccessPointRfId());
        assetLogic.setSerialNo(ap.getAccessPointSerialNo());
        assetLogic.setDescription(ap.getAccessPointDescription());
        // An INHERIT entry type takes the schema asset's own type; SINGLE stays SINGLE, and any
        // other value becomes MULTIPLE.
        if (assetMainAp.getApEntryType() == ICommonEnums.eApEntryType.INHERIT)
        {
            assetLogic.setEntryType(schemaAsset.getAssetEntryType());
        }
        else
        {
            switch (assetMainAp.getApEntryType())
            {
                case SINGLE:
                    assetLogic.setEntryType(ICommonEnums.eEntryType.SINGLE);
                    break;
                default:
                    assetLogic.setEntryType(ICommonEnums.eEntryType.MULTIPLE);
            }
        }
        // If this is the one door type asset then it should have asset group and is the exit door then set IsExitLock true
        if(schemaAsset.getAssetType() == SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL){
            // A group without an exit asset configured is not treated as an exit door.
            if(schemaAsset.getAssetGroup() !=null  && schemaAsset.getAssetGroup().getAssetExit() != null && Objects.equals(schemaAsset.getAssetId(), schemaAsset.getAssetGroup().getAssetExit().getAssetId())){
                if (logger.isDebugEnabled())
                {
                    logger.debug("This is an exit door.");
                }
                // Only the exit door of a dual safe door group is flagged, and it carries the
                // minimum allowed time of the site this lock record belongs to.
                assetLogic.setIsExitLock(true);
                assetLogic.setMinTime(assetMainAp.getGlamSite().getSiteMinAllowedTime());
            }
        }
    }

    /**
     * Collects the asset logic for one site transaction. success starts true, and the builders set
     * it false when the schema has no assets or an asset has no lock, keeping the logic built
     * before the failure. As an inner class, each instance belongs to a DaoSiteTransaction.
     */
    public class ScheduleCreationResult
    {

        private List<AssetLogic> assetLogicList = new ArrayList<>();
        private boolean success = true;

        public ScheduleCreationResult()
        {
        }

        public List<AssetLogic> getAssetLogicList()
        {
            return assetLogicList;
        }

        public void setAssetLogicList(List<AssetLogic> assetLogicList) {
            this.assetLogicList = assetLogicList;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public void setSuccess(boolean success)
        {
            this.success = success;
        }

    }

    /**
     * How the fingerprints of keyholders are read when schedules are handed out: the key their
     * templates are encrypted with, and at most how many are sent per keyholder.
     */
    public static class FingerprintOptions
    {

        private final String encryptionKey;
        /**
         * A null maximum means findSchedules reads and sends no fingerprints at all, even when an
         * encryption key is set.
         */
        private final Integer maxFingerprints;

        public FingerprintOptions(String encryptionKey, Integer maxFingerprints)
        {
            this.encryptionKey = encryptionKey;
            this.maxFingerprints = maxFingerprints;
        }

        public String getEncryptionKey()
        {
            return encryptionKey;
        }

        public Integer getMaxFingerprints()
        {
            return maxFingerprints;
        }

    }

    /**
     * Builds the asset logic a key needs for one transaction at a site, walking the site's schema
     * assets in collection order and skipping pre-locks. A transaction without endpoint rows
     * grants only doors and gates. One with endpoints grants doors and gates as the way in, plus
     * each other asset that an unsuspended endpoint row names. For a schema of a door and safes A
     * and B, with A unsuspended and B suspended, it returns the door and A.
     */
    public ScheduleCreationResult normalSiteAccess(Session s,
            GlamSiteTransaction siteTransaction,
            GlamSite glamSite,
            HashMap<String, GlamAccessPoint> locks,
            HashSet<String> maintenanceAssets) throws HibernateException {
        ScheduleCreationResult result = new ScheduleCreationResult();

        boolean onlyAccessToSite = true;

        // Any endpoint row, deleted or suspended ones included, switches the transaction away from
        // site-only access.
        if (!GeneralUtils.isNullOrEmpty((Collection) siteTransaction.getGlamSiteTransactionApAssetCollection())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Site allows access to other assets.");
            }
            onlyAccessToSite = false;
        }

        GlamSiteApAsset assetMainAp = null;
        GlamSchema glamSchema = glamSite.getSchema();
        if (glamSchema.getGlamSchemaAssetCollection() != null && !glamSchema.getGlamSchemaAssetCollection().isEmpty()) {
            for (GlamSchemaAsset schemaAsset : glamSchema.getGlamSchemaAssetCollection()) {
                if (schemaAsset.getAssetType() == SchemaAssetBase.eAssetType.PRE_LOCK) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Pre-lock does not require a site tranasction.");
                    }
                    continue;
                }
                //Only add site if there are no other assets
                if (onlyAccessToSite) {
                    if (schemaAsset.getAssetType() != SchemaAssetBase.eAssetType.SAFE_DOOR_GATE
                            && schemaAsset.getAssetType() != SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Only access to site requested...skipping over anything other than door.");
                        }
                        continue;
                    }
                } else {
                    if (schemaAsset.getAssetType() != SchemaAssetBase.eAssetType.SAFE_DOOR_GATE
                            && schemaAsset.getAssetType() != SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL) {
                        //Check that this asset was requested for 
                        boolean allowAsset = false;
                        for (GlamSiteTransactionApAsset siteTransApAsset : siteTransaction.getGlamSiteTransactionApAssetCollection()) {
                            if (schemaAsset.getAssetId().equals(siteTransApAsset.getGlamSiteTransactionApAssetPK().getAssetId())) {
                                // An endpoint row whose suspension flag is null counts as not
                                // granting the asset, just like a suspended one.
                                if (siteTransApAsset.getIsSuspended() != null && !siteTransApAsset.getIsSuspended()) {
                                    allowAsset = true;
                                    break;
                                }
                            }
                        }
                        if (!allowAsset) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This asset was not part of the access request: " + schemaAsset.getSchasName());
                            }
                            continue;
                        }

                    } else if (logger.isDebugEnabled()) {
                        logger.debug("Other assets need access through a door/gate, allowing it.");
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Asset id: " + schemaAsset.getAssetId());
                }

                AssetLogic assetLogic = new AssetLogic();
                // Looks up the record linking the asset to a lock at this site. Without it, or
                // without a lock id, the whole build stops with success false.
                assetMainAp = (GlamSiteApAsset) s.createCriteria(
                        GlamSiteApAsset.class).add(
                                Expression.and(
                                        Expression.eq("glamSite.sitePointId", glamSite.getSitePointId()),
                                        Expression.eq("glamSchemaAsset.assetId", schemaAsset.getAssetId()))).
                        uniqueResult();
                if (assetMainAp != null && !GeneralUtils.isNullOrEmpty(assetMainAp.getAccessPointId())) {
                    //Copy over operational details
                    populateLockDetails(s,
                            assetLogic,
                            schemaAsset,
                            assetMainAp,
                            locks);

                    //Check if site is in MAINTENANCE mode. Only need site id.
                    if (glamSite.getSiteMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Site is in MAINTENANCE mode.");
                        }
                        assetLogic.setOperations(null);
                        assetLogic.setAssetId(schemaAsset.getAssetId());
                        result.getAssetLogicList().add(assetLogic);
                        continue;
                    }

                    //Check if this asset-access point combination is in maintenance
                    if (assetMainAp.getApMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This asset is in 'MAINTENANCE' mode, need to ignore its rules.");
                        }
                        //add asset-lock combo to list
                        String assetApId = schemaAsset.getAssetId() + "-" + assetMainAp.getAccessPointId();
                        maintenanceAssets.add(assetApId);

                        assetLogic.setOperations(null);
                        assetLogic.setAssetId(schemaAsset.getAssetId());
                        result.getAssetLogicList().add(assetLogic);
                        continue;
                    }
                    //Generate lock logic, if any
                    Conjunction con = Expression.conjunction();
                    con.add(Expression.eq("asset.assetId", schemaAsset.getAssetId()));
                    con.add(Expression.isNull("parentOperation"));
                    con.add(Expression.eq("isDeleted", false));
                    List<GlamSchemaOperationLogic> parentOperations = (List<GlamSchemaOperationLogic>) s.createCriteria(
                            GlamSchemaOperationLogic.class).add(con).setMaxResults(1).addOrder(Order.desc("lastChangedOn")).
                            list();
                    if (parentOperations != null && !parentOperations.isEmpty()) {
                        GlamSchemaOperationLogic parentOperation = parentOperations.get(0);
                        LockOperation operation = buildOperation(s, glamSite, schemaAsset, locks, parentOperation, maintenanceAssets, false);
                        if (operation == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("In effect this will become a normal schedule.");
                            }
                            assetLogic.setOperations(null);
                        } else {
                            operation.setOperation(parentOperation.getOperationType());
                            //Since this is only one operation, it should include a sequence of locking rules
                            assetLogic.setOperations(operation);
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("In effect this will become a normal schedule.");
                        }
                        assetLogic.setOperations(null);
                    }
                    assetLogic.setAssetId(schemaAsset.getAssetId());
                    result.getAssetLogicList().add(assetLogic);
                } else {
                    logger.error("Could not find lock defined against asset. [" + schemaAsset.getAssetId() + "]");
                    result.setSuccess(false);
                    break;
                }
            }
        } else {
            logger.warn("No assets defined for schema! "
                    + glamSchema.toString());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Builds asset logic for synchronising a site. Every schema asset is included, pre-locks too,
     * with no endpoint or maintenance-mode checks. Doors and gates get their newest operation with
     * every rule set OPEN. Any other asset is added to maintenanceAssets and gets an OPEN rule for
     * each rule of a safe door group's exit operation that targets it.
     */
    protected ScheduleCreationResult syncSiteAccess(Session s,
            GlamSiteTransaction siteTransaction,
            GlamSite glamSite,
            HashMap<String, GlamAccessPoint> locks,
            HashSet<String> maintenanceAssets) throws HibernateException {
        ScheduleCreationResult result = new ScheduleCreationResult();
        GlamSiteApAsset assetMainAp = null;
        GlamSchema glamSchema = glamSite.getSchema();
        if (glamSchema.getGlamSchemaAssetCollection() != null && !glamSchema.getGlamSchemaAssetCollection().isEmpty()) {
            for (GlamSchemaAsset schemaAsset : glamSchema.getGlamSchemaAssetCollection()) {
                logger.warn("==========" + schemaAsset.getAssetId());
                AssetLogic assetLogic = new AssetLogic();
                assetMainAp = (GlamSiteApAsset) s.createCriteria(
                        GlamSiteApAsset.class).add(
                                Expression.and(
                                        Expression.eq("glamSite.sitePointId", glamSite.getSitePointId()),
                                        Expression.eq("glamSchemaAsset.assetId", schemaAsset.getAssetId()))).
                        uniqueResult();
                if (assetMainAp != null && !GeneralUtils.isNullOrEmpty(assetMainAp.getAccessPointId())) {
                    //Copy over operational details
                    populateLockDetails(s,
                            assetLogic,
                            schemaAsset,
                            assetMainAp,
                            locks);
                    assetLogic.setOperations(null);
                    //For safe door/gate SYNC, build the operation with all locks open
                    if (schemaAsset.getAssetType() == SchemaAssetBase.eAssetType.SAFE_DOOR_GATE
                            || schemaAsset.getAssetType() == SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL) {
                        // Chooses the newest top-level operation that is not deleted, as
                        // normalSiteAccess does, but builds it in sync mode.
                        Conjunction con = Expression.conjunction();
                        con.add(Expression.eq("asset.assetId", schemaAsset.getAssetId()));
                        con.add(Expression.isNull("parentOperation"));
                        con.add(Expression.eq("isDeleted", false));
                        List<GlamSchemaOperationLogic> parentOperations = (List<GlamSchemaOperationLogic>) s.createCriteria(
                                GlamSchemaOperationLogic.class).add(con).setMaxResults(1).addOrder(Order.desc("lastChangedOn")).
                                list();
                        if (parentOperations != null && !parentOperations.isEmpty()) {
                            GlamSchemaOperationLogic parentOperation = parentOperations.get(0);
                            LockOperation operation = buildOperation(s, glamSite, schemaAsset, locks, parentOperation, maintenanceAssets, true);
                            if (operation == null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("In effect this will become a normal schedule.");
                                }
                                assetLogic.setOperations(null);
                            } else {
                                operation.setOperation(parentOperation.getOperationType());
                                //Since this is only one operation, it should include a sequence of locking rules
                                assetLogic.setOperations(operation);
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("In effect this will become a normal schedule.");
                            }
                            assetLogic.setOperations(null);
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This asset is in 'MAINTENANCE' mode, need to ignore its rules.");
                        }
                        //add asset-lock combo to list
                        String assetApId = schemaAsset.getAssetId() + "-" + assetMainAp.getAccessPointId();
                        maintenanceAssets.add(assetApId);

                        //Check if any door/gate is requesting this to open upon sync

                        List<GlamSchemaAssetRule> assetRules = s.createCriteria(GlamSchemaAssetRule.class).add(Expression.eq("asset.assetId", schemaAsset.getAssetId())).list();
                        // assetRules holds every rule, of any operation, that names this asset;
                        // only those whose operation belongs to the exit asset of a SAFE_DOOR
                        // group are turned into OPEN rules below.
                        if (assetRules != null && !assetRules.isEmpty()) {
                            for (GlamSchemaAssetRule assetRule : assetRules) {
                                GlamSchemaAssetGroup assetGroup = assetRule.getOperation().getAsset().getAssetGroup();
                                if (assetGroup == null) {
                                    continue;
                                }
                                if (assetGroup.getGroupType() != AssetGroupBase.eGroupType.SAFE_DOOR) {
                                    continue;
                                }

                                GlamSchemaAsset exitAsset = assetGroup.getAssetExit();
                                if (exitAsset == null) {
                                    continue;
                                }
                                if (exitAsset.equals(assetRule.getOperation().getAsset())) {
                                    LockOperation lockOperation = null;
                                    // All such rules of this asset gather in one LockOperation,
                                    // whose type is taken from the last matching rule's operation.
                                    if (assetLogic.getOperations() == null) {
                                        lockOperation = new LockOperation();
                                    } else {
                                        lockOperation = assetLogic.getOperations();
                                    }
                                    lockOperation.setOperation(assetRule.getOperation().getOperationType());
                                    LockRule lockRule = new LockRule();
                                    // The rule names the exit asset and this asset's lock id,
                                    // while its RF id and description are read from the exit
                                    // asset's lock through the same locks cache.
                                    lockRule.setAssetId(assetGroup.getAssetExit().getAssetId());
                                    lockRule.setRule(assetRule.getRuleState());
                                    lockRule.setApId(assetMainAp.getAccessPointId());
                                    // The exit asset's row is read into its own variable, so
                                    // assetMainAp keeps this asset's access point. A missing row
                                    // throws at the next line.
                                    GlamSiteApAsset exitAp = (GlamSiteApAsset) s.createCriteria(
                                            GlamSiteApAsset.class).add(
                                                    Expression.and(
                                                            Expression.eq("glamSite.sitePointId", glamSite.getSitePointId()),
                                                            Expression.eq("glamSchemaAsset.assetId", exitAsset.getAssetId()))).
                                            uniqueResult();
                                    GlamAccessPoint ap = null;
                                    if (!locks.containsKey(exitAp.getAccessPointId())) {
                                        ap = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).
                                                add(Expression.eq("accessPointId", exitAp.getAccessPointId())).
                                                uniqueResult();
                                        locks.put(exitAp.getAccessPointId(), ap);
                                    } else {
                                        ap = locks.get(exitAp.getAccessPointId());
                                    }
                                    lockRule.setRfId(ap.getAccessPointRfId());
                                    lockRule.setDescription(ap.getAccessPointDescription());
                                    lockRule.setState(Lock.eLockState.OPEN);
                                    lockOperation.getRules().add(lockRule);
                                    assetLogic.setOperations(lockOperation);
                                }
                            }
                        }
                    }
                    assetLogic.setAssetId(schemaAsset.getAssetId());
                    result.getAssetLogicList().add(assetLogic);
                } else {
                    logger.error("Could not find lock defined against asset. [" + schemaAsset.getAssetId() + "]");
                    result.setSuccess(false);
                    break;
                }
            }
        } else {
            logger.warn("No assets defined for schema! "
                    + glamSchema.toString());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Saves one schedule log row per asset logic of the schedule. Each row holds the schedule's
     * start and end, the keyholder, key and lock ids, and type SITE. Nothing is written when the
     * schedule has no asset logic. Rows go into the caller's session and are stored with its
     * commit.
     */
    public void logUserScheduleLog(Session s, SiteTransactionDetails siteTrans, String ohId, String aoId, String transactionId) {
        if (siteTrans.getAssetRules() != null) {
            Integer start = siteTrans.getTransaction().getStart();
            Integer end = siteTrans.getTransaction().getEnd();
            for (AssetLogic assetLogic : siteTrans.getAssetRules()) {
                GlamUserScheduleLog scheduleLog = new GlamUserScheduleLog();
                scheduleLog.setStart(start);
                scheduleLog.setEnd(end);
                scheduleLog.setOhId(ohId);
                scheduleLog.setAoId(aoId);
                scheduleLog.setApId(assetLogic.getApId());
                scheduleLog.setTransactionId(transactionId);
                scheduleLog.setTransactionType("SITE");
                s.save(scheduleLog);
            }
        }
    }

    /**
     * Notification id of the not-in-scheduled-area event; like the other event ids here, it is
     * looked up and created with a fixed text on first use.
     */
    private static final int KEYHOLDER_NOT_IN_SCHED_AREA = 50;

    /**
     * Logs the key's last location, with no point id, at the time the caller passes in.
     * findSchedules calls it just before throwing OutOfRange, which is why its caller commits on
     * that exception.
     */
    private void logUserNotInScheduleArea(Session s, GlamAccessObjectKey glamKey, String ohId, int timeSeconds) {
        GlamNotification glamNotify = (GlamNotification) s.createCriteria(GlamNotification.class).add(Expression.eq("notificationId", KEYHOLDER_NOT_IN_SCHED_AREA)).uniqueResult();
        if (glamNotify == null) {
            glamNotify = addEventMessage(s, KEYHOLDER_NOT_IN_SCHED_AREA, "Keyholder not in a scheduled area");
        }
        //Generate entry into log
        GlamAccessPointLog apLog = new GlamAccessPointLog(generateGUID());
        apLog.setKeyholderId(ohId);
        apLog.setAccessObjectId(glamKey.getAccessObjectId());
        apLog.setKeyLogTime(timeSeconds);
        apLog.setLogNotificationId(glamNotify);
        apLog.setApLogLocation(glamKey.getKeyLocation());
        s.save(apLog);
    }

    /**
     * Notification id logged when no stored fingerprint matches.
     */
    private static final int FINGERPRINT_MISMATCH = 51;

    /**
     * Logs the mismatch at the current time with the key's id and last location, adding the
     * keyholder id only when the holder is known.
     */
    private void logFingerprintMismatch(Session s, GlamAccessObjectKey glamKey, GlamObjholder glamObjHolder) {
        if (glamKey == null) {
            //Cannot log if there is no key
            return;
        }
        GlamNotification glamNotify = (GlamNotification) s.createCriteria(GlamNotification.class).add(Expression.eq("notificationId", FINGERPRINT_MISMATCH)).uniqueResult();
        if (glamNotify == null) {
            glamNotify = addEventMessage(s, FINGERPRINT_MISMATCH, "No fingerprint match found");
        }
        //Generate entry into log
        GlamAccessPointLog apLog = new GlamAccessPointLog(generateGUID());
        if (glamObjHolder != null) {
            apLog.setKeyholderId(glamObjHolder.getUsrId());
        }
        apLog.setAccessObjectId(glamKey.getAccessObjectId());
        apLog.setKeyLogTime((int) (System.currentTimeMillis() / 1000L));
        apLog.setLogNotificationId(glamNotify);
        apLog.setApLogLocation(glamKey.getKeyLocation());
        s.save(apLog);
    }

    /**
     * Notification id of a keyholder's arrival at a site.
     */
    private static final int KEYHOLDER_AT_SITE = 60;

    /**
     * Logs and publishes the keyholder's arrival at a site, placed at the site point's location
     * rather than the key's, with the key's serial number and the transaction id. A missing
     * notification is created inline, with the same effect as addEventMessage. The message is
     * published before the row is saved.
     */
    private void logUserAtSite(Session s, String userId, GlamAccessObjectKey glamKey, long timeSeconds, GlamSite glamSite, GlamSiteTransaction siteTransaction) throws HibernateException {
        GlamNotification glamNotify = (GlamNotification) s.createCriteria(GlamNotification.class).
                add(Expression.eq("notificationId", KEYHOLDER_AT_SITE)).
                uniqueResult();
        if (glamNotify == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not find 'Keyholder at site' notification...creating it!");
            }
            glamNotify = new GlamNotification(KEYHOLDER_AT_SITE);
            glamNotify.setNotificationDesc("Keyholder at site.");
            //Create notification
            s.save(glamNotify);
        }

        GlamAccessPointLog apLog = new GlamAccessPointLog(generateGUID());
        apLog.setKeyholderId(userId);
        apLog.setAccessObjectId(glamKey.getAccessObjectId());
        apLog.setAccessObjectSerialNo(glamKey.getAccessObjSerialNo());
        apLog.setPointId(glamSite.getSitePointId());
        apLog.setKeyLogTime((int) timeSeconds);
        apLog.setLogNotificationId(glamNotify);
        apLog.setApLogLocation(glamSite.getGlamPoint().getPointLocation());
        apLog.setTransactionId(siteTransaction.getSiteTransactionId());
        if (messageService != null) {
            messageService.
                    publish(new IMessageService.GlamEventMessage(apLog));
        }
        s.save(apLog);
    }

    /**
     * Create basic event log information for this site transaction.
     */
    protected GlamAccessPointLog populateEventLog(GlamSite glamSite, GlamSiteTransaction siteTransaction, GlamNotification glamNotify,
            String keyholderId, String accessObjectId, long timeSeconds) {
        // The log is only built here, not saved; the caller saves and publishes it. timeSeconds is
        // narrowed to int.
        GlamAccessPointLog apLog = new GlamAccessPointLog(generateGUID());
        apLog.setKeyholderId(keyholderId);
        apLog.setAccessObjectId(accessObjectId);
        //No key serial number is set here
        apLog.setPointId(glamSite.getSitePointId());
        apLog.setKeyLogTime((int) timeSeconds);
        apLog.setLogNotificationId(glamNotify);
        apLog.setApLogLocation(glamSite.getGlamPoint().getPointLocation());
        apLog.setTransactionId(siteTransaction.getSiteTransactionId());
        return apLog;
    }

    /**
     * Add an event/notification message to the database.
     */
    protected GlamNotification addEventMessage(Session s, int notificationId, String message) throws HibernateException {
        // Called only after a lookup found no notification with this id, which is why the debug
        // text says so; the new notification is saved in the given session and returned for
        // immediate use.
        GlamNotification glamNotify = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Could not find '" + message + "' notification...creating it!");
        }
        glamNotify = new GlamNotification(notificationId);
        glamNotify.setNotificationDesc(message);
        //Create notification
        s.save(glamNotify);
        return glamNotify;
    }

    /**
     * Notification ids of the site events that handleSiteNotification records.
     */
    private static final int KEYHOLDER_ALREADY_AT_SITE = 61;
    private static final int SITE_SCHEMA_NOT_VALIDATED = 63;
    private static final int SITE_NOT_VALIDATED = 64;

    /**
     * Records one site event in a session and transaction of its own, so the log is committed
     * whatever later happens in the caller's session. An id other than the three handled leaves
     * the notification null and writes nothing. A HibernateException is rolled back and logged,
     * not rethrown, so callers carry on. The session is flushed and closed in either case.
     */
    private void handleSiteNotification(long timeSeconds,
            GlamSite glamSite,
            GlamSiteTransaction siteTransaction,
            int notificationId,
            String keyholderId,
            String keyId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamNotification glamNotify = null;
            switch (notificationId) {
                case KEYHOLDER_ALREADY_AT_SITE:
                    glamNotify = (GlamNotification) s.createCriteria(GlamNotification.class).
                            add(Expression.eq("notificationId", KEYHOLDER_ALREADY_AT_SITE)).
                            uniqueResult();
                    if (glamNotify == null) {
                        glamNotify = addEventMessage(s, KEYHOLDER_ALREADY_AT_SITE, "Another keyholder already at this site.");
                    }
                    break;
                case SITE_SCHEMA_NOT_VALIDATED:
                    glamNotify = (GlamNotification) s.createCriteria(GlamNotification.class).
                            add(Expression.eq("notificationId", SITE_SCHEMA_NOT_VALIDATED)).
                            uniqueResult();
                    if (glamNotify == null) {
                        glamNotify = addEventMessage(s, SITE_SCHEMA_NOT_VALIDATED, "Keyholder at site - Schema not validated.");
                    }
                    break;
                case SITE_NOT_VALIDATED:
                    glamNotify = (GlamNotification) s.createCriteria(GlamNotification.class).
                            add(Expression.eq("notificationId", SITE_NOT_VALIDATED)).
                            uniqueResult();
                    if (glamNotify == null) {
                        glamNotify = addEventMessage(s, SITE_NOT_VALIDATED, "Keyholder at site - Site not validated.");
                    }
                    break;
            }
            if (glamNotify != null) {
                GlamAccessPointLog apLog = populateEventLog(glamSite,
                        siteTransaction,
                        glamNotify,
                        keyholderId, keyId, timeSeconds);
                s.save(apLog);
                if (messageService != null) {
                    messageService.
                            publish(new IMessageService.GlamEventMessage(apLog));
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.info("anotherUserAtSite: " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            return;
        } finally {
            if (s != null) {
                s.flush();
                s.close();
            }
        }
    }

    /**
     * Logs the occupant already at the site, with the keyholder and key taken from the site's
     * in-use fields, rather than the keyholder who asked.
     */
    private void anotherUserAtSite(long timeSeconds,
            GlamSite glamSite,
            GlamSiteTransaction siteTransaction) throws HibernateException {
        handleSiteNotification(timeSeconds,
                glamSite,
                siteTransaction,
                KEYHOLDER_ALREADY_AT_SITE,
                glamSite.getSiteInUseBy(),
                glamSite.getSiteInUseByAoId());
    }

    /**
     * Records that a keyholder reached a site whose schema is not validated, in a transaction of
     * its own.
     */
    public void schemaNotValidated(long timeSeconds, GlamSite glamSite,
            GlamSiteTransaction siteTransaction,
            String keyholderId,
            String keyId) throws HibernateException {
        handleSiteNotification(timeSeconds,
                glamSite,
                siteTransaction,
                SITE_SCHEMA_NOT_VALIDATED,
                keyholderId,
                keyId);
    }

    /**
     * Does the same for a site that is itself not validated; findSchedules checks the site before
     * its schema, so an invalid site logs only this event.
     */
    public void siteNotValidated(long timeSeconds,
            GlamSite glamSite,
            GlamSiteTransaction siteTransaction,
            String keyholderId,
            String keyId) throws HibernateException {
        handleSiteNotification(timeSeconds,
                glamSite,
                siteTransaction,
                SITE_NOT_VALIDATED,
                keyholderId,
                keyId);
    }

    // ---------------------------------------------------------------------------------------
    // Server side: listing, creation, suspension and hand-out of site transactions. These are
    // the members the /sitetransaction resource, the logic workflows and the bulk upload
    // handlers call; the methods above are shared with the glam_and daemon.
    // ---------------------------------------------------------------------------------------

    /**
     * When set, a lock is handed to one key at a time: a key's schedules leave out locks that
     * another key holds (an unexpired glam_lock_in_use row), and the locks handed out are recorded
     * against the key until the schedule ends or the key departs.
     */
    private Boolean limitSingleLockAccess = false;
    /**
     * Fingerprints sent with the schedules of a keyholder; none are sent when unset.
     */
    private FingerprintOptions fingerprintOptions;

    /**
     * A null value is accepted and read as false by singleLockAccess.
     */
    public void setLimitSingleLockAccess(Boolean limitSingleLockAccess) {
        this.limitSingleLockAccess = limitSingleLockAccess;
    }

    public void setFingerprintOptions(FingerprintOptions fingerprintOptions) {
        this.fingerprintOptions = fingerprintOptions;
    }

    /**
     * Null-safe read of limitSingleLockAccess, so an unset Boolean means locks are shared between
     * keys.
     */
    private boolean singleLockAccess() {
        return limitSingleLockAccess != null && limitSingleLockAccess;
    }

    /**
     * Filter on the generic reason of the transaction: its id, and/or (part of) its text, which
     * reads the reason through the alias "reason"; the requests' filter, as a transaction names
     * its reason the same way.
     */
    public Criterion buildFilterReason(String reasonId, String reasonText) {
        // A fresh request DAO is made per call and only its filter builder is used, so none of
        // this instance's state affects the result.
        return new DaoSiteTransactionRequest().buildFilterReason(reasonId, reasonText);
    }

    /**
     * The transactions matching the filters, one entry per transaction, with keyholder, site,
     * reason and the transaction's endpoints. filterPoint reads the site's point as "point".
     */
    public CenterResult<SiteTransaction> getAll(int limit, int offset, String order, Criterion filter,
            Criterion filterPoint) {
        // Errors are logged, not thrown: a failing query returns the result as CenterResult starts
        // it. Only reads happen here, so no transaction is opened, and the session is cleared
        // before closing.
        CenterResult<SiteTransaction> result = new CenterResult<>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter, filterPoint);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve site transactions. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    public CenterResult<SiteTransaction> getAll(Session s, int limit, int offset, String order, Criterion filter,
            Criterion filterPoint) throws HibernateException {
        CenterResult<SiteTransaction> result = new CenterResult<>();
        Criteria crit = s.createCriteria(GlamSiteTransaction.class);
        // The aliases "site" and "point" exist only when a point filter is given, so filter itself
        // must not use them.
        if (filterPoint != null) {
            crit.createAlias("sitePointId", "site");
            crit.createAlias("site.glamPoint", "point");
            crit.add(filterPoint);
        }
        if (filter != null) {
            crit.add(filter);
        }
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "transactionDateStart";

        // The row count is taken first, over all matches and ignoring paging. The projection is
        // then removed and ROOT_ENTITY restored, because setting a projection also switches
        // Criteria to return projected values.
        Number num = (Number) crit.setProjection(Projections.rowCount()).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.ROOT_ENTITY);
            // Rows are sorted ascending and then paged, so limit 20 with offset 40 returns matches
            // 41 to 60 of that order.
            List<GlamSiteTransaction> siteTransactions = crit.addOrder(Order.asc(hibOrder))
                    .setMaxResults(limit).setFirstResult(offset).list();
            ConverterKeyholder convHolder = new ConverterKeyholder();
            for (GlamSiteTransaction siteTransaction : siteTransactions) {
                SiteTransaction trans = toApi(s, siteTransaction, convHolder);
                // Deleted endpoint rows are left out. A transaction with no endpoint rows keeps
                // its endpoints unset, while one whose rows are all deleted gets an empty list.
                if (!GeneralUtils.isNullOrEmpty((Collection) siteTransaction.getGlamSiteTransactionApAssetCollection())) {
                    List<Endpoint> endpoints = new ArrayList<>();
                    for (GlamSiteTransactionApAsset transAsset : siteTransaction.getGlamSiteTransactionApAssetCollection()) {
                        if (transAsset.getIsDeleted() != null && transAsset.getIsDeleted()) {
                            continue;
                        }
                        endpoints.add(toEndpoint(s, transAsset, false));
                    }
                    trans.setEndpoints(endpoints);
                }
                result.getList().add(trans);
            }
        }
        return result;
    }

    /**
     * The transactions matching the filters, one entry per transaction endpoint (a transaction
     * without endpoints gives one entry with none). filterAsset reads the endpoint's schema asset
     * as "asset", filterSite the site's point as "point", filterKeyholder the keyholder and
     * filterSiteApAsset the site asset of the endpoint; filterReason reads the reason as "reason".
     * With includeFeatures, an endpoint carries the users verifying its multi access.
     */
    public CenterResult<SiteTransaction> getAllEndpoint(int limit, int offset, String order, Criterion filter,
            Criterion filterAsset, Criterion filterSite, Criterion filterKeyholder, Criterion filterSiteApAsset,
            Criterion filterReason, boolean includeFeatures) {
        // As in getAll, failures are logged and the result is returned empty.
        CenterResult<SiteTransaction> result = new CenterResult<>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAllEndpoint(s, limit, offset, order, filter, filterAsset, filterSite, filterKeyholder,
                    filterSiteApAsset, filterReason, includeFeatures);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve site transaction endpoints. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    public CenterResult<SiteTransaction> getAllEndpoint(Session s, int limit, int offset, String order,
            Criterion filter, Criterion filterAsset, Criterion filterSite, Criterion filterKeyholder,
            Criterion filterSiteApAsset, Criterion filterReason, boolean includeFeatures) throws HibernateException {
        CenterResult<SiteTransaction> result = new CenterResult<>();

        Criteria crit = s.createCriteria(GlamSiteTransaction.class);
        // The left join gives one row per endpoint. The isDeleted test drops deleted endpoint
        // rows, while the null of an outer join keeps transactions without endpoints. The count is
        // therefore of rows: a transaction with three live endpoints plus one with none count as
        // four. A transaction whose endpoint rows are all deleted yields no row.
        crit.createAlias("glamSiteTransactionApAssetCollection", "transAsset", Criteria.LEFT_JOIN);
        crit.add(Expression.or(Expression.eq("transAsset.isDeleted", false), Expression.isNull("transAsset.isDeleted")));

        if (filterAsset != null) {
            crit.createAlias("transAsset.glamSchemaAsset", "asset", Criteria.LEFT_JOIN);
            crit.add(filterAsset);
        }
        if (filterSite != null) {
            crit.createAlias("sitePointId", "site", Criteria.LEFT_JOIN);
            crit.createAlias("site.glamPoint", "point", Criteria.LEFT_JOIN);
            crit.add(filterSite);
        }
        if (filterKeyholder != null) {
            // Matching keyholders come from a subquery of their ids, compared with the
            // transaction's userId, so the keyholder is never joined into the main query.
            DetachedCriteria deCrit = DetachedCriteria.forClass(GlamObjholder.class)
                    .add(filterKeyholder)
                    .setProjection(Projections.distinct(Projections.id()));
            crit.add(Subqueries.propertyIn("userId", deCrit));
        }
        // Serials are matched across every site asset row, at any site, and any lock id those rows
        // carry makes an endpoint on that lock match.
        if (filterSiteApAsset != null) {
            // the endpoint's lock is part of its key, so match on the access point of the site asset
            DetachedCriteria deCrit = DetachedCriteria.forClass(GlamSiteApAsset.class)
                    .setProjection(Projections.distinct(Property.forName("accessPointId")))
                    .add(filterSiteApAsset);
            crit.add(Subqueries.propertyIn("transAsset.glamSiteTransactionApAssetPK.accessPointId", deCrit));
        }
        if (filterReason != null) {
            crit.createAlias("requestReason", "reason", Criteria.LEFT_JOIN);
            crit.add(filterReason);
        }
        if (filter != null) {
            crit.add(filter);
        }
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "transactionDateStart";

        Number num = (Number) crit.setProjection(Projections.rowCount()).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            crit.setProjection(null);
            // ALIAS_TO_ENTITY_MAP returns each row as a map keyed by alias, with the root under
            // "this", so a row pairs a transaction with one of its endpoints.
            crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
            List rows = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
            ConverterKeyholder convHolder = new ConverterKeyholder();
            for (Object row : rows) {
                Map map = (Map) row;
                GlamSiteTransaction siteTransaction = (GlamSiteTransaction) map.get("this");
                // A transaction with several endpoints appears in several rows, and each row
                // builds its own SiteTransaction, keyholder lookup included.
                SiteTransaction trans = toApi(s, siteTransaction, convHolder);
                GlamSiteTransactionApAsset transAsset = (GlamSiteTransactionApAsset) map.get("transAsset");
                // A null transAsset is the outer-join row of a transaction without endpoints, so
                // that entry carries no ep.
                if (transAsset != null) {
                    trans.setEp(toEndpoint(s, transAsset, includeFeatures));
                }
                result.getList().add(trans);
            }
        }
        return result;
    }

    /**
     * The API form of a transaction with its keyholder, site and reason.
     */
    private SiteTransaction toApi(Session s, GlamSiteTransaction siteTransaction, ConverterKeyholder convHolder)
            throws HibernateException {
        // Converts the row, then adds the keyholder found by user id, if any, and the site. When a
        // reason id is set, it adds an access-request reason with that id, plus the reason's text
        // when the reason row is loaded.
        SiteTransaction trans = ConverterSiteTransaction.fromDbo(siteTransaction);
        if (!GeneralUtils.isNullOrEmpty(siteTransaction.getUserId())) {
            GlamObjholder glamKeyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                    .add(Expression.eq("usrId", siteTransaction.getUserId()))
                    .uniqueResult();
            if (glamKeyholder != null) {
                trans.setOh(convHolder.toAPIInstance(glamKeyholder));
            }
        }
        trans.setSite(ConverterSite.fromDbo(siteTransaction.getSitePointId()));
        if (siteTransaction.getReasonId() != null) {
            trans.setReasonId(siteTransaction.getReasonId());
            GenericReason reason = GenericReason.createAccessRequest();
            reason.setId(siteTransaction.getReasonId());
            if (siteTransaction.getRequestReason() != null) {
                reason.setText(siteTransaction.getRequestReason().getReasonText());
            }
            trans.setReason(reason);
        }
        return trans;
    }

    /**
     * The endpoint of a transaction asset row. With includeFeatures, the users that verify access
     * to it (multi access) are attached to its asset as a multi access feature.
     */
    private Endpoint toEndpoint(Session s, GlamSiteTransactionApAsset transAsset, boolean includeFeatures)
            throws HibernateException {
        Endpoint ep = new Endpoint();
        ep.setAssetId(transAsset.getGlamSiteTransactionApAssetPK().getAssetId());
        if (transAsset.getGlamSchemaAsset() != null) {
            ep.setAsset(ConverterSchemaAsset.fromDbo(transAsset.getGlamSchemaAsset()));
        }
        // Fetches the site asset by its composite key of the transaction's site point id and the
        // endpoint's asset id; it supplies the serial, make, model and alternative name shown with
        // the endpoint.
        GlamSiteApAsset siteAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                .add(Expression.eq("glamSiteApAssetPK", new GlamSiteApAssetPK(
                        transAsset.getGlamSiteTransaction().getSitePointId().getSitePointId(),
                        transAsset.getGlamSiteTransactionApAssetPK().getAssetId())))
                .uniqueResult();
        if (siteAsset != null) {
            ep.setAssetSerial(siteAsset.getApAssetSerial());
            ep.setAssetMake(siteAsset.getApAssetMake());
            ep.setAssetModel(siteAsset.getApAssetModel());
            ep.setAssetAltName(siteAsset.getApAssetAltName());
        }
        // The multi access feature is hung on the converted asset, so an endpoint without a schema
        // asset gets no users.
        if (includeFeatures && ep.getAsset() != null) {
            List<GlamSiteTransactionMultiAccess> verifiers = s.createCriteria(GlamSiteTransactionMultiAccess.class)
                    .add(Expression.eq("siteTransactionId", transAsset.getGlamSiteTransactionApAssetPK().getSiteTransactionId()))
                    .add(Expression.eq("assetId", transAsset.getGlamSiteTransactionApAssetPK().getAssetId()))
                    .list();
            if (!verifiers.isEmpty()) {
                // The feature's settings come from the first verifier row and its users from all
                // of them; it replaces any features the converted asset had.
                LogicFeatureMultiAccess multiAccess = ConverterLogicFeature.multiAccess(verifiers.get(0));
                List<UserMinimal> users = new ArrayList<>();
                for (GlamSiteTransactionMultiAccess verifier : verifiers) {
                    UserMinimal user = new UserMinimal();
                    user.setUserId(verifier.getUserId());
                    users.add(user);
                }
                multiAccess.setUsers(users);
                ep.getAsset().setFeatures(new LogicFeature[]{multiAccess});
            }
        }
        return ep;
    }

    /**
     * Creates a site transaction for a keyholder at a site, with its requested endpoints. On
     * success the transaction id is set on the given transaction; problems go into errors.
     */
    public void create(SiteTransaction siteTransaction, ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            create(s, siteTransaction, errors);
            // Commits only when the inner create reported nothing, so a missing keyholder or site
            // leaves no rows. A HibernateException is rolled back and reported as SFC_ERROR rather
            // than thrown.
            if (errors.isEmpty()) {
                s.getTransaction().commit();
            } else {
                s.getTransaction().rollback();
            }
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add new site transaction. " + ex);
            errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Writes into the caller's transaction: first the transaction row and its history, then one
     * endpoint row and history per usable endpoint, then the multi access verifiers. Keyholder and
     * site are checked before anything is written, each failure adding one not-found error.
     */
    public void create(Session s, SiteTransaction siteTransaction, ServiceErrorList errors) throws HibernateException {
        // The signed-in user is recorded as lastChangedBy on every row; the keyholder the
        // transaction is for comes from the request.
        final String userId = SecurityUtils.getUserId();

        GlamObjholder objHolder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                .add(Expression.eq("usrId", siteTransaction.getUserId())).uniqueResult();
        if (objHolder == null) {
            logger.warn("Specified keyholder does not exist: " + siteTransaction.getUserId());
            errors.add(new EntityNotFoundError("usrId", siteTransaction.getUserId()));
            return;
        }
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                .add(Expression.eq("sitePointId", siteTransaction.getPointId())).uniqueResult();
        if (glamSite == null) {
            logger.warn("Specified point does not exist: " + siteTransaction.getPointId());
            errors.add(new EntityNotFoundError("sitePointId", siteTransaction.getPointId()));
            return;
        }

        // The transaction is stored first, so its id exists for the endpoint and verifier rows.
        GlamSiteTransaction glamTrans = addTransaction(s, siteTransaction, glamSite, objHolder.getUsrId(), userId);
        String transactionId = glamTrans.getSiteTransactionId();

        if (siteTransaction.getEndpoints() != null) {
            Set<Integer> usedAssetIds = new HashSet<>();
            for (Endpoint ep : siteTransaction.getEndpoints()) {
                // Endpoints without an asset id are skipped, and so are repeats of one already
                // handled, because Set.add returns false for a repeat; assets 4, 4, 7 give rows
                // for 4 and 7.
                if (ep.getAssetId() == null || !usedAssetIds.add(ep.getAssetId())) {
                    continue;
                }
                GlamSiteApAsset siteAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
                        .add(Expression.eq("glamSiteApAssetPK", new GlamSiteApAssetPK(glamSite.getSitePointId(), ep.getAssetId())))
                        .uniqueResult();
                // An asset without a lock at this site is skipped with a warning and no error, so
                // the transaction is still created without that endpoint.
                if (siteAsset == null || GeneralUtils.isNullOrEmpty(siteAsset.getAccessPointId())) {
                    logger.warn("Asset not linked to a lock at this site. SitePointId: [" + glamSite.getSitePointId()
                            + "] AssetId: [" + ep.getAssetId() + "]");
                    continue;
                }
                addEndpoint(s, glamTrans, siteAsset, userId);
                if (ep.getAsset() != null && ep.getAsset().getFeatures() != null) {
                    for (LogicFeature feature : ep.getAsset().getFeatures()) {
                        // Each user of a multi access feature becomes a verifier row for this
                        // transaction, lock and asset, plus a history row; other features are
                        // ignored.
                        if (feature instanceof LogicFeatureMultiAccess && ((LogicFeatureMultiAccess) feature).getUsers() != null) {
                            for (UserMinimal user : ((LogicFeatureMultiAccess) feature).getUsers()) {
                                GlamSiteTransactionMultiAccess verifier = new GlamSiteTransactionMultiAccess();
                                verifier.setSiteTransactionId(transactionId);
                                verifier.setAccessPointId(siteAsset.getAccessPointId());
                                verifier.setAssetId(ep.getAssetId());
                                verifier.setUserId(user.getUserId());
                                verifier.setLastChangedBy(userId);
                                s.save(verifier);
                                s.save(GlamSiteTransactionMultiAccessHistory.added(verifier));
                            }
                        }
                    }
                }
            }
        }
        // The stored values are written back into the caller's object, which is how the new id and
        // the defaulted access count reach the caller.
        siteTransaction.setTransactionId(transactionId);
        siteTransaction.setIsSuspended(false);
        siteTransaction.setDeleted(false);
        siteTransaction.setSiteAccessCount(glamTrans.getSiteAccessCount());
        // An operation the caller left out takes whatever the stored transaction holds after
        // conversion.
        if (siteTransaction.getOperation() == null) {
            siteTransaction.setOperation(glamTrans.getTransactionOperation());
        }
    }

    /**
     * Stores the transaction of the keyholder ohId at the site, with its history row; without a
     * count of its own it takes the site's.
     */
    private GlamSiteTransaction addTransaction(Session s, SiteTransaction siteTransaction, GlamSite glamSite,
            String ohId, String userId) throws HibernateException {
        GlamSiteTransaction glamTrans = ConverterSiteTransaction.toDbo(siteTransaction);
        glamTrans.setSitePointId(glamSite);
        glamTrans.setUserId(ohId);
        glamTrans.setIsDeleted(false);
        glamTrans.setIsSuspended(false);
        glamTrans.setLastChangedBy(userId);
        glamTrans.setReasonId(siteTransaction.getReasonId());
        // A request of null with a site count of 3 stores 3.
        glamTrans.setSiteAccessCount(siteTransaction.getSiteAccessCount() != null
                ? siteTransaction.getSiteAccessCount() : glamSite.getSiteAccessCount());
        // add is the base class store; the history row is saved after it, so it is built from the
        // stored transaction and its id.
        add(glamTrans, s);
        s.save(GlamHisSiteTransaction.added(glamTrans));
        return glamTrans;
    }

    private void addEndpoint(Session s, GlamSiteTransaction glamTrans, GlamSiteApAsset siteAsset,
            String userId) throws HibernateException {
        // The endpoint row is keyed by transaction id, the site asset's lock id and its asset id.
        // It starts neither deleted nor suspended, and a history row records the addition.
        GlamSiteTransactionApAsset transAsset = new GlamSiteTransactionApAsset(glamTrans.getSiteTransactionId(),
                siteAsset.getAccessPointId(), siteAsset.getGlamSiteApAssetPK().getAssetId());
        transAsset.setIsDeleted(false);
        transAsset.setIsSuspended(false);
        transAsset.setLastChangedBy(userId);
        s.save(transAsset);
        s.save(GlamHisSiteTransactionApAsset.added(transAsset));
    }

    /**
     * Creates, for the keyholder and window of the given transaction, one transaction per listed
     * endpoint (found by its serial) at the endpoint's own site. Endpoints that cannot be used are
     * reported as failures of the batch.
     */
    public BatchAssetTransaction createFromEndpoints(SiteTransaction siteTransaction, ICashMangementEngine ruleEngine,
            ServiceErrorList errors) {
        BatchAssetTransaction batch = new BatchAssetTransaction();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            batch = createFromEndpoints(s, siteTransaction, ruleEngine, errors);
            // Commits whatever the inner call stored, even when endpoints failed or errors were
            // added, because those failures are reported in the batch. Only a HibernateException
            // rolls back, and then an empty batch is returned.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add site transactions for endpoints. " + ex);
            errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
            batch = new BatchAssetTransaction();
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return batch;
    }

    public BatchAssetTransaction createFromEndpoints(Session s, SiteTransaction siteTransaction,
            ICashMangementEngine ruleEngine, ServiceErrorList errors) throws HibernateException {
        // Each endpoint is handled on its own: one that fails a check goes into the batch failures
        // and the rest carry on, all within the caller's transaction.
        BatchAssetTransaction batch = new BatchAssetTransaction();
        final String userId = SecurityUtils.getUserId();

        GlamObjholder objHolder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                .add(Expression.eq("usrId", siteTransaction.getUserId())).uniqueResult();
        if (objHolder == null) {
            logger.warn("Specified keyholder does not exist: " + siteTransaction.getUserId());
            errors.add(new EntityNotFoundError("usrId", siteTransaction.getUserId()));
            return batch;
        }
        if (siteTransaction.getEndpoints() == null) {
            return batch;
        }
        for (Endpoint ep : siteTransaction.getEndpoints()) {
            GlamSiteApAsset siteAsset = null;
            // The endpoint is found by serial among site assets not marked deleted; when several
            // share the serial, only the first row returned is used. An endpoint without a serial
            // counts as not found.
            if (!GeneralUtils.isNullOrEmpty(ep.getAssetSerial())) {
                List<GlamSiteApAsset> found = s.createCriteria(GlamSiteApAsset.class)
                        .add(Expression.eq("apAssetSerial", ep.getAssetSerial()))
                        .add(Expression.or(Expression.eq("isDeleted", false), Expression.isNull("isDeleted")))
                        .setMaxResults(1).list();
                siteAsset = found.isEmpty() ? null : found.get(0);
            }
            // The checks run in this order and only the first failing one is reported: asset not
            // found, no lock, site missing or deleted, no schema.
            if (siteAsset == null) {
                batch.getFailures().add(BatchAssetFailure.assetNotFound(ep));
                continue;
            }
            if (GeneralUtils.isNullOrEmpty(siteAsset.getAccessPointId())) {
                batch.getFailures().add(BatchAssetFailure.noLockSet(ep));
                continue;
            }
            GlamSite glamSite = siteAsset.getGlamSite();
            if (glamSite == null || glamSite.getIsDeleted()) {
                batch.getFailures().add(BatchAssetFailure.siteNotFound(ep));
                continue;
            }
            if (glamSite.getSchema() == null) {
                batch.getFailures().add(BatchAssetFailure.schemaNotFound(ep));
                continue;
            }
            // A new transaction is built per endpoint, copying the request's window, job card,
            // operation, access count and reason, with the keyholder found above. The site is the
            // endpoint's own, so one upload can span sites.
            SiteTransaction endpointTransaction = new SiteTransaction();
            endpointTransaction.setStart(siteTransaction.getStart());
            endpointTransaction.setEnd(siteTransaction.getEnd());
            endpointTransaction.setJobCard(siteTransaction.getJobCard());
            endpointTransaction.setOperation(siteTransaction.getOperation());
            endpointTransaction.setUserId(objHolder.getUsrId());
            endpointTransaction.setSiteAccessCount(siteTransaction.getSiteAccessCount());
            endpointTransaction.setReasonId(siteTransaction.getReasonId());
            GlamSiteTransaction glamTrans = createSiteTransactionForEndpoint(s, endpointTransaction, siteAsset, ruleEngine, userId);
            SiteTransaction created = ConverterSiteTransaction.fromDbo(glamTrans);
            // The caller's endpoint gains the asset id found through its serial and is attached to
            // the created transaction in the batch.
            ep.setAssetId(siteAsset.getGlamSiteApAssetPK().getAssetId());
            created.setEp(ep);
            batch.getTransactions().add(created);
        }
        return batch;
    }

    /**
     * One transaction for the keyholder, window, job card and operation of the given transaction,
     * at the site of the endpoint, giving access to that endpoint.
     * The cash management engine is handed in by the callers; no rule of it applies to the
     * transaction itself.
     */
    protected GlamSiteTransaction createSiteTransactionForEndpoint(Session s, SiteTransaction siteTransaction,
            GlamSiteApAsset siteAsset, ICashMangementEngine ruleEngine, String userId) throws HibernateException {
        // The keyholder id is taken from the transaction as given, without checking that it
        // exists.
        GlamSiteTransaction glamTrans = addTransaction(s, siteTransaction, siteAsset.getGlamSite(),
                siteTransaction.getUserId(), userId);
        addEndpoint(s, glamTrans, siteAsset, userId);
        return glamTrans;
    }

    /**
     * Creates the transaction for one endpoint in its own database transaction on the given
     * session (the bulk upload's). Returns null when it could not be stored.
     */
    public SiteTransactionCreated transactCreateSiteTransactionForEndpoint(Session session, SiteTransaction siteTransaction,
            GlamSiteApAsset siteAsset, ICashMangementEngine ruleEngine, String userId) {
        // The caller owns and keeps the session. On failure this rolls back only its own
        // transaction and returns null, so the caller can go on to the next endpoint.
        try {
            session.beginTransaction();
            GlamSiteTransaction glamTrans = createSiteTransactionForEndpoint(session, siteTransaction, siteAsset, ruleEngine, userId);
            session.getTransaction().commit();

            // The summary reports the new transaction's id and keyholder together with the
            // endpoint's lock and asset ids.
            SiteTransactionCreated created = new SiteTransactionCreated();
            created.setSiteTransactionId(glamTrans.getSiteTransactionId());
            created.setUserId(glamTrans.getUserId());
            created.setAccessPointId(siteAsset.getAccessPointId());
            created.setAssetId(siteAsset.getGlamSiteApAssetPK().getAssetId());
            return created;
        } catch (HibernateException ex) {
            logger.error("Could not add site transaction for endpoint. " + ex);
            if (session.getTransaction() != null && session.getTransaction().isActive()) {
                session.getTransaction().rollback();
            }
            return null;
        }
    }

    /**
     * The (not deleted) transactions approved from the request named by the endpoint request.
     */
    private List<GlamSiteTransaction> findRequestTransactions(Session s, EndpointRequest epRequest) throws HibernateException {
        // Matches on the id of the requestId association and returns only transactions not marked
        // deleted, in no set order.
        return s.createCriteria(GlamSiteTransaction.class)
                .add(Expression.eq("requestId.requestId", epRequest.getRequestId()))
                .add(Expression.eq("isDeleted", false))
                .list();
    }

    private boolean hasEndpoints(GlamSiteTransaction glamTrans) {
        // Any endpoint row counts here, deleted ones included.
        return !GeneralUtils.isNullOrEmpty((Collection) glamTrans.getGlamSiteTransactionApAssetCollection());
    }

    private void suspendTransaction(Session s, GlamSiteTransaction glamTrans, boolean suspended, String userId)
            throws HibernateException {
        // A transaction already in the wanted state is left alone, so no duplicate history row is
        // written. A null flag differs from both values and is always updated.
        if (Objects.equals(glamTrans.getIsSuspended(), suspended)) {
            return;
        }
        glamTrans.setIsSuspended(suspended);
        glamTrans.setLastChangedBy(userId);
        s.update(glamTrans);
        s.save(suspended ? GlamHisSiteTransaction.suspended(glamTrans) : GlamHisSiteTransaction.unsuspended(glamTrans));
    }

    private void suspendEndpoint(Session s, GlamSiteTransactionApAsset transAsset, boolean suspended, String userId)
            throws HibernateException {
        // Endpoint rows follow the same rule: an unchanged state writes nothing.
        if (Objects.equals(transAsset.getIsSuspended(), suspended)) {
            return;
        }
        transAsset.setIsSuspended(suspended);
        transAsset.setLastChangedBy(userId);
        s.update(transAsset);
        s.save(suspended ? GlamHisSiteTransactionApAsset.suspended(transAsset) : GlamHisSiteTransactionApAsset.unsuspended(transAsset));
    }

    /**
     * Suspends (or lifts the suspension of) the transactions of a request: the whole transaction
     * when no asset is named, else only that endpoint. A transaction whose endpoints are then all
     * suspended is suspended itself; lifting an endpoint's suspension lifts the transaction's. A
     * site requester may only act on transactions for the site alone (without endpoints).
     */
    private SiteTransaction changeSuspension(Session s, boolean siteRequester, EndpointRequest epRequest,
            ServiceErrorList errors, boolean suspend) throws HibernateException {
        SiteTransaction result = null;
        if (epRequest == null || epRequest.getRequestId() == null) {
            errors.add(new EntityNotFoundError("requestId"));
            return result;
        }
        // Every transaction approved from the request is acted on together.
        List<GlamSiteTransaction> transactions = findRequestTransactions(s, epRequest);
        if (transactions.isEmpty()) {
            logger.warn("No site transaction for request: " + epRequest.getRequestId());
            errors.add(new EntityNotFoundError("requestId", epRequest.getRequestId().toString()));
            return result;
        }
        final String userId = SecurityUtils.getUserId();
        // The site-requester check runs over every transaction before anything changes, so a
        // refusal leaves the request untouched.
        for (GlamSiteTransaction glamTrans : transactions) {
            if (siteRequester && hasEndpoints(glamTrans)) {
                logger.warn("Site access requester cannot change endpoint transactions. " + glamTrans);
                errors.add(new InvalidOperationError("REQ_NOT_ALLOW_SUSPEND_ENDPOINT",
                        "Site requester can only suspend site transactions."));
                return null;
            }
        }
        for (GlamSiteTransaction glamTrans : transactions) {
            // Without an asset id, every endpoint row and the transaction itself take the new
            // state.
            if (epRequest.getAssetId() == null) {
                if (hasEndpoints(glamTrans)) {
                    for (GlamSiteTransactionApAsset transAsset : glamTrans.getGlamSiteTransactionApAssetCollection()) {
                        suspendEndpoint(s, transAsset, suspend, userId);
                    }
                }
                suspendTransaction(s, glamTrans, suspend, userId);
            } else if (hasEndpoints(glamTrans)) {
                // With an asset id, only endpoint rows of that asset change, and a transaction
                // without such a row is skipped. A transaction without any endpoints is left
                // unchanged yet still becomes the result.
                boolean changed = false;
                for (GlamSiteTransactionApAsset transAsset : glamTrans.getGlamSiteTransactionApAssetCollection()) {
                    if (epRequest.getAssetId().intValue() == transAsset.getGlamSiteTransactionApAssetPK().getAssetId()) {
                        suspendEndpoint(s, transAsset, suspend, userId);
                        changed = true;
                    }
                }
                if (!changed) {
                    continue;
                }
                // After suspending, the session is flushed so the counts include the change. When
                // every endpoint row is then suspended, the transaction is suspended too: with
                // three rows, two already suspended, suspending the third gives 3 of 3. Lifting
                // any endpoint's suspension lifts the transaction's.
                if (suspend) {
                    s.flush();
                    ScheduleCounter counter = getEndpointScheduleCounts(s, glamTrans);
                    if (counter.totalCount > 0 && counter.suspendCount >= counter.totalCount) {
                        suspendTransaction(s, glamTrans, true, userId);
                    }
                } else {
                    suspendTransaction(s, glamTrans, false, userId);
                }
            }
            // The result is the last transaction that reaches this point; when none does, the
            // named asset is reported as not found.
            result = ConverterSiteTransaction.fromDbo(glamTrans);
        }
        if (result == null) {
            errors.add(new EntityNotFoundError("assetId", String.valueOf(epRequest.getAssetId())));
        }
        return result;
    }

    private SiteTransaction changeSuspension(boolean siteRequester, EndpointRequest epRequest, ServiceErrorList errors,
            boolean suspend) {
        Session s = null;
        SiteTransaction result = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = changeSuspension(s, siteRequester, epRequest, errors, suspend);
            // Commits only when this request raised no error, so nothing of a failed request is
            // stored.
            if (errors.isEmpty()) {
                s.getTransaction().commit();
            } else {
                s.getTransaction().rollback();
            }
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not change site transaction suspension. " + ex);
            errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
            result = null;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    private List<SiteTransaction> changeSuspension(boolean siteRequester, List<EndpointRequest> epRequests,
            MultiServiceErrorList<EndpointRequest> errors, boolean suspend) {
        // All requests share one session and transaction. A request that raised errors changed
        // nothing, because every error path returns before any update, so the commit stores only
        // the successful ones. A HibernateException rolls back every request and is reported once,
        // under a null request.
        List<SiteTransaction> changed = new ArrayList<>();
        if (epRequests == null) {
            return changed;
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            for (EndpointRequest epRequest : epRequests) {
                ServiceErrorList epErrors = new ServiceErrorList();
                SiteTransaction trans = changeSuspension(s, siteRequester, epRequest, epErrors, suspend);
                if (!epErrors.isEmpty()) {
                    errors.add(new MultiServiceError<>(epRequest, epErrors));
                } else if (trans != null) {
                    changed.add(trans);
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not change site transaction suspensions. " + ex);
            ServiceErrorList epErrors = new ServiceErrorList();
            epErrors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
            errors.add(new MultiServiceError<EndpointRequest>(null, epErrors));
            changed = new ArrayList<>();
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return changed;
    }

    public SiteTransaction suspend(boolean siteRequester, EndpointRequest epRequest, ServiceErrorList errors) {
        return changeSuspension(siteRequester, epRequest, errors, true);
    }

    public SiteTransaction unSuspend(boolean siteRequester, EndpointRequest epRequest, ServiceErrorList errors) {
        return changeSuspension(siteRequester, epRequest, errors, false);
    }

    public List<SiteTransaction> suspendList(boolean siteRequester, List<EndpointRequest> epRequests,
            MultiServiceErrorList<EndpointRequest> errors) {
        return changeSuspension(siteRequester, epRequests, errors, true);
    }

    public List<SiteTransaction> unSuspendList(boolean siteRequester, List<EndpointRequest> epRequests,
            MultiServiceErrorList<EndpointRequest> errors) {
        return changeSuspension(siteRequester, epRequests, errors, false);
    }

    /**
     * Suspends (or lifts the suspension of) every transaction that is not deleted and has not
     * ended, each with a history row. True once committed.
     */
    private boolean changeSuspensionAll(boolean suspend) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            final String userId = SecurityUtils.getUserId();
            // Selects transactions in the opposite state that are not deleted and have not ended,
            // meaning the end is null or not before now; endpoint rows are left as they are.
            List<GlamSiteTransaction> transactions = s.createCriteria(GlamSiteTransaction.class)
                    .add(Expression.eq("isDeleted", false))
                    .add(Expression.eq("isSuspended", !suspend))
                    .add(Expression.or(Expression.isNull("transactionDateEnd"),
                            Expression.ge("transactionDateEnd", TimeUtils.unixTimeInSeconds())))
                    .list();
            for (GlamSiteTransaction glamTrans : transactions) {
                suspendTransaction(s, glamTrans, suspend, userId);
            }
            s.getTransaction().commit();
            return true;
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not change suspension of all site transactions. " + ex);
            return false;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    public boolean suspendAll() {
        return changeSuspensionAll(true);
    }

    public boolean unSuspendAll() {
        return changeSuspensionAll(false);
    }

    /**
     * Normal access for a key: the asset logic of normalSiteAccess, each lock with the time delay
     * its site and layout define. When one lock is handed to one key at a time, locks held by
     * another key are left out.
     */
    public ScheduleCreationResult normalSiteAccess(Session s,
            GlamSiteTransaction siteTransaction,
            GlamSite glamSite,
            HashMap<String, GlamAccessPoint> locks,
            HashSet<String> maintenanceAssets,
            String keyId) throws HibernateException {
        // Builds the logic with the base method first, then walks it with an iterator so that
        // locks held by another key can be removed in place.
        ScheduleCreationResult result = normalSiteAccess(s, siteTransaction, glamSite, locks, maintenanceAssets);
        DaoFeatureCheck featureCheck = new DaoFeatureCheck();
        Iterator<AssetLogic> it = result.getAssetLogicList().iterator();
        while (it.hasNext()) {
            AssetLogic assetLogic = it.next();
            // Asset logic without a lock id is kept as built, with no single-lock check and no
            // time delay.
            if (assetLogic.getApId() == null) {
                continue;
            }
            // Without a key, or with single lock access off, no lock is left out.
            if (keyId != null && singleLockAccess() && lockHeldByOtherKey(s, assetLogic.getApId(), keyId)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Lock " + assetLogic.getApId() + " is in use by another key, leaving it out.");
                }
                it.remove();
                continue;
            }
            // The time delay, grace, duress flag and duress delay come from the time delay feature
            // of this site, lock and asset, when one is found.
            DaoFeatureCheck.FeatureDelayDetails delay = featureCheck.getTimeDelayFeature(s,
                    glamSite.getSitePointId(), assetLogic.getApId(), assetLogic.getAssetId());
            if (delay != null) {
                assetLogic.setTimeDelay(delay.getTimeDelay());
                assetLogic.setTimeDelayGrace(delay.getTimeDelayGrace());
                assetLogic.setDuressEnabled(delay.isDuressEnabled());
                assetLogic.setDuressDelay(delay.getDuressDelay());
            }
        }
        return result;
    }

    private boolean lockHeldByOtherKey(Session s, String lockId, String keyId) throws HibernateException {
        // A lock is held by another key when it has an in-use row for a different key whose expiry
        // is still after the JVM's current time; the key's own rows never count.
        Number held = (Number) s.createCriteria(GlamLockInUse.class)
                .add(Expression.eq("glamLockInUsePK.accessPointId", lockId))
                .add(Expression.ne("glamLockInUsePK.accessObjectId", keyId))
                .add(Expression.gt("expireOn", new Date()))
                .setProjection(Projections.rowCount())
                .uniqueResult();
        return held != null && held.intValue() > 0;
    }

    private void holdLocks(Session s, List<AssetLogic> assetLogicList, String keyId, String userId, Integer end)
            throws HibernateException {
        // Upserts one in-use row per key and lock. A new row starts now, while an existing one
        // keeps its start. Both get the keyholder and an expiry at end, which is given in unix
        // seconds and converted to milliseconds, so end must not be null.
        Date now = new Date();
        for (AssetLogic assetLogic : assetLogicList) {
            if (assetLogic.getApId() == null) {
                continue;
            }
            GlamLockInUsePK pk = new GlamLockInUsePK(keyId, assetLogic.getApId());
            GlamLockInUse inUse = (GlamLockInUse) s.get(GlamLockInUse.class, pk);
            if (inUse == null) {
                inUse = new GlamLockInUse(pk);
                inUse.setStartedOn(now);
            }
            inUse.setUserId(userId);
            inUse.setExpireOn(new Date(end * 1000L));
            s.saveOrUpdate(inUse);
        }
    }

    /**
     * The transactions of a keyholder in force now: not deleted, not suspended, now within the
     * window or without a start or an end.
     */
    private Criteria activeTransactions(Session s, String userId, int timeSeconds) throws HibernateException {
        // Built anew for each use, because findSchedules runs a count and a paged list on separate
        // Criteria; the time filter comes from DaoGlamSite.
        return s.createCriteria(GlamSiteTransaction.class)
                .add(Expression.eq("userId", userId))
                .add(Expression.eq("isDeleted", false))
                .add(Expression.eq("isSuspended", false))
                .add(new DaoGlamSite().filterTodaySiteTransactions(timeSeconds));
    }

    /**
     * The schedules of the keyholder (for the given key, or for no key) in force now, one per
     * site, each with its asset logic. For a key: sites out of its range are left out, as are
     * sites another keyholder is at (without multiple access); the key's keyholder is marked at
     * the sites handed out. An unvalidated site or schema is reported and left out unless
     * allowed. With shortenSchedules a window longer than the site's maximum time (or an open
     * one) is cut to that time from now. Throws OUT_OF_RANGE when the key is in range of none of
     * the keyholder's sites.
     */
    protected CenterResult<SiteTransactionDetails> findSchedules(Session s, int limit, int offset, GlamObjholder holder,
            GlamAccessObjectKey glamKey, boolean shortenSchedules, IKeyCommunicationService keyCommunicationService)
            throws HibernateException, TransactionException {
        CenterResult<SiteTransactionDetails> result = new CenterResult<>();
        // One timestamp is used throughout, so every event log and site arrival of this hand-out
        // carries the same time.
        final int timeSeconds = TimeUtils.unixTimeInSeconds();
        final String ohId = holder.getUsrId();
        final String aoId = glamKey == null ? null : glamKey.getAccessObjectId();

        // The safe check runs only with both a key and a key communication service, and before the
        // transactions are read.
        if (glamKey != null && keyCommunicationService != null) {
            // sites the keyholder still holds are checked once their allowed time is over
            DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
            daoSite.setMessageService(messageService);
            daoSite.setAllowSiteMultipleAccess(allowSiteMultipleAccess);
            daoSite.checkSiteSafeStatus(s, ohId, glamKey, true, keyCommunicationService, timeSeconds);
        }

        // The count is of matching transactions before any are skipped or unified below, so it can
        // exceed the number of schedules returned; paging also applies to transactions, not to
        // schedules.
        Number total = (Number) activeTransactions(s, ohId, timeSeconds).setProjection(Projections.rowCount()).uniqueResult();
        result.setCount(total == null ? 0 : total.intValue());
        List<GlamSiteTransaction> transactions = activeTransactions(s, ohId, timeSeconds)
                .addOrder(Order.asc("transactionDateStart"))
                .setFirstResult(offset).setMaxResults(limit).list();

        Keyholder keyholder = new ConverterKeyholder().toAPIInstance(holder);
        Fingerprint[] fingerprints = null;
        // Fingerprints are read once and the same array is attached to every schedule; a null
        // maximum sends none.
        if (fingerprintOptions != null && fingerprintOptions.getMaxFingerprints() != null) {
            DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory, fingerprintOptions.getEncryptionKey());
            fingerprints = daoFingerprint.findByUserId(s, ohId, fingerprintOptions.getMaxFingerprints());
        }

        List<SiteTransactionDetails> schedules = new ArrayList<>();
        HashMap<String, GlamAccessPoint> locks = new HashMap<>();
        int outOfRange = 0;
        for (GlamSiteTransaction siteTransaction : transactions) {
            GlamSite glamSite = siteTransaction.getSitePointId();
            // Deleted sites and sites without a schema are skipped without any event being logged.
            if (glamSite.getIsDeleted()) {
                continue;
            }
            if (glamSite.getSchema() == null) {
                logger.warn("Site does NOT have a schema...ignoring. " + glamSite);
                continue;
            }
            // Unless invalid sites are allowed, the site is checked before its schema; each
            // failure records its event in a separate transaction and skips the site.
            if (!allowInvalided) {
                if (glamSite.getSiteValid() == null || !glamSite.getSiteValid()) {
                    logger.warn("Site has not been validated yet. " + glamSite);
                    siteNotValidated(timeSeconds, glamSite, siteTransaction, ohId, aoId);
                    continue;
                }
                if (glamSite.getSchema().getSchemaValid() == null || !glamSite.getSchema().getSchemaValid()) {
                    logger.warn("Site schema has not been validated yet. " + glamSite);
                    schemaNotValidated(timeSeconds, glamSite, siteTransaction, ohId, aoId);
                    continue;
                }
            }
            // Range is checked only with a key; sites out of range are counted for the OutOfRange
            // decision below.
            if (glamKey != null && !keyInSiteRange(glamSite, glamKey)) {
                outOfRange++;
                continue;
            }
            // With single access, a site occupied by another keyholder is skipped and the
            // occupant's presence is logged; a site the same keyholder occupies is handed out
            // again.
            if (glamKey != null && !allowSiteMultipleAccess
                    && !GeneralUtils.isNullOrEmpty(glamSite.getSiteInUseBy()) && !ohId.equals(glamSite.getSiteInUseBy())) {
                logger.info("Another keyholder is at site " + glamSite.getSitePointId());
                anotherUserAtSite(timeSeconds, glamSite, siteTransaction);
                continue;
            }

            HashSet<String> maintenanceAssets = new HashSet<>();
            // Each transaction gets its own maintenanceAssets set, while the locks cache spans the
            // whole hand-out; a failed build skips only this transaction.
            ScheduleCreationResult logic = normalSiteAccess(s, siteTransaction, glamSite, locks, maintenanceAssets, aoId);
            if (!logic.isSuccess()) {
                logger.warn("Could not build the asset logic of transaction " + siteTransaction.getSiteTransactionId());
                continue;
            }

            Integer start = siteTransaction.getTransactionDateStart();
            Integer end = siteTransaction.getTransactionDateEnd();
            // The site's maximum allowed time is taken in minutes, one hour when unset, so 90
            // gives 5400 seconds. A window is over the maximum when either bound is null or it
            // lasts at least that long: 1000 to 7000 lasts 6000 and is over 5400. Only then, and
            // only with shortenSchedules, is the window shortened.
            int duration = (glamSite.getSiteMaxAllowedTime() == null ? 60 : glamSite.getSiteMaxAllowedTime()) * 60;
            boolean overMax = start == null || end == null || end - start >= duration;
            SiteTransactionTimeHandler.TimeResult window = SiteTransactionTimeHandler.calculate(
                    shortenSchedules && overMax, start, end, duration);

            SiteTransaction trans = ConverterSiteTransaction.fromDbo(siteTransaction);
            trans.setStart(window.getStart());
            trans.setEnd(window.getEnd());

            SiteTransactionDetails details = new SiteTransactionDetails();
            details.setTransaction(trans);
            details.setKeyholder(keyholder);
            details.setAssetRules(logic.getAssetLogicList());
            // Uses the site number when it is set, otherwise the hash code of the site point id.
            details.setSiteUniqueId(glamSite.getSiteNumber() != null
                    ? glamSite.getSiteNumber() : glamSite.getSitePointId().hashCode());
            details.setFingerprints(fingerprints);

            // Marking, lock holding and schedule logging happen only for a key, in the caller's
            // transaction, using the window end after any shortening.
            if (glamKey != null) {
                markAtSite(s, glamSite, siteTransaction, ohId, glamKey, timeSeconds, window.getEnd());
                if (singleLockAccess()) {
                    holdLocks(s, logic.getAssetLogicList(), aoId, ohId, window.getEnd());
                }
                if (logUserScheduleLog) {
                    logUserScheduleLog(s, details, ohId, aoId, siteTransaction.getSiteTransactionId());
                }
            }
            schedules.add(details);
        }

        // OutOfRange is thrown only when nothing was handed out and at least one site was out of
        // range; sites skipped only for other reasons give an empty result.
        if (glamKey != null && schedules.isEmpty() && outOfRange > 0) {
            logUserNotInScheduleArea(s, glamKey, ohId, timeSeconds);
            throw new OutOfRange();
        }
        // The schedules are combined by SiteTransactionUnifier with a
        // LongestTransactionTransformer before being returned; the count set earlier is not
        // adjusted.
        result.setList(new SiteTransactionUnifier(new LongestTransactionTransformer()).unify(schedules));
        return result;
    }

    /**
     * The key is out of range of all its keyholder's sites; told apart so the caller commits what
     * was logged before reporting it.
     */
    private static final class OutOfRange extends TransactionException {

        /**
         * Carries the message and code of OUT_OF_RANGE, so callers see the same error a plain
         * TransactionException with that code would give.
         */
        private OutOfRange() {
            super(TransactionException.eTransactionError.OUT_OF_RANGE.message(),
                    TransactionException.eTransactionError.OUT_OF_RANGE);
        }
    }

    /**
     * Marks the keyholder and key at the site the schedule is handed out for: with single access
     * the site's in-use fields (the arrival is logged), with multiple access an in-use row per
     * keyholder and key that expires with the schedule.
     */
    private void markAtSite(Session s, GlamSite glamSite, GlamSiteTransaction siteTransaction, String ohId,
            GlamAccessObjectKey glamKey, int timeSeconds, Integer end) throws HibernateException {
        // With single access, only an empty site is claimed: its in-use fields take the keyholder,
        // the time and the key, and the arrival is logged. A site this keyholder already holds is
        // left unchanged.
        if (!allowSiteMultipleAccess) {
            if (GeneralUtils.isNullOrEmpty(glamSite.getSiteInUseBy())) {
                glamSite.setSiteInUseBy(ohId);
                glamSite.setSiteInUseStarted(timeSeconds);
                glamSite.setSiteInUseByAoId(glamKey.getAccessObjectId());
                s.update(glamSite);
                logUserAtSite(s, ohId, glamKey, timeSeconds, glamSite, siteTransaction);
            }
        } else {
            // With multiple access, the row is keyed by site, keyholder and key. The arrival is
            // logged only when the row is new, while the expiry moves to the end of each hand-out.
            GlamSiteInUsePK pk = new GlamSiteInUsePK(glamSite.getSitePointId(), ohId, glamKey.getAccessObjectId());
            GlamSiteInUse inUse = (GlamSiteInUse) s.get(GlamSiteInUse.class, pk);
            if (inUse == null) {
                inUse = new GlamSiteInUse(pk);
                inUse.setStartedOn(new Date(timeSeconds * 1000L));
                inUse.setFlaggedUnsafe(false);
                logUserAtSite(s, ohId, glamKey, timeSeconds, glamSite, siteTransaction);
            }
            // end must not be null, because it is unboxed and converted to milliseconds here.
            inUse.setExpireOn(new Date(end * 1000L));
            s.saveOrUpdate(inUse);
        }
    }

    /**
     * Runs findSchedules in its own session and database transaction; what was logged is
     * committed also when the key turns out to be out of range.
     */
    private CenterResult<SiteTransactionDetails> findSchedules(int limit, int offset, String userId, Integer keySerial,
            boolean shortenSchedules, IKeyCommunicationService keyCommunicationService) throws TransactionException {
        CenterResult<SiteTransactionDetails> result = new CenterResult<>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            GlamAccessObjectKey glamKey = null;
            GlamObjholder holder = null;
            // A key serial takes precedence over the user id, and the key's holder is used. An
            // unknown or unassigned key leaves no holder, so the result stays empty and is
            // committed without an error.
            if (keySerial != null) {
                glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                        .add(Expression.eq("accessObjSerialNo", keySerial))
                        .uniqueResult();
                if (glamKey == null) {
                    logger.warn("Unknown key [" + keySerial + "] requesting site transactions.");
                } else if (glamKey.getObjHolder() == null) {
                    logger.warn("Key [" + keySerial + "] not assigned to any keyholder.");
                } else {
                    holder = glamKey.getObjHolder();
                }
            } else {
                holder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                        .add(Expression.eq("usrId", userId))
                        .uniqueResult();
                if (holder == null) {
                    logger.warn("Unknown keyholder [" + userId + "] requesting site transactions.");
                }
            }
            if (holder != null) {
                try {
                    result = findSchedules(s, limit, offset, holder, glamKey, shortenSchedules, keyCommunicationService);
                } catch (OutOfRange ex) {
                    s.getTransaction().commit();
                    throw ex;
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            // A HibernateException rolls everything back and yields an empty result instead of an
            // error.
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not retrieve site transactions. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * The site schedules of a keyholder, without a key: no range check, nothing marked.
     */
    public CenterResult<SiteTransactionDetails> findForUser(int limit, int offset, String userId, boolean shortenSchedules)
            throws TransactionException {
        return findSchedules(limit, offset, userId, null, shortenSchedules, null);
    }

    /**
     * The site schedules handed to the key with this serial for its keyholder.
     */
    public CenterResult<SiteTransactionDetails> findForKey(int limit, int offset, int keySerial, boolean shortenSchedules,
            IMessageService messageService, IKeyCommunicationService keyCommunicationService) throws TransactionException {
        // A non-null service replaces the instance's own for this call and every later one.
        if (messageService != null) {
            this.messageService = messageService;
        }
        return findSchedules(limit, offset, null, keySerial, shortenSchedules, keyCommunicationService);
    }

    /**
     * The site schedules of the key's keyholder, once the given print matches one of the
     * keyholder's fingerprints; a mismatch is logged and reported as FINGERPRINT_MISMATCH.
     */
    public CenterResult<SiteTransactionDetails> findForUserFingerprint(int limit, int offset, int keySerial, String print,
            boolean shortenSchedules, Integer maxFingerprints, String encryptionKey) throws TransactionException {
        DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory, encryptionKey);
        // The print is matched for the key's keyholder; a missing result at any level counts as a
        // mismatch.
        Result<DaoFingerprint.FingerprintResult> match = daoFingerprint.findByThumprint(keySerial, print);
        if (match == null || match.getResult() == null || match.getResult().getFingerprint() == null) {
            logger.info("Fingerprint mismatch for key " + keySerial);
            // The mismatch is logged only when the lookup returned key details, and in a
            // transaction of its own; a logging failure does not stop the mismatch from being
            // reported.
            if (match != null && match.getResult() != null) {
                Session s = null;
                try {
                    s = sessionFactory.openSession();
                    s.beginTransaction();
                    logFingerprintMismatch(s, match.getResult().getGlamKey(), match.getResult().getGlamObjholder());
                    s.getTransaction().commit();
                } catch (HibernateException ex) {
                    if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                    logger.error("Could not log fingerprint mismatch. " + ex);
                } finally {
                    if (s != null) {
                        s.close();
                    }
                }
            }
            throw new TransactionException(TransactionException.eTransactionError.FINGERPRINT_MISMATCH.message(),
                    TransactionException.eTransactionError.FINGERPRINT_MISMATCH);
        }
        // The options are set only when none are configured, and they then stay on the instance
        // for later calls.
        if (fingerprintOptions == null) {
            fingerprintOptions = new FingerprintOptions(encryptionKey, maxFingerprints);
        }
        // No key communication service is passed, so findSchedules skips its site safe check on
        // this path.
        return findSchedules(limit, offset, null, keySerial, shortenSchedules, null);
    }

    /**
     * Nothing was sent to the key: the sites its keyholder is marked at are checked (see
     * DaoGlamSite.checkSiteSafeStatus; checkOnly leaves multiple-access visits alone), and when
     * the key has left, the locks it held are released.
     */
    public boolean noSchedulesSentToKey(int keySerial, IMessageService messageService, boolean checkOnly,
            IKeyCommunicationService keyCommunicationService) {
        return noSchedulesSentToKey(Expression.eq("accessObjSerialNo", keySerial), messageService, checkOnly,
                keyCommunicationService);
    }

    public boolean noSchedulesSentToKey(String keyId, IMessageService messageService, boolean checkOnly,
            IKeyCommunicationService keyCommunicationService) {
        return noSchedulesSentToKey(Expression.eq("accessObjectId", keyId), messageService, checkOnly,
                keyCommunicationService);
    }

    private boolean noSchedulesSentToKey(Criterion keyCriterion, IMessageService messageService, boolean checkOnly,
            IKeyCommunicationService keyCommunicationService) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                    .add(keyCriterion)
                    .uniqueResult();
            // An unknown key rolls back and returns false without touching any site.
            if (glamKey == null) {
                logger.warn("Unknown key without site transactions: " + keyCriterion);
                s.getTransaction().rollback();
                return false;
            }
            DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
            // The given message service is used for this check only; unlike findForKey, this
            // leaves the instance's own field unchanged.
            daoSite.setMessageService(messageService != null ? messageService : this.messageService);
            daoSite.setAllowSiteMultipleAccess(allowSiteMultipleAccess);
            // The sites are checked for the key's own user id, with a time of zero passed in.
            daoSite.checkSiteSafeStatus(s, glamKey.getUserId(), glamKey, checkOnly, keyCommunicationService, 0);
            // Locks are released only when checkOnly is off and single lock access is on. Then
            // every in-use row of the key is deleted, expired or not, by a bulk HQL delete that
            // goes straight to the database.
            if (!checkOnly && singleLockAccess()) {
                Query q = s.createQuery("DELETE FROM GlamLockInUse WHERE glamLockInUsePK.accessObjectId = :aoId");
                q.setParameter("aoId", glamKey.getAccessObjectId());
                q.executeUpdate();
            }
            s.getTransaction().commit();
            return true;
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not check the sites of a key without schedules. " + ex);
            return false;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

}
