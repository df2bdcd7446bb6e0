package com.elranix.glam.dao.iot;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.ActionableLog.eActionLogType;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.api.iot.IOT_Enums.eAlarmLogAlarmCategory;
import com.elranix.glam.api.iot.IOT_Enums.eAlarmLogAlarmState;
import com.elranix.glam.api.iot.IOT_Enums.eDeviceState;
import com.elranix.glam.converter.ConverterAsset;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.iot.ConverterDevice;
import com.elranix.glam.converter.iot.ConverterNode;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.ApnDao;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.iot.dto.AccelerometerSensor;
import com.elranix.glam.dao.iot.dto.AirPressureSensor;
import com.elranix.glam.dao.iot.dto.AlarmThresholdBase;
import com.elranix.glam.dao.iot.dto.AnalogueSensor;
import com.elranix.glam.dao.iot.dto.BaseSensor;
import com.elranix.glam.dao.iot.dto.Credentials;
import com.elranix.glam.dao.iot.dto.CurrentSensor;
import com.elranix.glam.dao.iot.dto.DeviceApn;
import com.elranix.glam.dao.iot.dto.DeviceProfile;
import com.elranix.glam.dao.iot.dto.DeviceRegistration;
import com.elranix.glam.dao.iot.dto.DigitalInputSensor;
import com.elranix.glam.dao.iot.dto.HumiditySensor;
import com.elranix.glam.dao.iot.dto.SensorThreshold;
import com.elranix.glam.dao.iot.dto.TemperatureSensor;
import com.elranix.glam.dao.iot.dto.VoltageSensor;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamApn;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.iot.AlarmLog;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamDeviceFirmware;
import com.elranix.glam.dbo.iot.GlamDeviceHardware;
import com.elranix.glam.dbo.iot.GlamDeviceKey;
import com.elranix.glam.dbo.iot.GlamDevicePendingAction;
import com.elranix.glam.dbo.iot.GlamDeviceTypeMap;
import com.elranix.glam.dbo.iot.GlamDeviceTypeMapLink;
import com.elranix.glam.dbo.iot.GlamDeviceTypeMapLinkPK;
import com.elranix.glam.dbo.iot.GlamSensorThresholdMap;
import com.elranix.glam.dbo.iot.MqttAuthACL;
import com.elranix.glam.dbo.iot.MqttAuthACLPK;
import com.elranix.glam.dbo.iot.Node;
import com.elranix.glam.dbo.iot.sensors.IThresholdable;
import com.elranix.glam.dbo.iot.sensors.SensorAccelerometer;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;
import com.elranix.glam.dbo.iot.sensors.SensorDInput;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.HashUtils;
import com.elranix.glam.utils.IntegerUtils;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.glam.utils.PasswordGenerator;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.springframework.util.CollectionUtils;

/**
 * Hibernate DAO for IoT devices. Public methods usually open their own session and transaction,
 * commit, and on a HibernateException roll back, log and return null or a default. Overloads that
 * take a Session run inside the caller's transaction.
 */
public class DeviceDao extends DaoNumericId<Device> {

    private static final Logger logger = Logger.getLogger(DeviceDao.class);

    /**
     * Maps the order names a client may ask for to Device property names. Any unknown order falls
     * back to "deviceName" in getAll, so a client cannot sort on an arbitrary property.
     */
    private static final Map<String, String> ORDER_MAP;
    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("deviceId", "deviceId");
        temp.put("deviceName", "deviceName");
        temp.put("deviceType", "deviceType");
        temp.put("deviceCommunication", "deviceCommunication");
        temp.put("deviceBatteryLvl", "deviceBatteryLvl");
        temp.put("deviceEuId", "deviceEuId");
        temp.put("deviceAppId", "deviceAppId");
        temp.put("deviceAppKey", "deviceAppKey");
        temp.put("deviceNetId", "deviceNetId");
        temp.put("devicePac", "devicePac");
        // Repeats the "deviceCommunication" key put above. The put has no effect on the map's
        // contents.
        temp.put("deviceCommunication", "deviceCommunication");
        // The public key "deviceLockId" sorts on the "deviceAccessPointId" property.
        temp.put("deviceLockId", "deviceAccessPointId");
        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    public DeviceDao() {
    }

    public DeviceDao(SessionFactory sessionFactory) {
        setSessionFactory(sessionFactory);
    }

    private static final IOT_Enums.eNodeState NODE_REGISTERED_STATE = IOT_Enums.eNodeState.OPERATIONAL;

    /**
     * Build Device filtering Hibernate object.
     *
     * @return Criterion object for Device filter.
     */
    public Criterion buildFilter(String filterDeviceId, String filterDeviceState, String filterDeviceEUID, String filterDeviceName, String filterDeviceType, String filterDeviceCommunication, String filterDeviceRegistered) {
        Criterion filter = null;

        if (GeneralUtils.isNullOrEmpty(filterDeviceState)) {
            filter = and(filter, Expression.ne("deviceState", eDeviceState.DELETED)); // always skip deleted                       
        } else {
            try {
                eDeviceState devState = eDeviceState.fromValue(filterDeviceState);
                filter = and(filter, Expression.eq("deviceState", devState));
            } catch (Exception ex) {
                logger.error("Could not convert device state " + filterDeviceState);
                filter = and(filter, Expression.ne("deviceState", eDeviceState.DELETED)); // always skip deleted
            }
        }
        // An id filter of "12" matches deviceId 12 exactly. Ranges are accepted only for EUIDs,
        // through FilterUtils.
        if (GeneralUtils.isNotNullOrEmpty(filterDeviceId)) {
            int temp = Integer.parseInt(filterDeviceId);
            filter = and(filter, Expression.eq("deviceId", temp));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterDeviceEUID)) {
            String[] ids = FilterUtils.getStringIdRange(filterDeviceEUID);
            filter = and(filter, Expression.in("deviceEuId", ids));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterDeviceName)) {
            // '*' in the filter becomes the SQL LIKE wildcard, so "Pump*" matches "Pump", "Pump-1"
            // and so on.
            filterDeviceName = filterDeviceName.replace('*', '%');
            filter = and(filter, Expression.like("deviceName", filterDeviceName));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterDeviceType)) {
            int temp = Integer.parseInt(filterDeviceType);
            filter = and(filter, Expression.eq("deviceType", temp));
        }
        if (GeneralUtils.isNotNullOrEmpty(filterDeviceCommunication)) {
            int temp = Integer.parseInt(filterDeviceCommunication);
            filter = and(filter, Expression.eq("deviceCommunication", temp));
        }
        // Only the exact values "REGISTERED" and "NOT_REGISTERED" add a condition. Any other value
        // leaves registration unfiltered.
        if (GeneralUtils.isNotNullOrEmpty(filterDeviceRegistered)) {
            if (filterDeviceRegistered.equals("REGISTERED")) {
                filter = and(filter, Expression.eq("deviceRegistered", true));
            } else if (filterDeviceRegistered.equals("NOT_REGISTERED")) {
                filter = and(filter, Expression.eq("deviceRegistered", false));
            }
        }

        return filter;
    }

    /**
     * Build Device filtering Hibernate object for what they are assigned to
     *
     * @return Criterion object for Device assignedto filter.
     */
    public Criterion buildAssignedToFilter(String filterAssignedDeviceByName) {
        Criterion filter = null;
        if (GeneralUtils.isNotNullOrEmpty(filterAssignedDeviceByName)) {
            String tempFilter = filterAssignedDeviceByName.replace("*", "%");
            Criterion orAssignedDevices = Expression.or(
                    Expression.like("lock.accessPointDescription", tempFilter),
                    Expression.like("asset.name", tempFilter)
            );

            filter = and(filter, orAssignedDevices);
        }
        return filter;
    }

    /**
     * Build Device node filtering Hibernate object.
     *
     * @return Criterion object for Device node filter.
     */
    public Criterion buildNodeFilter(String filterNodeDeviceId) {
        Criterion filter = null;
        if (GeneralUtils.isNotNullOrEmpty(filterNodeDeviceId)) {
            String[] ids = FilterUtils.getStringIdRange(filterNodeDeviceId);
            filter = and(filter, Expression.in("accessPoint.accessPointId", ids));
        }
        return filter;
    }

    /**
     * Find all Devices.
     *
     * @param limit Limit of devices to return.
     * @param offset Number of devices to ignore.
     * @param order Return order for the Devices.
     * @param filter Filter to use.
     * @return List of found devices.
     */
    public DeviceResult<com.elranix.glam.api.iot.Device> getAll(int limit, int offset, String order, Boolean showNodes, boolean includeLock, Criterion filter, Criterion filterNodes, Criterion filterAssignedTo, String firmwareId) {
        DeviceResult<com.elranix.glam.api.iot.Device> result = new DeviceResult<>(0);
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            result = getAll(s, limit, offset, order, showNodes, includeLock, filter, filterNodes, filterAssignedTo, firmwareId);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error("Could not retrieve all Devices. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Runs a count query and then a page query on the same Criteria. The count comes first so that
     * the paging limit does not cut it short. The page is taken over distinct device ids, so the
     * left join to nodes does not repeat devices or shorten the page, and the devices of the page
     * are then loaded by id in the same order.
     */
    public DeviceResult<com.elranix.glam.api.iot.Device> getAll(Session s, int limit, int offset, String order, Boolean showNodes, boolean includeLock, Criterion filter, Criterion filterNodes, Criterion filterAssignedTo, String firmwareId) throws HibernateException {
        DeviceResult<com.elranix.glam.api.iot.Device> result = new DeviceResult<>();
        GlamDeviceFirmware glamDeviceFirmware = null;
        // When firmwareId is given, only devices with the same hardware and a different firmware
        // version are returned. A firmwareId that resolves to nothing leaves this condition out.
        if (StringUtils.isNotEmpty(firmwareId)) {
            DaoDeviceFirmware daoDeviceFirmware = new DaoDeviceFirmware(sessionFactory, null);
            glamDeviceFirmware = daoDeviceFirmware.getGlamDeviceFirmware(IntegerUtils.parse(firmwareId), s);
        }

        Criteria crit = s.createCriteria(Device.class);
        if (filter != null) {
            crit = crit.add(filter);
        }

        if (glamDeviceFirmware != null) {
            crit = crit.add(Expression.eq("deviceHardwareId", glamDeviceFirmware.getDeviceHardwareId()))
                    .add(Expression.ne("deviceFirmwareVersion", glamDeviceFirmware.getFirmwareVersion()));
        }

        // A node filter requires the node join, so nodes are also included in the output.
        if (filterNodes != null) {
            crit.createCriteria("DeviceNodes", "DeviceNodes", CriteriaSpecification.LEFT_JOIN).add(filterNodes);
            showNodes = true;
        } else if (Boolean.TRUE.equals(showNodes)) {
            crit.createCriteria("DeviceNodes", "DeviceNodes", CriteriaSpecification.LEFT_JOIN);
        }

        if (filterAssignedTo != null) {
            crit = crit.createAlias("glamAccessPoint", "lock", CriteriaSpecification.LEFT_JOIN);

            crit = crit.createAlias("glamAsset", "asset", CriteriaSpecification.LEFT_JOIN);

            crit.add(filterAssignedTo);
        }

        // The fallback applies to a null order as well as an unknown one.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "deviceName";
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id()
                .toString())).uniqueResult();

        if (num != null) {
            ConverterLock convLock = new ConverterLock();
            ConverterAsset convAsset = new ConverterAsset();

            result.setCount(num.intValue());
            crit.setProjection(Projections.distinct(Projections.id()));

            @SuppressWarnings("unchecked")
            List<Integer> deviceIds = (List<Integer>) crit.addOrder(Order.asc(hibOrder))
                    .setMaxResults(limit)
                    .setFirstResult(offset)
                    .list();

            @SuppressWarnings("unchecked")
            List<Device> glamDevices = deviceIds.isEmpty() ? null : (List<Device>) s.createCriteria(Device.class)
                    .add(Expression.in("deviceId", deviceIds))
                    .addOrder(Order.asc(hibOrder))
                    .list();

            if (glamDevices != null) {
                ConverterDevice conv = new ConverterDevice();
                for (Device device : glamDevices) {
                    com.elranix.glam.api.iot.Device deviceApi = conv.toAPIInstance(device, null);
                    // A null showNodes is treated as false.
                    if (Boolean.TRUE.equals(showNodes)) {
                        int size = device.getDeviceNodes().size();
                        if (size > 0) {
                            ConverterNode convNode = new ConverterNode();
                            for (Node deviceNode : device.getDeviceNodes()) {
                                deviceApi.getDeviceNodes().add(convNode.toAPIInstance(deviceNode, null));
                            }
                        }
                    }
                    // A device linked to a lock shows the lock only. Its asset is shown only when
                    // no lock is set.
                    if (includeLock) {
                        if (device.getGlamAccessPoint() != null) {
                            deviceApi.setLock(convLock.toMinimalAPIInstance(device.getGlamAccessPoint(), null));
                        } else if (device.getGlamAsset() != null) {
                            deviceApi.setAsset(convAsset.toAPIInstance(device.getGlamAsset()));
                        }
                    }
                    result.getList().add(deviceApi);
                }
            }
        }

        return result;
    }

    /**
     * Add Device to database. Session is automatically created.
     *
     * @param device Device to add.
     * @param errors Error handler.
     * @return Device that was added.
     */
    public com.elranix.glam.api.iot.Device create(com.elranix.glam.api.iot.Device device, ServiceErrorList errors, String userId) {
        Session s = null;
        com.elranix.glam.api.iot.Device retDev = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            retDev = create(s, device, errors, userId);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.debug("Could not add new device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return retDev;
    }

    /**
     * Add new Device to the database. Input entity needs to be validated before
     * calling this method.
     *
     * @param s Hibernate session to use.
     * @param device Device to add.
     * @param errors Error handler.
     * @return Device that was added.
     * @throws org.hibernate.HibernateException If is unable to add Device.
     */
    private com.elranix.glam.api.iot.Device create(Session s, com.elranix.glam.api.iot.Device device, ServiceErrorList errors, String userId) throws HibernateException {
        ActionLogDao actionLogHandler = new ActionLogDao();

        ConverterDevice conv = new ConverterDevice();

        Device retDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceEuId", device.getDeviceEuId())).uniqueResult();

        if (retDevice != null) {
            // Found device, means reregistration
            if (GeneralUtils.isNullOrEmpty(device.getDeviceName())) {
                device.setDeviceName(retDevice.getDeviceName());
            }
            device.setDeviceBatteryLvl(retDevice.getDeviceBatteryLvl());
            device.setDeviceRegistered(retDevice.getDeviceRegistered());
            device.setDeviceId(retDevice.getDeviceId());

            Device dboDevice = conv.toDBOInstance(device);

            dboDevice.setDeviceCreatedOn(Calendar.getInstance().getTime());
            dboDevice.setDeviceLastUpdated(retDevice.getDeviceLastUpdated());
            dboDevice.setLastChangedBy(userId);

            // The session is cleared so that the detached dboDevice, which has the same id as
            // retDevice, can be updated without a NonUniqueObjectException.
            s.clear();
            // beginTransaction is called again while the public wrapper's transaction is already
            // open.
            s.beginTransaction();
            s.update(dboDevice);
        } else {
            device.setDeviceRegistered(Boolean.FALSE);
            Device dboDevice = conv.toDBOInstance(device);

            dboDevice.setDeviceCreatedOn(Calendar.getInstance().getTime());
            dboDevice.setDeviceLastUpdated(Calendar.getInstance().getTime());
            s.save(dboDevice);

            device.setDeviceId(dboDevice.getDeviceId());

            actionLogHandler.createDeviceActionLog(s, device, eActionLogType.IOT_DEV_DISCOVERED);
        }

        return device;
    }

    /**
     * Update a Device to the database. Session is automatically created.
     *
     * @param device Device to update.
     * @param errors Error handler.
     */
    public void update(com.elranix.glam.api.iot.Device device, ServiceErrorList errors, java.util.Date updatedOn) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            update(s, device, errors, updatedOn);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Update a Device in the database. Input entity needs to be validated before
     * calling this method.
     *
     * @param s Hibernate session to use.
     * @param device Device to update.
     * @param errors Error handler.
     */
    public void update(Session s, com.elranix.glam.api.iot.Device device, ServiceErrorList errors, java.util.Date updatedOn) throws HibernateException {
        SecurityUtils.getUserId();
        ConverterDevice conv = new ConverterDevice();

        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceId", device.getDeviceId()))
                .uniqueResult();

        if (dboDevice != null) {
            dboDevice.getDeviceName();

            conv.updateDBOIntance(device, dboDevice);
            dboDevice.setLastChangedBy(SecurityUtils.getUserId());
            if (updatedOn != null) {
                dboDevice.setDeviceLastUpdated(updatedOn);
            }
            s.update(dboDevice);

        } else {
            errors.add(new EntityNotFoundError("device"));
        }
    }

    /**
     * Delete Device, sets the Device to status DELETION_PENDING.
     *
     * @param deviceId Id of Device to delete.
     * @param errors Error handler.
     * @return The deleted Device.
     */
    public com.elranix.glam.api.iot.Device delete(String deviceId, ServiceErrorList errors, String userId) {
        Session s = null;
        com.elranix.glam.api.iot.Device device = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            device = delete(s, deviceId, errors, userId);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not delete device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return device;
    }

    /**
     * Helper method which delete NB-IoT devices.
     *
     * @param s Hibernate session to use.
     * @param dboDevice Device to delete
     */
    private void deleteNbIoTDevice(Session s, Device dboDevice, String userId) {

        Query deleteNodes = s.createQuery("DELETE FROM Node where nodeDeviceId = :nodeDeviceId");
        deleteNodes.setParameter("nodeDeviceId", dboDevice.getDeviceId());
        deleteNodes.executeUpdate();

        Query deleteACL = s.createQuery("DELETE FROM  MqttAuthACL where mqttAuthACL.clientId = :clientId");
        deleteACL.setParameter("clientId", dboDevice.getDeviceEuId());
        deleteACL.executeUpdate();

        // The update before the delete records lastChangedBy on the row being removed.
        dboDevice.setLastChangedBy(userId);
        s.update(dboDevice);
        s.delete(dboDevice);
    }

    /**
     * Delete Device, changes the Device status to DELETION_PENDING.
     *
     * @param s Hibernate session to use.
     * @param deviceId Id of device to delete.
     * @param errors Error handler.
     * @return The deleted Device.
     * @throws org.hibernate.HibernateException If something goes wrong when
     * getting the DBO instance.
     */
    private com.elranix.glam.api.iot.Device delete(Session s, String deviceId, ServiceErrorList errors, String userId) throws HibernateException {
        com.elranix.glam.api.iot.Device device = null;
        ConverterDevice conv = new ConverterDevice();
        // A non-numeric id throws NumberFormatException, which the wrapper does not catch.
        int temp = Integer.parseInt(deviceId);

        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceId", temp))
                .uniqueResult();

        if (dboDevice != null) {
            // NB-IoT devices (communication 4) are removed directly
            if (dboDevice.getDeviceCommunication() != 4) {
                device = conv.toAPIInstance(dboDevice, null);
                dboDevice.setDeviceState(eDeviceState.DELETION_PENDING);
                s.update(dboDevice);
            } else {
                deleteNbIoTDevice(s, dboDevice, userId);
            }
        } else {
            errors.add(new EntityNotFoundError("device"));
        }

        return device;
    }

    /**
     * Delete pending Device.
     *
     * @param deviceId Id of the Device to delete.
     * @param errors Error handler to use.
     * @return The deleted Device, or null if the Device was not found.
     */
    public com.elranix.glam.api.iot.Device deletePendingDevice(int deviceId, ServiceErrorList errors) {
        Session s = null;
        com.elranix.glam.api.iot.Device device = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            device = deletePendingDevice(s, deviceId, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not delete device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return device;
    }

    /**
     * Delete pending Device. Sets the Device and its nodes to DELETED.
     *
     * @param s Hibernate session to use.
     * @param deviceId Id of Device to delete
     * @param errors Error handler.
     * @return Deleted Device.
     * @throws HibernateException If unable to remove Device.
     */
    private com.elranix.glam.api.iot.Device deletePendingDevice(Session s, int deviceId, ServiceErrorList errors) throws HibernateException {
        com.elranix.glam.api.iot.Device device = null;

        ConverterDevice conv = new ConverterDevice();

        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceId", deviceId))
                .uniqueResult();

        if (dboDevice != null) {
            device = conv.toAPIInstance(dboDevice, null);
            // set state and unassign the lock
            dboDevice.setDeviceState(eDeviceState.DELETED);
            dboDevice.setDeviceAccessPointId(null);
            s.update(dboDevice);

            List<Node> deviceNodes = (List<Node>) s.createCriteria(Node.class)
                    .add(Expression.eq("nodeDeviceId", deviceId))
                    .list();
            ActionLogDao alHandler = new ActionLogDao();
            alHandler.createDeviceActionLog(s, dboDevice, ActionableLog.eActionLogType.IOT_DEV_DELETED);

            if (deviceNodes != null) {
                for (Node devNode : deviceNodes) {
                    devNode.setNodeState(IOT_Enums.eNodeState.DELETED);
                    s.update(devNode);
                }
            }
        } else {
            errors.add(new EntityNotFoundError("device"));
        }
        return device;
    }

    /**
     * Assign a lock to a device.
     *
     * @param DeviceID The ID of the device to assign the key to.
     * @param LockId The ID of the lock to assign.
     * @param errors Error handler to use.
     */
    public void assign(String DeviceID, String LockId, ServiceErrorList errors) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            assign(s, DeviceID, LockId, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not assign Lock to device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    public void assignAsset(String DeviceID, int assetId, ServiceErrorList errors) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            assignAsset(s, DeviceID, assetId, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not assign Lock to device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Helper method for assigning a Device to a lock.
     *
     * @param s Hibernate session to use.
     * @param DeviceID The ID of the device to assign the key to.
     * @param LockId The ID of the lock to assign.
     * @param errors Error handler to use.
     * @throws org.hibernate.HibernateException
     */
    private void assign(Session s, String DeviceID, String LockId, ServiceErrorList errors) throws HibernateException {
        int temp = Integer.parseInt(DeviceID);

        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceId", temp))
                .uniqueResult();

        if (dboDevice == null) {
            errors.add(new EntityNotFoundError("Device"));
        } else {
            dboDevice.setAssetId(null);
            dboDevice.setDeviceAccessPointId(LockId);
            s.update(dboDevice);
        }

    }

    /**
     * This mirrors assign: the lock is cleared so that only the asset remains.
     */
    private void assignAsset(Session s, String DeviceID, int assetId, ServiceErrorList errors) throws HibernateException {
        int temp = Integer.parseInt(DeviceID);

        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceId", temp))
                .uniqueResult();

        if (dboDevice == null) {
            errors.add(new EntityNotFoundError("Device"));
        } else {
            dboDevice.setDeviceAccessPointId(null);
            dboDevice.setAssetId(assetId);
            s.update(dboDevice);
        }

    }

    /**
     * Revoke a lock from a Device.
     *
     * @param DeviceID The ID of the Device to revoke the key from.
     * @param errors Error handler to use.
     */
    public void revoke(String DeviceID, ServiceErrorList errors) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            revoke(s, DeviceID, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not unassign Lock from device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Helper method for revoking a lock from a Device.
     *
     * @param s Hibernate session to use.
     * @param DeviceID The ID of the Device to revoke the key from.
     * @param errors Error handler to use.
     * @throws org.hibernate.HibernateException
     */
    private void revoke(Session s, String DeviceID, ServiceErrorList errors) throws HibernateException {

        int temp = Integer.parseInt(DeviceID);
        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceId", temp))
                .uniqueResult();

        if (dboDevice == null) {
            errors.add(new EntityNotFoundError("Device"));
        } else {
            dboDevice.setAssetId(null);
            dboDevice.setDeviceAccessPointId(null);
            s.update(dboDevice);
        }
    }

    /**
     * Revoke a lock from a Device.
     *
     * @param LockId The ID of the lock to revoke.
     * @param errors Error handler to use.
     */
    public void revokeByLockId(String LockId, String lastChangedBy, ServiceErrorList errors) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            revokeByLockId(s, LockId, lastChangedBy, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not Lock from lock ID. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Helper method for revoking a lock from a device.
     *
     * @param s Hibernate session to use.
     * @param LockId The ID of the lock to revoke.
     * @param errors Error handler to use.
     * @throws org.hibernate.HibernateException If is unable to update the given
     * Device.
     */
    private void revokeByLockId(Session s, String LockId, String lastChangedBy, ServiceErrorList errors) throws HibernateException {

        // Bulk update
        Query q = s.createQuery("UPDATE Device SET deviceAccessPointId = null, lastChangedBy = :lastChangedBy  WHERE deviceAccessPointId = :deviceAccessPointId");
        q.setString("deviceAccessPointId", LockId);
        q.setString("lastChangedBy", lastChangedBy);
        q.executeUpdate();
    }

    /**
     * Get a Device matching the given criterion.
     *
     * @param crit Criterion to use for the search.
     * @return Device object, null if not found.
     * @throws NullPointerException If the criterion to use is null.
     */
    public Device findDeviceBy(Criterion crit) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting device by...");
        }

        if (crit == null) {
            throw new NullPointerException("Criterion CANNOT be NULL.");
        }

        Session s = null;
        Device dboDevice = null;
        Criteria c = null;

        try {
            s = sessionFactory.openSession();
            c = s.createCriteria(Device.class);
            c.createCriteria("DeviceNodes", "DeviceNodes", CriteriaSpecification.LEFT_JOIN);
            dboDevice = (Device) c.add(crit).uniqueResult();

        } catch (NonUniqueObjectException ex) {
            logger.error("Multiple instances for this criterion." + ex);
            dboDevice = (Device) c.setMaxResults(1).setFirstResult(0).list().get(0);
        } catch (HibernateException ex) {
            logger.error("Get devices caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return dboDevice;
    }

    /**
     * Check whether a Device is assigned to a lock specified by lock ID.
     *
     * @param lockId ID of the lock to search by.
     * @param errors Error handler to use.
     * @return true if a Device is assigned to the lock, null on error.
     */
    public Boolean findDeviceByLockId(String lockId, ServiceErrorList errors) {
        Session s = null;
        Boolean answer = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            answer = findDeviceByLockId(s, lockId, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not find device by lock ID. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return answer;
    }

    /**
     * Helper method for checking whether a Device is assigned to a lock
     * specified by lock ID.
     *
     * @param s Hibernate session to use.
     * @param lockId ID of the lock to search by.
     * @param errors Error handler to use.
     * @return true if a Device is assigned to the lock, false otherwise.
     * @throws org.hibernate.HibernateException If is unable to get a Device by
     * lock id.
     */
    private Boolean findDeviceByLockId(Session s, String lockId, ServiceErrorList errors) throws HibernateException {
        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceAccessPointId", lockId))
                .uniqueResult();

        if (dboDevice != null) {
            return true;
        }

        return false;
    }

    /**
     * Search Device belonging to a lock specified by lock ID.
     *
     * @param lockId ID of the lock to search by.
     * @return Device belonging to a lock, null if not found.
     */
    public Device findDeviceForLock(String lockId) {
        Session s = null;
        Device answer = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            answer = findDeviceForLock(s, lockId);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not find device by lock ID. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return answer;
    }

    /**
     * Helper method for searching Device belonging to a lock specified by lock
     * ID.
     *
     * @param s Hibernate session to use.
     * @param lockId ID of the lock to search by.
     * @return Device belonging to a lock, null if not found.
     * @throws org.hibernate.HibernateException If is unable to get a Device by
     * lock id.
     */
    private Device findDeviceForLock(Session s, String lockId) throws HibernateException {
        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceAccessPointId", lockId))
                .uniqueResult();
        if (dboDevice != null) {
            //Lazy loading issue when used in background
            dboDevice.getDeviceNodes().size();
        }
        return dboDevice;
    }

    /**
     * Delete pending Devices.
     *
     * @return List of Devices to delete.
     */
    public List<com.elranix.glam.api.iot.Device> findDeletePendingDevices() {
        Session s = null;
        List<com.elranix.glam.api.iot.Device> devices = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            devices = findDeletePendingDevices(s);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Error with finding delete pending  " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return devices;
    }

    /**
     * Find delete pending Devices.
     *
     * @param s Hibernate session to use.
     * @return List of Devices to delete.
     * @throws org.hibernate.HibernateException If is unable to get delete
     * pending devices.
     */
    private List<com.elranix.glam.api.iot.Device> findDeletePendingDevices(Session s) throws HibernateException {
        List<com.elranix.glam.api.iot.Device> devices = new ArrayList<>();
        ConverterDevice conv = new ConverterDevice();
        List<Device> dboDevices = (List<Device>) s.createCriteria(Device.class)
                .add(Expression.eq("deviceState", eDeviceState.DELETION_PENDING))
                .list();

        if (dboDevices != null) {
            for (Device dev : dboDevices) {
                com.elranix.glam.api.iot.Device apiDev = conv.toAPIInstance(dev, null);
                devices.add(apiDev);
            }

            return devices;
        }

        return null;
    }

    /**
     * Find Unregistered Devices.
     *
     * @return List of unregistered Devices.
     */
    public List<com.elranix.glam.api.iot.Device> findUnregisteredDevices() {
        Session s = null;
        List<com.elranix.glam.api.iot.Device> devices = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            devices = findUnregisteredDevices(s);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Error with finding unregistered  " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return devices;
    }

    /**
     * Find unregistered Devices.
     *
     * @param s Hibernate session to use.
     * @return List of unregistered Devices.
     * @throws org.hibernate.HibernateException If is unable to get
     * unregistered devices.
     */
    private List<com.elranix.glam.api.iot.Device> findUnregisteredDevices(Session s) throws HibernateException {
        List<com.elranix.glam.api.iot.Device> devices = new ArrayList<>();
        ConverterDevice conv = new ConverterDevice();
        List<Device> dboDevices = (List<Device>) s.createCriteria(Device.class)
                .add(Expression.eq("deviceRegistered", false))
                .list();

        if (dboDevices != null) {
            for (Device dev : dboDevices) {
                com.elranix.glam.api.iot.Device apiDev = conv.toAPIInstance(dev, null);
                devices.add(apiDev);
            }

            return devices;
        }

        return null;
    }

    /**
     * Register a Device which is not allready registered. This method will be
     * used to automaticly register IOT Devices.
     *
     * @param deviceEuId Identifier of Device i.e imei.
     * @param devCommunication Default type of communication.
     * @param errors Error handler to use.
     */
    public void registerDevice(String deviceEuId, int devCommunication, ServiceErrorList errors) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            registerDevice(s, deviceEuId, devCommunication, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Register a Device which was not registered.
     *
     * @param s Hibernate session to use.
     * @param deviceEuId Identifier of Device i.e imei.
     * @param devCommunication Default type of communication.
     * @param errors Error handler to use.
     * @throws HibernateException Unable to register Device.
     */
    public void registerDevice(Session s, String deviceEuId, int devCommunication, ServiceErrorList errors) throws HibernateException {

        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceCommunication", devCommunication))
                .add(Expression.eq("deviceEuId", deviceEuId))
                .uniqueResult();

        // do not care is deviceRegistered was null or false
        if (dboDevice == null) { // couldn't find device
            errors.add(new EntityNotFoundError("device"));
        } else {
            dboDevice.setDeviceRegistered(true);
            s.update(dboDevice);
        }
    }

    /**
     * Register a Device which was not registered.
     *
     * @param DevId Id of the Device.
     * @param errors Error handler to use.
     */
    public void registerDevice(int DevId, ServiceErrorList errors) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            registerDevice(s, DevId, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Register a Device which was not registered. This method does not send
     * registration email.
     *
     * @param s Hibernate session to use.
     * @param DevId Id of the Device to register.
     * @param errors Error handler to use.
     * @throws HibernateException Unable to register Device.
     */
    public void registerDevice(Session s, int DevId, ServiceErrorList errors) throws HibernateException {
        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceId", DevId))
                .uniqueResult();

        if (dboDevice == null) { // couldn't find device
            errors.add(new EntityNotFoundError("device"));
        } else {
            dboDevice.setDeviceRegistered(Boolean.TRUE);
            s.update(dboDevice);

            // remove IOT_DEV_DISCOVERED
            ActionLogDao actionLogHandler = new ActionLogDao();
            actionLogHandler.clearDeviceActionLog(s, dboDevice.getDeviceId().intValue(),
                    eActionLogType.IOT_DEV_DISCOVERED);
        }
    }

    /**
     * Get inactive devices
     *
     * @param timeVal time in minutes up to which we check
     * @param errors Error handler to use.
     * @return List of Devices found to not be active.
     */
    public List<com.elranix.glam.api.iot.Device> getInactiveDevices(int timeVal, IMessageService messageService, ServiceErrorList errors) {
        Session s = null;
        List<com.elranix.glam.api.iot.Device> devices = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            devices = getInactiveDevices(s, timeVal, messageService, errors);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not delete device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return devices;
    }

    /**
     * Helper method, used for getting a list of devices which has not been
     * active in the last n minutes.
     *
     * @param s Hibernate session to use.
     * @param timeVal time in minutes up to which we check
     * @param errors Error handler to use.
     * @return List of inactive devices.
     * @throws org.hibernate.HibernateException If something goes wrong when
     * getting inactive devices.
     */
    private List<com.elranix.glam.api.iot.Device> getInactiveDevices(Session s,
            int timeVal, IMessageService messageService, ServiceErrorList errors) throws HibernateException {
        ConverterDevice conv = new ConverterDevice();
        List<com.elranix.glam.api.iot.Device> apiDevices = new ArrayList<>();
        Date nowDate = new java.util.Date();
        Long nowTime = nowDate.getTime();

        // The minutes are multiplied as an int, so 60 minutes gives 3,600,000 ms. The int
        // overflows above about 35,791 minutes.
        Long oldTime = nowTime - (timeVal * 1000 * 60);
        Date oldDate = new Date(oldTime);

        List<Device> dboDevices = (List<Device>) s.createCriteria(Device.class)
                .add(Expression.le("deviceLastUpdated", oldDate))
                .add(Expression.like("deviceState", eDeviceState.ACTIVE))
                .list();

        if (dboDevices != null) {
            ActionLogDao alHandler = new ActionLogDao();
            alHandler.setSessionFactory(sessionFactory);
            AlarmLogDao AlarmLogHandler = new AlarmLogDao(sessionFactory, messageService);
            EventLogStaticLockDao normalAlarmHandler = new EventLogStaticLockDao();
            normalAlarmHandler.setSessionFactory(sessionFactory);
            // Every stale device is set offline and returned. An alarm, an event and an action log
            // are raised only when the device is assigned to a lock or an asset.
            for (Device device : dboDevices) {
                device.offline(nowDate);
                boolean inUseDevice = device.getAssetId() != null
                        || device.getDeviceAccessPointId() != null;

                // Only if in use then raise alarm and ActionLog creation
                if (inUseDevice) {
                    normalAlarmHandler.logIoTEventMessage(device.getDeviceAccessPointId(), EventLogStaticLockDao.EVT_IOT_DEVICE_OFFLINE);
                    AlarmLog tempAlarm = new AlarmLog();

                    tempAlarm.setAccessPointId(device.getDeviceAccessPointId()); // may be null                         
                    tempAlarm.setAssetId(device.getAssetId());
                    tempAlarm.setAlarmLogDeviceId(device.getDeviceId());
                    tempAlarm.setAlarmLogAlarmCategory(eAlarmLogAlarmCategory.DEVICE_OFFLINE);
                    tempAlarm.setAlarmLogAlarmState(eAlarmLogAlarmState.ALARM);
                    tempAlarm.setAlarmLogAlarmTime(Calendar.getInstance().getTime());

                    // createAlarm is given the session factory, so the alarm may be written
                    // outside this session's transaction.
                    AlarmLogHandler.createAlarm(tempAlarm);

                    alHandler.createDeviceActionLog(s, device, ActionableLog.eActionLogType.DEVICE_OFFLINE);
                }

                s.update(device);
                com.elranix.glam.api.iot.Device apiDevice = conv.toAPIInstance(device, null);
                apiDevices.add(apiDevice);
            }

            return apiDevices;
        }

        return null;
    }

    /**
     * This method is used by posting node readings from IOT Devices. This is to
     * avoid having to get the Device and then do updateDeviceRevision, which
     * occurs in many classes.
     *
     * @param DevId device id which revision to update
     * @param revision new value the node should have
     */
    public void updateDeviceRevision(int DevId, int revision) {
        Session s = null;

        try {
            s = sessionFactory.openSession();

            s.beginTransaction();
            Query q = s.createQuery("Update Device SET deviceRevision = :deviceRevision WHERE deviceId = :deviceId");
            q.setInteger("deviceId", DevId);
            q.setInteger("deviceRevision", revision);
            q.executeUpdate();
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update device revision. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Register a new Device from SentryFC plugin
     *
     * @param deviceRegistration Registration data for Device
     * @param hash hashing type used for the password of the mqtt access
     * @param userId the user registering the Device
     * @return any errors of the registration, null on error
     * @throws GlamException in case of error
     */
    public ServiceErrorList registerDevice(DeviceRegistration deviceRegistration, String hash, String userId) throws GlamException {
        Session s = null;
        ServiceErrorList errors = null;

        try {
            s = sessionFactory.openSession();
            errors = registerDevice(s, deviceRegistration, hash, userId);

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }

        }
        return errors;
    }

    /**
     * Generates a 12-character MQTT password and a 16-character device key. The hashed password
     * goes into the ACL and a pending registration action. The plain password is returned
     * Base64-encoded, only once, in the credentials. acknowledgeConfig later re-applies the ACL
     * and key from that action.
     */
    private Credentials handleDeviceCredentials(Session s, DeviceRegistration deviceRegistration, Device dboDevice, String hashing, String userId) throws GlamException {
        PasswordGenerator pwdGenerator = new PasswordGenerator.PasswordGeneratorBuilder()
                .usePunctuation(Boolean.FALSE).build();
        String password = pwdGenerator.generate(12);

        // %c in these patterns is left for the MQTT broker's ACL matching. It is not a Java format
        // argument, since the strings are only passed to format through %s.
        final String publishACL = "[{\"pattern\":\"iot/up/+/%c/#\"}]";
        final String subscribeACL = "[{\"pattern\":\"iot/down/%c/#\"}]";

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Publish: %s", publishACL));
            logger.debug(String.format("Subscribe: %s", subscribeACL));
        }

        MqttAuthACLPK authPk = new MqttAuthACLPK("", deviceRegistration.getEuId(), deviceRegistration.getEuId());
        MqttAuthACL authACL = new MqttAuthACL(authPk);
        authACL.setPublishACL(publishACL);
        authACL.setSubscribeACL(subscribeACL);

        authACL.setLastChangedBy(userId);
        String authPassword = null;
        // Any value other than "sha256", in any case, falls back to SHA-1. A null hashing value
        // throws NullPointerException.
        if (hashing.equalsIgnoreCase("sha256")) {
            authPassword = HashUtils.sha256(password);
        } else {
            authPassword = HashUtils.sha1(password);
        }
        authACL.setPassword(authPassword);
        s.saveOrUpdate(authACL);

        PasswordGenerator privateKeyGenerator = new PasswordGenerator.PasswordGeneratorBuilder()
                .usePunctuation(Boolean.FALSE).build();

        String privateKey = privateKeyGenerator.generate(16);
        // privateKey.getBytes() uses the platform charset. Since the generator excludes
        // punctuation, the characters are assumed to be ASCII-safe.
        String base64Key = Base64.getEncoder().encodeToString(privateKey.getBytes());
        GlamDeviceKey glamDeviceKey = new GlamDeviceKey();
        glamDeviceKey.setDeviceId(dboDevice.getDeviceId());
        glamDeviceKey.setPrivateKey(base64Key);
        s.saveOrUpdate(glamDeviceKey);

        Credentials credentials = new Credentials();
        credentials.setUsername(deviceRegistration.getEuId());
        credentials.setClientId(deviceRegistration.getEuId());
        credentials.setPassword(Base64.getEncoder().encodeToString(password.getBytes()));
        credentials.setPrivateKey(base64Key);

        DaoDevicePendingAction daoDevicePendingAction = new DaoDevicePendingAction(sessionFactory, userId);
        DaoDevicePendingAction.PendingDeviceRegistration action = new DaoDevicePendingAction.PendingDeviceRegistration();
        action.setPublishAcl(publishACL);
        action.setSubscribeAcl(subscribeACL);
        action.setUsername(credentials.getUsername());
        action.setClientId(credentials.getClientId());
        action.setPrivateKey(base64Key);
        action.setPassword(authPassword);

        logger.debug("Subscribe " + subscribeACL + " Publish " + publishACL);

        ObjectMapper objectMapper = JsonUtils.generateMapper();
        try {
            String strAction = objectMapper.writeValueAsString(action);
            daoDevicePendingAction.actionRegister(s, dboDevice.getDeviceId(), strAction);
        } catch (IOException e) {
            logger.error("Could not convert registration action to JSON. " + e.getMessage());
            throw new GlamException("Failed register device", "SFC_FAILED_REGISTER_DEVICE");
        }

        return credentials;
    }

    /**
     * Register a new Device from SentryFC plugin
     *
     * @param s hibernate session to use
     * @param deviceRegistration Registration data for Device
     * @param hash hashing type used for the password of the mqtt access
     * @param userId the user registering the Device
     * @return any errors of the registration
     * @throws HibernateException in case of error
     */
    public ServiceErrorList registerDevice(Session s, DeviceRegistration deviceRegistration, String hash, String userId) throws HibernateException, GlamException {
        ServiceErrorList errors = new ServiceErrorList();
        long start = System.currentTimeMillis();
        s.beginTransaction();
        // if device family set then the device has potential glam device type mapping 
        // Ensure it exists

        GlamDeviceTypeMap linkGlamDeviceType = null;
        DaoDeviceHardware daoDeviceHardware = new DaoDeviceHardware(sessionFactory, userId);
        GlamDeviceHardware glamDeviceHardware = daoDeviceHardware.find(deviceRegistration.getFamily(), deviceRegistration.getPcb());

        // Without a family no profile is found, so the communication check below always fails.
        if (StringUtils.isNotEmpty(deviceRegistration.getFamily())) {
            if (glamDeviceHardware == null) {
                logger.error("Unknown device hardware, device profile needs to be uploaded to Glam");
                throw new UnknownEntityException("Device hardware unknown, please upload it first", "SFC_UNK_DEVICE_HARDWARE");
            }

            GlamDeviceTypeMap glamDeviceTypeMap
                    = (GlamDeviceTypeMap) s.createCriteria(GlamDeviceTypeMap.class)
                            .add(Expression.eq("deviceHardwareId", glamDeviceHardware.getGdhId()))
                            .add(Expression.eq("entryType", DeviceProfile.BOARD_PROFILE))
                            .uniqueResult();
            if (glamDeviceTypeMap == null) {
                logger.error("Unknown device profile, device profile needs to be uploaded to Glam");
                throw new UnknownEntityException("Device profile not found, please upload it first", "SFC_UNK_DEVICE_PROFILE");
            }
            linkGlamDeviceType = glamDeviceTypeMap;
        }

        // A device's communication type comes only from the board profile. That makes the fallback
        // to 4 below unreachable.
        if (linkGlamDeviceType == null || linkGlamDeviceType.getDeviceCommunication() == null) {
            logger.error("Unknown device communication used");
            throw new UnknownEntityException("Unknown device communication, ensure profile is loaded", "SFC_UNK_DEVICE_COMMUNICATION");
        }

        Device dboDevice = (Device) s.createCriteria(Device.class)
                .add(Expression.eq("deviceCommunication", linkGlamDeviceType.getDeviceCommunication()))
                .add(Expression.eq("deviceEuId", deviceRegistration.getEuId()))
                .uniqueResult();

        if (dboDevice == null) {
            dboDevice = new Device();
            dboDevice.setLastChangedBy(userId);

            dboDevice.setDeviceEuId(deviceRegistration.getEuId());
            dboDevice.setDeviceCommunication(linkGlamDeviceType.getDeviceCommunication() != null ? linkGlamDeviceType.getDeviceCommunication().intValue() : 4);
            dboDevice.setDevicePac(deviceRegistration.getPac());

            dboDevice.setDeviceCreatedOn(Calendar.getInstance().getTime());
            dboDevice.setDeviceLastUpdated(Calendar.getInstance().getTime());
            dboDevice.setDeviceName(deviceRegistration.getDeviceName());

            dboDevice.setDeviceFirmwareVersion(deviceRegistration.getVersion());
            dboDevice.setDeviceBootloaderVersion(deviceRegistration.getBootloaderVersion());
            dboDevice.setDeviceCertificate(deviceRegistration.getCertificate());

            dboDevice.setDeviceReportRate(deviceRegistration.getReportRate());
            dboDevice.setDeviceTrendRate(deviceRegistration.getTrendRate());

            dboDevice.setDeviceType(linkGlamDeviceType.getDeviceType());
            if (glamDeviceHardware != null) {
                dboDevice.setDeviceHardwareId(glamDeviceHardware.getGdhId());
            }

            dboDevice.setDeviceRegistered(false);
            s.save(dboDevice);
        } else {
            dboDevice.setLastChangedBy(userId);

            // On re-registration only non-empty fields overwrite stored values. Communication, PAC
            // and certificate are not changed.
            if (StringUtils.isNotEmpty(deviceRegistration.getVersion())) {
                dboDevice.setDeviceFirmwareVersion(deviceRegistration.getVersion());
            }

            if (StringUtils.isNotEmpty(deviceRegistration.getBootloaderVersion())) {
                dboDevice.setDeviceBootloaderVersion(deviceRegistration.getBootloaderVersion());
            }

            if (StringUtils.isNotEmpty(deviceRegistration.getDeviceName())) {
                dboDevice.setDeviceName(deviceRegistration.getDeviceName());
            }

            if (deviceRegistration.getDeviceType() != null) {
                dboDevice.setDeviceType(deviceRegistration.getDeviceType());
            }
            if (glamDeviceHardware != null) {
                dboDevice.setDeviceHardwareId(glamDeviceHardware.getGdhId());
            }
            if (deviceRegistration.getReportRate() != null) {
                dboDevice.setDeviceReportRate(deviceRegistration.getReportRate());
            }
            if (deviceRegistration.getTrendRate() != null) {
                dboDevice.setDeviceTrendRate(deviceRegistration.getTrendRate());
            }

            s.update(dboDevice);

            // remove IOT_DEV_DISCOVERED
            ActionLogDao actionLogHandler = new ActionLogDao();
            actionLogHandler.clearDeviceActionLog(s, dboDevice.getDeviceId().intValue(),
                    eActionLogType.IOT_DEV_DISCOVERED);
        }

        SystemDetailDao daoSystemDetails = new SystemDetailDao();
        daoSystemDetails.setSessionFactory(getSessionFactory());
        GlamSystemDetails systemDetails = daoSystemDetails.findFirstAndOnly(s);

        Credentials credentials = null;
        // NB-IoT devices (communication 4) get MQTT credentials
        if (dboDevice.getDeviceCommunication() == 4) {
            credentials = handleDeviceCredentials(s, deviceRegistration, dboDevice, hash, userId);
            if (systemDetails != null) {
                // Handle the hostname NB-IoT devices should connect to
                credentials.setHost(systemDetails.getSystemNbIotServer());
                credentials.setPort(systemDetails.getSystemNbIotPort());

                // Handle the OTA port devices should connect to
                credentials.setOtaPort(systemDetails.getSystemOtaPort());
            }
        }
        deviceRegistration.setCredentials(credentials);

        if (linkGlamDeviceType != null) {
            GlamDeviceTypeMapLink checkLink
                    = (GlamDeviceTypeMapLink) s.createCriteria(GlamDeviceTypeMapLink.class)
                            .add(Expression.eq("glamDeviceTypeMapLinkPK.deviceId", dboDevice.getDeviceId()))
                            .uniqueResult();
            if (checkLink != null) {
                // update to existing
                if (!Objects.equals(checkLink.getGlamDeviceTypeMapLinkPK().getDeviceTypeMapId(),
                        linkGlamDeviceType.getId())) {
                    // The link's key is changed by bulk HQL, since a primary key cannot be altered
                    // through the entity.
                    Query q = s.createQuery("UPDATE GlamDeviceTypeMapLink SET glamDeviceTypeMapLinkPK.deviceTypeMapId = :deviceTypeMapId WHERE glamDeviceTypeMapLinkPK.deviceId = :deviceId");
                    q.setParameter("deviceTypeMapId", linkGlamDeviceType.getId());
                    q.setParameter("deviceId", dboDevice.getDeviceId());

                    q.executeUpdate();
                }
            } else {
                GlamDeviceTypeMapLinkPK pk = new GlamDeviceTypeMapLinkPK(dboDevice.getDeviceId(), linkGlamDeviceType.getId());
                checkLink = new GlamDeviceTypeMapLink(pk);
                checkLink.setLastChangedBy(userId);
                s.save(checkLink);
            }
        }

        deviceRegistration.setDeviceId(dboDevice.getDeviceId());

        if (systemDetails != null && systemDetails.getDefaultApnId() != null) {
            ApnDao daoApn = new ApnDao();
            GlamApn glamAPN = daoApn.findById(s, systemDetails.getDefaultApnId().intValue());

            if (glamAPN != null) {
                DeviceApn deviceApn = new DeviceApn();
                deviceApn.setName(glamAPN.getApn());
                deviceApn.setUsername(glamAPN.getApnUsername());
                deviceApn.setPassword(glamAPN.getApnPassword());

                deviceRegistration.setApn(deviceApn);
            }
        }

        // Commits the device before sensors are added, so a sensor failure leaves the device
        // registered.
        s.getTransaction().commit();

        handleDeviceSensors(s, deviceRegistration, dboDevice, userId);

        logger.info("Device registration for " + deviceRegistration.getEuId() + " took " + (System.currentTimeMillis() - start) + " ms");
        return errors;
    }

    /**
     * Handle find device. search by device serial number
     *
     * @param deviceEuIdNum device to search for
     * @return registration data for SentryFC plugins
     * @throws GlamException in case of device not found
     */
    public DeviceRegistration findDeviceBySerial(String deviceEuIdNum) throws GlamException {
        Session s = null;
        DeviceRegistration device = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            device = findDeviceBySerial(s, deviceEuIdNum);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not find device by serial number. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return device;
    }

    /**
     * Handle find device. search by device serial number
     *
     * @param s hibernate session to use
     * @param deviceEuIdNum device to search for
     * @return registration data for SentryFC plugins
     * @throws GlamException in case of device not found
     * @throws HibernateException in case of error
     */
    public DeviceRegistration findDeviceBySerial(Session s, String deviceEuIdNum) throws GlamException {
        Device dboDevice = getDeviceBySerial(s, deviceEuIdNum);
        if (dboDevice == null) {
            logger.error("Unknown device for " + deviceEuIdNum);
            throw new UnknownEntityException("Device not found", "SFC_UNK_DEVICE");
        }

        DeviceRegistration registration = new DeviceRegistration();
        registration.setDeviceId(dboDevice.getDeviceId());
        registration.setDeviceName(dboDevice.getDeviceName());
        registration.setEuId(deviceEuIdNum);
        if (dboDevice.getGlamDeviceHardware() != null) {
            registration.setPcb(dboDevice.getGlamDeviceHardware().getHwPCB());
            registration.setFamily(dboDevice.getGlamDeviceHardware().getHwFamily());
        }

        registration.setState(dboDevice.getDeviceState().toString());

        return registration;
    }

    /**
     * Method used by IOT Gateway. For the time registration method will create
     * the device credentials. Then give gateway the time to connect to the new
     * nodes. IOT Gateway will call this method to ensure device is actually
     * operational
     *
     * @param serial the serial number of the device to acknowledge
     * @param userId the user acknowledging the device
     * @return any errors preventing the acknowledgement
     * @throws GlamException in case of error
     */
    public ServiceErrorList acknowledgeConfig(String serial, String userId) throws GlamException {
        Session s = null;
        ServiceErrorList errors = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            errors = acknowledgeConfig(s, serial, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return errors;
    }

    /**
     * Method used by IOT Gateway. For the time registration method will create
     * the device credentials. Then give gateway the time to connect to the new
     * nodes. IOT Gateway will call this method to ensure device is actually
     * operational
     *
     * @param session hibernate session to use
     * @param serial the serial number of the device to acknowledge
     * @param userId the user acknowledging the device
     * @return any errors preventing the acknowledgement
     * @throws GlamException in case of error
     */
    public ServiceErrorList acknowledgeConfig(Session session, String serial, String userId) throws GlamException {
        ServiceErrorList errors = new ServiceErrorList();

        Device glamDevice = getDeviceBySerial(session, serial);
        if (glamDevice == null) {
            throw new UnknownEntityException("Unknown device", "SFC_UNKNOWN_DEVICE");
        }

        DaoDevicePendingAction daoDevicePendingAction = new DaoDevicePendingAction(sessionFactory, userId);
        GlamDevicePendingAction pendingAction = daoDevicePendingAction.getAction(session, glamDevice.getDeviceId());
        if (pendingAction == null) {
            logger.info("Registration action already handled for " + serial);
            return errors;
        }

        ObjectMapper objectMapper = JsonUtils.generateIgnoringMapper();
        try {
            DaoDevicePendingAction.PendingDeviceRegistration data
                    = objectMapper.readValue(pendingAction.getActionData(), DaoDevicePendingAction.PendingDeviceRegistration.class);

            MqttAuthACLPK authPk = new MqttAuthACLPK("", glamDevice.getDeviceEuId(), glamDevice.getDeviceEuId());
            MqttAuthACL authACL = new MqttAuthACL(authPk);
            authACL.setPublishACL(data.getPublishAcl());
            authACL.setSubscribeACL(data.getSubscribeAcl());

            authACL.setPassword(data.getPassword());
            authACL.setLastChangedBy(userId);
            session.saveOrUpdate(authACL);

            GlamDeviceKey glamDeviceKey = new GlamDeviceKey();
            glamDeviceKey.setDeviceId(glamDevice.getDeviceId());
            glamDeviceKey.setPrivateKey(data.getPrivateKey());
            session.saveOrUpdate(glamDeviceKey);

            updateDeviceState(session, glamDevice.getDeviceId(), eDeviceState.INACTIVE, userId);

            // remove pending action
            session.delete(pendingAction);
        } catch (IOException e) {
            logger.error("Unable to acknowledge registration: " + e.getMessage());
            throw new GlamException("Unable to acknowledge registration", "SFC_UNABLE_ACK_REGISTRATION");
        }

        return errors;
    }

    /**
     * Also forces deviceRegistered to true for whatever state is given, including UNCOMMISSIONED.
     */
    protected void updateDeviceState(Session s, Integer deviceId, eDeviceState state, String userId) {
        Query q = s.createQuery("UPDATE Device SET deviceState = :deviceState, lastChangedBy = :lastChangedBy, deviceRegistered = true WHERE deviceId = :deviceId");
        q.setParameter("deviceState", state);
        q.setString("lastChangedBy", userId);
        q.setParameter("deviceId", deviceId);

        q.executeUpdate();
    }

    public ServiceErrorList uncommissionDevice(String serial, String userId) throws GlamException {
        return DatabaseHandler.create(sessionFactory)
                .transactOnce((s, t) -> {
                    ServiceErrorList errors = new ServiceErrorList();

                    Device dboDevice = getDeviceBySerialWithFail(s, serial);
                    updateDeviceState(s, dboDevice.getDeviceId(), eDeviceState.UNCOMMISSIONED, userId);

                    return errors;
                });
    }

    public ServiceErrorList updateDeviceThresholds(String euid, List<SensorThreshold> thresholds, String userId) throws GlamException {
        Session s = null;
        ServiceErrorList errors = null;

        try {
            s = sessionFactory.openSession();
            errors = updateDeviceThresholds(s, euid, thresholds, userId);
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not update device. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return errors;
    }

    public ServiceErrorList updateDeviceThresholds(Session session, String euid, List<SensorThreshold> thresholds, String userId) throws GlamException {
        ServiceErrorList errors = new ServiceErrorList();

        Device glamDevice = getDeviceBySerial(session, euid);
        if (glamDevice == null) {
            throw new UnknownEntityException("Unknown device", "SFC_UNKNOWN_DEVICE");
        }
        handleDeviceThresholds(session, glamDevice, thresholds, userId);
        return errors;
    }

    /**
     * Helper method. Find a device by its serial number.
     *
     * @param session hibernate session to use
     * @param serial serial number of the device
     * @return the device, null if not found
     */
    public Device getDeviceBySerial(Session session, String serial) {
        return (Device) session.createCriteria(Device.class)
                .add(Expression.eq("deviceEuId", serial))
                .uniqueResult();
    }

    /**
     * with error if not found
     *
     * @param session
     * @param serial
     * @return
     * @throws GlamException
     */
    public Device getDeviceBySerialWithFail(Session session, String serial) throws GlamException {
        Device dboDevice = getDeviceBySerial(session, serial);
        if (dboDevice == null) {
            logger.error("Unknown device for " + serial);
            throw new UnknownEntityException("Device not found", "SFC_UNK_DEVICE");
        }
        return dboDevice;

    }

    /**
     * Nodes are created in the OPERATIONAL state.
     */
    private void handleNodeCreation(Device dboDevice, BaseSensor baseSensor, Node baseNode, IOT_Enums.eNodeSensorType sensorType) {
        baseNode.setNodeDeviceId(dboDevice.getDeviceId());
        baseNode.setNodeSensorNumber(baseSensor.getId());
        baseNode.setNodeUnits(baseSensor.getUnit());
        baseNode.setNodeSensorType(sensorType);
        baseNode.setNodeState(NODE_REGISTERED_STATE);
    }

    /**
     * On creation all three threshold values are copied, nulls included.
     */
    private void handleThresholdCreation(AlarmThresholdBase sensorThreshold, IThresholdable dboThresholdBase) {
        dboThresholdBase.setAlarmThresholdLow(sensorThreshold.getLowAlarm());
        dboThresholdBase.setAlarmThresholdHigh(sensorThreshold.getHighAlarm());
        dboThresholdBase.setAlarmThresholdDifference(sensorThreshold.getDifference());
    }

    /**
     * On update only non-null values are applied, so a partial threshold list does not clear
     * existing limits.
     */
    private void handleThresholdUpdate(AlarmThresholdBase sensorThreshold, IThresholdable dboThresholdBase) {
        if (sensorThreshold.getLowAlarm() != null) {
            dboThresholdBase.setAlarmThresholdLow(sensorThreshold.getLowAlarm());
        }
        if (sensorThreshold.getHighAlarm() != null) {
            dboThresholdBase.setAlarmThresholdHigh(sensorThreshold.getHighAlarm());
        }
        if (sensorThreshold.getDifference() != null) {
            dboThresholdBase.setAlarmThresholdDifference(sensorThreshold.getDifference());
        }
    }

    /**
     * The label is written by bulk HQL to NodeMinimal after saveOrUpdate, so a new node already
     * has its id by then.
     */
    private void handleNodeLabel(Session s, int nodeId, BaseSensor sensor) {
        if (sensor.getLabel() != null) {
            Query q = s.createQuery("UPDATE NodeMinimal SET nodeLabel = :nodeLabel WHERE nodeId = :nodeId");
            q.setParameter("nodeId", nodeId);
            q.setParameter("nodeLabel", sensor.getLabel());
            q.executeUpdate();
        }
    }

    private void handleTemperatureSensor(Session s, Device dboDevice, TemperatureSensor sensor) {
        handleGenericAnalogueSensor(s, dboDevice, sensor, IOT_Enums.eNodeSensorType.TEMPERATURE);
    }

    private void handleHumiditySensor(Session s, Device dboDevice, HumiditySensor sensor) {
        handleGenericAnalogueSensor(s, dboDevice, sensor, IOT_Enums.eNodeSensorType.HUMIDITY);
    }

    private void handleVoltageSensor(Session s, Device dboDevice, VoltageSensor sensor) {
        handleGenericAnalogueSensor(s, dboDevice, sensor, IOT_Enums.eNodeSensorType.VOLTAGE);
    }

    private void handleCurrentSensor(Session s, Device dboDevice, CurrentSensor sensor) {
        handleGenericAnalogueSensor(s, dboDevice, sensor, IOT_Enums.eNodeSensorType.CURRENT);
    }

    private void handleAnalogueSensor(Session s, Device dboDevice, AnalogueSensor sensor) {
        handleGenericAnalogueSensor(s, dboDevice, sensor, IOT_Enums.eNodeSensorType.ANALOGUE);
    }

    private void handleAirPressureSensor(Session s, Device dboDevice, AirPressureSensor sensor) {
        handleGenericAnalogueSensor(s, dboDevice, sensor, IOT_Enums.eNodeSensorType.AIR_PRESSURE);
    }

    /**
     * An analogue node is identified by device, sensor type and sensor number. The node is created
     * if missing, otherwise only its thresholds are updated.
     */
    private void handleGenericAnalogueSensor(Session s, Device dboDevice, AlarmThresholdBase sensor, IOT_Enums.eNodeSensorType sensorType) {
        SensorAnalogue dboSensor = (SensorAnalogue) s.createCriteria(SensorAnalogue.class)
                .add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId()))
                .add(Expression.eq("nodeSensorType", sensorType))
                .add(Expression.eq("nodeSensorNumber", sensor.getId()))
                .uniqueResult();

        if (dboSensor == null) {
            dboSensor = new SensorAnalogue();

            handleNodeCreation(dboDevice, sensor, dboSensor, sensorType);

            handleThresholdCreation(sensor, dboSensor);
        } else {
            handleThresholdUpdate(sensor, dboSensor);
        }

        s.saveOrUpdate(dboSensor);

        handleNodeLabel(s, dboSensor.getNodeId(), sensor);
    }

    private void handleAccelerometerSensor(Session s, Device dboDevice, AccelerometerSensor sensor) {
        SensorAccelerometer dboSensor = (SensorAccelerometer) s.createCriteria(SensorAccelerometer.class)
                .add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId()))
                .add(Expression.eq("nodeSensorNumber", sensor.getId()))
                .uniqueResult();

        if (dboSensor == null) {
            dboSensor = new SensorAccelerometer();
            handleNodeCreation(dboDevice, sensor, dboSensor, IOT_Enums.eNodeSensorType.ACCELEROMETER);
            dboSensor.setAlarmThresholdTrigger(sensor.getDifference());

        } else if (sensor.getDifference() != null) {
            dboSensor.setAlarmThresholdTrigger(sensor.getDifference());
        }

        s.saveOrUpdate(dboSensor);

        handleNodeLabel(s, dboSensor.getNodeId(), sensor);
    }

    private void handleDigitalInputSensor(Session s, Device dboDevice, DigitalInputSensor sensor) {
        SensorDInput dboSensor = (SensorDInput) s.createCriteria(SensorDInput.class)
                .add(Expression.eq("nodeDeviceId", dboDevice.getDeviceId()))
                .add(Expression.eq("nodeSensorNumber", sensor.getId()))
                .uniqueResult();

        if (dboSensor == null) {
            dboSensor = new SensorDInput();
            handleNodeCreation(dboDevice, sensor, dboSensor, IOT_Enums.eNodeSensorType.DINPUT);
        }

        if (sensor.getClearedState() != null) {
            dboSensor.setClearedState(sensor.getClearedState());
        }

        s.saveOrUpdate(dboSensor);

        handleNodeLabel(s, dboSensor.getNodeId(), sensor);
    }

    /**
     * Each threshold label is resolved through GlamSensorThresholdMap to a node type and number.
     * Unknown labels, and types with no case below, are skipped, but their empty transaction is
     * still committed. One transaction per threshold means the earlier thresholds persist if a
     * later one fails.
     */
    private void handleDeviceThresholds(Session s, Device dboDevice, List<SensorThreshold> thresholds, String userId) {
        if (!CollectionUtils.isEmpty(thresholds)) {
            for (SensorThreshold sensorThreshold : thresholds) {
                s.beginTransaction();
                GlamSensorThresholdMap glamSensorThresholdMap
                        = (GlamSensorThresholdMap) s.createCriteria(GlamSensorThresholdMap.class)
                                .add(Expression.eq("thresholdLabel", sensorThreshold.getLabel()))
                                .uniqueResult();
                if (glamSensorThresholdMap != null) {
                    AlarmThresholdBase baseSensor = null;

                    // Only analogue-style types get a sensor object here. Accelerometer is handled
                    // separately, and other types leave baseSensor null.
                    switch (glamSensorThresholdMap.getNodType()) {
                        case TEMPERATURE:
                            baseSensor = new TemperatureSensor();
                            break;
                        case HUMIDITY:
                            baseSensor = new HumiditySensor();
                            break;
                        case AIR_PRESSURE:
                            baseSensor = new AirPressureSensor();
                            break;

                        case ANALOGUE:
                            baseSensor = new AnalogueSensor();
                            break;

                        case CURRENT:
                            baseSensor = new CurrentSensor();
                            break;
                        case VOLTAGE:
                            baseSensor = new VoltageSensor();
                            break;
                    }

                    switch (glamSensorThresholdMap.getNodType()) {
                        case ACCELEROMETER:
                            AccelerometerSensor sensor = new AccelerometerSensor();
                            sensor.setId(glamSensorThresholdMap.getNodeNumber());
                            sensor.setLabel(glamSensorThresholdMap.getNodeLabel());
                            sensor.setDifference(sensorThreshold.getDifference());
                            handleAccelerometerSensor(s, dboDevice, sensor);
                            break;

                        default:
                            if (baseSensor != null) {
                                baseSensor.setId(glamSensorThresholdMap.getNodeNumber());
                                baseSensor.setLabel(glamSensorThresholdMap.getNodeLabel());
                                baseSensor.setHighAlarm(sensorThreshold.getHigh());
                                baseSensor.setLowAlarm(sensorThreshold.getLow());
                                baseSensor.setDifference(sensorThreshold.getDifference());
                                handleGenericAnalogueSensor(s, dboDevice, baseSensor, glamSensorThresholdMap.getNodType());
                            }
                            break;
                    }
                }
                s.getTransaction().commit();
            }
        }
    }

    /**
     * Each sensor is saved in its own transaction on the session, after the registration commit.
     * Thresholds are applied last, so they update the nodes created here.
     */
    private void handleDeviceSensors(Session s, DeviceRegistration deviceRegistration, Device dboDevice, String userId) {
        if (!CollectionUtils.isEmpty(deviceRegistration.getTemperature())) {
            for (TemperatureSensor sensor : deviceRegistration.getTemperature()) {
                s.beginTransaction();
                handleTemperatureSensor(s, dboDevice, sensor);
                s.getTransaction().commit();
            }
        }

        if (!CollectionUtils.isEmpty(deviceRegistration.getHumidity())) {
            for (HumiditySensor sensor : deviceRegistration.getHumidity()) {
                s.beginTransaction();
                handleHumiditySensor(s, dboDevice, sensor);
                s.getTransaction().commit();
            }
        }

        if (!CollectionUtils.isEmpty(deviceRegistration.getVoltage())) {
            for (VoltageSensor sensor : deviceRegistration.getVoltage()) {
                s.beginTransaction();
                handleVoltageSensor(s, dboDevice, sensor);
                s.getTransaction().commit();
            }
        }

        if (!CollectionUtils.isEmpty(deviceRegistration.getCurrent())) {
            for (CurrentSensor sensor : deviceRegistration.getCurrent()) {
                s.beginTransaction();
                handleCurrentSensor(s, dboDevice, sensor);
                s.getTransaction().commit();
            }
        }

        if (!CollectionUtils.isEmpty(deviceRegistration.getAnalogue())) {
            for (AnalogueSensor sensor : deviceRegistration.getAnalogue()) {
                s.beginTransaction();
                handleAnalogueSensor(s, dboDevice, sensor);
                s.getTransaction().commit();
            }
        }

        if (!CollectionUtils.isEmpty(deviceRegistration.getDigitalInput())) {
            for (DigitalInputSensor sensor : deviceRegistration.getDigitalInput()) {
                s.beginTransaction();
                handleDigitalInputSensor(s, dboDevice, sensor);
                s.getTransaction().commit();
            }
        }

        handleDeviceThresholds(s, dboDevice, deviceRegistration.getThresholds(), userId);
    }

    /**
     * match "bw" gives "desc%" and "ew" gives "%desc", so "bw" matches names starting with desc and
     * "ew" names ending with it. Any other match finds the text anywhere in the name. The results are
     * ordered by name descending.
     */
    public List<Device> getAutoCompleteName(String desc, String match, int limit) {

        Criterion crit = null;
        if ((match == null) || (match.isEmpty())) {
            crit = Expression.like("deviceName", "%" + desc + "%");
        } else if ("bw".equals(match)) {
            crit = Expression.like("deviceName", desc + "%");
        } else if ("ew".equals(match)) {
            crit = Expression.like("deviceName", "%" + desc);
        } else {
            crit = Expression.like("deviceName", "%" + desc + "%");
        }

        Order order = Order.desc("deviceName");

        if (logger.isDebugEnabled()) {
            logger.debug("Getting device names...");
        }

        Session s = null;
        List<Device> autoListItems = new ArrayList<>();

        try {
            s = sessionFactory.openSession();
            Criteria mainCrit = s.createCriteria(Device.class);
            mainCrit.add(crit);

            // Always false, so only the plain query branch runs.
            boolean useDistinct = false;
            if (useDistinct) {
                mainCrit.setProjection(Projections.distinct(Projections.id()));
                List<String> lockIds = mainCrit.setMaxResults(limit).addOrder(order).list();

                // Using the gathered lock ids go find the keys associated with them                        
                if (lockIds.size() > 0) {
                    Criteria critLockId = s.createCriteria(GlamAccessPoint.class);

                    autoListItems = critLockId.add(Expression.in("accessPointId", lockIds)).list();
                }
            } else {
                // If uniqueness is not needed then life is much easier
                autoListItems = mainCrit.setMaxResults(limit).addOrder(order).list();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Number of keyholders: " + autoListItems.size());
            }

        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return autoListItems;
    }

}
