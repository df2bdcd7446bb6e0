/*
 * Serves REST endpoints under /timetable for exam timetables: filtered and paged listings, create,
 * update and delete, sealing, schedule generation and clearing, file upload with status polling,
 * and autocomplete lookups. Most endpoints delegate to DaoGlamExamTimeTable and set the reply
 * status through ResultUtils. In MOBILE mode a background thread, started after injection,
 * refreshes the live views of today's transaction groups about every five seconds into a
 * concurrent map. It also loads per-group caches that liveByGroup registers on a client's first
 * poll, and liveByGroup filters and pages these in memory. Upload progress is kept per user in a
 * static map that upload writes and uploadStatus reads and clears.
 */
package com.elranix.sog.ext.exam.service;

import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.exam.BatchPackingResult;
import com.elranix.sog.exam.SealSubject;
import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.exam.UploadTableResult;
import com.elranix.sog.exam.dbo.ExamTimetable;
import com.elranix.sog.ext.exam.dao.DaoGlamExamTimeTable;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.ext.exam.service.temp.ActiveTransaction;
import com.elranix.sog.ext.exam.service.temp.LiveResult;
import com.elranix.sog.ext.exam.service.temp.ScheduleProgress;
import com.elranix.sog.ext.exam.service.temp.UploadStatusResult;
import com.elranix.sog.ext.validator.ValidateTimeTable;
import com.sun.jersey.api.core.InjectParam;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.sun.jersey.spi.resource.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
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
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Singleton
@Path("/timetable")
public class ExamTimeTableService {

    private final static Logger logger = org.apache.log4j.Logger.getLogger(ExamTimeTableService.class); // Logger.

    /**
     * DAO behind every endpoint. init hands its session factory to the live runner, and the
     * runner's user-cache pass also calls this injected instance directly.
     */
    @InjectParam("daoExamTimeTable")
    DaoGlamExamTimeTable daoExamTimeTable;

    /**
     * Passed unchanged to the DAO's seal call in sealSubject.
     */
    @InjectParam("preSealNameChange")
    Boolean preSealNameChange;

    /**
     * Configured default for lock history in live views, where null counts as false. The schedule
     * endpoints let a query parameter override it per request.
     */
    @InjectParam("useLockHistory")
    Boolean useLockHistory;

    /**
     * Date and time patterns forwarded as they are to the DAO when an uploaded file is parsed.
     */
    @InjectParam("timePattern")
    String timePattern;

    @InjectParam("dateOnlyPattern")
    String dateOnlyPattern;

    @InjectParam("timeOnlyPattern")
    String timeOnlyPattern;

    /**
     * Forwarded both to the file parser in upload and to uploadParsed.
     */
    @InjectParam("minAbbreviationLength")
    Integer minAbbreviationLength;
    
    /**
     * init starts the live runner only when this equals "MOBILE". Any other value, including null,
     * leaves the runner off.
     */
    @InjectParam("systemMode")
    String systemMode;

    /**
     * Per-group cache built on demand when a client polls a group that the runner has not put in
     * mLiveMap. A request thread creates it holding a "Loading..." placeholder. The runner
     * replaces the result once and sets loadedFirstCache, and lastUsed, in epoch milliseconds,
     * decides when the runner evicts it.
     */
    private final class LiveCache {

        /**
         * False until the runner has stored a real live view. It is atomic because the runner
         * thread sets it while request threads may be reading the same entry.
         */
        private AtomicBoolean loadedFirstCache = new AtomicBoolean(false);
        /**
         * Starts at creation time, so a new entry is not counted as idle before its first load.
         */
        private Long lastUsed = System.currentTimeMillis();
        private LiveResult liveResult;

        public LiveCache(LiveResult liveResult) {
            this.liveResult = liveResult;
        }

        public AtomicBoolean getLoadedFirstCache() {
            return loadedFirstCache;
        }

        public void setLoadedFirstCache(AtomicBoolean loadedFirstCache) {
            this.loadedFirstCache = loadedFirstCache;
        }

        public LiveResult getLiveResult() {
            return liveResult;
        }

        public void setLiveResult(LiveResult liveResult) {
            this.liveResult = liveResult;
        }

        public Long getLastUsed() {
            return lastUsed;
        }

        public void setLastUsed(Long lastUsed) {
            this.lastUsed = lastUsed;
        }

        /**
         * Called by liveByGroup on each read and by the runner right after loading, which restarts
         * the five-minute idle window.
         */
        public void updateLastUsed() {
            this.lastUsed = System.currentTimeMillis();
        }
    }

    /**
     * Time span of one transaction group in epoch seconds: the earliest transaction start and the
     * latest transaction end, as returned by the group query.
     */
    private final class TransactionGroupDetails {

        private String id;
        private int minStartTime;
        private int maxEndTime;

        public TransactionGroupDetails(String id, int minStartTime, int maxEndTime) {
            this.id = id;
            this.minStartTime = minStartTime;
            this.maxEndTime = maxEndTime;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getMaxEndTime() {
            return maxEndTime;
        }

        public void setMaxEndTime(int maxEndTime) {
            this.maxEndTime = maxEndTime;
        }

        public int getMinStartTime() {
            return minStartTime;
        }

        public void setMinStartTime(int minStartTime) {
            this.minStartTime = minStartTime;
        }

        /**
         * Inclusive at both ends. With minStartTime 100 and maxEndTime 200, active(100) and
         * active(200) are true and active(201) is false.
         */
        public boolean active(int time) {
            return minStartTime <= time && time <= maxEndTime;
        }

        @Override
        public String toString() {
            return "TransactionGroupDetails{"
                    + "id=" + id
                    + ", minStartTime=" + minStartTime
                    + ", maxEndTime=" + maxEndTime
                    + '}';
        }

    }

    /**
     * Maps a group id to the latest full live view the runner built for groups with transactions
     * today. Only the runner writes it, and liveByGroup reads it.
     */
    private final ConcurrentHashMap<String, LiveResult> mLiveMap = new ConcurrentHashMap<String, LiveResult>();
    /**
     * Maps a group id to on-demand caches for groups a client asked for that were not in mLiveMap.
     * liveByGroup adds entries, and the runner loads or evicts them.
     */
    private final ConcurrentHashMap<String, LiveCache> mUserCache = new ConcurrentHashMap<String, LiveCache>();

    /**
     * Background loop that rebuilds live views. Each cycle finds today's transaction groups,
     * refreshes mLiveMap for those still inside their window, then services mUserCache. It opens
     * its own sessions from the factory passed in, independent of any request.
     */
    private final class LiveRunner extends Thread {

        private final SessionFactory sessionFactory;

        /**
         * Pause between cycles in milliseconds. Half of it is used as the back-off after an
         * unexpected exception.
         */
        private final int msTimeout = 5000;

        // 5 minutes timeout. If client hasnt hit the service in 5 minutes, stop polling.
        private final int userLastUseTimeout = 60 * 5 * 1000;

        // When the actual end time has passed, we go for an additional 4 hours.
        // Giving the app a big overflow window for polling to stop.
        private final int liveLastUseTimeout = 4 * 60 * 60 * 1;

        /**
         * Cleared by exit() or by an interrupt. The loop checks it only between cycles, so a stop
         * waits for the current cycle and its sleep.
         */
        private boolean _running = true;

        /**
         * The factory comes from the injected DAO in init, and every cycle opens its sessions from
         * it.
         */
        public LiveRunner(SessionFactory factory) {
            this.sessionFactory = factory;
        }

        /**
         * Returns the groups with at least one transaction touching today, from local midnight
         * through 23:59:59, each with its minimum start and maximum end. On a Hibernate error it
         * logs, rolls back an active transaction and returns what was collected, which may be an
         * empty list. The session is closed in every case.
         */
        private List<TransactionGroupDetails> findActiveTransactionGroups() {

            TransactionDao daoTransaction = new TransactionDao();
            daoTransaction.setSessionFactory(sessionFactory);

            // One instant is read once and reused for both bounds, so both fall on the same
            // calendar day even if the call runs across midnight.
            Date temp = Calendar.getInstance().getTime();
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

            // Milliseconds are not cleared on the calendars, but the division to seconds truncates
            // them. Both bounds are epoch seconds, the unit the query compares against.
            int startTime = (int) ((dayStart.getTime().getTime()) / 1000);
            int endTime = (int) ((dayEnd.getTime().getTime()) / 1000);

            logger.info("Start time " + startTime + " end time " + endTime);

            daoTransaction.buildGroupTransactionFilter(startTime, endTime);

            if (logger.isDebugEnabled()) {
                logger.debug("Getting trans group...");
            }

            int limit = 1000;
            int offset = 0;
            Session s = null;
            boolean useDistinct = false;

            List<TransactionGroupDetails> groups = new ArrayList<TransactionGroupDetails>();

            try {

                s = sessionFactory.openSession();
                s.beginTransaction();

                // A transaction qualifies if its start or its end lies within the day, or if it
                // starts at or before the day's start and ends at or after its end, so
                // transactions spanning the whole day are caught too. Rows are grouped per group
                // id with the minimum start and maximum end, highest group id first, at most limit
                // rows.
                String query = "select this_.trans_group_id as group_id, min(glamtransa1_.transaction_date_start) as min_date_start,  max(glamtransa1_.transaction_date_end) as max_date_end ";
                query += " from glam_transaction_group this_  inner join  glam_transaction glamtransa1_  on ";
                query += " this_.trans_group_id=glamtransa1_.transaction_group_id ";
                query += " where (( (glamtransa1_.transaction_date_start between :startTime and :endTime or  ";
                query += " glamtransa1_.transaction_date_end between :startTime and :endTime)) or  ";
                query += " (glamtransa1_.transaction_date_start<=:startTime and glamtransa1_.transaction_date_end>=:endTime)) ";
                query += " group by transaction_group_id  order by this_.trans_group_id desc limit :limit";

                SQLQuery sqlQuery = s.createSQLQuery(query);
                // Declaring the scalars makes each row come back as id, minimum start and maximum
                // end. The loop below turns these into TransactionGroupDetails through toString
                // and parseInt.
                sqlQuery.addScalar("group_id", Hibernate.STRING);
                sqlQuery.addScalar("min_date_start", Hibernate.INTEGER);
                sqlQuery.addScalar("max_date_end", Hibernate.INTEGER);

                sqlQuery.setInteger("startTime", startTime);
                sqlQuery.setInteger("endTime", endTime);
                sqlQuery.setInteger("limit", limit);

                List<Object[]> result = sqlQuery.list();

                for (Object[] obj : result) {
                    TransactionGroupDetails details = new TransactionGroupDetails(obj[0].toString(), Integer.parseInt(obj[1].toString()), Integer.parseInt(obj[2].toString()));
                    groups.add(details);
                }

                if (logger.isDebugEnabled() && groups != null) {
                    logger.debug("Number of transGroup: " + groups.size());
                }

            } catch (HibernateException ex) {
                logger.error("Get transactions groups caused error: " + ex);

                // Rollback is attempted only when a transaction exists and is still active, so an
                // error raised before beginTransaction does not trigger a second failure here.
                if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }

            } finally {
                if (s != null) {
                    s.close();
                }
            }

            return groups;
        }

        /**
         * Orders groups for processing. A group active at now sorts before an inactive one, and
         * two active groups tie. Inactive groups are ordered by the absolute distance between now
         * and their start.
         */
        private final class TransactionGroupComparator implements Comparator<TransactionGroupDetails> {

            /**
             * Captured once per comparator, so every comparison within one sort uses the same
             * instant and the ordering stays consistent.
             */
            private final int now = (int) (System.currentTimeMillis() / 1000);

            public TransactionGroupComparator() {
            }

            @Override
            public int compare(TransactionGroupDetails a, TransactionGroupDetails b) {

                // Both in process?
                if (a.active(now) && b.active(now)) {
                    return 0;
                }

                // First window in process
                if (a.active(now) && !b.active(now)) {
                    return -1;
                }

                // Second window in process
                if (!a.active(now) && b.active(now)) {
                    return 1;
                }

                // Example with now = 1000: a finished group that started at 950 has distance 50,
                // and a future group starting at 1100 has distance 100. The finished one therefore
                // comes first.
                int diffA = Math.abs(now - a.getMinStartTime());
                int diffB = Math.abs(now - b.getMinStartTime());

                // Both are equally far.
                if (diffA == diffB) {
                    return 0;
                }

                // First is more current
                if (diffA < diffB) {
                    return -1;
                }

                // Second wins...
                return 1;
            }

        }

        /**
         * One refresh cycle. Phase one refreshes mLiveMap for each of today's groups still within
         * four hours after its last transaction end, and drops expired ones. Phase two walks
         * mUserCache: entries not yet loaded get their first live view, and loaded entries idle
         * for five minutes or more are removed.
         */
        private void updateLiveView() {

            List<TransactionGroupDetails> activeGroups = findActiveTransactionGroups();

            boolean lockHistory = false;

            // Only the configured value applies here. The per-request override accepted by the
            // endpoints does not reach the cached views.
            lockHistory = (useLockHistory == null) ? false : useLockHistory.booleanValue();

            if (GeneralUtils.isNotNullOrEmpty(activeGroups)) {

                // This local DAO exists only inside this block. The user-cache pass further down
                // calls the injected field of the same name instead.
                DaoGlamExamTimeTable daoExamTimeTable = new DaoGlamExamTimeTable();
                daoExamTimeTable.setSessionFactory(sessionFactory);

                // Sort active groups to ensure we process the current in-process or nearest event first.
                activeGroups.sort(new TransactionGroupComparator());

                // Groups are processed one after another, so the sorted order decides which live
                // view is refreshed first during a long cycle.
                for (TransactionGroupDetails group : activeGroups) {

                    long start = System.currentTimeMillis();

                    if (logger.isInfoEnabled()) {
                        logger.info("Going through group " + group.getId() + " started @ " + start);
                    }

                    // Check if we need to still track this group.
                    int latestEndTime = group.getMaxEndTime();

                    // Both sides are in seconds here, so liveLastUseTimeout amounts to 14400
                    // seconds. Example: a group whose last transaction ends at 10:00:00 is dropped
                    // from 14:00:00 onward and is no longer refreshed.
                    if ((int) (start / 1000) - latestEndTime >= liveLastUseTimeout) {
                        if (mLiveMap.containsKey(group.getId())) {

                            if (logger.isDebugEnabled()) {
                                logger.debug("Live cache for [" + group.getId() + "] finished, removing it!");
                            }

                            mLiveMap.remove(group.getId());
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Size of live cache " + mLiveMap.size());
                        }

                        // Time lapse was too big, we stop polling this group.
                        continue;
                    }

                    // Fetches the full view for the group: up to 10000 rows from offset 0, pit 0,
                    // ordered on subject, with every text filter empty. liveByGroup later filters
                    // and pages this in memory.
                    LiveResult serviceResult = daoExamTimeTable.getGroupLiveView(group.getId(), 10000, 0, 0, "subject", "", "", "", "", "", "", lockHistory);

                    // Replaces the whole entry, so readers get either the previous LiveResult or
                    // the new complete one.
                    mLiveMap.put(group.getId(), serviceResult);

                    if (logger.isInfoEnabled()) {
                        logger.info("Finished with group " + group.getId() + " took @ " + (System.currentTimeMillis() - start) + " ms");
                    }

                }
            }

            // The ConcurrentHashMap iterator is weakly consistent. Placeholders added by requests
            // during this walk may be handled now or on the next cycle.
            if (!mUserCache.isEmpty()) {

                Iterator<Map.Entry<String, LiveCache>> iterator = mUserCache.entrySet().iterator();

                while (iterator.hasNext()) {

                    Map.Entry<String, LiveCache> entrySet = iterator.next();
                    String groupId = entrySet.getKey();
                    LiveCache userCache = entrySet.getValue();

                    // This is a placeholder from liveByGroup and is loaded once. After that, this
                    // pass never reloads it and only checks it for idleness.
                    if (!userCache.loadedFirstCache.get()) {

                        long start = System.currentTimeMillis();

                        if (logger.isInfoEnabled()) {
                            logger.info("User group [ " + groupId + "] started @ " + start);
                        }

                        // Uses the same full-view arguments as for active groups, but here the
                        // call goes through the service's injected DAO.
                        LiveResult serviceResult = daoExamTimeTable.getGroupLiveView(groupId, 10000, 0, 0, "subject", "", "", "", "", "", "", lockHistory);

                        // Until this assignment, liveByGroup keeps returning the placeholder
                        // result the entry was created with.
                        userCache.liveResult = serviceResult;
                        userCache.loadedFirstCache.set(true);
                        // Restarts the idle clock at load time, so the client has five minutes
                        // from now to poll again before eviction.
                        userCache.updateLastUsed();

                        if (logger.isInfoEnabled()) {
                            logger.info("User group [ " + groupId + "] took @ " + (System.currentTimeMillis() - start) + " ms");
                        }

                    } else {

                        // Check if this hasnt been used for a long time ...
                        long currentTime = System.currentTimeMillis();

                        // userLastUseTimeout is 300000 ms. Example: if the last read was at
                        // 12:00:00, a cycle at 12:05:00 or later removes the entry, and the next
                        // request for that group starts over with a new placeholder.
                        if ((currentTime - userCache.lastUsed) >= userLastUseTimeout) {

                            if (logger.isDebugEnabled()) {
                                logger.debug("Client cache for [" + groupId + "] not being used");
                            }

                            // Removing through the iterator is permitted on a ConcurrentHashMap
                            // and does not disturb the ongoing walk.
                            iterator.remove();

                            continue;
                        }

                    }

                }
            }

        }

        /**
         * Only asks the loop to stop. The thread ends after its current cycle and sleep.
         */
        public void exit() {
            _running = false;
        }

        /**
         * Runs until exit() or an interrupt. A cycle taking 5000 ms or less is followed by a 5000
         * ms sleep, while a longer one starts the next cycle at once. Example: a 1200 ms cycle
         * gives about 6.2 seconds between starts, and an 8000 ms cycle about 8 seconds.
         */
        @Override
        public void run() {

            while (_running) {

                logger.info("Live cache running...");

                try {

                    long start = System.currentTimeMillis();

                    updateLiveView();

                    long end = System.currentTimeMillis();

                    if ((end - start) <= msTimeout) {

                        // sleep is static, so this pauses the runner thread that is executing the
                        // loop.
                        Thread.currentThread().sleep(msTimeout);

                    }

                } catch (InterruptedException ex) {

                    logger.error("Live runner got interrupted.");
                    // An interrupt ends the loop for good. Nothing here restarts the thread, so
                    // the caches stop refreshing from then on.
                    _running = false;

                } catch (Exception ex) {

                    // Any other failure is logged and the loop continues after half the pause,
                    // 2500 ms. An interrupt during that back-off is only printed and does not stop
                    // the loop.
                    logger.error("General exception when running live view thread. [" + ex.getMessage() + "]");

                    ex.printStackTrace();

                    // Lets sleep a bit to ensure we dont retry too much in a busy loop.
                    try {
                        Thread.sleep(msTimeout / 2);
                    } catch (InterruptedException ex1) {
                        ex1.printStackTrace();
                    }

                }
            }

        }
    }
    private int counter = 0;
    private LiveRunner mRunner;

    /**
     * Runs after injection. Outside MOBILE mode no runner exists, so mLiveMap stays empty and
     * placeholders registered in mUserCache are never loaded. daoExamTimeTable must already carry
     * its session factory at this point.
     */
    @PostConstruct
    public void init() {

        if(GeneralUtils.equals(this.systemMode, "MOBILE") == false)
            return;
        
        logger.info("Mobile Glam starts up the live runner.");
        
        mRunner = new LiveRunner(daoExamTimeTable.getSessionFactory());
        mRunner.start();

    }

    /**
     * Signals the runner to stop but does not wait for the thread to finish.
     */
    @PreDestroy
    public void preDestroy() {

        logger.warn("PreDestroy being called. " + this.systemMode);

        if (mRunner != null) {
            mRunner.exit();
        }

    }

    public ExamTimeTableService() {
        logger.warn("Starting exam timetable service...");
    }

    /**
     * Lists timetables. It builds a DAO criterion from subject, abbreviation, unScheduled and the
     * time strings, fetches one page, and reports the total count alongside the page's offset and
     * limit. With the defaults it returns the first 4000 rows ordered on subject.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<TimeTable>> all(@DefaultValue("4000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("subject") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("subject") String subject,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("startTime") String startTime,
            @DefaultValue("") @QueryParam("endTime") String endTime,
            @DefaultValue("false") @QueryParam("unScheduled") boolean unScheduled) {

        Result<PaginationList<TimeTable>> result = new Result<PaginationList<TimeTable>>();
        PaginationList<TimeTable> timeTables = new PaginationList<TimeTable>();

        result.setResult(timeTables);

        timeTables.setQueryOffset(offset);
        timeTables.setQueryRowCount(limit);

        Criterion filter = daoExamTimeTable.buildFilter(subject, abbreviation, unScheduled, startTime, endTime);

        // List data to show.
        CenterResult<TimeTable> serviceResult = daoExamTimeTable.getAll(limit, offset, orderOn, filter);

        timeTables.setList(serviceResult.getList());
        timeTables.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;

    }

    /**
     * Same shape as all, but with the DAO's timespan filter and query and a default page size of
     * 1000.
     */
    @GET
    @Path("/timespan")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<TimeTable>> allUsingTimespan(@DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("subject") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("subject") String subject,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("startTime") String startTime,
            @DefaultValue("") @QueryParam("endTime") String endTime,
            @DefaultValue("false") @QueryParam("unScheduled") boolean unScheduled) {

        Result<PaginationList<TimeTable>> result = new Result<PaginationList<TimeTable>>();
        PaginationList<TimeTable> timeTables = new PaginationList<TimeTable>();

        result.setResult(timeTables);

        timeTables.setQueryOffset(offset);
        timeTables.setQueryRowCount(limit);

        Criterion filter = daoExamTimeTable.buildFilterTimespan(subject, abbreviation, unScheduled, startTime, endTime);

        // List data to show.
        CenterResult<TimeTable> serviceResult = daoExamTimeTable.getUsingTimespan(limit, offset, orderOn, filter);

        timeTables.setList(serviceResult.getList());
        timeTables.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;

    }

    /**
     * Combines the DAO's in-range filter with the plain getAll query, paged the same way as all.
     */
    @GET
    @Path("/in/range")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<TimeTable>> allInRage(@DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("subject") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("subject") String subject,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("startTime") String startTime,
            @DefaultValue("") @QueryParam("endTime") String endTime,
            @DefaultValue("false") @QueryParam("unScheduled") boolean unScheduled) {

        Result<PaginationList<TimeTable>> result = new Result<PaginationList<TimeTable>>();
        PaginationList<TimeTable> timeTables = new PaginationList<TimeTable>();

        result.setResult(timeTables);

        timeTables.setQueryOffset(offset);
        timeTables.setQueryRowCount(limit);

        Criterion filter = daoExamTimeTable.buildFilterInRange(subject, abbreviation, false, startTime, endTime);

        // List data to show.
        CenterResult<TimeTable> serviceResult = daoExamTimeTable.getAll(limit, offset, orderOn, filter);

        timeTables.setList(serviceResult.getList());
        timeTables.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;

    }

    /**
     * Returns active transactions through the DAO's schedule query, using the schedule filter, an
     * optional pit and a lock-history flag resolved per request.
     */
    @GET
    @Path("/timespan/via/schedule")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<ActiveTransaction>> allUsingSchedule(@DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("subject") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("subject") String subject,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("startTime") String startTime,
            @DefaultValue("") @QueryParam("endTime") String endTime,
            @DefaultValue("false") @QueryParam("unScheduled") boolean unScheduled,
            @DefaultValue("") @QueryParam("pit") String paramPit,
            @DefaultValue("") @QueryParam("useLockHistory") String paramLockHistory) {

        Result<PaginationList<ActiveTransaction>> result = new Result<PaginationList<ActiveTransaction>>();
        PaginationList<ActiveTransaction> transactions = new PaginationList<ActiveTransaction>();

        result.setResult(transactions);

        transactions.setQueryOffset(offset);
        transactions.setQueryRowCount(limit);

        Criterion filter = daoExamTimeTable.buildFilterSchedules(subject, abbreviation, unScheduled, startTime, endTime);

        Integer pit = null;

        // An empty or non-numeric pit leaves it null, so the DAO is called without one. A parse
        // failure is only logged and is not returned as an error.
        if (paramPit != null && !paramPit.isEmpty()) {

            try {
                pit = Integer.parseInt(paramPit);
            } catch (NumberFormatException ex) {
                logger.error("Could not parse: " + paramPit);
            }

        }

        boolean lockHistory = false;

        // The configured default comes first, then a non-empty parameter wins. "true" in any
        // letter case sets the flag, and any other text, such as "yes" or "1", clears it.
        lockHistory = (useLockHistory == null) ? false : useLockHistory.booleanValue();

        // Overwrite the config if our client requested something different.
        if (paramLockHistory != null && !paramLockHistory.isEmpty()) {

            if (paramLockHistory.toLowerCase().equals("true")) {
                lockHistory = true;
            } else {
                lockHistory = false;
            }

        }

        // List data to show.
        CenterResult<ActiveTransaction> serviceResult = daoExamTimeTable.getUsingSchedules(limit, offset, pit, orderOn, filter, lockHistory);

        transactions.setList(serviceResult.getList());
        transactions.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;

    }

    /**
     * Serves live progress for a group from memory and never queries the database itself. If the
     * group is in mLiveMap or in mUserCache, the cached rows are filtered with passFilter and
     * paged here. If it is in neither, a placeholder entry is registered and a single "Loading..."
     * row is returned.
     */
    @GET
    @Path("/live/{groupId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<LiveResult> liveByGroup(@PathParam("groupId") String groupId,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("subject") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("subject") String subject,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("center") String center,
            @DefaultValue("") @QueryParam("centerAbbreviation") String centerAbbreviation,
            @DefaultValue("") @QueryParam("expectedState") String expectedState,
            @DefaultValue("") @QueryParam("startTime") String startTime,
            @DefaultValue("") @QueryParam("endTime") String endTime,
            @DefaultValue("false") @QueryParam("unScheduled") boolean unScheduled,
            @DefaultValue("") @QueryParam("pit") String paramPit,
            @DefaultValue("") @QueryParam("useLockHistory") String paramLockHistory,
            @DefaultValue("") @QueryParam("keyUpdatedStatus") String keyUpdatedStatus) {

        Result<LiveResult> result = new Result<LiveResult>();

        // Result with blank result set.
        // Be it that our cache isnt ready.
        LiveResult serviceResult = new LiveResult();
        // An empty page is always present, so every branch returns a non-null result list, even
        // before any cache exists.
        serviceResult.setResults(new PaginationList<ScheduleProgress>());

        if (mLiveMap.containsKey(groupId)) {

            LiveResult liveResult = mLiveMap.get(groupId);

            // The counters are copied from the cached view unchanged, so they describe the whole
            // group and not only the rows that pass this request's filters.
            serviceResult.setCurrentClosedCount(liveResult.getCurrentClosedCount());
            serviceResult.setCurrentOpenCount(liveResult.getCurrentOpenCount());
            serviceResult.setExpectedClosedCount(liveResult.getExpectedClosedCount());
            serviceResult.setExpectedOpenCount(liveResult.getExpectedOpenCount());

            serviceResult.getResults().setQueryOffset(offset);
            serviceResult.getResults().setQueryRowCount(limit);
            serviceResult.getResults().setTotRowCount(liveResult.getResults().getTotRowCount());

            // Both filters are parsed once per request rather than once per row.
            ScheduleProgress.eExpectedStateLevel[] expectedStates = daoExamTimeTable.parseExpectedStateFilter(expectedState);
            ScheduleProgress.eKeyUpdateStatus enumKeyUpdatedStatus = daoExamTimeTable.parseKeyUpdateStatus(keyUpdatedStatus);

            // Filter and page the cached results in memory.
            int skip = 0;
            // Paging counts only matching rows. Example with 10 matches, offset 2 and limit 3: the
            // first two are skipped, the next three are added, and totalCount ends at 10, which
            // replaces the cached total below.
            int totalCount = 0;
            int currentCount = 0;

            for (ScheduleProgress progress : liveResult.getResults().getList()) {

                if (!progress.passFilter(subject, abbreviation, center, centerAbbreviation, expectedStates, enumKeyUpdatedStatus)) {
                    continue;
                }

                if (skip < offset) {
                    skip++;
                } else {

                    // currentCount keeps rising past limit, but no more than limit rows are added.
                    // The rows added are the cached ScheduleProgress objects themselves.
                    if (currentCount++ < limit) {
                        serviceResult.getResults().getList().add(progress);
                    }

                }

                totalCount++;
            }

            logger.info("Total count " + totalCount);

            // Overwrites the unfiltered total set above with the count of rows that matched the
            // filters.
            serviceResult.getResults().setTotRowCount(totalCount);

        } else {

            // Check if this there is not a cache in the user cache...
            if (mUserCache.containsKey(groupId)) {

                // get can return null if the runner evicted the entry between containsKey and this
                // call, hence the check below. In that case the empty page is returned.
                LiveCache liveCache = mUserCache.get(groupId);

                if (liveCache != null) {

                    // A read counts as use and keeps the entry from the runner's five-minute
                    // eviction.
                    liveCache.updateLastUsed();

                    // Before the runner's first load this is the placeholder result, so the client
                    // gets the "Loading..." row again, subject to the same filters as real rows.
                    LiveResult liveResult = liveCache.getLiveResult();

                    serviceResult.setCurrentClosedCount(liveResult.getCurrentClosedCount());
                    serviceResult.setCurrentOpenCount(liveResult.getCurrentOpenCount());
                    serviceResult.setExpectedClosedCount(liveResult.getExpectedClosedCount());
                    serviceResult.setExpectedOpenCount(liveResult.getExpectedOpenCount());

                    serviceResult.getResults().setQueryOffset(offset);
                    serviceResult.getResults().setQueryRowCount(limit);
                    serviceResult.getResults().setTotRowCount(liveResult.getResults().getTotRowCount());

                    ScheduleProgress.eExpectedStateLevel[] expectedStates = daoExamTimeTable.parseExpectedStateFilter(expectedState);
                    ScheduleProgress.eKeyUpdateStatus enumKeyUpdatedStatus = daoExamTimeTable.parseKeyUpdateStatus(keyUpdatedStatus);

                    // Filter and page the cached results in memory.
                    int skip = 0;
                    int totalCount = 0;
                    int currentCount = 0;

                    for (ScheduleProgress progress : liveResult.getResults().getList()) {

                        if (!progress.passFilter(subject, abbreviation, center, centerAbbreviation, expectedStates, enumKeyUpdatedStatus)) {
                            continue;
                        }

                        if (skip < offset) {
                            skip++;
                        } else {

                            if (currentCount++ < limit) {
                                serviceResult.getResults().getList().add(progress);
                            }

                        }

                        totalCount++;
                    }

                    logger.info("Total count " + totalCount);

                    serviceResult.getResults().setTotRowCount(totalCount);

                }

            } else {

                if (logger.isDebugEnabled()) {
                    logger.debug("Begin user cache request for [" + groupId + "].");
                }

                // Start and end are both set to the current epoch second, so the placeholder row
                // covers an empty span at request time.
                ScheduleProgress fakeProgress = new ScheduleProgress();

                fakeProgress.setStart((int) (System.currentTimeMillis() / 1000));
                fakeProgress.setEnd(fakeProgress.getStart());
                fakeProgress.setApDescription("Loading...");

                serviceResult.getResults().getList().add(fakeProgress);

                // Create a placeholder so we know next poll it is being worked on.
                LiveCache liveCache = new LiveCache(serviceResult);

                // The LiveCache wraps this very response object, so later polls see the
                // placeholder until the runner loads the group. If several first requests arrive
                // for one group, each put replaces the previous placeholder.
                mUserCache.put(groupId, liveCache);

            }

        }

        result.setResult(serviceResult);

        ResultUtils.ok(result);

        return result;

    }

    /**
     * Queries the DAO directly on every request with the caller's limit, offset, order, filters,
     * pit and lock history, bypassing both caches.
     */
    @GET
    @Path("/live/old/{groupId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<LiveResult> liveOldByGroup(@PathParam("groupId") String groupId,
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("subject") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("subject") String subject,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("center") String center,
            @DefaultValue("") @QueryParam("centerAbbreviation") String centerAbbreviation,
            @DefaultValue("") @QueryParam("expectedState") String expectedState,
            @DefaultValue("") @QueryParam("startTime") String startTime,
            @DefaultValue("") @QueryParam("endTime") String endTime,
            @DefaultValue("false") @QueryParam("unScheduled") boolean unScheduled,
            @DefaultValue("") @QueryParam("pit") String paramPit,
            @DefaultValue("") @QueryParam("useLockHistory") String paramLockHistory,
            @DefaultValue("") @QueryParam("keyUpdatedStatus") String keyUpdatedStatus) {

        Result<LiveResult> result = new Result<LiveResult>();

        PaginationList<ActiveTransaction> transactions = new PaginationList<ActiveTransaction>();

        Criterion filter = daoExamTimeTable.buildFilterSchedules(subject, abbreviation, unScheduled, startTime, endTime);

        Integer pit = null;

        if (paramPit != null && !paramPit.isEmpty()) {

            try {
                pit = Integer.parseInt(paramPit);
            } catch (NumberFormatException ex) {
                logger.error("Could not parse: " + paramPit);
            }

        }

        boolean lockHistory = false;

        lockHistory = (useLockHistory == null) ? false : useLockHistory.booleanValue();

        // Overwrite the config if our client requested something different.
        if (paramLockHistory != null && !paramLockHistory.isEmpty()) {

            if (paramLockHistory.toLowerCase().equals("true")) {
                lockHistory = true;
            } else {
                lockHistory = false;
            }

        }

        // The DAO receives the raw expectedState and keyUpdatedStatus strings here, whereas
        // liveByGroup parses them itself.
        LiveResult serviceResult = daoExamTimeTable.getGroupLiveView(groupId, limit, offset, pit, orderOn, subject, abbreviation, center, centerAbbreviation, expectedState, keyUpdatedStatus, lockHistory);

        result.setResult(serviceResult);

        ResultUtils.ok(result);

        return result;

    }

    /**
     * Validates first, and only a timetable without validation errors reaches the DAO, which
     * appends its own errors to the same list. The reply carries the timetable only on success;
     * otherwise it is not acceptable with the collected errors.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList> create(TimeTable timetable) {

        ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        ValidateTimeTable validate = new ValidateTimeTable();

        ValidationErrorList validateErrors = validate.validate(timetable);

        if (logger.isDebugEnabled()) {
            logger.debug("Create exam center: " + timetable.getSubject() + " abbreviation: " + timetable.getAbbreviation());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            daoExamTimeTable.create(timetable, errors);

            if (errors.isEmpty()) {
                result.setResult(timetable);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }

        }

        return result;

    }

    /**
     * Mirrors create, but validates with validateUpdate and calls the DAO's update.
     */
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList> update(TimeTable timetable) {

        ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        ValidateTimeTable validate = new ValidateTimeTable();

        ValidationErrorList validateErrors = validate.validateUpdate(timetable);

        if (logger.isDebugEnabled()) {
            logger.debug("Create exam center: " + timetable.getSubject() + " abbreviation: " + timetable.getAbbreviation());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            daoExamTimeTable.update(timetable, errors);

            if (errors.isEmpty()) {
                result.setResult(timetable);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }

        }

        return result;

    }

    /**
     * The timetable returned by the DAO is put in the result even when errors were reported, so
     * only the status tells success from failure.
     */
    @DELETE
    @Path("/{tableId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList> delete(@DefaultValue("true") @QueryParam("deleteOh") boolean deleteOh, @PathParam("tableId") String tableId) {
        ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<TimeTable, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        TimeTable timeTable = daoExamTimeTable.delete(tableId, errors);

        result.setResult(timeTable);

        if (errors.isEmpty()) {
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;

    }

    /**
     * Seals through the DAO with the configured name-change flag. A null return or any error gives
     * a not acceptable reply without a result body.
     */
    @PUT
    @Path("/seal")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<SealSubject, com.elranix.krest.manager.validator.ServiceErrorList> sealSubject(SealSubject seal) {
        ServiceResult<SealSubject, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<SealSubject, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        ValidateTimeTable validate = new ValidateTimeTable();

        if (logger.isDebugEnabled()) {
            logger.debug("Create exam center: " + seal.getApId());
        }

        SealSubject sealResult = daoExamTimeTable.seal(seal, errors, preSealNameChange);

        if (sealResult == null || !errors.isEmpty()) {
            ResultUtils.not_acceptable(result);
        } else {
            result.setResult(sealResult);
            ResultUtils.ok(result);
        }

        return result;

    }

    /**
     * Generates schedules for one timetable. The packing result is attached whether or not the
     * call succeeded, so per-subject failures reach the client. Success needs both an empty
     * failure list and no top-level errors.
     */
    @POST
    @Path("/create/{tableId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<BatchPackingResult, com.elranix.krest.manager.validator.ServiceErrorList> generateSubjectSchedules(@PathParam("tableId") String tableId) {

        ServiceResult<BatchPackingResult, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<BatchPackingResult, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        ValidateTimeTable validate = new ValidateTimeTable();

        if (logger.isDebugEnabled()) {
            logger.debug("Create exam center: " + tableId);
        }

        BatchPackingResult sealResult = daoExamTimeTable.generate(tableId, errors);

        result.setResult(sealResult);

        // errors is for model/bean ... the sub errors are on the subjects
        if (sealResult.getFailures().isEmpty() && errors.isEmpty()) {
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;

    }

    /**
     * Clears schedules for one timetable. Unlike generation, the packing result is attached only
     * on success, so failures show only through the status and the top-level error list.
     */
    @POST
    @Path("/clear/{tableId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<BatchPackingResult, com.elranix.krest.manager.validator.ServiceErrorList> cleanSubjectSchedules(@PathParam("tableId") String tableId) {

        ServiceResult<BatchPackingResult, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<BatchPackingResult, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        ValidateTimeTable validate = new ValidateTimeTable();

        if (logger.isDebugEnabled()) {
            logger.debug("Create exam center: " + tableId);
        }

        BatchPackingResult sealResult = daoExamTimeTable.clear(tableId, errors);

        // errors is for model/bean ... the sub errors are on the subjects
        if (sealResult.getFailures().isEmpty() && errors.isEmpty()) {
            result.setResult(sealResult);

            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;

    }

    /**
     * Holds upload status per user, keyed by the SecurityUtils user id, and is shared by every
     * instance because it is static. It is a plain HashMap, so each access here runs inside a
     * block synchronized on the map itself.
     */
    private static final Map<String, UploadStatusResult> uploadResults = new HashMap<String, UploadStatusResult>();

    /**
     * Admin-only upload. It saves the stream to a temporary file and has the DAO parse it with the
     * given columns, separator, enclosing character, heading and preview options plus the
     * configured patterns. The outcome is then recorded for uploadStatus.
     */
    @RolesAllowed(value = {"GLAM_ADMIN"})
    @POST
    @Path("/upload")
    @Consumes({"multipart/form-data", "application/x-www-form-urlencoded"})
    public Response upload(@Context HttpServletRequest req, @FormDataParam("file") InputStream uploadStream, @FormDataParam("fileData") FormDataContentDisposition fileData,
            @DefaultValue("") @FormDataParam("columns") String columns,
            @DefaultValue("true") @FormDataParam("heading") boolean heading,
            @DefaultValue(",") @FormDataParam("seperator") String seperator,
            @DefaultValue("\"") @FormDataParam("delimiter") String delimiter,
            @DefaultValue("true") @FormDataParam("preview") boolean preview,
            @DefaultValue("5") @FormDataParam("previewCount") int previewCount) {

        if (logger.isDebugEnabled()) {

            logger.debug("Header included: " + heading);
            logger.debug("Seperator: [" + seperator + "] enclosed character: [" + delimiter + "]");
            logger.debug("Columns: " + columns);
        }

        // With no columns given, a fixed default column list is used for parsing.
        if (GeneralUtils.isNullOrEmpty(columns)) {
            columns = "name,abbreviation,longitude,latitude";
            logger.info("No columns specified, setting to detault: " + columns);
        }

        String userId = SecurityUtils.getUserId();
        long curTime = System.currentTimeMillis();
        UploadStatusResult uploadStatusResult = null;

        // A returning user's entry is reset to not done and not valid, and a first upload creates
        // a new entry. Both are stamped with the current time as lastUsed.
        synchronized (uploadResults) {
            if (uploadResults.containsKey(userId)) {
                uploadStatusResult = uploadResults.get(userId);
                uploadStatusResult.setDone(false);
                uploadStatusResult.setValid(false);
                uploadStatusResult.setLastUsed(curTime);
            } else {
                uploadStatusResult = new UploadStatusResult();
                uploadStatusResult.setLastUsed(curTime);
                uploadResults.put(userId, uploadStatusResult);
            }

            // Iterator and clean up old keys.
            Iterator<String> it = uploadResults.keySet().iterator();

            while (it.hasNext()) {

                String keyId = it.next();

                // The current user's entry was just stamped with curTime and therefore stays,
                // while entries untouched for more than a second are dropped. Example: with
                // curTime 10000, an entry at 8999 is removed and one at 9000 is kept.
                if ((uploadResults.get(keyId).getLastUsed() + 1000) < curTime) {
                    it.remove();
                }

            }
        }

        ServiceResult<UploadTableResult, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<UploadTableResult, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        File temp = null;
        File workDir = null;
        FileOutputStream fout;

        try {

            String dataDir = "";

            // Random name for a working directory created next to the temporary file.
            String directoryName = UUID.randomUUID().toString();

            if (logger.isDebugEnabled()) {

                String ctxPath = "";

                if (dataDir != null && !dataDir.isEmpty()) {
                    ctxPath = dataDir;
                }

                logger.debug("Absoulte dataDir path: " + ctxPath);
            }

            // Created in the JVM's default temporary directory with the prefix "exam-" and the
            // suffix "-center".
            temp = File.createTempFile("exam-", "-center");

            if (logger.isDebugEnabled()) {
                logger.debug("Temp file: " + temp.getAbsolutePath() + " parent: " + temp.getParentFile());
            }

            StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());

            workingDirectory.append(File.separator);
            // Unique working directory name.
            workingDirectory.append(directoryName);

            workDir = new File(workingDirectory.toString());

            if (!workDir.exists()) {
                workDir.mkdirs();
            }

            fout = new FileOutputStream(temp);
            int valueRead = 0;

            // Copies one byte per read call until the end of the stream. The stream itself is not
            // closed here.
            while ((valueRead = uploadStream.read()) != -1) {
                fout.write(valueRead);
            }

            fout.close();

            // Parses the saved file. The DAO receives the configured time patterns and minimum
            // abbreviation length along with the request's options.
            UploadTableResult uploadResult = daoExamTimeTable.LoadFromFile(temp, columns, heading, seperator, delimiter, preview, previewCount, timePattern, dateOnlyPattern, timeOnlyPattern, minAbbreviationLength);

            result.setResult(uploadResult);

        } catch (IOException ex) {

            logger.error(ex);
            ResultUtils.internal_error(result);
            // On an I/O failure the reply is a 500 carrying the error result, and the status entry
            // stays not done.
            return Response.serverError().type(MediaType.APPLICATION_JSON).entity(result).build();

        }

        ResultUtils.ok(result);

        // Only now is the entry marked done, which lets the next uploadStatus call return it and
        // then remove it.
        uploadStatusResult.setUploadResult(result);
        uploadStatusResult.setDone(true);

        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Polls the caller's upload. An existing entry is marked valid, returned with ok, and removed
     * once done, so a finished result is handed out a single time. Without an entry, the fresh
     * object created below is returned, and the status follows its isValid.
     */
    @RolesAllowed(value = {"GLAM_ADMIN"})
    @GET
    @Path("/upload/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<UploadStatusResult> uploadStatus(@Context HttpServletRequest req) {

        String userId = SecurityUtils.getUserId();

        Result<UploadStatusResult> serviceResult = new Result<UploadStatusResult>();

        UploadStatusResult result = new UploadStatusResult();

        synchronized (uploadResults) {
            if (uploadResults.containsKey(userId)) {
                result = uploadResults.get(userId);
                result.setValid(true);

                if (result.isDone()) {
                    // We can clean.
                    uploadResults.remove(userId);
                }

            }
        }

        serviceResult.setResult(result);

        if (result.isValid()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Upload still busy.");
            }

            ResultUtils.ok(serviceResult);
        } else {

            if (logger.isDebugEnabled()) {
                logger.debug("No upload status found for this user.");
            }

            ResultUtils.not_acceptable(serviceResult);
        }

        return serviceResult;

    }

    /**
     * Saves timetables that are already parsed through the DAO, applying the configured minimum
     * abbreviation length. A null DAO result gives a not acceptable reply.
     */
    @PUT
    @Path("/upload/parsed")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<UploadTableResult, com.elranix.krest.manager.validator.ServiceErrorList> uploadParsed(List<TimeTable> timetables) {

        ServiceResult<UploadTableResult, com.elranix.krest.manager.validator.ServiceErrorList> result = new ServiceResult<UploadTableResult, com.elranix.krest.manager.validator.ServiceErrorList>();
        com.elranix.krest.manager.validator.ServiceErrorList errors = new com.elranix.krest.manager.validator.ServiceErrorList();

        result.setServiceResult(errors);

        UploadTableResult uploadResult = daoExamTimeTable.uploadParsed(timetables, minAbbreviationLength);

        if (uploadResult == null) {
            ResultUtils.not_acceptable(result);
        } else {
            result.setResult(uploadResult);
            ResultUtils.ok(result);
        }

        return result;

    }

    /**
     * Autocomplete for abbreviations. The DAO matches filter and match up to limit rows, and each
     * timetable's abbreviation is returned in DAO order, with no duplicates removed here.
     */
    @GET
    @Path("/auto/abbreviation/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<String>> autoCompleteAbbreviation(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {

        Result<List<String>> result = new Result<List<String>>();
        List<String> complete = new ArrayList<String>();

        result.setResult(complete);

        List<ExamTimetable> timetables = daoExamTimeTable.getAutoCompleteAbbr(filter, match, limit);

        for (ExamTimetable tt : timetables) {
            complete.add(tt.getTableAbbreviation());
        }

        ResultUtils.ok(result);

        return result;

    }

    /**
     * Works like the abbreviation lookup, but uses the DAO's subject search and returns subjects.
     */
    @GET
    @Path("/auto/subject/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<String>> autoCompleteSubject(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {

        Result<List<String>> result = new Result<List<String>>();
        List<String> complete = new ArrayList<String>();

        result.setResult(complete);

        List<ExamTimetable> timetables = daoExamTimeTable.getAutoCompleteSubject(filter, match, limit);

        for (ExamTimetable tt : timetables) {
            complete.add(tt.getTableSubject());
        }

        ResultUtils.ok(result);

        return result;

    }
}
