/*
 * Processes one JSON frame from an IoT device. It parses the frame, updates the stored device
 * record, then matches each reported sensor against the device's stored nodes, creating missing
 * nodes and updating values, trend history and pending alarm state. process opens one Hibernate
 * session that every helper shares, and handleDevice runs first in its own transaction. If old
 * updates are to be ignored and the frame is older than the last stored update, only trend rows
 * are written. Otherwise handleSensors runs the per-type handlers in a fixed order, each opening a
 * transaction per reported sensor, and passes the collected nodes to the alarm workflow handler as
 * Workflow objects. Alarm changes go into each node's next-alarm fields through
 * handleNodeAlarmState rather than into its current alarm status.
 */
package com.elranix.sog.iot;

import com.elranix.glam.api.ActionableLog.eActionLogType;
import com.elranix.glam.api.iot.IOT_Enums.eAlarmLogAlarmCategory;
import com.elranix.glam.api.iot.IOT_Enums.eAlarmLogAlarmState;
import com.elranix.glam.api.iot.IOT_Enums.eAlarmSeverity;
import com.elranix.glam.api.iot.IOT_Enums.eDeviceState;
import com.elranix.glam.api.iot.IOT_Enums.eNodeSensorType;
import com.elranix.glam.api.iot.IOT_Enums.eNodeState;
import com.elranix.glam.api.iot.workflow.Workflow;
import com.elranix.glam.api.iot.workflow.WorkflowAlarm;
import com.elranix.glam.api.iot.workflow.WorkflowDevice;
import com.elranix.glam.api.iot.workflow.WorkflowNode;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.DeviceOtaStateHandler;
import com.elranix.glam.dao.iot.AlarmLogDao;
import com.elranix.glam.dao.iot.NodeDao;
import com.elranix.glam.dao.iot.NodeDao.NextAlarmState;
import com.elranix.glam.dbo.iot.AlarmLog;
import com.elranix.glam.dbo.iot.GlamNodeBase;
import com.elranix.glam.dbo.iot.IGlamNode;
import com.elranix.glam.dbo.iot.Node;
import com.elranix.glam.dbo.iot.sensors.GlamSensorAccelerometerBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorAnalogueBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorDInputBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorDiagnosticBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorGPSBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorSignalStrengthBase;
import com.elranix.glam.dbo.iot.sensors.SensorDiagnostic;
import com.elranix.glam.dbo.iot.sensors.trends.GlamNodeAccelerometerTrend;
import com.elranix.glam.dbo.iot.sensors.trends.GlamNodeSensorTrend;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class IoTWorkflow {
  private static final Logger logger = Logger.getLogger(IoTWorkflow.class);

  private final SessionFactory sessionFactory;
  /**
   * Threshold handed to NodeDao.accelerometerAlarmLogic for every updated accelerometer node.
   */
  private final Float accelerometerThreshold;
  /**
   * Raw list of lock schedules given to AlarmLogDao. A new node that matches one of them gets
   * evaluateLockOnAlarm set, and its digital alarms are later routed to the lock delay workflow.
   */
  private final List checkLockSchedule;
  /**
   * Battery percentage below which handleDevice raises a BATTERY_LOW alarm. It is unboxed with
   * intValue() without a null check, so it must be set whenever a frame carries a battery level.
   */
  private final Integer batteryWarnLvl;
  private final IMessageService messageService;
  /**
   * A TREND_FRAME message triggers NodeDao.notifyDeviceUpdate only when this is TRUE; null counts
   * as off.
   */
  private final Boolean notifyOnDeviceUpdate;
  /**
   * Supplies the handler that receives the built Workflow objects, for normal node alarms and for
   * lock-delayed digital inputs alike.
   */
  private final AlarmWorkflow alarmWorkflow;

  /**
   * Default unit per sensor type. createBaseNode uses it only when the frame gives no unit; types
   * missing from the map leave the node units unset.
   */
  private static final Map<eNodeSensorType, String> UNIT_MAPPING;

  static {
    Map<eNodeSensorType, String> temp = new HashMap<>();
    temp.put(eNodeSensorType.ACCELEROMETER, "");
    temp.put(eNodeSensorType.GPS, "");
    temp.put(eNodeSensorType.TEMPERATURE, "C");
    temp.put(eNodeSensorType.HUMIDITY, "%");
    temp.put(eNodeSensorType.AIR_PRESSURE, "Pa");
    temp.put(eNodeSensorType.AMBIENT_LIGHT, "lx");
    temp.put(eNodeSensorType.VOLTAGE, "V");
    temp.put(eNodeSensorType.CURRENT, "A");
    temp.put(eNodeSensorType.ANALOGUE, "");
    temp.put(eNodeSensorType.SIGNAL_STRENGTH, "dBm");
    temp.put(eNodeSensorType.DISTANCE, "cm");
    // Wrapped read-only so the shared static map cannot be changed at run time.
    UNIT_MAPPING = Collections.unmodifiableMap(temp);
  }

  public IoTWorkflow(SessionFactory sessionFactory, Float accelerometerThreshold, List checkLockSchedule, Integer batteryWarnLvl, IMessageService messageService, Boolean notifyOnDeviceUpdate, AlarmWorkflow alarmWorkflow) {
    this.sessionFactory = sessionFactory;
    this.accelerometerThreshold = accelerometerThreshold;
    this.checkLockSchedule = checkLockSchedule;
    this.batteryWarnLvl = batteryWarnLvl;
    this.messageService = messageService;
    this.notifyOnDeviceUpdate = notifyOnDeviceUpdate;
    this.alarmWorkflow = alarmWorkflow;
  }

  /**
   * Fills the fields shared by every device-level alarm row. The alarm time is the message's
   * received time, so a delayed frame carries its own timestamp rather than the processing time.
   */
  private AlarmLog createGenericAlarmLog(Message message, com.elranix.glam.dbo.iot.Device dboDevice, eAlarmLogAlarmState state, eAlarmLogAlarmCategory category) {
    AlarmLog tempAlarm = new AlarmLog();
    tempAlarm.setAccessPointId(dboDevice.getDeviceAccessPointId());
    tempAlarm.setAssetId(dboDevice.getAssetId());
    tempAlarm.setAlarmLogDeviceId(dboDevice.getDeviceId());
    tempAlarm.setAlarmLogAlarmState(state);
    tempAlarm.setAlarmLogAlarmCategory(category);
    tempAlarm.setAlarmLogAlarmTime(message.getReceivedOn());
    return tempAlarm;
  }

  private AlarmLog createBatteryAlarmLog(Message message, com.elranix.glam.dbo.iot.Device dboDevice, eAlarmLogAlarmState state) {
    return createGenericAlarmLog(message, dboDevice, state, eAlarmLogAlarmCategory.BATTERY_LOW);
  }

  private AlarmLog createDeviceOfflineAlarmLog(Message message, com.elranix.glam.dbo.iot.Device dboDevice, eAlarmLogAlarmState state) {
    return createGenericAlarmLog(message, dboDevice, state, eAlarmLogAlarmCategory.DEVICE_OFFLINE);
  }

  /**
   * Loads the device whose deviceEuId equals the frame's serial, then applies revision, battery
   * and reactivation changes and stamps the last-updated time, all inside the caller's open
   * transaction. If old updates are to be ignored and the frame was received strictly before the
   * stored last-updated time, it returns ignoreUpdates true and changes nothing. Equal times still
   * count as new.
   */
  private DeviceUpdateResult handleDevice(Session s, Message message, boolean ignoreOldDeviceUpdates) throws GlamException {
    Device device = message.getDevice();
    // uniqueResult makes Hibernate throw, instead of picking one row, if the same serial is stored
    // on more than one device.
    com.elranix.glam.dbo.iot.Device dboDevice = (com.elranix.glam.dbo.iot.Device) s.createCriteria(com.elranix.glam.dbo.iot.Device.class).add(Expression.eq("deviceEuId",
        device.getSerial())).uniqueResult();
    if (dboDevice == null) {
      logger.error("Trying to update unknown device: " + device.getSerial());
      // Reject messages from unknown devices
      throw new UnknownEntityException("device", device.getSerial(), "Unknown device");
    } 

    /**
     * Determine if the device allows updates based on the received on date and
     * last updated on date of the device.
     */
    if (ignoreOldDeviceUpdates && dboDevice.getDeviceLastUpdated() != null && message.getReceivedOn().getTime() < dboDevice.getDeviceLastUpdated().getTime()) {
      return new DeviceUpdateResult(dboDevice, true);
    } 

    /*
     * Update revision number
     */
    if (device.getRevision() != null && !Objects.equals(device.getRevision(), dboDevice.getDeviceRevision())) {
      dboDevice.setDeviceRevision(device.getRevision());
    }

    /*
     * Update battery level
     */
    if (device.getBatteryLevel() != null && device.getBatteryLevel().intValue() != 0) {
      // A missing level or a level of 0 counts as no reading. Any other value is clamped into
      // 0..100, so 130 becomes 100 and -5 becomes 0.
      int currentBatteryLevel = Math.min(device.getBatteryLevel().intValue(), 100);
      currentBatteryLevel = Math.max(0, currentBatteryLevel);

      // raise alarm and handle warning only if battery level gets below warning level !!
      int lastBatteryLevel = dboDevice.getDeviceBatteryLvl();
      int warningBatteryLevel = batteryWarnLvl.intValue();
      // The alarm fires only on the downward crossing. With a warning level of 20, a stored 25
      // followed by a reported 15 raises it; a later 10 against the stored 15 does not raise it
      // again. An action log entry and an ALARM row are both written.
      if (currentBatteryLevel < warningBatteryLevel && lastBatteryLevel >= warningBatteryLevel) {
        ActionLogDao alarmHandler = new ActionLogDao();
        alarmHandler.setSessionFactory(sessionFactory);
        AlarmLogDao alarmLogger = new AlarmLogDao(sessionFactory, messageService);
        alarmHandler.createDeviceActionLog(s, dboDevice, eActionLogType.BATTERY_LOW);
        AlarmLog tempAlarm = createBatteryAlarmLog(message, dboDevice, eAlarmLogAlarmState.ALARM);
        alarmLogger.createAlarm(s, tempAlarm);
      } else {
        // Clearing needs a level above 94 while the stored level is at or below the warning level.
        // For example, a stored 15 and a reported 96 clear the BATTERY_LOW action log and write a
        // CLEARED row.
        if (currentBatteryLevel > 94 && lastBatteryLevel <= warningBatteryLevel) {
          ActionLogDao alarmHandler = new ActionLogDao();
          alarmHandler.setSessionFactory(sessionFactory);
          AlarmLogDao alarmLogger = new AlarmLogDao(sessionFactory, messageService);
          alarmHandler.clearDeviceActionLog(s, dboDevice.getDeviceId(), eActionLogType.BATTERY_LOW);
          AlarmLog tempAlarm = createBatteryAlarmLog(message, dboDevice, eAlarmLogAlarmState.CLEARED);
          alarmLogger.createAlarm(s, tempAlarm);
        }
      }

      // While the alarm is raised, a level between the warning level and the clear level is not
      // stored, so the stored level still shows the alarm and a later full level clears it.
      if (!(lastBatteryLevel < warningBatteryLevel && currentBatteryLevel >= warningBatteryLevel && currentBatteryLevel <= 94)) {
        // Trace with a warning level of 20: against a stored 15, a reported 50 is skipped, so 15
        // stays. A later reported 96 is outside the excluded range and is stored.
        dboDevice.setDeviceBatteryLvl(Integer.valueOf(currentBatteryLevel));
      }
    }
    
    /*
     * Bring the device back online when a message is received while it is in a reactivatable state
     */
    if (dboDevice.inReactivatableState()){
      // Any accepted frame clears a reactivatable device's OTA state and sets it online. The
      // DEVICE_OFFLINE action log is cleared even when the device is not in use.
      DeviceOtaStateHandler deviceOtaStateHandler = new DeviceOtaStateHandler(s, messageService);
      deviceOtaStateHandler.deviceStateClear(dboDevice);
      dboDevice.online();
      ActionLogDao alarmHandler = new ActionLogDao();
      alarmHandler.clearDeviceActionLog(s, dboDevice.getDeviceId(), eActionLogType.DEVICE_OFFLINE);
      // A CLEARED offline alarm row is written only for a device attached to an asset or an access
      // point.
      boolean inUseDevice = (dboDevice.getAssetId() != null || dboDevice.getDeviceAccessPointId() != null); 
      if (inUseDevice) {
        AlarmLog tempAlarm = createDeviceOfflineAlarmLog(message, dboDevice, eAlarmLogAlarmState.CLEARED);
        AlarmLogDao alarmLogger = new AlarmLogDao(sessionFactory, messageService);
        alarmLogger.createAlarm(s, tempAlarm);
      }
    }
    
    /*
     * Update device last updated.
     */
    dboDevice.setDeviceLastUpdated(message.getReceivedOn());

    // The last-updated time set just above is read later by handleNodeAlarmState and
    // createWorkflow as the alarm trigger time and the workflow time, so it must be the message
    // time.
    s.update(dboDevice);
    return new DeviceUpdateResult(dboDevice, false);
  }

  /**
   * Fills and saves the generic node row for a newly reported sensor. The label comes from the
   * frame or, when blank, from NodeDao, built from the sensor type and number, and the alarm
   * status always starts FALSE. Callers read getNodeId() after this save to link the type-specific
   * sensor row, relying on Hibernate assigning the identifier on save.
   */
  private void saveBaseNode(Session s, com.elranix.glam.dbo.iot.Device dboDevice, GlamNodeBase dboNode, Sensor deviceSensor, eNodeState nodeState) {
    if (dboNode == null) {
      return;
    }
    if (GeneralUtils.isNullOrEmpty(deviceSensor.getLabel())) {
      NodeDao daoNode = new NodeDao(sessionFactory);
      String nodeLabel = daoNode.getNodeLabelString(deviceSensor.getType(), deviceSensor.getId());
      dboNode.setNodeLabel(nodeLabel);
    } else {
      dboNode.setNodeLabel(deviceSensor.getLabel());
    }
    dboNode.setNodeSensorNumber(deviceSensor.getId());
    dboNode.setNodeDeviceId(dboDevice.getDeviceId());
    dboNode.setNodeSensorType(deviceSensor.getType());
    dboNode.setNodeAlarmStatus(Boolean.FALSE);
    dboNode.setNodeState(nodeState);
    AlarmLogDao daoAlarmLog = new AlarmLogDao(checkLockSchedule, messageService);
    // A node matching a lock schedule is marked to evaluate the lock on alarm. While the node is
    // operational, handleNodeAlarmState turns that mark into linkedToLock.
    if (daoAlarmLog.checkLockSchedules(dboNode)) {
      dboNode.setEvaluateLockOnAlarm(Boolean.TRUE);
    }
    s.save(dboNode);
  }
  
  /**
   * At creation, a sensor counts as operational only when the frame carries a measurement.
   */
  private eNodeState handleDefault(AnalogueSensor deviceSensor) {
    eNodeState nodeState = eNodeState.DISCOVERED;
    if (deviceSensor.getMeasurement() != null) {
      nodeState = eNodeState.OPERATIONAL;
    }
    return nodeState;
  }
  
  /**
   * Creates and saves the base node for an analogue or signal strength sensor. A unit given in the
   * frame takes precedence over the UNIT_MAPPING default.
   */
  private GlamNodeBase createBaseNode(Session s, com.elranix.glam.dbo.iot.Device dboDevice, AnalogueSensor deviceSensor) {
    GlamNodeBase dboNode = new GlamNodeBase();
    eNodeState nodeState = handleDefault(deviceSensor);
    if (GeneralUtils.isNullOrEmpty(deviceSensor.getUnit())) {
      if (UNIT_MAPPING.containsKey(deviceSensor.getType())) {
        dboNode.setNodeUnits(UNIT_MAPPING.get(deviceSensor.getType()));
      }
    } else {
      dboNode.setNodeUnits(deviceSensor.getUnit());
    }
    saveBaseNode(s, dboDevice, dboNode, deviceSensor, nodeState);
    return dboNode;
  }

  private void handleAnalogueSensorCreation(Session s, com.elranix.glam.dbo.iot.Device dboDevice, AnalogueSensor deviceSensor) {
    // The analogue row refers to the just-saved base node by its id. A sensor without a
    // measurement gets a row with no value.
    GlamNodeBase dboNode = createBaseNode(s, dboDevice, deviceSensor);
    GlamSensorAnalogueBase dboAnalogue = new GlamSensorAnalogueBase();
    dboAnalogue.setNodeId(dboNode.getNodeId());
    if (deviceSensor.getMeasurement() != null) {
      dboAnalogue.setSensorValue(deviceSensor.getMeasurement().floatValue());
    }
    s.save(dboAnalogue);
  }

  private void handleSignalStrengthSensorCreation(Session s, com.elranix.glam.dbo.iot.Device dboDevice, AnalogueSensor deviceSensor) {
    // Same creation order as the analogue path: the base node is saved first, so its id exists
    // when the signal strength row is linked to it.
    GlamNodeBase dboNode = createBaseNode(s, dboDevice, deviceSensor);
    GlamSensorSignalStrengthBase dboSensorSignalStrengthBase = new GlamSensorSignalStrengthBase();
    dboSensorSignalStrengthBase.setNodeId(dboNode.getNodeId());
    if (deviceSensor.getMeasurement() != null) {
      dboSensorSignalStrengthBase.setSensorValue(deviceSensor.getMeasurement().floatValue());
    }
    s.save(dboSensorSignalStrengthBase);
  }

  /**
   * Handles processing of the alarm state for a node.
   *
   * @param dboDevice
   * @param foundNode
   * @param reportedAlarmState
   * @return boolean
   */
  private boolean handleNodeAlarmState(com.elranix.glam.dbo.iot.Device dboDevice, IGlamNode foundNode, NextAlarmState reportedAlarmState) {
    boolean stateChanged = false;

    if (foundNode.getNodeState() == eNodeState.OPERATIONAL) {
      // Marks the node for the lock delay route; handleSensors moves such digital nodes out of the
      // normal workflow.
      if (foundNode.getEvaluateLockOnAlarm() != null && foundNode.getEvaluateLockOnAlarm()) {
        foundNode.setLinkedToLock(Boolean.TRUE);
      }
      
      /*
       * Determine if the alarm state needs to be updated.
       */
      boolean currentAlarmState = (foundNode.getNodeAlarmStatus()==null) ? false : foundNode.getNodeAlarmStatus().booleanValue();
      // Trace: current false and reported true with severity 3 give next status true, next
      // severity 3, trigger time set to the device's last-updated time, and a return of true.
      if (reportedAlarmState.getInAlarm().booleanValue() != currentAlarmState) {
        foundNode.setNodeNextAlarmStatus(reportedAlarmState.getInAlarm());
        foundNode.setNodeNextAlarmSeverity(reportedAlarmState.getSeverityId());
        stateChanged = true;

        // A pending alarm gets the device's last-updated time, which handleDevice set to the
        // message time. A pending clear drops the trigger time.
        if (foundNode.getNodeNextAlarmStatus() != null && foundNode.getNodeNextAlarmStatus().booleanValue()) {
          // Alarm trigger time
          foundNode.setNodeNextTriggeredOn(dboDevice.getDeviceLastUpdated());
        } else {
          foundNode.setNodeNextTriggeredOn(null);
        }
      } else {
        /*
         * Determine if the alarm severity needs to be updated.
         */
        if (reportedAlarmState.getSeverityId() != null && !Objects.equals(reportedAlarmState.getSeverityId(), foundNode.getNodeAlarmSeverity())) {
          // The same in or out status with a different non-null severity still counts as a change.
          // For example, a current alarm at severity 3 reported at 5 sets next severity 5 and
          // returns true.
          foundNode.setNodeNextAlarmStatus(reportedAlarmState.getInAlarm());
          foundNode.setNodeNextAlarmSeverity(reportedAlarmState.getSeverityId());
          stateChanged = true;
        }
        
        /*
         * Clear the next alarm state as there is no change of state
         */
        if (Objects.equals(reportedAlarmState.getInAlarm(), Boolean.FALSE)) {
          // When the report is clear and a pending alarm was waiting, the pending value flips to
          // FALSE and counts as a change, so the workflow sees the alarm withdrawn. Otherwise no
          // pending status is kept, and any pending severity, including one set just above, is
          // dropped.
          if (Objects.equals(foundNode.getNodeNextAlarmStatus(), Boolean.TRUE)) {
            foundNode.setNodeNextAlarmStatus(Boolean.FALSE);
            stateChanged = true;
          } else {
            foundNode.setNodeNextAlarmStatus(null);
          }
          foundNode.setNodeNextAlarmSeverity(null);
        }
      }
    } else {
      // Clear the alarm on the node
      foundNode.setNodeAlarmStatus(Boolean.FALSE);
      // The clear time uses the server clock, unlike trigger times, which follow the message time.
      foundNode.setAlarmClearedOn(Calendar.getInstance().getTime());
      foundNode.setNodeNextAlarmStatus(null);
      foundNode.setNodeNextAlarmSeverity(null);
      foundNode.setNodeNextTriggeredOn(null);
    }
    return stateChanged;
  }

  /**
   * Writes one history row for a measurement, stamped with the message time.
   */
  private void logTrend(Session s, Integer nodeId, Float value, Date receivedOn){
    GlamNodeSensorTrend glamNodeSensorTrend = new GlamNodeSensorTrend();
    glamNodeSensorTrend.setGlamNodeId(nodeId);
    glamNodeSensorTrend.setSensorValue(value);
    glamNodeSensorTrend.setSensorValueTimestamp(receivedOn);
    s.save(glamNodeSensorTrend);
  }

  /**
   * Handles only the SIGNAL_STRENGTH entry of the device's sensor map. The device's stored signal
   * strength rows are loaded once and matched by sensor type and number. Unknown sensors are
   * created; known ones get value, trend and alarm updates. Only updated nodes are returned, not
   * newly created ones.
   */
  private List<IGlamNode> handleSignalStrength(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) {
    Device device = message.getDevice();
    Iterator<eNodeSensorType> it = device.getSensors().keySet().iterator();
    List<IGlamNode>changedNodes = new ArrayList<IGlamNode>();
    // The nested criteria on the joined glamNodeBase association limits the rows to this device's
    // nodes.
    List<GlamSensorSignalStrengthBase> baseAnalogueNodes = s.createCriteria(GlamSensorSignalStrengthBase.class).
    createCriteria("glamNodeBase", 1).
    add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
    list();
    while (it.hasNext()) {
      eNodeSensorType sensorType = it.next();
      if (sensorType != eNodeSensorType.SIGNAL_STRENGTH) {
        continue;
      }
      List<AnalogueSensor> deviceSensors = (List) device.getSensors().get(sensorType);
      for (AnalogueSensor deviceSensor : deviceSensors) {
        GlamNodeBase foundBaseNode = null;
        GlamSensorSignalStrengthBase foundNode = null;
        for (GlamSensorSignalStrengthBase signalStrengthBase : baseAnalogueNodes) {
          GlamNodeBase node = signalStrengthBase.getGlamNodeBase();
          if (node.getNodeSensorType() == eNodeSensorType.SIGNAL_STRENGTH && node.getNodeSensorNumber() == deviceSensor.getId().intValue()) {
            foundNode = signalStrengthBase;
            foundBaseNode = node;
            break;
          }
        }
        // Each sensor gets its own transaction, so sensors processed earlier stay committed if a
        // later one fails.
        Transaction tx = s.beginTransaction();
        if (foundNode == null) {
          // create
          handleSignalStrengthSensorCreation(s, dboDevice, deviceSensor);
        } else {
          // update
          GlamSensorSignalStrengthBase base = foundNode;
          // Without a measurement the stored value is kept and no trend row is written, but the
          // alarm is still evaluated from the stored value.
          if (deviceSensor.getMeasurement() != null) {
            // Update state of node
            if (foundBaseNode.getNodeState() == eNodeState.DISCOVERED) {
              foundBaseNode.setNodeState(eNodeState.OPERATIONAL);
            }

            base.setSensorValue(deviceSensor.getMeasurement().floatValue());

            s.update(foundNode);
            logTrend(s, foundBaseNode.getNodeId(), deviceSensor.getMeasurement().floatValue(), message.getReceivedOn());
          }
          NodeDao nodeDao = new NodeDao();
          // The alarm is computed from the stored value and the node's reference, low and high
          // thresholds.
          NextAlarmState alarm = nodeDao.signalStrengthAlarmLogic(
              foundNode.getSensorValue(), 
              foundNode.getAlarmThresholdReference(), 
              foundNode.getAlarmThresholdLow(), 
              foundNode.getAlarmThresholdHigh());
          boolean changed = handleNodeAlarmState(dboDevice, foundBaseNode, alarm);

          // Check if node is still active or has been removed
          if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
            foundBaseNode.setNodeState(eNodeState.DISCOVERED);
          }

          s.update(foundBaseNode);
          foundBaseNode.setChanged(changed);
          changedNodes.add(foundBaseNode);
        }
        if (tx != null && !tx.wasCommitted()) {
          tx.commit();
        }
      }
    }

    // Flush any changed session data to the DB.
    s.flush();
    // Clearing detaches every loaded entity, the device included. Each later handler therefore
    // reloads its own rows, and the returned nodes are only read in memory afterwards.
    s.clear();

    return changedNodes;
  }


  /**
   * Handles every sensor map entry except SIGNAL_STRENGTH, matching stored analogue rows by the
   * entry's type and the sensor number. Known sensors get value, trend, state and alarm updates
   * driven by the node's alarm mechanism. Every updated node is returned, changed or not, with its
   * changed flag set.
   */
  private List<IGlamNode> handleAnalogueSensors(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) {
    Device device = message.getDevice();
    Iterator<eNodeSensorType> it = device.getSensors().keySet().iterator();
    List<IGlamNode>changedNodes = new ArrayList<IGlamNode>();
    List<GlamSensorAnalogueBase> baseAnalogueNodes = s.createCriteria(GlamSensorAnalogueBase.class).
    createCriteria("glamNodeBase", 1).
    add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
    list();
    while (it.hasNext()) {
      eNodeSensorType sensorType = it.next();
      if (sensorType == eNodeSensorType.SIGNAL_STRENGTH) {
        continue;
      }
      List<AnalogueSensor> deviceSensors = (List) device.getSensors().get(sensorType);
      for (AnalogueSensor deviceSensor : deviceSensors) {

        GlamNodeBase foundBaseNode = null;
        GlamSensorAnalogueBase foundNode = null;
        for (GlamSensorAnalogueBase analogueBase : baseAnalogueNodes) {
          GlamNodeBase node = analogueBase.getGlamNodeBase();
          if (node.getNodeSensorType() == sensorType && node.getNodeSensorNumber() == deviceSensor.getId().intValue()) {
            foundNode = analogueBase;
            foundBaseNode = node;
            break;
          }
        }
        Transaction tx = s.beginTransaction();
        if (foundNode == null) {
          // create
          handleAnalogueSensorCreation(s, dboDevice, deviceSensor);
        } else {
          // update
          GlamSensorAnalogueBase base = foundNode;
          if (deviceSensor.getMeasurement() != null) {
            // Update state of node
            if (foundBaseNode.getNodeState() == eNodeState.DISCOVERED) {
              foundBaseNode.setNodeState(eNodeState.OPERATIONAL);
            }

            // base and foundNode are the same object, so the server-side alarm logic below reads
            // the new value.
            base.setSensorValue(deviceSensor.getMeasurement().floatValue());

            s.update(foundNode);
            logTrend(s, foundBaseNode.getNodeId(), deviceSensor.getMeasurement().floatValue(), message.getReceivedOn());
          }

          // Check if node is still active or has been removed
          if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
            // Demoting before the alarm step sends a hidden node into handleNodeAlarmState's
            // non-operational branch, which clears any current alarm on it.
            foundBaseNode.setNodeState(eNodeState.DISCOVERED);
          }

          boolean changed = false;
          /*
           * Analogue sensor alarm logic client / server side.
           */
          boolean useDeviceFallback = false;
          boolean useDeviceAlarmLogic = false;
          NodeDao nodeDao = new NodeDao();
          // DEVICE and a missing mechanism both rely on the alarm value the sensor reports.
          // ASYMMETRICAL compares the value with the low and high thresholds on the server, and
          // REFERENCE with a reference value and band. A mechanism not listed leaves changed
          // false.
          if(foundNode.getAlarmMechanism() != null) {
            switch (foundNode.getAlarmMechanism()) {
              case DEVICE: {
                useDeviceFallback = true;
                useDeviceAlarmLogic = true;
                break;
              }
              case ASYMMETRICAL: {
                NextAlarmState alarm = nodeDao.analogueAlarmLogicServerSide(s,
                    foundNode.getNodeId(),
                    foundNode.getSensorValue(), 
                    foundNode.getAlarmThresholdLow(), 
                    foundNode.getAlarmThresholdHigh()
                );

                changed = handleNodeAlarmState(dboDevice, foundBaseNode, alarm);
                break;
              }
              case REFERENCE: {
                NextAlarmState alarm = nodeDao.analogueAlarmLogicReferenceServerSide(s,
                    foundNode.getNodeId(),
                    foundNode.getSensorValue(), 
                    foundNode.getThresholdReference(),
                    foundNode.getThresholdBand()
                );
                
                changed = handleNodeAlarmState(dboDevice, foundBaseNode, alarm);
                break;
              }
            }
          } else {
            // Enable device defaults
            useDeviceAlarmLogic = true;
            useDeviceFallback = true;
          }

          /*
          * If the node needs to fallback to the previous state just use the previous logic
          * This is also the default mechanism for alarm logic
          */
          if (useDeviceFallback) {
            // Both flags are set together in every path above, so device-side evaluation runs only
            // when the frame carries an alarm value for this sensor. Otherwise changed stays false
            // and the pending alarm fields are left as they are.
            if (deviceSensor.getAlarm() == null && useDeviceAlarmLogic) {
              if (logger.isDebugEnabled()) {
                logger.debug("Device manages alarm but not enough to know if alarm changed");
              }
            } else {
              NextAlarmState alarm = nodeDao.analogueAlarmLogicDeviceSide(s, foundNode.getNodeId(), deviceSensor.getAlarm(), base.getSensorValue());
              changed = handleNodeAlarmState(dboDevice, foundBaseNode, alarm);
            }
          }

          s.update(foundBaseNode);
          foundBaseNode.setChanged(changed);
          changedNodes.add(foundBaseNode);
        }
        if (tx != null && !tx.wasCommitted()) {
          tx.commit();
        }
      }
    }

    // Flush any changed session data to the DB.
    s.flush();
    s.clear();

    return changedNodes;
  }

  /**
   * Creates or updates GPS nodes from the frame's GPS list. Positions are stored as a JTS point,
   * and no alarm evaluation or changed-node list is produced.
   */
  private void handleGPSSensors(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) {
    Device device = message.getDevice();

    if (device.getGPSSensors() == null || device.getGPSSensors().isEmpty()) {
      return;
    }
    List<GlamSensorGPSBase> baseGPSSensors = s.createCriteria(GlamSensorGPSBase.class).
    createCriteria("glamNodeBase", 1).
    add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
    list();
    for (GPSSensor deviceSensor : device.getGPSSensors()) {
      Transaction tx = s.beginTransaction();
      GlamSensorGPSBase foundNode = null;
      GlamNodeBase foundBaseNode = null;
      for (GlamSensorGPSBase glamSensorGPSBase : baseGPSSensors) {
        GlamNodeBase node = glamSensorGPSBase.getGlamNodeBase();
        if (node.getNodeSensorType() == eNodeSensorType.GPS && node.getNodeSensorNumber() == deviceSensor.getId().intValue()) {
          foundNode = glamSensorGPSBase;
          foundBaseNode = node;
          break;
        }
      }
      if (foundNode == null) {
        // create
        GlamNodeBase dboNode = new GlamNodeBase();
        GlamSensorGPSBase dboSensor = new GlamSensorGPSBase();
        eNodeState nodeState = eNodeState.DISCOVERED;
        if (deviceSensor.getLatitude() != null && deviceSensor.getLongitude() != null) {
          nodeState = eNodeState.OPERATIONAL;
          // Create a geometry object
          Coordinate coor = new Coordinate(deviceSensor.getLongitude(), deviceSensor.getLatitude());
          dboSensor.setSensorGPSLocation(new GeometryFactory().createPoint(coor));
        }
        // A hidden sensor stays DISCOVERED even when it reports a position.
        if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
          nodeState = eNodeState.DISCOVERED;
        }
        saveBaseNode(s, dboDevice, dboNode, deviceSensor, nodeState);
        dboSensor.setNodeId(dboNode.getNodeId());
        s.save(dboSensor);
      } else {
        // update
        boolean baseNodeChanged = false;
        if (deviceSensor.getLatitude() != null && deviceSensor.getLongitude() != null) {
          if (foundBaseNode.getNodeState() == eNodeState.DISCOVERED) {
            foundBaseNode.setNodeState(eNodeState.OPERATIONAL);
            baseNodeChanged = true;
          }
          Coordinate coor = new Coordinate(deviceSensor.getLongitude(), deviceSensor.getLatitude());
          foundNode.setSensorGPSLocation(new GeometryFactory().createPoint(coor));
          s.update(foundNode);
        }
        if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
          foundBaseNode.setNodeState(eNodeState.DISCOVERED);
          baseNodeChanged = true;
        }
        // The base node is written only when its state moved, which avoids an update on every
        // position report.
        if (baseNodeChanged) {
          s.update(foundBaseNode);
        }
      }
      if (tx != null && !tx.wasCommitted()) {
        tx.commit();
      }
    }

    // Flush any changed session data to the DB.
    s.flush();
    s.clear();
  }

  /**
   * Creates or updates accelerometer nodes; any reported axis makes a node operational. Unlike the
   * analogue path, only nodes whose pending alarm changed are returned.
   */
  private List<IGlamNode> handleAccelerometerSensors(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) {
    Device device = message.getDevice();
    List<IGlamNode> changedSensor = new ArrayList<IGlamNode>();
    if (device.getAccelerometers() == null || device.getAccelerometers().isEmpty()) {
      return changedSensor;
    }

    List<GlamSensorAccelerometerBase> baseAccelerometerBase = s.createCriteria(GlamSensorAccelerometerBase.class).
    createCriteria("glamNodeBase", 1).
    add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
    list();

    for (AccelerometerSensor deviceSensor : device.getAccelerometers()) {
      Transaction tx = s.beginTransaction();
      GlamNodeBase foundBaseNode = null;
      GlamSensorAccelerometerBase foundNode = null;
      for (GlamSensorAccelerometerBase acceleromterBase : baseAccelerometerBase) {
        GlamNodeBase node = acceleromterBase.getGlamNodeBase();
        if (node.getNodeSensorType() == eNodeSensorType.ACCELEROMETER && node.getNodeSensorNumber() == deviceSensor.getId().intValue()) {
          foundBaseNode = node;
          foundNode = acceleromterBase;
          break;
        }
      }
      if (foundNode == null) {
        // create
        GlamNodeBase dboNode = new GlamNodeBase();
        eNodeState nodeState = eNodeState.DISCOVERED;
        GlamSensorAccelerometerBase glamSensorAccelerometerBase = new GlamSensorAccelerometerBase();
        if (deviceSensor.getX() != null) {
          glamSensorAccelerometerBase.setSensorXValue(deviceSensor.getX().floatValue());
          nodeState = eNodeState.OPERATIONAL;
        }
        if (deviceSensor.getY() != null) {
          glamSensorAccelerometerBase.setSensorYValue(deviceSensor.getY().floatValue());
          nodeState = eNodeState.OPERATIONAL;
        }
        if (deviceSensor.getZ() != null) {
          glamSensorAccelerometerBase.setSensorZValue(deviceSensor.getZ().floatValue());
          nodeState = eNodeState.OPERATIONAL;
        }
        if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
          nodeState = eNodeState.DISCOVERED;
        }
        saveBaseNode(s, dboDevice, dboNode, deviceSensor, nodeState);
        glamSensorAccelerometerBase.setNodeId(dboNode.getNodeId());
        s.save(glamSensorAccelerometerBase);
      } else {
        // update
        boolean validValue = false;
        // Axes missing from the frame keep their stored values. If only X is reported, the alarm
        // check and trend row below use the new X with the stored Y and Z.
        if (deviceSensor.getX() != null) {
          foundNode.setSensorXValue(deviceSensor.getX().floatValue());
          validValue = true;
        }
        if (deviceSensor.getY() != null) {
          foundNode.setSensorYValue(deviceSensor.getY().floatValue());
          validValue = true;
        }
        if (deviceSensor.getZ() != null) {
          foundNode.setSensorZValue(deviceSensor.getZ().floatValue());
          validValue = true;
        }
        if (validValue && foundBaseNode.getNodeState() == eNodeState.DISCOVERED) {
          foundBaseNode.setNodeState(eNodeState.OPERATIONAL);
        }
        if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
          foundBaseNode.setNodeState(eNodeState.DISCOVERED);
        }

        NodeDao nodeDao = new NodeDao();
        // The alarm logic gets the node with all its stored axes plus the configured threshold. A
        // hidden node was demoted just above, so its alarm is cleared instead.
        NextAlarmState alarm = nodeDao.accelerometerAlarmLogic(foundNode, accelerometerThreshold);
        boolean changed = handleNodeAlarmState(dboDevice, foundBaseNode, alarm);

        if (changed) {
          foundBaseNode.setChanged(changed);
          changedSensor.add(foundBaseNode);
        }
        s.update(foundBaseNode);
        s.update(foundNode);

        // A trend row is saved on every update, even when the frame had no axis values.
        GlamNodeAccelerometerTrend accelerometerTrend = new GlamNodeAccelerometerTrend();
        accelerometerTrend.setGlamNodeId(foundBaseNode.getNodeId());
        accelerometerTrend.setAccelerometerValueTimestamp(message.getReceivedOn());
        accelerometerTrend.setSensorXValue(foundNode.getSensorXValue());
        accelerometerTrend.setSensorYValue(foundNode.getSensorYValue());
        accelerometerTrend.setSensorZValue(foundNode.getSensorZValue());
        s.save(accelerometerTrend);
      }

      if (tx != null && !tx.wasCommitted()) {
        tx.commit();
      }
    }

    // Flush any changed session data to the DB.
    s.flush();
    s.clear();

    return changedSensor;
  }

  /**
   * Creates or updates digital input nodes. Unlike the other handlers, a newly created node falls
   * through to the update steps, so its alarm is evaluated and it is returned in the same pass.
   * Every node that reports a status is returned with its changed flag.
   */
  private List<IGlamNode> handleDigitalInputs(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) {
    Device device = message.getDevice();
    List<IGlamNode> changedSensors = new ArrayList<IGlamNode>();
    if (device.getDigitalInputs() == null || device.getDigitalInputs().isEmpty()) {
      return changedSensors;
    }
    List<GlamSensorDInputBase> baseAnalogueNodes = s.createCriteria(GlamSensorDInputBase.class).
    createCriteria("glamNodeBase", 1).
    add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
    list();

    for (DigitalSensor deviceSensor : device.getDigitalInputs()) {
      Transaction tx = s.beginTransaction();
      GlamNodeBase foundBaseNode = null;
      GlamSensorDInputBase foundNode = null;
      for (GlamSensorDInputBase glamDigitalNode : baseAnalogueNodes) {
        GlamNodeBase node = glamDigitalNode.getGlamNodeBase();
        if (node.getNodeSensorType() == eNodeSensorType.DINPUT && node.getNodeSensorNumber() == deviceSensor.getId().intValue()) {
          foundNode = glamDigitalNode;
          foundBaseNode = node;
          break;
        }
      }
      if (foundNode == null) {
        // create
        GlamNodeBase dboSensor = new GlamNodeBase();
        eNodeState nodeState = eNodeState.DISCOVERED;
        if (deviceSensor.getStatus() != null) {
          nodeState = eNodeState.OPERATIONAL;
        }
        saveBaseNode(s, dboDevice, dboSensor, deviceSensor, nodeState);
        GlamSensorDInputBase dboDigitalInput = new GlamSensorDInputBase();
        dboDigitalInput.setNodeId(dboSensor.getNodeId());
        if (deviceSensor.getStatus() != null) {
          dboDigitalInput.setSensorBitState(deviceSensor.getStatus());
        }
        s.save(dboDigitalInput);
        // Pointing the found references at the new rows lets the update steps below run on them.
        foundNode = dboDigitalInput;
        foundBaseNode = dboSensor;
      }
      // update
      boolean validValue = false;
      if (deviceSensor.getStatus() != null) {
        foundNode.setSensorBitState(deviceSensor.getStatus());
        validValue = true;
      }
      if (validValue && foundBaseNode.getNodeState() == eNodeState.DISCOVERED) {
        foundBaseNode.setNodeState(eNodeState.OPERATIONAL);
      }
      if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
        foundBaseNode.setNodeState(eNodeState.DISCOVERED);
      }
      // only if node is still valid
      if (validValue) {
        // clearedState inverts the meaning when it is set: with a cleared state of true, status
        // true means no alarm and status false means alarm. Without it, status true is the alarm.
        boolean currentState = deviceSensor.getStatus();
        if (foundNode.getClearedState() != null) {
          currentState = !Objects.equals(currentState, foundNode.getClearedState());
        }
        // An alarming input gets severity value 6 and a clear one gets none, so a clear report
        // also drops any pending severity in handleNodeAlarmState.
        NextAlarmState alarm = new NextAlarmState(currentState, (currentState) ? Short.valueOf((short) 6) : null);
        boolean changed = handleNodeAlarmState(dboDevice, foundBaseNode, alarm);

        foundBaseNode.setChanged(changed);
        changedSensors.add(foundBaseNode);
        s.update(foundNode);
      }
      // The base node is written even without a status, so a hidden flag alone is still stored.
      s.update(foundBaseNode);

      if (tx != null && !tx.wasCommitted()) {
        tx.commit();
      }
    }

    // Flush any changed session data to the DB.
    s.flush();
    s.clear();

    return changedSensors;
  }

  /**
   * Counts this device's diagnostic nodes currently in alarm and moves the device between ACTIVE
   * and ACTIVE_DEGRADED. With zero alarms, a degraded device returns to ACTIVE with a CLEARED
   * alarm; with one or more, an active device is degraded with an ALARM. Devices in other states
   * are left unchanged.
   */
  private void handleDegradedDeviceState(Session s, com.elranix.glam.dbo.iot.Device dboDevice) {
    AlarmLogDao alarmHandler = new AlarmLogDao(checkLockSchedule, messageService);
    // device state updated to degraded regarding the state of the diagnostics
    // sensors
    Number count = (Number) s
        .createCriteria(SensorDiagnostic.class)
        .add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId()))
        .add(Expression.eq("nodeAlarmStatus", true))
        .setProjection(Projections.count("nodeId")).uniqueResult();
    if (count != null) {
      // check device state
      Query q = s.createQuery("UPDATE Device SET deviceState = :deviceState WHERE deviceId = :deviceId");
      q.setInteger("deviceId", dboDevice.getDeviceId());
      if (count.intValue() <= 0 && dboDevice.getDeviceState() == eDeviceState.ACTIVE_DEGRADED) {
        // make it active
        q.setString("deviceState", eDeviceState.ACTIVE.toString());
        q.executeUpdate();
        dboDevice.setDeviceState(eDeviceState.ACTIVE);
        alarmHandler.createDeviceAlarm(s, dboDevice, eAlarmLogAlarmCategory.DEVICE_DEGRADED,
            eAlarmLogAlarmState.CLEARED);
      } else if (count.intValue() > 0 && dboDevice.getDeviceState() == eDeviceState.ACTIVE) {
        // make it degraded
        q.setString("deviceState", eDeviceState.ACTIVE_DEGRADED.toString());
        q.executeUpdate();
        dboDevice.setDeviceState(eDeviceState.ACTIVE_DEGRADED);
        alarmHandler.createDeviceAlarm(s, dboDevice, eAlarmLogAlarmCategory.DEVICE_DEGRADED,
            eAlarmLogAlarmState.ALARM);
      }
    }
  }

  /**
   * Creates or updates diagnostic inputs, which report a fault status. A new one is created only
   * when it lists links and at least one linked node of this device exists. The base node, the
   * diagnostic row and the link rows are saved in that order, because the links need the new node
   * id.
   */
  private List<IGlamNode> handleDiagnosticInputs(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) {
    List<IGlamNode> changedDiagnosticNodes = new ArrayList<IGlamNode>();
    Device device = message.getDevice();
    if (device.getDiagnosticInputs() == null || device.getDiagnosticInputs().isEmpty()) {
      return changedDiagnosticNodes;
    }
    List<GlamSensorDiagnosticBase> baseDiagnosticInputs = s.createCriteria(GlamSensorDiagnosticBase.class).
    createCriteria("glamNodeBase", 1).
    add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
    list();
    for (DiagnosticSensor deviceSensor : device.getDiagnosticInputs()) {
      Transaction tx = s.beginTransaction();
      GlamNodeBase foundBaseNode = null;
      GlamSensorDiagnosticBase foundNode = null;
      for (GlamSensorDiagnosticBase glamDiagnosticNode : baseDiagnosticInputs) {
        GlamNodeBase node = glamDiagnosticNode.getGlamNodeBase();
        if (node.getNodeSensorType() == eNodeSensorType.DIAGNOSTIC_INPUT && node.getNodeSensorNumber() == deviceSensor.getId().intValue()) {
          foundNode = glamDiagnosticNode;
          foundBaseNode = node;
          break;
        }
      }
      if (foundNode == null) {
        // create
        if (deviceSensor.getLinks() == null || deviceSensor.getLinks().isEmpty()) {
          if (logger.isDebugEnabled()) {
            logger.debug("No linked nodes ... ignoring diagnostic input");
          }
          // ignore
          continue;
        }
        NodeDao daoNode = new NodeDao(sessionFactory);
        List<Node> linkedDboSensors = daoNode.checkDiagnosticLinkedSensors(s, dboDevice.getDeviceId(), deviceSensor.getLinks());
        if (linkedDboSensors.isEmpty()) {
          if (logger.isDebugEnabled()) {
            logger.debug("No linked nodes found ... not creating diagnostic link");
          }
          continue;
        }
        // build sensor
        GlamSensorDiagnosticBase dboSensor = new GlamSensorDiagnosticBase();
        GlamNodeBase dboBaseNode = new GlamNodeBase();
        eNodeState nodeState = eNodeState.DISCOVERED;
        if (deviceSensor.getStatus() != null) {
          nodeState = eNodeState.OPERATIONAL;
          dboBaseNode.setNodeAlarmStatus(deviceSensor.getStatus());
          // On creation, the fault flag is copied from the reported status.
          dboSensor.setFaultDetected(deviceSensor.getStatus());
        }
        saveBaseNode(s, dboDevice, dboBaseNode, deviceSensor, nodeState);
        dboSensor.setNodeId(dboBaseNode.getNodeId());
        s.save(dboSensor);
        daoNode.createDiagnosticLinks(s, dboBaseNode.getNodeId(), linkedDboSensors);
      } else {
        // update
        boolean validValue = false;
        boolean baseChanged = false;
        if (deviceSensor.getStatus() != null) {
          foundNode.setFaultDetected(deviceSensor.getStatus());
          validValue = true;
        }
        if (validValue && foundBaseNode.getNodeState() == eNodeState.DISCOVERED) {
          foundBaseNode.setNodeState(eNodeState.OPERATIONAL);
          baseChanged = true;
        }
        if (deviceSensor.getHidden() != null && deviceSensor.getHidden()) {
          foundBaseNode.setNodeState(eNodeState.DISCOVERED);
          baseChanged = true;
        }
        if (validValue) {
          boolean currentState = deviceSensor.getStatus();
          // Diagnostic reports always use severity value 6, even when clearing.
          NextAlarmState alarm = new NextAlarmState(currentState, Short.valueOf((short) 6));
          boolean changed = handleNodeAlarmState(dboDevice, foundBaseNode, alarm);

          // The base node is updated only when its alarm or state moved; the diagnostic row below
          // is always updated.
          if (changed || baseChanged) {
            s.update(foundBaseNode);
          }
          foundBaseNode.setChanged(changed);
          changedDiagnosticNodes.add(foundBaseNode);
        }
        s.update(foundNode);
      }

      if (tx != null && !tx.wasCommitted()) {
        tx.commit();
      }
    }

    return changedDiagnosticNodes;
  }

  /**
   * Builds one Workflow for the device from any number of node lists, or returns null when every
   * list is empty. The Workflow is created at the first non-empty list and given the same nodes
   * list object, which is filled in afterwards. Its time is the device's last-updated time.
   */
  private Workflow createWorkflow(com.elranix.glam.dbo.iot.Device dboDevice, List<IGlamNode>... nodeLists) {
    Workflow workFlow = null;
    List<WorkflowNode> nodes = new ArrayList<WorkflowNode>();
    for (List<IGlamNode> listItems : nodeLists) {
      if (listItems.size() > 0 && workFlow == null) {
        WorkflowDevice dev = new WorkflowDevice();
        dev.setId(dboDevice.getDeviceId());
        dev.setLabel(dboDevice.getDeviceName());
        dev.setType(dboDevice.getDeviceType());
        dev.setRevision(dboDevice.getDeviceRevision());
        workFlow = new Workflow(dboDevice.getDeviceLastUpdated(), dev, nodes);
      }

      for (IGlamNode listNode : listItems) {
        WorkflowNode node = new WorkflowNode(
            listNode.getNodeId(),
            listNode.getNodeSensorNumber(),
            listNode.getNodeSensorType()
        );
        node.setAlarmState(listNode.getNodeAlarmStatus());
        if (listNode.getNodeAlarmStatus() != null) {
          // An alarmed node with no severity is reported as CRITICAL. Otherwise the stored
          // severity is converted through eAlarmSeverity.fromValue.
          if (listNode.getNodeAlarmStatus() && listNode.getNodeAlarmSeverity() == null) {
            node.setAlarmSeverity(eAlarmSeverity.CRITICAL);
          } else {
            node.setAlarmSeverity(eAlarmSeverity.fromValue(listNode.getNodeAlarmSeverity()));
          }
        }
        node.setNextAlarmState(listNode.getNodeNextAlarmStatus());
        node.setNextAlarmSeverity(eAlarmSeverity.fromValue(listNode.getNodeNextAlarmSeverity()));

        // Only nodes flagged changed carry an alarm event: ALARM when the pending status is TRUE,
        // otherwise CLEARED, with the pending severity.
        if (listNode.isChanged()) {
          WorkflowAlarm alarm = new WorkflowAlarm();

          alarm.setCategory(eAlarmLogAlarmCategory.NODE);
          alarm.setSeverity(eAlarmSeverity.fromValue(listNode.getNodeNextAlarmSeverity()));
          alarm.setState(
              Objects.equals(listNode.getNodeNextAlarmStatus(), Boolean.TRUE) ?
                  eAlarmLogAlarmState.ALARM :
                  eAlarmLogAlarmState.CLEARED);
          alarm.setTime(dboDevice.getDeviceLastUpdated());

          node.addAlarm(alarm);
        }
        nodes.add(node);
      }
    }
    return workFlow;
  }

  /**
   * Log trends only for outdated device updates
   * 
   * @param s
   * @param message
   * @param dboDevice
   */
  
  private void logTrends(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) {
    List<Node> deviceNodes = s.createCriteria(Node.class).
        add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
        list();
    Device device = message.getDevice();
    Iterator<eNodeSensorType> it = device.getSensors().keySet().iterator();

    Transaction tx = s.beginTransaction();
    while (it.hasNext()) {
      eNodeSensorType sensorType = it.next();
      List<AnalogueSensor> deviceSensors = (List) device.getSensors().get(sensorType);
      for (AnalogueSensor deviceSensor : deviceSensors) {
        Node foundNode = null;
        for (Node node : deviceNodes) {
          if (node.getNodeSensorType() == sensorType && node.getNodeSensorNumber() == deviceSensor.getId().intValue()) {
            foundNode = node;
            break;
          }
        }
        if (foundNode != null && deviceSensor.getMeasurement() != null) {
          GlamNodeSensorTrend glamNodeSensorTrend = new GlamNodeSensorTrend();
          glamNodeSensorTrend.setGlamNodeId(foundNode.getNodeId());
          glamNodeSensorTrend.setSensorValue(deviceSensor.getMeasurement().floatValue());
          glamNodeSensorTrend.setSensorValueTimestamp(message.getReceivedOn());
          s.save(glamNodeSensorTrend);

          if (logger.isDebugEnabled()) {
            logger.debug("Save old trend for node id = " + foundNode.getNodeId() + ", value = " + deviceSensor.getMeasurement()
            + ", on = " + message.getReceivedOn());
          }
        }
      }
    }
    tx.commit();
  }

  /**
   * Runs the type handlers in a fixed order on the shared session, then hands the collected nodes
   * to the alarm workflow. Each handler reloads its rows because the previous one cleared the
   * session. The method returns true whenever it completes; failures come out as exceptions.
   */
  private boolean handleSensors(Session s, Message message, com.elranix.glam.dbo.iot.Device dboDevice) throws GlamException {
    List<IGlamNode> analogueNodes = handleAnalogueSensors(s, message, dboDevice);
    List<IGlamNode> signalStrengthNodes = handleSignalStrength(s, message, dboDevice);
    handleGPSSensors(s, message, dboDevice);
    List<IGlamNode> accelerometerNodes = handleAccelerometerSensors(s, message, dboDevice);

    // Digital inputs linked to a lock are processed separately through the lock delay workflow.
    List<IGlamNode> digitalNodes = handleDigitalInputs(s, message, dboDevice);
    List<IGlamNode> lockDelay = new ArrayList<IGlamNode>();
    // Removal goes through the iterator so the list can be changed while it is walked. Only
    // digital nodes are checked for the lock link.
    for (Iterator<IGlamNode> it = digitalNodes.iterator(); it.hasNext();) {
      IGlamNode check = it.next();
      if (check.isLinkedToLock()) {
        it.remove();
        lockDelay.add(check);
      }
    }

    List<IGlamNode> diagnosticAlarms = handleDiagnosticInputs(s, message, dboDevice);
    // The lists are passed in this order, so workflow nodes appear with analogue first and
    // diagnostic last.
    Workflow workflow = createWorkflow(
        dboDevice,
        analogueNodes,
        signalStrengthNodes,
        accelerometerNodes,
        digitalNodes,
        diagnosticAlarms
    );

    if (workflow != null) {
      alarmWorkflow.getHandler().process(s, workflow);
    }

    // Lock-linked digital nodes go to processLockDelay in a workflow of their own, after the main
    // workflow.
    if (lockDelay.size() > 0) {
      Workflow lockDelayWorkflow = createWorkflow(dboDevice, lockDelay);
      if (lockDelayWorkflow != null) {
        alarmWorkflow.getHandler().processLockDelay(s, lockDelayWorkflow);
      }
    }

    // Only for trend frames, and only with notification enabled, all device nodes are reloaded in
    // a short transaction and the device update notification is sent.
    if (message.getMessageType() == Message.eMessageType.TREND_FRAME  && notifyOnDeviceUpdate != null && notifyOnDeviceUpdate) {
      NodeDao nodeHandler = new NodeDao(sessionFactory);
      s.beginTransaction();
      List<Node> deviceNodes = s.createCriteria(Node.class).
          add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId())).
          list();
      s.getTransaction().commit();
      nodeHandler.notifyDeviceUpdate(s, dboDevice, deviceNodes, messageService);
    }

    return true;
  }

  /**
   * Carries the loaded device and whether the frame was too old to apply.
   */
  private static final class DeviceUpdateResult {
    private com.elranix.glam.dbo.iot.Device dboDevice;
    private boolean ignoreUpdates;

    public DeviceUpdateResult(com.elranix.glam.dbo.iot.Device dboDevice, boolean ignoreUpdates) {
      this.dboDevice = dboDevice;
      this.ignoreUpdates = ignoreUpdates;
    }

    public com.elranix.glam.dbo.iot.Device getDboDevice() {
      return dboDevice;
    }

    public void setDboDevice(com.elranix.glam.dbo.iot.Device dboDevice) {
      this.dboDevice = dboDevice;
    }

    public boolean isIgnoreUpdates() {
      return ignoreUpdates;
    }

    public void setIgnoreUpdates(boolean ignoreUpdates) {
      this.ignoreUpdates = ignoreUpdates;
    }
  }

  /**
   * Entry point for one raw frame. It parses the frame, then runs device handling in its own
   * transaction before any sensor work. On a HibernateException the active transaction is rolled
   * back and the exception rethrown; other exceptions, such as the unknown-device rejection, pass
   * out without the rollback step. An opened session is closed in every case.
   */
  public boolean process(String jsonString, boolean ignoreOldDeviceUpdates) throws GlamException {
    FrameParser frameParser = new FrameParser();
    Message message = frameParser.parse(jsonString);

    Session s = null;
    try {
      s = sessionFactory.openSession();
      Transaction tx = s.beginTransaction();
      DeviceUpdateResult deviceUpdateResult = handleDevice(s, message, ignoreOldDeviceUpdates);
      // Committing here makes the device changes durable before sensor handling, so a later sensor
      // failure does not undo them.
      if (tx != null && !tx.wasCommitted()) {
        tx.commit();
      }

      if (deviceUpdateResult.ignoreUpdates) {
        if (logger.isInfoEnabled()) {
          logger.info("Ignore device update for [" + message.getDevice().getSerial() + "] on " + message.getReceivedOn());
        }
        if (tx != null && !tx.wasCommitted()) {
          tx.commit();
        }
        // An old frame still adds its measurements to the history through logTrends, and
        // processing then stops.
        if (deviceUpdateResult.dboDevice != null) {
          logTrends(s, message, deviceUpdateResult.dboDevice);
        }
        return true;
      }
      if (deviceUpdateResult.dboDevice != null) {
        handleSensors(s, message, deviceUpdateResult.dboDevice);
      }
    } catch (HibernateException ex) {
      logger.error("Could not process IoT device message. " + ex.getMessage());
      ex.printStackTrace();
      // ensure that the transaction is roll backed
      if (s != null) {
        if (s.getTransaction() != null && s.getTransaction().isActive()) {
          s.getTransaction().rollback();
        }
      }
      throw ex;
    } finally {
      if (s != null) {
        s.close();
      }
    }
    return true;
  }
}
