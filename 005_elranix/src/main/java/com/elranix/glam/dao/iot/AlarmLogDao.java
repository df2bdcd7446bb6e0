/*
 * Stores, queries and creates IoT alarm log records through Hibernate. It also decides whether a
 * new alarm should be skipped because its linked lock is open under an active schedule. Most
 * public operations come in pairs: one opens its own session, logs and swallows HibernateException
 * and returns a default, while the other runs inside a caller's session and leaves transactions
 * and closing to the caller. String filters from a request are turned into Criterion objects by
 * the build methods and handed to getAll or getActiveAlarms, which add the join aliases those
 * criteria name. Each alarm saved or merged here is also published to the message service when one
 * is set.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.iot.ActiveAlarm;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.converter.ConverterAsset;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.iot.ConverterActiveAlarm;
import com.elranix.glam.converter.iot.ConverterAlarmLog;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.DaoDynamicSchedule;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.iot.AlarmLog;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamActiveAlarm;
import com.elranix.glam.dbo.iot.IGlamNode;
import com.elranix.glam.dbo.iot.IIoTAlarm;
import com.elranix.glam.dbo.iot.Node;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.hibernate.CriterionUtils;
import com.elranix.krest.dao.DaoNumericId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Extends the numeric-id DAO, whose sessionFactory field and and() helper the methods below rely
 * on. The first constructor does not set a session factory, so one must be supplied through
 * setSessionFactory before any query runs.
 */
public class AlarmLogDao extends DaoNumericId<AlarmLog> {

    private static final Logger logger = Logger.getLogger(AlarmLogDao.class);
    /**
     * Whitelist of sort keys accepted from callers, mapped to the entity property used in
     * Order.desc. Any key not present, including null, makes the queries sort by alarmLogAlarmTime
     * instead.
     */
    private static final Map<String, String> ORDER_MAP;
    /**
     * Node labels whose alarms must be checked against lock schedules by checkLockSchedules. It
     * stays null when the session-factory constructor is used, which makes that check return false
     * for every node.
     */
    private List<String> checkLockSchedule;

    static {
        final Map<String, String> temp = new HashMap<>();
        temp.put("alarmLogId", "alarmLogId");
        temp.put("alarmLogDeviceId", "alarmLogDeviceId");
        temp.put("alarmLogNodeId", "alarmLogNodeId");
        temp.put("alarmLogAlarmState", "alarmLogAlarmState");
        temp.put("alarmLogAlarmTime", "alarmLogAlarmTime");
        temp.put("alarmLogAlarmCategory", "alarmLogAlarmCategory");
        temp.put("alarmNode", "alarmNode");
        temp.put("alarmDevice", "alarmDevice");
        // Wrapped read-only so the shared static map cannot be changed after class initialisation.
        ORDER_MAP = Collections.<String, String>unmodifiableMap(temp);
    }

    /**
     * When null, each create or update still saves the alarm but only logs an error instead of
     * publishing.
     */
    private final IMessageService messageService;

    public AlarmLogDao(List<String> checkLockSchedule, IMessageService messageService) {
        this.checkLockSchedule = checkLockSchedule;
        this.messageService = messageService;
    }

    public AlarmLogDao(SessionFactory sessionFactory, IMessageService messageService) {
        setSessionFactory(sessionFactory);
        this.messageService = messageService;
    }

    /**
     * Looks up the ids of every Node whose label matches the given pattern with SQL LIKE. The
     * pattern is used as given, so without % or _ it only matches the exact label. On a Hibernate
     * failure the ids collected so far, usually none, are returned.
     */
    private List<Integer> getNodeIdsForName(String NodeName) {
        List<Integer> idList = new ArrayList<>();
        Session s = null;
        List<Node> nodes = null;
        try {
            s = sessionFactory.openSession();
            Criteria crit = s.createCriteria(Node.class);
            crit = crit.add(Expression.like("nodeLabel", NodeName));
            nodes = (List<Node>) crit.list();
            for (Node node : nodes) {
                idList.add(node.getNodeId());
            }
        } catch (HibernateException ex) {
            logger.error("Could not retrieve nodes with node name: . " + NodeName + " error:  " + ex);
            return idList;
        } finally {
            // The session is opened by this method, so it is cleared and closed here on both the
            // success and the failure path.
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return idList;
    }

    /**
     * Same lookup as for nodes, applied to device names and returning device ids.
     */
    private List<Integer> getdeviceIdsForName(String deviceName) {
        List<Integer> idList = new ArrayList<>();
        Session s = null;
        List<Device> devices = null;
        try {
            s = sessionFactory.openSession();
            Criteria crit = s.createCriteria(Device.class);
            crit = crit.add(Expression.like("deviceName", deviceName));
            devices = (List<Device>) crit.list();
            for (Device device : devices) {
                idList.add(device.getDeviceId());
            }
        } catch (HibernateException ex) {
            logger.error("Could not retrieve devices with device name: . " + deviceName + " error:  " + ex);
            return idList;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return idList;
    }

    /**
     * Returns the access point id of the single lock whose description matches the pattern, with *
     * accepted as a wildcard, or null when none match. The description must not be null. More than
     * one match makes uniqueResult throw a HibernateException, which is logged and turns into a
     * null return.
     */
    private String getLockSerialForDescription(String lockDescription) {
        Session s = null;
        GlamAccessPoint lock = null;
        String retString = null;
        try {
            s = sessionFactory.openSession();
            lockDescription = lockDescription.replace("*", "%");
            Criteria crit = s.createCriteria(GlamAccessPoint.class);
            crit = crit.add(Expression.like("accessPointDescription", lockDescription));
            lock = (GlamAccessPoint) crit.uniqueResult();
            if (lock != null) {
                retString = lock.getAccessPointId();
            }
        } catch (HibernateException ex) {
            logger.error("Could not retrieve Lock serial with description: . " + lockDescription + " error:  " + ex);
            return retString;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return retString;
    }

    /**
     * Adds equality tests on category and state when the matching strings are non-empty. Each
     * string is compared with the exact enum names. A category that matches none, for example
     * "device" in lower case, becomes OTHER, and an unknown state becomes ALARM, so a bad value
     * narrows the results rather than being ignored.
     */
    private Criterion filterAlarmCategoryAndState(Criterion filter, String filterAlarmLogAlarmCategory, String filterAlarmLogAlarmState) {
        if (GeneralUtils.isNotNullOrEmpty(filterAlarmLogAlarmCategory)) {
            IOT_Enums.eAlarmLogAlarmCategory temp = IOT_Enums.eAlarmLogAlarmCategory.OTHER;

            if (filterAlarmLogAlarmCategory.equals(IOT_Enums.eAlarmLogAlarmCategory.DEVICE.name())) {
                temp = IOT_Enums.eAlarmLogAlarmCategory.DEVICE;
            } else if (filterAlarmLogAlarmCategory.equals(IOT_Enums.eAlarmLogAlarmCategory.NODE.name())) {
                temp = IOT_Enums.eAlarmLogAlarmCategory.NODE;
            } else if (filterAlarmLogAlarmCategory.equals(IOT_Enums.eAlarmLogAlarmCategory.DEVICE_OFFLINE.name())) {
                temp = IOT_Enums.eAlarmLogAlarmCategory.DEVICE_OFFLINE;
            } else if (filterAlarmLogAlarmCategory.equals(IOT_Enums.eAlarmLogAlarmCategory.BATTERY_LOW.name())) {
                temp = IOT_Enums.eAlarmLogAlarmCategory.BATTERY_LOW;
            }
            // Combined with the incoming filter through the inherited and helper, so an existing
            // time range stays in force.
            filter = and(filter, Expression.eq("alarmLogAlarmCategory", temp));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterAlarmLogAlarmState)) {
            IOT_Enums.eAlarmLogAlarmState temp = IOT_Enums.eAlarmLogAlarmState.ALARM;

            if (filterAlarmLogAlarmState.equals(IOT_Enums.eAlarmLogAlarmState.ALARM.name())) {
                temp = IOT_Enums.eAlarmLogAlarmState.ALARM;
            } else if (filterAlarmLogAlarmState.equals(IOT_Enums.eAlarmLogAlarmState.CLEARED.name())) {
                temp = IOT_Enums.eAlarmLogAlarmState.CLEARED;
            }
            filter = and(filter, Expression.eq("alarmLogAlarmState", temp));
        }
        return filter;
    }

    /**
     * Builds the time-range criterion on alarmLogAlarmTime from start and end, given as epoch
     * seconds in strings, then appends the category and state tests. Both strings must be
     * non-null, since isEmpty is called on them directly. There are four cases: both set, only
     * start, only end, or neither, which limits results to the current day.
     */
    public Criterion buildFilter(String filterAlarmLogAlarmCategory, String filterAlarmLogAlarmState, String start, String end) {
        Criterion filter = null;

        // If either value here fails to parse, the catch leaves filter null, so no time limit is
        // applied and only category and state narrow the result.
        if (!start.isEmpty() && !end.isEmpty()) {
            int startTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
            int endTime = (int) ((Calendar.getInstance().getTimeInMillis() / 1000L) + 3600L);
            try {
                startTime = Integer.parseInt(start);
                endTime = Integer.parseInt(end);
                // Equal start and end mean a single day was picked. For start 1700000000 both
                // calendars take that instant, and the inclusive range runs from 00:00:00 to
                // 23:59:59 of that date in the JVM default time zone.
                if (startTime == endTime) {
                    // selected day, so need to convert to date
                    Date temp = new Date(startTime * 1000L);
                    Calendar dayStart = Calendar.getInstance();
                    dayStart.setTime(temp);
                    dayStart.set(Calendar.HOUR_OF_DAY, 0);
                    dayStart.set(Calendar.MINUTE, 0);
                    dayStart.set(Calendar.SECOND, 0);
                    //last time of day
                    Calendar dayEnd = Calendar.getInstance();
                    dayEnd.setTime(temp);
                    dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                    dayEnd.set(Calendar.MINUTE, 59);
                    dayEnd.set(Calendar.SECOND, 59);
                    if (logger.isDebugEnabled()) {
                        logger.debug("transDate: " + dayEnd.toString());
                    }
                    filter = Expression.between("alarmLogAlarmTime", dayStart.getTime(), dayEnd.getTime());
                } else {
                    // both start and end passed in
                    Date startDate = new Date(startTime * 1000L);
                    // Different values are used as an inclusive range; for example 1700000000 and
                    // 1700003600 cover one hour. Seconds are widened to long before multiplying,
                    // so the millisecond value does not overflow int.
                    Date endDate = new Date(endTime * 1000L);
                    filter = Expression.between("alarmLogAlarmTime", startDate, endDate);
                }
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }
        } else if (!start.isEmpty() && end.isEmpty()) {
            // Only start given: an unparseable value falls back to the current time, so the filter
            // then selects alarms from now onward.
            int startTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
            try {
                startTime = Integer.parseInt(start);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }
            Date startDate = new Date(startTime * 1000L);
            filter = Expression.ge("alarmLogAlarmTime", startDate);
        } else if (!end.isEmpty() && start.isEmpty()) {
            // Only end given: an unparseable value falls back to now, selecting every alarm up to
            // the current moment.
            int endTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
            try {
                endTime = Integer.parseInt(end);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }
            Date endDate = new Date(endTime * 1000L);
            filter = Expression.le("alarmLogAlarmTime", endDate);
        } else {
            // empty start and empty end, use today's date
            Date temp = Calendar.getInstance().getTime();
            // Neither bound given: the range is today from 00:00:00 to 23:59:59, built from the
            // current time in the default time zone.
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTime(temp);
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            //last time of day
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(temp);
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);
            if (logger.isDebugEnabled()) {
                logger.debug("transDate: " + dayEnd.toString());
            }
            filter = Expression.between("alarmLogAlarmTime", dayStart.getTime(), dayEnd.getTime());
            if (logger.isDebugEnabled()) {
                logger.debug("No timeframe specified, default to today only. " + temp.toString() + " Start: " + dayStart.getTime() + " End: " + dayEnd.getTime());
            }
        }
        // Category and state are applied after every branch, including when the time parse failed
        // and filter is still null.
        filter = filterAlarmCategoryAndState(filter, filterAlarmLogAlarmCategory, filterAlarmLogAlarmState);
        return filter;
    }

    /**
     * Same category and state tests as buildFilter, but with no time restriction.
     */
    public Criterion buildAlarmCategoryStateFilter(String filterAlarmLogAlarmCategory, String filterAlarmLogAlarmState) {
        return filterAlarmCategoryAndState(null, filterAlarmLogAlarmCategory, filterAlarmLogAlarmState);
    }

    /**
     * Matches on the node label through the node alias, which the queries create only when this
     * criterion is passed as their filterNode argument. A * in the input becomes the SQL wildcard
     * %, so "Gate*" becomes "Gate%". Null or empty input returns null, meaning no node
     * restriction.
     */
    public Criterion buildNodeFilter(String filterAlarmLogNodeName) {
        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(filterAlarmLogNodeName)) {
            filterAlarmLogNodeName = filterAlarmLogNodeName.replace("*", "%");
            filter = and(filter, Expression.like("node.nodeLabel", filterAlarmLogNodeName));
        }

        return filter;
    }

    /**
     * Combines a LIKE on device name, through the device alias, with an exact device id; pass it
     * as filterDevice so the alias exists. A non-numeric id such as "12a" is logged and dropped.
     * That leaves only the name test, or null if no name was given either.
     */
    public Criterion buildDeviceFilter(String filterAlarmDeviceId, String filterAlarmLogDeviceName) {
        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(filterAlarmLogDeviceName)) {
            filterAlarmLogDeviceName = filterAlarmLogDeviceName.replace("*", "%");
            filter = and(filter, Expression.like("device.deviceName", filterAlarmLogDeviceName));
        }

        if (GeneralUtils.isNotNullOrEmpty(filterAlarmDeviceId)) {
            int deviceId = 0;
            try {
                deviceId = Integer.parseInt(filterAlarmDeviceId);
                filter = and(filter, Expression.eq("alarmLogDeviceId", deviceId));
            } catch (NumberFormatException ex) {
                logger.warn("Could not convert device id from " + filterAlarmDeviceId);
            }
        }
        return filter;
    }

    /**
     * Matches alarms whose lock description or asset name fits the pattern. The lock and asset
     * aliases are left joins created in the assigned-entity branch of the queries, so alarms tied
     * only to an asset can still match the asset half of the OR.
     */
    public Criterion buildAssignedFilter(String filterAlarmLogLockDescription) {
        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(filterAlarmLogLockDescription)) {
            filterAlarmLogLockDescription = filterAlarmLogLockDescription.replace("*", "%");
            filter = Expression.or(Expression.like("lock.accessPointDescription", filterAlarmLogLockDescription),
                    Expression.like("asset.name", filterAlarmLogLockDescription));
        }

        return filter;
    }

    /**
     * Uses the site alias, which the queries create only alongside the lock and asset aliases when
     * a criterion is passed as filterAssignedEntity. Either argument may use * as a wildcard, and
     * empty arguments add nothing.
     */
    public Criterion buildSiteFilter(String name, String code) {
        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(name)) {
            name = name.replace("*", "%");
            filter = Expression.like("site.siteName", name);
        }
        if (GeneralUtils.isNotNullOrEmpty(code)) {
            code = code.replace("*", "%");
            filter = Expression.like("site.siteCode", code);
        }
        return filter;
    }

    /**
     * LIKE on the lock description only; it needs the lock alias from the assigned-entity branch.
     */
    public Criterion buildLockFilter(String filterAlarmLogLockDescription) {
        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(filterAlarmLogLockDescription)) {
            filterAlarmLogLockDescription = filterAlarmLogLockDescription.replace("*", "%");
            filter = and(filter, Expression.like("lock.accessPointDescription", filterAlarmLogLockDescription));
        }

        return filter;
    }

    /**
     * LIKE on the asset name only, with the same alias requirement as the lock filter.
     */
    public Criterion buildFilterAsset(String name) {
        Criterion filter = null;

        if (GeneralUtils.isNotNullOrEmpty(name)) {
            name = name.replace("*", "%");
            filter = and(filter, Expression.like("asset.name", name));
        }
        return filter;
    }

    /**
     * Runs the paged alarm log query in a fresh session. On a Hibernate failure it logs and
     * returns an empty result whose count was never set.
     */
    public AlarmLogResult<com.elranix.glam.api.iot.AlarmLog> getAll(int limit, int offset, String order, Criterion filter, Criterion filterAssignedEntity, Criterion filterDevice, Criterion filterNode, final Criterion filterSite) {
        AlarmLogResult<com.elranix.glam.api.iot.AlarmLog> result = new AlarmLogResult<>();
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter, filterAssignedEntity, filterDevice, filterNode, filterSite);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all alarms. " + ex);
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
     * Runs two queries on one Criteria: first a distinct-id count of every matching row, then the
     * page itself. Join aliases are added only for non-null criteria, because each filter's
     * property paths name its alias. The count is the total before paging, so callers can compute
     * page numbers. The list holds at most limit entries starting at offset, in descending order
     * of the chosen property.
     */
    public AlarmLogResult<com.elranix.glam.api.iot.AlarmLog> getAll(Session s, int limit, int offset, String order, Criterion filter, Criterion filterAssignedEntity, Criterion filterDevice, Criterion filterNode, final Criterion filterSite) throws HibernateException {

        AlarmLogResult<com.elranix.glam.api.iot.AlarmLog> result = new AlarmLogResult<>();

        Criteria crit = s.createCriteria(AlarmLog.class);
        // Node lookups below go through a DAO built on this DAO's session factory, not through the
        // session s.
        NodeDao nodeHandler = new NodeDao(sessionFactory);

        if (filter != null) {
            crit = crit.add(filter);
        }

        if (filterAssignedEntity != null) {
            crit = crit.createAlias("glamAccessPoint", "lock", CriterionUtils.LEFT_JOIN)
                    .createAlias("glamAsset", "asset", CriterionUtils.LEFT_JOIN)
                    .createAlias("glamSite", "site", CriterionUtils.LEFT_JOIN)
                    .add(filterAssignedEntity);
        }

        if (filterDevice != null) {
            crit = crit.createAlias("alarmDevice", "device").add(filterDevice);
        }

        if (filterNode != null) {
            crit = crit.createAlias("alarmNode", "node").add(filterNode);

        }

        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "alarmLogAlarmTime";

        // The projection turns the query into a count. It must be cleared again before listing
        // entities, or list would return counts instead of alarms.
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            // reset the projection to fetch the details
            crit.setProjection(null);
            // Joined aliases can yield the same alarm on several rows; the transformer collapses
            // them to one entity each.
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

            // Ordering is always descending. For example, order "alarmLogDeviceId" lists the
            // highest device id first, while an unknown key sorts by alarm time.
            List<AlarmLog> glamAlarms = (List<AlarmLog>) crit.addOrder(Order.desc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();

            ConverterLock convLock = new ConverterLock();
            if (glamAlarms != null) {
                ConverterAlarmLog conv = new ConverterAlarmLog();
                ConverterAsset convertAsset = new ConverterAsset();
                for (AlarmLog alarm : glamAlarms) {
                    // When the node relation was not loaded but a node id is stored, the node is
                    // fetched by id and attached before conversion so the API object can include
                    // it. An id of 0 means no node.
                    if ((alarm.getAlarmNode() == null) && (alarm.getAlarmLogNodeId() != 0)) {
                        if (nodeHandler.getDboNodeWithNodeId(alarm.getAlarmLogNodeId()) != null) {
                            Node temp = nodeHandler.getDboNodeWithNodeId(alarm.getAlarmLogNodeId());
                            alarm.setAlarmNode(temp);
                        }
                    }
                    com.elranix.glam.api.iot.AlarmLog alarmApi = conv.toAPIInstance(alarm, null);
                    // A lock takes precedence: when an alarm has both a lock and an asset, only
                    // the lock is attached to the API object.
                    if (alarm.getGlamAccessPoint() != null) {
                        alarmApi.setAlarmLock(convLock.toMinimalAPIInstance(alarm.getGlamAccessPoint(), null));
                    } else if (alarm.getGlamAsset() != null) {
                        alarmApi.setAlarmAsset(convertAsset.toAPIInstance(alarm.getGlamAsset()));
                    }
                    // The template's ${asset} and ${site} placeholders are filled from this alarm
                    // before it is returned.
                    if (alarm.getAlarmMessageTemplate() != null) {
                        String rawMessage = parseAlarmMessage(alarm, alarm.getAlarmMessageTemplate().getMessage());
                        alarmApi.setAlarmLogMessage(rawMessage);
                    }
                    result.getList().add(alarmApi);
                }
            }
        }

        return result;
    }

    /**
     * Returns the alarm with this id, or null when none exists or the lookup fails.
     */
    public AlarmLog getAlarmLogWithId(Number Id) {
        AlarmLog result = null;
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getAlarmLogWithId(s, Id);
        } catch (HibernateException ex) {
            logger.error("Could not find Alarm. " + ex);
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
     * Runs inside the caller's session; uniqueResult returns null for no match.
     */
    public AlarmLog getAlarmLogWithId(Session s, Number Id) {
        return (AlarmLog) s.createCriteria(AlarmLog.class).add(Expression.eq("alarmLogId", Id)).uniqueResult();
    }

    /**
     * Returns null, not an empty list, when the query fails; the failure is logged only at debug
     * level.
     */
    public List<AlarmLog> getAlarmsForNode(Number NodeId, Number DeviceId) {
        List<AlarmLog> result = null;
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getAlarmsForNode(s, NodeId, DeviceId);
        } catch (HibernateException ex) {
            logger.debug("Could not find Alarms. " + ex);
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
     * Returns every alarm whose stored node id and device id both equal the arguments, in no set
     * order.
     */
    public List<AlarmLog> getAlarmsForNode(Session s, Number NodeId, Number DeviceId) {
        return (List<AlarmLog>) (s.createCriteria(AlarmLog.class)
                .add(Expression.eq("alarmLogNodeId", NodeId))
                .add(Expression.eq("alarmLogDeviceId", DeviceId)).list());
    }

    public AlarmLog getLatestAlarmLogForNode(Number NodeId, Number DeviceId) {
        AlarmLog result = null;
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getLatestAlarmLogForNode(s, NodeId, DeviceId);
        } catch (HibernateException ex) {
            logger.debug("Could not find Alarms. " + ex);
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
     * Sorts by alarm time descending and keeps one row. uniqueResult therefore sees at most one
     * alarm and returns the newest for this node and device, or null.
     */
    public AlarmLog getLatestAlarmLogForNode(Session s, Number NodeId, Number DeviceId) {
        return (AlarmLog) s.createCriteria(AlarmLog.class)
                .add(Expression.eq("alarmLogNodeId", NodeId))
                .addOrder(Order.desc("alarmLogAlarmTime")).setMaxResults(1)
                .add(Expression.eq("alarmLogDeviceId", DeviceId)).uniqueResult();
    }

    public List<AlarmLog> getAlarmsForDevice(Number DeviceId) {
        List<AlarmLog> result = null;
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getAlarmsForDevice(s, DeviceId);
        } catch (HibernateException ex) {
            logger.debug("Could not find Alarms. " + ex);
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
     * Every alarm stored for the device id, whatever its node.
     */
    public List<AlarmLog> getAlarmsForDevice(Session s, Number DeviceId) {
        return (List<AlarmLog>) (s.createCriteria(AlarmLog.class).add(Expression.eq("alarmLogDeviceId", DeviceId)).list());
    }

    /**
     * Wraps the update in its own transaction, committed after the session variant has already
     * published the message. A Hibernate failure is logged at debug level and the method returns
     * without rethrowing.
     */
    public void updateAlarm(AlarmLog alarm) {
        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            updateAlarm(s, alarm);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.debug("Update Error " + ex);
            return;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Updates only alarms that already exist: the id is looked up first, and when no row has it
     * nothing is written or published. merge copies the state of the passed object onto the
     * persistent instance, and the published message carries the passed object.
     */
    public void updateAlarm(Session s, AlarmLog alarm) {
        AlarmLog retAlarm = (AlarmLog) s.createCriteria(AlarmLog.class).add(Expression.eq("alarmLogId", alarm.getAlarmLogId())).uniqueResult();
        if (retAlarm != null) {
            s.merge(alarm);
            if (messageService != null) {
                messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
            } else {
                logger.error("Message service not defined when creating node alarm");
            }
        } else {
            logger.debug("No alarm found. Will not update");
        }
    }

    public void createAlarm(AlarmLog alarm) {
        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            createAlarm(s, alarm);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("create alarm Error " + ex);
            return;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * saveOrUpdate inserts a transient alarm and updates a detached one; the caller owns the
     * transaction.
     */
    public void createAlarm(Session s, AlarmLog alarm) throws HibernateException {
        s.saveOrUpdate(alarm);
        if (messageService != null) {
            messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
        } else {
            logger.error("Message service not defined when creating node alarm");
        }
    }

    /**
     * Runs node alarm creation in its own transaction, stamping the alarm with the current time.
     */
    public void createAlarmFromNode(Node alarmNode, com.elranix.glam.api.iot.Device dev, IOT_Enums.eAlarmLogAlarmCategory alarmCategory) {

        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            createAlarmFromNode(s, alarmNode, dev, alarmCategory);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.debug("Update Error " + ex);
            return;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Counts approved, non-suspended transaction schedules for the lock whose linked transaction
     * window contains time, given in epoch seconds. Start must be at or before time and end at or
     * after it. With time 1000, a window from 900 to 1100 counts, while one from 900 to 999 does
     * not.
     */
    private int countTransactionForLock(Session s, String lockId, int time) throws HibernateException {

        int count = 0;
        List<GlamTransactionSchedule> schedule = new ArrayList();

        Criterion cTransSched = Expression.eq("glamTransactionSchedulePK.accessPointId", lockId);

        Criterion tds = Expression.le("transactionDateStart", time);  // ensure start time is before
        Criterion tde = Expression.ge("transactionDateEnd", time); // ensure end time is after
        Criterion td = Expression.and(tds, tde); // use both start time & end time

        Criterion critLockDown = Expression.eq("isSuspended", false);
        Criterion critApproved = Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED);

        // The lock, not-suspended and approved tests are joined with AND on the schedule row
        // itself.
        cTransSched = Expression.conjunction()
                .add(cTransSched)
                .add(critLockDown)
                .add(critApproved);
        // The time test is added on the joined glamTransaction sub-criteria because the window
        // fields belong to the transaction, not the schedule row.
        final Criteria critKeySched = s.createCriteria(GlamTransactionSchedule.class)
                .addOrder(Order.desc("lastChangedOn"))
                .add(cTransSched)
                .createCriteria("glamTransaction")
                .add(td);

        Number num = (Number) critKeySched.setProjection(Projections.rowCount()).uniqueResult();
        if (num != null) {
            count = num.intValue();
        }
        return count;

    }

    /**
     * Returns true when the node's label exactly equals one of the configured names. A null or
     * empty list returns false for every node.
     */
    public boolean checkLockSchedules(IGlamNode node) {
       if (checkLockSchedule != null && !checkLockSchedule.isEmpty()) {
            for (String name : checkLockSchedule) {
                if (GeneralUtils.equals(name, node.getNodeLabel())) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Check lock schedules before creating alarm! " + node.getNodeLabel());
                    }
                    return true;
                }
            }
        }
        
            return false;

       
    }

    /**
     * Returns true when the alarm should go ahead and false only when it should be suppressed.
     * Suppression needs all of these: the node is in alarm state, its label is configured, the
     * device has a lock id, that lock exists, and the lock is OPEN with an active static or
     * dynamic schedule. For example, an OPEN lock with 0 static and 2 dynamic schedules returns
     * false, while a closed lock with 3 schedules returns true.
     */
    public boolean handleAlarmForNode(Session s, Node alarmNode,com.elranix.glam.api.iot.Device dev) {
        // Perform scheduling check

            if ((alarmNode.getNodeAlarmStatus() != null) && !alarmNode.getNodeAlarmStatus()) {
            // For Cleared alarm no need to process 
               return true;
            }
            if (checkLockSchedules(alarmNode)) {
                if (GeneralUtils.isNullOrEmpty(dev.getDeviceLockId())) {
                    return true;
                    
                }
                // The same instant is used twice: as seconds for the static schedule windows and
                // as a Date for the dynamic schedule query.
                long rawTime = System.currentTimeMillis();
                int time = (int) (rawTime / 1000);

                GlamAccessPoint templock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", dev.getDeviceLockId())).uniqueResult();

                if (templock != null) {

                    int scheduleCount = countTransactionForLock(s, dev.getDeviceLockId(), time);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + scheduleCount + " schedules for lock [" + dev.getDeviceLockId() + "]");
                    }

                    // Static schedules are checked first; the dynamic schedule query below runs
                    // only when they did not already suppress the alarm.
                    if ((scheduleCount > 0) && (templock.getAccessPointStatus() == Lock.eLockState.OPEN)) {
                        // It has a schedule, NOT creating alarms for it
                        return false;
                    }

                    // A separate DAO is built on each call and given this DAO's session factory,
                    // while its query runs in session s.
                    DaoDynamicSchedule daoDynamic = new DaoDynamicSchedule();
                    daoDynamic.setSessionFactory(sessionFactory);
                    int dynamicScheduleCount = daoDynamic.lockHasActiveScheduleCount(s,dev.getDeviceLockId(), new Date(rawTime));
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + dynamicScheduleCount + " dynamic schedules for lock [" + dev.getDeviceLockId() + "]");
                    }

                    if ((dynamicScheduleCount > 0) && (templock.getAccessPointStatus() == Lock.eLockState.OPEN)) {
                        // It has an active ACL schedule (dynamic schedule), NOT creating alarms for it
                        if (logger.isDebugEnabled()) {
                            logger.debug("Lock [" + dev.getDeviceLockId() + "] has ACL schedule - Not creating alarms for it");
                        }
                        return false;
                    }
                }
            } 
            return true;
       
    }
    
    
     /**
      * Makes the same decision as the API-device variant, with three differences: it keys on the
      * node's evaluateLockOnAlarm flag instead of the label list, on the next alarm status instead
      * of the current one, and on the device's access point id. True lets the alarm proceed; false
      * suppresses it.
      */
     public boolean handleAlarmForNode(Session s, Node alarmNode,Device dev) {
        // Perform scheduling check

            if ((alarmNode.getNodeNextAlarmStatus() != null) && !alarmNode.getNodeNextAlarmStatus()) {
            // For Cleared alarm no need to process 
               return true;
            }
            if ((alarmNode.getEvaluateLockOnAlarm() != null) && alarmNode.getEvaluateLockOnAlarm()) {
                if (GeneralUtils.isNullOrEmpty(dev.getDeviceAccessPointId())) {
                    return true;
                    
                }
                long rawTime = System.currentTimeMillis();
                int time = (int) (rawTime / 1000);

                GlamAccessPoint templock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", dev.getDeviceAccessPointId())).uniqueResult();

                if (templock != null) {

                    int scheduleCount = countTransactionForLock(s, dev.getDeviceAccessPointId(), time);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + scheduleCount + " schedules for lock [" + dev.getDeviceAccessPointId() + "]");
                    }

                    if ((scheduleCount > 0) && (templock.getAccessPointStatus() == Lock.eLockState.OPEN)) {
                        // It has a schedule, NOT creating alarms for it
                        return false;
                    }

                    DaoDynamicSchedule daoDynamic = new DaoDynamicSchedule();
                    daoDynamic.setSessionFactory(sessionFactory);
                    int dynamicScheduleCount = daoDynamic.lockHasActiveScheduleCount(s,dev.getDeviceAccessPointId(), new Date(rawTime));
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + dynamicScheduleCount + " dynamic schedules for lock [" + dev.getDeviceAccessPointId() + "]");
                    }

                    if ((dynamicScheduleCount > 0) && (templock.getAccessPointStatus() == Lock.eLockState.OPEN)) {
                        // It has an active ACL schedule (dynamic schedule), NOT creating alarms for it
                        if (logger.isDebugEnabled()) {
                            logger.debug("Lock [" + dev.getDeviceAccessPointId() + "] has ACL schedule - Not creating alarms for it");
                        }
                        return false;
                    }
                    return true;
                }
                return true;
            } 
            return true;
       
    }
    
    
    /**
     * Uses the opposite sense from handleAlarmForNode: true means skip the alarm. It ignores the
     * node's alarm status, so cleared alarms go through the same lock test. It returns false when
     * the node is not flagged, the device has no access point or the lock is missing. It returns
     * true only when the lock is OPEN and has a static or dynamic schedule active now.
     */
    public boolean ignoreAlarmForAssignedLock(Session s, Node alarmNode,Device dev) {
        // returns true when the assigned lock is open with an active schedule, so the alarm is skipped
        //defaulting to not ignoring the alarm
            if ((alarmNode.getEvaluateLockOnAlarm() != null) && alarmNode.getEvaluateLockOnAlarm()) {
                if (GeneralUtils.isNullOrEmpty(dev.getDeviceAccessPointId())) {
                   return false;
                    
                }
                long rawTime = System.currentTimeMillis();
                int time = (int) (rawTime / 1000);

                GlamAccessPoint templock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", dev.getDeviceAccessPointId())).uniqueResult();

                if (templock != null) {

                    int scheduleCount = countTransactionForLock(s, dev.getDeviceAccessPointId(), time);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + scheduleCount + " schedules for lock [" + dev.getDeviceAccessPointId() + "]");
                    }

                    if ((scheduleCount > 0) && (templock.getAccessPointStatus() == Lock.eLockState.OPEN)) {
                        // It has a schedule, NOT creating alarms for it
                        return true;
                    }

                    DaoDynamicSchedule daoDynamic = new DaoDynamicSchedule();
                    daoDynamic.setSessionFactory(sessionFactory);
                    int dynamicScheduleCount = daoDynamic.lockHasActiveScheduleCount(s,dev.getDeviceAccessPointId(), new Date(rawTime));
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found " + dynamicScheduleCount + " dynamic schedules for lock [" + dev.getDeviceAccessPointId() + "]");
                    }

                    if ((dynamicScheduleCount > 0) && (templock.getAccessPointStatus() == Lock.eLockState.OPEN)) {
                        // It has an active ACL schedule (dynamic schedule), NOT creating alarms for it
                        if (logger.isDebugEnabled()) {
                            logger.debug("Lock [" + dev.getDeviceAccessPointId() + "] has ACL schedule - Not creating alarms for it");
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Node " + alarmNode.getNodeLabel() + " not linked to lock state");
                }
                return false;
            }
       
    }
    
     
    /**
     * Reports whether the lock has a static or dynamic schedule active at triggeredOn, whether or
     * not the lock is open. A null or empty id and an unknown lock both return true, the same
     * answer as having a schedule. triggeredOn must not be null; for 1700000000123 ms the static
     * window check uses 1700000000 s.
     */
    public boolean activeSchedulesForLock(Session s,String accessPointId, Date triggeredOn){
        
       if (GeneralUtils.isNullOrEmpty(accessPointId )) {
            return true;      
        }
         int time = (int) (triggeredOn.getTime()/1000);

        GlamAccessPoint templock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", accessPointId)).uniqueResult();
        
        if (templock == null) {
            return true;
        }
        
        int scheduleCount = countTransactionForLock(s, accessPointId, time);

        if (logger.isDebugEnabled()) {
            logger.debug("Found " + scheduleCount + " schedules for lock [" + accessPointId + "]");
        }

        // A static schedule is enough, so the dynamic query is skipped.
        if (scheduleCount > 0) {
            return true;
        }

        // check for an ACL schedule (dynamic schedule)
        DaoDynamicSchedule daoDynamic = new DaoDynamicSchedule();
        daoDynamic.setSessionFactory(sessionFactory);
        int dynamicScheduleCount = daoDynamic.lockHasActiveScheduleCount(s,accessPointId, triggeredOn);
       
        if (logger.isDebugEnabled()) {
            logger.debug("Found " + dynamicScheduleCount + " dynamic schedules for lock [" + accessPointId + "]");
        }

        if (dynamicScheduleCount > 0) {
            // It has an active ACL schedule (dynamic schedule), NOT creating alarms for it
            if (logger.isDebugEnabled()) {
                logger.debug("Lock [" + accessPointId + "] has ACL schedule - Not creating alarms for it");
            }
            return true;
        }
        
        return false;
    }

    /**
     * Stamps the alarm with the current time, for callers that have no device update time.
     */
    public void createAlarmFromNode(Session s, Node alarmNode, com.elranix.glam.api.iot.Device dev, IOT_Enums.eAlarmLogAlarmCategory alarmCategory) throws HibernateException {

      createAlarmFromNode(s, alarmNode,  dev,  alarmCategory, Calendar.getInstance().getTime());
    }
    
     /**
      * Builds and saves one alarm from the node's current alarm status. Nothing happens, and
      * nothing is thrown, unless the node has a non-zero device id and a non-null alarm status,
      * and a category is given. The save runs in the caller's session and transaction, and the
      * message is published right after saveOrUpdate.
      */
     public void createAlarmFromNode(Session s, Node alarmNode, com.elranix.glam.api.iot.Device dev, IOT_Enums.eAlarmLogAlarmCategory alarmCategory, Date deviceUpdatedOn) throws HibernateException {

        if (   ( (alarmNode.getNodeDeviceId() != 0) && (alarmNode.getNodeAlarmStatus() != null) && (alarmCategory != null))) {
            AlarmLog alarm = new AlarmLog();
            alarm.setAlarmLogAlarmTime(deviceUpdatedOn);
            alarm.setAlarmLogAlarmCategory(alarmCategory);

            // The action log DAO is given the session's factory; its node calls below take no
            // session argument.
            ActionLogDao daoActionLog = new ActionLogDao();
            daoActionLog.setSessionFactory(s.getSessionFactory());

            // find the status of the node and create the appropriate alarm
            if (alarmNode.getNodeAlarmStatus()) {
                // In alarm state an IoT alarm action log is created for the lock, but only when
                // the device has a lock id.
                alarm.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.ALARM);
                if (GeneralUtils.isNotNullOrEmpty(dev.getDeviceLockId())) {
                    daoActionLog.createNodeActionLog(dev.getDeviceLockId(), alarmNode.getNodeId(), ActionableLog.eActionLogType.IOT_ALARM_ACTIVITY);
                }
            } else if (!alarmNode.getNodeAlarmStatus()) {
                // When cleared, the node's IoT alarm action log is cleared, again only for a
                // device with a lock id.
                alarm.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.CLEARED);
                if (GeneralUtils.isNotNullOrEmpty(dev.getDeviceLockId())) {
                    daoActionLog.clearNodeActionLog(alarmNode.getNodeId(), ActionableLog.eActionLogType.IOT_ALARM_ACTIVITY);
                }
            }

            alarm.setAlarmLogDeviceId(alarmNode.getNodeDeviceId());
            alarm.setAccessPointId(dev.getDeviceLockId());
            alarm.setAssetId(dev.getDeviceAssetId());
            // The node id is stored only for NODE alarms; other categories keep the alarm tied to
            // the device alone.
            if (alarmCategory == IOT_Enums.eAlarmLogAlarmCategory.NODE) {
                alarm.setAlarmLogNodeId(alarmNode.getNodeId());
            }
            s.saveOrUpdate(alarm);
            if (messageService != null) {
                messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
            } else {
                logger.error("Message service not defined when creating node alarm");
            }
        }
    }
    
    /**
     * Follows the same flow as the API-device variant, reading the lock from the device's access
     * point id and the asset from getAssetId.
     */
    public void createAlarmFromNode(Session s, Node alarmNode, Device dev, IOT_Enums.eAlarmLogAlarmCategory alarmCategory, Date deviceUpdatedOn) throws HibernateException {

        if (   ( (alarmNode.getNodeDeviceId() != 0) && (alarmNode.getNodeAlarmStatus() != null) && (alarmCategory != null))) {
            AlarmLog alarm = new AlarmLog();
            alarm.setAlarmLogAlarmTime(deviceUpdatedOn);
            alarm.setAlarmLogAlarmCategory(alarmCategory);

            ActionLogDao daoActionLog = new ActionLogDao();
            daoActionLog.setSessionFactory(s.getSessionFactory());

            // find the status of the node and create the appropriate alarm
            if (alarmNode.getNodeAlarmStatus()) {
                alarm.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.ALARM);
                if (GeneralUtils.isNotNullOrEmpty(dev.getDeviceAccessPointId())) {
                    daoActionLog.createNodeActionLog(dev.getDeviceAccessPointId(), alarmNode.getNodeId(), ActionableLog.eActionLogType.IOT_ALARM_ACTIVITY);
                }
            } else if (!alarmNode.getNodeAlarmStatus()) {
                alarm.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.CLEARED);
                if (GeneralUtils.isNotNullOrEmpty(dev.getDeviceAccessPointId())) {
                    daoActionLog.clearNodeActionLog(alarmNode.getNodeId(), ActionableLog.eActionLogType.IOT_ALARM_ACTIVITY);
                }
            }

            alarm.setAlarmLogDeviceId(alarmNode.getNodeDeviceId());
            alarm.setAccessPointId(dev.getDeviceAccessPointId());
            alarm.setAssetId(dev.getAssetId());
            if (alarmCategory == IOT_Enums.eAlarmLogAlarmCategory.NODE) {
                alarm.setAlarmLogNodeId(alarmNode.getNodeId());
            }
            s.saveOrUpdate(alarm);
            if (messageService != null) {
                messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
            } else {
                logger.error("Message service not defined when creating node alarm");
            }
        }
    }
    

    /**
     * Records a device-level alarm at the current time with the given category and state. It then
     * keeps the DEVICE_DEGRADED action log in step: created for ALARM, cleared for any other
     * state. Action logs are touched only when the device has a lock id or an asset id. The device
     * id must be non-null, since intValue is called on it when clearing.
     */
    public void createDeviceAlarm(Session s, com.elranix.glam.api.iot.Device apiDevice, IOT_Enums.eAlarmLogAlarmCategory category, IOT_Enums.eAlarmLogAlarmState alarmState) {

        Date now = Calendar.getInstance().getTime();

        AlarmLog alarm = new AlarmLog();
        alarm.setAlarmLogAlarmTime(now);
        alarm.setAlarmLogAlarmCategory(category);
        alarm.setAlarmLogDeviceId(apiDevice.getDeviceId());
        alarm.setAccessPointId(apiDevice.getDeviceLockId());
        alarm.setAssetId(apiDevice.getDeviceAssetId());
        alarm.setAlarmLogAlarmState(alarmState);
        // save always inserts a new row, so repeated calls create repeated alarm entries.
        s.save(alarm);

        ActionLogDao daoActionLog = new ActionLogDao();
        daoActionLog.setSessionFactory(s.getSessionFactory());

        // Any state other than ALARM, including null, goes to the clearing branch.
        if (alarmState == IOT_Enums.eAlarmLogAlarmState.ALARM) {
            if (GeneralUtils.isNotNullOrEmpty(apiDevice.getDeviceLockId()) || (apiDevice.getDeviceAssetId() != null)) {
                daoActionLog.createDeviceActionLog(s, apiDevice, ActionableLog.eActionLogType.DEVICE_DEGRADED);
            }
        } else {
            if (GeneralUtils.isNotNullOrEmpty(apiDevice.getDeviceLockId()) || (apiDevice.getDeviceAssetId() != null)) {
                daoActionLog.clearDeviceActionLog(s, apiDevice.getDeviceId().intValue(), ActionableLog.eActionLogType.DEVICE_DEGRADED);
            }
        }

        if (messageService != null) {
            messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
        } else {
            logger.error("Message service not defined when creating node alarm");
        }
    }

    
    /**
     * Same as the API-device variant, using the access point id and asset id fields of the stored
     * device.
     */
    public void createDeviceAlarm(Session s, Device apiDevice, IOT_Enums.eAlarmLogAlarmCategory category, IOT_Enums.eAlarmLogAlarmState alarmState) {

        Date now = Calendar.getInstance().getTime();

        AlarmLog alarm = new AlarmLog();
        alarm.setAlarmLogAlarmTime(now);
        alarm.setAlarmLogAlarmCategory(category);
        alarm.setAlarmLogDeviceId(apiDevice.getDeviceId());
        alarm.setAccessPointId(apiDevice.getDeviceAccessPointId());
        alarm.setAssetId(apiDevice.getAssetId());
        alarm.setAlarmLogAlarmState(alarmState);
        s.save(alarm);

        ActionLogDao daoActionLog = new ActionLogDao();
        daoActionLog.setSessionFactory(s.getSessionFactory());

        if (alarmState == IOT_Enums.eAlarmLogAlarmState.ALARM) {
            if (GeneralUtils.isNotNullOrEmpty(apiDevice.getDeviceAccessPointId()) || (apiDevice.getAssetId() != null)) {
                daoActionLog.createDeviceActionLog(s, apiDevice, ActionableLog.eActionLogType.DEVICE_DEGRADED);
            }
        } else {
            if (GeneralUtils.isNotNullOrEmpty(apiDevice.getDeviceAccessPointId()) || (apiDevice.getAssetId() != null)) {
                daoActionLog.clearDeviceActionLog(s, apiDevice.getDeviceId().intValue(), ActionableLog.eActionLogType.DEVICE_DEGRADED);
            }
        }

        if (messageService != null) {
            messageService.publish(new IMessageService.GlamIoTAlarmMessage(alarm));
        } else {
            logger.error("Message service not defined when creating node alarm");
        }
    }
    
    /**
     * Active-alarm counterpart of the session-owning getAll; failures give an empty result.
     */
    public AlarmLogResult<ActiveAlarm> getActiveAlarms(int limit, int offset, String order, Criterion filter, Criterion filterAssignedEntity, Criterion filterDevice, Criterion filterNode, Criterion filterSite) {
        AlarmLogResult<ActiveAlarm> result = new AlarmLogResult<>();
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getActiveAlarms(s, limit, offset, order, filter, filterAssignedEntity, filterDevice, filterNode, filterSite);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve active alarms. " + ex);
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
     * Fills the ${asset} and ${site} placeholders of a template, replacing every occurrence. A
     * missing asset leaves an empty string and a missing site becomes "unknown", so "Alarm on
     * ${asset} at ${site}" with neither set becomes "Alarm on  at unknown". The template must be
     * non-null. Being static and typed on IIoTAlarm, it serves both alarm log and active alarm
     * entities.
     */
    public static String parseAlarmMessage(IIoTAlarm alarm, String template) {
        String rawMessage = template;

        // set asset
        if (alarm.getGlamAsset() != null) {
            rawMessage = rawMessage.replace("${asset}", alarm.getGlamAsset().getName());
        } else {
            rawMessage = rawMessage.replace("${asset}", "");
        }

        // set site
        if (alarm.getGlamSite() != null) {
            rawMessage = rawMessage.replace("${site}", alarm.getGlamSite().getSiteName());
        } else {
            rawMessage = rawMessage.replace("${site}", "unknown");
        }
        return rawMessage;
    }
    

    /**
     * Mirrors the alarm log query against GlamActiveAlarm. The ORDER_MAP property names and the
     * glamAccessPoint, glamAsset, glamSite, alarmDevice and alarmNode paths must therefore exist
     * on that entity as well.
     */
    public AlarmLogResult<ActiveAlarm> getActiveAlarms(Session s, int limit, int offset, String order, Criterion filter, Criterion filterAssignedEntity, Criterion filterDevice, Criterion filterNode, Criterion filterSite) throws HibernateException {

        AlarmLogResult<ActiveAlarm> result = new AlarmLogResult<>();

        Criteria crit = s.createCriteria(GlamActiveAlarm.class);
        NodeDao nodeHandler = new NodeDao(sessionFactory);

        if (filter != null) {
            crit = crit.add(filter);
        }

        if (filterAssignedEntity != null) {
            crit = crit.createAlias("glamAccessPoint", "lock", CriterionUtils.LEFT_JOIN)
                    .createAlias("glamAsset", "asset", CriterionUtils.LEFT_JOIN)
                    .createAlias("glamSite", "site", CriterionUtils.LEFT_JOIN)
                    .add(filterAssignedEntity);
        }

        if (filterDevice != null) {
            crit = crit.createAlias("alarmDevice", "device").add(filterDevice);
        }

        if (filterNode != null) {
            crit = crit.createAlias("alarmNode", "node").add(filterNode);

        }

        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "alarmLogAlarmTime";

        // As in getAll, the count covers all matches, and the projection is removed before the
        // page is listed.
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            // reset the projection to fetch the details
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

            List<GlamActiveAlarm> glamAlarms = (List<GlamActiveAlarm>) crit.addOrder(Order.desc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();

            ConverterLock convLock = new ConverterLock();
            if (glamAlarms != null) {
                ConverterActiveAlarm conv = new ConverterActiveAlarm();
                ConverterAsset convertAsset = new ConverterAsset();
                for (GlamActiveAlarm alarm : glamAlarms) {
                    if ((alarm.getAlarmNode() == null) && (alarm.getAlarmLogNodeId() != 0)) {
                        if (nodeHandler.getDboNodeWithNodeId(alarm.getAlarmLogNodeId()) != null) {
                            Node temp = nodeHandler.getDboNodeWithNodeId(alarm.getAlarmLogNodeId());
                            alarm.setAlarmNode(temp);
                        }
                    }
                    // Converted with the active-alarm converter, then given its lock or asset and
                    // the rendered message the same way as alarm logs.
                    ActiveAlarm alarmApi = conv.toAPIInstance(alarm, null);
                    if (alarm.getGlamAccessPoint() != null) {
                        alarmApi.setAlarmLock(convLock.toMinimalAPIInstance(alarm.getGlamAccessPoint(), null));
                    } else if (alarm.getGlamAsset() != null) {
                        alarmApi.setAlarmAsset(convertAsset.toAPIInstance(alarm.getGlamAsset()));
                    }
                    if (alarm.getAlarmMessageTemplate() != null) {
                        String rawMessage = parseAlarmMessage(alarm, alarm.getAlarmMessageTemplate().getMessage());
                        alarmApi.setAlarmLogMessage(rawMessage);
                    }
                    result.getList().add(alarmApi);
                }
            }
        }

        return result;
    }

}
