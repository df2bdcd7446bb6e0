/*
 * Copies an API alarm threshold's settings onto an existing threshold record and stamps
 * lastChangedBy.
 */
package com.elranix.glam.converter.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.api.iot.sensors.SensorAnalogueAlarmThreshold;
import com.elranix.glam.dbo.iot.GlamAnalogueAlarmThreshold;

public class ConverterAnalogueThreshold {

    public static void updateDBO(GlamAnalogueAlarmThreshold dbo, SensorAnalogueAlarmThreshold threshold, String lastChangedBy) {
        // A null record makes the call do nothing. The threshold argument must be non-null, since
        // its getters are called directly.
        if(dbo == null)
            return;

        dbo.setAlarmMechanism(threshold.getAlarmMechanism());
        // The severity is turned into a stored value through eAlarmSeverity.toValue.
        dbo.setSeverityId(IOT_Enums.eAlarmSeverity.toValue(threshold.getAlarmSeverity()));
        dbo.setThresholdBand(threshold.getAlarmThresholdBand());
        dbo.setThresholdHigh(threshold.getAlarmThresholdHigh());
        dbo.setThresholdLow(threshold.getAlarmThresholdLow());
        dbo.setThresholdReference(threshold.getAlarmThresholdReference());
        dbo.setLastChangedBy(lastChangedBy);
    }
}
