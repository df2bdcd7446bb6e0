/*
 * Base for device data access code. It holds a session factory, a message service and the acting
 * user id, all fixed at construction. findDeviceBySerial works inside a session the caller
 * supplies, so the caller owns the transaction. It returns the Device whose deviceEuId matches, or
 * throws UnknownEntityException with the SFC_UNKNOWN_DEVICE reason code.
 */
package com.elranix.glam.dao.iot.dto;

import com.elranix.glam.dbo.iot.Device;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.message.IMessageService;
import com.elranix.krest.dao.DaoBase;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoDeviceBase extends DaoBase {
    public static final Logger logger = LogManager.getLogger(DaoDeviceBase.class);

    protected final SessionFactory sessionFactory;
    protected final String userId;
    protected final IMessageService messageService;

    public DaoDeviceBase(SessionFactory sessionFactory, IMessageService messageService, String userId)
    {
        this.sessionFactory = sessionFactory;
        this.userId = userId;
        this.messageService = messageService;
    }

    /** Search the database for a device with a matching EUID.
     * If a device is found return it else throw.
     */
    public Device findDeviceBySerial(Session session, String euid) throws GlamException {
        // uniqueResult throws a HibernateException if two devices share the same euid, so the
        // caller sees that error rather than the unknown-device one.
        final Device glamDevice = (Device) session.createCriteria(Device.class)
                .add(Expression.eq("deviceEuId", euid)).uniqueResult();
        // Throwing here means callers never have to handle a null device.
        if (glamDevice == null) {
            throw new UnknownEntityException("Unknown device",
                    OtaScheduleLinkResponse.FailedReasonCode.SFC_UNKNOWN_DEVICE.toString());
        }
        return glamDevice;
    }
}
