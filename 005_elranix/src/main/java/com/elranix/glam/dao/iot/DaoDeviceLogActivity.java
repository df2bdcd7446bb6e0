/*
 * Records and lists activity log entries for IoT devices through Hibernate. log resolves a device
 * by its serial and saves one entry holding the device's numeric id, the serial, the caller's code
 * and meta, and the current time. getAll pages through stored entries, optionally for one device,
 * and replaces each entry's code with a template text from the activity lookup table when one
 * exists. Each public method opens its own DatabaseHandler and does its work inside transactOnce,
 * so callers pass no session.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.converter.ConvertActivityLogDevice;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.ActivityLogDevice;
import com.elranix.glam.dao.iot.dto.ActivityLogDeviceCreate;
import com.elranix.glam.dao.iot.dto.DaoDeviceBase;
import com.elranix.glam.dbo.GlamActivityLookup;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamActivityLogDevice;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DateUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class DaoDeviceLogActivity extends DaoDeviceBase {

    private static final Logger logger = LogManager.getLogger(DaoDeviceLogActivity.class);

    public DaoDeviceLogActivity(SessionFactory sessionFactory, IMessageService messageService, String userId) {
        super(sessionFactory, messageService, userId);
    }

    public Boolean log(final String euid, final ActivityLogDeviceCreate updateInfo) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        // The lambda's return value becomes log's result; the GlamException for an unknown serial
        // leaves the lambda before anything is saved.
        return handler.transactOnce((s, tx) -> {
            Device glamDevice = findDeviceBySerial(s, euid);
            if (glamDevice == null) {
                throw new GlamException("Unknown device", "SFC_UNK_DEVICE");
            }

            GlamActivityLogDevice log = new GlamActivityLogDevice();
            // Both the numeric id and the serial are stored; getAll filters on the numeric
            // deviceId.
            log.setDeviceId(glamDevice.getDeviceId());
            log.setDeviceEuid(euid);
            log.setCode(updateInfo.getCode());
            log.setMeta(updateInfo.getMeta());
            log.setTime(DateUtils.getUTCDate());

            s.save(log);

            return Boolean.TRUE;
        });


    }

    public CenterResult<ActivityLogDevice> getAll(int offset, int limit, String deviceId) throws GlamException {

        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.transactOnce((s, tx) -> {

            CenterResult<ActivityLogDevice> result = new CenterResult<>();

            Criteria crit = s.createCriteria(GlamActivityLogDevice.class);
            // When parseToInt yields null, no filter is added and the query covers every device's
            // entries.
            Integer intAllowedForDeviceId = GeneralUtils.parseToInt(deviceId);
            if (intAllowedForDeviceId != null) {
                crit = crit.add(Expression.eq("deviceId", intAllowedForDeviceId));
            }
            // The count is taken over the whole filtered set before paging, so it can exceed the
            // list size: with 45 matches, offset 40 and limit 10, count is 45 and five rows come
            // back.
            Number num = (Number) crit
                    .setProjection(Projections.countDistinct(Projections.id().toString()))
                    .uniqueResult();
            if (num != null) {
                result.setCount(num.intValue());

                // Clearing the projection and restoring ROOT_ENTITY turns the same Criteria back
                // into an entity query; otherwise list would return the count again.
                crit.setProjection(null);
                crit.setResultTransformer(Criteria.ROOT_ENTITY);

                // The cache lives for this call only and holds only codes that have a lookup row;
                // a code without one is queried again on every row carrying it, and its message
                // stays the raw code.
                Map<String, String> lookupCache = new HashMap<>();

                List<GlamActivityLogDevice> glamDeviceLogs = crit
                        .setMaxResults(limit)
                        .setFirstResult(offset)
                        .list();

                for (GlamActivityLogDevice glamLog : glamDeviceLogs) {
                    String message = glamLog.getCode();

                    if (lookupCache.containsKey(glamLog.getCode())) {
                        message = lookupCache.get(glamLog.getCode());
                    } else {

                        GlamActivityLookup glamActivityLookup = (GlamActivityLookup) s.createCriteria(GlamActivityLookup.class)
                                .add(Expression.eq("code", glamLog.getCode())).uniqueResult();
                        if (glamActivityLookup != null) {
                            lookupCache.put(glamLog.getCode(), glamActivityLookup.getTemplate());
                            message = glamActivityLookup.getTemplate();
                        }
                    }

                    ActivityLogDevice log = ConvertActivityLogDevice.toApi(glamLog);
                    log.setMessage(message);

                    result.getList().add(log);
                }

            }

            return result;
        });


    }


}
