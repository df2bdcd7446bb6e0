/*
 * Builds the shared Hibernate filter set used to search OTA update links and their history rows.
 * Id filters are applied only when the string parses to an integer. Outcome and state filters are
 * applied only when they convert to a known enum value; otherwise the failure is logged and the
 * filter is dropped, which widens the result rather than failing. create applies these filters and
 * then left-joins device, schedule and firmware, so rows missing those associations still match.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.hibernate.CriterionUtils;
import com.elranix.krest.dao.DaoBase;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public abstract class DaoOtaScheduleLinkBase extends DaoBase {
    private Logger logger = Logger.getLogger(DaoOtaSchedule.class);
    
    /**
     * The acting user, which subclasses write into created-by and last-changed-by fields.
     */
    protected final String userId;

    public DaoOtaScheduleLinkBase(SessionFactory sessionFactory, String userId) {
        this.sessionFactory = sessionFactory;
        this.userId = userId;
    }

    /**
     * Each filter is optional and is added only when its input is usable. For example, deviceId
     * "12" adds deviceId = 12, while "abc" or an empty string adds nothing.
     */
    protected Criteria criteriaMain(Criteria crit, String deviceId, String scheduleId, String firmwareId, String outcome, String state) {
        Integer intDeviceId = GeneralUtils.parseToInt(deviceId);
        if (intDeviceId != null) {
            crit = crit.add(Expression.eq("deviceId", intDeviceId));
        }

        Integer intScheduleId = GeneralUtils.parseToInt(scheduleId);
        if (intScheduleId != null) {
            crit = crit.add(Expression.eq("scheduleId", intScheduleId));
        }

        Integer intFirmwareId = GeneralUtils.parseToInt(firmwareId);
        if (intFirmwareId != null) {
            crit = crit.add(Expression.eq("firmwareId", intFirmwareId));
        }

        if (StringUtils.isNotEmpty(outcome)) {
            try {
                IOT_Enums.eOtaUpdateOutcome tmpOutcome = IOT_Enums.eOtaUpdateOutcome.fromValue(outcome);
                crit = crit.add(Expression.eq("updateOutcome", tmpOutcome));
            } catch (IllegalArgumentException ex) {
                logger.error("Failed to convert " + outcome);
            }
        }

        if (StringUtils.isNotEmpty(state)) {
            try {
                IOT_Enums.eOtaUpdateState tmp = IOT_Enums.eOtaUpdateState.fromValue(state);
                crit = crit.add(Expression.eq("updateState", tmp));
            } catch (IllegalArgumentException ex) {
                logger.error("Failed to convert state " + state);
            }
        }

        return crit;
    }

    /**
     * The glamDevice alias must be created before the EUID and name restrictions, because those
     * refer to it by the alias path.
     */
    protected Criteria criteriaDevice(Criteria crit, String euid, String deviceName) {
        crit.createCriteria("glamDevice", "glamDevice", CriterionUtils.LEFT_JOIN);

        if (StringUtils.isNotEmpty(euid)) {
            crit = crit.add(Expression.eq("glamDevice.deviceEuId", euid));
        }

        if (StringUtils.isNotEmpty(deviceName)) {
            crit = crit.add(Expression.eq("glamDevice.deviceName", deviceName));
        }

        return crit;
    }

    /**
     * Main filters come first, then the device join and its filters, then left joins to schedule
     * and firmware. Together these give the aliases deviceOtaSchedule and glamDeviceFirmware.
     */
    protected Criteria create(Criteria crit, String deviceId, String scheduleId, String firmwareId, String outcome, String state, String euid, String deviceName) {
        crit = criteriaMain(crit, deviceId, scheduleId, firmwareId, outcome, state);
        crit = criteriaDevice(crit, euid, deviceName);

        crit.createCriteria("deviceOtaSchedule", "deviceOtaSchedule", CriterionUtils.LEFT_JOIN);
        crit.createCriteria("glamDeviceFirmware", "glamDeviceFirmware", CriterionUtils.LEFT_JOIN);

        return crit;

    }
}
