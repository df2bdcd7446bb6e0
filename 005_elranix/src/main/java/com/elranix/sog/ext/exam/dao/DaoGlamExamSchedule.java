/*
 * Reads and maintains exam schedule records, each linking an exam center (keyed by point id) to a
 * timetable subject (keyed by table id), along with their history rows and access point locks. The
 * filter builders turn id-range strings and '*' wildcard text into Hibernate criteria, which
 * getAll and getExamScheduleLocks apply to ExamSchedule queries. Each public operation comes in
 * two forms: one opens its own session and transaction, delegates, commits, and on
 * HibernateException rolls back and returns an empty or null result; the other takes a caller's
 * Session so several steps can share one transaction. Linking by ids or by parsed scan codes goes
 * through assignSubjectToCenter, which reuses the existing schedule for a center/subject pair or
 * creates one plus its history row. Unlinking writes a deleted history row before removing the
 * schedule.
 */
package com.elranix.sog.ext.exam.dao;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.exam.CenterSubject;
import com.elranix.sog.exam.ExamScheduleLock;
import com.elranix.sog.exam.SubjectCenterLink;
import com.elranix.sog.exam.dbo.ExamCenter;
import com.elranix.sog.exam.dbo.ExamSchedule;
import com.elranix.sog.exam.dbo.ExamTimetable;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLock;
import com.elranix.sog.exam.dbo.GlamHisExtExamSchedule;
import com.elranix.sog.ext.exam.converter.ConverterExamSchedule;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.ext.exam.service.temp.Scancode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Data access for ExamSchedule entities; sessionFactory and the and helper used to chain criteria
 * come from the DaoNumericId base.
 */
public class DaoGlamExamSchedule extends DaoNumericId<ExamSchedule> {

    private static final Logger logger = Logger.getLogger(DaoGlamExamSchedule.class);
    /**
     * Maps the sort keys callers may pass to criteria property paths. The paths rely on the
     * "point" and "center" aliases that getAll always creates, and several keys deliberately share
     * one path.
     */
    private static final Map<String, String> ORDER_MAP;

    static {
        Map<String, String > temp = new HashMap<String, String>();
        temp.put("description", "point.pointDesc");
        temp.put("name", "point.pointDesc");
        temp.put("center", "point.pointDesc");
        temp.put("abbreviation", "center.centerAbbreviation");
        temp.put("abb", "center.centerAbbreviation");
        // Wrapped as unmodifiable so the shared static lookup cannot be altered after class
        // initialisation.
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * Builds the center part of a schedule filter; each non-empty argument adds one constraint,
     * and null comes back when all three are null or empty. The name and abbreviation constraints
     * use the "point" and "center" aliases, so the result only works inside getAll's criteria.
     */
    public Criterion filterCenter(String pointId, String centerName, String centerAbbreviation) {

        Criterion crit = null;

        if (pointId != null && !pointId.isEmpty()) {
            // The range string is expanded by FilterUtils; the resulting ids are OR-ed, so a
            // schedule matches if its center point id equals any of them.
            String[] ids = FilterUtils.getStringIdRange(pointId);
            Disjunction dis = null;
            for (String id : ids) {
                if (dis == null) {
                    dis = Expression.disjunction();
                }
                dis.add(Expression.eq("centerPointId", id));
            }
            // An expansion yielding no ids leaves dis null, and then no point constraint is added
            // at all.
            if (dis != null) {
                crit = and(crit, dis);
            }
        }

        if (centerName != null && !centerName.isEmpty()) {
            // '*' is the user-facing wildcard and becomes the SQL LIKE wildcard, e.g. "North*"
            // turns into "North%".
            centerName = centerName.replace('*', '%');
            crit = and(crit, Expression.like("point.pointDesc", centerName));
        }
        if (centerAbbreviation != null && !centerAbbreviation.isEmpty()) {
            centerAbbreviation = centerAbbreviation.replace('*', '%');
            crit = and(crit, Expression.like("center.centerAbbreviation", centerAbbreviation));
        }
        return crit;
    }

    /**
     * Builds the subject part of a schedule filter; any non-empty argument adds an AND-ed
     * constraint. Name and abbreviation refer to the "timetable" alias, which getAll creates only
     * when this criterion is passed in.
     */
    public Criterion filterSubject(String tableId, String subjectName, String subjectAbbreviation) {

        Criterion crit = null;

        if (tableId != null && !tableId.isEmpty()) {
            String[] ids = FilterUtils.getStringIdRange(tableId);
            Disjunction dis = null;
            for (String id : ids) {
                if (dis == null) {
                    dis = Expression.disjunction();
                }
                // Ids are matched against the foreign key column on the schedule itself, so this
                // branch needs no join.
                dis.add(Expression.eq("timetableTableId", id));
            }
            if (dis != null) {
                crit = and(crit, dis);
            }
        }

        if (subjectName != null && !subjectName.isEmpty()) {
            subjectName = subjectName.replace('*', '%');
            crit = and(crit, Expression.like("timetable.tableSubject", subjectName));
        }
        if (subjectAbbreviation != null && !subjectAbbreviation.isEmpty()) {
            subjectAbbreviation = subjectAbbreviation.replace('*', '%');
            crit = and(crit, Expression.like("timetable.tableAbbreviation", subjectAbbreviation));
        }
        return crit;
    }

    /**
     * Translates status keywords into schedule states; each token from the range string is
     * lower-cased, so "SET" and "set" behave alike. The keyword "error" covers three states
     * (INVALID_AP, INVALID_OH, DELETED), while "set" and "created" map to one state each. Tokens
     * outside these three keywords add nothing to the disjunction.
     */
    public Criterion filterSchedule(String status) {

        Criterion crit = null;

        if (status != null && !status.isEmpty()) {
            String[] ids = FilterUtils.getStringIdRange(status);
            Disjunction dis = null;
            for (String id : ids) {
                if (dis == null) {
                    dis = Expression.disjunction();
                }
                if ("error".equals(id.toLowerCase())) {
                    dis.add(Expression.eq("schedStatus", CenterSubject.eExamScheduleState.INVALID_AP));
                    dis.add(Expression.eq("schedStatus", CenterSubject.eExamScheduleState.INVALID_OH));
                    dis.add(Expression.eq("schedStatus", CenterSubject.eExamScheduleState.DELETED));
                } else if ("set".equals(id.toLowerCase())) {
                    dis.add(Expression.eq("schedStatus", CenterSubject.eExamScheduleState.READY));
                } else if ("created".equals(id.toLowerCase())) {
                    dis.add(Expression.eq("schedStatus", CenterSubject.eExamScheduleState.CREATED));
                }
            }
            if (dis != null) {
                crit = and(crit, dis);
            }
        }
        return crit;
    }

    /**
     * Standalone form of the paged schedule listing. On a HibernateException the transaction is
     * rolled back if still active, and an empty result is returned.
     */
    public CenterResult<CenterSubject> getAll(int limit, int offset, String order, Criterion critCenter, Criterion critTimetable, Criterion critSched) {

        CenterResult<CenterSubject> result = new CenterResult<CenterSubject>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = getAll(s, limit, offset, order, critCenter, critTimetable, critSched);
            s.getTransaction().commit();
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add new examination center. " + ex);
        }
        finally {
            if (s != null) {
                // The session is cleared before closing so loaded entities are detached from it;
                // the finally block runs for both success and failure.
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Runs two queries on one Criteria: first a distinct-id count for the total, then the same
     * filtered query as entities for one page. Each page row is converted to a CenterSubject. If
     * the count comes back null, the list stays empty and the count keeps its default.
     */
    public CenterResult<CenterSubject> getAll(Session s, int limit, int offset, String order, Criterion critCenter, Criterion critTimetable, Criterion critSched) {
        CenterResult<CenterSubject> result = new CenterResult<CenterSubject>();
        Criteria crit = s.createCriteria(ExamSchedule.class);
        // Schedule-status constraints refer to the root entity's properties, so they can be added
        // before any alias exists.
        if (critSched != null) {
            crit = crit.add(critSched);
        }
        // Left joins keep schedules whose center or point is missing; both aliases are always
        // created because the sort paths in ORDER_MAP need them.
        crit = crit.createAlias("examCenter", "center", CriteriaSpecification.LEFT_JOIN);
        crit = crit.createAlias("center.glamPoint", "point", CriteriaSpecification.LEFT_JOIN);
        if (critCenter != null) {
            crit = crit.add(critCenter);
        }
        if (critTimetable != null) {
            // The timetable join is created only when a subject filter is present, because only
            // that filter refers to the "timetable" alias.
            crit = crit.createAlias("examTimetable", "timetable", CriteriaSpecification.LEFT_JOIN);
            crit = crit.add(critTimetable);
        }
        // Counts distinct ids so that rows duplicated by the joins are not counted twice.
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            // Clearing the projection turns the same criteria back into an entity query.
            // DISTINCT_ROOT_ENTITY collapses join duplicates into one ExamSchedule each.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            // An unknown or null sort key falls back to the "name" entry, i.e. ascending by point
            // description.
            String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : ORDER_MAP.get("name");
            List<ExamSchedule> glamExamSchedules = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
            ConverterExamSchedule conv = new ConverterExamSchedule();
            for (ExamSchedule glamExamSched : glamExamSchedules) {
                result.getList().add(conv.toCenterSubject(glamExamSched));
            }
        }
        return result;
    }

    /**
     * Standalone form of linking by ids. It returns null when a HibernateException rolls the
     * transaction back; otherwise it returns the list as trimmed by the session form.
     */
    public List<CenterSubject> assignSubToCenter(List<CenterSubject> centersubjects,ServiceErrorList errors){
        Session s = null;
        List<CenterSubject> center = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            center = assignSubToCenter(s, centersubjects, errors);
            s.getTransaction().commit();
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not link center and subject. " + ex);
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return center;
    }

    /**
     * Finds or creates the schedule for one center/subject pair and returns its id. An existing
     * link only has its comment updated, and only when a non-null comment differs; a null comment
     * leaves the stored one untouched. A new link is saved, its generated id is written back onto
     * the entity, and a history row is stored whose id is then saved on the schedule.
     */
    protected int assignSubjectToCenter(Session s, ExamTimetable glamTimeTable, ExamCenter glamCenter, String comment, String userId, ServiceErrorList errors) {
            int examSchedId = -1; //Find the already set ID here
            Conjunction con = Expression.conjunction();
            con.add(Expression.eq("centerPointId", glamCenter.getPointId()));
            con.add(Expression.eq("timetableTableId", glamTimeTable.getTableId()));
            List<ExamSchedule> glamExamSched = s.createCriteria(ExamSchedule.class).add(con).list();
            if (glamExamSched != null && !glamExamSched.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Center and subject already linked.");
                }
                ExamSchedule examSched = glamExamSched.get(0);
                // GeneralUtils.equals is used for the comparison because the stored comment may be
                // null.
                if (comment != null && !GeneralUtils.equals(examSched.getSchedComment(), comment)) {
                    examSched.setSchedComment(comment);
                    s.update(examSched);
                }
                examSchedId = examSched.getExamSchedId();
            }
            else {
                ExamSchedule addGlamExamSched = new ExamSchedule();
                addGlamExamSched.setCenterPointId(glamCenter.getPointId());
                addGlamExamSched.setTimetableTableId(glamTimeTable.getTableId());
                addGlamExamSched.setLastChangedBy(userId);
                addGlamExamSched.setSchedComment(comment);
                // The generated identifier is an Integer here; the cast assumes this id mapping.
                Integer id = (Integer) s.save(addGlamExamSched);
                examSchedId = id.intValue();
                //add ID to examSchedule
                addGlamExamSched.setExamSchedId(id.intValue());
                DaoGlamExamCenter daoExamCenter = new DaoGlamExamCenter();
                // The history sync for center and timetable runs before their history ids are read
                // for the new history row.
                daoExamCenter.syncHistoryData(s, glamCenter, glamTimeTable, errors, userId);
                GlamHisExtExamSchedule hisGlamExamSched = GlamHisExtExamSchedule.added(addGlamExamSched, glamCenter.getHisId(), glamTimeTable.getHisId());
                // The history row's id is a Long, unlike the schedule's Integer id. Storing it
                // needs the extra update of the already-saved schedule.
                Long hisId = (Long) s.save(hisGlamExamSched);
                addGlamExamSched.setHisId(hisId);
                s.update(addGlamExamSched);
            }
        return examSchedId;
    }

    /**
     * Links each center/subject pair in the list within the given session and mutates the list
     * itself. Entries whose timetable or center is not found are removed and reported as
     * EntityNotFoundError. The others get the found or newly created schedule id, and the same
     * list instance is returned.
     */
    public List<CenterSubject> assignSubToCenter(Session s,List<CenterSubject> centersubjects, ServiceErrorList errors) throws HibernateException {

        List<CenterSubject> center = null;
        String userId = SecurityUtils.getUserId();

        Iterator<CenterSubject> it = centersubjects.iterator();
        while (it.hasNext()) {
            CenterSubject centerSubject = it.next();
            // uniqueResult throws a HibernateException if several rows share the table id. That
            // exception propagates, so the wrapper rolls back the whole batch.
            ExamTimetable glamTimeTable = (ExamTimetable) s.createCriteria(ExamTimetable.class).add(Expression.eq("tableId", centerSubject.getTableId())).uniqueResult();
            if (glamTimeTable == null) {
                logger.error("Could not find specified timetable/subject. " + centerSubject.getTableId());
                errors.add(new EntityNotFoundError("tableId", centerSubject.getTableId()));
                // Removing through the iterator is required here; removing from the list directly
                // during iteration would throw ConcurrentModificationException.
                it.remove();
                continue;
            }
            ExamCenter glamCenter = (ExamCenter) s.createCriteria(ExamCenter.class).add(Expression.eq("pointId", centerSubject.getPointId())).uniqueResult();
            if (glamCenter == null) {
                logger.error("Could not find specified center. " + centerSubject.getPointId());
                errors.add(new EntityNotFoundError("pointId", centerSubject.getPointId()));
                it.remove();
                continue;
            }

            //Check if ExamSchedule is not present before adding/doing the rest of the updates
            int examSchedId = assignSubjectToCenter(s, glamTimeTable, glamCenter, null, userId, errors);
            centerSubject.setExamSchedId(examSchedId);

        } //endwhile

        center = centersubjects;

        return center;
    }

    /**
     * Standalone form of unlinking. It returns null when a HibernateException rolls the
     * transaction back.
     */
    public List<CenterSubject> deAssignSubToCenter(List<CenterSubject> centersubjects, ServiceErrorList errors){
        Session s = null;
        List<CenterSubject> center = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            center = deAssignSubToCenter(s, centersubjects, errors);
            s.getTransaction().commit();
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add new examination center. " + ex);
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return center;
    }

    /**
     * Removes the schedules linking each listed center and subject, writing a deleted history row
     * for each one first. Entries with an unknown timetable or center are removed from the list
     * with an error. Entries that resolve but have no link are removed with only a debug log, so
     * the returned list holds only pairs that were actually unlinked.
     */
    public List<CenterSubject> deAssignSubToCenter(Session s, List<CenterSubject> centersubjects, ServiceErrorList errors) throws HibernateException {

        List<CenterSubject> center = null;
        String userId = SecurityUtils.getUserId();

        Iterator<CenterSubject> it = centersubjects.iterator();
        while (it.hasNext()) {
            CenterSubject centerSubject = it.next();
            ExamTimetable glamTimeTable = (ExamTimetable) s.createCriteria(ExamTimetable.class).add(Expression.eq("tableId", centerSubject.getTableId())).uniqueResult();
            if (glamTimeTable == null) {
                logger.error("Could not find specified timetable/subject. " + centerSubject.getTableId());
                errors.add(new EntityNotFoundError("tableId", centerSubject.getTableId()));
                it.remove();
                continue;
            }
            ExamCenter glamCenter = (ExamCenter) s.createCriteria(ExamCenter.class).add(Expression.eq("pointId", centerSubject.getPointId())).uniqueResult();
            if (glamCenter == null) {
                logger.error("Could not find specified center. " + centerSubject.getPointId());
                errors.add(new EntityNotFoundError("pointId", centerSubject.getPointId()));
                it.remove();
                continue;
            }
            // The lookup uses the raw ids from the request; the entities found above are needed
            // only for the history sync and their history ids.
            Conjunction con = Expression.conjunction();
            con.add(Expression.eq("centerPointId", centerSubject.getPointId()));
            con.add(Expression.eq("timetableTableId", centerSubject.getTableId()));
            List<ExamSchedule> glamExamScheds = s.createCriteria(ExamSchedule.class).add(con).list();
            if (glamExamScheds != null && !glamExamScheds.isEmpty()) {
                for (ExamSchedule glamExamSched : glamExamScheds) {
                    DaoGlamExamCenter daoExamCenter = new DaoGlamExamCenter();
                    daoExamCenter.syncHistoryData(s, glamCenter, glamTimeTable, errors, userId);
                    // lastChangedBy is set before the history row is built, so the deleted record
                    // carries the current user.
                    glamExamSched.setLastChangedBy(userId);
                    GlamHisExtExamSchedule hisGlamExamSched = GlamHisExtExamSchedule.deleted(glamExamSched, glamCenter.getHisId(), glamTimeTable.getHisId());
                    Long hisId = (Long) s.save(hisGlamExamSched);
                    glamExamSched.setHisId(hisId);
                    // The schedule is updated with its history id before it is deleted. If several
                    // schedules match, the request keeps the id of the last one processed.
                    s.update(glamExamSched);
                    centerSubject.setExamSchedId(glamExamSched.getExamSchedId());
                    s.delete(glamExamSched);
                }
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("The link between this subject at that center was not found.");
                }
                it.remove();
            }
        } //endwhile

        center = centersubjects;

        return center;
    }

    /**
     * Builds the filter for lock queries from point, table and schedule id ranges. Each non-empty
     * argument adds an OR-group that is AND-ed with the rest. All properties live on ExamSchedule,
     * so no alias is needed.
     */
    public Criterion filterExamScheduleLocks(String pointId,String tableId, String examSchedId) {

        Criterion crit = null;

        if (pointId != null && !pointId.isEmpty()) {
            String[] ids = FilterUtils.getStringIdRange(pointId);
            Disjunction dis = null;
            for (String id : ids) {
                if (dis == null) {
                    dis = Expression.disjunction();
                }
                dis.add(Expression.eq("centerPointId", id));
            }
            if (dis != null) {
                crit = and(crit, dis);
            }
        }

        if (tableId != null && !tableId.isEmpty()) {
            String[] ids = FilterUtils.getStringIdRange(tableId);
            Disjunction dis = null;
            for (String id : ids) {
                if (dis == null) {
                    dis = Expression.disjunction();
                }
                dis.add(Expression.eq("timetableTableId", id));
            }
            if (dis != null) {
                crit = and(crit, dis);
            }
        }

        if (examSchedId != null && !examSchedId.isEmpty()) {
            // Schedule ids are numeric, so this range goes through the integer expansion; the
            // other two ranges are matched as strings.
            Integer[] ids = FilterUtils.getIntegerIdRange(examSchedId);
            Disjunction dis = null;
            for (Integer id : ids) {
                if (dis == null) {
                    dis = Expression.disjunction();
                }
                dis.add(Expression.eq("examSchedId", id));
            }
            if (dis != null) {
                crit = and(crit, dis);
            }
        }

        return crit;
    }

    /**
     * Standalone form of the lock listing. It returns an empty result when a HibernateException
     * rolls the transaction back.
     */
    public CenterResult<ExamScheduleLock> getExamScheduleLocks(Criterion filter ,boolean previewName){

        Session s = null;
        CenterResult<ExamScheduleLock> scheduleLocks = new CenterResult<ExamScheduleLock>();

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            scheduleLocks = getExamScheduleLocks(s, filter ,previewName);
            s.getTransaction().commit();
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add new examination center. " + ex);
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return scheduleLocks;
    }

    /**
     * Lists one ExamScheduleLock per lock row on the filtered schedules. The inner join drops
     * schedules that have no locks. The count comes from a projection over the joined lock rows,
     * so it counts locks rather than schedules.
     */
    public CenterResult<ExamScheduleLock> getExamScheduleLocks(Session s, Criterion filter, boolean previewName) throws HibernateException {

        CenterResult<ExamScheduleLock> locks = new CenterResult<ExamScheduleLock>();

        Criteria crit = s.createCriteria(ExamSchedule.class);
        if (filter != null) {
                crit.add(filter);
        }
        crit = crit.createAlias("glamExtExamScheduleLockCollection", "schedaps", Criteria.INNER_JOIN);

        Map<String, Integer> accessCounter = new HashMap<String, Integer>();
        crit.setProjection(Projections.count("schedaps.examSchedLockId.accessPointId"));
        Number num = (Number) crit.uniqueResult();
        if (num != null) {
            locks.setCount(num.intValue());
        }
        crit.setProjection(null);
        // After the projection is removed, the join would repeat each schedule once per lock;
        // DISTINCT_ROOT_ENTITY collapses that, and the lock collection is then walked per
        // schedule.
        crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        List<ExamSchedule> glamExamSched = crit.list();
        for (ExamSchedule glamSched : glamExamSched) {
            Collection<GlamExtExamScheduleLock> allSchedLocks = glamSched.getGlamExtExamScheduleLockCollection();
            // lastSchedId and cnt restart for every schedule, so numbering applies only within one
            // schedule's lock collection.
            Integer lastSchedId = null;
            int cnt = 0;

            for (GlamExtExamScheduleLock schedLock : allSchedLocks) {
                // Consecutive locks pointing to the same schedule increase cnt: the first gets 0,
                // the next 1, then 2, and so on.
                if (lastSchedId != null && lastSchedId.intValue() == schedLock.getExamSchedule().getExamSchedId()) {
                    cnt++;
                }
                else {
                    cnt = 0;
                    lastSchedId = schedLock.getExamSchedule().getExamSchedId();
                }

                // The preview name is the subject abbreviation, an underscore, then the center
                // abbreviation, e.g. "MAT_C1".
                String abbreviation = schedLock.getExamSchedule().getExamTimetable().getTableAbbreviation() + "_" + schedLock.getExamSchedule().getExamCenter().getCenterAbbreviation();

                // From the second lock on, the counter is appended directly: "MAT_C1", "MAT_C11",
                // "MAT_C12".
                if (cnt >= 1) {
                    abbreviation += cnt;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Abbreviation: " + abbreviation);
                }

                ExamScheduleLock lock = new ExamScheduleLock();
                lock.setExamSchedId(glamSched.getExamSchedId());
                lock.setTableId(glamSched.getTimetableTableId());
                lock.setSubject(glamSched.getExamTimetable().getTableSubject());
                lock.setApId(schedLock.getGlamAccessPoint().getAccessPointId());
                // previewName chooses between the generated abbreviation and the access point's
                // own description.
                if(previewName)
                {
                    lock.setApDescription(abbreviation);
                }
                else
                {
                    lock.setApDescription(schedLock.getGlamAccessPoint().getAccessPointDescription());
                }
                lock.setApRfId(schedLock.getGlamAccessPoint().getAccessPointRfId());

                GlamPoint gp = schedLock.getExamSchedule().getExamCenter().getGlamPoint();
                lock.setPointId(schedLock.getExamSchedule().getCenterPointId());
                // The center name is left unset when the center has no point; the point id is
                // still copied from the schedule.
                if (gp != null) {
                    lock.setCenterName(gp.getPointDesc());
                }
                locks.getList().add(lock);
            } //GlamExtExamScheduleLock
        }
        return locks;
    }


    /**
     * Standalone form of linking from scan codes. It returns null when a HibernateException rolls
     * the transaction back. Errors recorded in the list are not exceptions, so pairs that did link
     * are still committed.
     */
    public List<CenterSubject> linkCentersToSubjets(List<SubjectCenterLink> centersubjects,Scancode scanCode,ServiceErrorList errors){
        Session s = null;
        List<CenterSubject> center = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            center = linkCentersToSubjets(s, centersubjects, scanCode, errors);
            s.getTransaction().commit();
        }
        catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not link center and subject. " + ex);
        }
        finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return center;
    }

    /**
     * Copies the center's and subject's ids, names, abbreviations and times into a CenterSubject
     * with the given schedule id. The center must have a GlamPoint, since its description is read
     * without a null check.
     */
    protected CenterSubject fillCenterSubject(ExamTimetable glamTimeTable, ExamCenter glamCenter, int id) {
        CenterSubject details = new CenterSubject();
        details.setExamSchedId(id);
        details.setPointId(glamCenter.getPointId());
        details.setCenterName(glamCenter.getGlamPoint().getPointDesc());
        details.setCenterAbbreviation(glamCenter.getCenterAbbreviation());
        details.setTableId(glamTimeTable.getTableId());
        details.setSubjectName(glamTimeTable.getTableSubject());
        details.setSubjectAbbreviation(glamTimeTable.getTableAbbreviation());
        details.setStart(glamTimeTable.getTableStartTime());
        details.setEnd(glamTimeTable.getTableEndTime());
        return details;
    }

    /**
     * Parses each scan code with the regex from scanCode and uses its numbered groups to find the
     * session (subject) abbreviation, the center abbreviation and an optional consignment comment.
     * It then links the pair through assignSubjectToCenter. The result is a new list with one
     * filled CenterSubject per link found or created; failures go into errors.
     */
    public List<CenterSubject> linkCentersToSubjets(Session s, List<SubjectCenterLink> centersubjects,Scancode scanCode, ServiceErrorList errors) throws HibernateException {
        List<CenterSubject> linked = new ArrayList<CenterSubject>();

        String regex = scanCode.getRegex();
        int groupConsignment = scanCode.getGroupConsignment();
        int groupSession = scanCode.getGroupSession();
        int groupCentrum = scanCode.getGroupCentrum();

        // The pattern is compiled once and reused for every link in the batch.
        Pattern p = Pattern.compile(regex);
        Iterator<SubjectCenterLink> it = centersubjects.iterator();
        String userId = SecurityUtils.getUserId();

        while (it.hasNext()) {
            SubjectCenterLink link = it.next();
            logger.debug(link.getScanCode());
            Matcher match = p.matcher(link.getScanCode());
            // matches() requires the whole scan code to fit the regex, not just a part of it.
            if (match.matches()) {

                String abbSession = null;
                String abbCentrum = null;
                String comment = null;
                System.out.println(match.groupCount());
                // Group 0 is the whole match, so only groups 1 and up are considered. Example:
                // regex "(\w+)-(\w+)-(\w+)" with session group 1, center group 2, consignment
                // group 3 turns "MAT-C1-42" into session "MAT", center "C1" and comment "42".
                for (int i = 0; i <= match.groupCount(); i++) {
                    if(i != 0)
                    {
                        // The else-if chain means that if two configured group numbers are equal,
                        // session takes precedence over center, and center over consignment.
                        if (i == groupSession) {
                            abbSession = match.group(i);
                        }
                        else if (i == groupCentrum) {
                            abbCentrum = match.group(i);
                        }
                        else if (i == groupConsignment) {
                            comment = match.group(i);
                        }
                    }
                }
                // A group that exists but did not take part in the match yields null, which sends
                // the link to the error branch below.
                if (abbSession != null && abbCentrum != null) {
                    ExamTimetable glamTimeTable = (ExamTimetable) s.createCriteria(ExamTimetable.class).add(Expression.eq("tableAbbreviation", abbSession)).uniqueResult();
                    if (glamTimeTable == null) {
                        logger.error("Could not find specified timetable/subject. " + abbSession);
                        errors.add(new EntityNotFoundError("tableAbbreviation", abbSession));
                        // Lookup failures remove the link from the caller's list, while parse
                        // failures below only record an error and leave the link in place.
                        it.remove();
                        continue;
                    }
                    ExamCenter glamCenter = (ExamCenter) s.createCriteria(ExamCenter.class).add(Expression.eq("centerAbbreviation", abbCentrum)).uniqueResult();
                    if (glamCenter == null) {
                        logger.error("Could not find specified center. " + abbCentrum);
                        errors.add(new EntityNotFoundError("centerAbbreviation", abbCentrum));
                        it.remove();
                        continue;
                    }

                    //Check if ExamSchedule is not present before adding/doing the rest of the updates
                    int schedExamId = assignSubjectToCenter(s, glamTimeTable, glamCenter, comment, userId, errors);
                    // assignSubjectToCenter sets a real id in both of its branches; this check
                    // keeps any negative result out of the returned list.
                    if (schedExamId >= 0) {
                        CenterSubject details = fillCenterSubject(glamTimeTable, glamCenter, schedExamId);
                        linked.add(details);
                    }
                }
                else {
                    // Both checks run independently, so a code missing both parts produces two
                    // errors.
                    if (abbSession == null) {
                        logger.error("Unknown session: [" + abbSession + "] parsed from scancode: " + link.getScanCode());
                        errors.add(new InvalidOperationError("SFC_SCAN_ERROR", "UNKNOWN_SCAN_SESSION", link.getScanCode()));
                    }
                    if (abbCentrum == null) {
                        logger.error("Unknown exam center: [" + abbCentrum + "] parsed from scancode: " + link.getScanCode());
                        errors.add(new InvalidOperationError("SFC_SCAN_ERROR", "UNKNOWN_SCAN_CENTER", link.getScanCode()));
                    }
                }
            }
            else {
                logger.error("Faulty scan code " + link.getScanCode());
                errors.add(new InvalidOperationError("SFC_SCAN_ERROR", "FAULT_SCAN_CODE", link.getScanCode()));
            }
        }
        return linked;
    }
}
