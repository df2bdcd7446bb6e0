/*
 * Returns the numeric id of a device type found by exact name, creating the row first when no type
 * of that name exists; the caller's session does the insert inside its transaction.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.dao.iot.dto.DeviceType;
import com.elranix.glam.dbo.iot.GlamDeviceType;
import com.elranix.krest.dao.DaoBase;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class DaoDeviceType extends DaoBase {

    public int checkDeviceType(Session session, DeviceType deviceType) {
        GlamDeviceType glamDeviceType = (GlamDeviceType) session.createCriteria(GlamDeviceType.class)
            .add(Expression.eq("typeName", deviceType.getName()))
            .uniqueResult();
        if (glamDeviceType == null) {
            // A new row takes its id from the uploaded DTO; for an existing name the stored id is
            // returned and the DTO's id is ignored.
            glamDeviceType = new GlamDeviceType();
            glamDeviceType.setDeviceType(deviceType.getId());
            glamDeviceType.setTypeName(deviceType.getName());

            session.save(glamDeviceType);
        }
        return glamDeviceType.getDeviceType();
    }
}
