package com.elranix.glam.api.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elranix.glam.api.iot.IOT_Enums.eAlarmSeverity;

import org.junit.Test;

/**
 * The IoT alarm workflow and the node thresholds store a severity by its id (4 warning, 6
 * critical) and read it back through eAlarmSeverity.
 */
public class IOT_EnumsTest {

    @Test
    public void severityTravelsAsItsStoredId() {
        assertEquals(Short.valueOf((short) 6), eAlarmSeverity.toValue(eAlarmSeverity.CRITICAL));
        assertEquals(eAlarmSeverity.WARNING, eAlarmSeverity.fromValue(Short.valueOf((short) 4)));
        // A null severity passes through in both directions instead of throwing.
        assertNull(eAlarmSeverity.toValue(null));
        assertNull(eAlarmSeverity.fromValue((Short) null));
        // 5 lies between the two stored ids and matches no severity, so the lookup gives null.
        assertNull(eAlarmSeverity.fromValue(Short.valueOf((short) 5)));
    }
}
