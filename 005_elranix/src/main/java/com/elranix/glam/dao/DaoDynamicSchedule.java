/*
 * Stores, edits and looks up dynamic schedules through Hibernate. A schedule opens access for a
 * time window or recurrence rule, and can be bound to listed access points, listed object holders,
 * an access-point tag, an object-holder tag, a point or raw coordinates. Most public operations
 * come in pairs: one opens a session, calls the session-taking overload, rolls back an active
 * transaction on a HibernateException, and clears and closes the session. Writes save a history
 * row beside each change. Lookups for a key at a lock gather matching unsuspended schedules, order
 * them by distance from the key, and turn the first usable one into a daemon schedule.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.DynamicSchedule;
import com.elranix.glam.api.DynamicScheduleAp;
import com.elranix.glam.api.DynamicScheduleOh;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.dao.result.DynamicScheduleResult;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDynSchedAccessPoint;
import com.elranix.glam.dbo.GlamDynSchedAccessPointPK;
import com.elranix.glam.dbo.GlamDynSchedObjHolder;
import com.elranix.glam.dbo.GlamDynSchedObjHolderPK;
import com.elranix.glam.dbo.GlamDynamicSchedule;
import com.elranix.glam.dbo.GlamHisDynSchedAp;
import com.elranix.glam.dbo.GlamHisDynSchedOh;
import com.elranix.glam.dbo.GlamHisDynamicSchedule;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagAccessPoint;
import com.elranix.glam.dbo.GlamTagObjectHolder;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.glam.fingerprint.FingerprintSchedule;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DistanceCalc;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.sog.recursive.RecursiveDate;
import com.elranix.sog.recursive.exception.RecursiveParseException;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DaoDynamicSchedule extends Dao<GlamDynamicSchedule> {

    private static final Logger logger = Logger.getLogger(DaoDynamicSchedule.class);
    /**
     * Caps how many object holders or access points a list filter resolves to before their ids and
     * tags are folded into the schedule query. Holders or access points past the twentieth match
     * are not considered.
     */
    private static final int MAX_OH_AP_RETURN_SIZE = 20;
    /**
     * Seconds, not minutes: 60 * 30 = 1800. It is the half-width of the window handed to the
     * daemon, so a schedule found at time t opens from t - 1800 to t + 1800.
     */
    private static final int THIRTY_MINUTES = 60 * 30;

    /**
     * Property used when the requested sort name is not in the map below, so an unknown or missing
     * name still sorts by description.
     */
    private static final String DEFAULT_ORDER_ON = "dynScheduleDescription";

    /**
     * Maps the list's sort names to properties; any other name sorts on the description.
     */
    private static final Map<String, String> STATIC_DYN_SCHED_ORDER_ON;

    static {
        // Keys are the sort names a caller sends; values are the entity properties they sort on.
        // Two names lead to the description. The map is wrapped unmodifiable because every
        // instance shares it.
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("name", "dynScheduleDescription");
        temp.put("description", "dynScheduleDescription");
        temp.put("start", "dynTransactionStart");
        temp.put("end", "dynTransactionEnd");
        STATIC_DYN_SCHED_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * Builds the schedule-level part of a list filter. The time test applies only when both start
     * and end are given; one bound alone is ignored. Start and end are compared with the stored
     * schedule bounds, which the lookups below treat as epoch seconds. With no bounds and no
     * description the result is null.
     */
    public Criterion buildFilter(Integer start, Integer end, String description) {
        Criterion filter = null;

        // Get all transaction schedules which is either:
        // 1. between start and end
        // 2. the entire start and end is between
        // 3. the entire start and end is null (therefor means 24 hours, always
        // valid)
        if (start != null && end != null) {
            // An overlap test. With start 100 and end 200, a schedule stored as 150 to 300 matches
            // here on its start, and one stored as 50 to 150 matches on its end.
            Criterion tds = Expression.between("dynTransactionStart", start, end);
            Criterion tde = Expression.between("dynTransactionEnd", start, end);
            Criterion td = Expression.or(tds, tde);

            // Covers a schedule that spans the whole range, such as 50 to 300 against 100 to 200,
            // which neither between test above catches.
            Criterion tdss = Expression.le("dynTransactionStart", start);
            Criterion tdes = Expression.ge("dynTransactionEnd", end);

            Criterion tdands = Expression.and(tdss, tdes);
            // A schedule with either bound unset matches any range. This is an or, so a schedule
            // with only its end unset matches even if its start lies after the range.
            Criterion nullStart = Expression.isNull("dynTransactionStart");
            Criterion nullEnd = Expression.isNull("dynTransactionEnd");
            Criterion tdNull = Expression.or(nullStart, nullEnd);

            // Any one of the three cases is enough; the disjunction is then joined to whatever
            // filter came before it.
            Criterion f = Expression.disjunction().add(td).add(tdands).add(tdNull);

            filter = and(filter, f);
        }

        if (description != null && !description.isEmpty()) {
            // The caller's * wildcard becomes the SQL % wildcard, so Night* matches any
            // description starting with Night. Text without * matches only that exact text.
            description = description.replace('*', '%');
            filter = and(filter, Expression.like("dynScheduleDescription", description));
        }

        return filter;
    }
    
    /**
     * Turns a text list of access-point tag ids into an or of equality tests on the schedule's
     * access-point tag. FilterUtils does the parsing. When the text is null or empty, or the parse
     * yields null, the result is null and no tag filter applies.
     */
    public Criterion buildFilterApTagIds(String apTagIds) {
        
        Criterion filter = null;
        if (apTagIds != null && !apTagIds.isEmpty()) {

            Integer[] tagIds = FilterUtils.getIntegerIdRange(apTagIds);
            if (tagIds != null) {
                Disjunction filterApTags = null;
                for (Integer tagId : tagIds) {
                    if (filterApTags == null) {
                        filterApTags = Expression.disjunction();
                    }
                    // Each parsed id adds one alternative, so a schedule matches when its single
                    // access-point tag equals any listed id. An empty parsed array leaves the
                    // disjunction null, which also means no filter.
                    filterApTags.add(Expression.eq("dynApTagId", tagId));
                }
                filter = filterApTags;
            }
        }

        return filter;
        
    }
    
    /**
     * Same scheme as buildFilterApTagIds, applied to the schedule's object-holder tag column.
     */
    public Criterion buildFilterOhTagIds(String ohTagIds) {
        
        Criterion filter = null;
        if (ohTagIds != null && !ohTagIds.isEmpty()) {

            Integer[] tagIds = FilterUtils.getIntegerIdRange(ohTagIds);
            if (tagIds != null) {
                Disjunction filterApTags = null;
                for (Integer tagId : tagIds) {
                    if (filterApTags == null) {
                        filterApTags = Expression.disjunction();
                    }
                    filterApTags.add(Expression.eq("dynOhTagId", tagId));
                }
                filter = filterApTags;
            }
        }

        return filter;
        
    }

    /**
     * Builds the criterion used to pick object holders for the list filter. A given holder id wins
     * outright and the name arguments are then ignored. Otherwise first and last name each add a
     * like test, and both must match. Returns null when nothing usable is given.
     */
    public Criterion buildFilterObjholder(String ohId, String firstName, String lastName) {

        Criterion filter = null;

        if (ohId != null && !ohId.isEmpty()) {
            Criterion exp = Expression.eq("usrId", ohId);
            filter = and(filter, exp);
        } else {
            if (firstName != null && !firstName.isEmpty()) {
                // For example Sm*th becomes Sm%th, which matches Smith and Smyth.
                firstName = firstName.replace("*", "%");
                Criterion exp = Expression.like("usrFirstname", firstName);
                filter = and(filter, exp);
            }

            if (lastName != null && !lastName.isEmpty()) {
                lastName = lastName.replace("*", "%");
                Criterion exp = Expression.like("usrLastname", lastName);
                filter = and(filter, exp);
            }

        }

        return filter;
    }

    /**
     * Criterion for picking access points. An id, when given, overrides the description; a
     * description uses * as its wildcard. The result is null when neither is set.
     */
    public Criterion buildFilterAccesspoint(String apId, String description) {

        Criterion filter = null;

        if (apId != null && !apId.isEmpty()) {
            Criterion exp = Expression.eq("accessPointId", apId);
            filter = and(filter, exp);
        } else {
            if (description != null && !description.isEmpty()) {
                description = description.replace("*", "%");
                Criterion exp = Expression.like("accessPointDescription", description);
                filter = and(filter, exp);
            }

        }

        return filter;
    }

    /**
     * Carries the outcome of resolving the holder and access-point filters. IgnoreDynamicSchedule
     * starts true, so every early return of buildFilter tells the caller that a requested filter
     * matched nothing. Filter may stay null, which means no holder or access-point restriction.
     */
    private static final class DynamicScheduleFilter {
        public boolean IgnoreDynamicSchedule = true;
        public Criterion Filter;
    }

    /**
     * Resolves the holder and access-point criteria to actual rows and rewrites them as criteria
     * on dynamic schedules. A schedule passes the holder part if it lists a found holder, or lists
     * no holders and carries one of their tags, or lists no holders and has no holder tag. The
     * access-point part works the same way. The criteria use the ohs and aps aliases, so they work
     * only on a query that creates those joins. With both criteria null, Filter is null and
     * IgnoreDynamicSchedule is false.
     */
    protected DynamicScheduleFilter buildFilter(Session s, Criterion critOh, Criterion critAp) throws HibernateException {
        DynamicScheduleFilter result = new DynamicScheduleFilter();
        Criterion critObjholderAndTags = null;
        Criterion critApAndTags = null;

        if (critOh != null) {
            // At most MAX_OH_AP_RETURN_SIZE holders are read; schedules tied only to holders
            // beyond that cap are not matched.
            List<GlamObjholder> objHolders = s.createCriteria(GlamObjholder.class).add(critOh).setMaxResults(MAX_OH_AP_RETURN_SIZE).list();
            List<Integer> ohTagIds = new ArrayList<>();
            // The flag is still true here, so the caller returns an empty page instead of running
            // the schedule query.
            if (objHolders == null || objHolders.isEmpty()) {
                // No object holders found on the filter...don't bother
                // searching
                return result;
            }

            Disjunction critSpecificObjholders = null;
            Disjunction disTagIds = null;
            for (GlamObjholder objHolder : objHolders) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Object holder: " + objHolder.getFullName());
                }

                if (critSpecificObjholders == null) {
                    critSpecificObjholders = Expression.disjunction();
                }
                // ohs is the left-joined holder link alias created in getDynamicSchedules; userId
                // is the holder part of the link's composite key.
                critSpecificObjholders.add(Expression.eq("ohs.dynObjholderId.userId", objHolder.getUsrId()));

                // Get object holder tag ids for this object holder
                if (objHolder.getGlamTagCollection() != null) {
                    for (GlamTag objTag : objHolder.getGlamTagCollection()) {
                        // Collects each tag id once, even when several found holders share it, so
                        // the disjunction below has no repeated tests.
                        if (!ohTagIds.contains(objTag.getTagId())) {
                            ohTagIds.add(objTag.getTagId());
                        }
                    }
                }
            }

            // Run ou the tag ids
            for (Integer tagId : ohTagIds) {
                if (disTagIds == null) {
                    disTagIds = Expression.disjunction();
                }
                disTagIds.add(Expression.eq("dynOhTagId", tagId));
            }

            if (disTagIds != null) {
                // With tags present a schedule passes in one of three ways. It names a found
                // holder; or it names no holders and its holder tag is one of theirs; or it names
                // no holders and has no holder tag, which means it applies to everyone.
                Criterion critTagAndEmpty = Expression.conjunction().add(Expression.isEmpty("objHolders")).add(disTagIds);
                Criterion critAllObjholders = Expression.conjunction().add(Expression.isEmpty("objHolders")).add(Expression.isNull("dynOhTagId"));
                critObjholderAndTags = Expression.disjunction().add(critSpecificObjholders).add(critTagAndEmpty).add(critAllObjholders);
            } else if (critSpecificObjholders != null) {
                Criterion critAllObjholders = Expression.conjunction().add(Expression.isEmpty("objHolders")).add(Expression.isNull("dynOhTagId"));
                critObjholderAndTags = Expression.disjunction().add(critSpecificObjholders).add(critAllObjholders);
            }
        }

        if (critAp != null) {
            // The access-point side mirrors the holder side above. It has the same cap, the same
            // empty-result shortcut and the same three ways to pass, but uses the aps alias and
            // the access-point tag.
            List<GlamAccessPoint> glamAccesspoints = s.createCriteria(GlamAccessPoint.class).add(critAp).setMaxResults(MAX_OH_AP_RETURN_SIZE).list();
            List<Integer> apTagIds = new ArrayList<>();
            if (glamAccesspoints == null || glamAccesspoints.isEmpty()) {
                // No aps found on the filter...don't bother searching
                return result;
            }

            Disjunction critSpecificAps = null;
            Disjunction disTagIds = null;

            for (GlamAccessPoint ap : glamAccesspoints) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Access point: " + ap.getAccessPointDescription());
                }
                if (critSpecificAps == null) {
                    critSpecificAps = Expression.disjunction();
                }
                critSpecificAps.add(Expression.eq("aps.dynAccessPointId.accessPointId", ap.getAccessPointId()));

                if (ap.getGlamTagCollection() != null) {
                    for (GlamTag objTag : ap.getGlamTagCollection()) {
                        if (!apTagIds.contains(objTag.getTagId())) {
                            apTagIds.add(objTag.getTagId());
                        }
                    }
                }
            }

            // Run ou the tag ids
            for (Integer tagId : apTagIds) {
                if (disTagIds == null) {
                    disTagIds = Expression.disjunction();
                }
                disTagIds.add(Expression.eq("dynApTagId", tagId));
            }

            if (disTagIds != null) {
                Criterion critTagAndEmpty = Expression.conjunction().add(Expression.isEmpty("accessPoints")).add(disTagIds);
                Criterion critAllAps = Expression.conjunction().add(Expression.isEmpty("accessPoints")).add(Expression.isNull("dynApTagId"));
                critApAndTags = Expression.disjunction().add(critSpecificAps).add(critTagAndEmpty).add(critAllAps);
            } else if (critSpecificAps != null) {
                Criterion critAllAps = Expression.conjunction().add(Expression.isEmpty("accessPoints")).add(Expression.isNull("dynApTagId"));
                critApAndTags = Expression.disjunction().add(critSpecificAps).add(critAllAps);
            }
        }

        Criterion critCombined = null;
        // When both sides are set a schedule must pass both; otherwise whichever side exists is
        // used alone. For example, a holder filter with a null access-point filter gives just the
        // holder criterion.
        if (critApAndTags != null && critObjholderAndTags != null) {
            critCombined = Expression.and(critApAndTags, critObjholderAndTags);
        } else if (critObjholderAndTags != null) {
            critCombined = critObjholderAndTags;
        } else if (critApAndTags != null) {
            critCombined = critApAndTags;
        }

        result.Filter = critCombined;
        // Reached only when every requested filter found rows, so the caller goes on to query
        // schedules.
        result.IgnoreDynamicSchedule = false;
        return result;
    }

    /**
     * Opens its own session for one list request and always clears and closes it. On a
     * HibernateException it logs, rolls back any active transaction and returns null, because
     * result is still null when the inner call throws.
     */
    public DynamicScheduleResult getDynamicSchedules(int limit, int offset, String orderon, String orderby, Criterion filterDynamicSchedule,
            Criterion filterObjholder, Criterion filterAp) throws HibernateException {

        DynamicScheduleResult result = null;
        Session s = null;

        try {

            s = sessionFactory.openSession();
            result = getDynamicSchedules(s, limit, offset, orderon, orderby, filterDynamicSchedule, filterObjholder, filterAp);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve dynamic schedules. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Returns one page of schedules, sorted by orderon and orderby, with the total count of
     * distinct matches. Uses the caller's session and does not close it.
     */
    public DynamicScheduleResult getDynamicSchedules(Session s, int limit, int offset, String orderon, String orderby, Criterion filterDynamicSchedule,
            Criterion filterObjholder, Criterion filterAp) throws HibernateException {

        // Starts as count 0 with no list; this is what the caller gets if the count query returns
        // null.
        DynamicScheduleResult result = new DynamicScheduleResult(0, null);

        try {

            boolean useDistinct = false;
            // Built from the sort map, the requested name and direction, and the default property.
            // It is computed once and applied to both the id page and the final load so the two
            // agree.
            Order order = SortingUtils.buildOrder(STATIC_DYN_SCHED_ORDER_ON, orderon, orderby, DEFAULT_ORDER_ON);
            
            DynamicScheduleFilter ohApFilter = buildFilter(s, filterObjholder, filterAp);
            Criterion critObjholderAndTags = null;
            // A holder or access-point filter that matched no rows means no schedule can match, so
            // an empty result is returned without querying schedules.
            if (ohApFilter.IgnoreDynamicSchedule) {
                return DynamicScheduleResult.Empty();
            } else {
                critObjholderAndTags = ohApFilter.Filter;
            }

            Criteria crit = s.createCriteria(GlamDynamicSchedule.class);

            // Add the filter given to the database call
            if (filterDynamicSchedule != null) {
                // Schedule-level criteria, such as the time and description test from buildFilter,
                // go straight onto the root entity.
                crit = crit.add(filterDynamicSchedule);
            }
            
            // left outer join
            crit = crit.createAlias("objHolders", "ohs", Criteria.LEFT_JOIN);
            // Left joins keep schedules that have no holder or access-point links. The
            // applies-to-everyone tests from buildFilter depend on those schedules still being in
            // the rows.
            crit = crit.createAlias("accessPoints", "aps", Criteria.LEFT_JOIN);

            if (critObjholderAndTags != null) {
                crit = crit.add(critObjholderAndTags);
                useDistinct = true;
            }

            List<GlamDynamicSchedule> dynSchedules = null;

            // The joins can repeat a schedule once per link pair; for example, two access points
            // and three holders give six rows. The total therefore counts distinct ids rather than
            // rows.
            Number num = (Number) crit
                    .setProjection(Projections.countDistinct(
                            Projections.id().toString())).uniqueResult();

            // A null count skips the page query, leaving the count at 0 and the list null.
            if (num != null) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Total number of dynamic schedules: " + num.intValue());
                }

                result.setCount(num.intValue());

                // Reset the Projections
                crit.setProjection(null);
                // Clearing the projection and asking for distinct root entities returns the
                // criteria to entity results before it is reused for the page.
                crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);


                useDistinct = true;

                if (useDistinct) {
                    // Reset the filter, to apply the limit and offset
                    crit.setProjection(Projections.
                             distinct(Projections.id()));
                    
                    // Pages over distinct schedule ids rather than joined rows, so limit and
                    // offset count schedules; paging the joined rows could split one schedule's
                    // rows across pages. For example, limit 10 and offset 20 give the ids of the
                    // 21st to 30th schedules in sort order.
                    List<String> dynSchedIds = crit.setMaxResults(limit).setFirstResult(offset).addOrder(order).list();
                    // An empty page leaves dynSchedules null, so the result carries the count and
                    // a null list.
                    if (dynSchedIds.size() > 0) {
                        // Loads the full schedules for the page ids without joins, one equality
                        // per id. The order is applied again because matching by id carries no
                        // order of its own.
                        Criteria critActualScheds = s.createCriteria(GlamDynamicSchedule.class);
                        Disjunction filter = Expression.disjunction();
                        for (String dynSchedId: dynSchedIds) {
                            filter.add(Expression.eq("dynScheduleId", dynSchedId));
                        }
                        dynSchedules = critActualScheds.add(filter).addOrder(order).list();
                    }
                } else {
                    dynSchedules = crit.setMaxResults(limit).setFirstResult(offset).addOrder(order).list();
                }

                int cnt = 0;
                if (dynSchedules != null) {
                    // Reading each collection's size makes Hibernate load the access-point and
                    // holder links now, while the session is open. The wrapper closes the session
                    // before callers read them.
                    for (GlamDynamicSchedule sched : dynSchedules) {
                        sched.getAccessPoints().size();
                        sched.getObjHolders().size();
                        cnt++;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Number of schedules instances: " + cnt);
                }

                result.setDynamicSchedules(dynSchedules);
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return result;
    }

    /**
     * Wrapper for autocomplete. On a HibernateException it logs and returns the empty list it
     * started with, so an error yields an empty list rather than null. The session is closed but
     * not cleared.
     */
    public List<GlamDynamicSchedule> getAutoCompleteDesc(String desc, String match, int limit) {
        Session s = null;
        List<GlamDynamicSchedule> autoDynSched = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            autoDynSched = getAutoCompleteDesc(s, desc, match, limit);
        } catch (HibernateException ex) {
            logger.error("getAutoCompleteDesc caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return autoDynSched;
    }

    /**
     * An empty match searches anywhere in the description. "bw" matches descriptions starting
     * with the text; "ew" matches descriptions ending with it; any other match adds no criterion.
     * Results are sorted by description, descending.
     */
    public List<GlamDynamicSchedule> getAutoCompleteDesc(Session s, String desc, String match, int limit) {
        Criterion crit = null;

        if ((match == null) || (match.isEmpty())) {
            crit = Expression.like("dynScheduleDescription",
                    "%" + desc + "%");
        } else if ("bw".equals(match)) {
            // Starts with
            crit = Expression.like("dynScheduleDescription",
                    desc + "%");
        } else if ("ew".equals(match)) {
            // Ends with
            crit = Expression.like("dynScheduleDescription",
                    "%" + desc);
        }

        Order order = Order.desc("dynScheduleDescription");
        if (logger.isDebugEnabled()) {
            logger.debug("Getting dynamic schedules...");
        }

        List<GlamDynamicSchedule> dynSchedules = new ArrayList<GlamDynamicSchedule>();

        try {
            Criteria mainCrit = s.createCriteria(GlamDynamicSchedule.class);
            if (crit != null) {
                mainCrit.add(crit);
            }
            dynSchedules = mainCrit.setMaxResults(limit).addOrder(order).list();
            if (logger.isDebugEnabled()) {
                logger.debug("Number of dynamisc schedule auto complete: " + dynSchedules.size());
            }
            return dynSchedules;
        } catch (HibernateException ex) {
            throw ex;
        }
    }

    /**
     * On a HibernateException from the inner call it logs, rolls back the active transaction and
     * returns null. The session is cleared and closed in either case.
     */
    public DynamicSchedule createDynamicSchedule(DynamicSchedule dynSched, ServiceErrorList errorList) {

        DynamicSchedule result = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = createDynamicSchedule(s, dynSched, errorList);
        } catch (HibernateException ex) {
            logger.error("Could not create dynamic schedules. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Stores a radius on the schedule rounded up to a multiple of 50, and returns that radius. A
     * null, 0 or NaN radius gives the default of 50. For example, 120 gives 120 / 50 = 2 as an
     * int, then (2 + 1) * 50 = 150.
     */
    private float setDynScheduleRadius(DynamicSchedule dynSched, GlamDynamicSchedule glamDynSched) {
        float radius = 50;

        if (dynSched.getRadius() == null
                || dynSched.getRadius() == 0.0
                || Double.isNaN(dynSched.getRadius())) {
            glamDynSched.setDynTransactionRadius(radius);
        } else if (dynSched.getRadius().intValue() % 50 != 0) {
            int rad = (int) (dynSched.getRadius() / 50);
            rad = ((rad + 1) * 50);
            radius = rad;

            glamDynSched.setDynTransactionRadius(radius);
        } else {
            radius = dynSched.getRadius().intValue();
            glamDynSched.setDynTransactionRadius(radius);
        }

        return radius;
    }

    /**
     * Creates and saves a schedule from the request: window, description, operation and
     * recurrence, then either a point or raw coordinates with a rounded radius. It writes the
     * generated id back onto the request. With a point, it also writes the point's coordinates and
     * the rounded radius there. Returns null and records an error when the given point id does not
     * exist. Without a point or both coordinates, no location or radius is set.
     */
    private GlamDynamicSchedule handleDynamicSchedule(Session s, DynamicSchedule dynSched, ServiceErrorList errorList) throws HibernateException {

        GlamDynamicSchedule result = null;
        GlamDynamicSchedule glamDynSched = null;
        if (dynSched.getDynSchedId() != null
                && !dynSched.getDynSchedId().isEmpty()) {
            result = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                    .add(Expression.eq("dynScheduleId", dynSched.getDynSchedId()))
                    .uniqueResult();
        }

        if (glamDynSched == null) {
            glamDynSched = new GlamDynamicSchedule();
            glamDynSched.setDynTransactionStart(dynSched.getDynScheduleStart());
            glamDynSched.setDynTransactionEnd(dynSched.getDynScheduleEnd());
            glamDynSched.setDynScheduleDescription(dynSched.getDynDescription());
            glamDynSched.setDynScheduleOperation(dynSched.getDynScheduleOperation());
            glamDynSched.setDynDateRecursion(dynSched.getDynRecursion());
            if (dynSched.getPointId() != null) {
                GlamPoint glamPoint = (GlamPoint) s.createCriteria(GlamPoint.class)
                        .add(Expression.eq("pointId", dynSched.getPointId()))
                        .uniqueResult();
                if (glamPoint == null) {
                    logger.warn("Specified point cannot be found on system.");
                    errorList.add(new EntityNotFoundError("point", dynSched.getPointId()));
                    return null;
                }

                // Only the point id is stored on the schedule here; createDynamicDSchedule reads
                // the location from the linked point.
                glamDynSched.setDynPointId(glamPoint.getPointId());
                float radius = setDynScheduleRadius(dynSched, glamDynSched);
                dynSched.setRadius(new Double(radius));
                dynSched.setLongitude(glamPoint.getPointLocation().getX());
                dynSched.setLatitude(glamPoint.getPointLocation().getY());

            } else if (dynSched.getLatitude() != null
                    && dynSched.getLongitude() != null) {
                // JTS coordinates are x then y, so longitude goes first.
                Coordinate coor = new Coordinate(dynSched.getLongitude(), dynSched.getLatitude());
                glamDynSched.setDynTransactionLocation(new GeometryFactory().createPoint(coor));
                setDynScheduleRadius(dynSched, glamDynSched);
            }

            // Records the current user as last editor; the create path later uses this value for
            // the history row.
            glamDynSched.setDynLastChangedBy(SecurityUtils.getUserId());

            // The id is generated here and set before save, so the link rows created right after
            // can use it.
            String id = generateGUID();
            glamDynSched.setId(id);

            s.save(glamDynSched);
            result = glamDynSched;
            // Lets the caller see the new schedule's id on the object it passed in.
            dynSched.setDynSchedId(id);
        }

        return result;
    }

    // Adds the listed access points to a dynamic schedule
    // The dynamic schedule in question can already exist or does not have to
    // exist
    protected GlamDynamicSchedule addListedAps(Session s, DynamicSchedule dynSched, GlamDynamicSchedule existing, ServiceErrorList errorList) throws HibernateException {

        GlamDynamicSchedule result = null;

        // Check if this is a previously existing dynamic schedule
        if (existing == null) {
            result = handleDynamicSchedule(s, dynSched, errorList);
        } else {
            result = existing;
        }

        // Links each listed access point to the schedule and writes a history row per link.
        // Unknown access points, and those whose share status is SHARED_BY, are reported and
        // removed from the request's list, so afterwards the list names only linked ones. If none
        // could be linked, the schedule is deleted and null is returned. A null access-point list
        // leaves the schedule as it is.
        if (result != null) {
            int cntCreated = 0;

            if (dynSched.getAps() != null) {

                // Read once, so every link and history row in this call records the same user.
                String userId = SecurityUtils.getUserId();

                // An explicit iterator is used so rejected entries can be removed from the request
                // list during the loop.
                Iterator<DynamicScheduleAp> it = dynSched.getAps().iterator();
                while (it.hasNext()) {
                    DynamicScheduleAp ap = it.next();

                    GlamAccessPoint glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                            .add(Expression.eq("accessPointId", ap.getApId()))
                            .uniqueResult();

                    if (glamAp != null) {

                        if (glamAp.getAccessPointShareStatus() != null) {

                            if (glamAp.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                                logger.warn("Cannot create dynamic schedules for shared locks.");
                                errorList.add(new InvalidOperationError("SFC_SHARED_LOCK", "Cannot create dynamic schedule on shared lock"));
                                it.remove();
                                continue;
                            }
                        }

                        cntCreated++;
                        if (logger.isDebugEnabled()) {
                            logger.debug("Creating schedule for access point.");
                        }

                        // The link's key is the pair of schedule id and access point id.
                        GlamDynSchedAccessPointPK pk = new GlamDynSchedAccessPointPK(result.getDynScheduleId(), glamAp.getAccessPointId());
                        GlamDynSchedAccessPoint glamDynSchedAp = new GlamDynSchedAccessPoint(pk);
                        glamDynSchedAp.setLastChangedBy(userId);
                        s.saveOrUpdate(glamDynSchedAp);

                        // DaoHistoryDynSchedAp builds the history row. It is saved in the same
                        // session, so it commits or rolls back with the link.
                        GlamHisDynSchedAp history = DaoHistoryDynSchedAp.add(glamDynSchedAp, userId);
                        s.save(history);
                    } else {
                        logger.warn("Lock does NOT exist on the system.");
                        errorList.add(new EntityNotFoundError("lock", ap.getApId()));
                        it.remove();
                    }
                }

                // Example: two listed access points, one unknown and one SHARED_BY, give
                // cntCreated 0. The new schedule is then removed and createDynamicSchedule returns
                // null.
                if (cntCreated <= 0) {
                    logger.warn("None of the access points could be found....deleting dynamic schedule.");
                    s.delete(result);
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Holder counterpart of addListedAps. It reuses an existing schedule or creates one, links
     * each known holder with a history row, and removes unknown holders from the request list with
     * an error. If none could be linked, it deletes the schedule and returns null. No share check
     * applies to holders.
     */
    protected GlamDynamicSchedule addListedOhs(Session s, DynamicSchedule dynSched, GlamDynamicSchedule existing, ServiceErrorList errorList) throws HibernateException {

        GlamDynamicSchedule result = null;

        // Check if this is a previously existing dynamic schedule
        if (existing == null) {
            result = handleDynamicSchedule(s, dynSched, errorList);
        } else {
            result = existing;
        }

        if (result != null) {

            if (dynSched.getOhs() != null) {
                int cntOh = 0;

                String userId = SecurityUtils.getUserId();

                Iterator<DynamicScheduleOh> it = dynSched.getOhs().iterator();
                while (it.hasNext()) {
                    DynamicScheduleOh oh = it.next();

                    GlamObjholder glamOh = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                            .add(Expression.eq("usrId", oh.getOhId()))
                            .uniqueResult();

                    if (glamOh != null) {
                        // The key pairs the schedule id with the holder's stored user id.
                        GlamDynSchedObjHolderPK pk = new GlamDynSchedObjHolderPK(result.getDynScheduleId(), glamOh.getUsrId());
                        GlamDynSchedObjHolder glamDynSchedOh = new GlamDynSchedObjHolder(pk);
                        glamDynSchedOh.setLastChangedBy(userId);
                        s.saveOrUpdate(glamDynSchedOh);

                        GlamHisDynSchedOh history = DaoHistoryDynSchedOh.add(glamDynSchedOh, userId);
                        s.save(history);

                        cntOh++;
                    } else {
                        logger.warn("Object holder does NOT exist in the system.");
                        errorList.add(new EntityNotFoundError("oh", oh.getOhId()));
                        it.remove();
                    }
                }

                if (cntOh <= 0) {
                    logger.warn("None of the object holders could be found....deleting dynamic schedule.");
                    s.delete(result);
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Puts an access-point tag on the schedule, creating the schedule first when none is passed
     * in. The create path calls this only with a non-null tag id. An unknown tag deletes the
     * schedule, including one built by an earlier step, and returns null.
     */
    protected GlamDynamicSchedule createApTagSchedule(Session s, DynamicSchedule dynSched, GlamDynamicSchedule existing, ServiceErrorList errorList) throws HibernateException {

        GlamDynamicSchedule result = existing;

        // Check if this is a previously existing dynamic schedule
        if (existing == null) {
            result = handleDynamicSchedule(s, dynSched, errorList);
        }

        if (result == null) {
            return result;
        }

        GlamTag glamTag = (GlamTag) s.createCriteria(GlamTag.class)
                .add(Expression.eq("tagId", dynSched.getApTagId()))
                .uniqueResult();

        if (glamTag != null) {
            result.setDynApTagId(glamTag.getTagId());
            // update is used because the schedule was already saved, either in
            // handleDynamicSchedule or by an earlier step of the create path.
            s.update(result);
        } else {
            logger.warn("Specified access point could not be found...deleting dynamic schedule.");
            errorList.add(new EntityNotFoundError("apTag", dynSched.getApTagId().toString()));
            s.delete(result);
            result = null;
        }

        return result;
    }

    /**
     * Object-holder counterpart of createApTagSchedule; the tag goes into the holder tag column.
     */
    protected GlamDynamicSchedule createOhTagSchedule(Session s, DynamicSchedule dynSched, GlamDynamicSchedule existing, ServiceErrorList errorList) throws HibernateException {

        GlamDynamicSchedule result = existing;

        // Check if this is a previously existing dynamic schedule
        if (existing == null) {
            result = handleDynamicSchedule(s, dynSched, errorList);
        }

        if (result == null) {
            return result;
        }

        GlamTag glamTag = (GlamTag) s.createCriteria(GlamTag.class)
                .add(Expression.eq("tagId", dynSched.getOhTagId()))
                .uniqueResult();

        if (glamTag != null) {
            result.setDynOhTagId(glamTag.getTagId());
            s.update(result);
        } else {
            logger.warn("Specified object holder tag...deleting dynamic schedule.");
            errorList.add(new EntityNotFoundError("ohTag", dynSched.getOhTagId().toString()));
            s.delete(result);
            result = null;
        }

        return result;
    }

    /**
     * Creates a schedule in one transaction. The steps run in a fixed order: validate the
     * recurrence rule, check the location rule, link listed access points, link listed holders,
     * then apply tags only for a side with no explicit list. Each step may reuse the schedule made
     * by the one before. A failing step records an error and returns null before the commit. With
     * no list and no tag, a plain schedule is created. Returns the request object, updated with
     * the new id and any derived location and radius.
     */
    public DynamicSchedule createDynamicSchedule(Session s, DynamicSchedule dynSched, ServiceErrorList errorList) {

        DynamicSchedule result = null;
        GlamDynamicSchedule glamSchedule = null;

        new DynamicSchedule();
        try {
            s.beginTransaction();

            // An empty rule is treated as no rule. A non-empty rule must parse, or a recursion
            // validation error is returned.
            if (dynSched.getDynRecursion() != null
                    && !dynSched.getDynRecursion().isEmpty()) {
                RecursiveDate d = new RecursiveDate();
                try {
                    d.validate(dynSched.getDynRecursion());

                } catch (RecursiveParseException ex) {
                    logger.error("Recursive string: " + dynSched.getDynRecursion() + " is NOT valid.");
                    ValidationError ve = new ValidationError();
                    ve.setFieldName("recursion");
                    errorList.add(ve);
                    return null;
                }
            }

            // System settings decide whether a schedule may exist without a point or coordinates.
            // One coordinate alone passes this test, but handleDynamicSchedule stores a location
            // only when both are present.
            SystemDetailDao daoSysDetails = new SystemDetailDao();
            GlamSystemDetails sysDetails = daoSysDetails.findFirstAndOnlyCreate(s);

            if (!sysDetails.isSysAllowNoCoordinates()
                    && dynSched.getPointId() == null
                    && dynSched.getLongitude() == null
                    && dynSched.getLatitude() == null) {
                logger.error("Point or coordinate is mandatory on this system.");
                ValidationError ve = new ValidationError();
                ve.setFieldName("location");
                ve.setIsRequired(true);
                errorList.add(ve);
                return null;
            }

            boolean specificAps = false;
            if (dynSched.getAps() != null
                    && !dynSched.getAps().isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating dynamic schedule for key-lock pairs.");
                }
                // glamSchedule is still null here, so addListedAps creates the schedule.
                GlamDynamicSchedule temp = addListedAps(s, dynSched, glamSchedule, errorList);
                if (temp == null) {
                    return null;
                }
                glamSchedule = temp;
                specificAps = true;
            }

            boolean specificOhs = false;
            if (dynSched.getOhs() != null
                    && !dynSched.getOhs().isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating dynamic schedule for key-lock pairs.");
                }

                // Passes the schedule made for the access points, if any, so the holders link to
                // the same schedule.
                GlamDynamicSchedule temp = addListedOhs(s, dynSched, glamSchedule, errorList);
                if (temp == null) {
                    return null;
                }
                glamSchedule = temp;
                specificOhs = true;
            }

            boolean createdOnTag = false;
            // A tag is used only when no explicit access points were linked. Otherwise the
            // request's tag is cleared so the returned object matches what was stored. For
            // example, aps [A] plus apTagId 7 links A and drops tag 7.
            if (dynSched.getApTagId() != null && !specificAps) {
                createdOnTag = true;
                GlamDynamicSchedule temp = createApTagSchedule(s, dynSched, glamSchedule, errorList);
                if (temp == null) {
                    return null;
                }
                glamSchedule = temp;
            } else {
                dynSched.setApTagId(null);

                if (logger.isDebugEnabled()) {
                    if (specificAps) {
                        logger.debug("Already have a specific set of locks...ignoring tagged locks.");
                    } else {
                        logger.debug("No access point tag seems to be defined.");
                    }
                }
            }

            // The same rule holds for holders: explicit holders override the holder tag.
            if (dynSched.getOhTagId() != null && !specificOhs) {
                GlamDynamicSchedule temp = createOhTagSchedule(s, dynSched, glamSchedule, errorList);
                if (temp == null) {
                    return null;
                }
                glamSchedule = temp;
                createdOnTag = true;
            } else {

                dynSched.setOhTagId(null);

                if (logger.isDebugEnabled()) {
                    if (specificOhs) {
                        logger.debug("Already have a specific set of object holders...ignoring tagged object holders.");
                    } else {
                        logger.debug("No object holder tag seems to be defined.");
                    }
                }
            }

            if (!createdOnTag && dynSched.getDomainId() != null) {
                // A domain was given and no tags were specified; nothing is
                // done for this case.
            }

            // Neither lists nor tags were given, so the schedule is created bare. With no links
            // and no tags it matches every holder and access point in the lookups, limited only by
            // time, location and suspension.
            if (glamSchedule == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Seems we have a pretty powerfull schedule here...");
                }
                glamSchedule = handleDynamicSchedule(s, dynSched, errorList);
            }

            // One history row for the schedule itself, attributed to the user recorded as last
            // editor when the schedule was created.
            if (glamSchedule != null) {
                GlamHisDynamicSchedule his = DaoHistoryDynamicSchedule.add(glamSchedule, glamSchedule.getDynLastChangedBy());
                s.save(his);
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        // The caller gets back its own request object, now holding the id and any values filled in
        // above.
        result = dynSched;

        return result;
    }

    /**
     * Session wrapper for deletes. On a HibernateException it logs, rolls back the active
     * transaction and returns null.
     */
    public List<DynamicSchedule> deleteDynamicSchedules(List<DynamicSchedule> dynScheds, ServiceErrorList errorList) {

        List<DynamicSchedule> result = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = deleteDynamicSchedules(s, dynScheds, errorList);
        } catch (HibernateException ex) {
            logger.error("Could not delete dynamic schedules. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Deletes each listed schedule in one transaction and returns those that were removed; ids
     * that do not exist are reported as not found. The whole list commits together. A
     * HibernateException part way through is logged and rethrown, and the wrapper then rolls back.
     */
    public List<DynamicSchedule> deleteDynamicSchedules(Session s, List<DynamicSchedule> dynScheds, ServiceErrorList errorList) throws HibernateException {

        List<DynamicSchedule> result = new ArrayList<DynamicSchedule>();

        try {
            s.beginTransaction();
            String userId = SecurityUtils.getUserId();
            int batch = 0;
            // One bulk HQL delete is prepared once and rebound for each id.
            Query q = s.createQuery("DELETE FROM GlamDynamicSchedule WHERE dynScheduleId = :dynScheduleId");

            for (DynamicSchedule dynSched : dynScheds) {
                // The entity is read before the delete so its data can go into the history row
                // afterwards.
                GlamDynamicSchedule glamDynSched = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                        .add(Expression.eq("dynScheduleId", dynSched.getDynSchedId()))
                        .uniqueResult();

                q.setParameter("dynScheduleId", dynSched.getDynSchedId());
                // The bulk delete runs against the database right away and returns the row count.
                int delResult = q.executeUpdate();
                // Success needs both a deleted row and the loaded entity. A zero count or a
                // missing entity adds a not-found error and leaves the schedule out of the result.
                if (delResult > 0
                        && glamDynSched != null) {
                    GlamHisDynamicSchedule history = DaoHistoryDynamicSchedule.delete(glamDynSched, userId);
                    s.save(history);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Deleted dynamic schedule: " + dynSched.getDynSchedId());
                    }
                    result.add(dynSched);
                } else {
                    errorList.add(new EntityNotFoundError("dynSched", dynSched.getDynSchedId()));
                }
            }

            if (batch++ % 20 == 0) {
                // Pushes the saved history rows to the database and detaches the loaded schedules
                // before the commit.
                s.flush();
                s.clear();
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            logger.error("Could not create dynamic schedules. " + ex);
            throw ex;
        }

        return result;
    }

    /**
     * Orders schedules by distance from the key's location, with schedules that have no usable
     * location first. The key's coordinates are read once, when the comparator is built.
     */
    private class DistanceComparator implements Comparator<GlamDynamicSchedule> {

        double longitude;
        double latitude;

        public DistanceComparator(GlamAccessObjectKey key) {
            if (key.getKeyLocation() != null) {
                this.longitude = key.getKeyLocation().getX();
                this.latitude = key.getKeyLocation().getY();
            } else {
                // A key without a location measures distances from longitude 0, latitude 0.
                this.longitude = 0;
                this.latitude = 0;
            }

        }
        
        /**
         * A schedule without a point uses its own location. One with a point uses the point's
         * location only when the point requires a location, and null otherwise.
         */
        private Point getPoint(GlamDynamicSchedule sched) {
            
            Point p = null;
            
            if (sched.getGlamPoint() == null) {
                p = sched.getDynTransactionLocation();
            } else {
                if (sched.getGlamPoint().isLocationRequired()) {
                    p = sched.getGlamPoint().getPointLocation();
                }
            }
            
            return p;
            
        }

        @Override
        public int compare(GlamDynamicSchedule t, GlamDynamicSchedule t1) {
            Point pt = getPoint(t);
            Point pt1 = getPoint(t1);

            // Null sorts before any point, so in getSchedulesByObjholder a schedule without a
            // location is tried before located ones.
            if (pt == null && pt1 != null) {
                return -1;
            } else if (pt != null && pt1 == null) {
                return 1;
            } else if (pt == null && pt1 == null) {
                return 0;
            }

            // Haversine distance from the key to each schedule's point, with y as latitude and x
            // as longitude. Equal distances compare as 0.
            double tDist = DistanceCalc.CalcHaversine(this.latitude, pt.getY(), this.longitude, pt.getX());
            double t1Dist = DistanceCalc.CalcHaversine(this.latitude, pt1.getY(), this.longitude, pt1.getX());

            if (logger.isDebugEnabled()) {
                logger.debug("Distance A ( " + t.getDynScheduleDescription() + "): " + tDist
                        + " B (" + t1.getDynScheduleDescription() + "): " + t1Dist);
            }

            if (tDist == t1Dist) {
                return 0;
            } else if (tDist > t1Dist) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Finds the schedules a key's holder may use at an access point at date, sorted nearest first.
     * A schedule qualifies when it is not suspended and its window contains date or has an unset
     * bound. Its holder tag must be null or one of the holder's tags, and its access-point tag
     * null or one of the access point's tags. It must list the holder or no holders, and list the
     * access point or no access points. Returns null for a null key or when nothing matches.
     */
    private GlamDynamicSchedule[] getSchedulesByObjholder(Session s, GlamAccessObjectKey glamKey, GlamAccessPoint glamAp, Date date)
            throws HibernateException {

        if (glamKey == null) {
            return null;
        }

        // The callers have already checked that the key has a holder.
        GlamObjholder objHolder = glamKey.getObjHolder();

        List<GlamDynamicSchedule> transactions = null;
        Criterion cTransSched = Expression.eq("ohs.dynObjholderId.userId", objHolder.getUsrId());
        Criterion cDynAllObjHolders = Expression.isEmpty("objHolders");
        // Holder part: an explicit link to this holder, or no holder links at all.
        Criterion criObjHolder = Expression.disjunction().add(cTransSched).add(cDynAllObjHolders);

        Criterion critApId = Expression.eq("aps.dynAccessPointId.accessPointId", glamAp.getAccessPointId());
        Criterion critAnyAp = Expression.isEmpty("accessPoints");

        // Access-point part, with the same shape: linked to this access point, or linked to none.
        Criterion critAp = Expression.disjunction().add(critApId).add(critAnyAp);

        List<GlamTagObjectHolder> objHolderTags = null;
        // Reads this holder's tag rows; each tag id becomes one alternative for the schedule's
        // holder tag.
        Criteria critLockTags = s.createCriteria(GlamTagObjectHolder.class)
                .add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId()));
        objHolderTags = (List<GlamTagObjectHolder>) critLockTags.list();

        Disjunction allOhTags = null;
        if (objHolderTags != null && !objHolderTags.isEmpty()) {

            if (logger.isDebugEnabled()) {
                logger.debug("Object holder tags:");
            }
            allOhTags = Expression.disjunction();
            for (GlamTagObjectHolder objHolderTag : objHolderTags) {
                if (logger.isDebugEnabled()) {
                    logger.debug(objHolderTag.getTagObjectHolderId().getTagId());
                }
                allOhTags.add(Expression.eq("dynOhTagId", objHolderTag.getTagObjectHolderId().getTagId()));
            }
        }

        List<GlamTagAccessPoint> apTags = null;
        // The same for the access point's tags.
        Criteria critApTags = s.createCriteria(GlamTagAccessPoint.class)
                .add(Expression.eq("tagAccessPointId.accessPointId", glamAp.getAccessPointId()));
        apTags = (List<GlamTagAccessPoint>) critApTags.list();

        Disjunction allApTags = null;
        if (apTags != null && !apTags.isEmpty()) {

            if (logger.isDebugEnabled()) {
                logger.debug("Access point tags:");
            }

            allApTags = Expression.disjunction();
            for (GlamTagAccessPoint apTag : apTags) {
                if (logger.isDebugEnabled()) {
                    logger.debug(apTag.getTagAccessPointId().getTagId());
                }
                allApTags.add(Expression.eq("dynApTagId", apTag.getTagAccessPointId().getTagId()));
            }
        }

        // Schedule bounds are compared in whole seconds, so the date's milliseconds are divided by
        // 1000 and narrowed to int. For example, 5,000,123 ms becomes 5,000.
        long intDate = date.getTime() / 1000;

        Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
        Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
        Criterion td = Expression.and(tds, tde);

        // A schedule with either bound unset counts as open at any time.
        Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));
        td = Expression.disjunction().add(td).add(nullableTime);

        // Suspended schedules never match; manageSuspension sets this flag.
        Criterion critLockDown = Expression.eq("isSuspended", false);
        td = Expression.conjunction().add(td).add(critLockDown);
        List<GlamTransactionSchedule> allActiveTrans = null;

        Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                .addOrder(Order.desc("lastChangedOn"))
                .add(td);
        // With no holder tags, only schedules without a holder tag pass; the single-element
        // disjunction is just an isNull test.
        if (allOhTags != null) {
            critKeySched = critKeySched.add(Expression.disjunction().add(allOhTags).add(Expression.isNull("dynOhTagId")));
        } else {
            critKeySched = critKeySched.add(Expression.disjunction().add(Expression.isNull("dynOhTagId")));
        }

        if (allApTags != null) {
            critKeySched = critKeySched.add(Expression.disjunction().add(allApTags).add(Expression.isNull("dynApTagId")));
        } else {
            critKeySched = critKeySched.add(Expression.disjunction().add(Expression.isNull("dynApTagId")));
        }
        
        // Left joins keep schedules with no links, so the isEmpty alternatives above can still
        // match.
        critKeySched = critKeySched.createAlias("objHolders", "ohs", Criteria.LEFT_JOIN);
        critKeySched = critKeySched.createAlias("accessPoints", "aps", Criteria.LEFT_JOIN).add(criObjHolder).add(critAp);
        
        // Selecting distinct ids drops the duplicates the joins produce; the full schedules are
        // then loaded by id without joins.
        critKeySched.setProjection(Projections.
                distinct(Projections.id()));
        List<String> dynSchedIds = critKeySched.list();
        
        // No matching ids leaves transactions null, and null is returned below.
        if (dynSchedIds.size() > 0) {
            Criteria crit = s.createCriteria(GlamDynamicSchedule.class);
            Disjunction filterDynIds = Expression.disjunction();
            for (String id: dynSchedIds) {
                filterDynIds.add(Expression.eq("dynScheduleId", id));
            }
            
            transactions = crit.add(filterDynIds).list();
        }

        if (transactions != null && transactions.size() >= 0) {
            final GlamDynamicSchedule[] allSchedules = transactions.toArray(new GlamDynamicSchedule[transactions.size()]);

            DistanceComparator comp = new DistanceComparator(glamKey);

            // Sorted in memory by distance from the key. The id query's lastChangedOn order does
            // not carry over to the loaded list, so distance alone decides the order.
            Arrays.sort(allSchedules, comp);

            if (logger.isDebugEnabled()) {
                for (int i = 0; i < allSchedules.length; i++) {
                    GlamDynamicSchedule trans = allSchedules[i];
                    logger.debug(i + ") Changed on : " + trans.getLastChangedOn()
                            + " id: " + trans.getDynScheduleId()
                            + trans.getDynScheduleDescription());
                }
            }

            return allSchedules;
        } else {
            return null;
        }
    }

    /**
     * Finds the newest-changed schedule that is active at date, is linked to access point apId and
     * has no linked holders. Among those, one without a holder tag is taken at once; otherwise it
     * takes one whose holder tag the holder has. Returns null when apId is null or nothing fits.
     */
    private GlamDynamicSchedule getSchedulesByAp(Session s, GlamObjholder objHolder, String apId, Date date)
            throws HibernateException {

        if (apId == null) {
            return null;
        }

        GlamDynamicSchedule result = null;
        List<GlamDynamicSchedule> transactions = new ArrayList();
        Criterion cTransSched = Expression.eq("dynAccessPointId.accessPointId", apId);

        long intDate = date.getTime() / 1000;

        Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
        Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
        Criterion td = Expression.and(tds, tde);

        Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));
        td = Expression.disjunction().add(td).add(nullableTime);

        Criterion critLockDown = Expression.eq("isSuspended", false);
        td = Expression.conjunction().add(td).add(critLockDown);

        List<GlamTransactionSchedule> allActiveTrans = null;

        // The subcriteria joins the access-point links and keeps only schedules linked to apId.
        // Results come newest change first, so the first fitting one wins.
        Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                .addOrder(Order.desc("lastChangedOn"))
                .add(td)
                .createCriteria("accessPoints").add(cTransSched);
        transactions = (List<GlamDynamicSchedule>) critKeySched.list();

        if (transactions.size() < 0) {
            return null;
        }

        for (GlamDynamicSchedule singleSched : transactions) {

            // Counts holder links for this schedule; any linked holder makes this method skip the
            // schedule.
            Criteria checkOtherHolders = s.createCriteria(GlamDynSchedObjHolder.class)
                    .add(Expression.eq("dynObjholderId.dynSchedId", singleSched.getDynScheduleId()))
                    .setProjection(Projections.count("dynObjholderId.dynSchedId"));

            Number cnt = (Number) checkOtherHolders.uniqueResult();
            if (cnt != null && cnt.intValue() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This dynamic schedule has other object holders..." + cnt.intValue());
                }
                continue;
            }

            if (singleSched.getDynOhTagId() == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No tag defined so this is for any schedule...lets use it!");
                }
                result = singleSched;
                break;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("This is for tagged object holders...lets see if our guys qualifies.");
                }

                // Looks for the tag row that pairs the schedule's holder tag with this holder; a
                // row means the holder carries the tag.
                GlamTagObjectHolder tagObjHolder = (GlamTagObjectHolder) s.createCriteria(GlamTagObjectHolder.class)
                        .add(Expression.conjunction()
                                .add(Expression.eq("tagObjectHolderId.tagId", singleSched.getDynOhTagId()))
                                .add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId())))
                        .uniqueResult();

                if (tagObjHolder == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("This object holder is NOT tagged with required tag...");
                    }

                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("This object holder has the required tag...found one!");
                    }
                    result = singleSched;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Finds the newest-changed schedule, active at date, whose access-point tag is one of apId's
     * tags. One without a holder tag is taken at once; otherwise it takes one whose holder tag the
     * holder has. Returns null when apId is null, the access point has no tags, or nothing fits.
     */
    private GlamDynamicSchedule getSchedulesByApTag(Session s, GlamObjholder objHolder, String apId, Date date)
            throws HibernateException {

        if (apId == null) {
            return null;
        }

        GlamDynamicSchedule result = null;
        List<GlamTagAccessPoint> lockTags = null;
        Criteria critLockTags = s.createCriteria(GlamTagAccessPoint.class)
                .add(Expression.eq("tagAccessPointId.accessPointId", apId));
        lockTags = (List<GlamTagAccessPoint>) critLockTags.list();

        if (lockTags != null && !lockTags.isEmpty()) {

            List<GlamDynamicSchedule> transactions = new ArrayList();
            Disjunction orTags = Expression.disjunction();
            for (GlamTagAccessPoint lockTag : lockTags) {
                // One alternative per tag on the access point; the or is added to the time and
                // suspension conjunction below.
                orTags.add(Expression.eq("dynApTagId", lockTag.getTagAccessPointId().getTagId()));
            }

            long intDate = date.getTime() / 1000;

            Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
            Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
            Criterion td = Expression.and(tds, tde);

            Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));
            td = Expression.disjunction().add(td).add(nullableTime);

            Criterion critLockDown = Expression.eq("isSuspended", false);
            td = Expression.conjunction().add(td).add(critLockDown).add(orTags);

            List<GlamTransactionSchedule> allActiveTrans = null;

            Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                    .addOrder(Order.desc("lastChangedOn"))
                    .add(td);
            transactions = (List<GlamDynamicSchedule>) critKeySched.list();

            if (transactions.size() < 0) {
                return null;
            }

            for (GlamDynamicSchedule singleSched : transactions) {

                if (singleSched.getDynOhTagId() == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No tag defined so this is for any schedule...lets use it!");
                    }
                    result = singleSched;
                    break;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("This is for tagged object holders...lets see if our guys qualifies.");
                    }

                    GlamTagObjectHolder tagObjHolder = (GlamTagObjectHolder) s.createCriteria(GlamTagObjectHolder.class)
                            .add(Expression.conjunction()
                                    .add(Expression.eq("tagObjectHolderId.tagId", singleSched.getDynOhTagId()))
                                    .add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId())))
                            .uniqueResult();

                    if (tagObjHolder == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This object holder is NOT tagged with required tag...");
                        }

                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This object holder has the required tag...found one!");
                        }
                        result = singleSched;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds the newest-changed schedule, active at date, whose holder tag is one of the holder's
     * tags. It prefers the first with no access-point tag, and otherwise takes the first that
     * passes the tag-row check below. Returns null when apId is null, the holder has no tags, or
     * nothing fits.
     */
    private GlamDynamicSchedule getSchedulesByOhTag(Session s, GlamObjholder objHolder, String apId, Date date)
            throws HibernateException {

        if (apId == null) {
            return null;
        }

        GlamDynamicSchedule result = null;
        List<GlamTagObjectHolder> ohTags = null;
        Criteria critLockTags = s.createCriteria(GlamTagObjectHolder.class)
                .add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId()));
        ohTags = (List<GlamTagObjectHolder>) critLockTags.list();

        if (ohTags != null && !ohTags.isEmpty()) {

            List<GlamDynamicSchedule> transactions = new ArrayList();
            Disjunction orTags = Expression.disjunction();
            for (GlamTagObjectHolder ohTag : ohTags) {
                orTags.add(Expression.eq("dynOhTagId", ohTag.getTagObjectHolderId().getTagId()));
            }

            long intDate = date.getTime() / 1000;

            Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
            Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
            Criterion td = Expression.and(tds, tde);

            Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));
            td = Expression.disjunction().add(td).add(nullableTime);

            Criterion critLockDown = Expression.eq("isSuspended", false);
            td = Expression.conjunction().add(td).add(critLockDown).add(orTags);

            List<GlamTransactionSchedule> allActiveTrans = null;

            Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                    .addOrder(Order.desc("lastChangedOn"))
                    .add(td);
            transactions = (List<GlamDynamicSchedule>) critKeySched.list();

            if (transactions.size() < 0) {
                return null;
            }

            for (GlamDynamicSchedule singleSched : transactions) {

                if (singleSched.getDynApTagId() == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No tag defined so this is for any schedule...lets use it!");
                    }
                    result = singleSched;
                    break;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("This is for tagged specific access points...lets see if our access point qualifies.");
                    }

                    GlamTagAccessPoint tagAccessPoint = (GlamTagAccessPoint) s.createCriteria(GlamTagAccessPoint.class)
                            .add(Expression.conjunction()
                                    .add(Expression.eq("tagAccessPointId.tagId", singleSched.getDynApTagId()))
                                    .add(Expression.eq("tagAccessPointId.usrId", objHolder.getUsrId())))
                            .uniqueResult();

                    if (tagAccessPoint == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This access point is NOT tagged with required tag...");
                        }

                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This access point has the required tag...found one!");
                        }
                        result = singleSched;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Entry point for a key identified by serial number at the lock with RF id apRfId. It logs the
     * request, finds a schedule and logs the find. Returns null when the key or its holder is
     * missing, when no schedule fits, or when a HibernateException occurs.
     */
    public DSchedule findDynamicSchedule(int keySerial, long apRfId, Date date, boolean restrictInactive, IMessageService messageService) {
        DSchedule sched = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            // The key is found by serial number; uniqueResult expects at most one match.
            GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                    .add(Expression.eq("accessObjSerialNo", keySerial))
                    .uniqueResult();
            
            if (glamKey == null
                    || glamKey.getObjHolder() == null) {
                return null;
            }

            EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
            daoEventLog.logDynamicScheduleRequested(s, glamKey, messageService);

            sched = findDynamicSchedule(s, glamKey, apRfId, date, messageService);
            if (sched == null) {
                return null;
            }
            
            // Allow late closing for keyholders declared inactive
            if (restrictInactive 
                    && com.google.common.base.Objects.equal(glamKey.getObjHolder().getObjholderActive(), false)) {
                
                if (logger.isInfoEnabled()) {
                    logger.info("Keyholder " + glamKey.getObjHolder().getUsrFirstname() + " inactive allow late closing");
                }

                // Need to use current time...do it mysql style
                int now = (int) (System.currentTimeMillis() / 1000);
                
                // Adjust back seventy minutes.
                int hourBack = now - (60*70);
                int tenMinBack = now - (60*10);
                
                // Objects.equal(..., false) treats a null active flag as active, so only an
                // explicit false gets here. The window is replaced by one running from 70 to 10
                // minutes ago. For example, now 1,000,000 gives start 1,000,000 - 4200 = 995,800
                // and end 1,000,000 - 600 = 999,400.
                sched.setTranStart(hourBack);
                sched.setTransEnd(tenMinBack);
                
                // Records that an inactive holder was given the past window, before the general
                // found event.
                daoEventLog.inactiveKeyholderRequestDynamic(s, glamKey, sched.getLockId(), sched.getLockRfId(), messageService);
            } 

            daoEventLog.logDynamicScheduleFound(s, glamKey, sched.getLockId(), sched.getLockRfId(), messageService);

        } catch (HibernateException ex) {
            logger.error("Could not retrieve key dynamic schedules..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return sched;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return sched;
    }
    
    /**
     * Fingerprint variant. It first matches the fingerprint to the key serial, then finds a
     * schedule as the serial lookup does, and bundles it with the holder's fingerprints. On a
     * mismatch it logs an event when the lookup returned a result, then throws
     * TransactionException with FINGERPRINT_MISMATCH. Returns null when the matched key has no
     * holder or no schedule fits.
     */
    public FingerprintSchedule findDynamicScheduleByFingerprint(int keySerial, long apRfId, Date date, boolean restrictInactive, String fingerprint, Integer maxFingerprints, IMessageService messageService)  throws TransactionException {
    	
        FingerprintSchedule fingerprintSchedule = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            
            // First of all check if the fingerprint matches to the key
            DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory);
            Result<DaoFingerprint.FingerprintResult> glamFingerprint = daoFingerprint.findByThumprint(keySerial, fingerprint);
            
            if (glamFingerprint == null 
                    || glamFingerprint.getResult() == null
                    || glamFingerprint.getResult().getFingerprint() == null) {
                
            	logger.info("Fingerprint mismatch for key. ");
            	
            	if (glamFingerprint != null 
            			&& glamFingerprint.getResult() != null) {
            		
            		EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
                	daoEventLog.setSessionFactory(sessionFactory);
                	daoEventLog.logFingerprintMismatch(glamFingerprint.getResult().getGlamKey(), glamFingerprint.getResult().getGlamObjholder());	
            	}
            	
            	// Thrown inside the try. The TransactionException catch below rethrows it
            	// unchanged, and finally still closes the session.
            	throw new TransactionException("Fingerprint mismatch", TransactionException.eTransactionError.FINGERPRINT_MISMATCH);
            }
            
            // Then look up the dynamic schedule for the matched key
            GlamAccessObjectKey glamKey = glamFingerprint.getResult().getGlamKey();
            if (glamKey == null
                    || glamKey.getObjHolder() == null) {
                return null;
            }

            EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
            daoEventLog.logDynamicScheduleRequested(s, glamKey, messageService);

            DSchedule sched = findDynamicSchedule(s, glamKey, apRfId, date, messageService);
            if (sched == null) {
                return null;
            }
            
            // maxFingerprints must not be null; its int value is passed as the limit to the
            // fingerprint lookup.
            Fingerprint[] fps = daoFingerprint.findByUserId(glamKey.getObjHolder().getUsrId(), maxFingerprints.intValue());
            
            fingerprintSchedule = new FingerprintSchedule();
            fingerprintSchedule.setFingerprints(fps);
            
            // The single found schedule is wrapped in a one-element pagination list.
            PaginationList<DSchedule> pagination = new PaginationList<DSchedule>();
            pagination.getList().add(sched);
            fingerprintSchedule.setSchedules(pagination);
            
            // Allow late closing for keyholders declared inactive
            if (restrictInactive 
                    && com.google.common.base.Objects.equal(glamKey.getObjHolder().getObjholderActive(), false)) {
                
                if (logger.isInfoEnabled()) {
                    logger.info("Keyholder " + glamKey.getObjHolder().getUsrFirstname() + " inactive allow late closing");
                }

                // Need to use current time...do it mysql style
                int now = (int) (System.currentTimeMillis() / 1000);
                
                // Adjust back seventy minutes.
                int hourBack = now - (60*70);
                int tenMinBack = now - (60*10);
                
                // The same inactive-holder window as the serial lookup, 70 to 10 minutes before
                // now.
                sched.setTranStart(hourBack);
                sched.setTransEnd(tenMinBack);
                
                daoEventLog.inactiveKeyholderRequestDynamic(s, glamKey, sched.getLockId(), sched.getLockRfId(), messageService);
            } 

            daoEventLog.logDynamicScheduleFound(s, glamKey, sched.getLockId(), sched.getLockRfId(), messageService);

        } catch (TransactionException ex) {
        	
        	// Rethrown here so the HibernateException handler below never sees it; callers get the
        	// mismatch.
        	throw ex;
        	
        } catch (HibernateException ex) {
            logger.error("Could not retrieve key dynamic schedules..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return fingerprintSchedule;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return fingerprintSchedule;
    }

    /**
     * Lookup by key id. Unlike the serial variant, an inactive holder with restrictInactive set
     * gets no schedule at all, and no request or found events are logged here.
     */
    public DSchedule findDynamicSchedule(String keyId, long apRfId, Date date, boolean restrictInactive, IMessageService messageService) {
        DSchedule sched = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                    .add(Expression.eq("accessObjectId", keyId))
                    .uniqueResult();
            if (glamKey == null
                    || glamKey.getObjHolder() == null) {
                return null;
            }

            // Returns null before searching, so findDynamicSchedule logs none of its events for
            // the inactive holder.
            if (restrictInactive 
                    && com.google.common.base.Objects.equal(glamKey.getObjHolder().getObjholderActive(), false)) {
                return null;
            }             
            
            sched = findDynamicSchedule(s, glamKey, apRfId, date, messageService);


        } catch (HibernateException ex) {
            logger.error("Could not retrieve key dynamic schedules..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return sched;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return sched;
    }

    /**
     * Core lookup in one transaction, committed in finally even on the early null returns, so
     * event rows logged on the way are kept. It rejects keys with dynamic schedules off, unknown
     * or deleted access points, access points with SHARED_BY status, and those in lockdown. It
     * then walks the distance-sorted candidates and builds a daemon schedule from the first usable
     * one. When none is found it logs a no-schedule event.
     */
    public DSchedule findDynamicSchedule(Session s, GlamAccessObjectKey glamKey, long apRfId, Date date, IMessageService messageService) throws HibernateException {
        DSchedule result = null;

        EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();

        try {
            s.beginTransaction();
            if (glamKey.isKeyDynamicSchedulesEnabled() == false) {
                if (logger.isInfoEnabled()) {
                     logger.info("Key dynamic schedules NOT enabled. " + glamKey.getKeyBoxNo());
                }
                return null;
            }

            // The access point is looked up by RF id, not by its access point id.
            GlamAccessPoint glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                    .add(Expression.eq("accessPointRfId", apRfId))
                    .uniqueResult();

            // A null deleted flag counts as not deleted.
            if (glamAp == null
                    || (glamAp.getIsDeleted() != null
                    && glamAp.getIsDeleted())) {
                logger.warn("Dynamic schedule requested on unknown or deleted lock " + apRfId);
                return null;
            }

            if (glamAp.getAccessPointShareStatus() != null) {
                if (glamAp.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                    logger.warn("Dynamic schedules cannot operate on shared locks...nice try though!");
                    daoEventLog.cannotUseDynamicSharedLock(s, s.getTransaction(), glamKey, glamAp.getAccessPointId(), apRfId, messageService);
                    return null;
                }
            }

            if (glamAp.isInLockdown()) {
                logger.warn("Lock [" + glamAp.getAccessPointId() + "] in lockdown. Ignoring dynamic schedules for [" + glamKey.getAccessObjectId() + "]!");
                daoEventLog.cannotUseDynamicLockdown(s, s.getTransaction(), glamKey, glamAp.getAccessPointId(), apRfId, messageService);
                return null;
            }

            TransactionDao.KeyTransaction keyTrans = null;
            GlamDynamicSchedule dynSched = null;
            GlamDynamicSchedule[] intricitSched = null;
            intricitSched = getSchedulesByObjholder(s, glamKey, glamAp, date);
            DSchedule daemonSchedule = null;

            if (intricitSched != null) {

                RecursiveDate recurring = new RecursiveDate();
                Calendar calendarNow = Calendar.getInstance();

                for (GlamDynamicSchedule dynSchedule : intricitSched) {
                    
                    // A commissioning schedule is skipped on an access point still in the
                    // DISCOVERED state, and the next candidate is tried.
                    if (glamAp.getAccessPointComStatus() == Lock.eLockCommissionState.DISCOVERED
                                && dynSchedule.getDynScheduleOperation() == IShareLockEnums.eDynamicScheduleOperation.ACCESS_COMMISSION) {
                        logger.info("Will not allow commissioning on discovered locks.");
                        continue;
                    }
                    
                    // Used at once unless it is recurrence-only. Any set bound was already checked
                    // by the query, and a schedule with neither bounds nor rule is open at all
                    // times.
                    if (dynSchedule.getDynTransactionStart() != null
                            || dynSchedule.getDynTransactionEnd() != null
                            || dynSchedule.getDynDateRecursion() == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Using: " + dynSchedule.getDynScheduleId()
                                    + " - " + dynSchedule.getDynScheduleDescription());
                        }

                        result = createDynamicDSchedule(dynSchedule, glamAp);
                        break;
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("We have a recursive schedule here...evaluting: " + dynSchedule.getDynDateRecursion());
                        }

                        try {

                            // The rule is checked against calendarNow, the current time when the
                            // loop began, not against date. A rule that fails to parse is logged
                            // and the next candidate is tried.
                            boolean valid = recurring.isValid(dynSchedule.getDynDateRecursion(), calendarNow);
                            if (valid == true) {
                                result = createDynamicDSchedule(dynSchedule, glamAp);
                                break;
                            }

                        } catch (RecursiveParseException ex) {
                            logger.warn("Could not parse recusive schedule. " + ex);
                        }
                    }
                }
            }

            // The no-schedule event goes into the same transaction, which the finally block
            // commits.
            if (result == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No dynamic schedule found for "
                            + glamKey.getKeyBoxNo() + " and rf " + apRfId);
                }
                daoEventLog.noDynamicScheduleFound(s, s.getTransaction(), glamKey, glamAp.getAccessPointId(), apRfId, messageService);
            }

        } catch (HibernateException ex) {
            // Rolls back and rethrows; the finally block then finds no active transaction and
            // skips the commit.
            logger.error("Failed to find dynamic schedule " + ex.getMessage());
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s.getTransaction() != null) {
                if (s.getTransaction().isActive()) {
                    s.getTransaction().commit();
                }
            }
        }

        return result;
    }

    /**
     * Like getSchedulesByObjholder, but for an access point alone: holder links and holder tags
     * are not checked, and date may be null to skip the time test. Results are not sorted by
     * distance. Returns null when nothing matches.
     */
    private GlamDynamicSchedule[] getSchedulesByLock(Session s, GlamAccessPoint glamAp, Date date)
            throws HibernateException {

        List<GlamDynamicSchedule> transactions = null;

        Criterion critApId = Expression.eq("aps.dynAccessPointId.accessPointId", glamAp.getAccessPointId());
        Criterion critAnyAp = Expression.isEmpty("accessPoints");

        Criterion critAp = Expression.disjunction().add(critApId).add(critAnyAp);
        List<GlamTagAccessPoint> apTags = null;
        Criteria critApTags = s.createCriteria(GlamTagAccessPoint.class)
                .add(Expression.eq("tagAccessPointId.accessPointId", glamAp.getAccessPointId()));
        apTags = (List<GlamTagAccessPoint>) critApTags.list();

        Disjunction allApTags = null;
        if (apTags != null && !apTags.isEmpty()) {

            if (logger.isDebugEnabled()) {
                logger.debug("Access point tags:");
            }

            allApTags = Expression.disjunction();
            for (GlamTagAccessPoint apTag : apTags) {
                if (logger.isDebugEnabled()) {
                    logger.debug(apTag.getTagAccessPointId().getTagId());
                }
                allApTags.add(Expression.eq("dynApTagId", apTag.getTagAccessPointId().getTagId()));
            }
        }

        // An empty conjunction matches every row, so a null date keeps only the suspension, tag
        // and access-point tests.
        Criterion td = Expression.conjunction();
        if (date != null) {
            long intDate = date.getTime() / 1000;

            Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
            Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
            td = Expression.and(tds, tde);

            Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));
            td = Expression.disjunction().add(td).add(nullableTime);
        }

        Criterion critLockDown = Expression.eq("isSuspended", false);
        td = Expression.conjunction().add(td).add(critLockDown);

        Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                .addOrder(Order.desc("lastChangedOn"))
                .add(td);

        if (allApTags != null) {
            critKeySched = critKeySched.add(Expression.disjunction().add(allApTags).add(Expression.isNull("dynApTagId")));
        } else {
            critKeySched = critKeySched.add(Expression.disjunction().add(Expression.isNull("dynApTagId")));
        }

        critKeySched = critKeySched.createAlias("accessPoints", "aps", Criteria.LEFT_JOIN).add(critAp);
        
        critKeySched.setProjection(Projections.
                distinct(Projections.id()));
        List<String> dynSchedIds = critKeySched.list();
        
        if (dynSchedIds.size() > 0) {
            Criteria crit = s.createCriteria(GlamDynamicSchedule.class);
            Disjunction filterDynIds = Expression.disjunction();
            for (String id: dynSchedIds) {
                filterDynIds.add(Expression.eq("dynScheduleId", id));
            }
            
           transactions = crit.add(filterDynIds).list();
        }


        if (transactions != null && transactions.size() >= 0) {
            return transactions.toArray(new GlamDynamicSchedule[transactions.size()]);
        } else {
            return null;
        }
    }

    /**
     * Session wrapper. On an error it logs, rolls back the active transaction and returns false.
     */
    public boolean lockHasDynamicSchedule(String lockId, Date date) throws HibernateException {
        boolean lockHasACL = false;

        Session s = null;
        try {
            s = sessionFactory.openSession();
            lockHasACL = lockHasDynamicSchedule(s, lockId, date);

        } catch (HibernateException ex) {
            logger.error("Could not determine if lock has ACL..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return lockHasACL;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return lockHasACL;
    }

    /**
     * True when at least one unsuspended schedule applies to the access point at date, according
     * to getSchedulesByLock. Unknown access points and SHARED_BY ones give false. Recurrence rules
     * are not evaluated here, unlike lockHasActiveScheduleCount.
     */
    public boolean lockHasDynamicSchedule(Session s, String lockId, Date date) throws HibernateException {

        try {
            s.beginTransaction();

            GlamAccessPoint glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                    .add(Expression.eq("accessPointId", lockId))
                    .uniqueResult();

            if (glamAp == null) {
                return false;
            }

            if (glamAp.getAccessPointShareStatus() != null) {
                if (glamAp.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Dynamic schedules cannot operate on shared locks...nice try though!");
                    }
                    return false;
                }
            }

            GlamDynamicSchedule[] intricitSched = null;
            intricitSched = getSchedulesByLock(s, glamAp, date);

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }

            // The commit happens before the result is tested; a null result and an empty array
            // both mean false.
            return (intricitSched != null && intricitSched.length > 0);
        } catch (HibernateException ex) {
            throw ex;
        }

    }

    /**
     * Counts schedules on the lock that are open at date. A recursive-only schedule counts only
     * when its rule matches date (the current time when date is null); any other schedule counts
     * once it passes the query.
     * Unparsable rules are skipped.
     */
    public int lockHasActiveScheduleCount(Session s, String lockId, Date date) throws HibernateException {

        int activeScheduleCount = 0;

        try {
            s.beginTransaction();

            GlamAccessPoint glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                    .add(Expression.eq("accessPointId", lockId))
                    .uniqueResult();

            if (glamAp == null) {
                return activeScheduleCount;
            }

            if (glamAp.getAccessPointShareStatus() != null) {
                if (glamAp.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Dynamic schedules cannot operate on shared locks...nice try though!");
                    }
                    return activeScheduleCount;
                }
            }

            GlamDynamicSchedule[] intricitSched = null;
            intricitSched = getSchedulesByLock(s, glamAp, date);

            if (intricitSched != null) {

                RecursiveDate recurring = new RecursiveDate();
                Calendar calendarNow = Calendar.getInstance();
                // Evaluating against date lets callers ask about a time other than now.
                if (date != null) {
                    calendarNow.setTime(date);
                }

                for (GlamDynamicSchedule dynSchedule : intricitSched) {
                    // The reverse of the test in findDynamicSchedule: only a schedule with no
                    // bounds and a rule has its rule evaluated, and every other returned schedule
                    // counts as active.
                    if (dynSchedule.getDynTransactionStart() == null
                            && dynSchedule.getDynTransactionEnd() == null
                            && dynSchedule.getDynDateRecursion() != null) {

                        if (logger.isDebugEnabled()) {
                            logger.debug("We have a recursive schedule here...evaluting: " + dynSchedule.getDynDateRecursion());
                        }

                        try {
                            boolean valid = recurring.isValid(dynSchedule.getDynDateRecursion(), calendarNow);
                            if (valid == true) {
                                activeScheduleCount++;
                            }

                        } catch (RecursiveParseException ex) {
                            logger.warn("Could not parse recusive schedule. " + ex);
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Using: " + dynSchedule.getDynScheduleId()
                                    + " - " + dynSchedule.getDynScheduleDescription());
                        }

                        activeScheduleCount++;
                    }

                }
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }

            return activeScheduleCount;
        } catch (HibernateException ex) {
            throw ex;
        }

    }

    /**
     * Builds the daemon-facing schedule for one access point. The lock id, description and RF id
     * come through ConverterLock. The window is always now plus and minus thirty minutes, whatever
     * the stored bounds, and confirmation is always APPROVED. Location and radius come from the
     * schedule itself when it has no point, and otherwise from the point; they are NaN when absent
     * or not required. Returns null for a null access point.
     */
    private DSchedule createDynamicDSchedule(GlamDynamicSchedule glamSched, GlamAccessPoint glamAp) {
        if (glamAp == null) {
            return null;
        }

        DSchedule dSched = new DSchedule();
        Lock lock = null;

        if (glamAp instanceof GlamAccessPoint) {
            // ConverterLock produces the API lock, which supplies the lock id, description and RF
            // id below.
            com.elranix.glam.converter.ConverterLock convLock = new com.elranix.glam.converter.ConverterLock();
            lock = convLock.toAPIInstance(glamAp, null);

        }

        if (lock != null) {
            dSched.setLockId(lock.getLockId());
            dSched.setLockDescription(lock.getLockDescription());
            dSched.setLockRfId(lock.getLockTagId());

            // The lock's own coordinates are sent separately from the schedule's location.
            if (glamAp.getAccessPointLocation() != null) {
                Point p = glamAp.getAccessPointLocation();
                dSched.setLockLongitude(p.getX());
                dSched.setLockLatitude(p.getY());
            }

        }

        dSched.setLockSerialNo(glamAp.getAccessPointSerialNo());
        // Only ACCESS_COMMISSION carries over; every other stored operation becomes plain ACCESS.
        dSched.setScheduleOperation(glamSched.getDynScheduleOperation()
                == IShareLockEnums.eDynamicScheduleOperation.ACCESS_COMMISSION
                ? IShareLockEnums.eScheduleOperation.ACCESS_COMMISSION
                : IShareLockEnums.eScheduleOperation.ACCESS);
        dSched.setScheduleConfirmation(IShareLockEnums.eScheduleConfirmation.APPROVED);

        Date now = Calendar.getInstance().getTime();
        if (logger.isDebugEnabled()) {
            logger.debug("Time now is: " + now);
        }

        // Example: now at 1,000,000 seconds gives start 998,200 and end 1,001,800, a one-hour
        // window.
        int intNow = (int) (now.getTime() / 1000);
        int start = intNow - THIRTY_MINUTES;
        int end = intNow + THIRTY_MINUTES;

        if (logger.isDebugEnabled()) {
            logger.info("Start: " + start + " End: " + end);
        }

        dSched.setTranStart(start);
        dSched.setTransEnd(end);

        if (logger.isDebugEnabled()) {
            logger.debug("Desc: " + glamAp.getAccessPointDescription() + " Start time integer: " + dSched.getTranStart());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("End time integer: " + dSched.getTransEnd());
        }

        // Without a point, the schedule's own location and stored radius are used, and a missing
        // one becomes NaN.
        if (glamSched.getGlamPoint() == null) {

            if (glamSched.getDynTransactionLocation() != null) {
                Point p = glamSched.getDynTransactionLocation();
                dSched.setLongitude(p.getX());
                dSched.setLatitude(p.getY());
            } else {
                dSched.setLatitude(Double.NaN);
                dSched.setLongitude(Double.NaN);

            }

            if (glamSched.getDynTransactionRadius() != null) {
                dSched.setRadius((double) glamSched.getDynTransactionRadius());
            } else {
                dSched.setRadius(Double.NaN);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Transaction linked to a point using it instead...");
            }

            Point p = glamSched.getGlamPoint().getPointLocation();
            if (p == null) {
                // Point do not contain any location. 
                // Should never get in here!
                logger.error("Jumping jellybeans this point is NULL?!");
                dSched.setLatitude(Double.NaN);
                dSched.setLongitude(Double.NaN);
                dSched.setRadius(Double.NaN);
            } else {
                if (glamSched.getGlamPoint().isLocationRequired()) {
                    dSched.setLongitude(p.getX());
                    dSched.setLatitude(p.getY());
                    // A point without its own radius falls back to 50, the same default used when
                    // saving schedules.
                    double radius = 50;
                    if (glamSched.getGlamPoint().getPointRadius() != null) {
                        radius = glamSched.getGlamPoint().getPointRadius().floatValue();
                    }

                    dSched.setRadius(radius);
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("Location is not required at this point.");
                    }
                    // The point does not require a location, so all three fields are NaN, as in
                    // the no-location case above.
                    dSched.setLatitude(Double.NaN);
                    dSched.setLongitude(Double.NaN);
                    dSched.setRadius(Double.NaN);
                }
            }
        }

        return dSched;
    }

    /**
     * Session wrapper for adding holders. An error rolls back the active transaction and returns
     * null.
     */
    public List<DynamicScheduleOh> addDynSchedOhs(String dynSchedId, List<DynamicScheduleOh> ohs, ServiceErrorList errors) {

        List<DynamicScheduleOh> successful = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            successful = addDynSchedOhs(s, dynSchedId, ohs, errors);
        } catch (HibernateException ex) {
            logger.error("Could not add object holders to dynamic schedule..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return successful;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return successful;

    }

    /**
     * Links the listed holders to an existing schedule, writes a history row per link, and returns
     * the added entries with full names filled in. Unknown holders are reported and skipped. Once
     * at least one holder is added, any holder tag on the schedule is cleared, since explicit
     * holders take over from the tag. A missing schedule gives null with an error, and a null
     * holder list also returns null.
     */
    public List<DynamicScheduleOh> addDynSchedOhs(Session s, String dynSchedId, List<DynamicScheduleOh> ohs, ServiceErrorList errors)
            throws HibernateException {
        List<DynamicScheduleOh> successful = null;
        try {
            s.beginTransaction();

            GlamDynamicSchedule glamDynSched = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                    .add(Expression.eq("dynScheduleId", dynSchedId))
                    .uniqueResult();

            if (glamDynSched == null) {
                logger.error("Could not find specified dynamic schedule: " + dynSchedId);
                errors.add(new EntityNotFoundError("schedule", dynSchedId));
                return successful;
            }

            int cntOhAdded = 0;
            String userId = SecurityUtils.getUserId();

            if (ohs != null) {
                successful = new ArrayList();
                for (DynamicScheduleOh oh : ohs) {
                    GlamObjholder glamObjHolder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                            .add(Expression.eq("usrId", oh.getOhId()))
                            .uniqueResult();

                    if (glamObjHolder == null) {
                        logger.warn("Object holder not found.");
                        errors.add(new EntityNotFoundError("oh", oh.getOhId()));
                        continue;
                    }

                    // Uses the requested id for the key; the lookup above has already confirmed
                    // that this holder exists.
                    GlamDynSchedObjHolderPK pk = new GlamDynSchedObjHolderPK(dynSchedId, oh.getOhId());
                    GlamDynSchedObjHolder glamDynOh = new GlamDynSchedObjHolder(pk);
                    glamDynOh.setLastChangedBy(userId);
                    s.saveOrUpdate(glamDynOh);

                    GlamHisDynSchedOh history = DaoHistoryDynSchedOh.add(glamDynOh, userId);
                    s.save(history);

                    // Get the full name
                    oh.setOhFullName(glamObjHolder.getFullName());
                    successful.add(oh);
                    cntOhAdded++;
                }
            }

            // Example: a schedule with holder tag 4 and two holders added loses tag 4 and gets an
            // update history row. If every holder was unknown, the tag stays.
            if (glamDynSched.getDynOhTagId() != null
                    && cntOhAdded > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Schedule had object holder tag...clearing this out.");
                }

                glamDynSched.setDynLastChangedBy(userId);
                glamDynSched.setDynOhTagId(null);
                s.update(glamDynSched);

                GlamHisDynamicSchedule history = DaoHistoryDynamicSchedule.update(glamDynSched, userId);
                s.save(history);
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return successful;

    }

    public List<DynamicScheduleOh> delDynSchedOhs(String dynSchedId, List<DynamicScheduleOh> ohs, boolean purge, ServiceErrorList errors) {

        List<DynamicScheduleOh> successful = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            successful = delDynSchedOhs(s, dynSchedId, ohs, purge, errors);
        } catch (HibernateException ex) {
            logger.error("Could not add delete object holders from dynamic schedule..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return successful;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return successful;

    }

    /**
     * Removes the listed holder links from a schedule and returns those removed, with full names
     * filled in. Links that do not exist are reported. With purge set, the schedule itself is
     * deleted when the removals cover every link counted before the loop.
     */
    public List<DynamicScheduleOh> delDynSchedOhs(Session s, String dynSchedId, List<DynamicScheduleOh> ohs, boolean purge, ServiceErrorList errors)
            throws HibernateException {
        List<DynamicScheduleOh> successful = null;
        try {
            s.beginTransaction();

            GlamDynamicSchedule glamDynSched = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                    .add(Expression.eq("dynScheduleId", dynSchedId))
                    .uniqueResult();

            if (glamDynSched == null) {
                logger.error("Could not find specified dynamic schedule: " + dynSchedId);
                errors.add(new EntityNotFoundError("schedule", dynSchedId));
                return successful;
            }
            // Counted before any delete, so the purge test compares against the original number of
            // links.
            Number num = (Number) s.createCriteria(GlamDynSchedObjHolder.class)
                    .add(Expression.eq("dynObjholderId.dynSchedId", dynSchedId))
                    .setProjection(Projections.count("dynObjholderId.dynSchedId")).uniqueResult();

            int cntDeleted = 0;
            boolean deleteLastSched = false;
            String userId = SecurityUtils.getUserId();

            if (ohs != null) {
                successful = new ArrayList();
                for (DynamicScheduleOh oh : ohs) {
                    GlamDynSchedObjHolder glamSchedOh = (GlamDynSchedObjHolder) s.createCriteria(GlamDynSchedObjHolder.class)
                            .add(Expression.conjunction()
                                    .add(Expression.eq("dynObjholderId.dynSchedId", dynSchedId))
                                    .add(Expression.eq("dynObjholderId.userId", oh.getOhId())))
                            .uniqueResult();

                    if (glamSchedOh == null) {
                        logger.warn("Object holder not found for this schedule.");
                        errors.add(new EntityNotFoundError("oh", oh.getOhId()));
                        continue;
                    }

                    s.delete(glamSchedOh);

                    GlamHisDynSchedOh history = DaoHistoryDynSchedOh.delete(glamSchedOh, userId);
                    s.save(history);

                    // Get the full name
                    oh.setOhFullName(glamSchedOh.getGlamObjHolder().getFullName());
                    successful.add(oh);
                    cntDeleted++;
                }
            }

            // Example: 3 links with 3 removed gives 3 <= 3, so purge deletes the schedule; 3 links
            // with 2 removed keeps it. A schedule with 0 links is deleted whenever purge is set,
            // since 0 <= 0.
            if (num != null
                    && num.intValue() <= cntDeleted
                    && purge) {
                s.delete(glamDynSched);

                GlamHisDynamicSchedule history = DaoHistoryDynamicSchedule.delete(glamDynSched, userId);
                s.save(history);
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return successful;

    }

    /**
     * Session wrapper for adding access points. An error rolls back the active transaction and
     * returns null.
     */
    public List<DynamicScheduleAp> addDynSchedAps(String dynSchedId, List<DynamicScheduleAp> aps, ServiceErrorList errors) {
        List<DynamicScheduleAp> successful = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            successful = addDynSchedAps(s, dynSchedId, aps, errors);

        } catch (HibernateException ex) {
            logger.error("Could not add access points to dynamic schedule..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return successful;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return successful;
    }

    /**
     * Access-point counterpart of addDynSchedOhs. Unknown access points and those with SHARED_BY
     * status are reported and skipped, and added entries get their description filled in. Adding
     * at least one clears the schedule's access-point tag and records an update history row.
     */
    public List<DynamicScheduleAp> addDynSchedAps(Session s, String dynSchedId, List<DynamicScheduleAp> aps, ServiceErrorList errors)
            throws HibernateException {
        List<DynamicScheduleAp> successful = null;
        try {
            s.beginTransaction();

            GlamDynamicSchedule glamDynSched = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                    .add(Expression.eq("dynScheduleId", dynSchedId))
                    .uniqueResult();

            if (glamDynSched == null) {
                logger.error("Could not find specified dynamic schedule: " + dynSchedId);
                errors.add(new EntityNotFoundError("schedule", dynSchedId));
                return successful;
            }

            String userId = SecurityUtils.getUserId();
            int cntAddedAp = 0;

            if (aps != null) {
                successful = new ArrayList();
                for (DynamicScheduleAp ap : aps) {

                    GlamAccessPoint glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                            .add(Expression.eq("accessPointId", ap.getApId()))
                            .uniqueResult();
                    if (glamAp == null) {
                        logger.warn("Could not find specified access point.");
                        errors.add(new EntityNotFoundError("ap", ap.getApId()));
                        continue;
                    }

                    // Compared directly, so a null share status passes this check.
                    if (glamAp.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                        logger.warn("Cannot create dynamic schedules on shared access points.");
                        errors.add(new InvalidOperationError("SFC_SHARED_LOCK", "Cannot create dynamic schedule on shared lock"));
                        continue;
                    }
                    
                    GlamDynSchedAccessPointPK pk = new GlamDynSchedAccessPointPK(dynSchedId, ap.getApId());
                    GlamDynSchedAccessPoint dynAp = new GlamDynSchedAccessPoint(pk);
                    dynAp.setLastChangedBy(userId);
                    s.saveOrUpdate(dynAp);

                    cntAddedAp++;
                    GlamHisDynSchedAp history = DaoHistoryDynSchedAp.add(dynAp, userId);
                    s.save(history);

                    ap.setApDescription(glamAp.getAccessPointDescription());
                    successful.add(ap);
                }
            }

            if (glamDynSched.getDynApTagId() != null
                    && cntAddedAp > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Schedule had access point tag...clearing this out.");
                }

                glamDynSched.setDynLastChangedBy(userId);
                glamDynSched.setDynApTagId(null);
                s.save(glamDynSched);

                GlamHisDynamicSchedule history = DaoHistoryDynamicSchedule.update(glamDynSched, userId);
                s.save(history);
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return successful;
    }

    /**
     * Session wrapper for removing access points. An error rolls back the active transaction and
     * returns null.
     */
    public List<DynamicScheduleAp> delDynSchedAps(String dynSchedId, List<DynamicScheduleAp> aps, boolean purge, ServiceErrorList errors) {

        List<DynamicScheduleAp> successful = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            successful = delDynSchedAps(s, dynSchedId, aps, purge, errors);
        } catch (HibernateException ex) {
            logger.error("Could not add delete access points from dynamic schedule..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return successful;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return successful;

    }

    /**
     * Access-point counterpart of delDynSchedOhs, with the same purge rule based on the link count
     * taken before the loop.
     */
    public List<DynamicScheduleAp> delDynSchedAps(Session s, String dynSchedId, List<DynamicScheduleAp> aps, boolean purge, ServiceErrorList errors)
            throws HibernateException {
        List<DynamicScheduleAp> successful = null;
        try {
            s.beginTransaction();

            GlamDynamicSchedule glamDynSched = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                    .add(Expression.eq("dynScheduleId", dynSchedId))
                    .uniqueResult();

            if (glamDynSched == null) {
                logger.error("Could not find specified dynamic schedule: " + dynSchedId);
                errors.add(new EntityNotFoundError("schedule", dynSchedId));
                return successful;
            }

            // Counted before the loop, as in delDynSchedOhs.
            Number num = (Number) s.createCriteria(GlamDynSchedAccessPoint.class)
                    .add(Expression.eq("dynAccessPointId.dynSchedId", dynSchedId))
                    .setProjection(Projections.count("dynAccessPointId.dynSchedId")).uniqueResult();

            String userId = SecurityUtils.getUserId();
            int cntAddedAp = 0;

            if (aps != null) {
                successful = new ArrayList();
                for (DynamicScheduleAp ap : aps) {

                    GlamDynSchedAccessPoint glamDynAp = (GlamDynSchedAccessPoint) s.createCriteria(GlamDynSchedAccessPoint.class)
                            .add(Expression.conjunction()
                                    .add(Expression.eq("dynAccessPointId.dynSchedId", dynSchedId))
                                    .add(Expression.eq("dynAccessPointId.accessPointId", ap.getApId())))
                            .uniqueResult();

                    if (glamDynAp == null) {
                        logger.warn("Could not find specified access point.");
                        errors.add(new EntityNotFoundError("ap", ap.getApId()));
                        continue;
                    }

                    s.delete(glamDynAp);

                    cntAddedAp++;
                    GlamHisDynSchedAp history = DaoHistoryDynSchedAp.delete(glamDynAp, userId);
                    s.save(history);

                    ap.setApDescription(glamDynAp.getGlamAccessPoint().getAccessPointDescription());
                    successful.add(ap);
                }
            }

            if (num != null
                    && num.intValue() <= cntAddedAp
                    && purge) {
                s.delete(glamDynSched);

                GlamHisDynamicSchedule history = DaoHistoryDynamicSchedule.delete(glamDynSched, userId);
                s.save(history);
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return successful;

    }

    /**
     * Session wrapper for edits. An error rolls back the active transaction and returns null.
     */
    public DynamicSchedule manageDynSchedule(DynamicSchedule dynSchedule, ServiceErrorList errors) {
        DynamicSchedule successful = null;

        Session s = null;
        try {
            s = sessionFactory.openSession();
            successful = manageDynSchedule(s, dynSchedule, errors);
        } catch (HibernateException ex) {
            logger.error("Could not edit dynamic schedule..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return successful;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return successful;
    }

    /**
     * Applies the request's access-point tag to the loaded schedule without saving it. Setting a
     * tag on a schedule that had none first bulk-deletes all its access-point links, so the tag
     * replaces the explicit list. Changing a tag only checks that the new one exists, and dropping
     * it clears the column. Returns null with an error for an unknown tag, and otherwise the
     * request.
     */
    private DynamicSchedule handleApTag(Session s, GlamDynamicSchedule glamDynSched, DynamicSchedule dynSchedule, ServiceErrorList errors)
            throws HibernateException {

        DynamicSchedule successful = null;

        if (dynSchedule.getApTagId() != null
                && glamDynSched.getDynApTagId() == null) {

            GlamTag glamTag = (GlamTag) s.createCriteria(GlamTag.class)
                    .add(Expression.eq("tagId", dynSchedule.getApTagId()))
                    .uniqueResult();
            if (glamTag == null) {
                logger.warn("Specified tag not found to be used against access points.");
                errors.add(new EntityNotFoundError("tag", dynSchedule.getApTagId().toString()));
                return successful;
            }

            // Runs at once in the database, so the links are gone before the schedule update is
            // flushed.
            Query q = s.createQuery("DELETE FROM GlamDynSchedAccessPoint WHERE dynAccessPointId.dynSchedId = :dynSchedId ");
            q.setString("dynSchedId", dynSchedule.getDynSchedId());
            q.executeUpdate();

            glamDynSched.setDynApTagId(dynSchedule.getApTagId());

        } else if (dynSchedule.getApTagId() != null
                && glamDynSched.getDynApTagId() != null) {

            GlamTag glamTag = (GlamTag) s.createCriteria(GlamTag.class)
                    .add(Expression.eq("tagId", dynSchedule.getApTagId()))
                    .uniqueResult();
            if (glamTag == null) {
                logger.warn("Specified tag not found to be used against access points.");
                errors.add(new EntityNotFoundError("tag", dynSchedule.getApTagId().toString()));
                return successful;
            }

            glamDynSched.setDynApTagId(dynSchedule.getApTagId());
        } else if (glamDynSched.getDynApTagId() != null
                && dynSchedule.getApTagId() == null) {

            if (logger.isDebugEnabled()) {
                logger.debug("Removing access point tag from this here schedule.");
            }

            glamDynSched.setDynApTagId(null);

        }

        successful = dynSchedule;
        return successful;

    }

    /**
     * Holder counterpart of handleApTag: a new holder tag on a schedule without one first
     * bulk-deletes all its holder links.
     */
    private DynamicSchedule handleOhTag(Session s, GlamDynamicSchedule glamDynSched, DynamicSchedule dynSchedule, ServiceErrorList errors)
            throws HibernateException {

        DynamicSchedule successful = null;
        if (dynSchedule.getOhTagId() != null
                && glamDynSched.getDynOhTagId() == null) {

            GlamTag glamTag = (GlamTag) s.createCriteria(GlamTag.class)
                    .add(Expression.eq("tagId", dynSchedule.getOhTagId()))
                    .uniqueResult();
            if (glamTag == null) {
                logger.warn("Specified tag not found to be used against object holder.");
                errors.add(new EntityNotFoundError("tag", dynSchedule.getOhTagId().toString()));
                return successful;
            }

            Query q = s.createQuery("DELETE FROM GlamDynSchedObjHolder WHERE dynObjholderId.dynSchedId = :dynSchedId ");
            q.setString("dynSchedId", dynSchedule.getDynSchedId());
            q.executeUpdate();

            glamDynSched.setDynOhTagId(dynSchedule.getOhTagId());
        } else if (dynSchedule.getOhTagId() != null
                && glamDynSched.getDynOhTagId() != null) {

            GlamTag glamTag = (GlamTag) s.createCriteria(GlamTag.class)
                    .add(Expression.eq("tagId", dynSchedule.getOhTagId()))
                    .uniqueResult();
            if (glamTag == null) {
                logger.warn("Specified tag not found to be used against object holder.");
                errors.add(new EntityNotFoundError("tag", dynSchedule.getOhTagId().toString()));
                return successful;
            }

            glamDynSched.setDynOhTagId(dynSchedule.getOhTagId());
        } else if (glamDynSched.getDynOhTagId() != null
                && dynSchedule.getOhTagId() == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Clearing out tags on this schedule.");

            }
            glamDynSched.setDynOhTagId(null);
        }

        successful = dynSchedule;
        return successful;
    }

    /**
     * Edits a schedule in one transaction. It validates the recurrence rule, applies tag changes,
     * copies the plain fields through ConverterDynamicSchedule, resolves the location, then saves
     * with an update history row. Any failure adds an error and returns null before the commit.
     * Returns the request, updated with the derived location and radius when a point is given.
     */
    public DynamicSchedule manageDynSchedule(Session s, DynamicSchedule dynSchedule, ServiceErrorList errors)
            throws HibernateException {

        DynamicSchedule successful = null;

        try {
            s.beginTransaction();

            // The request must carry an existing schedule id; an unknown id adds an error and
            // returns null.
            GlamDynamicSchedule glamDynSched = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                    .add(Expression.eq("dynScheduleId", dynSchedule.getDynSchedId()))
                    .uniqueResult();

            if (glamDynSched == null) {
                logger.error("Could not find specified dynamic schedule: " + dynSchedule.getDynSchedId());
                errors.add(new EntityNotFoundError("schedule", dynSchedule.getDynSchedId()));
                return successful;
            }

            if (dynSchedule.getDynRecursion() != null
                    && !dynSchedule.getDynRecursion().isEmpty()) {
                RecursiveDate d = new RecursiveDate();
                try {
                    d.validate(dynSchedule.getDynRecursion());

                } catch (RecursiveParseException ex) {
                    logger.error("Recursive string: " + dynSchedule.getDynRecursion() + " is NOT valid.");
                    ValidationError ve = new ValidationError();
                    ve.setFieldName("recursion");
                    errors.add(ve);
                    return successful;
                }
            }

            // The access-point tag is applied first, then the holder tag. Either may stop the edit
            // with an unknown-tag error before any field is copied.
            successful = handleApTag(s, glamDynSched, dynSchedule, errors);
            if (successful == null) {
                return successful;
            }

            successful = handleOhTag(s, glamDynSched, dynSchedule, errors);
            if (successful == null) {
                return successful;
            }

            // Copies the request's plain fields onto the loaded entity. The location handling
            // below runs afterwards, so it has the last word on point, location and radius.
            com.elranix.glam.converter.ConverterDynamicSchedule conv = new com.elranix.glam.converter.ConverterDynamicSchedule();
            conv.updateDBOIntance(dynSchedule, glamDynSched);

            // A known point sets the point id, the rounded radius and a copy of the point's
            // location on the schedule. An unknown point id is ignored and the old location stays.
            if (dynSchedule.getPointId() != null) {
                GlamPoint glamPoint = (GlamPoint) s.createCriteria(GlamPoint.class)
                        .add(Expression.eq("pointId", dynSchedule.getPointId()))
                        .uniqueResult();

                if (glamPoint != null) {
                    glamDynSched.setDynPointId(glamPoint.getPointId());
                    float radius = setDynScheduleRadius(dynSchedule, glamDynSched);
                    Coordinate coor = new Coordinate(glamPoint.getPointLocation().getX(), glamPoint.getPointLocation().getY());
                    glamDynSched.setDynTransactionLocation(new GeometryFactory().createPoint(coor));

                    dynSchedule.setRadius(new Double(radius));
                    dynSchedule.setLongitude(glamPoint.getPointLocation().getX());
                    dynSchedule.setLatitude(glamPoint.getPointLocation().getY());
                }

            } else if (glamDynSched.getDynPointId() != null
                    && dynSchedule.getPointId() == null
                    && dynSchedule.getLatitude() == null
                    && dynSchedule.getLongitude() == null) {

                // Reached when the schedule had a point and the request gives neither a point nor
                // coordinates. The point, location and radius are cleared, but only if the system
                // allows schedules without coordinates.
                SystemDetailDao daoSysDetails = new SystemDetailDao();
                GlamSystemDetails sysDetails = daoSysDetails.findFirstAndOnlyCreate(s);

                if (!sysDetails.isSysAllowNoCoordinates()) {

                    logger.error("Point wa defined, expecting coordinates when scheduling.");
                    ValidationError ve = new ValidationError();
                    ve.setFieldName("location");
                    ve.setIsRequired(true);
                    errors.add(ve);
                    return successful;
                }

                glamDynSched.setDynPointId(null);
                glamDynSched.setDynTransactionLocation(null);
                glamDynSched.setDynTransactionRadius(null);
            } else if (dynSchedule.getLatitude() != null
                    && dynSchedule.getLongitude() != null) {

                // Coordinates without a point replace the location and radius, and unlink any
                // previous point.
                Coordinate coor = new Coordinate(dynSchedule.getLongitude(), dynSchedule.getLatitude());
                glamDynSched.setDynTransactionLocation(new GeometryFactory().createPoint(coor));
                setDynScheduleRadius(dynSchedule, glamDynSched);

                if (glamDynSched.getDynPointId() != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Had a point...not anymore!");
                    }

                    glamDynSched.setDynPointId(null);
                }
            } else if (glamDynSched.getDynTransactionLocation() != null
                    && dynSchedule.getLatitude() == null
                    && dynSchedule.getLongitude() == null) {
                // This code does remove an already existing location. It also checks that the system settings allows remove
                SystemDetailDao daoSysDetails = new SystemDetailDao();
                GlamSystemDetails sysDetails = daoSysDetails.findFirstAndOnlyCreate(s);

                if (!sysDetails.isSysAllowNoCoordinates()) {

                    logger.error("Location was defined, expecting valid coordinates when scheduling.");
                    ValidationError ve = new ValidationError();
                    ve.setFieldName("location");
                    ve.setIsRequired(true);
                    errors.add(ve);
                    return successful;
                }
                glamDynSched.setDynTransactionLocation(null);
                glamDynSched.setDynTransactionRadius(null);
            }

            // The editor and the history row are recorded only after all checks have passed.
            String userId = SecurityUtils.getUserId();
            glamDynSched.setDynLastChangedBy(userId);
            s.update(glamDynSched);

            GlamHisDynamicSchedule history = DaoHistoryDynamicSchedule.update(glamDynSched, userId);
            s.save(history);

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return successful;
    }

    /**
     * Session wrapper for suspension changes. An error rolls back the active transaction and
     * returns null.
     */
    public List<DynamicSchedule> manageSuspension(List<DynamicSchedule> dynSchedules, boolean suspend, ServiceErrorList errors) {

        List<DynamicSchedule> successful = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            successful = manageSuspension(s, dynSchedules, suspend, errors);
        } catch (HibernateException ex) {
            logger.error("Could not suspend dynamic schedules..." + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            return successful;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return successful;

    }

    /**
     * Sets or clears the suspended flag on each listed schedule, writes a suspend or unsuspend
     * history row, and returns the schedules found. Unknown ids are reported and skipped.
     * Suspended schedules are excluded by the isSuspended test in every schedule lookup above. A
     * null list returns null.
     */
    public List<DynamicSchedule> manageSuspension(Session s, List<DynamicSchedule> dynSchedules, boolean suspend, ServiceErrorList errors) {

        List<DynamicSchedule> successful = null;

        try {
            s.beginTransaction();
            if (dynSchedules != null) {
                successful = new ArrayList();
                for (DynamicSchedule dynSched : dynSchedules) {

                    GlamDynamicSchedule glamDynSched = (GlamDynamicSchedule) s.createCriteria(GlamDynamicSchedule.class)
                            .add(Expression.eq("dynScheduleId", dynSched.getDynSchedId()))
                            .uniqueResult();
                    if (glamDynSched == null) {
                        logger.warn("Specified dynamic schedule not found");
                        errors.add(new EntityNotFoundError("schedule", dynSched.getDynSchedId()));
                        continue;
                    }

                    String userId = SecurityUtils.getUserId();
                    glamDynSched.setDynLastChangedBy(userId);
                    // Once this is true the schedule drops out of all lookups, while keeping its
                    // links and tags, until it is unsuspended.
                    glamDynSched.setIsSuspended(suspend);

                    s.save(glamDynSched);

                    GlamHisDynamicSchedule history = null;
                    if (suspend) {
                        history = DaoHistoryDynamicSchedule.suspend(glamDynSched, userId);
                    } else {
                        history = DaoHistoryDynamicSchedule.unsuspend(glamDynSched, userId);
                    }
                    s.save(history);
                    successful.add(dynSched);
                }
            }

            if (s.getTransaction() != null) {
                s.getTransaction().commit();
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return successful;

    }
}
