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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoSiteTransaction extends Dao<GlamSiteTransaction>
{

    private static final Logger logger = LoggerFactory.getLogger(DaoSiteTransaction.class);
    private static final Map<String, String> ORDER_MAP;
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

    public DaoSiteTransaction(SessionFactory factory) {
        sessionFactory = factory;
    }
    private boolean allowSiteNoLocation = false;
    private boolean allowSiteMultipleAccess = false;
    private boolean ignoreSiteDistance = false;
    private boolean allowInvalided = false;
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
        // The criterion starts as null. Each helper ANDs onto it, so with no filters at all the
        // result can stay null.
        Criterion filter = null;

        filter = isDeleted(filter,
                deleted);

        if (GeneralUtils.isNotNullOrEmpty(transactionId))
        {
            filter = and(filter,
                    Expression.eq("siteTransactionId",
                            transactionId));
        }

        if (start != null && end != null)
        {
            // Matches a transaction whose start or end falls inside [start, end], inclusive on
            // both bounds.
            Criterion tds = Expression.between("transactionDateStart",
                    start,
                    end);
            Criterion tde = Expression.between("transactionDateEnd",
                    start,
                    end);
            Criterion td = Expression.or(tds,
                    tde);
            // start and end are epoch seconds, compared as ints against the stored transaction
            // dates.
            Criterion tdsStartInBetween = Expression.le("transactionDateStart",
                    start.intValue());
            Criterion tdeStartInBetween = Expression.ge("transactionDateEnd",
                    end.intValue());
            Criterion tdStartInBetween = Expression.and(tdsStartInBetween,
                    tdeStartInBetween);
            // A transaction with a null start or null end counts as open-ended, so it matches any
            // requested range.
            Criterion allTime = Expression.disjunction().
                    add(Expression.isNull("transactionDateStart")).add(Expression.isNull("transactionDateEnd"));
            td = Expression.or(td,
                    allTime);
            // Also matches a transaction that fully covers the requested range, starting at or
            // before start and ending at or after end.
            td = Expression.or(td,
                    tdStartInBetween);

            filter = and(filter,
                    td);
        }
        else if (date != null)
        {
            // date is in epoch seconds. It is widened to long before the multiply so the
            // millisecond value cannot overflow int.
            Date temp = new Date(date * 1000L);
            // tempCal is never read. Only dayStart and dayEnd bound the day.
            Calendar tempCal = Calendar.getInstance();
            Calendar dayStart = Calendar.getInstance();
            // The day bounds come from the default time zone through Calendar.getInstance(). For
            // example, noon on a given day becomes 00:00:00 and 23:59:59 of that same local day.
            dayStart.setTime(temp);
            dayStart.set(Calendar.HOUR_OF_DAY,
                    0);
            dayStart.set(Calendar.MINUTE,
                    0);
            // MILLISECOND is never cleared, but it is dropped when the value is divided down to
            // seconds below.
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
            // Converting back to epoch seconds as int limits dates to what a signed 32-bit seconds
            // value can hold.
            int intDayStart = (int) (dayStart.getTime().getTime() / 1000L);
            int intDayEnd = (int) (dayEnd.getTime().getTime() / 1000L);
            Criterion tds = Expression.between("transactionDateStart",
                    intDayStart,
                    intDayEnd);
            Criterion tde = Expression.between("transactionDateEnd",
                    intDayStart,
                    intDayEnd);
            Criterion td = Expression.or(tds,
                    tde);
            // With spanDate set, a transaction that starts before this day and ends after it also
            // matches. Without it, only a transaction whose start or end falls on the day matches.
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

        filter = eq(filter,
                userId,
                "userId");
        filter = eq(filter,
                supervisorId,
                "supervisorId");
        filter = eq(filter,
                pointId,
                "sitePointId.sitePointId");
        // Any value other than "true" or "false", ignoring case, adds no suspension condition.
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
        if (!GeneralUtils.isNullOrEmpty(jobCardNo))
        {
            filter = like(filter,
                    jobCardNo,
                    "transactionJobCard");

        }

        return filter;
    }

    public Criterion buildFilterAsset(String name) {
        Criterion filter = null;
        filter = eq(filter, name, "asset.schasName");
        return filter;
    }

    public Criterion buildFilterSite(String pointDesc) {
        Criterion filter = null;
        filter = like(filter, pointDesc, "point.pointDesc");
        return filter;
    }

    public Criterion buildFilterKeyholder(String firstName, String lastName) {
        Criterion filter = null;

        filter = like(filter, firstName, "usrFirstname");
        filter = like(filter, lastName, "usrLastname");
        return filter;
    }

    public Criterion buildFilterSiteApAsset(String assetSerial) {
        Criterion filter = null;
        filter = like(filter, assetSerial, "apAssetSerial");
        return filter;
    }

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
     * A plain holder for counts. The handled flag is never set in this class.
     */
    private final static class ScheduleCounter {

        private int totalCount;
        private int suspendCount;
        private boolean handled;

    }

    /**
     * Counts the endpoint asset rows of one transaction, both in total and those marked suspended.
     * A count that comes back null is treated as 0.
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
     * Builds the lock rules for one operation. A child operation of the same type merges its rules
     * into this one. A child of a different type is built recursively and attached as a child. The
     * method returns null if the operation has no rules, or if any rule's asset has no access
     * point on this site.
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
        if (children != null && !children.isEmpty())
        {
            for (GlamSchemaOperationLogic childOperation : children)
            {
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
                        if (newChildOperation != null)
                        {
                            // If several children differ in type, each call to setChild replaces
                            // the last, unless LockOperation keeps more than one child.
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
                GlamSiteApAsset siteApAsset = (GlamSiteApAsset) s.createCriteria(
                        GlamSiteApAsset.class).add(
                                Expression.and(
                                        Expression.eq("glamSite.sitePointId", glamSite.getSitePointId()),
                                        Expression.eq("glamSchemaAsset.assetId", assetRule.getAsset().getAssetId()))).
                        uniqueResult();
                if (siteApAsset != null && !GeneralUtils.isNullOrEmpty(siteApAsset.getAccessPointId()))
                {
                    // The maintenance skip applies only to normal access. A sync keeps every rule,
                    // so each lock can be set open.
                    if (!syncOperation)
                    {
                        // The key "assetId-accessPointId" must match the format the callers use
                        // when they add to maintenanceAssets.
                        String assetApId = assetRule.getAsset().getAssetId() + "-" + siteApAsset.getAccessPointId();
                        if (maintenanceAssets.contains(assetApId) || siteApAsset.getApMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE)
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("This asset-lock " + siteApAsset.getApAssetSerial() + " combination is in 'MAINTENANCE' mode. Ignoring rules against it: " + assetRule.getAsset().getSchasName());
                            }

                            // A rule in maintenance is skipped, not treated as a failure, so the
                            // operation stays valid without it.
                            continue;
                        }
                    }
                    lockRule.setApId(siteApAsset.getAccessPointId());
                    GlamAccessPoint ap = null;
                    // The locks map caches access points across calls. A lookup that finds nothing
                    // is cached as null, and the ap dereference then throws.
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
                    if (syncOperation)
                    {
                        // A sync forces every lock to the OPEN state, whatever status is currently
                        // recorded.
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
                    logger.warn("No access point defined for asset. [" + assetRule.getAsset().getAssetId() + "]");
                    valid = false;
                    // A single unmapped asset invalidates the whole operation. The rules already
                    // collected are discarded along with it.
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
     * Returns true when distance checking is off, or when the key is within the site's radius in
     * metres. Returns false when a required location is missing on either the site or the key.
     */
    protected boolean keyInSiteRange(GlamSite glamSite,
            GlamAccessObjectKey glamKey) {
        boolean inRange = false;
        if (!ignoreSiteDistance) {
            GlamPoint glamPoint = glamSite.getGlamPoint();
            // A location check is skipped only when sites without a location are allowed and this
            // point does not require one. In that case the method still returns false, because
            // inRange is never set to true on that path.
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
                        // CalcHaversine takes the Y coordinates (latitude) first, then the X
                        // coordinates (longitude), with the key's value before the site's in each
                        // pair.
                        double tDist = DistanceCalc.CalcHaversine(glamKey.getKeyLocation().getY(), glamPoint.getPointLocation().getY(),
                                glamKey.getKeyLocation().getX(), glamPoint.getPointLocation().getX());
                        if (logger.isInfoEnabled()) {
                            StringBuilder keyInfo = new StringBuilder();
                            keyInfo.append("0x");
                            // The key serial is logged as hex through intValue, so values beyond
                            // the int range are truncated.
                            keyInfo.append(Integer.toHexString(glamKey.getAccessObjSerialNo().intValue()));
                            keyInfo.append("/");
                            keyInfo.append(glamKey.getKeyBoxNo());
                            logger.info("Key " + keyInfo.toString() + " distance to site is " + tDist + " (m).");
                        }

                        // The distance must be strictly greater than the radius to fail, so a key
                        // exactly at the radius is in range.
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
        assetLogic.setApId(assetMainAp.getAccessPointId());
        GlamAccessPoint ap = null;
        // The same locks cache as in buildOperation is used here, so an access point is loaded at
        // most once per request.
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
        // INHERIT takes the schema asset's entry type. Any explicit type other than SINGLE maps to
        // MULTIPLE.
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
            // getAssetExit() is dereferenced without a null check once an asset group exists.
            if(schemaAsset.getAssetGroup() !=null  && Objects.equals(schemaAsset.getAssetId(), schemaAsset.getAssetGroup().getAssetExit().getAssetId())){
                if (logger.isDebugEnabled())
                {
                    logger.debug("This is an exit door.");
                }
                assetLogic.setIsExitLock(true);
                // The exit lock carries the site's minimum allowed time.
                assetLogic.setMinTime(assetMainAp.getGlamSite().getSiteMinAllowedTime());
            }
        }
    }

    /**
     * Non-static inner class, so each instance is tied to a DaoSiteTransaction. success starts
     * true and is cleared on the first unmapped asset or on an empty schema.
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
     * Builds the asset logic for normal access. With no requested assets, only door or gate assets
     * are included. Otherwise doors and gates are always included, along with every other asset
     * that was requested and is not suspended. Each included asset gets its operation or null.
     * Asset ids of access points in maintenance are added to maintenanceAssets.
     */
    public ScheduleCreationResult normalSiteAccess(Session s,
            GlamSiteTransaction siteTransaction,
            GlamSite glamSite,
            HashMap<String, GlamAccessPoint> locks,
            HashSet<String> maintenanceAssets) throws HibernateException {
        ScheduleCreationResult result = new ScheduleCreationResult();

        boolean onlyAccessToSite = true;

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
                // Pre-locks are skipped before any other check, so they never enter the result.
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
                                // A null suspended flag is treated the same as suspended, so the
                                // asset is left out.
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
                        // The asset is recorded before any later asset's rules are built, so
                        // buildOperation can skip rules that point at this asset-lock pair. This
                        // depends on the order the schema collection is iterated.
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
                    // Only the most recently changed top-level operation that is not deleted is
                    // used.
                    List<GlamSchemaOperationLogic> parentOperations = (List<GlamSchemaOperationLogic>) s.createCriteria(
                            GlamSchemaOperationLogic.class).add(con).setMaxResults(1).addOrder(Order.desc("lastChangedOn")).
                            list();
                    if (parentOperations != null && !parentOperations.isEmpty()) {
                        GlamSchemaOperationLogic parentOperation = parentOperations.get(0);
                        LockOperation operation = buildOperation(s, glamSite, schemaAsset, locks, parentOperation, maintenanceAssets, false);
                        // A null operation still adds the asset, as a plain schedule with no lock
                        // rules.
                        if (operation == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("In effect this will become a normal schedule.");
                            }
                            assetLogic.setOperations(null);
                        } else {
                            // Re-sets the type that buildOperation already set from the same
                            // operation.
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
                    // One asset with no lock stops the loop. The assets added before it remain in
                    // the list, but success is false.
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
     * Builds the asset logic for a sync. Doors and gates get their operation with every lock
     * forced OPEN. Every other asset is marked as maintenance and gets an OPEN rule for each rule
     * that belongs to a safe-door group's exit asset.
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
                // Logged at warn level for every asset.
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
                                // Only rules whose operation belongs to the group's exit asset are
                                // turned into OPEN rules here.
                                if (exitAsset.equals(assetRule.getOperation().getAsset())) {
                                    LockOperation lockOperation = null;
                                    if (assetLogic.getOperations() == null) {
                                        lockOperation = new LockOperation();
                                    } else {
                                        lockOperation = assetLogic.getOperations();
                                    }
                                    lockOperation.setOperation(assetRule.getOperation().getOperationType());
                                    LockRule lockRule = new LockRule();
                                    lockRule.setAssetId(assetGroup.getAssetExit().getAssetId());
                                    lockRule.setRule(assetRule.getRuleState());
                                    // The apId comes from this asset's access point, but rfId and
                                    // description come from the exit asset's access point, which
                                    // is looked up next.
                                    lockRule.setApId(assetMainAp.getAccessPointId());
                                    // This reassigns assetMainAp to the exit asset's row, so later
                                    // iterations, and the access point id built into the
                                    // maintenance key, use the exit asset's access point. A
                                    // missing row throws at the next line.
                                    assetMainAp = (GlamSiteApAsset) s.createCriteria(
                                            GlamSiteApAsset.class).add(
                                                    Expression.and(
                                                            Expression.eq("glamSite.sitePointId", glamSite.getSitePointId()),
                                                            Expression.eq("glamSchemaAsset.assetId", exitAsset.getAssetId()))).
                                            uniqueResult();
                                    GlamAccessPoint ap = null;
                                    if (!locks.containsKey(assetMainAp.getAccessPointId())) {
                                        ap = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).
                                                add(Expression.eq("accessPointId", assetMainAp.getAccessPointId())).
                                                uniqueResult();
                                        locks.put(assetMainAp.getAccessPointId(), ap);
                                    } else {
                                        ap = locks.get(assetMainAp.getAccessPointId());
                                    }
                                    lockRule.setRfId(ap.getAccessPointRfId());
                                    lockRule.setDescription(ap.getAccessPointDescription());
                                    lockRule.setState(Lock.eLockState.OPEN);
                                    lockOperation.getRules().add(lockRule);
                                    // Rules from several matches build up in one operation. Its
                                    // type is whatever the last match set.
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
     * Saves one schedule log row per asset, all sharing the transaction's start and end. Nothing
     * is written when the asset rules are null.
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

    private static final int KEYHOLDER_NOT_IN_SCHED_AREA = 50;

    /**
     * The notification row is created on first use when it does not exist, so later calls reuse
     * it.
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

    private static final int FINGERPRINT_MISMATCH = 51;

    private void logFingerprintMismatch(Session s, GlamAccessObjectKey glamKey, GlamObjholder glamObjHolder) {
        // Without a key there is no access object to attach, so nothing is logged.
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
        // The log time is the current time in epoch seconds, truncated to int.
        apLog.setKeyLogTime((int) (System.currentTimeMillis() / 1000L));
        apLog.setLogNotificationId(glamNotify);
        apLog.setApLogLocation(glamKey.getKeyLocation());
        s.save(apLog);
    }

    private static final int KEYHOLDER_AT_SITE = 60;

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
        // The event is published before it is saved. If the save fails, the message has still gone
        // out.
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

    private static final int KEYHOLDER_ALREADY_AT_SITE = 61;
    private static final int SITE_SCHEMA_NOT_VALIDATED = 63;
    private static final int SITE_NOT_VALIDATED = 64;

    /**
     * Runs in its own session and transaction, separate from the caller's. A HibernateException is
     * logged and rolled back, not thrown. An unknown notificationId writes nothing but still
     * commits.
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
                // The flush in finally also runs after a rollback or a commit, and any exception
                // it throws escapes from the finally block.
                s.flush();
                s.close();
            }
        }
    }

    private void anotherUserAtSite(long timeSeconds,
            GlamSite glamSite,
            GlamSiteTransaction siteTransaction) throws HibernateException {
        // The log is written under the keyholder and key already holding the site, not the new
        // arrival.
        handleSiteNotification(timeSeconds,
                glamSite,
                siteTransaction,
                KEYHOLDER_ALREADY_AT_SITE,
                glamSite.getSiteInUseBy(),
                glamSite.getSiteInUseByAoId());
    }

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

}
