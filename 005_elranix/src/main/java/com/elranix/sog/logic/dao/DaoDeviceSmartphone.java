/*
 * Creates or refreshes a smartphone device record keyed by its device id, inside a single
 * transaction run by DatabaseHandler. The incoming lastChangedOn is in seconds and is compared
 * with the stored lastSeen, so older or equal reports leave the stored fields untouched.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.api.DeviceSmartphone;
import com.elranix.sog.logic.dbo.GlamDeviceSmartphone;
import com.elranix.sog.logic.exception.GlamException;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;

public class DaoDeviceSmartphone
        extends DaoNumericId<GlamDeviceSmartphone>
{

    private static final Logger logger = LogManager
            .getLogger(DaoDeviceSmartphone.class);

    public DaoDeviceSmartphone(SessionFactory sessionFactory)
    {
        super();
        this.sessionFactory = sessionFactory;
    }

    /**
     * Returns the same object that was passed in, with the database id set, whether or not
     * anything was written. GlamException is thrown when the device id or the change time is
     * missing.
     */
    public DeviceSmartphone createOrUpdate(DeviceSmartphone deviceSmartphone)
            throws GlamException
    {
        DatabaseHandler handler = DatabaseHandler.create(this.sessionFactory);
        return handler.transactOnce((Session session,Transaction
                transaction) -> {
            // Both checks run inside the transaction before any query, so invalid input touches no
            // rows.
            if (StringUtils.isEmpty(deviceSmartphone.getDeviceId()))
            {
                throw new GlamException("Expect device id",
                        "REQ_DEVICE_ID");
            }

            if (deviceSmartphone
                    .getLastChangedOn() == null)
            {
                throw new GlamException(
                        "Expect last change on",
                        "REQ_LAST_CHANGE_ON");
            }

            GlamDeviceSmartphone glamDeviceSmartphone = (GlamDeviceSmartphone)
                    session.createCriteria(
                            GlamDeviceSmartphone.class)
                            .add(Expression
                                    .eq("deviceId", deviceSmartphone
                                            .getDeviceId()))
                            .uniqueResult();

            boolean newEntry = false;

            // The user id is set only when the row is created and is never changed by later calls
            // for the same device.
            if (glamDeviceSmartphone == null)
            {
                newEntry = true;
                glamDeviceSmartphone = new GlamDeviceSmartphone();
                glamDeviceSmartphone.setDeviceId(deviceSmartphone.getDeviceId());
                glamDeviceSmartphone.setUserId(deviceSmartphone.getUserId());
            }

            boolean updated = false;
            if (!newEntry)
            {
                // Seconds are converted to milliseconds for Date: lastChangedOn 1700 becomes
                // 1,700,000 ms after the epoch.
                Date timeChanged = new Date(deviceSmartphone
                        .getLastChangedOn().intValue() * 1000L);
                // The update happens only when the stored lastSeen is strictly earlier; an equal
                // time counts as already applied.
                updated = glamDeviceSmartphone.getLastSeen().before(
                        timeChanged);
            }

            if (newEntry || updated)
            {
                glamDeviceSmartphone.setName(deviceSmartphone
                        .getName());

                glamDeviceSmartphone.setVersion(deviceSmartphone
                        .getVersion());

                // An empty or null OS name is stored as "UNKNOWN".
                if (StringUtils
                        .isEmpty(deviceSmartphone.getOs()))
                {
                    glamDeviceSmartphone.setOs("UNKNOWN");
                }
                else
                {
                    glamDeviceSmartphone.setOs(deviceSmartphone.getOs());
                }

                Date lastSeen = new Date(deviceSmartphone
                        .getLastChangedOn().intValue()
                        * 1000L);
                // lastSeen takes the reported change time, not the server clock, so the next
                // comparison uses the same time base.
                glamDeviceSmartphone.setLastSeen(lastSeen);
                session.saveOrUpdate(glamDeviceSmartphone);
            }

            // For a new entry, the id is read after saveOrUpdate, which assigns it within this
            // session.
            deviceSmartphone.setId(glamDeviceSmartphone.getId());
            return deviceSmartphone;
        });
    }
}
