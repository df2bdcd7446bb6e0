/*
 * Decides whether an active dynamic schedule applies to a given object holder at a given access
 * point on a given date, and builds Hibernate criteria for searching and auto-completing those
 * schedules. The public filter builders turn request strings into criteria. The session-based
 * buildFilter resolves holder and access point searches into concrete ids and tag ids.
 * findDynamicSchedule relies on getSchedulesByObjholder to narrow candidates by holder, access
 * point, tags, time window and suspension in the database. It then checks each candidate's
 * commissioning rule and recurrence expression in memory, stopping at the first schedule that
 * qualifies.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDynSchedObjHolder;
import com.elranix.glam.dbo.GlamDynamicSchedule;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagAccessPoint;
import com.elranix.glam.dbo.GlamTagObjectHolder;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.utils.DistanceCalc;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.recursive.RecursiveDate;
import com.elranix.sog.recursive.exception.RecursiveParseException;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sessionFactory and and(...) come from Dao. Methods without a Session parameter open and close
 * their own session, while the overloads that take a Session leave its lifecycle to the caller.
 */
public class DaoDynamicSchedule extends Dao<GlamDynamicSchedule> {

    private static final Logger logger = LoggerFactory.getLogger(DaoDynamicSchedule.class);

    /**
     * Caps how many object holders or access points buildFilter loads per search. A broad pattern
     * such as "*" therefore contributes conditions for at most 20 rows.
     */
    private final static int MAX_OH_AP_RETURN_SIZE  = 20;

    /**
     * Builds an overlap test between a schedule's transaction window and the range [start, end],
     * plus an optional description pattern. Returns null when neither part applies.
     */
    public Criterion buildFilter(Integer start, Integer end, String description) {
        Criterion filter = null;

        // Both bounds are needed. A match is any of: the schedule starts inside the range, ends
        // inside it, or covers it entirely. For range 100..200, schedule 150..300 matches on
        // start, 50..250 matches by covering, and 10..90 matches none of the three. SQL BETWEEN is
        // inclusive, so touching bounds count.
        if (start != null && end != null) {
            Criterion tds  = Expression.between("dynTransactionStart", start, end);
            Criterion tde  = Expression.between("dynTransactionEnd", start, end);
            Criterion td   = Expression.or(tds, tde);
            Criterion tdss = Expression.le("dynTransactionStart", start);
            Criterion tdes = Expression.ge("dynTransactionEnd", end);
            Criterion tdands = Expression.and(tdss, tdes);

            // A schedule with either bound missing is treated as open-ended and always passes the
            // window test.
            Criterion nullStart = Expression.isNull("dynTransactionStart");
            Criterion nullEnd = Expression.isNull("dynTransactionEnd");
            Criterion tdNull = Expression.or(nullStart, nullEnd);

            Criterion f = Expression.disjunction().add(td).add(tdands).add(tdNull);

            filter = and(filter, f);
        }

        // description
        if (description != null && !description.isEmpty()) {
            // Turns user wildcards into SQL LIKE wildcards, so "Door*" becomes "Door%". Without a
            // '*', the LIKE acts as an exact match.
            description = description.replace('*', '%');

            filter = and(filter, Expression.like("dynScheduleDescription", description));
        }

        return filter;
    }

    /**
     * Turns a string of access point tag ids, parsed by FilterUtils.getIntegerIdRange, into an OR
     * of dynApTagId equalities. For example, ids 3 and 7 give dynApTagId = 3 OR dynApTagId = 7.
     */
    public Criterion buildFilterApTagIds(String apTagIds) {
        Criterion filter = null;

        if (apTagIds != null && !apTagIds.isEmpty()) {
            Integer[] tagIds = FilterUtils.getIntegerIdRange(apTagIds);

            // A null parse result leaves the filter null. An empty array also leaves it null,
            // because the disjunction is created lazily on the first id, so no tags means no
            // restriction rather than matching nothing.
            if (tagIds != null) {

                Disjunction filterApTags = null;
                for (Integer tagId : tagIds) {
                    if (filterApTags == null) {
                        filterApTags = Expression.disjunction();
                    }
                    filterApTags.add(Expression.eq("dynApTagId", tagId));
                }
                if (filterApTags != null) {
                    filter = filterApTags;
                }
            }
        }

        return filter;
    }

    /**
     * Same construction as buildFilterApTagIds, but against dynOhTagId. Null, empty or unparsable
     * input yields a null filter.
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
                if (filterApTags != null) {
                    filter = filterApTags;
                }
            }
        }

        return filter;
    }

    /**
     * An explicit holder id takes precedence: when ohId is given, the first and last name
     * arguments are ignored entirely.
     */
    public Criterion buildFilterObjholder(String ohId, String firstName, String lastName) {
        Criterion filter = null;
        Criterion exp;

        if (ohId != null && !ohId.isEmpty()) {

            exp = Expression.eq("usrId", ohId);
            filter = and(filter, exp);
        } else {

            // Both name patterns, when present, are ANDed. "Jo*" with "Sm*" matches holders whose
            // first name starts with Jo and whose last name starts with Sm.
            if (firstName != null && !firstName.isEmpty()) {
                firstName = firstName.replace("*", "%");
                exp = Expression.like("usrFirstname", firstName);
                filter = and(filter, exp);
            }

            if (lastName != null && !lastName.isEmpty()) {
                lastName = lastName.replace("*", "%");
                exp = Expression.like("usrLastname", lastName);
                filter = and(filter, exp);
            }
        }

        return filter;
    }

    /**
     * As with holders, an access point id overrides the description. The description is only used
     * as a '*'-wildcard LIKE when no id is supplied.
     */
    public Criterion buildFilterAccesspoint(String apId, String description) {
        Criterion filter = null;
        Criterion exp;

        if (apId != null && !apId.isEmpty()) {

            exp = Expression.eq("accessPointId", apId);
            filter = and(filter, exp);
        } else if (description != null && !description.isEmpty()) {
            description = description.replace("*", "%");
            exp = Expression.like("accessPointDescription", description);
            filter = and(filter, exp);
        }

        return filter;
    }

    /**
     * Result of the session-based buildFilter. The flag separates a search that matched no holders
     * or access points from one that produced criteria.
     */
    private static final class DynamicScheduleFilter {

        /**
         * Stays true on the early returns, where a holder or access point search found nothing and
         * Filter is left null. It becomes false only when buildFilter runs to completion.
         */
        public boolean IgnoreDynamicSchedule = true;
        public Criterion Filter;

    }

    /**
     * Resolves holder and access point search criteria into a schedule filter. The returned Filter
     * uses the aliases "ohs" and "aps", so the Criteria it is added to must alias objHolders and
     * accessPoints under those names, as getSchedulesByObjholder does. A null critOh or critAp
     * simply leaves that side unrestricted.
     */
    protected DynamicScheduleFilter buildFilter(Session s, Criterion critOh, Criterion critAp) throws HibernateException {
        DynamicScheduleFilter result = new DynamicScheduleFilter();
        Criterion critObjholderAndTags = null;
        Criterion critApAndTags = null;

        // Loads at most MAX_OH_AP_RETURN_SIZE holders matching the search. Their ids and tags
        // drive the schedule conditions below.
        if (critOh != null) {
            List<GlamObjholder> objHolders = s.createCriteria(GlamObjholder.class).add(critOh).setMaxResults(MAX_OH_AP_RETURN_SIZE).list();
            List<Integer> ohTagIds = new ArrayList<>();

            // No matching holders means no schedule can match on that side, so the result is
            // returned with IgnoreDynamicSchedule still true.
            if (objHolders == null || objHolders.isEmpty()) {
                return result;
            }

            Disjunction critSpecificObjholders = null;

            for (GlamObjholder objHolder : objHolders) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Object holder: " + objHolder.getFullName());
                }

                if (critSpecificObjholders == null) {
                    critSpecificObjholders = Expression.disjunction();
                }

                // One equality per holder found, ORed together. With holders u1 and u2, a schedule
                // qualifies if either is in its objHolders collection.
                critSpecificObjholders.add(Expression.eq("ohs.dynObjholderId.userId", objHolder.getUsrId()));

                if (objHolder.getGlamTagCollection() == null) {
                    continue;
                }

                // Collects each distinct tag id across all found holders. The contains check keeps
                // duplicates out when several holders share a tag.
                for (GlamTag objTag : objHolder.getGlamTagCollection()) {
                    if (!ohTagIds.contains(objTag.getTagId())) {
                        ohTagIds.add(objTag.getTagId());
                    }
                }
            }

            Disjunction disTagIds = null;
            for (Integer tagId : ohTagIds) {
                if (disTagIds == null) {
                    disTagIds = Expression.disjunction();
                }
                disTagIds.add(Expression.eq("dynOhTagId", tagId));
            }

            // Three alternatives: the schedule names one of the found holders, or it has no
            // holders but targets one of their tags, or it has no holders and no holder tag and so
            // applies to everyone.
            if (disTagIds != null) {
                // tag is specific and object holders are empty
                Criterion critTagAndEmpty = Expression.conjunction().add(Expression.isEmpty("objHolders")).add(disTagIds);
                Criterion critAllObjholders = Expression.conjunction().add(Expression.isEmpty("objHolders")).add(Expression.isNull("dynOhTagId"));
                // specific object holders, or tagged without object holders, or for all object holders
                critObjholderAndTags = Expression.disjunction().add(critSpecificObjholders).add(critTagAndEmpty).add(critAllObjholders);

            } else {

                // When the found holders carry no tags, only the specific-holder and
                // applies-to-everyone alternatives remain.
                if (critSpecificObjholders != null) {
                    // specific object holders, or for all object holders
                    Criterion critAllObjholders = Expression.conjunction().add(Expression.isEmpty("objHolders")).add(Expression.isNull("dynOhTagId"));
                    critObjholderAndTags = Expression.disjunction().add(critSpecificObjholders).add(critAllObjholders);
                }
            }
        }

        if (critAp != null) {

            // Mirrors the holder side for access points, again limited to MAX_OH_AP_RETURN_SIZE
            // rows.
            List<GlamAccessPoint> glamAccesspoints = s.createCriteria(GlamAccessPoint.class).add(critAp).setMaxResults(MAX_OH_AP_RETURN_SIZE).list();
            List<Integer> apTagIds = new ArrayList<>();

            if (glamAccesspoints == null || glamAccesspoints.isEmpty()) {
                return result;
            }

            Disjunction critSpecificAps = null;

            for (GlamAccessPoint ap : glamAccesspoints) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Access point: " + ap.getAccessPointDescription());
                }

                if (critSpecificAps == null) {
                    critSpecificAps = Expression.disjunction();
                }

                // The access point equality goes through the "aps" alias, which the consuming
                // Criteria has to define.
                critSpecificAps.add(Expression.eq("aps.dynAccessPointId.accessPointId", ap.getAccessPointId()));

                if (ap.getGlamTagCollection() == null) {
                    continue;
                }

                for (GlamTag objTag : ap.getGlamTagCollection()) {
                    if (!apTagIds.contains(objTag.getTagId())) {
                        apTagIds.add(objTag.getTagId());
                    }
                }
            }

            Disjunction disTagIds = null;
            for (Integer tagId : apTagIds) {
                if (disTagIds == null) {
                    disTagIds = Expression.disjunction();
                }
                disTagIds.add(Expression.eq("dynApTagId", tagId));
            }

            // Same three alternatives as for holders, using accessPoints and dynApTagId.
            if (disTagIds != null) {
                // tag is specific and access points are empty
                Criterion critTagAndEmpty = Expression.conjunction().add(Expression.isEmpty("accessPoints")).add(disTagIds);
                Criterion critAllAps = Expression.conjunction().add(Expression.isEmpty("accessPoints")).add(Expression.isNull("dynApTagId"));
                // specific access points, or tagged without access points, or for all access points
                critApAndTags = Expression.disjunction().add(critSpecificAps).add(critTagAndEmpty).add(critAllAps);
            } else {
                if (critSpecificAps != null) {
                    // specific access points, or for all access points
                    Criterion critAllAps = Expression.conjunction().add(Expression.isEmpty("accessPoints")).add(Expression.isNull("dynApTagId"));
                    critApAndTags = Expression.disjunction().add(critSpecificAps).add(critAllAps);
                }
            }
        }

        Criterion critCombined = null;

        // When both sides produced criteria, a schedule must satisfy both. Otherwise whichever
        // side exists is used alone, and with neither, Filter stays null.
        if (critApAndTags != null && critObjholderAndTags != null) {
            critCombined = Expression.and(critApAndTags, critObjholderAndTags);
        } else if (critObjholderAndTags != null) {
            critCombined = critObjholderAndTags;
        } else if (critApAndTags != null) {
            critCombined = critApAndTags;
        }

        // Reaching this point clears the ignore flag, even when both inputs were null and Filter
        // is therefore null.
        result.Filter = critCombined;
        result.IgnoreDynamicSchedule = false;

        return result;
    }

    /**
     * Owns its session and closes it in finally. A HibernateException is logged and an empty list
     * is returned instead of being thrown.
     */
    public List<GlamDynamicSchedule> getAutoCompleteDesc(String desc, String match, int limit) {
        Session s = null;
        List<GlamDynamicSchedule> autoDynSched = new ArrayList<>();

        try {
            s = sessionFactory.openSession();
            autoDynSched = getAutoCompleteDesc(s, desc, match, limit);
        } catch (HibernateException ex) {
            // The empty list initialised above is what the caller receives on failure.
            logger.error("getAutoCompleteDesc caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return autoDynSched;
    }

    /**
     * Builds a LIKE on the description from match: null or empty means "contains", "bw" means
     * begins-with, and "ew" means ends-with. For desc "Gate", these give "%Gate%", "Gate%" and
     * "%Gate". HibernateExceptions propagate to the caller.
     */
    public List<GlamDynamicSchedule> getAutoCompleteDesc(Session s, String desc, String match, int limit) {

        Criterion crit = null;

        // With an unknown match value, crit stays null and no description condition is added.
        if (match == null || match.isEmpty()) {
            crit = Expression.like("dynScheduleDescription", "%" + desc + "%");
        } else if ("bw".equals(match)) {
            crit = Expression.like("dynScheduleDescription", desc + "%");
        } else if ("ew".equals(match)) {
            crit = Expression.like("dynScheduleDescription", "%" + desc);
        }

        // Results are sorted by description in descending order, then cut to limit rows, so the
        // limit keeps the alphabetically last matches.
        Order order = Order.desc("dynScheduleDescription");

        if (logger.isDebugEnabled()) {
            logger.debug("Getting dynamic schedules...");
        }

        List<GlamDynamicSchedule> fixedLocks = new ArrayList<>();
        try {
            Criteria mainCrit = s.createCriteria(GlamDynamicSchedule.class);
            if (crit != null) {
                mainCrit.add(crit);
            }
            // A null crit is skipped here, so an unrecognised match value returns up to limit
            // schedules regardless of description.
            fixedLocks = mainCrit.setMaxResults(limit).addOrder(order).list();

            if (logger.isDebugEnabled()) {
                logger.debug("Number of dynamisc schedule auto complete: " + fixedLocks.size());
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return fixedLocks;
    }

    /**
     * This class is a comparator used to sort the distance between the access
     * point / transaction.
     */
    private class DistanceComparator implements Comparator<GlamDynamicSchedule> {

        /**
         * Reference position taken from the key: longitude from the point's X and latitude from
         * its Y.
         */
        double longitude;
        double latitude;

        /**
         * A key without a location falls back to 0,0, so distances are then measured from that
         * coordinate.
         */
        public DistanceComparator(GlamAccessObjectKey key) {
            // get the location.
            if (key.getKeyLocation() != null) {
                longitude = key.getKeyLocation().getX();
                latitude = key.getKeyLocation().getY();
            } else {
                longitude = 0;
                latitude = 0;
            }

        }

        /**
         * Uses the schedule's own transaction location when it has no linked point. It uses the
         * point's location only when that point requires a location, and otherwise returns null.
         */
        private Point getPoint(GlamDynamicSchedule sched) {

            Point p = null;

            if (sched.getGlamPoint() == null) {
                p = sched.getDynTransactionLocation();
            } else if (sched.getGlamPoint().isLocationRequired()) {
                p = sched.getGlamPoint().getPointLocation();
            }

            return p;
        }

        /**
         * Orders schedules by distance from the key's position, nearest first.
         */
        @Override
        public int compare(GlamDynamicSchedule t, GlamDynamicSchedule t1) {
            // get all the locations from the schedule.
            Point pt = getPoint(t);
            Point pt1 = getPoint(t1);

            // Schedules without a usable location sort before located ones. Two unlocated
            // schedules compare as equal.
            if ((pt == null) && (pt1 != null)) {
                return -1;
            }

            if ((pt != null) && (pt1 == null)) {
                return 1;
            }

            if ((pt == null) && (pt1 == null)) {
                return 0;
            }

            // calculate distance.
            double tDist = DistanceCalc.CalcHaversine(latitude, pt.getY(), longitude, pt.getX());
            double t1Dist = DistanceCalc.CalcHaversine(latitude, pt1.getY(), longitude, pt1.getX());

            if (logger.isDebugEnabled()) {
                logger.debug("Distance A ( " + t.getDynScheduleDescription() + "): " + tDist + " B (" + t1.getDynScheduleDescription() + "): " + t1Dist);
            }

            // Distances come from DistanceCalc.CalcHaversine with the key and schedule
            // coordinates. If A is 2 and B is 5 in the same unit, compare returns -1 and A sorts
            // first. Exactly equal distances return 0.
            if (tDist == t1Dist) {
                return 0;
            } else {
                return (tDist > t1Dist) ? 1 : -1;
            }
        }

    }

    /**
     * Get the transaction schedule(s) that belongs to this object holder.
     *
     * @param s Objectholder's Hibernate session.
     * @param objHolder Object holder to bind to
     * @param glamAp Access point to have transaction mapped to.
     * @param date Date the schedule must be active on
     * @return Array of transaction schedules
     */
    private GlamDynamicSchedule[] getSchedulesByObjholder(Session s, GlamObjholder objHolder, GlamAccessPoint glamAp, Date date)
            throws HibernateException {

        // Stays null unless the id query below finds at least one schedule, which makes the method
        // return null.
        List<GlamDynamicSchedule> transactions = null;

        // The holder matches when the schedule lists this user through the "ohs" alias, or when
        // the schedule has no holders at all and so applies to any holder.
        Criterion cTransSched = Expression.eq("ohs.dynObjholderId.userId", objHolder.getUsrId());
        Criterion cDynAllObjHolders = Expression.isEmpty("objHolders");
        Criterion criObjHolder = Expression.disjunction().add(cTransSched).add(cDynAllObjHolders);


        // Likewise for the access point: either this access point is listed through "aps", or the
        // schedule lists no access points.
        Criterion critApId = Expression.eq("aps.dynAccessPointId.accessPointId", glamAp.getAccessPointId());
        Criterion critAnyAp = Expression.isEmpty("accessPoints");
        Criterion critAp = Expression.disjunction().add(critApId).add(critAnyAp);

        // get all tags for object holder.
        List<GlamTagObjectHolder> objHolderTags = null;

        // Reads the holder's tag links so that schedules restricted to a holder tag can be matched
        // against them.
        Criteria critLockTags = s.createCriteria(GlamTagObjectHolder.class).add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId()));
        objHolderTags = critLockTags.list();
        Disjunction allOhTags = null;

        if ((objHolderTags != null) && (!objHolderTags.isEmpty())) {

            if (logger.isDebugEnabled()) {
                logger.debug("Object holder tags:");
            }

            allOhTags = Expression.disjunction();

            for (GlamTagObjectHolder objHolderTag : objHolderTags) {

                if (logger.isDebugEnabled()) {
                    logger.debug("{}", objHolderTag.getTagObjectHolderId().getTagId());
                }

                // Each holder tag adds one alternative for dynOhTagId.
                allOhTags.add(Expression.eq("dynOhTagId", objHolderTag.getTagObjectHolderId().getTagId()));
            }
        }

        // get all tags for access point.
        List<GlamTagAccessPoint> apTags = null;
        // Same lookup for the access point's tags, used against dynApTagId.
        Criteria critApTags = s.createCriteria(GlamTagAccessPoint.class).add(Expression.eq("tagAccessPointId.accessPointId", glamAp.getAccessPointId()));
        apTags = critApTags.list();

        Disjunction allApTags = null;

        if ((apTags != null) && (!apTags.isEmpty())) {

            if (logger.isDebugEnabled()) {
                logger.debug("Access point tags:");
            }

            allApTags = Expression.disjunction();

            for (GlamTagAccessPoint apTag : apTags) {

                if (logger.isDebugEnabled()) {
                    logger.debug("{}", apTag.getTagAccessPointId().getTagId());
                }

                allApTags.add(Expression.eq("dynApTagId", apTag.getTagAccessPointId().getTagId()));
            }
        }

        // transaction filter start - end
        long intDate = date.getTime() / 1000L;
        // The date is converted to whole seconds since the epoch and cast to int for comparison
        // with the stored window. For example, 1,700,000,000,000 ms becomes 1,700,000,000.
        Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
        Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
        Criterion td = Expression.and(tds, tde);

        // null filter
        Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));

        // A schedule is time-valid when the date lies within [start, end] inclusive, or when
        // either bound is null.
        td = Expression.disjunction().add(td).add(nullableTime);

        // add not suspended
        Criterion critLockDown = Expression.eq("isSuspended", false);
        // Suspended schedules are excluded no matter what their window is.
        td = Expression.conjunction().add(td).add(critLockDown);

        List<GlamTransactionSchedule> allActiveTrans = null;
        // Sorted newest change first. This ordering applies only to this id query.
        Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class).addOrder(Order.desc("lastChangedOn")).add(td);

        // A schedule qualifies on tags when its holder tag is one of the holder's tags or is null.
        // When the holder has no tags, only schedules without a holder tag remain. The access
        // point tag block below follows the same rule.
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

        // Left joins keep schedules with empty objHolders or accessPoints in the result, so the
        // isEmpty alternatives above can still match.
        critKeySched = critKeySched.createAlias("objHolders", "ohs", CriteriaSpecification.LEFT_JOIN);

        critKeySched = critKeySched.createAlias("accessPoints", "aps", CriteriaSpecification.LEFT_JOIN).add(criObjHolder).add(critAp);
        // The joins repeat a schedule once per linked holder and access point, so only distinct
        // ids are projected.
        critKeySched.setProjection(Projections.distinct(Projections.id()));

        List<String> lockIds = critKeySched.list();

        // A second query loads the full entities for the collected ids, because the projection
        // above returns ids rather than objects.
        if (lockIds.size() > 0) {
            Criteria crit = s.createCriteria(GlamDynamicSchedule.class);
            Disjunction filterDynIds = Expression.disjunction();
            for (String id : lockIds) {
                filterDynIds.add(Expression.eq("dynScheduleId", id));
            }

            transactions = crit.add(filterDynIds).list();
        }

        // A null return signals that no schedule matched.
        if ((transactions == null) || (transactions.size() < 0)) {
            return null;
        }

        // Converted to an array for the caller, which iterates over it in order.
        GlamDynamicSchedule[] allSchedules = transactions.toArray(new GlamDynamicSchedule[transactions.size()]);

        if (logger.isDebugEnabled()) {

            for (int i = 0; i < allSchedules.length; i++) {
                GlamDynamicSchedule trans = allSchedules[i];
                logger.debug(i + ") Changed on : " + trans.getLastChangedOn() + " id: " + trans.getDynScheduleId() + trans.getDynScheduleDescription());
            }
        }

        return allSchedules;
    }

    /**
     * Get the transaction schedule that belongs to this object holder.
     *
     * @param s Objectholder's Hibernate session.
     * @param objHolder Object holder to bind to
     * @param apId Access point ID to have transaction mapped to.
     * @param date Date the schedule must be active on
     * @return The matching dynamic schedule, or null
     */
    private GlamDynamicSchedule getSchedulesByAp(Session s, GlamObjholder objHolder, String apId, Date date)
            throws HibernateException {
        // Finds active, unsuspended schedules linked to the access point apId, newest change
        // first. Returns the first one usable by this holder, or null.
        if (apId == null) {
            return null;
        }

        GlamDynamicSchedule result = null;
        List<GlamDynamicSchedule> transactions = new ArrayList<>();

        // The path is relative to the accessPoints sub-criteria created below, not to the schedule
        // itself.
        Criterion cTransSched = Expression.eq("dynAccessPointId.accessPointId", apId);

        // transaction filter start - end
        long intDate = date.getTime() / 1000L;
        Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
        Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
        Criterion td = Expression.and(tds, tde);

        // null filter
        Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));

        td = Expression.disjunction().add(td).add(nullableTime);
        // add not suspended
        Criterion critLockDown = Expression.eq("isSuspended", false);
        td = Expression.conjunction().add(td).add(critLockDown);

        List<GlamTransactionSchedule> allActiveTrans = null;
        Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                .addOrder(Order.desc("lastChangedOn")).add(td);
        // createCriteria on the association makes an inner join, so only schedules actually linked
        // to apId are returned.
        critKeySched = critKeySched.createCriteria("accessPoints").add(cTransSched);

        transactions = critKeySched.list();

        if (transactions.size() < 0) {
            return null;
        }

        // The first schedule that passes both checks wins, so the newest qualifying change takes
        // precedence.
        for (GlamDynamicSchedule singleSched : transactions) {

            // check if this schedule has object holders assigned
            Criteria checkOtherHolders = s.createCriteria(GlamDynSchedObjHolder.class).add(Expression.eq("dynObjholderId.dynSchedId", singleSched.getDynScheduleId()))
                    .setProjection(Projections.count("dynObjholderId.dynSchedId"));

            // Counts the holder links stored for this schedule.
            Number cnt = (Number) checkOtherHolders.uniqueResult();

            // Any schedule with one or more holder links is skipped, without checking whether this
            // holder is among them.
            if (cnt != null && cnt.intValue() > 0) {
                // we now that there are other object holders and not this one :(
                if (logger.isDebugEnabled()) {
                    logger.debug("This dynamic schedule has other object holders..." + cnt.intValue());
                }

                continue;
            }

            // With no holder tag, the schedule applies to every holder and is taken immediately.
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

                // Looks for a link between the schedule's holder tag and this user. uniqueResult
                // raises a HibernateException if more than one row matches.
                GlamTagObjectHolder tagObjHolder = (GlamTagObjectHolder) s.createCriteria(GlamTagObjectHolder.class).add(
                        Expression.conjunction().add(Expression.eq("tagObjectHolderId.tagId", singleSched.getDynOhTagId())).add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId()))).uniqueResult();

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
     * Get the transaction that belongs to the access point tags that the object
     * holder is allowed to use.
     *
     * @param s Session to use to get the transaction
     * @param objHolder Object holder to use to get the transactions for.
     * @param apId Access point that is involved in the transaction.
     * @param date Date the schedule must be active on
     * @return GlamDynamicSchedule mapped to the access point
     */
    private GlamDynamicSchedule getSchedulesByApTag(Session s, GlamObjholder objHolder, String apId, Date date)
            throws HibernateException {

        // Starts from the tags on access point apId and finds active, unsuspended schedules aimed
        // at any of those tags. It then applies the same holder tag check as getSchedulesByAp.
        if (apId == null) {
            return null;
        }

        GlamDynamicSchedule result = null;
        List<GlamTagAccessPoint> lockTags = null;
        Criteria critLockTags = s.createCriteria(GlamTagAccessPoint.class).add(Expression.eq("tagAccessPointId.accessPointId", apId));
        lockTags = critLockTags.list();

        // An untagged access point cannot match any tag-based schedule, so null is returned before
        // querying schedules.
        if ((lockTags == null) || (lockTags.isEmpty())) {
            return result;
        }

        List<GlamDynamicSchedule> transactions = new ArrayList<>();
        Disjunction orTags = Expression.disjunction();


        // One dynApTagId alternative per tag on the access point.
        for (GlamTagAccessPoint lockTag : lockTags) {
            orTags.add(Expression.eq("dynApTagId", lockTag.getTagAccessPointId().getTagId()));
        }

        long intDate = date.getTime() / 1000L;
        Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
        Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
        Criterion td = Expression.and(tds, tde);

        // null filter
        Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));

        td = Expression.disjunction().add(td).add(nullableTime);
        // add not suspended
        Criterion critLockDown = Expression.eq("isSuspended", false);
        // Time window, suspension and access point tag conditions are ANDed into a single
        // restriction.
        td = Expression.conjunction().add(td).add(critLockDown).add(orTags);

        List<GlamTransactionSchedule> allActiveTrans = null;
        Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                .addOrder(Order.desc("lastChangedOn")).add(td);

        transactions = critKeySched.list();

        if (transactions.size() < 0) {
            return null;
        }

        // As in getSchedulesByAp, the newest schedule passing the holder tag check is returned.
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

                GlamTagObjectHolder tagObjHolder = (GlamTagObjectHolder) s.createCriteria(GlamTagObjectHolder.class).add(
                        Expression.conjunction().add(Expression.eq("tagObjectHolderId.tagId", singleSched.getDynOhTagId())).add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId()))).uniqueResult();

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
     * Get the transaction that beloings to the object holder tags that the
     * access point is to be used by.
     *
     * @param s Session to use to get the transaction
     * @param objHolder Object holder to use to get the transactions for.
     * @param apId Access point that is involved in the transaction.
     * @param date Date the schedule must be active on
     * @return GlamDynamicSchedule mapped to the object holder tags
     */
    private GlamDynamicSchedule getSchedulesByOhTag(Session s, GlamObjholder objHolder, String apId, Date date)
            throws HibernateException {

        // Starts from the holder's tags and finds active, unsuspended schedules aimed at any of
        // them. It then checks each schedule's access point tag.
        if (apId == null) {
            return null;
        }

        GlamDynamicSchedule result = null;
        List<GlamTagObjectHolder> ohTags = null;
        Criteria critLockTags = s.createCriteria(GlamTagObjectHolder.class).add(Expression.eq("tagObjectHolderId.usrId", objHolder.getUsrId()));
        ohTags = critLockTags.list();

        // A holder without tags yields null before any schedule query runs.
        if ((ohTags == null) || (ohTags.isEmpty())) {
            return result;
        }

        List<GlamDynamicSchedule> transactions = new ArrayList<>();
        Disjunction orTags = Expression.disjunction();

        // One dynOhTagId alternative per tag the holder carries.
        for (GlamTagObjectHolder ohTag : ohTags) {
            orTags.add(Expression.eq("dynOhTagId", ohTag.getTagObjectHolderId().getTagId()));
        }

        long intDate = date.getTime() / 1000L;
        Criterion tds = Expression.le("dynTransactionStart", (int) intDate);
        Criterion tde = Expression.ge("dynTransactionEnd", (int) intDate);
        Criterion td = Expression.and(tds, tde);

        // null filter
        Criterion nullableTime = Expression.disjunction().add(Expression.isNull("dynTransactionStart")).add(Expression.isNull("dynTransactionEnd"));

        td = Expression.disjunction().add(td).add(nullableTime);
        // add not suspended
        Criterion critLockDown = Expression.eq("isSuspended", false);
        td = Expression.conjunction().add(td).add(critLockDown).add(orTags);

        List<GlamTransactionSchedule> allActiveTrans = null;
        Criteria critKeySched = s.createCriteria(GlamDynamicSchedule.class)
                .addOrder(Order.desc("lastChangedOn")).add(td);

        transactions = critKeySched.list();

        if (transactions.size() < 0) {
            return null;
        }

        for (GlamDynamicSchedule singleSched : transactions) {

            // A schedule without an access point tag applies at any access point and is taken
            // immediately.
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

                // Queries GlamTagAccessPoint for a row matching the schedule's access point tag
                // and the key fields shown. A non-null single result qualifies the schedule, and
                // uniqueResult raises a HibernateException on multiple matches.
                GlamTagAccessPoint tagAccessPoint = (GlamTagAccessPoint) s.createCriteria(GlamTagAccessPoint.class).add(
                        Expression.conjunction().add(Expression.eq("tagAccessPointId.tagId", singleSched.getDynApTagId())).add(
                                Expression.eq("tagAccessPointId.usrId", objHolder.getUsrId()))).uniqueResult();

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

        return result;
    }

    /**
     * Session-owning wrapper: it returns false on a HibernateException instead of propagating it.
     */
    public boolean findDynamicSchedule(GlamAccessPoint glamAp, GlamObjholder ohHolder, Date date) {
        boolean result = false;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = findDynamicSchedule(s, glamAp, ohHolder, date);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve key dynamic schedules..." + ex);

            // Rolls back only a transaction that is still active.
            if (s != null) {
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }

            }

            // Returns false here, after the finally block has cleared and closed the session.
            return result;
        } finally {
            if (s != null) {
                // Clearing before close detaches every entity the session loaded.
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Find whether an active dynamic schedule applies to the object holder on
     * the access point.
     */
    public boolean findDynamicSchedule(Session s, GlamAccessPoint glamAp, GlamObjholder ohHolder, Date date)
            throws HibernateException {

        boolean result = false;
        // okay, so to find the transactions...
        // check the object holder first
        // check it's tags
        // check the access point
        // check it's tags.
        // so the ideal is that the object
        // holder has the right tag.
        // he's flagged to use the tag of the
        // lock.
        // or that the access point is flagged
        // for use with the tag the object
        // holder has.
        if (glamAp == null) {
            // A missing access point or holder yields false before any query runs.
            return result;
        }

        if (ohHolder == null) {
            return result;
        }

        try {

            // Access points whose share status is SHARED_BY never get a dynamic schedule.
            if ((glamAp.getAccessPointShareStatus() != null) && (glamAp.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY)) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Dynamic schedules cannot operate on shared locks...nice try though!");
                }

                return result;
            }

            GlamDynamicSchedule[] holderSchedules = null;
            // The holder, access point, tags, time window and suspension are already filtered in
            // the database. The loop below applies the remaining rules in memory.
            holderSchedules = getSchedulesByObjholder(s, ohHolder, glamAp, date);

            if (holderSchedules != null) {
                // check the recursive
                RecursiveDate recurring = new RecursiveDate();
                // The requested date is used for every recurrence check, as well as for the
                // start/end window in the query.
                Calendar calendarNow = Calendar.getInstance();
                // The requested date is converted into a Calendar for RecursiveDate.isValid.
                calendarNow.setTime(date);

                for (GlamDynamicSchedule dynSchedule : holderSchedules) {

                    // no commissioning through a dynamic schedule on discovered locks
                    if (glamAp.getAccessPointComStatus() == Lock.eLockCommissionState.DISCOVERED) {
                        // On an access point in the DISCOVERED state, a schedule whose operation
                        // is ACCESS_COMMISSION is skipped, and the next candidate is tried.
                        if (dynSchedule.getDynScheduleOperation() == IShareLockEnums.eDynamicScheduleOperation.ACCESS_COMMISSION) {
                            logger.info("Will not allow commissioning on discovered locks.");
                            continue;
                        }
                    }

                    // A schedule with a start or end bound already passed the window test in the
                    // query, so it is accepted without consulting any recurrence.
                    if ((dynSchedule.getDynTransactionStart() != null) || (dynSchedule.getDynTransactionEnd() != null)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Using: " + dynSchedule.getDynScheduleId() + " - " + dynSchedule.getDynScheduleDescription());
                        }

                        result = true;
                        break;
                    }

                    // Open-ended schedules with no recurrence expression are valid at any time.
                    if (dynSchedule.getDynDateRecursion() == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Using: " + dynSchedule.getDynScheduleId() + " - " + dynSchedule.getDynScheduleDescription());
                        }

                        result = true;
                        break;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("We have a recursive schedule here...evaluting: " + dynSchedule.getDynDateRecursion());
                    }

                    try {
                        // Only schedules with no start, no end and a recurrence string get here,
                        // and the date is checked against that expression.
                        boolean valid = recurring.isValid(dynSchedule.getDynDateRecursion(), calendarNow);

                        if (valid) {
                            result = true;
                            break;
                        }
                    } catch (RecursiveParseException ex) {
                        // An unparsable recurrence disqualifies only this schedule, and the loop
                        // moves on to the next one.
                        logger.warn("Could not parse recusive schedule. " + ex);
                    }
                }
            }
        } catch (HibernateException ex) {
            // HibernateExceptions are rethrown unchanged so the caller's session handling applies.
            throw ex;
        }

        return result;
    }
}
