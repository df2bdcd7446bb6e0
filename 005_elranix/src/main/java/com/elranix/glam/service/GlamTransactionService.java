/*
 * Runs a JAX-RS resource under /transaction that stores access transactions, each a time window
 * with an optional GPS area and per-lock schedules, and serves the schedule lists that keys
 * download. The admin endpoints validate input, resolve locks, keyholders and groups through DAOs
 * that borrow the session factory of the injected TransactionDao, and report outcomes through
 * ResultUtils status codes. The download endpoints share one pipeline: look up the key's schedules
 * at a requested time, widening the window in mobile mode; merge the holder's unsafe schedules;
 * reduce to one schedule per lock, or number repeated schedules per lock in mobile mode; sort and
 * convert. The finished list can then be cut to a per-key limit taken from the key's software
 * version. Injected flags decide whether inactive keyholders, unvalidated keys and non-fingerprint
 * keys get anything.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.api.Transaction;
import com.elranix.glam.api.TransactionGroup;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.api.daemon.DTransaction;
import com.elranix.glam.converter.ConverterDSchedule;
import com.elranix.glam.converter.ConverterSchedule;
import com.elranix.glam.converter.ConverterTransaction;
import com.elranix.glam.converter.ConverterTransactionGroup;
import com.elranix.glam.dao.DaoFingerprint;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dao.TransactionDao.KeyTransaction;
import com.elranix.glam.dao.result.MobileTransactionResult;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionGroup;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.glam.fingerprint.FingerprintSchedule;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.mobile.api.MobileBatchResult;
import com.elranix.glam.mobile.api.MobileTransaction;
import com.elranix.glam.utils.DistanceCalc;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.TimeUtils;
import com.elranix.glam.validater.ValidateMobileTransaction;
import com.elranix.glam.validater.ValidateSchedule;
import com.elranix.glam.validater.ValidateTransGroup;
import com.elranix.glam.validater.ValidateTransaction;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Component;

@Component
@Path("/transaction")
public class GlamTransactionService
{
    private final static Logger logger = LogManager.getLogger(GlamTransactionService.class);
    
    @Context HttpServletRequest request;
    
    
    /**
     * Primary DAO for all queries here. Its session factory is also given to each KeyholderDao,
     * LockDao, ScheduleDao, KeyDao, DaoFingerprint and EventLogStaticLockDao the methods create,
     * so every lookup goes through the same factory.
     */
    @InjectParam TransactionDao daoTransaction;
    
    
    /**
     * When true, the download endpoints pass their finished schedule list through one of the limit
     * helpers, which keeps only the first N entries for the key. Each use checks for null first,
     * so an unset value counts as false.
     */
    @InjectParam("enableKeyLimits") Boolean enableKeyLimits;
    
    /**
     * When true, a keyholder flagged inactive gets none of the regular schedules, but the
     * unsafe-lock schedules are still appended. Null counts as false at each use.
     */
    @InjectParam("restrictInactive") Boolean restrictInactive;
    
    
    /**
     * Hours the mobile and soft-key lookups add to the requested time when they search for
     * schedules ahead. A null value falls back to 12 at each use.
     */
    @InjectParam("hourWindow") Long hourWindow;
    
    
    /**
     * In mobile mode, true means the look-ahead window is always searched and merged with the
     * current schedules. False or null means the window is searched only when the key has current
     * details but no schedules.
     */
    @InjectParam("returnAllSchedules") Boolean returnAllSchedules;
    
    
    /**
     * Unboxed without a null check in the serial-number endpoints, so it must be configured. When
     * true, a key found by serial whose validated flag is false gets an empty list.
     */
    @InjectParam("validateNormal") Boolean validateNormalKeys;
    
    
    /**
     * Same gate as validateNormalKeys, for soft keys fetched by id in findLatestForSoftKey. An
     * unvalidated key is logged as suspended and refused with SFC_KEY_SUSPENDED. It is also
     * unboxed without a null check.
     */
    @InjectParam("validateBTLockController") Boolean validateBTControllerKeys;
    
    
    /**
     * findLatestForSoftKey compares it, lower-cased, with "mobile" to choose the mobile pipeline.
     * Any other value, and null or empty, selects the plain pipeline.
     */
    @InjectParam("systemMode") String systemMode;
    
    
    /**
     * When true, updateMobileDTransaction asks the DAO for further schedules in the same
     * transaction groups as the key's current schedules, up to the key's limit.
     */
    @InjectParam("drillDownMobile") Boolean drillDownMobile;
    

    /**
     * Handed to the event-log DAO when a soft key is refused because it is not validated.
     */
    @InjectParam("messageService") IMessageService messageService;
    

    /**
     * Upper bound passed to DaoFingerprint.findByUserId when fingerprint records are attached to a
     * fingerprint schedule response.
     */
    @InjectParam("maxFingerprints") Integer maxFingerprints;
    
    
    /**
     * Unboxed without a null check. When true, the key-id and key-serial endpoints return OK at
     * once with an empty list, so only the fingerprint endpoints and the soft-key endpoint hand
     * out schedules.
     */
    @InjectParam("allowFingerprintOnly") Boolean allowFingerprintOnly;
    
    
    /**
     * When true, each schedule returned to a soft key carries its lock's MAC address in
     * schedFieldA.
     */
    @InjectParam("includeSoftkeyMAC") Boolean includeSoftkeyMAC;
    
    
    /**
     * Maps a trimmed key software version string to the largest number of schedules sent to that
     * key. A version missing from the map falls back to MAX_SECOND_GEN_KEY, and a null version to
     * MAX_UNKNOWN_VER_KEY. getMaxTransactionsForKey and the three limit helpers read it.
     */
    private final static Map<String, Integer> MAX_KEY_TRANSACTIONS;
    /**
     * Evaluates to 180. It is also the starting value of every limit computation before the
     * version checks replace it.
     */
    private final static int MAX_UNKNOWN_VER_KEY = 45 * 4;// limit for keys without a known software version
    /**
     * Evaluates to 800, so any version string not in the table allows far more schedules than a
     * listed one.
     */
    private final static int MAX_SECOND_GEN_KEY = 200 * 4;// limit for key versions not listed in the map
    /**
     * Read only by handlePositionBasedKeyTransactionLimit, when a key is flagged as limited but
     * its own limit is zero or negative.
     */
    private final static int MAX_KEY_POS_TRANS = 18;// default limit for keys with their own transaction limit
    
    /**
     * Fills the version table once at class load and wraps it unmodifiable, so any later put
     * throws UnsupportedOperationException. For example, "6.2.5" maps to 30 and "6.2.4" to 100.
     */
    static
    {
        Map<String, Integer> temp = new HashMap<String, Integer>();
        temp.put("5.5.1", 100);
        temp.put("5.5.2", 30);
        temp.put("6.2.0", 100);
        temp.put("6.2.1", 100);
        temp.put("6.2.2", 100);
        temp.put("6.2.3", 100);
        temp.put("6.2.4", 100);
        temp.put("6.2.5", 30);
        temp.put("6.2.6", 30);
        temp.put("7.0.0", 30);
        temp.put("7.0.1", 30);
        temp.put("7.0.2", 30);
        MAX_KEY_TRANSACTIONS = Collections.unmodifiableMap(temp);
    }
    
    
    /**
     * Lists transactions one page at a time for the admin view. The query parameters become four
     * Criterion filters: transaction fields, keyholder name, lock description and job card. The
     * DAO counts every match for totRowCount and then fetches the page, and each entity is
     * flattened into a Transaction. With returnSchedules, the schedules are attached and folded
     * into one confirmation status.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Transaction>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("transactionDateStart") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged,
            @DefaultValue("") @QueryParam("transStart") String transStart,
            @DefaultValue("") @QueryParam("transEnd") String transEnd,
            @DefaultValue("") @QueryParam("userId") String userId,
            @DefaultValue("") @QueryParam("lockId") String lockId,
            @DefaultValue("") @QueryParam("lockDesc") String lockDesc,
            @DefaultValue("") @QueryParam("transGroupId") String transGroupId,
            @DefaultValue("false") @QueryParam("returnSchedules") boolean returnSchedules,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("transDesc") String transDesc,
            @DefaultValue("") @QueryParam("jobCard") String jobCard)
    {   
        Result<PaginationList<Transaction>> result = new Result<PaginationList<Transaction>>();
        PaginationList<Transaction> pageTransList = new PaginationList<Transaction>();
        pageTransList.setQueryRowCount(limit);
        pageTransList.setQueryOffset(offset);
        Integer startTime = null;
        Integer endTime = null;
        try
        {
            // The two times are parsed as integers in order. A bad end leaves a good start in
            // place: transStart "100" with transEnd "x" filters on start 100 only. A bad start
            // leaves both null, because the end is never reached.
            startTime = (transStart != null && !transStart.isEmpty()  ? Integer.valueOf(Integer.parseInt(transStart)) : null);
            endTime = (transEnd != null && !transEnd.isEmpty()  ? Integer.valueOf(Integer.parseInt(transEnd)) : null);
        }
        catch (NumberFormatException ex)
        {
            logger.warn("Could not parse transaction date filter.");
        }
        
        // The status is set to OK before any query runs. No HibernateException is caught in this
        // method, so a DAO failure leaves it instead of becoming an error status.
        ResultUtils.ok(result);
        
        Criterion filter = daoTransaction.buildFilter(startTime, endTime, userId, lockId, transGroupId, transDesc);
        Criterion filterKeyholder = daoTransaction.buildFilterKeyholder(firstName, lastName);
        Criterion filterLock = daoTransaction.buildFilterLock(lockDesc);
        Criterion filterSchedule = daoTransaction.buildScheduleFilter(jobCard);
                
        // The count uses the same filters and returnSchedules flag as the page query. totRowCount
        // is therefore the number of matches across all pages, while limit and offset only shape
        // the list.
        int cnt = daoTransaction.getCount(filter, filterKeyholder, filterLock, filterSchedule, returnSchedules);
        pageTransList.setTotRowCount(cnt);
        
        List<GlamTransaction> transactions = daoTransaction.getTransactions(limit, offset, orderOn, orderBy, returnSchedules, filter, filterKeyholder, filterLock, filterSchedule);
        if (transactions != null)
        {
            ConverterSchedule convSched = new ConverterSchedule();
            ConverterTransaction convTrans = new ConverterTransaction();
            List<Schedule> transSchedules = new ArrayList<Schedule>();
            Transaction trans = null;
            
            for (GlamTransaction glamTrans : transactions)
            {  
                trans = new Transaction();

                trans.setTransId(glamTrans.getTransactionId());
                trans.setTransDesc(glamTrans.getTransactionDescription());
                trans.setJobCard(glamTrans.getTransactionJobCard());
                trans.setGroupId(glamTrans.getTransactionGroupId());

                // A transaction linked to a GlamPoint takes its radius, coordinates and point id
                // from that point. Otherwise its own radius and location are copied when present,
                // with X read as longitude and Y as latitude, matching the Coordinate built in
                // transactionAdd.
                if (glamTrans.getGlamPoint() == null)
                {
                    if (glamTrans.getTransactionGpsRadius() != null)
                    {
                        trans.setRadius(glamTrans.getTransactionGpsRadius());
                    }

                    if (glamTrans.getTransactionLocation() != null)
                    {
                        trans.setLongitude(glamTrans.getTransactionLocation().getX());
                        trans.setLatitude(glamTrans.getTransactionLocation().getY());
                    }
                }
                else
                {
                    GlamPoint p = glamTrans.getGlamPoint();
                    trans.setRadius(p.getPointRadius().floatValue());
                    trans.setLongitude(p.getPointLocation().getX());
                    trans.setLatitude(p.getPointLocation().getY());
                    trans.setPointId(p.getPointId());
                }

                // A missing start or end date is reported as 0 rather than null; transactionAdd
                // turns 0 back into null on the way in.
                if (glamTrans.getTransactionDateStart() != null)
                {
                    trans.setTranStart(glamTrans.getTransactionDateStart());
                }
                else
                {
                    trans.setTranStart(0);
                }

                if (glamTrans.getTransactionDateEnd() != null)
                {
                    trans.setTransEnd(glamTrans.getTransactionDateEnd());
                }
                else
                {
                    trans.setTransEnd(0);
                }
                
                pageTransList.getList().add(trans);
            
                // Schedules are attached only when asked for. Otherwise the transaction carries no
                // schedule list and no confirmation status.
                if (returnSchedules)
                {
                    if (glamTrans.getGlamTransactionScheduleCollection() != null)
                    {
                        transSchedules = new ArrayList<Schedule>();
                        trans.setSchedules(transSchedules);
                        
                        int i = 0;
                        // Folds the schedules into one status. The first schedule's confirmation
                        // is taken, and any later schedule with a different status turns it into
                        // PENDING. Once PENDING, every later comparison keeps it PENDING:
                        // APPROVED, APPROVED, DECLINED gives PENDING. An empty collection leaves
                        // the APPROVED default.
                        IShareLockEnums.eScheduleConfirmation confirmation = IShareLockEnums.eScheduleConfirmation.APPROVED;
                        Schedule sched;
                        for (GlamTransactionSchedule dboTrans : glamTrans.getGlamTransactionScheduleCollection())
                        {
                            if (logger.isDebugEnabled()) logger.debug("udpateTransaction - Transaction start date " + trans.getTranStart() + " End: " + trans.getTransEnd());
                            sched = convSched.toAPIInstance(dboTrans);
                            transSchedules.add(sched);
                            
                            if (i++ == 0)
                            {
                                confirmation = sched.getScheduleConfirmation();
                            }
                            else
                            {
                                if (confirmation != sched.getScheduleConfirmation())
                                {
                                    confirmation = IShareLockEnums.eScheduleConfirmation.PENDING;
                                }
                            }
                        }
                        
                        trans.setTransactionConfirmation(confirmation);
                    }
                }
            }
        }
        
        
        result.setResult(pageTransList);
        
        return result;
    }
    
    /**
     * Returns the schedules valid now for a key given by id, grouped under API Transaction
     * objects. The DAO resolves the key's schedules and holder for the current time.
     * updateTransaction keeps one schedule per lock and groups them by transaction, and
     * updateUnsafeTransactions then appends each of the holder's unsafe schedules as its own
     * single-schedule transaction. totRowCount is not filled in.
     */
    @GET
    @Path("/for/key/id/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Transaction>> findForKey(@PathParam("keyId") String keyId,
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        
        Result<PaginationList<Transaction>> result = new Result<PaginationList<Transaction>>();
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        result.setServiceResultCode("SFC_OK");
        
        // In fingerprint-only mode the request is answered with OK before any lookup. The page
        // list is created further down, so this response has no result body at all.
        if (allowFingerprintOnly)
        {
            logger.info("Only fingerprint keys are allowed to be used on this system");
            ResultUtils.ok(result);
            return result;
        }
        
       
        // The lookup always uses the current time; there is no time parameter on this endpoint.
        KeyTransaction keyTransDetails = daoTransaction.findKeyTransactionSchedules(keyId, Calendar.getInstance().getTime());
        
        PaginationList<Transaction> pageTransList = new PaginationList<Transaction>();
        
        System.out.println("here??");
        // When the DAO returns no details, the response is an empty list with status OK.
        if (keyTransDetails != null)
        {
            updateTransaction(keyTransDetails.getSchedules(), pageTransList);
            
            // Unsafe schedules are looked up by keyholder id and appended after the regular ones,
            // so they skip the one-per-lock reduction that updateTransaction applies.
            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeTransactions(keyTransDetails.getObjHolderId());
            updateUnsafeTransactions(unsafeSchedules, pageTransList);
        }
        
        
        result.setResult(pageTransList);
        
        return result;
    }
    
    /**
     * Creates or rewrites a transaction from the API object and then sets its schedules. With a
     * transaction id, the stored entity is loaded and its dates, description, group, location and
     * radius are overwritten. Without one, the converter builds a new entity, marks it as owner
     * and adds it, and the generated id is written back into trans. In both cases, if trans
     * carries schedules, each one is resolved to a lock and keyholder and rebuilt as a STATIC
     * schedule, and the entity is updated once more.
     */
    private ServiceResult<Transaction, ServiceErrorList> transactionAdd(Transaction trans)
    {
        ServiceResult<Transaction, ServiceErrorList> result = new ServiceResult<Transaction, ServiceErrorList>();
        
        KeyholderDao daoKeyholder = new KeyholderDao();
        daoKeyholder.setSessionFactory(daoTransaction.getSessionFactory());
        daoKeyholder.findKeyholderById(trans.getTransId());
        GlamTransaction glamTrans = null;
        if (trans.getTransId() != null && !trans.getTransId().isEmpty())
        {
            if (logger.isDebugEnabled()) logger.debug("Find transaction using id: " + trans.getTransId());
            
            GlamTransactionGroup transactionGroup = null;
            // Group resolution: a non-empty group id selects an existing group through
            // findTransactionGroup. Otherwise a non-empty group name is passed to
            // createTransactionGroup. With neither, no group is touched.
            if (trans.getTransactionGroup() != null)
            {
                if (trans.getTransactionGroup().getGroupId() != null && !trans.getTransactionGroup().getGroupId().isEmpty())
                {
                    transactionGroup = daoTransaction.findTransactionGroup(trans.getTransactionGroup().getGroupId());
                }
                else if (trans.getTransactionGroup().getGroupName() != null && !trans.getTransactionGroup().getGroupName().isEmpty())
                {
                    transactionGroup = daoTransaction.createTransactionGroup(trans.getTransactionGroup().getGroupName());
                }
            }
            
            glamTrans = daoTransaction.findByTransactionId(trans.getTransId());
            // An unknown id ends the request with the teapot status and nothing further happens,
            // even if a group was just created above.
            if (glamTrans == null)
            {
                ResultUtils.teapot(result);
                return result;
            }
            
            // Zero in the API means no date, so it is stored as null; the listing code turns null
            // back into 0.
            glamTrans.setTransactionDateStart((trans.getTranStart() == 0 ? null : trans.getTranStart()));
            glamTrans.setTransactionDateEnd((trans.getTransEnd() == 0 ? null : trans.getTransEnd()));
            glamTrans.setTransactionDescription(trans.getTransDesc());
            
            // A null group, from an unknown id or no group data, keeps the group the stored
            // transaction already has.
            if (transactionGroup != null) glamTrans.setTransactionGroup(transactionGroup);
            
            // Both longitude and latitude must be non-zero for the location to change. If either
            // one is 0, the stored location is kept as it was.
            if (trans.getLongitude() != 0 && trans.getLatitude() != 0)
            {
                Coordinate coor = new Coordinate(trans.getLongitude(), trans.getLatitude());
                glamTrans.setTransactionLocation(new GeometryFactory().createPoint(coor));
            }

            // A radius of 0 leaves the stored radius unchanged. Other values are first truncated
            // to int: 120 gives (int)(120 / 50) = 2, then (2 + 1) * 50 = 150. 149.9 truncates to
            // 149 and also becomes 150. 100.5 truncates to 100, which is already a multiple, so
            // 100 is stored.
            if (trans.getRadius() != 0)
            {
                // round the radius up to the next multiple of 50
                if (((int) trans.getRadius()) % 50 != 0) {
                    int rad = (int) ((double) trans.getRadius() / 50.0);
                    rad = ((rad + 1) * 50);
                    glamTrans.setTransactionGpsRadius((float) rad);
                } else {
                    glamTrans.setTransactionGpsRadius((float) ((int) trans.getRadius()));
                }
            }

            // A HibernateException from this update is caught and reported as an internal error
            // before any schedule is processed.
            try
            {
                daoTransaction.update(glamTrans);
                ResultUtils.updated(result);
            }
            catch (HibernateException ex)
            {
                logger.error("Could not add the keyholder. " + ex);
                ResultUtils.internal_error(result);
                return result;
            }
            
            
        }
        else
        {
            // Same group resolution as in the update branch: the id takes precedence over the
            // name.
            GlamTransactionGroup transactionGroup = null;
            if (trans.getTransactionGroup() != null)
            {
                if (trans.getTransactionGroup().getGroupId() != null && !trans.getTransactionGroup().getGroupId().isEmpty())
                {
                    transactionGroup = daoTransaction.findTransactionGroup(trans.getTransactionGroup().getGroupId());
                }
                else if (trans.getTransactionGroup().getGroupName() != null && !trans.getTransactionGroup().getGroupName().isEmpty())
                {
                    transactionGroup = daoTransaction.createTransactionGroup(trans.getTransactionGroup().getGroupName());
                }
            }

            
            // New transactions are built entirely by the converter from the API object, so every
            // field mapping for creation lives there, not in this method.
            ConverterTransaction conv = new ConverterTransaction();
            glamTrans = conv.toDBOInstance(trans);
            glamTrans.setTransactionIsOwner(Boolean.TRUE);
            
            
            try {
                if (transactionGroup != null)
                {
                    if (logger.isDebugEnabled()) logger.debug("Adding transaction to : " + transactionGroup.getTransGroupName() + " group.");
                    // Only the group id column is set on a new entity, where the update branch
                    // sets the group object itself.
                    glamTrans.setTransactionGroupId(transactionGroup.getTransGroupId());
                }

                // add returns the generated id. Copying it into trans lets the endpoint's
                // response, which returns trans, show the id of the new transaction.
                String id = daoTransaction.add(glamTrans);
                trans.setTransId(id);
                ResultUtils.created(result);
            } catch (HibernateException ex) {
                logger.error("Could not add the keyholder. " + ex);
                ResultUtils.internal_error(result);
                return result;
            }
        }
        

        
        
        // A null schedule list leaves the stored schedules as they are. A non-null list, even an
        // empty one, replaces the entity's collection with a fresh list that holds only the
        // schedules resolved below.
        if (trans.getSchedules() != null)
        {

            // The new collection is set on the entity before it is filled, so every schedule added
            // in the loop belongs to the entity passed to the final update.
            Collection<GlamTransactionSchedule> schedules = new ArrayList<GlamTransactionSchedule>();
            glamTrans.setGlamTransactionScheduleCollection(schedules);
            
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoTransaction.getSessionFactory());

            ConverterSchedule conv = new ConverterSchedule();
            ScheduleDao daoSched = new ScheduleDao();
            daoSched.setSessionFactory(daoTransaction.getSessionFactory());

            for (Schedule sched : trans.getSchedules())
            {
                System.out.println("-=========================================-");
                System.out.println("Confirmation: " + sched.getScheduleConfirmation());
                System.out.println("Operation: " + sched.getScheduleOperation());
                System.out.println("-=========================================-");
                try
                {
                    // A schedule whose lock or keyholder id is unknown is skipped. An unknown lock
                    // prints to standard output and an unknown keyholder logs an error; neither
                    // adds to the result. Lookup exceptions are printed too, and the loop moves on
                    // to the next schedule.
                    GlamAccessPoint glamLock = daoLock.findLockById(sched.getLockId());
                    if (glamLock != null)
                    {
                        GlamObjholder glamObjectholder = daoKeyholder.findKeyholderById(sched.getObjHolderId());
                        if (glamObjectholder != null)
                        {
                            System.out.println("Lock found!");
                            GlamTransactionSchedule glamTransSched = new GlamTransactionSchedule();
                            // The composite key is lock id, keyholder user id and transaction id.
                            // Schedules created here always get the type STATIC and take their
                            // confirmation and operation from the request.
                            GlamTransactionSchedulePK id = new GlamTransactionSchedulePK(glamLock.getAccessPointId(), glamObjectholder.getUsrId(), glamTrans.getTransactionId());
                            glamTransSched.setGlamTransactionSchedulePK(id);
                            glamTransSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());
                            glamTransSched.setTransactionOperation(sched.getScheduleOperation());
                            glamTransSched.setTransactionType("STATIC");
                            schedules.add(glamTransSched);
                            // The lock's description is written back into the request's schedule,
                            // so the echoed transaction shows lock names.
                            sched.setLockDescription(glamLock.getAccessPointDescription());
                        } else
                        {
                            logger.error("Could not find keyholder with id: " + sched.getObjHolderId());
                        }

                    } else
                    {
                        System.out.println("Unknown lock...skipping");
                    }
                } catch (NonUniqueResultException ex)
                {
                    System.out.println(ex);
                } catch (HibernateException ex)
                {
                    System.out.println(ex);
                }
            }
            // This second update runs outside any try block, so a HibernateException here
            // propagates to the caller instead of becoming an internal-error status.
            daoTransaction.update(glamTrans);
        } else
        {
            System.out.println("No Schedules for this transaction");
        }
        return result;
    }
    
    /**
     * Updates an existing transaction and adds schedules to it without removing any. The full
     * entity is loaded and the converter copies fields from trans onto it. Each requested schedule
     * that resolves to a known lock and keyholder is then added, unless an equal one is already in
     * the collection. On success the status is CREATED, on a Hibernate failure internal error, and
     * for an unknown id teapot with SFC_ERR_NULL_INSTANCE.
     */
    private ServiceResult<Transaction, ServiceErrorList> transactionUpdate(Transaction trans)
    {
        ServiceResult<Transaction, ServiceErrorList> result = new ServiceResult<Transaction, ServiceErrorList>();
        GlamAccessObjectKey storedKey = null;
        GlamTransaction storedTrans = null;
        
        KeyholderDao daoKeyholder = new KeyholderDao();
        daoKeyholder.setSessionFactory(daoTransaction.getSessionFactory());
        
        
        ConverterTransaction conv = new ConverterTransaction();
        // findFullTransactionById is used instead of findByTransactionId, so the loaded entity
        // carries its schedule collection for the merge below.
        storedTrans = daoTransaction.findFullTransactionById(trans.getTransId());
        
        if (storedTrans != null)
        {
                // Fields are copied onto the loaded entity before the schedule check. When trans
                // has no schedule list, this method makes no update call and sets no status code
                // on the result.
                conv.updateDBOIntance(trans, storedTrans);
            
            if (trans.getSchedules() != null)
            {

                // Unlike transactionAdd, the existing collection is kept and only extended, so
                // stored schedules that are missing from the request stay in place. A null
                // collection is first replaced by a new list on the entity.
                Collection<GlamTransactionSchedule> schedules = storedTrans.getGlamTransactionScheduleCollection();
                if (schedules == null)
                {
                    schedules = new ArrayList<GlamTransactionSchedule>();
                    storedTrans.setGlamTransactionScheduleCollection(schedules);
                }

                LockDao daoLock = new LockDao();
                daoLock.setSessionFactory(daoTransaction.getSessionFactory());

                ConverterSchedule conv2 = new ConverterSchedule();
                ScheduleDao daoSched = new ScheduleDao();
                daoSched.setSessionFactory(daoTransaction.getSessionFactory());

                for (Schedule sched : trans.getSchedules())
                {
                    System.out.println("=========================================");
                    System.out.println("Confirmation: " + sched.getScheduleConfirmation());
                    System.out.println("Operation: " + sched.getScheduleOperation());
                    System.out.println("=========================================");
                    try
                    {
                        // An unknown lock is printed and skipped, and an unknown keyholder is
                        // skipped silently. Lookup exceptions are printed and the loop continues.
                        GlamAccessPoint glamLock = daoLock.findLockById(sched.getLockId());
                        if (glamLock != null)
                        {
                            GlamObjholder glamObjectholder = daoKeyholder.findKeyholderById(sched.getObjHolderId());
                            if (glamObjectholder != null)
                            {
                                System.out.println("Lock found!");
                                GlamTransactionSchedule glamTransSched = new GlamTransactionSchedule();
                                GlamTransactionSchedulePK id = new GlamTransactionSchedulePK(glamLock.getAccessPointId(), glamObjectholder.getUsrId(), storedTrans.getTransactionId());
                                glamTransSched.setGlamTransactionSchedulePK(id);
                                glamTransSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());
                                glamTransSched.setTransactionOperation(sched.getScheduleOperation());
                                glamTransSched.setTransactionType("STATIC");
                                // contains depends on GlamTransactionSchedule's equality, so a
                                // schedule equal to one already in the collection is not added a
                                // second time.
                                if (!schedules.contains(glamTransSched))
                                {
                                    schedules.add(glamTransSched);
                                }
                            }

                        } else
                        {
                            System.out.println("Unknown lock...skipping");
                        }
                    } catch (NonUniqueResultException ex)
                    {
                        System.out.println(ex);
                    } catch (HibernateException ex)
                    {
                        System.out.println(ex);
                    }
                }
                // A single update saves the field changes and all added schedules together. A
                // HibernateException sets the internal-error status with SFC_ERR_GENERAL.
                try
                {
                    daoTransaction.update(storedTrans);
                    result.setResultCode(StatusCode.CREATED.getStatusCode());
                    result.setResultMessage(StatusCode.CREATED.getStatusMsg());
                    result.setServiceResultCode("SFC_OK");
                } catch (HibernateException ex)
                {
                    logger.error("Could not add the keyholder. " + ex);
                    System.out.println("Error adding key: " + ex);
                    result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                    result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                    result.setServiceResultCode("SFC_ERR_GENERAL");
                }

            } else
            {
                System.out.println("No Schedules for this transaction");
            }
        }
        else
        {
            result.setResultCode(StatusCode.IM_A_TEAPOT.getStatusCode());
            result.setResultMessage(StatusCode.IM_A_TEAPOT.getStatusMsg());
            result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
        }
        return result;
    }
    
    /**
     * Returns a new list holding the first maxTransactions entries of pageTransList, with the
     * limit taken from the key's trimmed software version by the same rule as
     * getMaxTransactionsForKey. The input list is left unchanged. For example, a key reporting "
     * 6.2.5 " gets 30, so 45 schedules are cut to the first 30; an unlisted version gets 800 and a
     * null version 180. Paging fields are not copied, so the caller sets the total row count on
     * the returned list.
     */
    private PaginationList<DSchedule> handleLatestKeyTransactionLimit(PaginationList<DSchedule> pageTransList, GlamAccessObjectKey key)
    {
        PaginationList<DSchedule> actualTransList = new PaginationList<DSchedule>();
        
        int totalCount = 0;
        
        // Starts at 180, and the branches below replace it for keys whose version is known or not
        // listed.
        int maxTransactions = MAX_UNKNOWN_VER_KEY;
        if (key.getKeySwVersion() == null)
        {
            logger.info("Unknown version default to maximum of 256 transactions.");
            maxTransactions = MAX_UNKNOWN_VER_KEY;
        }
        else if (MAX_KEY_TRANSACTIONS.containsKey(key.getKeySwVersion().trim()))
        {
            maxTransactions = MAX_KEY_TRANSACTIONS.get(key.getKeySwVersion().trim());
        }
        else
        {
            maxTransactions = MAX_SECOND_GEN_KEY;
        }
        
        for (DSchedule dtrans : pageTransList.getList())
        {
            actualTransList.getList().add(dtrans);
            // The counter is incremented before the test, so exactly maxTransactions items are
            // kept when enough exist. With a limit of 30, the loop stops right after copying the
            // 30th entry.
            if (++totalCount >= maxTransactions) {
                break;
            }
        }
        
        if (logger.isDebugEnabled()) logger.debug("Max allowed schedules for this key: " + maxTransactions + ". Number of schedules being sent down: " + totalCount);
        
        return actualTransList;
    }
    
    /**
     * Serves a fingerprint key. The DAO resolves the key and holder from the print text, the key
     * serial and the requested time. The response holds the key's schedules plus up to
     * maxFingerprints fingerprint records of the holder. The schedules come from
     * updateLatestDTransaction, which keeps one schedule per lock with the newest change first,
     * followed by the unsafe schedules in the same form.
     */
    @GET
    @Path("/static/for/key/by/fingerprint/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<FingerprintSchedule> findLatestForFingerprint(@PathParam("keySerialNo") int keySerial,
            @DefaultValue("") @QueryParam("print") String print,
            @DefaultValue("") @QueryParam("time") String time,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        FingerprintSchedule fingerprintSchedule = new FingerprintSchedule();
        Result<FingerprintSchedule> fingerScheduleResult = new Result<FingerprintSchedule>();
        fingerScheduleResult.setResult(fingerprintSchedule);

        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        fingerprintSchedule.setSchedules(pageTransList);
        
        // The time parameter is parsed by TimeUtils and replaces the current time for the schedule
        // lookup. When it is empty, the lookup runs at the current time.
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }
        
        KeyTransaction keyTransDetails = null;
        try
        {
            // Unlike the serial endpoints, there is no fingerprint-only check or key-validation
            // gate here; the DAO does the whole lookup.
            keyTransDetails = daoTransaction.findKeyTransactionSchedulesByFingerprint(print, keySerial, transDate);
        }
        catch (TransactionException ex)
        {
            // A TransactionException is mapped to not acceptable, with the exception's message and
            // its subtype's sfc code in the result and no schedules.
            ResultUtils.not_acceptable(fingerScheduleResult);
            fingerScheduleResult.setResultMessage(ex.getMessage());
            fingerScheduleResult.setServiceResultCode(ex.getSubtype().sfc());
            return fingerScheduleResult;
        }
        
        if (keyTransDetails != null)
        {
            int cnt = 0;

            // With restrictInactive on, an inactive holder's regular schedules are skipped and cnt
            // stays 0, but the unsafe schedules below are still added.
            if (restrictInactive != null && restrictInactive) {
                if (keyTransDetails.isIsKeyholderActive()) {
                    cnt = updateLatestDTransaction(keyTransDetails.getKey(),
                            keyTransDetails.getSchedules(), pageTransList);
                } else {
                    logger.info("Keyholder inactive...not sending active schedules down!");
                }
            } else {
                cnt = updateLatestDTransaction(keyTransDetails.getKey(),
                        keyTransDetails.getSchedules(), pageTransList);
            }

            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeTransactions(keyTransDetails.getObjHolderId());
            // updateLatestDTransaction runs a second time on the unsafe list with the same page
            // list. Unsafe schedules therefore follow all regular ones and are reduced per lock
            // separately from them.
            int unsafeCnt = updateLatestDTransaction(keyTransDetails.getKey(), unsafeSchedules, pageTransList);

            // The limit keeps the first entries, so when it cuts, the unsafe schedules at the end
            // go first. The limited list replaces the response's schedules.
            if (enableKeyLimits != null && enableKeyLimits) {
                PaginationList<DSchedule> updatedList = this.handleLatestKeyTransactionLimit(pageTransList, keyTransDetails.getKey());
                fingerprintSchedule.setSchedules(updatedList);
            }
            
            // The total row count is set on whichever list the response now holds, but it is the
            // count from before any limit.
            fingerprintSchedule.getSchedules().setTotRowCount(cnt + unsafeCnt);
            
            // Fingerprints are attached only when details were found. Otherwise the response is OK
            // with an empty schedule list and no fingerprints.
            DaoFingerprint daoFingerprint = new DaoFingerprint(daoTransaction.getSessionFactory());
            Fingerprint[] fps = daoFingerprint.findByUserId(keyTransDetails.getObjHolderId(), maxFingerprints);
            fingerprintSchedule.setFingerprints(fps);
        }
        
        ResultUtils.ok(fingerScheduleResult);
        return fingerScheduleResult;
    }
    

    /**
     * Mobile-mode version of the fingerprint endpoint. After the fingerprint lookup it may widen
     * the time window by hourWindow hours. It then hands the key's schedules and the holder's
     * unsafe mobile schedules to updateMobileDTransaction, which orders them by start time and
     * numbers repeated schedules per lock. Limit, total count and fingerprints are handled as in
     * findLatestForFingerprint.
     */
    @GET
    @Path("/mobile/for/key/by/fingerprint/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<FingerprintSchedule> findLatestMobileForFingerprint(@PathParam("keySerialNo") int keySerialNo,
            @DefaultValue("") @QueryParam("print") String print,
            @DefaultValue("") @QueryParam("time") String time,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        FingerprintSchedule fingerprintSchedule = new FingerprintSchedule();
        Result<FingerprintSchedule> fingerScheduleResult = new Result<FingerprintSchedule>();
        fingerScheduleResult.setResult(fingerprintSchedule);

        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        fingerprintSchedule.setSchedules(pageTransList);
        
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }
        
        
        
        KeyTransaction keyTransDetails = null;
        try
        {
            keyTransDetails = daoTransaction.findKeyMobileTransactionSchedulesByFingerprint(print, keySerialNo, transDate);
        }
        catch (TransactionException ex)
        {
            ResultUtils.not_acceptable(fingerScheduleResult);
            fingerScheduleResult.setResultMessage(ex.getMessage());
            fingerScheduleResult.setServiceResultCode(ex.getSubtype().sfc());
            return fingerScheduleResult;
        }
        
        // With returnAllSchedules on, the look-ahead window (hourWindow hours, default 12) is
        // always searched by key serial. Its schedules are appended to the current ones, or its
        // details are used alone when there are no current details or no current list.
        if (returnAllSchedules != null && returnAllSchedules) {
            long hour = ((hourWindow == null) ? 12 : hourWindow);
            KeyTransaction futureDetails = null;


            if (logger.isInfoEnabled()) {
                logger.info("Adding " + hour + " hours to the schedule window...");
            }
            // The window search uses the key serial, not the fingerprint, so when it replaces the
            // current details, the holder and activity flag come from that serial lookup.
            futureDetails = daoTransaction.checkForKeyTransactionSchedulesBySerial(keySerialNo, transDate, hour);

            if (keyTransDetails == null || keyTransDetails.getSchedules() == null) {
                keyTransDetails = futureDetails;
            } else {
                if (futureDetails != null && futureDetails.getSchedules() != null) {
                    keyTransDetails.getSchedules().addAll(futureDetails.getSchedules());
                }
            }
        } else {
            // Without returnAllSchedules, the window is searched only when the fingerprint lookup
            // returned details with no schedules. Null details stay null and give an empty OK
            // response.
            if (null != keyTransDetails) {
                if (keyTransDetails.getSchedules() == null || keyTransDetails.getSchedules().isEmpty()) {
                    long hour = ((hourWindow == null) ? 12 : hourWindow);
                    if (logger.isInfoEnabled()) {
                        logger.info("Adding " + hour + " hours to the schedule window...");
                    }
                    keyTransDetails = daoTransaction.checkForKeyTransactionSchedulesBySerial(keySerialNo, transDate, hour);
                }
            }
        }
        
        if (keyTransDetails != null)
        {
            int cnt = 0;
            logger.debug("Schedule size is: " + keyTransDetails.getSchedules().size());
            // Clearing changes the details' own list in place, so an inactive holder gets only the
            // unsafe schedules that updateMobileDTransaction appends.
            if (restrictInactive != null && restrictInactive && !keyTransDetails.isIsKeyholderActive()) {
                logger.info("Keyholder inactive...not sending active schedules down!");
                keyTransDetails.getSchedules().clear();
            }

            // unsafeCnt stays 0 because updateMobileDTransaction already counts the unsafe
            // schedules it appends. cnt alone is the full number of entries before any limit.
            int unsafeCnt = 0;
            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeMobileTransactions(keyTransDetails.getObjHolderId());
            // After this call the details' schedule list has been cleared by
            // updateMobileDTransaction, so only pageTransList holds the results.
            cnt = this.updateMobileDTransaction(transDate, keyTransDetails, pageTransList, unsafeSchedules);

            
            if (enableKeyLimits != null && enableKeyLimits) {
                PaginationList<DSchedule> updatedList = this.handleLatestKeyTransactionLimit(pageTransList, keyTransDetails.getKey());
                fingerprintSchedule.setSchedules(updatedList);
            }
            
            fingerprintSchedule.getSchedules().setTotRowCount(cnt + unsafeCnt);
            
            DaoFingerprint daoFingerprint = new DaoFingerprint(daoTransaction.getSessionFactory());
            Fingerprint[] fps = daoFingerprint.findByUserId(keyTransDetails.getObjHolderId(), maxFingerprints);
            fingerprintSchedule.setFingerprints(fps);
        }
        
        ResultUtils.ok(fingerScheduleResult);
        return fingerScheduleResult;
    }
    
    /**
     * POST entry for transactions. It validates trans, then routes by transId: a non-empty id goes
     * to transactionUpdate, which extends the schedules, and an empty one to transactionAdd, which
     * creates the transaction. A validation failure returns not acceptable with the errors, and a
     * null body returns bad request.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Transaction, ServiceErrorList> addTransaction(Transaction trans) throws IOException
    {
        ServiceResult<Transaction, ServiceErrorList> result = new ServiceResult<Transaction, ServiceErrorList>();
        result.setResult(trans);
        if (trans != null)
        {
            System.out.println("Adding transaction: " + trans.getTranStart());
            result.setResult(trans);
            
            ValidationErrorList validationErrors = new ValidateTransaction().validate(trans);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            if (serviceErrorList.getServiceErrorList().isEmpty())
            {
                if (trans.getTransId() != null && !trans.getTransId().isEmpty())
                {
                    if (logger.isDebugEnabled()) logger.debug("Updating existing transaction schedules...");
                    
                    // The helper's result replaces the local one, so trans is set on it again.
                    // After a create, trans already holds the new id that transactionAdd wrote
                    // into it.
                    result = transactionUpdate(trans);
                    result.setResult(trans);
                }    
                else
                {
                    if (logger.isDebugEnabled()) logger.debug("Creating new transaction...");
                    result = transactionAdd(trans);
                    result.setResult(trans);
                }
            }
            else
            {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Deletes a transaction with its schedules through the DAO. It echoes the deleted transaction
     * back as an API Transaction built from the entity the DAO returns, including its schedules
     * and the combined confirmation status. When the DAO returns null, the status is teapot.
     */
    @DELETE
    @Path("/{transId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Transaction, ServiceErrorList> deleteTransaction(@PathParam("transId") String transId) throws IOException
    {
        ServiceResult<Transaction, ServiceErrorList> result = new ServiceResult<Transaction, ServiceErrorList>();
        Transaction trans = null;
        // Only a null id is refused as a bad request; an empty id is passed on to the DAO.
        if (transId != null)
        {
            GlamTransaction glamTrans = daoTransaction.deleteCompleteTransaction(transId);
            if (glamTrans == null)
            {
                ResultUtils.teapot(result);
                return result;
            }
            
            
            
            ConverterSchedule convSched = new ConverterSchedule();
            ConverterTransaction convTrans = new ConverterTransaction();
            List<Schedule> transSchedules = new ArrayList<Schedule>();
            
            trans = new Transaction();

            trans.setTransId(glamTrans.getTransactionId());
            trans.setTransDesc(glamTrans.getTransactionDescription());
            
            // Only the transaction's own radius and location are copied here. A linked GlamPoint
            // is not consulted, unlike in all().
            if (glamTrans.getTransactionGpsRadius() != null)
            {
                trans.setRadius(glamTrans.getTransactionGpsRadius());
            }

            if (glamTrans.getTransactionLocation() != null)
            {
                trans.setLongitude(glamTrans.getTransactionLocation().getX());
                trans.setLatitude(glamTrans.getTransactionLocation().getY());
            }
            
            if (glamTrans.getTransactionDateStart() != null)
            {
                System.out.println("updateTransaction - Start " + glamTrans.getTransactionDateStart());
                trans.setTranStart(glamTrans.getTransactionDateStart());
                System.out.println("updateTransaction  - Converted to date value: " + trans.getTranStart());
            }
            else
            {
                trans.setTranStart(0);
            }

            if (glamTrans.getTransactionDateEnd() != null)
            {
                System.out.println("updateTransaction - End " + glamTrans.getTransactionDateEnd());
                trans.setTransEnd(glamTrans.getTransactionDateEnd());
            }
            else
            {
                trans.setTransEnd(0);
            }
                
            
            result.setResult(trans);
            
        
            if (glamTrans.getGlamTransactionScheduleCollection() != null)
            {
                transSchedules = new ArrayList<Schedule>();
                trans.setSchedules(transSchedules);

                // Same status rule as in all(): the first schedule's status is taken, any
                // different one later makes it PENDING, and APPROVED stays when there are no
                // schedules.
                int i = 0;
                IShareLockEnums.eScheduleConfirmation confirmation = IShareLockEnums.eScheduleConfirmation.APPROVED;
                Schedule sched;
                for (GlamTransactionSchedule dboTrans : glamTrans.getGlamTransactionScheduleCollection())
                {
                    logger.debug("udpateTransaction - Transaction start date " + trans.getTranStart() + " End: " + trans.getTransEnd());
                    sched = convSched.toAPIInstance(dboTrans);
                    transSchedules.add(sched);

                    if (i++ == 0)
                    {
                        confirmation = sched.getScheduleConfirmation();
                    } else
                    {
                        if (confirmation != sched.getScheduleConfirmation())
                        {
                            confirmation = IShareLockEnums.eScheduleConfirmation.PENDING;
                        }
                    }
                }

                trans.setTransactionConfirmation(confirmation);
            }
            

            
            ResultUtils.ok(result);
            
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
 
    /**
     * Adds or updates single schedules across transactions. A first pass validates each item,
     * removes invalid ones from the caller's list and records them as MultiServiceError entries. A
     * second pass resolves transaction, lock and keyholder, then adds a new schedule or rewrites
     * the operation and confirmation of the stored one. Successes are echoed in the result list
     * and failures in the error list, so a call can partly succeed.
     */
    @POST
    @Path("/schedule/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> addSchedules(List<Schedule> schedules) throws IOException
    {
        List<Schedule> added = new ArrayList<Schedule>();
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> result = new ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>>();
        MultiServiceErrorList<Schedule> errors = new MultiServiceErrorList<Schedule>();
        result.setServiceResult(errors);
        
        result.setResult(added);
        if (schedules != null)
        {
            ValidateSchedule validate = new ValidateSchedule();
            ValidationErrorList errs;
            // An explicit iterator is used so that invalid items can be removed during the loop
            // without a ConcurrentModificationException. The caller's list is changed in place.
            for (Iterator<Schedule> it = schedules.iterator(); it.hasNext();)
            {
                Schedule sched = it.next();
                errs = validate.validate(sched);
                ValidationError err;
                ServiceErrorList serviceErrors = new ServiceErrorList();
                // A missing transaction id is added as a required-field error with both length
                // bounds set to 1, next to whatever ValidateSchedule reported.
                if (sched.getTransId() == null || sched.getTransId().isEmpty())
                {
                    err = new ValidationError();
                        err.setFieldName("transId");
                        err.setIsRequired(true);
                        err.setMinLength(1);
                        err.setMaxLength(1);
                        errs.getValidationErrorList().add(err);
                }
                if (!errs.getValidationErrorList().isEmpty())
                {
                    serviceErrors.addAll(errs.getValidationErrorList());
                    MultiServiceError<Schedule> schedError = new MultiServiceError<Schedule>();
                    schedError.setObject(sched);
                    schedError.setErrors(serviceErrors);
                    errors.getMultiErrors().add(schedError);
                    it.remove();
                }
            }

            // If validation removed every item, the status is not acceptable and only the error
            // list is filled.
            if (!schedules.isEmpty())
            {
                boolean noneUpdated = true;
                GlamTransaction glamTrans;
                LockDao daoAP;
                GlamAccessPoint glamAP;
                GlamObjholder objHolder;
                KeyholderDao daoKeyholder;
                GlamTransactionSchedulePK pk;
                ScheduleDao daoSchedule;
                GlamTransactionSchedule glamSched;
                ServiceErrorList serviceErrors;
                MultiServiceError<Schedule> schedError;

                for (Schedule sched : schedules)
                {
                    // Each missing entity stops processing of that schedule with an
                    // EntityNotFoundError naming the field. The checks run in order: transId, then
                    // lockId, then usrId, so only the first missing one is reported.
                    glamTrans = daoTransaction.findByTransactionId(sched.getTransId());
                    if (glamTrans != null)
                    {
                        daoAP = new LockDao();
                        daoAP.setSessionFactory(daoTransaction.getSessionFactory());
                        glamAP = daoAP.findLockById(sched.getLockId());
                        if (glamAP != null)
                        {
                            daoKeyholder = new KeyholderDao();
                            daoKeyholder.setSessionFactory(daoTransaction.getSessionFactory());
                            objHolder = daoKeyholder.findKeyholderById(sched.getObjHolderId());
                            if (objHolder != null)
                            {
                                pk = new GlamTransactionSchedulePK(glamAP.getAccessPointId(), objHolder.getUsrId(), glamTrans.getTransactionId());

                                daoSchedule = new ScheduleDao();
                                daoSchedule.setSessionFactory(daoTransaction.getSessionFactory());
                                // The composite key is lock, keyholder user id and transaction, as
                                // in transactionAdd, so a stored schedule for the same triple is
                                // found and rewritten instead of duplicated.
                                glamSched = daoSchedule.findByPK(pk);

                                // A new schedule gets the lock description copied into the API
                                // object for the response. A stored one gets its operation and
                                // confirmation overwritten and is passed to add again, and in that
                                // case the description is not copied.
                                if (glamSched == null)
                                {
                                    glamSched = new GlamTransactionSchedule(pk);
                                    
                                    glamSched.setTransactionOperation(sched.getScheduleOperation());
                                    glamSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());            

                                    try
                                    {
                                        daoSchedule.add(glamSched);
                                        noneUpdated = false;
                                        sched.setLockDescription(glamAP.getAccessPointDescription());
                                        added.add(sched);
                                    }
                                    catch (ConstraintViolationException ex)
                                    {
                                        // In each catch, the schedule is neither echoed nor put in
                                        // the error list, so it just drops out of the response.
                                        // Constraint and uniqueness failures are logged as an
                                        // existing schedule, other Hibernate failures as errors.
                                        logger.warn("Schedule already exists. " + ex);
                                    }
                                    catch (NonUniqueResultException ex)
                                    {
                                        logger.warn("Schedule already exists");
                                    }
                                    catch (HibernateException ex)
                                    {
                                       logger.error("Could not add schedule. " + ex);
                                    }
                                }
                                else
                                {
                                    glamSched.setTransactionOperation(sched.getScheduleOperation());
                                    glamSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());            

                                    try
                                    {
                                        daoSchedule.add(glamSched);
                                        noneUpdated = false;
                                        added.add(sched);
                                    }
                                    catch (ConstraintViolationException ex)
                                    {
                                        logger.warn("Schedule already exists. " + ex);
                                    }
                                    catch (NonUniqueResultException ex)
                                    {
                                        logger.warn("Schedule already exists");
                                    }
                                    catch (HibernateException ex)
                                    {
                                       logger.error("Could not add schedule. " + ex);
                                    }
                                }
                            }
                            else
                            {
                                serviceErrors = new ServiceErrorList();
                                serviceErrors.add(new EntityNotFoundError("usrId", sched.getObjHolderId()));
                                schedError = new MultiServiceError<Schedule>(sched, serviceErrors);
                                errors.getMultiErrors().add(schedError);
                            }
                        }
                        else
                        {
                            serviceErrors = new ServiceErrorList();
                            serviceErrors.add(new EntityNotFoundError("lockId", sched.getLockId()));
                            schedError = new MultiServiceError<Schedule>(sched, serviceErrors);
                            errors.getMultiErrors().add(schedError);
                        }
                    }
                    else
                    {
                        serviceErrors = new ServiceErrorList();
                        serviceErrors.add(new EntityNotFoundError("transId", sched.getTransId()));
                        schedError = new MultiServiceError<Schedule>(sched, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                    }
                }

                // The status is OK when at least one schedule was stored, even if others failed,
                // and not acceptable when none were.
                if (noneUpdated)
                {
                    ResultUtils.not_acceptable(result);
                } else
                {
                    ResultUtils.ok(result);
                }
            } else
            {
                ResultUtils.not_acceptable(result);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }

        return result;
    }
    
    /**
     * Deletes single schedules, with the same validation pass and the same transaction, lock and
     * keyholder resolution as addSchedules. A schedule that resolves but is not stored is still
     * reported as removed, so deleting twice succeeds both times. Removed and already-absent
     * schedules are listed in the result and unresolved ones in the error list.
     */
    @DELETE
    @Path("/schedule/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> delSchedules(List<Schedule> schedules) throws IOException
    {
        List<Schedule> added = new ArrayList<Schedule>();
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> result = new ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>>();
        MultiServiceErrorList<Schedule> errors = new MultiServiceErrorList<Schedule>();
        result.setServiceResult(errors);
        
        result.setResult(added);
        if (schedules != null)
        {
            ValidateSchedule validate = new ValidateSchedule();
            ValidationErrorList errs;
            // The caller's list is pruned through the iterator exactly as in addSchedules, leaving
            // only valid items for the delete pass.
            for (Iterator<Schedule> it = schedules.iterator(); it.hasNext();)
            {
                Schedule sched = it.next();
                errs = validate.validate(sched);
                ValidationError err;
                ServiceErrorList serviceErrors = new ServiceErrorList();
                if (sched.getTransId() == null || sched.getTransId().isEmpty())
                {
                    err = new ValidationError();
                        err.setFieldName("transId");
                        err.setIsRequired(true);
                        err.setMinLength(1);
                        err.setMaxLength(1);
                        errs.getValidationErrorList().add(err);
                }
                if (!errs.getValidationErrorList().isEmpty())
                {
                    serviceErrors.addAll(errs.getValidationErrorList());
                    MultiServiceError<Schedule> schedError = new MultiServiceError<Schedule>();
                    schedError.setObject(sched);
                    schedError.setErrors(serviceErrors);
                    errors.getMultiErrors().add(schedError);
                    it.remove();
                }
            }

            if (!schedules.isEmpty())
            {
                boolean noneUpdated = true;
                GlamTransaction glamTrans;
                LockDao daoAP;
                GlamAccessPoint glamAP;
                GlamObjholder objHolder;
                KeyholderDao daoKeyholder;
                GlamTransactionSchedulePK pk;
                ScheduleDao daoSchedule;
                GlamTransactionSchedule glamSched;
                ServiceErrorList serviceErrors;
                MultiServiceError<Schedule> schedError;

                for (Schedule sched : schedules)
                {
                    glamTrans = daoTransaction.findByTransactionId(sched.getTransId());
                    if (glamTrans != null)
                    {
                        daoAP = new LockDao();
                        daoAP.setSessionFactory(daoTransaction.getSessionFactory());
                        glamAP = daoAP.findLockById(sched.getLockId());
                        if (glamAP != null)
                        {
                            daoKeyholder = new KeyholderDao();
                            daoKeyholder.setSessionFactory(daoTransaction.getSessionFactory());
                            objHolder = daoKeyholder.findKeyholderById(sched.getObjHolderId());
                            if (objHolder != null)
                            {
                                pk = new GlamTransactionSchedulePK(glamAP.getAccessPointId(), objHolder.getUsrId(), glamTrans.getTransactionId());

                                daoSchedule = new ScheduleDao();
                                daoSchedule.setSessionFactory(daoTransaction.getSessionFactory());
                                glamSched = daoSchedule.findByPK(pk);

                                // Only a stored schedule is deleted. A Hibernate failure during
                                // the delete is logged and the schedule drops out of both lists.
                                if (glamSched != null)
                                {
                                    try
                                    {
                                        daoSchedule.delete(glamSched);
                                        noneUpdated = false;
                                        added.add(sched);
                                    }
                                    catch (ConstraintViolationException ex)
                                    {
                                        logger.warn("Schedule already exists. " + ex);
                                    }
                                    catch (NonUniqueResultException ex)
                                    {
                                        logger.warn("Schedule already exists");
                                    }
                                    catch (HibernateException ex)
                                    {
                                       logger.error("Could not add schedule. " + ex);
                                    }
                                }
                                else
                                {
                                    // Counting an absent schedule as done makes the delete
                                    // repeatable: the status is OK when at least one schedule
                                    // resolved, even if nothing was removed.
                                    noneUpdated = false;
                                    added.add(sched);
                                    
                                    logger.warn("Schedule did not exist");
                                }
                            }
                            else
                            {
                                serviceErrors = new ServiceErrorList();
                                serviceErrors.add(new EntityNotFoundError("usrId", sched.getObjHolderId()));
                                schedError = new MultiServiceError<Schedule>(sched, serviceErrors);
                                errors.getMultiErrors().add(schedError);
                            }
                        }
                        else
                        {
                            serviceErrors = new ServiceErrorList();
                            serviceErrors.add(new EntityNotFoundError("lockId", sched.getLockId()));
                            schedError = new MultiServiceError<Schedule>(sched, serviceErrors);
                            errors.getMultiErrors().add(schedError);
                        }
                    }
                    else
                    {
                        serviceErrors = new ServiceErrorList();
                        serviceErrors.add(new EntityNotFoundError("transId", sched.getTransId()));
                        schedError = new MultiServiceError<Schedule>(sched, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                    }
                }

                if (noneUpdated)
                {
                    ResultUtils.not_acceptable(result);
                } else
                {
                    ResultUtils.ok(result);
                }
            } else
            {
                ResultUtils.not_acceptable(result);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * PUT entry that behaves like addTransaction: validation first, then transactionUpdate for a
     * non-empty transId and transactionAdd otherwise. It sets the not-acceptable and bad-request
     * statuses directly, with service codes SFC_ERR_REQ_FIELDS and SFC_INVALID_ARGUMENTS.
     */
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Transaction, ServiceErrorList> updateTransaction(Transaction trans) throws IOException
    {
        ServiceResult<Transaction, ServiceErrorList> result = new ServiceResult<Transaction, ServiceErrorList>();
        result.setResult(trans);
        if (trans != null)
        {
            System.out.println("Updating transaction: " + trans.getTranStart());
            result.setResult(trans);
            
            ValidationErrorList validationErrors = new ValidateTransaction().validate(trans);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            if (serviceErrorList.getServiceErrorList().isEmpty())
            {
                // A PUT without an id still creates a new transaction, so POST and PUT reach the
                // same two helpers.
                if (trans.getTransId() != null && !trans.getTransId().isEmpty())
                {
                    result = transactionUpdate(trans);
                    result.setResult(trans);
                    System.out.println("Updating existing transaction schedules...");
                }    
                else
                {
                    System.out.println("Creating new transaction...");
                    result = transactionAdd(trans);
                    result.setResult(trans);
                }
            }
            else
            {
                result.setResultCode(StatusCode.NOT_ACCEPTABLE.getStatusCode());
                result.setResultMessage(StatusCode.NOT_ACCEPTABLE.getStatusMsg());
                result.setServiceResultCode("SFC_ERR_REQ_FIELDS");
                result.setServiceResult(serviceErrorList);
            }
        }
        else
        {
            result.setResultCode(StatusCode.BAD_REQUEST.getStatusCode());
            result.setResultMessage(StatusCode.BAD_REQUEST.getStatusMsg());
            result.setServiceResultCode("SFC_INVALID_ARGUMENTS");
        }
        return result;
    }
    
    /**
     * Returns the schedules for a key given by serial, grouped into DTransaction objects with one
     * schedule per lock. After the fingerprint-only and key-validation gates, the DAO resolves the
     * key's schedules at the requested time. updateDTransaction groups the regular ones, and
     * updateUnsafeDTransactions appends each unsafe schedule as its own single-schedule
     * transaction.
     */
    @GET
    @Path("/for/key/serial/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<DTransaction>> findForKeySerial(@PathParam("keySerialNo") int keySerialNo,
            @DefaultValue("") @QueryParam("time") String time,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        Result<PaginationList<DTransaction>> result = new Result<PaginationList<DTransaction>>();
        PaginationList<DTransaction> pageTransList = new PaginationList<DTransaction>();
        result.setResult(pageTransList);
        
        // In fingerprint-only mode, serial lookups are answered with OK and the empty list already
        // set on the result.
        if (allowFingerprintOnly)
        {
            logger.info("Only fingerprint keys are allowed to be used on this system");
            ResultUtils.ok(result);
            return result;
        }
        
        
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }
        
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoTransaction.getSessionFactory());

        // A key not found by serial skips the validation gate, and the schedule lookup below still
        // runs. Only a found, unvalidated key is cut off when validateNormalKeys is true, and that
        // response is the empty list with no status code set.
        GlamAccessObjectKey glamKey = daoKey.findKeyBySerial(keySerialNo);
        if (glamKey != null) {
            boolean retrieveSchedules = false;
            if (validateNormalKeys) {
                if (!glamKey.getKeyValidated()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Key " + keySerialNo + " NOT validated...not sending it any transactions");
                    }
                    return result;
                }
            }
        }
        
        // The DAO resolves the key by serial again here, so this call does not depend on the
        // KeyDao lookup above.
        KeyTransaction keyTransDetails = daoTransaction.findKeyTransactionSchedulesBySerial(keySerialNo, transDate);
        
        if (keyTransDetails != null)
        {
            int cnt = 0;
            
            // With restrictInactive on, an inactive holder gets no regular transactions, but the
            // unsafe ones below are still added.
            if (restrictInactive != null && restrictInactive) {
                if (keyTransDetails.isIsKeyholderActive()) {
                    cnt = updateDTransaction(keyTransDetails.getSchedules(),
                            pageTransList);
                } else {                    
                    logger.info("Keyholder inactive...not sending active schedules down!");
                }                
            } else {
                cnt = updateDTransaction(keyTransDetails.getSchedules(), pageTransList);
            }
            
            // Unsafe schedules are added one transaction each, after the grouped ones, and are
            // counted separately in unsafeCnt.
            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeTransactions(keyTransDetails.getObjHolderId());
            int unsafeCnt = updateUnsafeDTransactions(unsafeSchedules, pageTransList);

            // handleKeyTransactionLimit puts a new, limited list into result, so the total count
            // must be set after it; set earlier, it would land on the discarded list. The count
            // itself is from before the limit.
            if (enableKeyLimits != null && enableKeyLimits) {
                this.handleKeyTransactionLimit(result, pageTransList, keyTransDetails.getKey());
            }
        
            result.getResult().setTotRowCount(cnt + unsafeCnt);
        }
        
        ResultUtils.ok(result);
        
        return result;
    }
    
    
    /**
     * Mobile-mode schedule download by key serial, allowed only for the daemon and admin roles. It
     * combines the serial gates of findForKeySerial with the look-ahead logic of
     * findLatestMobileForFingerprint and returns a flat DSchedule list built by
     * updateMobileDTransaction.
     */
    @RolesAllowed({"GLAM_DAEMON", "GLAM_ADMIN"})
    @GET
    @Path("/for/key/serial/mobile/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<DSchedule>> findMobileForKeySerial(@PathParam("keySerialNo") int keySerialNo,
            @DefaultValue("") @QueryParam("time") String time,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        Result<PaginationList<DSchedule>> result = new Result<PaginationList<DSchedule>>();
        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        result.setResult(pageTransList);
        
        if (allowFingerprintOnly)
        {
            logger.info("Only fingerprint keys are allowed to be used on this system");
            ResultUtils.ok(result);
            return result;
        }
        
        
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }
        
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoTransaction.getSessionFactory());

        // As in findForKeySerial, an unknown serial passes the gate, and a found, unvalidated key
        // gets the empty list with no status code when validateNormalKeys is true.
        GlamAccessObjectKey glamKey = daoKey.findKeyBySerial(keySerialNo);
        if (glamKey != null) {
            boolean retrieveSchedules = false;
            if (validateNormalKeys) {
                if (!glamKey.getKeyValidated()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Key " + keySerialNo + " NOT validated...not sending it any transactions");
                    }
                    return result;
                }
            }
        }
        
        KeyTransaction keyTransDetails = null;
        if (returnAllSchedules != null && returnAllSchedules)
        {
            // findKeyMobileTransactionSchedulesBySerial gives the schedules at transDate, and
            // checkForKeyTransactionSchedulesBySerial searches hourWindow hours ahead, 12 by
            // default. Here both results are merged, with the window's details used alone when the
            // current ones are missing or have no list.
            keyTransDetails = daoTransaction.findKeyMobileTransactionSchedulesBySerial(keySerialNo, transDate);
        
            long hour = ((hourWindow == null) ? 12 : hourWindow);
            KeyTransaction futureDetails = null;

            if (logger.isInfoEnabled()) logger.info("Adding " + hour + " hours to the schedule window...");
            futureDetails = daoTransaction.checkForKeyTransactionSchedulesBySerial(keySerialNo, transDate, hour);

            if (keyTransDetails == null || keyTransDetails.getSchedules() == null)
            {
                keyTransDetails = futureDetails;
            }
            else
            {
                if (futureDetails != null && futureDetails.getSchedules() != null)
                {
                    keyTransDetails.getSchedules().addAll(futureDetails.getSchedules());
                }
            }
        }
        else
        {
            // Without returnAllSchedules, the window search replaces the details only when current
            // details exist but hold no schedules. Null details give an empty OK response.
            keyTransDetails = daoTransaction.findKeyMobileTransactionSchedulesBySerial(keySerialNo, transDate);
            
            if (null != keyTransDetails)
            {
                if (keyTransDetails.getSchedules() == null || keyTransDetails.getSchedules().isEmpty())
                {
                    long hour = ((hourWindow == null) ? 12 : hourWindow);
                    if (logger.isInfoEnabled()) logger.info("Adding " + hour + " hours to the schedule window...");
                    keyTransDetails = daoTransaction.checkForKeyTransactionSchedulesBySerial(keySerialNo, transDate, hour);
                }
            }
        }
        
        if (keyTransDetails != null)
        {
            int cnt = 0;
            logger.debug("Schedule size is: " + keyTransDetails.getSchedules().size());
            // The details' list is cleared in place for an inactive holder, so
            // updateMobileDTransaction sends only the unsafe schedules.
            if (restrictInactive != null && restrictInactive && !keyTransDetails.isIsKeyholderActive()) {
                logger.info("Keyholder inactive...not sending active schedules down!");
                keyTransDetails.getSchedules().clear();
            }
            
            int unsafeCnt = 0;
            // cnt from updateMobileDTransaction already includes the unsafe schedules it appends,
            // which is why unsafeCnt stays 0.
            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeMobileTransactions(keyTransDetails.getObjHolderId());
            cnt = this.updateMobileDTransaction(transDate, keyTransDetails, pageTransList, unsafeSchedules);

            // The overload that replaces result's list is used here, so it runs before the total
            // count is set on the new list.
            if (enableKeyLimits != null && enableKeyLimits) {
                this.handleLatestKeyTransactionLimit(result, pageTransList, keyTransDetails.getKey());
            }
        
            result.getResult().setTotRowCount(cnt + unsafeCnt);
        }
        
        ResultUtils.ok(result);
        
        return result;
    }
    
    /**
     * Picks the per-key schedule limit from the software version. A null version gives
     * MAX_UNKNOWN_VER_KEY (180), a trimmed version found in MAX_KEY_TRANSACTIONS gives its entry,
     * and anything else gives MAX_SECOND_GEN_KEY (800). Only updateMobileDTransaction calls it, to
     * cap the group drill-down; the limit helpers repeat the same rule inline.
     */
    private int getMaxTransactionsForKey(GlamAccessObjectKey key) {
        int maxTransactions = MAX_UNKNOWN_VER_KEY;
        if (key.getKeySwVersion() == null) {
            maxTransactions = MAX_UNKNOWN_VER_KEY;
            logger.info("Unknown version for this key, default to maximum of " + maxTransactions + " transactions.");
        } else if (MAX_KEY_TRANSACTIONS.containsKey(key.getKeySwVersion().trim())) {
            maxTransactions = MAX_KEY_TRANSACTIONS.get(key.getKeySwVersion().trim());
        } else {
            maxTransactions = MAX_SECOND_GEN_KEY;
        }
        return maxTransactions;
    }
    
    /**
     * Converts one stored schedule into a DSchedule for mobile download. The transaction id,
     * holder id, time window, location, radius, job card and unsafe flag come from the schedule
     * and its transaction. The schedule's transaction must be set, since it is dereferenced
     * without a check, and with debug logging on, its access point must be set too.
     */
    private DSchedule createMobileSchedule(GlamTransactionSchedule glamSched, ConverterDSchedule convSched) {
        DSchedule dSched = convSched.toAPIInstance(glamSched, null);
        dSched.setTransId(glamSched.getGlamTransactionSchedulePK().getTransactionId());
        // The holder id is null when the schedule has no holder, unlike updateLatestDTransaction,
        // which falls back to the key's user.
        dSched.setObjHolderId(glamSched.getObjHolder() == null ? null : glamSched.getObjHolder().getUsrId());
        
        if (glamSched.getGlamTransaction().getTransactionDateStart() != null)
        {
            dSched.setTranStart(glamSched.getGlamTransaction().getTransactionDateStart());
        } else
        {
            dSched.setTranStart(0);
        }
        
        if (logger.isDebugEnabled()) logger.debug("Desc: " + glamSched.getGlamAccessPoint().getAccessPointDescription() + " Start time integer: " + dSched.getTranStart() + " Date: " + glamSched.getGlamTransaction().getTransactionDateStart());
        
        if (glamSched.getGlamTransaction().getTransactionDateEnd() != null)
        {
            dSched.setTransEnd(glamSched.getGlamTransaction().getTransactionDateEnd());
        } else
        {
            // An open end is sent as Integer.MAX_VALUE here, where the other download converters
            // send 0. A missing start is still sent as 0.
            dSched.setTransEnd(Integer.MAX_VALUE);
        }
        
        if (logger.isDebugEnabled()) logger.debug("End time integer: " + dSched.getTranStart() + " Date: " + glamSched.getGlamTransaction().getTransactionDateEnd());
        

        // Without a linked point, the transaction's own location and radius are used, each NaN
        // when absent.
        if (glamSched.getGlamTransaction().getGlamPoint() == null)
        {
            if (glamSched.getGlamTransaction().getTransactionLocation() != null) {
                Point p = glamSched.getGlamTransaction().getTransactionLocation();
                dSched.setLongitude(p.getX());
                dSched.setLatitude(p.getY());
            } else {
                dSched.setLatitude(Double.NaN);
                dSched.setLongitude(Double.NaN);
            }
            
            if (glamSched.getGlamTransaction().getTransactionGpsRadius() != null)
            {
                dSched.setRadius(glamSched.getGlamTransaction().getTransactionGpsRadius());
            }
            else
            {
                dSched.setRadius(Double.NaN);
            }
        }
        else
        {
            if (logger.isDebugEnabled()) logger.debug("Transaction linked to a point using it instead...");
            Point p = glamSched.getGlamTransaction().getGlamPoint().getPointLocation();
            if (p == null)
            {
                logger.error("Jumping jellybeans this point is NULL?!");
                dSched.setLatitude(Double.NaN);
                dSched.setLongitude(Double.NaN);
                dSched.setRadius(Double.NaN);
            }
            else
            {
                // A point that requires a location sends its coordinates with its radius, or 50
                // when the point has no radius. A point that does not require a location, or has
                // none stored, sends NaN for latitude, longitude and radius.
                if (glamSched.getGlamTransaction().getGlamPoint().isLocationRequired())
                {
                    dSched.setLongitude(p.getX());
                    dSched.setLatitude(p.getY());
                    double radius = 50;
                    if (glamSched.getGlamTransaction().getGlamPoint().getPointRadius() != null)
                    {
                        radius = glamSched.getGlamTransaction().getGlamPoint().getPointRadius().floatValue();
                    }
                    dSched.setRadius(radius);
                }
                else
                {
                    if (logger.isInfoEnabled()) logger.info("Location is not required at this point.");
                    dSched.setLatitude(Double.NaN);
                    dSched.setLongitude(Double.NaN);
                    dSched.setRadius(Double.NaN);
                }        
            }
        }
        
        // The schedule's own job card takes precedence over the transaction's. With neither, the
        // job card stays as the converter set it.
        if (glamSched.getSchedJobCard() != null) {
            dSched.setJobCard(glamSched.getSchedJobCard());
        } else if (glamSched.getGlamTransaction().getTransactionJobCard() != null) {
            dSched.setJobCard(glamSched.getGlamTransaction().getTransactionJobCard());
        }

        // The unsafe flag is copied from the stored schedule for every entry, regular and unsafe
        // alike.
        dSched.setUnsafeSchedule(glamSched.getUnsafeSchedule());
        
        return dSched;
    }
    

    
    /**
     * Builds the mobile schedule list for one key. It can first add other schedules from the
     * transaction groups of the key's current schedules, then sorts everything by transaction
     * start. It then drops schedules on any lock that also has an unsafe schedule, numbers
     * repeated schedules per lock, and appends the unsafe schedules; the whole page list is passed
     * to trackKeySchedules. unsafeSchedules must not be null, since it is iterated without a
     * check. The details' schedule list is used as working storage and is empty on return. Returns
     * the number of entries added, unsafe ones included.
     */
    int updateMobileDTransaction(Date transDate, KeyTransaction keyDetails, PaginationList<DSchedule> pageSchedList, List<GlamTransactionSchedule> unsafeSchedules)
    {
        if (logger.isDebugEnabled()) logger.debug("Updating mobile transactions by finding grouped transactions.");
        int cnt = 0;
        // The limit is computed once here and used only to stop the group drill-down. The final
        // list is cut, if at all, by the caller's limit helper.
        int maxKeyTrans = getMaxTransactionsForKey(keyDetails.getKey());
        List<GlamTransactionSchedule> transactions = keyDetails.getSchedules();
        if (transactions != null)
        {

            ConverterDSchedule convSched = new ConverterDSchedule();
            
            // Keeps one representative schedule per group id, the first one seen. Only schedules
            // whose transaction belongs to a group take part.
            Map<String, GlamTransactionSchedule> groupIds = new HashMap<String, GlamTransactionSchedule>();
            
            for (GlamTransactionSchedule dboTrans : transactions)
            {  
                // if the transaction contains groups then activate group searching...
                if (dboTrans.getGlamTransaction() != null && dboTrans.getGlamTransaction().getTransactionGroup() != null) {
                    if (logger.isDebugEnabled()) logger.debug("Transaction belong to group, find all schedules for key in this group.");
                    if (!groupIds.containsKey(dboTrans.getGlamTransaction().getTransactionGroup().getTransGroupId())) {
                        groupIds.put(dboTrans.getGlamTransaction().getTransactionGroup().getTransGroupId(), dboTrans);
                    }
                }
            }
            
            if (logger.isDebugEnabled()) logger.debug("Maximum allowed schedules for this key: " + maxKeyTrans + " current active schedules: " + transactions.size());
            
            // Without drill-down, the group map is built but not used, and only the key's own
            // schedules are sent.
            if (drillDownMobile != null && drillDownMobile) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Drill down mobile transaction groups enabled!");
                }

                List<GlamTransactionSchedule> addGroupSchedules;
                for (String groupId : groupIds.keySet()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Finding all transaction grouped with: " + groupId);
                    }
                    
                    // For each group, the DAO receives the current list and the key's limit, and
                    // its extra schedules are appended. The size is checked after each addition;
                    // once it reaches the limit, the remaining groups are skipped.
                    addGroupSchedules = daoTransaction.findTransactionGroupSchedules(transDate, transactions, groupId, keyDetails.getObjHolderId(), maxKeyTrans);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Extra schedules found: " + addGroupSchedules.size());
                    }
                    
                    transactions.addAll(addGroupSchedules);
                    
                    if (transactions.size() >= maxKeyTrans) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Skipping over the rest of the groups...key schedule limit reached.");
                        }
                        break;
                    }
                }
            }
            
        if (logger.isDebugEnabled()) logger.debug("Total number of transactions after taking groups into consideration: " + transactions.size());
            
            // The schedules are copied to an array and the list is cleared before sorting. From
            // here on only the array is used, and the details' list stays empty.
            GlamTransactionSchedule[] allSchedules = transactions.toArray(new GlamTransactionSchedule[transactions.size()]);
            transactions.clear();
            
            // order by transaction start, schedules without a start first
            Comparator<GlamTransactionSchedule> c = new Comparator<GlamTransactionSchedule>() {
                @Override
                public int compare(GlamTransactionSchedule t, GlamTransactionSchedule t1) {

                    GlamTransaction trans = t.getGlamTransaction();
                    GlamTransaction trans1 = t1.getGlamTransaction();

                    if (trans.getTransactionDateStart() == null && trans1.getTransactionDateStart() != null) {
                        return -1;
                    }

                    if (trans.getTransactionDateStart() != null && trans1.getTransactionDateStart() == null) {
                        return 1;
                    }

                    // Two schedules without a start, or with equal starts, compare equal.
                    // Arrays.sort on objects is stable, so such schedules keep their order from
                    // the list.
                    if (trans.getTransactionDateStart() == null || trans.getTransactionDateStart().equals(trans1.getTransactionDateStart())) {
                        return 0;
                    }

                    return trans.getTransactionDateStart().intValue() > trans1.getTransactionDateStart().intValue() ? 1 : -1;
                }
            };

            // Starts of null, 500 and 200 come out as null, 200, 500.
            Arrays.sort(allSchedules, c);
            
            Map<String, Integer> lockSchedules = new HashMap<String, Integer>();
            
            
            
            boolean unsafeLock;
            int seq;
            DSchedule dSched;
            for (GlamTransactionSchedule glamSched : allSchedules)
            {

                unsafeLock = false;
                // A schedule is dropped when any unsafe schedule has the same access point id, so
                // on a lock with an unsafe schedule only the unsafe ones are sent.
                for (GlamTransactionSchedule unsafeSched : unsafeSchedules) {
                    if (unsafeSched.getGlamTransactionSchedulePK().getAccessPointId().equals(glamSched.getGlamTransactionSchedulePK().getAccessPointId())) {
                        unsafeLock = true;
                        break;
                    }
                }

                if (unsafeLock) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unsafe lock found ignoring its schedules...");
                    }
                    continue;
                }
                
                
                // sequence number of this schedule within its lock
                seq = 0;
                // lockSchedules holds the next sequence number per lock id. The first schedule on
                // a lock gets 0 and later ones 1, 2 and so on in sorted order: locks A, A, B, A
                // give sequences 0, 1, 0, 2.
                if (lockSchedules.containsKey(glamSched.getGlamTransactionSchedulePK().getAccessPointId())) {
                    seq = (int) lockSchedules.get(glamSched.getGlamTransactionSchedulePK().getAccessPointId());
                    lockSchedules.put(glamSched.getGlamTransactionSchedulePK().getAccessPointId(), seq + 1);
                } else {
                    lockSchedules.put(glamSched.getGlamTransactionSchedulePK().getAccessPointId(), seq + 1);
                }
                
                dSched = createMobileSchedule(glamSched, convSched);
                
                if (dSched != null)
                {
                    if (logger.isDebugEnabled()) logger.debug("Sequence for schedule: " + seq);
                    dSched.setSequence(seq);
                    pageSchedList.getList().add(dSched);
                    cnt++;
                }
            }
            
            /* Add unsafe schedules */
            seq = 0;
            // Unsafe schedules are appended after the sorted regular ones, in the order the DAO
            // returned them, and each gets sequence 0.
            for(GlamTransactionSchedule glamSched : unsafeSchedules) {
                dSched = createMobileSchedule(glamSched, convSched);
                
                if (dSched != null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Unsafe Sequence for schedule: " + seq);
                    }
                    
                    dSched.setSequence(seq);
                    pageSchedList.getList().add(dSched);
                    cnt++;
                }
            }
            
            
            
            
            
        }
        // trackKeySchedules gets the whole page list, with the unsafe entries and anything the
        // list already held, before the caller applies any limit. It also runs when the key had no
        // schedule list at all.
        daoTransaction.trackKeySchedules(keyDetails.getKey(), pageSchedList.getList());
        return cnt;
    }
    
    /**
     * Download for keys that rank locks by distance. The key's schedules at the requested time are
     * merged with the holder's unsafe schedules, reduced to one per lock, and ordered by distance
     * from the key's stored location to each lock. Unlike the other serial endpoints, there is no
     * key-validation gate. When limits are on, the total row count is the number kept after the
     * limit.
     */
    @GET
    @Path("/for/key/serial/pos/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<DSchedule>> findPositionBasedForKeySerial(@PathParam("keySerialNo") int keySerialNo,
            @DefaultValue("") @QueryParam("time") String time,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        Result<PaginationList<DSchedule>> result = new Result<PaginationList<DSchedule>>();
        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        result.setResult(pageTransList);
        
        if (allowFingerprintOnly)
        {
            logger.info("Only fingerprint keys are allowed to be used on this system");
            ResultUtils.ok(result);
            return result;
        }
        
        
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }
        
        KeyTransaction keyTransDetails = daoTransaction.findKeyTransactionSchedulesBySerial(keySerialNo, transDate);
        
        if (keyTransDetails != null)
        {
            int cnt = 0;
            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeTransactions(keyTransDetails.getObjHolderId());
            // Unsafe schedules join the regular list before the per-lock reduction. They compete
            // with regular schedules on the same lock by the usual operation and end-time rules
            // instead of always being sent.
            if(unsafeSchedules != null && !unsafeSchedules.isEmpty()) {
                keyTransDetails.getSchedules().addAll(unsafeSchedules);
            }
            
            if (restrictInactive != null && restrictInactive) {
                if (keyTransDetails.isIsKeyholderActive()) {
                    cnt = updatePositionBasedDTransaction(keyTransDetails,
                            pageTransList);
                } else {
                    // For an inactive holder, the merged list is cleared and refilled with the
                    // unsafe schedules alone, so only those are ranked and sent.
                    logger.info("Keyholder inactive...not sending active schedules down!");
                    keyTransDetails.getSchedules().clear();
                    keyTransDetails.getSchedules().addAll(unsafeSchedules);                                
                    cnt = updatePositionBasedDTransaction(keyTransDetails,
                            pageTransList);
                }
            } else {
                cnt = updatePositionBasedDTransaction(keyTransDetails, pageTransList);
            }
            
            if (enableKeyLimits != null && enableKeyLimits) {
                // With limits on, the count returned by the limit helper replaces cnt, so
                // totRowCount is the number of schedules actually sent, not the number before the
                // cut.
                cnt = this.handlePositionBasedKeyTransactionLimit(result, pageTransList, keyTransDetails.getKey());
            }
        
            result.getResult().setTotRowCount(cnt);
        }
        
        ResultUtils.ok(result);
        
        return result;
    }
    
    
    /**
     * Reduces the key's schedules to one per lock, sorts them by distance from the key, converts
     * each to a DSchedule and appends it to the page list; returns how many were added. For two
     * schedules on the same lock with the same operation, the one with more time left before its
     * end wins, and an open end counts as Integer.MAX_VALUE. With different operations, the one
     * whose operation has the higher enum ordinal wins. On a tie, the schedule seen first stays.
     */
    int updatePositionBasedDTransaction(KeyTransaction keySchedDetails, PaginationList<DSchedule> pageSchedList)
    {
        DTransaction trans;
        List<GlamTransactionSchedule> transactions = keySchedDetails.getSchedules();
        int cnt = 0;
        // The current time in whole seconds, the same unit as the transaction end dates, used to
        // compute time left.
        int now = (int) (Calendar.getInstance().getTime().getTime() / 1000);
        
        if (transactions != null)
        {
            Map<String, DTransaction> transMap = new HashMap<String, DTransaction>();
            Map<String, GlamTransactionSchedule> lockSchedules = new HashMap<String, GlamTransactionSchedule>();            
            
            
            ConverterDSchedule convSched = new ConverterDSchedule();
            
            trans = null;
            for (GlamTransactionSchedule dboTrans : transactions)
            {
                // lockSchedules maps lock id to the schedule currently winning for that lock. Each
                // winner replaces the entry, so later schedules are compared against the latest
                // winner.
                if (!lockSchedules.containsKey(dboTrans.getGlamTransactionSchedulePK().getAccessPointId()))
                {
                    lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);
                }
                else
                {
                    if (logger.isDebugEnabled()) logger.debug("Re-scheduling of lock...checking timeframes.");

                    GlamTransactionSchedule added = lockSchedules.get(dboTrans.getGlamTransactionSchedulePK().getAccessPointId());
                    if (added.getTransactionOperation() == dboTrans.getTransactionOperation())
                    {
                        if (logger.isDebugEnabled()) logger.debug("Schedule operation match...comparing timeframes.");
                        
                        // Time left is end minus now, in seconds. With now at 1000, an end of 1600
                        // gives 600 and an end of 1900 gives 900, so the second schedule replaces
                        // the first. An end already past gives a negative value and loses to any
                        // later end.
                        int addedDiff = 0;
                        if (added.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            addedDiff = added.getGlamTransaction().getTransactionDateEnd() - now;
                        }
                        else if (added.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            addedDiff = Integer.MAX_VALUE;
                        }
                        
                        int compareDiff = 0;
                        if (dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            compareDiff = dboTrans.getGlamTransaction().getTransactionDateEnd() - now;
                        }
                        else if (dboTrans.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            compareDiff = Integer.MAX_VALUE;
                        }
                        
                        if (logger.isDebugEnabled()) logger.debug("Added difference: " + addedDiff + " comparing difference: " + compareDiff);
                        if (compareDiff > addedDiff)
                        {
                            if (logger.isDebugEnabled()) logger.debug("New transaction has more time left...");
                            lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);
                        }
                    }
                    else
                    {
                        if (logger.isDebugEnabled()) logger.debug("Transaction type differs...taking one with the highest priority.");
                        // Operation priority follows the declaration order of the operation enum:
                        // a later constant replaces an earlier one whatever their time windows.
                        if (dboTrans.getTransactionOperation().ordinal() > added.getTransactionOperation().ordinal()) // if latest was more than just replace it
                        {
                            if (logger.isDebugEnabled()) logger.debug("Higher schedule operation preceeded in new schedule...replacing previous schedule.");
                            lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);
                        }
                    }
                    
                
                }
                if (logger.isDebugEnabled() && trans != null) logger.debug("updateDTransaction - Transaction start date " + trans.getTranStart() + " End: " + trans.getTransEnd());            
            }
        
            // Only the winning schedule per lock remains. HashMap iteration order is unspecified,
            // so only the sort below fixes the output order.
            GlamTransactionSchedule[] allSchedules = lockSchedules.values().toArray(new GlamTransactionSchedule[lockSchedules.values().size()]);
            lockSchedules.clear();
            
            
            // order by distance between the key and the lock, locks without a location last
            Comparator<GlamTransactionSchedule> c = new Comparator<GlamTransactionSchedule>() {
                @Override
                public int compare(GlamTransactionSchedule t, GlamTransactionSchedule t1) {
                    
                    // Distances come from DistanceCalc.CalcHaversine with the key's and the lock's
                    // latitudes (Y) first and then their longitudes (X). The key's own location is
                    // dereferenced, so it must be set whenever a lock with a location is compared.
                    if (t.getGlamAccessPoint().getAccessPointLocation() == null
                            && t1.getGlamAccessPoint().getAccessPointLocation() != null)
                    {
                        return 1;
                    }
                    
                    if (t.getGlamAccessPoint().getAccessPointLocation() != null
                            && t1.getGlamAccessPoint().getAccessPointLocation() == null)
                    {
                        return -1;
                    }
                    
                    double tDist = DistanceCalc.CalcHaversine(keySchedDetails.getKey().getKeyLocation().getY(), t.getGlamAccessPoint().getAccessPointLocation().getY(), 
                            keySchedDetails.getKey().getKeyLocation().getX(), t.getGlamAccessPoint().getAccessPointLocation().getX());
                    
                    double t1Dist = DistanceCalc.CalcHaversine(keySchedDetails.getKey().getKeyLocation().getY(), t1.getGlamAccessPoint().getAccessPointLocation().getY(), 
                    keySchedDetails.getKey().getKeyLocation().getX(), t1.getGlamAccessPoint().getAccessPointLocation().getX());
                    
                    if (tDist == t1Dist)
                    {
                        return 0;
                    }
                    
                    return tDist > t1Dist ? 1 : -1;
                }
            };
            
            // After sorting, the nearest locks come first, which is what lets the position-based
            // limit keep the closest ones.
            Arrays.sort(allSchedules, c);
            
            double distToKey;
            for (GlamTransactionSchedule glamSched : allSchedules)
            {
                
                // The distance is computed again here only for the debug log line; it is NaN for a
                // lock without a location.
                distToKey = (glamSched.getGlamAccessPoint().getAccessPointLocation() == null) ? Double.NaN : DistanceCalc.CalcHaversine(keySchedDetails.getKey().getKeyLocation().getY(), glamSched.getGlamAccessPoint().getAccessPointLocation().getY(), 
                    keySchedDetails.getKey().getKeyLocation().getX(), glamSched.getGlamAccessPoint().getAccessPointLocation().getX());
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Distance from key: " + keySchedDetails.getKey().getKeyBoxNo() + " to lock: " + glamSched.getGlamAccessPoint().getAccessPointDescription() 
                            + " [ " + distToKey + " m ].");
                }
                
                
                DSchedule dSched = convSched.toAPIInstance(glamSched, null);
                // A missing start and a missing end are both sent as 0 in this path.
                if (glamSched.getGlamTransaction().getTransactionDateStart() != null)
                {
                    dSched.setTranStart(glamSched.getGlamTransaction().getTransactionDateStart());
                } else
                {
                    dSched.setTranStart(0);
                }
                
                if (logger.isDebugEnabled()) logger.debug("Start time integer: " + dSched.getTranStart() + " Date: " + glamSched.getGlamTransaction().getTransactionDateStart());
                
                if (glamSched.getGlamTransaction().getTransactionDateEnd() != null)
                {
                    dSched.setTransEnd(glamSched.getGlamTransaction().getTransactionDateEnd());
                } else
                {
                    dSched.setTransEnd(0);
                }
                
                if (logger.isDebugEnabled()) logger.debug("End time integer: " + dSched.getTranStart() + " Date: " + glamSched.getGlamTransaction().getTransactionDateEnd());
                
                // Location and radius come from the transaction alone, with no GlamPoint lookup,
                // and are NaN when absent.
                if (glamSched.getGlamTransaction().getTransactionLocation() != null) {
                    Point p = glamSched.getGlamTransaction().getTransactionLocation();
                    dSched.setLongitude(p.getX());
                    dSched.setLatitude(p.getY());
                } else {
                    dSched.setLatitude(Double.NaN);
                    dSched.setLongitude(Double.NaN);
                }
                
                if (glamSched.getGlamTransaction().getTransactionGpsRadius() != null)
                {
                    dSched.setRadius(glamSched.getGlamTransaction().getTransactionGpsRadius());
                }
                else
                {
                    dSched.setRadius(Double.NaN);
                }
                
                pageSchedList.getList().add(dSched);
                cnt++;
            }
        }
        return cnt;
    }
    
    /**
     * Cuts the distance-sorted list to the key's limit, puts the new list into result and returns
     * how many entries it kept. Because the list is sorted by distance, the nearest locks are the
     * ones kept.
     */
    private int handlePositionBasedKeyTransactionLimit(Result<PaginationList<DSchedule>> result, PaginationList<DSchedule> pageTransList, GlamAccessObjectKey key)
    {
        PaginationList<DSchedule> actualTransList = new PaginationList<DSchedule>();
        result.setResult(actualTransList);
        int totalCount = 0;
        
        int maxTransactions = MAX_UNKNOWN_VER_KEY;
        // A key flagged as transaction-limited uses its own limit, or MAX_KEY_POS_TRANS when that
        // limit is zero or negative; only unlimited keys fall through to the version rule.
        if (key.isKeyTransactionsLimited())
        {
            // For example, a limited key with limit 5 keeps 5 schedules, and one with limit 0 or
            // -1 keeps 18.
            maxTransactions = (key.getKeyTransactionsLimit() <= 0 ? MAX_KEY_POS_TRANS : key.getKeyTransactionsLimit());
        }
        else if (key.getKeySwVersion() == null)
        {
            logger.info("Unknown version default to maximum of 256 transactions.");
            maxTransactions = MAX_UNKNOWN_VER_KEY;
        }
        else if (MAX_KEY_TRANSACTIONS.containsKey(key.getKeySwVersion().trim()))
        {
            maxTransactions = MAX_KEY_TRANSACTIONS.get(key.getKeySwVersion().trim());
        }
        else
        {
            maxTransactions = MAX_SECOND_GEN_KEY;
        }
        
        for (DSchedule dtrans : pageTransList.getList())
        {
            actualTransList.getList().add(dtrans);
            if (++totalCount >= maxTransactions) break;
        }
        
        if (logger.isDebugEnabled()) logger.debug("Max allowed schedules for this key: " + maxTransactions + ". Number of schedules being sent down: " + totalCount);
        
        return totalCount;
    }
    
    
    /**
     * Serial-number download that returns a flat DSchedule list built by updateLatestDTransaction:
     * one schedule per lock, newest change first, then the unsafe schedules. The fingerprint-only
     * and key-validation gates run before the lookup, and the version-based limit after it.
     */
    @GET
    @Path("/for/key/serial/latest/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<DSchedule>> findLatestForKeySerial(@PathParam("keySerialNo") int keySerialNo,
            @DefaultValue("") @QueryParam("time") String time,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        Result<PaginationList<DSchedule>> result = new Result<PaginationList<DSchedule>>();
        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        result.setResult(pageTransList);
        
        if (allowFingerprintOnly)
        {
            logger.info("Only fingerprint keys are allowed to be used on this system");
            ResultUtils.ok(result);
            return result;
        }
        
        
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }
        
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoTransaction.getSessionFactory());

        // An unknown serial passes this gate. A found, unvalidated key gets the empty list with no
        // status code when validateNormalKeys is true.
        GlamAccessObjectKey glamKey = daoKey.findKeyBySerial(keySerialNo);
        if (glamKey != null) {
            if (validateNormalKeys) {
                if (!glamKey.getKeyValidated()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Key " + keySerialNo + " NOT validated...not sending it any transactions");
                    }
                    return result;
                }
            }
        }
        
        KeyTransaction keyTransDetails = daoTransaction.findKeyTransactionSchedulesBySerial(keySerialNo, transDate);
        
        if (keyTransDetails != null)
        {
            int cnt = 0;
            if (restrictInactive != null && restrictInactive) {
                if (keyTransDetails.isIsKeyholderActive()) {
                    cnt = updateLatestDTransaction(keyTransDetails.getKey(),
                            keyTransDetails.getSchedules(), pageTransList);
                } else {                    
                    logger.info("Keyholder inactive...not sending active schedules down!");
                }                
            } else {
                cnt = updateLatestDTransaction(keyTransDetails.getKey(),
                        keyTransDetails.getSchedules(), pageTransList);
            }

            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeTransactions(keyTransDetails.getObjHolderId());
            // The unsafe schedules go through updateLatestDTransaction on the same page list, so
            // they follow the regular ones and are reduced per lock among themselves.
            int unsafeCnt = updateLatestDTransaction(keyTransDetails.getKey(), unsafeSchedules, pageTransList);

            
            // The limit replaces result's list before the count is set, so totRowCount lands on
            // the list actually returned, but it holds the count from before the cut.
            if (enableKeyLimits != null && enableKeyLimits) {
                this.handleLatestKeyTransactionLimit(result, pageTransList, keyTransDetails.getKey());
            }

            result.getResult().setTotRowCount(cnt + unsafeCnt);
        }
        
        ResultUtils.ok(result);
        
        return result;
    }
    
    /**
     * Response body for findMaxTransactionSoftKey, carrying one Integer end time that stays null
     * when no schedule is found.
     */
    private final class MaxTimeResponse {
        Integer maxEnd;

        public Integer getMaxEnd() {
            return maxEnd;
        }

        public void setMaxEnd(Integer maxEnd) {
            this.maxEnd = maxEnd;
        }
        
        
    }
    
        /**
         * Returns the largest end time among a soft key's schedules, as found by
         * findMaxKeyTransactionSchedule at the current time. The response body is always present.
         * maxEnd is left null when the DAO returns null, and the status is OK either way.
         */
        @GET
    @Path("/for/softkey/max/transaction/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<MaxTimeResponse> findMaxTransactionSoftKey(@PathParam("keyId") String keyId,
            @DefaultValue("") @QueryParam("time") String time)
    {   
        Result<MaxTimeResponse> result = new Result<MaxTimeResponse>();
        MaxTimeResponse maxTime = new MaxTimeResponse();
        result.setResult(maxTime);
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }

        // The DAO call is given the current time, not the parsed time parameter.
        Integer maxTransEnd = daoTransaction.findMaxKeyTransactionSchedule(keyId, Calendar.getInstance().getTime());

        if (maxTransEnd != null)
        {
            maxTime.setMaxEnd(maxTransEnd);
            result.setResult(maxTime);
        }

        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Mobile pipeline for a soft key the caller has already loaded: the key object, not a serial,
     * drives the lookups. The result is built by updateMobileDTransaction and optionally limited.
     * No status code is set; findLatestForSoftKey sets OK afterwards.
     */
    private Result<PaginationList<DSchedule>> getSoftKeyMobileTransactions(GlamAccessObjectKey glamKey, Date transDate) {
        Result<PaginationList<DSchedule>> result = new Result<PaginationList<DSchedule>>();
        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        result.setResult(pageTransList);
        
        
        KeyTransaction keyTransDetails = null;
        // With returnAllSchedules, current and look-ahead schedules are merged as in the serial
        // mobile endpoint, and the look-ahead details are used alone when the current ones are
        // missing or have no list.
        if (returnAllSchedules != null && returnAllSchedules)
        {
            keyTransDetails = daoTransaction.findKeyMobileTransactionSchedulesBySerial(glamKey, transDate);
        
            long hour = ((hourWindow == null) ? 12 : hourWindow);
            KeyTransaction futureDetails = null;

            if (logger.isInfoEnabled()) logger.info("Adding " + hour + " hours to the schedule window...");
            futureDetails = daoTransaction.checkForKeyTransactionSchedulesBySerial(glamKey, transDate, hour);

            if (keyTransDetails == null || keyTransDetails.getSchedules() == null)
            {
                keyTransDetails = futureDetails;
            }
            else
            {
                if (futureDetails != null && futureDetails.getSchedules() != null)
                {
                    keyTransDetails.getSchedules().addAll(futureDetails.getSchedules());
                }
            }
        }
        else
        {
            // Without returnAllSchedules, the current schedules come from
            // findKeyTransactionSchedules, and the look-ahead window is searched only when details
            // exist but hold no schedules.
            keyTransDetails = daoTransaction.findKeyTransactionSchedules(glamKey, transDate);
            
            if (null != keyTransDetails)
            {
                if (keyTransDetails.getSchedules() == null || keyTransDetails.getSchedules().isEmpty())
                {
                    long hour = ((hourWindow == null) ? 12 : hourWindow);
                    if (logger.isInfoEnabled()) logger.info("Adding " + hour + " hours to the schedule window...");
                    keyTransDetails = daoTransaction.checkForKeyTransactionSchedulesBySerial(glamKey, transDate, hour);
                }
            }
        }
        
        if (keyTransDetails != null)
        {
            int cnt = 0;
            logger.debug("Schedule size is: " + keyTransDetails.getSchedules().size());
            // The details' list is cleared in place for an inactive holder, so only the unsafe
            // schedules are sent.
            if (restrictInactive != null && restrictInactive && !keyTransDetails.isIsKeyholderActive()) {
                logger.info("Keyholder inactive...not sending active schedules down!");
                keyTransDetails.getSchedules().clear();
            }
            // As in the other mobile paths, unsafeCnt stays 0 because cnt already includes the
            // unsafe entries.
            int unsafeCnt = 0;
            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeMobileTransactions(keyTransDetails.getObjHolderId());
            cnt = updateMobileDTransaction(transDate, keyTransDetails, pageTransList, unsafeSchedules);

            if (enableKeyLimits != null && enableKeyLimits) {
                this.handleLatestKeyTransactionLimit(result, pageTransList, keyTransDetails.getKey());
            }
        
            result.getResult().setTotRowCount(cnt + unsafeCnt);
        }
        
        
        return result;
    }
    
    /**
     * Plain pipeline for a soft key already loaded by the caller. updateLatestDTransaction runs
     * over the key's current schedules and then over the holder's unsafe ones, and the version
     * limit is applied if enabled. It is public and sets no status code, leaving that to the
     * caller.
     */
    public Result<PaginationList<DSchedule>> getSoftKeyTransactions(Date transDate, GlamAccessObjectKey glamKey) {
        Result<PaginationList<DSchedule>> result = new Result<PaginationList<DSchedule>>();
        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        result.setResult(pageTransList);
        
        // The lookup uses the key object at transDate; there is no look-ahead window in this path.
        KeyTransaction keyTransDetails = daoTransaction.findKeyTransactionSchedules(glamKey, transDate);
        if (keyTransDetails != null)
        {
            int cnt = 0;
            if (restrictInactive != null && restrictInactive) {
                if (keyTransDetails.isIsKeyholderActive()) {
                    cnt = updateLatestDTransaction(keyTransDetails.getKey(),
                            keyTransDetails.getSchedules(), pageTransList);
                } else {                    
                    logger.info("Keyholder inactive...not sending active schedules down!");
                }                
            } else {
                cnt = updateLatestDTransaction(keyTransDetails.getKey(),
                        keyTransDetails.getSchedules(), pageTransList);
            }
            
            List<GlamTransactionSchedule> unsafeSchedules = daoTransaction.findUnsafeTransactions(keyTransDetails.getObjHolderId());
            int unsafeCnt = updateLatestDTransaction(keyTransDetails.getKey(), unsafeSchedules, pageTransList);


            if (enableKeyLimits != null && enableKeyLimits) {
                this.handleLatestKeyTransactionLimit(result, pageTransList, keyTransDetails.getKey());
            }

            result.getResult().setTotRowCount(cnt + unsafeCnt);
        }
        
        return result;
    }
    
    /**
     * Soft-key download by key id. A found key passes the optional validation gate, its schedules
     * are built by the mobile or the plain pipeline according to systemMode, and each schedule may
     * get its lock's MAC. A key id that does not resolve returns an empty list with OK. There is
     * no fingerprint-only check on this endpoint.
     */
    @GET
    @Path("/for/softkey/id/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<DSchedule>> findLatestForSoftKey(@PathParam("keyId") String keyId,
            @DefaultValue("") @QueryParam("time") String time,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged)
    {   
        Result<PaginationList<DSchedule>> result = new Result<PaginationList<DSchedule>>();
        PaginationList<DSchedule> pageTransList = new PaginationList<DSchedule>();
        result.setResult(pageTransList);
        
        @SuppressWarnings("UnusedAssignment")
        Date transDate = Calendar.getInstance().getTime();
        if (time != null && !time.isEmpty()) {
            transDate = TimeUtils.getDateFromString(time);
        }
        
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoTransaction.getSessionFactory());

        GlamAccessObjectKey glamKey = daoKey.findKeyById(keyId);
        if (glamKey != null) {
            boolean retrieveSchedules = false;
            // retrieveSchedules ends up true on both branches that reach the lookup. Only the
            // early return for an unvalidated key keeps schedules from being fetched.
            if (validateBTControllerKeys) {
                if (!glamKey.getKeyValidated()) {
                    // An unvalidated soft key is recorded through the event-log DAO with the
                    // message service and refused with not acceptable and SFC_KEY_SUSPENDED,
                    // before any schedule lookup.
                    EventLogStaticLockDao daoEvent = new EventLogStaticLockDao();
                    daoEvent.setSessionFactory(daoKey.getSessionFactory());
                    daoEvent.logSuspendedKeyActivity(glamKey, messageService);
                    
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode("SFC_KEY_SUSPENDED");
                    return result;
                }
                retrieveSchedules = true;
            } else {
                retrieveSchedules = true;
            }
            
            if (retrieveSchedules) {
                if (GeneralUtils.isNotNullOrEmpty(systemMode) && systemMode.toLowerCase().equals("mobile")) {
                    // Both helpers return a new Result that replaces the one built above. Neither
                    // sets a status, so the OK call at the end supplies it.
                    result = getSoftKeyMobileTransactions(glamKey, transDate);
                } else {
                    result = getSoftKeyTransactions(transDate, glamKey);
                }
            }
            
            if (includeSoftkeyMAC != null && includeSoftkeyMAC && result != null && result.getResult() != null) {
                // The cache maps lock id to lock, so each lock is loaded once per request. A lock
                // that is not found is not cached, so it is looked up again for each of its
                // schedules.
                Map<String, GlamAccessPoint> cache = new HashMap<String, GlamAccessPoint>();
                LockDao daoLock = new LockDao();
                daoLock.setSessionFactory(daoTransaction.getSessionFactory());
                for(DSchedule sched :  result.getResult().getList()) {
                    String mac = null;
                    if (cache.containsKey(sched.getLockId())) {
                        mac = cache.get(sched.getLockId()).getLockMAC();
                    } else {
                        GlamAccessPoint dboLock = daoLock.findLockById(sched.getLockId());
                        if (dboLock != null) {
                            cache.put(sched.getLockId(), dboLock);
                            mac = dboLock.getLockMAC();
                        }
                    }
                    
                    // Schedules whose lock is unknown or has no MAC keep schedFieldA as the
                    // converter set it.
                    if (mac != null) sched.setSchedFieldA(mac);
                }
            }
            
        }
        
        ResultUtils.ok(result);
        
        return result;
    }
    
    /**
     * Converts one list of stored schedules into DSchedules for a key, keeping one schedule per
     * lock with the most recently changed first, then passes the whole page list to
     * trackKeySchedules. Callers use it twice on the same page list, first for regular and then
     * for unsafe schedules. The per-lock reduction works only within one call, so a lock can
     * appear once from each list. Returns how many entries this call added.
     */
    int updateLatestDTransaction(GlamAccessObjectKey key, List<GlamTransactionSchedule> transactions, PaginationList<DSchedule> pageSchedList)
    {
        int cnt = 0;
        // The current time in seconds, used only to compute time left when two schedules on one
        // lock share an operation.
        int now = (int) (Calendar.getInstance().getTime().getTime() / 1000);
        if (transactions != null)
        {   
            Map<String, GlamTransactionSchedule> lockSchedules = new HashMap<String, GlamTransactionSchedule>();
            
            ConverterDSchedule convSched = new ConverterDSchedule();
            
            DTransaction trans = null;
            for (GlamTransactionSchedule dboTrans : transactions)
            {
                // lockSchedules maps lock id to the current winner, and each winner replaces the
                // entry, so later schedules are compared against the newest winner.
                if (!lockSchedules.containsKey(dboTrans.getGlamTransactionSchedulePK().getAccessPointId()))
                {
                    lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);
                }
                else
                {
                    if (logger.isDebugEnabled()) logger.debug("Re-scheduling of lock...checking timeframes.");

                    
                    GlamTransactionSchedule added = lockSchedules.get(dboTrans.getGlamTransactionSchedulePK().getAccessPointId());
                    // Same winner rule as updatePositionBasedDTransaction. With the same
                    // operation, the later end wins, measured as seconds left from now with an
                    // open end counting as Integer.MAX_VALUE. With different operations, the
                    // higher enum ordinal wins. Ties keep the schedule seen first.
                    if (added.getTransactionOperation() == dboTrans.getTransactionOperation())
                    {
                        if (logger.isDebugEnabled()) logger.debug("Schedule operation match...comparing timeframes.");
                        
                        int addedDiff = 0;
                        if (added.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            addedDiff = added.getGlamTransaction().getTransactionDateEnd() - now;
                        }
                        else if (added.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            addedDiff = Integer.MAX_VALUE;
                        }
                        
                        int compareDiff = 0;
                        if (dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            compareDiff = dboTrans.getGlamTransaction().getTransactionDateEnd() - now;
                        }
                        else if (dboTrans.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            compareDiff = Integer.MAX_VALUE;
                        }
                        
                        if (logger.isDebugEnabled()) logger.debug("Added difference: " + addedDiff + " comparing difference: " + compareDiff);
                        if (compareDiff > addedDiff)
                        {
                            if (logger.isDebugEnabled()) logger.debug("New transaction has more time left...");
                            lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);
                        }
                    }
                    else
                    {
                        if (logger.isDebugEnabled()) logger.debug("Transaction type differs...taking one with the highest priority.");
                        if (dboTrans.getTransactionOperation().ordinal() > added.getTransactionOperation().ordinal()) // if latest was more than just replace it
                        {
                            if (logger.isDebugEnabled()) logger.debug("Higher schedule operation preceeded in new schedule...replacing previous schedule.");
                            lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);
                        }
                    }
                    
                
                }
                if (logger.isDebugEnabled() && trans != null) logger.debug("updateDTransaction - Transaction start date " + trans.getTranStart() + " End: " + trans.getTransEnd());            
            }
        
            // Only one schedule per lock survives. Map order is unspecified, so the change-time
            // sort alone fixes the output order.
            GlamTransactionSchedule[] allSchedules = lockSchedules.values().toArray(new GlamTransactionSchedule[lockSchedules.values().size()]);
            lockSchedules.clear();
            
            
            // most recently changed schedules first
            Comparator<GlamTransactionSchedule> c = new Comparator<GlamTransactionSchedule>() {
                @Override
                public int compare(GlamTransactionSchedule t, GlamTransactionSchedule t1) {
                    
                    // Schedules without a change time go last and compare equal among themselves,
                    // as do equal times. Schedules changed at times 30, null and 20 come out as
                    // 30, 20, null.
                    if (t.getLastChangedOn() == null && t1.getLastChangedOn() == null)
                    {
                        return 0;
                    }
                    
                    if (t.getLastChangedOn() == null && t1.getLastChangedOn() != null)
                    {
                        return 1;
                    }
                    
                    if (t.getLastChangedOn() != null && t1.getLastChangedOn() == null)
                    {
                        return -1;
                    }
                    
                    if (t.getLastChangedOn().equals(t1.getLastChangedOn()))
                    {
                        return 0;
                    }
                    
                    return t.getLastChangedOn().after(t1.getLastChangedOn()) ? -1 : 1;
                }
            };
            
            // The sort is stable for objects, so schedules with equal or missing change times keep
            // their map iteration order.
            Arrays.sort(allSchedules, c);
            
            
            
            
            for (GlamTransactionSchedule glamSched : allSchedules)
            { 
                DSchedule dSched = convSched.toAPIInstance(glamSched, null);
                
                // The unsafe flag is copied from the stored schedule, so entries from the unsafe
                // call carry it while regular ones keep whatever the stored schedule holds.
                dSched.setUnsafeSchedule(glamSched.getUnsafeSchedule());
                
                // A missing start and a missing end are both sent as 0. Location and radius come
                // from the transaction alone and are NaN when absent.
                if (glamSched.getGlamTransaction().getTransactionDateStart() != null) {
                    dSched.setTranStart(glamSched.getGlamTransaction().getTransactionDateStart());
                } else {
                    dSched.setTranStart(0);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Start time integer: " + dSched.getTranStart() + " Date: " + glamSched.getGlamTransaction().getTransactionDateStart());
                }

                if (glamSched.getGlamTransaction().getTransactionDateEnd() != null) {
                    dSched.setTransEnd(glamSched.getGlamTransaction().getTransactionDateEnd());
                } else {
                    dSched.setTransEnd(0);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("End time integer: " + dSched.getTranStart() + " Date: " + glamSched.getGlamTransaction().getTransactionDateEnd());
                }

                if (glamSched.getGlamTransaction().getTransactionLocation() != null) {
                    Point p = glamSched.getGlamTransaction().getTransactionLocation();
                    dSched.setLongitude(p.getX());
                    dSched.setLatitude(p.getY());
                } else {
                    dSched.setLatitude(Double.NaN);
                    dSched.setLongitude(Double.NaN);
                }

                if (glamSched.getGlamTransaction().getTransactionGpsRadius() != null) {
                    dSched.setRadius(glamSched.getGlamTransaction().getTransactionGpsRadius());
                } else {
                    dSched.setRadius(Double.NaN);
                }
                
                // The schedule's own job card takes precedence over the transaction's; with
                // neither, the converter's value stays.
                if (glamSched.getSchedJobCard() != null) {
                    dSched.setJobCard(glamSched.getSchedJobCard());
                } else if (glamSched.getGlamTransaction().getTransactionJobCard() != null) {
                    dSched.setJobCard(glamSched.getGlamTransaction().getTransactionJobCard());
                }

                
                dSched.setAccessMode(glamSched.getAccessMode());               
                dSched.setTransId(glamSched.getGlamTransaction().getTransactionId());
                // A schedule without a holder is attributed to the key's own user id.
                if (glamSched.getObjHolder() != null) {
                    dSched.setObjHolderId(glamSched.getObjHolder().getUsrId());
                } else {
                    dSched.setObjHolderId(key.getUserId());
                }
                pageSchedList.getList().add(dSched);
                cnt++;
            }
        }
        // Tracking receives the whole page list, so on the second, unsafe call it sees the regular
        // entries from the first call again, together with the new ones.
        daoTransaction.trackKeySchedules(key, pageSchedList.getList());
        return cnt;
    }
    
    /**
     * Puts into result a new list with the first maxTransactions entries of pageTransList, the
     * limit coming from the key's software version as in getMaxTransactionsForKey. Since result's
     * list is replaced, callers set the total row count afterwards. The input list itself is left
     * unchanged.
     */
    private void handleLatestKeyTransactionLimit(Result<PaginationList<DSchedule>> result, PaginationList<DSchedule> pageTransList, GlamAccessObjectKey key) {
        PaginationList<DSchedule> actualTransList = new PaginationList<DSchedule>();
        result.setResult(actualTransList);
        int totalCount = 0;
        
        int maxTransactions = MAX_UNKNOWN_VER_KEY;
        if (key.getKeySwVersion() == null)
        {
            logger.info("Unknown version default to maximum of 256 transactions.");
            maxTransactions = MAX_UNKNOWN_VER_KEY;
        }
        else if (MAX_KEY_TRANSACTIONS.containsKey(key.getKeySwVersion().trim()))
        {
            maxTransactions = MAX_KEY_TRANSACTIONS.get(key.getKeySwVersion().trim());
        }
        else
        {
            maxTransactions = MAX_SECOND_GEN_KEY;
        }
        
        // The counter is incremented before the test, so exactly the limit is kept when enough
        // entries exist; an empty input gives an empty list.
        for (DSchedule dtrans : pageTransList.getList())
        {
            actualTransList.getList().add(dtrans);
            if (++totalCount >= maxTransactions) break;
        }
        
        
        if (logger.isDebugEnabled()) logger.debug("Max allowed schedules for this key: " + maxTransactions + ". Number of schedules being sent down: " + totalCount);
    }
    
    /**
     * Limits grouped DTransactions by counting schedules rather than transactions. Each source
     * transaction is copied as an empty shell through clone and filled with its schedules until
     * the running count reaches the limit, and the shells replace result's list.
     */
    private void handleKeyTransactionLimit(Result<PaginationList<DTransaction>> result, PaginationList<DTransaction> pageTransList, GlamAccessObjectKey key)
    {
        PaginationList<DTransaction> actualTransList = new PaginationList<DTransaction>();
        result.setResult(actualTransList);
        int totalCount = 0;
        
        int maxTransactions = MAX_UNKNOWN_VER_KEY;
        if (key.getKeySwVersion() == null)
        {
            logger.info("Unknown version default to maximum of 256 transactions.");
            maxTransactions = MAX_UNKNOWN_VER_KEY;
        }
        else if (MAX_KEY_TRANSACTIONS.containsKey(key.getKeySwVersion().trim()))
        {
            maxTransactions = MAX_KEY_TRANSACTIONS.get(key.getKeySwVersion().trim());
        }
        else
        {
            maxTransactions = MAX_SECOND_GEN_KEY;
        }
        
        DTransaction dtemp;
        for (DTransaction dtrans : pageTransList.getList())
        {
            // The copy shares no schedule list with the source, so filling it leaves the source
            // transaction whole.
            dtemp = clone(dtrans);
            actualTransList.getList().add(dtemp);
            for (DSchedule dsched : dtrans.getSchedules())
            {
                // The count is tested before it is incremented, so it ends one above the number
                // kept when the limit is hit inside a transaction. With a limit of 3 and two
                // transactions of two schedules each, three schedules are kept; the fourth test
                // sees 3 and breaks, leaving totalCount at 4, which also stops the outer loop.
                if (totalCount++ >= maxTransactions) break;
                dtemp.getSchedules().add(dsched);
            }
            
            if (totalCount >= maxTransactions) break;
        }
        
        if (logger.isDebugEnabled()) logger.debug("Max allowed schedules for this key: " + maxTransactions + ". Number of schedules being sent down: " + totalCount);
    }
    
    /**
     * Copies id, dates, description, radius and coordinates into a new DTransaction with a new
     * empty schedule list, so schedules added to the copy do not reach the original.
     */
    DTransaction clone(DTransaction trans)
    {
        DTransaction newTrans = new DTransaction();
        newTrans.setTransId(trans.getTransId());
        newTrans.setTransEnd(trans.getTransEnd());
        newTrans.setTranStart(trans.getTranStart());
        newTrans.setTransDesc(trans.getTransDesc());
        newTrans.setSchedules(new ArrayList<DSchedule>());
        newTrans.setRadius(trans.getRadius());
        newTrans.setLongitude(trans.getLongitude());
        newTrans.setLatitude(trans.getLatitude());
        return newTrans;
    }
    
    /**
     * Groups stored schedules under API Transaction objects for findForKey, keeping one schedule
     * per lock. When a lock repeats with the same operation, the new schedule wins if its
     * transaction window (end minus start) is longer, an open end counting as Integer.MAX_VALUE.
     * With a different operation, it wins if its enum ordinal is higher. The losing schedule is
     * removed from its transaction by lock id and the winner is filed under its own transaction.
     * Only transactions left with at least one schedule reach the page list, in HashMap iteration
     * order.
     */
    void updateTransaction(List<GlamTransactionSchedule> transactions, PaginationList<Transaction> pageTransList)
    {
        Transaction trans;
        
        if (transactions != null)
        {
            Map<String, Transaction> transMap = new HashMap<String, Transaction>();
            Map<String, GlamTransactionSchedule> lockSchedules = new HashMap<String, GlamTransactionSchedule>();
            
            ConverterSchedule convSched = new ConverterSchedule();
            ConverterTransaction convTrans = new ConverterTransaction();
            
            List<Schedule> transSchedules = new ArrayList<Schedule>();
            
            trans = null;
            for (GlamTransactionSchedule dboTrans : transactions)
            {
                // The first schedule seen for a lock is filed at once; later schedules on that
                // lock go to the comparison branch.
                if (!lockSchedules.containsKey(dboTrans.getGlamTransactionSchedulePK().getAccessPointId()))
                {
                    lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);


                    // transMap holds one Transaction per transaction id, so schedules of the same
                    // transaction collect in one object and its dates are copied only once.
                    if (transMap.containsKey(dboTrans.getGlamTransaction().getTransactionId()))
                    {
                        trans = transMap.get(dboTrans.getGlamTransaction().getTransactionId());
                        transSchedules = trans.getSchedules();
                    }
                    else
                    {
                        trans = new Transaction();

                        trans.setTransId(dboTrans.getGlamTransaction().getTransactionId());
                        trans.setTransDesc(dboTrans.getGlamTransaction().getTransactionDescription());

                        if (dboTrans.getGlamTransaction().getTransactionDateStart() != null)
                        {
                            System.out.println("updateTransaction - Start " + dboTrans.getGlamTransaction().getTransactionDateStart());
                            trans.setTranStart(dboTrans.getGlamTransaction().getTransactionDateStart());
                            System.out.println("updateTransaction  - Converted to date value: " + trans.getTranStart());
                        }
                        else
                        {
                            trans.setTranStart(0);
                        }

                        if (dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            System.out.println("updateTransaction - End " + dboTrans.getGlamTransaction().getTransactionDateEnd());
                            trans.setTransEnd(dboTrans.getGlamTransaction().getTransactionDateEnd());
                        }
                        else
                        {
                            trans.setTransEnd(0);
                        }

                        transSchedules = new ArrayList<Schedule>();
                        trans.setSchedules(transSchedules);
                        transMap.put(dboTrans.getGlamTransaction().getTransactionId(), trans);
                    }

                    // The converted schedule is added to the list of the transaction just found or
                    // created; transSchedules always points at that transaction's list here.
                    transSchedules.add(convSched.toAPIInstance(dboTrans));
                }
                else
                {
                    if (logger.isDebugEnabled()) logger.debug("Re-scheduling of lock...checking timeframes.");

                    
                    
                    GlamTransactionSchedule added = lockSchedules.get(dboTrans.getGlamTransactionSchedulePK().getAccessPointId());
                    if (added.getTransactionOperation() == dboTrans.getTransactionOperation())
                    {
                        if (logger.isDebugEnabled()) logger.debug("Schedule operation match...comparing timeframes.");
                        
                        int addedDiff = 0;
                        // Window length is end minus start, in seconds. A start of 100 with an end
                        // of 400 gives 300, and a start of 100 with an end of 1000 gives 900, so
                        // the second wins. With an end but no start, the length stays 0. This
                        // differs from the download paths, which measure time left from now.
                        if (added.getGlamTransaction().getTransactionDateStart() != null && added.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            addedDiff = added.getGlamTransaction().getTransactionDateEnd() - added.getGlamTransaction().getTransactionDateStart();
                        }
                        else if (added.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            addedDiff = Integer.MAX_VALUE;
                        }
                        
                        int compareDiff = 0;
                        if (dboTrans.getGlamTransaction().getTransactionDateStart() != null && dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            compareDiff = dboTrans.getGlamTransaction().getTransactionDateEnd() - dboTrans.getGlamTransaction().getTransactionDateStart();
                        }
                        else if (dboTrans.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            compareDiff = Integer.MAX_VALUE;
                        }
                        
                        // Only a strictly longer window replaces the kept schedule; equal windows
                        // keep the first.
                        if (compareDiff > addedDiff)
                        {
                            if (logger.isDebugEnabled()) logger.debug("New transaction has bigger window.");
                            
                            // Removal is by lock id, so every schedule on that lock in the losing
                            // schedule's transaction is removed from it.
                            if (transMap.containsKey(added.getGlamTransactionSchedulePK().getTransactionId()))
                            {
                                Transaction t = transMap.get(added.getGlamTransactionSchedulePK().getTransactionId());
                                if (t != null)
                                {
                                    if (t.getSchedules() != null)
                                    {
                                        for (Iterator<Schedule> it = t.getSchedules().iterator(); it.hasNext();)
                                        {
                                            Schedule sched = it.next();
                                            if (sched.getLockId().equals(added.getGlamTransactionSchedulePK().getAccessPointId()))
                                            {
                                                it.remove();
                                            }
                                        }
                                    }

                                    if (transMap.containsKey(dboTrans.getGlamTransaction().getTransactionId()))
                                    {
                                        trans = transMap.get(dboTrans.getGlamTransaction().getTransactionId());
                                        transSchedules = trans.getSchedules();
                                    }
                                    else
                                    {
                                        trans = new Transaction();

                                        trans.setTransId(dboTrans.getGlamTransaction().getTransactionId());
                                        trans.setTransDesc(dboTrans.getGlamTransaction().getTransactionDescription());

                                        if (dboTrans.getGlamTransaction().getTransactionDateStart() != null)
                                        {
                                            System.out.println("updateTransaction - Start " + dboTrans.getGlamTransaction().getTransactionDateStart());
                                            trans.setTranStart(dboTrans.getGlamTransaction().getTransactionDateStart());
                                            System.out.println("updateTransaction  - Converted to date value: " + trans.getTranStart());
                                        }
                                        else
                                        {
                                            trans.setTranStart(0);
                                        }

                                        if (dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
                                        {
                                            System.out.println("updateTransaction - End " + dboTrans.getGlamTransaction().getTransactionDateEnd());
                                            trans.setTransEnd(dboTrans.getGlamTransaction().getTransactionDateEnd());
                                        }
                                        else
                                        {
                                            trans.setTransEnd(0);
                                        }

                                        transSchedules = new ArrayList<Schedule>();
                                        trans.setSchedules(transSchedules);
                                        transMap.put(dboTrans.getGlamTransaction().getTransactionId(), trans);
                                    }

                                    transSchedules.add(convSched.toAPIInstance(dboTrans));
                                }
                            }
                            else
                            {
                                logger.error("Somehow the transaction does not exist anymore?!");
                            }
                        }
                    }
                    else
                    {
                        if (logger.isDebugEnabled()) logger.debug("Transaction type differs...taking one with the highest priority.");
                        // With different operations, the higher enum ordinal replaces the kept
                        // schedule by the same removal and filing steps as above.
                        if (dboTrans.getTransactionOperation().ordinal() > added.getTransactionOperation().ordinal()) // if latest was more than just replace it
                        {
                            if (logger.isDebugEnabled()) logger.debug("Higher schedule operation preceeded in new schedule...replacing previous schedule.");
                            
                            if (transMap.containsKey(added.getGlamTransactionSchedulePK().getTransactionId()))
                            {
                                Transaction t = transMap.get(added.getGlamTransactionSchedulePK().getTransactionId());
                                if (t != null)
                                {
                                    if (t.getSchedules() != null)
                                    {
                                        for (Iterator<Schedule> it = t.getSchedules().iterator(); it.hasNext();)
                                        {
                                            Schedule sched = it.next();
                                            if (sched.getLockId().equals(added.getGlamTransactionSchedulePK().getAccessPointId()))
                                            {
                                                it.remove();
                                            }
                                        }
                                    }

                                    if (transMap.containsKey(dboTrans.getGlamTransaction().getTransactionId()))
                                    {
                                        trans = transMap.get(dboTrans.getGlamTransaction().getTransactionId());
                                        transSchedules = trans.getSchedules();
                                    }
                                    else
                                    {
                                        trans = new Transaction();

                                        trans.setTransId(dboTrans.getGlamTransaction().getTransactionId());
                                        trans.setTransDesc(dboTrans.getGlamTransaction().getTransactionDescription());

                                        if (dboTrans.getGlamTransaction().getTransactionDateStart() != null)
                                        {
                                            System.out.println("updateTransaction - Start " + dboTrans.getGlamTransaction().getTransactionDateStart());
                                            trans.setTranStart(dboTrans.getGlamTransaction().getTransactionDateStart());
                                            System.out.println("updateTransaction  - Converted to date value: " + trans.getTranStart());
                                        }
                                        else
                                        {
                                            trans.setTranStart(0);
                                        }

                                        if (dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
                                        {
                                            System.out.println("updateTransaction - End " + dboTrans.getGlamTransaction().getTransactionDateEnd());
                                            trans.setTransEnd(dboTrans.getGlamTransaction().getTransactionDateEnd());
                                        }
                                        else
                                        {
                                            trans.setTransEnd(0);
                                        }

                                        transSchedules = new ArrayList<Schedule>();
                                        trans.setSchedules(transSchedules);
                                        transMap.put(dboTrans.getGlamTransaction().getTransactionId(), trans);
                                    }

                                    transSchedules.add(convSched.toAPIInstance(dboTrans));
                                }
                            }
                            else
                            {
                                logger.error("Somehow the transaction does not exist anymore?!");
                            }
                        }
                    }
                }

                logger.debug("udpateTransaction - Transaction start date " + trans.getTranStart() + " End: " + trans.getTransEnd());            
            }

            // Transactions emptied by replacements are skipped here instead of being sent with no
            // schedules.
            Transaction addTrans;
            for (String transKey : transMap.keySet())
            {
                addTrans = transMap.get(transKey);
                if (addTrans != null)
                {
                    if (addTrans.getSchedules() != null && addTrans.getSchedules().size() > 0)
                    {
                        pageTransList.getList().add(addTrans);
                    }
                }
            }
        }
    }
    
    /**
     * Appends each unsafe schedule as its own Transaction holding only that schedule. There is no
     * grouping or per-lock reduction, so two unsafe schedules of one transaction give two entries
     * with the same id. Missing dates are sent as 0.
     */
    void updateUnsafeTransactions(List<GlamTransactionSchedule> transactions, PaginationList<Transaction> pageTransList)
    {
        Transaction trans;
        if (transactions != null)
        {
            if (logger.isDebugEnabled()) logger.debug("Retrieving unsafe schedules...");
            ConverterSchedule convSched = new ConverterSchedule();
            
            // A null list adds nothing; every schedule in a non-null list must have its
            // transaction set, since it is dereferenced without a check.
            for(GlamTransactionSchedule sched : transactions)
            {
                trans = new Transaction();
                trans.setTransId(sched.getGlamTransaction().getTransactionId());
                trans.setTransDesc(sched.getGlamTransaction().getTransactionDescription());
                
                if (sched.getGlamTransaction().getTransactionDateStart() != null)
                {
                    System.out.println("updateTransaction - Start " + sched.getGlamTransaction().getTransactionDateStart());
                    trans.setTranStart(sched.getGlamTransaction().getTransactionDateStart());
                    System.out.println("updateTransaction  - Converted to date value: " + trans.getTranStart());
                }
                else
                {
                    trans.setTranStart(0);
                }

                if (sched.getGlamTransaction().getTransactionDateEnd() != null)
                {
                    System.out.println("updateTransaction - End " + sched.getGlamTransaction().getTransactionDateEnd());
                    trans.setTransEnd(sched.getGlamTransaction().getTransactionDateEnd());
                }
                else
                {
                    trans.setTransEnd(0);
                }
                
                trans.setSchedules(new ArrayList<Schedule>());
                trans.getSchedules().add(convSched.toAPIInstance(sched));
                pageTransList.getList().add(trans);
            }
        }
    }
    
    /**
     * DTransaction version of updateUnsafeTransactions. It adds one single-schedule transaction
     * per unsafe schedule, built by createNewDTransaction, and returns how many were appended.
     */
    int updateUnsafeDTransactions(List<GlamTransactionSchedule> transactions, PaginationList<DTransaction> pageTransList)
    {
        DTransaction trans;
        int cnt = 0;
        if (transactions != null)
        {
            if (logger.isDebugEnabled()) logger.debug("Retrieving unsafe schedules...");
            ConverterDSchedule convSched = new ConverterDSchedule();
            
            for(GlamTransactionSchedule sched : transactions)
            {
                trans = createNewDTransaction(sched);
                trans.getSchedules().add(convSched.toAPIInstance(sched));
                pageTransList.getList().add(trans);
                cnt++;
            }
        }
        return cnt;
    }
    
    /**
     * Builds an empty DTransaction shell from the schedule's transaction, with a ready schedule
     * list for the caller to fill. Missing dates become null, and a missing location or radius
     * becomes NaN.
     */
    private DTransaction createNewDTransaction(GlamTransactionSchedule dboTrans) {
        DTransaction trans = new DTransaction();
        
        trans.setSchedules(new ArrayList<DSchedule>());
        
        trans.setTransId(dboTrans.getGlamTransaction().getTransactionId());
        trans.setTransDesc(dboTrans.getGlamTransaction().getTransactionDescription());

        // transaction dates are stored in seconds
        if (dboTrans.getGlamTransaction().getTransactionDateStart() != null)
        {
            // Date takes milliseconds. The 1000L literal makes the product a long, because an int
            // product overflows for any value above 2,147,483: 3,000,000 * 1000 is 3,000,000,000,
            // beyond Integer.MAX_VALUE.
            trans.setTranStart(new Date((dboTrans.getGlamTransaction().getTransactionDateStart() * 1000L)));
        }
        else
        {
            trans.setTranStart(null);
        }

        if (dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
        {
            trans.setTransEnd(new Date((dboTrans.getGlamTransaction().getTransactionDateEnd() * 1000L)));
        }
        else
        {
            trans.setTransEnd(null);
        }
        
        // Only the transaction's own location is used; a linked GlamPoint is not consulted.
        if (dboTrans.getGlamTransaction().getTransactionLocation() != null) {
            Point p = dboTrans.getGlamTransaction().getTransactionLocation();
            trans.setLongitude(p.getX());
            trans.setLatitude(p.getY());
        } else {
            trans.setLatitude(Double.NaN);
            trans.setLongitude(Double.NaN);
        }

        if (dboTrans.getGlamTransaction().getTransactionGpsRadius() != null)
        {
            trans.setRadius(dboTrans.getGlamTransaction().getTransactionGpsRadius());
        }
        else
        {
            trans.setRadius(Double.NaN);
        }
        
        return trans;
    }
    
    /**
     * Moves the winning schedule for a lock into the DTransaction map for updateDTransaction. The
     * losing schedule, found by lock id, is removed from its transaction's list; lockSchedules is
     * pointed at the winner; and the winner is converted and added to its own transaction, which
     * is created and registered if needed. Returns that transaction, or null when the loser's
     * transaction is not in the map, in which case nothing changes.
     */
    DTransaction replaceSchedule(Map<String, DTransaction> transMap, Map<String, GlamTransactionSchedule> lockSchedules, GlamTransactionSchedule added, GlamTransactionSchedule dboTrans)
    {
        DTransaction replacedTransaction = null;
        
        ConverterDSchedule conv = new ConverterDSchedule();
        
        // The loser's transaction is found through its composite key's transaction id, which must
        // match the id the map was filled with.
        if (transMap.containsKey(added.getGlamTransactionSchedulePK().getTransactionId()))
        {
            DTransaction t = transMap.get(added.getGlamTransactionSchedulePK().getTransactionId());
            if (t != null)
            {
                if (t.getSchedules() != null)
                {
                    for (Iterator<DSchedule> it = t.getSchedules().iterator(); it.hasNext();)
                    {
                        DSchedule sched = it.next();
                        // Every schedule on that lock is removed from the loser's transaction,
                        // which can leave it empty; updateDTransaction later skips empty
                        // transactions.
                        if (sched.getLockId().equals(added.getGlamTransactionSchedulePK().getAccessPointId()))
                        {
                            it.remove();
                        }
                    }
                    
                    // lockSchedules is pointed at the winner, so later schedules on this lock are
                    // compared against it, not against the loser.
                    lockSchedules.remove(dboTrans.getGlamTransactionSchedulePK().getAccessPointId());
                    lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);
                    
                }

                // If the winner's transaction is already in the map, the schedule joins it.
                // Otherwise a new shell is created and registered, so later schedules of that
                // transaction find it.
                if (transMap.containsKey(dboTrans.getGlamTransaction().getTransactionId()))
                {
                    replacedTransaction = transMap.get(dboTrans.getGlamTransaction().getTransactionId());
                    replacedTransaction.getSchedules().add(conv.toAPIInstance(dboTrans));
                }
                else
                {
                    replacedTransaction = createNewDTransaction(dboTrans);
                    
                    replacedTransaction.getSchedules().add(conv.toAPIInstance(dboTrans));
                    
                    transMap.put(dboTrans.getGlamTransaction().getTransactionId(), replacedTransaction);
                }
            }
        }
        else
        {
            logger.error("Somehow the transaction does not exist anymore?!");
        }
        
        return replacedTransaction;
    }
    
    /**
     * Groups a key's stored schedules into DTransactions with one schedule per lock, using the
     * time-left and operation-ordinal rules of the other download paths and replaceSchedule for
     * swaps. Only transactions that still hold schedules are appended to the page list.
     */
    int updateDTransaction(List<GlamTransactionSchedule> transactions, PaginationList<DTransaction> pageTransList)
    {
        DTransaction trans;
        int cnt = 0;
        // The current time in seconds, used to rank same-operation schedules on one lock by time
        // left.
        int now = (int) (Calendar.getInstance().getTime().getTime() / 1000);
        if (transactions != null)
        {
            Map<String, DTransaction> transMap = new HashMap<String, DTransaction>();
            Map<String, GlamTransactionSchedule> lockSchedules = new HashMap<String, GlamTransactionSchedule>();            
            
            
            ConverterDSchedule convSched = new ConverterDSchedule();
            ConverterTransaction convTrans = new ConverterTransaction();            
            
            trans = null;
            for (GlamTransactionSchedule dboTrans : transactions)
            {
                // The first schedule for a lock is filed under its transaction at once, and only
                // this branch adds to cnt.
                if (!lockSchedules.containsKey(dboTrans.getGlamTransactionSchedulePK().getAccessPointId()))
                {
                    lockSchedules.put(dboTrans.getGlamTransactionSchedulePK().getAccessPointId(), dboTrans);

                    List<DSchedule> transSchedules = null;
                    if (transMap.containsKey(dboTrans.getGlamTransaction().getTransactionId()))
                    {
                        trans = transMap.get(dboTrans.getGlamTransaction().getTransactionId());
                        transSchedules = trans.getSchedules();
                    }
                    else
                    {
                        trans = createNewDTransaction(dboTrans);
 
                        transSchedules = trans.getSchedules();
                        transMap.put(dboTrans.getGlamTransaction().getTransactionId(), trans);
                    }

                    if (logger.isDebugEnabled()) logger.debug("Adding schedule.");
                    transSchedules.add(convSched.toAPIInstance(dboTrans));
                    // cnt counts a lock once, when first seen, and replacements leave it
                    // unchanged: three schedules on locks A, A and B give 2.
                    cnt++;
                }
                else
                {
                    if (logger.isDebugEnabled()) logger.debug("Re-scheduling of lock...checking timeframes.");

                    
                    
                    GlamTransactionSchedule added = lockSchedules.get(dboTrans.getGlamTransactionSchedulePK().getAccessPointId());
                    // With the same operation, the schedule with more seconds left wins, an open
                    // end counting as Integer.MAX_VALUE. With different operations, the higher
                    // enum ordinal wins. Ties keep the first.
                    if (added.getTransactionOperation() == dboTrans.getTransactionOperation())
                    {
                        if (logger.isDebugEnabled()) logger.debug("Schedule operation match...comparing timeframes.");
                        
                        int addedDiff = 0;
                        if (added.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            addedDiff = added.getGlamTransaction().getTransactionDateEnd() - now;
                        }
                        else if (added.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            addedDiff = Integer.MAX_VALUE;
                        }
                        
                        int compareDiff = 0;
                        if (dboTrans.getGlamTransaction().getTransactionDateEnd() != null)
                        {
                            compareDiff = dboTrans.getGlamTransaction().getTransactionDateEnd() - now;
                        }
                        else if (dboTrans.getGlamTransaction().getTransactionDateEnd() == null)
                        {
                            compareDiff = Integer.MAX_VALUE;
                        }
                        
                        if (logger.isDebugEnabled()) logger.debug("Added difference: " + addedDiff + " comparing difference: " + compareDiff);
                        if (compareDiff > addedDiff)
                        {
                            if (logger.isDebugEnabled()) logger.debug("New transaction has more time left...");
                            trans = replaceSchedule(transMap, lockSchedules, added, dboTrans);
                        }
                    }
                    else
                    {
                        if (logger.isDebugEnabled()) logger.debug("Transaction type differs...taking one with the highest priority.");

                        if (dboTrans.getTransactionOperation().ordinal() > added.getTransactionOperation().ordinal()) // if latest was more than just replace it
                        {
                            if (logger.isDebugEnabled()) logger.debug("Higher schedule operation preceeded in new schedule...replacing previous schedule.");
                            trans = replaceSchedule(transMap, lockSchedules, added, dboTrans);
                        }
                    }
                }
                if (logger.isDebugEnabled() && trans != null) logger.debug("updateDTransaction - Transaction start date " + trans.getTranStart() + " End: " + trans.getTransEnd());            
            }
                                
            // The pass over transMap drops transactions that replacements emptied; the order of
            // the result follows HashMap iteration.
            DTransaction addTrans;
            for (String transKey : transMap.keySet()) {
                addTrans = transMap.get(transKey);
                if (addTrans != null) {
                    if (addTrans.getSchedules() != null && addTrans.getSchedules().size() > 0) {
                        pageTransList.getList().add(addTrans);
                    }
                }
            }
        }

        return cnt;
    }
    
    /**
     * Sets one confirmation status on every schedule of a transaction and saves it. An unknown id
     * gives teapot, a null or empty id bad request, and a Hibernate failure internal error.
     */
    private ServiceResult<Transaction, ServiceErrorList> updateTransactionApproval(String transId, IShareLockEnums.eScheduleConfirmation confirmation)
    {
        ServiceResult<Transaction, ServiceErrorList> result = new ServiceResult<Transaction, ServiceErrorList>();
        
        if (transId != null && !transId.isEmpty())
        {
            
            GlamTransaction trans = daoTransaction.findFullTransactionById(transId);
            if (trans != null)
            {
                // A transaction whose schedule collection is null is not saved.
                if (trans.getGlamTransactionScheduleCollection() != null)
                {
                    for (GlamTransactionSchedule sched : trans.getGlamTransactionScheduleCollection())
                    {
                        sched.setSrmScheduleConfirmationStatus(confirmation);
                    }

                    try
                    {
                        daoTransaction.update(trans);
                        ResultUtils.updated(result);
                    }
                    catch (HibernateException ex)
                    {
                        logger.error("Could not update approval status.");
                        ResultUtils.internal_error(result);
                    }
                }
            }
            else
            {
                ResultUtils.teapot(result);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        
        return result;
    }
    
    /**
     * Marks every schedule of the transaction as APPROVED through updateTransactionApproval and
     * returns its result.
     */
    @PUT
    @Path("/approve/{transId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Transaction, ServiceErrorList> approveTransaction(@PathParam("transId") String transId) throws IOException
    {
        return updateTransactionApproval(transId, IShareLockEnums.eScheduleConfirmation.APPROVED);
    }
    
    /**
     * Marks every schedule of the transaction as DECLINED through updateTransactionApproval and
     * returns its result.
     */
    @PUT
    @Path("/decline/{transId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Transaction, ServiceErrorList> declineTransaction(@PathParam("transId") String transId) throws IOException
    {
        return updateTransactionApproval(transId, IShareLockEnums.eScheduleConfirmation.DECLINED);
    }
    
    /**
     * Lists transaction groups one page at a time for the NOC and admin roles. The DAO builds a
     * group-name filter and a start/end filter on the groups' transactions, and the count over
     * both sets totRowCount before the page is fetched.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN"})
    @GET
    @Path("/group/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<TransactionGroup>> allTransGroup(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("transGroupName") @QueryParam("orderon") String orderOn,
            @DefaultValue("") @QueryParam("groupName") String groupName,
            @DefaultValue("") @QueryParam("transStart") String transStart,
            @DefaultValue("") @QueryParam("transEnd") String transEnd)
    {
        Result<PaginationList<TransactionGroup>> result = new Result<PaginationList<TransactionGroup>>();
        PaginationList<TransactionGroup> pagingList = new PaginationList<TransactionGroup>();
        result.setResult(pagingList);
        Integer startTime = null;
        Integer endTime = null;
        try
        {
            // Parsed in order as in all(): a bad end keeps a good start, and a bad start leaves
            // both null.
            startTime = (transStart != null && !transStart.isEmpty()  ? Integer.valueOf(Integer.parseInt(transStart)) : null);
            endTime = (transEnd != null && !transEnd.isEmpty()  ? Integer.valueOf(Integer.parseInt(transEnd)) : null);
        }
        catch (NumberFormatException ex)
        {
            logger.warn("Could not parse transaction date filter.");
        }
        

        Criterion filter = daoTransaction.buildTransGroupFilter(groupName); 
        Criterion filterGroupTrans = daoTransaction.buildGroupTransactionFilter(startTime, endTime);
        int cnt = daoTransaction.getTransactionGroupCount(filter, filterGroupTrans);
        
        pagingList.setQueryOffset(offset);
        pagingList.setQueryRowCount(limit);
        pagingList.setTotRowCount(cnt);
        
        // Order.desc is fixed, so the client chooses the column through orderon but never the
        // direction.
        List<GlamTransactionGroup> groups = daoTransaction.getTransGroupList(limit, offset, Order.desc(orderOn), filter, filterGroupTrans);
        if (groups != null)
        {
            ConverterTransactionGroup conv = new ConverterTransactionGroup();
            for (GlamTransactionGroup r : groups)
            {
                pagingList.getList().add(conv.toAPIInstance(r));
            }
        }
        
        ResultUtils.ok(result);
        
        return result;
    }
    
    /**
     * Creates a group by name after validation and writes the new group id back into the request
     * object, which is returned with status created. A Hibernate failure gives internal error, and
     * a null body bad request.
     */
    @POST
    @Path("/group/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<TransactionGroup, ServiceErrorList> addTransGroup(TransactionGroup group) throws IOException
    {
        ServiceResult<TransactionGroup, ServiceErrorList> result = new ServiceResult<TransactionGroup, ServiceErrorList>();
        if (group != null)
        {
            result.setResult(group);
            ValidationErrorList validationErrors = new ValidateTransGroup().validate(group);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            if (serviceErrorList.getServiceErrorList().isEmpty())
            {
                try
                {
                    // The group is created from the name alone; other fields of the request object
                    // are not stored here.
                    GlamTransactionGroup dboGroup = daoTransaction.createTransactionGroup(group.getGroupName());
                    group.setGroupId(dboGroup.getTransGroupId());
                    ResultUtils.created(result);
                }
                catch (HibernateException ex)
                {
                    logger.error("Could not add the trans group. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
            else
            {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Admin-only delete of a group. A false result from the DAO becomes teapot, true becomes the
     * updated status, and a HibernateException gives internal error.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/group/{groupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<TransactionGroup, ServiceErrorList> deleteGroupById(@PathParam("groupId") String groupId) throws IOException
    {
        ServiceResult<TransactionGroup, ServiceErrorList> result = new ServiceResult<TransactionGroup, ServiceErrorList>();
        if (groupId != null)
        {
            try
            {
                boolean success = daoTransaction.deleteTransGroup(groupId);
                if (!success)
                {
                    ResultUtils.teapot(result);
                }
                else
                {
                    ResultUtils.updated(result);
                }
            }
            catch (HibernateException ex)
            {
                logger.error("Could not delete the trans group. " + ex);
                ResultUtils.internal_error(result);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Creates a mobile transaction through the DAO after validation. The DAO result can carry both
     * a transaction and errors. A transaction means created, with any errors attached as the
     * service result. No transaction means not acceptable, with the errors and a null result.
     */
    @POST
    @Path("/mobile/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<MobileTransaction, ServiceErrorList> addMobileTransaction(MobileTransaction trans) throws IOException
    {
        ServiceResult<MobileTransaction, ServiceErrorList> result = new ServiceResult<MobileTransaction, ServiceErrorList>();
        result.setResult(trans);
        if (trans != null)
        {
            ValidationErrorList validationErrors = new ValidateMobileTransaction().validate(trans);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            if (serviceErrorList.getServiceErrorList().isEmpty())
            {
                // The DAO does all persistence and collects per-item errors in the returned
                // MobileTransactionResult instead of throwing.
                MobileTransactionResult mobileTrans = daoTransaction.createMobileTransaction(trans);
                
                if (mobileTrans.getMobileTransaction() != null)
                {
                    result.setResult(mobileTrans.getMobileTransaction());
                    ResultUtils.created(result);
                    // Errors are attached only when the list is non-empty, so a clean success has
                    // no service result.
                    if (!mobileTrans.getErrorList().isEmpty())
                    {
                        result.setServiceResult(mobileTrans.getErrorList());
                    }
                }
                else
                {
                    result.setResult(null);
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(mobileTrans.getErrorList());
                }
            }
            else
            {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Same flow as addMobileTransaction with the DAO's update call; success is also reported with
     * the created status.
     */
    @PUT
    @Path("/mobile/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<MobileTransaction, ServiceErrorList> updateMobileTransaction(MobileTransaction trans) throws IOException
    {
        ServiceResult<MobileTransaction, ServiceErrorList> result = new ServiceResult<MobileTransaction, ServiceErrorList>();
        result.setResult(trans);
        if (trans != null)
        {
            ValidationErrorList validationErrors = new ValidateMobileTransaction().validate(trans);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            if (serviceErrorList.getServiceErrorList().isEmpty())
            {
                MobileTransactionResult mobileTrans = daoTransaction.updateMobileTransaction(trans);
                
                if (mobileTrans.getMobileTransaction() != null)
                {
                    result.setResult(mobileTrans.getMobileTransaction());
                    ResultUtils.created(result);
                    if (!mobileTrans.getErrorList().isEmpty())
                    {
                        result.setServiceResult(mobileTrans.getErrorList());
                    }
                }
                else
                {
                    result.setResult(null);
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(mobileTrans.getErrorList());
                }
            }
            else
            {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Deletes through the DAO with the same result mapping: a returned transaction means success,
     * reported with the created status, and none means not acceptable with the DAO's errors. No
     * validation runs here.
     */
    @DELETE
    @Path("/mobile/{transId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<MobileTransaction, ServiceErrorList> deleteMobileTransaction(@PathParam("transId") String transId) throws IOException
    {
        ServiceResult<MobileTransaction, ServiceErrorList> result = new ServiceResult<MobileTransaction, ServiceErrorList>();
        if (transId != null)
        {   
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            
            MobileTransactionResult mobileTrans = daoTransaction.deleteMobileTransaction(transId);
            
            if (mobileTrans.getMobileTransaction() != null)
            {
                result.setResult(mobileTrans.getMobileTransaction());
                ResultUtils.created(result);
                if (!mobileTrans.getErrorList().isEmpty())
                {
                    result.setServiceResult(mobileTrans.getErrorList());
                }
            }
            else
            {
                result.setResult(null);
                ResultUtils.not_acceptable(result);
                result.setServiceResult(mobileTrans.getErrorList());
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Passes trans and the paired flag (true by default) to the DAO's addToMobileTransaction and
     * maps the outcome as the other mobile endpoints do. No validation runs, and a null body gives
     * bad request.
     */
    @PUT
    @Path("/mobile/manage/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<MobileTransaction, ServiceErrorList> addToMobileTransaction(
            @DefaultValue("true") @QueryParam("paired") boolean pair,
            MobileTransaction trans) throws IOException
    {
        ServiceResult<MobileTransaction, ServiceErrorList> result = new ServiceResult<MobileTransaction, ServiceErrorList>();
        
        if (trans != null)
        {   
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            
            MobileTransactionResult mobileTrans = daoTransaction.addToMobileTransaction(trans, pair);
            
            if (mobileTrans.getMobileTransaction() != null)
            {
                result.setResult(mobileTrans.getMobileTransaction());
                ResultUtils.created(result);
                if (!mobileTrans.getErrorList().isEmpty())
                {
                    result.setServiceResult(mobileTrans.getErrorList());
                }
            }
            else
            {
                result.setResult(null);
                ResultUtils.not_acceptable(result);
                result.setServiceResult(mobileTrans.getErrorList());
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Passes trans and the paired flag (true by default) to the DAO's delFromMobileTransaction and
     * maps the outcome as the other mobile endpoints do. No validation runs, and a null body gives
     * bad request.
     */
    @DELETE
    @Path("/mobile/manage/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<MobileTransaction, ServiceErrorList> removeFromToMobileTransaction(
            @DefaultValue("true") @QueryParam("paired") boolean pair,
            MobileTransaction trans) throws IOException
    {
        ServiceResult<MobileTransaction, ServiceErrorList> result = new ServiceResult<MobileTransaction, ServiceErrorList>();
        
        if (trans != null)
        {   
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            
            MobileTransactionResult mobileTrans = daoTransaction.delFromMobileTransaction(trans, pair);
            
            if (mobileTrans.getMobileTransaction() != null)
            {
                result.setResult(mobileTrans.getMobileTransaction());
                ResultUtils.created(result);
                if (!mobileTrans.getErrorList().isEmpty())
                {
                    result.setServiceResult(mobileTrans.getErrorList());
                }
            }
            else
            {
                result.setResult(null);
                ResultUtils.not_acceptable(result);
                result.setServiceResult(mobileTrans.getErrorList());
            }
        }
        else
        {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Null or empty text gives null, as does text that is not an integer, which is also logged.
     * "12" gives 12 and "1a" gives null.
     */
    private Integer parseToInt(String value)
    {
        Integer intValue = null;
        if (value != null && !value.isEmpty())
        {
            try
            {
                intValue = Integer.parseInt(value);
            }
            catch (NumberFormatException ex)
            {
                logger.warn("Could not parse apTagId.");
            }
            
            return intValue;
        }
        return null;
    }
    
    /**
     * Passes one mobile transaction with a parsed tag id and domain id to a DAO batch call and
     * copies its schedule count, lock totals, successes and failures into the response. A
     * HibernateException gives internal error, and otherwise the status is created.
     */
    @POST
    @Path("/mobile/batch/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<MobileBatchResult, ServiceErrorList> createBatchSchedule(
            @DefaultValue("") @QueryParam("apTagId") String apTagId,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            MobileTransaction transaction) throws IOException
    {
        ServiceResult<MobileBatchResult, ServiceErrorList> result = new ServiceResult<MobileBatchResult, ServiceErrorList>();
        
        MobileBatchResult mobileBatch = new MobileBatchResult();
        result.setResult(mobileBatch);
        
        if (apTagId == null && domainId == null)
        {
            ResultUtils.bad_request(result);
        }
        else
        {
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            if (serviceErrorList.getServiceErrorList().isEmpty())
            {
                try
                {
                    // Both ids are parsed leniently, so an empty or unparsable value reaches the
                    // DAO as null instead of failing the request.
                    Integer intTagId = parseToInt(apTagId);
                    Integer intDomainId = parseToInt(domainId);
                    
                    MobileBatchResult batchResult = null;
                    // A null domain id, whether absent or unparsable, selects createBatchSchedule,
                    // and any parsed domain selects createBatchScheduleDomained. The tag id may be
                    // null in either call.
                    if (intDomainId == null) {
                        batchResult = daoTransaction.createBatchSchedule(transaction, intTagId, intDomainId);
                        mobileBatch.setNumSchedules(batchResult.getNumSchedules());
                        mobileBatch.setTotalLocks(batchResult.getTotalLocks());
                        mobileBatch.setSuccessLocks(batchResult.getSuccessLocks());
                        mobileBatch.setFailures(batchResult.getFailures());
                    } else {
                        batchResult = daoTransaction.createBatchScheduleDomained(transaction, intTagId, intDomainId);
                        mobileBatch.setNumSchedules(batchResult.getNumSchedules());
                        mobileBatch.setTotalLocks(batchResult.getTotalLocks());
                        mobileBatch.setSuccessLocks(batchResult.getSuccessLocks());
                        mobileBatch.setFailures(batchResult.getFailures());
                    }
                    
                    ResultUtils.created(result);
                }
                catch (HibernateException ex)
                {
                    logger.error("Could not add the trans group. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
            else
            {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        
        
        
        return result;
    }
}
