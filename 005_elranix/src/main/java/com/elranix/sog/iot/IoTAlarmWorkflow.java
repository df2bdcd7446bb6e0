/*
 * Turns a Workflow into alarm records for one known device. Each node that has a next alarm state
 * updates the matching base node, then syncs the device's active-alarm rows and writes a
 * persistent AlarmLog, which is published through the message service. Each node with no next
 * state but an explicit false alarm state only clears its NODE active alarm. process(Session) sets
 * the isDeviceAssigned field, which the active-alarm and log helpers read, so those helpers are
 * only valid after it. checkLockInUse reports whether an access point's latest open/close log at a
 * given time is an open, and checks this only while a lock schedule is active.
 */
package com.elranix.sog.iot;

import com.google.common.base.Objects;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.api.iot.workflow.Workflow;
import com.elranix.glam.api.iot.workflow.WorkflowAlarm;
import com.elranix.glam.api.iot.workflow.WorkflowNode;
import com.elranix.glam.dao.iot.AlarmLogDao;
import com.elranix.glam.dbo.GlamAccessPointLogMinimal;
import com.elranix.glam.dbo.GlamSiteAsset;
import com.elranix.glam.dbo.iot.AlarmLog;
import com.elranix.glam.dbo.iot.GlamActiveAlarm;
import com.elranix.glam.dbo.iot.GlamNodeBase;
import com.elranix.glam.dbo.iot.IGlamNode;
import com.elranix.glam.dbo.iot.IIoTAlarm;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Handles alarm workflow requests
 *
 */
public class IoTAlarmWorkflow
{
    private static final Logger logger = Logger.getLogger( IoTAlarmWorkflow.class );
    /**
     * May be null: handleNodeAlarmLog then logs an error instead of publishing, but the AlarmLog
     * rows are still saved.
     */
    private final IMessageService messageService;

    /**
     * Recomputed by process(Session) for each workflow before any node is handled. When false,
     * handleActiveAlarms and handleNodeAlarmLog return without writing anything.
     */
    private boolean isDeviceAssigned = false;

    public IoTAlarmWorkflow(IMessageService messageService)
    {
        this.messageService = messageService;
    }

    /**
     * Populate alarm
     */
    private void populate(IIoTAlarm alarm, Workflow alarmFlow, com.elranix.glam.dbo.iot.Device dboDevice, WorkflowNode workflowNode,
                          IOT_Enums.eAlarmLogAlarmCategory alarmCategory, IOT_Enums.eAlarmLogAlarmState alarmState, Short severityId) {

        // Shared by AlarmLog and GlamActiveAlarm through IIoTAlarm, so both record types carry the
        // same device, node, time, access point, asset, category, state and severity. The site is
        // not set here; populateAlarmSite adds it.
        alarm.setAlarmLogDeviceId(dboDevice.getDeviceId());
        alarm.setAlarmLogNodeId(workflowNode.getId());
        alarm.setAlarmLogAlarmTime(alarmFlow.getTriggeredOnDate());
        alarm.setAccessPointId(dboDevice.getDeviceAccessPointId());

        alarm.setAssetId(dboDevice.getAssetId());

        // Set alarm information
        alarm.setAlarmLogAlarmCategory(alarmCategory);
        alarm.setAlarmLogAlarmState(alarmState);
        alarm.setAlarmSeverityId(severityId);
    }


    private void populateAlarmSite(Session s, IIoTAlarm alarm, com.elranix.glam.dbo.iot.Device dboDevice)
    {
        // set site id from asset associations
        if(dboDevice.getAssetId() != null)
        {
            // A device with no asset, or an asset with no site rows, leaves the alarm's site id
            // unset.
            List<GlamSiteAsset> glamSiteAssets = s.createCriteria(GlamSiteAsset.class)
                    .add(Expression.eq("primaryKey.assetId", dboDevice.getAssetId()))
                    .list();

            // The query has no ordering, so an asset linked to several sites gets whichever row
            // the database returns first.
            if(glamSiteAssets != null && !glamSiteAssets.isEmpty())
            {
                // Use the first site found
                alarm.setAlarmLogSiteId(glamSiteAssets.get(0).getPrimaryKey().getSiteId());
            }
        }
    }
    /**
     * Create an alarm log
     */
    private AlarmLog createAlarmLog(Session s, Workflow alarmFlow, com.elranix.glam.dbo.iot.Device dboDevice, WorkflowNode workflowNode,
                                    IOT_Enums.eAlarmLogAlarmCategory alarmCategory, IOT_Enums.eAlarmLogAlarmState alarmState,
                                    Short severityId) {

        // Only builds the object; the caller must save it in the same session.
        final AlarmLog tempAlarm = new AlarmLog();

        populate(tempAlarm, alarmFlow, dboDevice, workflowNode, alarmCategory, alarmState, severityId);
        populateAlarmSite(s, tempAlarm, dboDevice);

        return tempAlarm;
    }

    /**
     * Create an active alarm
     */
    private GlamActiveAlarm createActiveAlarm(Session s, Workflow alarmFlow, com.elranix.glam.dbo.iot.Device dboDevice, WorkflowNode workflowNode,
                                              IOT_Enums.eAlarmLogAlarmCategory alarmCategory, IOT_Enums.eAlarmLogAlarmState alarmState,
                                              Short severityId) {

        // Only builds the object; the caller saves it after setting any message id and type.
        final GlamActiveAlarm tempAlarm = new GlamActiveAlarm();

        populate(tempAlarm, alarmFlow, dboDevice, workflowNode, alarmCategory, alarmState, severityId);
        populateAlarmSite(s, tempAlarm, dboDevice);

        return tempAlarm;
    }

    /**
     * Handle alarm states for device
     */
    private void handleNodeAlarmState(Session s, Workflow alarmFlow, WorkflowNode workflowNode, IGlamNode dboNode) {

        // Precondition: getNextAlarmState() is non-null, which process guarantees. true records
        // the trigger time and severity; false records the clear time and drops the severity.
        if (workflowNode.getNextAlarmState()) {
            dboNode.setNodeAlarmStatus(true);
            dboNode.setAlarmTriggeredOn(alarmFlow.getTriggeredOnDate());
            dboNode.setNodeAlarmSeverity(IOT_Enums.eAlarmSeverity.toValue(workflowNode.getNextAlarmSeverity()));
        } else {
            dboNode.setNodeAlarmStatus(false);
            dboNode.setAlarmClearedOn(alarmFlow.getTriggeredOnDate());
            dboNode.setNodeAlarmSeverity(null);
        }

        // The pending "next" fields are consumed once applied, so a later workflow does not
        // re-apply them.
        dboNode.setNodeNextAlarmSeverity(null);
        dboNode.setNodeNextAlarmStatus(null);
        dboNode.setNodeNextTriggeredOn(null);

        s.update(dboNode);
    }

    /**
     * Handle active alarm logic
     */
    private void handleActiveAlarms(Session s, Workflow alarmFlow, com.elranix.glam.dbo.iot.Device dboDevice, WorkflowNode workflowNode) {

        // Runs inside the caller's per-node transaction and relies on isDeviceAssigned from the
        // current process call.
        if (!isDeviceAssigned) {
            if (logger.isInfoEnabled()) {
                logger.info("Device not assigned to anything skipping active alarms");
            }
            return;
        }

        // Handle detailed alarms
        if (workflowNode.getAlarms() != null && !workflowNode.getAlarms().isEmpty()) {

            // For each detailed alarm, one active row is looked up by device, node and category.
            // uniqueResult expects at most one matching row, and Hibernate throws if it finds
            // more.
            for (WorkflowAlarm workflowAlarm : workflowNode.getAlarms()) {

                // Check for an existing alarm
                final GlamActiveAlarm check = (GlamActiveAlarm) s.createCriteria(GlamActiveAlarm.class)
                        .add(Expression.eq("alarmLogDeviceId", dboDevice.getDeviceId()))
                        .add(Expression.eq("alarmLogNodeId", workflowNode.getId()))
                        .add(Expression.eq("alarmLogAlarmCategory", workflowAlarm.getCategory()))
                        .uniqueResult();

                // No existing row: one is created only when the node is going into alarm. A
                // clearing workflow for an alarm that was never active writes nothing.
                if (check == null) {

                    // Only add new alarm if state is set
                    if (workflowNode.getNextAlarmState()) {

                        // The category, state and severity come from the individual WorkflowAlarm,
                        // not from the node.
                        final GlamActiveAlarm tempAlarm = createActiveAlarm(s, alarmFlow, dboDevice, workflowNode,
                                workflowAlarm.getCategory(), workflowAlarm.getState(),
                                IOT_Enums.eAlarmSeverity.toValue(workflowAlarm.getSeverity()));

                        tempAlarm.setAlarmMessageId(workflowAlarm.getMessageId());
                        tempAlarm.setAlarmMessageType(workflowAlarm.getMessageType());

                        s.save(tempAlarm);
                    }

                } else {

                    // An existing row is set back to ALARM. Severity is replaced only when the
                    // node carries a next severity, and the replacement value comes from the
                    // WorkflowAlarm.
                    if (workflowNode.getNextAlarmState()) {

                        check.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.ALARM);

                        if (workflowNode.getNextAlarmSeverity() != null) {
                            final Short workflowSeverity = IOT_Enums.eAlarmSeverity.toValue(workflowAlarm.getSeverity());

                            if (!Objects.equal(workflowSeverity, check.getAlarmSeverityId())) {
                                check.setAlarmSeverityId(workflowSeverity);
                            }
                        }

                        // Message id and type are overwritten only with non-null values that
                        // differ, so a workflow that omits them keeps the stored ones.
                        if (workflowAlarm.getMessageId() != null && !Objects.equal(workflowAlarm.getMessageId(), check.getAlarmMessageId())) {
                            check.setAlarmMessageId(workflowAlarm.getMessageId());
                        }

                        if (workflowAlarm.getMessageType() != null && !Objects.equal(workflowAlarm.getMessageType(), check.getAlarmMessageType())) {
                            check.setAlarmMessageType(workflowAlarm.getMessageType());
                        }

                        s.update(check);

                    } else {
                        // The state is set to CLEARED and updated before the row is deleted, so
                        // the active-alarm table ends with no row for this category.
                        check.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.CLEARED);

                        s.update(check);
                        s.delete(check);
                    }
                }
            }
        } else {

            // Check for a node alarm
            final GlamActiveAlarm check = (GlamActiveAlarm) s.createCriteria(GlamActiveAlarm.class)
                    .add(Expression.eq("alarmLogDeviceId", dboDevice.getDeviceId()))
                    .add(Expression.eq("alarmLogNodeId", workflowNode.getId()))
                    .add(Expression.eq("alarmLogAlarmCategory", IOT_Enums.eAlarmLogAlarmCategory.NODE))
                    .uniqueResult();

            // Without detailed alarms, the node itself has a single active row of category NODE.
            if (check == null) {

                // Only add new alarm if state is set
                if (workflowNode.getNextAlarmState()) {

                    final GlamActiveAlarm tempAlarm = createActiveAlarm(s, alarmFlow, dboDevice, workflowNode,
                            IOT_Enums.eAlarmLogAlarmCategory.NODE, workflowNode.getAlarmStateEnum(),
                            IOT_Enums.eAlarmSeverity.toValue(workflowNode.getAlarmSeverity()));

                    s.save(tempAlarm);
                }

            } else {

                if (workflowNode.getNextAlarmState()) {

                    check.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.ALARM);
                    // Here the severity comes from the node's current alarm severity, not from its
                    // next severity.
                    check.setAlarmSeverityId(IOT_Enums.eAlarmSeverity.toValue(workflowNode.getAlarmSeverity()));

                    s.update(check);

                } else {

                    // Clearing follows the same update-then-delete sequence as the detailed alarms
                    // above.
                    check.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.CLEARED);

                    s.update(check);
                    s.delete(check);
                }
            }
        }
    }

    /**
     * Handle persistent alarm logic
     */
    private void handleNodeAlarmLog(Session s, Workflow alarmFlow, com.elranix.glam.dbo.iot.Device dboDevice, WorkflowNode workflowNode) {
        // Unlike handleActiveAlarms, this runs even when the caller's timestamp check rejected the
        // state update, so stale workflows still leave a log entry.
        if (!isDeviceAssigned) {
            if (logger.isInfoEnabled()) {
                logger.info("Device not assigned to anything skipping alarm logs");
            }
            return;
        }

        AlarmLog handledAlarm = null;

        // Detailed alarms take precedence over default alarms, which take precedence over plain
        // node clearing.
        if( workflowNode.getAlarms() != null && !workflowNode.getAlarms().isEmpty() )
        {
            // Handle individual alarms
            for(WorkflowAlarm workflowAlarm : workflowNode.getAlarms()) {

                // One AlarmLog is saved per detailed alarm. With three alarms, three rows are
                // saved, but handledAlarm ends as the third, so only that one is published.
                final AlarmLog tempAlarm = createAlarmLog(s, alarmFlow, dboDevice, workflowNode, workflowAlarm.getCategory(),
                        workflowAlarm.getState(), IOT_Enums.eAlarmSeverity.toValue(workflowAlarm.getSeverity()));

                tempAlarm.setAlarmMessageId(workflowAlarm.getMessageId());
                tempAlarm.setAlarmMessageType(workflowAlarm.getMessageType());

                s.save(tempAlarm);

                handledAlarm = tempAlarm;
            }
        }
        else if( workflowNode.getDefaultAlarms() != null && workflowNode.getDefaultAlarms() )
        {
            // Handle default node alarms
            final AlarmLog tempAlarm = createAlarmLog(s, alarmFlow, dboDevice, workflowNode, IOT_Enums.eAlarmLogAlarmCategory.NODE,
                    workflowNode.getAlarmStateEnum(), IOT_Enums.eAlarmSeverity.toValue(workflowNode.getAlarmSeverity()));

            // Default alarms log the node's own state and severity under category NODE.
            s.save(tempAlarm);

            handledAlarm = tempAlarm;
        }
        else
        {
            // Handle node alarms
            if(!workflowNode.alarmClearing()) {
                 // Without detailed or default alarms, a log is written only when alarmClearing()
                 // is true. The log is a NODE entry with state CLEARED and no severity.
                 return;
            }

            final AlarmLog tempAlarm = createAlarmLog(s, alarmFlow, dboDevice, workflowNode, IOT_Enums.eAlarmLogAlarmCategory.NODE,
                    IOT_Enums.eAlarmLogAlarmState.CLEARED, null);

            s.save(tempAlarm);

            handledAlarm = tempAlarm;
        }

        if(handledAlarm != null)
        {
            // Publishing happens after save() inside the caller's transaction, before the caller
            // commits.
            if (messageService != null)
            {
                messageService.publish( new IMessageService.GlamIoTAlarmMessage(handledAlarm) );
            }
            else
            {
                logger.error("Message service not defined when creating node alarm");
            }
        }
    }

    /**
     * Process a workflow alarm
     *
     * @param sessionFactory Session used to process alarm
     * @param alarmFlow Alarm to be processed
     * @return True if the alarm was processed successfully
     */
    public boolean process(SessionFactory sessionFactory, Workflow alarmFlow)
    {
        Session s = null;

        try {
            // The session is opened and closed here and is used for exactly one workflow.
            s = sessionFactory.openSession();

            return process(s, alarmFlow);
        }
        catch(final HibernateException ex)
        {
            logger.error( "Could not process IoT device message. " + ex.getMessage() );
            ex.printStackTrace();

            // Only a transaction still active when the exception escapes is rolled back. Earlier
            // per-node commits made by process(Session) stay committed.
            if(s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            // Returns false after a failure, so callers can tell it apart from success.
            return false;

        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * @param triggeredOn UTC time in a string
     */

    public boolean checkLockInUse(SessionFactory sessionFactory, String accessPointId, String triggeredOn)
    {
        Session s = null;
        try {
            s = sessionFactory.openSession();

            return checkLockInUse(s, accessPointId, triggeredOn);
        }
        catch(final HibernateException ex)
        {
            logger.error( "Could not process IoT device message. " + ex.getMessage() );
            ex.printStackTrace();

            if(s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            // On a Hibernate failure this overload reports the lock as in use.
            return true;

        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Get lock information
     *
     * @param s Session used to check lock
     * @param accessPointId Controller associated to lock
     * @param triggeredOn Time triggered on
     * @return True if the lock is in use
     */
    public boolean checkLockInUse(Session s, String accessPointId, String triggeredOn)
    {
        Date utcTriggeredOn = null;

        try {
            // A time that cannot be parsed makes the lock count as not in use, without touching
            // the database.
            utcTriggeredOn = DateUtils.ConvertTime(triggeredOn);

        } catch (ParseException ex) {
            logger.error("Could not parse triggered on time from [" + triggeredOn + "]");
            return false;
        }

        // The DAO is built with an empty list and is used here only for its schedule check.
        final AlarmLogDao alarmHandler = new AlarmLogDao(new ArrayList(), messageService);

        // Access-point logs are read only while the lock has an active schedule at the trigger
        // time; otherwise the result is false.
        boolean lockHadSchedule = alarmHandler.activeSchedulesForLock(s, accessPointId, utcTriggeredOn);
        if (lockHadSchedule) {
            try {
                final Integer[] openAndCloseEvent = {2, 3, 4, 5, 6, 7, 8};
                // The query takes up to four logs for this access point with notification ids 2–8,
                // at or before the trigger time, newest first. keyLogTime is in whole seconds, so
                // 5,000 ms becomes 5.
                s.beginTransaction();

                // Get most recent event
                final List<GlamAccessPointLogMinimal> dboLogs = s.createCriteria(GlamAccessPointLogMinimal.class)
                        .add(Expression.eq("accessPointId", accessPointId))
                        .add(Expression.le("keyLogTime", (int) (utcTriggeredOn.getTime() / 1000L)))
                        .add(Expression.in("logNotificationId", openAndCloseEvent))
                        .addOrder(Order.desc("keyLogTime"))
                        .setMaxResults(4)
                        .list();

                if (dboLogs != null && !dboLogs.isEmpty()) {

                    // Writes each fetched log's time and notification id to standard output.
                    for (GlamAccessPointLogMinimal l : dboLogs) {
                        System.out.println(new Date((long) l.getKeyLogTime() * 1000) + " event " + l.getLogNotificationId());
                    }

                    // Determine if most recent event is an open
                    final Integer[] openLogIds = {2, 6, 7, 8};

                    // Because of the descending order, index 0 is the latest matching log. The
                    // result is true only when its id is 2, 6, 7 or 8.
                    final GlamAccessPointLogMinimal dboRecentLog = dboLogs.get(0);
                    final Integer notificationId = dboRecentLog.getLogNotificationId();
                    return ArrayUtils.contains(openLogIds, notificationId);
                }

            } finally {
                // The commit runs in finally, so it happens on a normal return and also when the
                // query throws.
                s.getTransaction().commit();
            }
        }

        return false;
    }

    /**
     * Process a workflow
     *
     * @param s Session to used
     * @param alarmFlow The workflow to be processed
     * @return If the alarm was successfully processed
     */
    public boolean process(Session s, Workflow alarmFlow)
    {
        // Any transaction left open on a session passed in by the caller is committed rather than
        // discarded before this workflow starts.
        if (s.getTransaction() != null && s.getTransaction().isActive()) {

            if (logger.isDebugEnabled()) {
                logger.debug("Previous transaction found committing it...");
            }

            s.getTransaction().commit();
        }

        // This transaction covers only the device and base-node lookups and is committed before
        // the nodes are handled.
        s.beginTransaction();

        // Find the GLAM device
        final com.elranix.glam.dbo.iot.Device dboDevice = (com.elranix.glam.dbo.iot.Device) s.createCriteria(com.elranix.glam.dbo.iot.Device.class)
                .add(Expression.eq("deviceId", alarmFlow.getDevice().getId()))
                .uniqueResult();

        // An unknown device is logged but still returns true. This method returns true on every
        // path that does not throw; only the SessionFactory overload returns false.
        if (dboDevice == null) {
                    /* Unable to process alarm */
            logger.error("Unknown device to handle IoT alarm. " + alarmFlow.getDevice().getId());
            return true;
        }

        // Get all related nodes
        final List<GlamNodeBase> deviceBaseNodes = (List<GlamNodeBase>) s.createCriteria(GlamNodeBase.class)
                .add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId()))
                .list();

        // After this commit, each node's changes run in a transaction of their own, so a failure
        // part-way keeps the nodes already committed.
        s.getTransaction().commit();

        // A device counts as assigned when it has an asset id or a non-empty lock id.
        isDeviceAssigned = dboDevice.getAssetId() != null || StringUtils.isNotEmpty(dboDevice.getLockId());

        // Check incoming nodes
        for (final WorkflowNode workflowNode : alarmFlow.getNodes()) {

            // A null next state means nothing is pending for this node. The only possible action
            // is clearing a NODE active alarm.
            if (workflowNode.getNextAlarmState() == null) {

                        /* Clear out stand alone alarms */
                if (workflowNode.getAlarmState() == null || workflowNode.getAlarmState()) {
                    // A null or true current state is skipped, so only an explicit false clears
                    // the alarm.
                    continue;
                }

                // This lookup runs after the setup commit, and only the clear-and-delete below is
                // wrapped in a transaction.
                final GlamActiveAlarm check = (GlamActiveAlarm) s.createCriteria(GlamActiveAlarm.class)
                        .add(Expression.eq("alarmLogDeviceId", dboDevice.getDeviceId()))
                        .add(Expression.eq("alarmLogNodeId", workflowNode.getId()))
                        .add(Expression.eq("alarmLogAlarmCategory", IOT_Enums.eAlarmLogAlarmCategory.NODE))
                        .uniqueResult();
                if (check != null) {

                    final Transaction tx = s.beginTransaction();

                    check.setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState.CLEARED);
                    s.update(check);
                    s.delete(check);

                    tx.commit();
                }

            } else {
                Transaction tx;

                        /* Update alarm state of base node */
                for (final IGlamNode dboNode : deviceBaseNodes) {
                    // Only base nodes whose id matches the workflow node are handled; nodes with
                    // no match produce no writes.
                    if (dboNode.getNodeId() != workflowNode.getId()) {
                        continue;
                    }

                    tx = s.beginTransaction();

                    boolean allowAlarmStateUpdate = false;

                    // Out-of-order workflows are ignored for state. For example, if the node was
                    // triggered at 10:00 and this workflow says 09:59, alarm-state updates are
                    // skipped because 09:59 is before 10:00. An equal time is still accepted.
                    if (workflowNode.getNextAlarmState()) {
                                /* Only update if there was a new message */
                        allowAlarmStateUpdate = dboNode.getAlarmTriggeredOn() == null ||
                                (alarmFlow.getTriggeredOnDate().getTime() >= dboNode.getAlarmTriggeredOn().getTime());
                    } else {
                                /* Only update if there was a new message */
                        allowAlarmStateUpdate = dboNode.getAlarmClearedOn() == null ||
                                (alarmFlow.getTriggeredOnDate().getTime() >= dboNode.getAlarmClearedOn().getTime());
                    }

                    // Node state and active alarms change together, and only for workflows that
                    // are not stale.
                    if (allowAlarmStateUpdate) {
                        handleNodeAlarmState(s, alarmFlow, workflowNode, dboNode);
                        handleActiveAlarms(s, alarmFlow, dboDevice, workflowNode);
                    }

                    // The log entry is written whether or not the state update was allowed.
                    handleNodeAlarmLog(s, alarmFlow, dboDevice, workflowNode);

                    // Commits the node's state, active-alarm and log writes as one unit.
                    tx.commit();
                }
            }
        }

        return true;
    }
}
