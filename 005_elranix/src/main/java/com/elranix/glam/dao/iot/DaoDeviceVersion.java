/*
 * Brings a device's stored firmware, bootloader and modem version strings in line with newly
 * reported values, inside one transaction opened through DatabaseHandler. The device is found by
 * its serial, each field is compared with StringUtils.equals, and only differing fields get an HQL
 * bulk UPDATE keyed by deviceId. The only return is TRUE, reached when no exception is raised.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.DaoDeviceBase;
import com.elranix.glam.dao.iot.dto.DeviceVersionUpdate;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.message.IMessageService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class DaoDeviceVersion extends DaoDeviceBase {

    private static final Logger logger = LogManager.getLogger(DaoDeviceVersion.class);

    public DaoDeviceVersion(SessionFactory sessionFactory, IMessageService messageService, String userId) {
        super(sessionFactory, messageService, userId);
    }

    public Boolean check(String euid, DeviceVersionUpdate updateInfo) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.transactOnce((session, tx) -> {

            final Device glamDevice = findDeviceBySerial(session, euid);
            // StringUtils.equals treats two nulls as equal: stored "1.2" with reported "1.3" runs
            // the update, both null skips it, and stored "1.2" with reported null sets the column
            // to null.
            if (!StringUtils.equals(glamDevice.getDeviceFirmwareVersion(), updateInfo.getVersion())) {
                // A bulk HQL update goes straight to the database and leaves the loaded glamDevice
                // unchanged, so the later comparisons still read its in-memory values.
                Query q = session.createQuery("UPDATE Device SET deviceFirmwareVersion = :newVersion WHERE deviceId = :deviceId");
                q.setParameter("deviceId", glamDevice.getDeviceId());
                q.setParameter("newVersion", updateInfo.getVersion());
                q.executeUpdate();
            }

            if (!StringUtils.equals(glamDevice.getDeviceBootloaderVersion(), updateInfo.getBootloaderVersion())) {
                Query q = session.createQuery("UPDATE Device SET deviceBootloaderVersion = :newVersion WHERE deviceId = :deviceId");
                q.setParameter("deviceId", glamDevice.getDeviceId());
                q.setParameter("newVersion", updateInfo.getBootloaderVersion());
                q.executeUpdate();
            }
            if (!StringUtils.equals(glamDevice.getDeviceModemVersion(), updateInfo.getModemVersion())) {
                Query q = session.createQuery("UPDATE Device SET deviceModemVersion = :newVersion WHERE deviceId = :deviceId");
                q.setParameter("deviceId", glamDevice.getDeviceId());
                q.setParameter("newVersion", updateInfo.getModemVersion());
                q.executeUpdate();
            }
            return Boolean.TRUE;
        });
    }
}
