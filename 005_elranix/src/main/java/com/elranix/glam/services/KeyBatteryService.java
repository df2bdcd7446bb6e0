package com.elranix.glam.services;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.api.KeyAlarm;
import com.elranix.glam.api.KeyTelemetry;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.repository.KeyAlarmRepository;
import com.elranix.glam.repository.KeyTrendRepository;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.GlamException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Key battery telemetry: stores the readings keys report, keeps each key's battery low alarm in
 * line with its latest reading, and lists readings and alarms.
 */
@Service
public class KeyBatteryService {
    private static final Logger logger = LoggerFactory.getLogger(KeyBatteryService.class);

    /**
     * Battery level at or below which a key has a battery low alarm.
     */
    static final float MIN_BATTERY_LEVEL = 20f;

    /**
     * Trend and alarm storage are injected by Spring; the service keeps no state of its own.
     */
    @Autowired
    KeyTrendRepository keyTrendRepository;

    @Autowired
    KeyAlarmRepository keyAlarmRepository;

    /**
     * Stores the reading and then raises or clears the key's battery low alarm.
     *
     * @throws GlamException SFC_INVALID_TREND when the reading names no key or has no value
     */
    public BatteryTrend logTelemetry(BatteryTrend trend) throws GlamException {
        // Rejected before anything is stored, so an invalid reading never reaches the trend log or
        // the alarm check.
        if (trend == null || StringUtils.isEmpty(trend.getAccessObjectId()) || trend.getValue() == null) {
            throw new GlamException("Battery reading needs a key and a value", "SFC_INVALID_TREND");
        }
        // The guard skips building the message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Battery reading {} for key {}", trend.getValue(), trend.getAccessObjectId());
        }
        // The reading is stored first, and the alarm is then judged on the stored result rather
        // than on the input.
        BatteryTrend logged = keyTrendRepository.log(trend);
        // The alarm follows only the latest reading. With the threshold of 20, a reading of 20
        // leaves the key with an alarm and a reading of 21 leaves it without one.
        keyAlarmRepository.evaluateTrendForAlarm(logged, MIN_BATTERY_LEVEL);
        return logged;
    }

    /**
     * The range bounds and the key filter are passed to the repository unchanged.
     */
    public List<KeyTelemetry> getTelemetryLogs(Integer start, Integer end, String keyId) throws GlamException {
        return keyTrendRepository.getTelemetryLogs(start, end, keyId);
    }

    public CenterResult<KeyAlarm> getKeyAlarms(Pagination pagination, String keyId, String alarmType) throws GlamException {
        return keyAlarmRepository.getAlarms(pagination, keyId, alarmType);
    }
}
