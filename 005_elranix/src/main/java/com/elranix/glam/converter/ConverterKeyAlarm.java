/*
 * Converts a stored access object alarm into an API KeyAlarm, copying the object id and alarm type
 * unchanged.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.KeyAlarm;
import com.elranix.glam.dbo.GlamAccessObjectAlarm;
import com.elranix.glam.utils.DateUtils;

public class ConverterKeyAlarm {

    public static KeyAlarm toApi(GlamAccessObjectAlarm glamAccessObjectAlarm) {
        KeyAlarm keyAlarm = new KeyAlarm();

        keyAlarm.setAccessObjectId(glamAccessObjectAlarm.getAccessObjectId());
        keyAlarm.setAlarmType(glamAccessObjectAlarm.getAlarmType());
        // Only the trigger time is transformed, passing through DateUtils.fromUTCDate instead of
        // being copied as is.
        keyAlarm.setTriggeredOn(DateUtils.fromUTCDate(glamAccessObjectAlarm.getTriggeredOn()));

        return keyAlarm;
    }
}
