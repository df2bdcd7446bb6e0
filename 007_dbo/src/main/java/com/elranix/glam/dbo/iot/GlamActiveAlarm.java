package com.elranix.glam.dbo.iot;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An IoT alarm that is still active: at most one row per device, node and alarm category. It
 * holds the same columns as the alarm log (AlarmLogBase). Its table is glam_iot_active_alarm:
 * glam_active_alarm belongs to the lock alarms of com.elranix.glam.dbo.GlamActiveAlarm, whose
 * queries name the entity GlamActiveAlarm, so this one is named GlamIotActiveAlarm.
 */
@Entity(name = "GlamIotActiveAlarm")
@Table(name = "glam_iot_active_alarm")
public class GlamActiveAlarm extends AlarmLogBase {
    /**
     * Declares no field of its own; all mapped columns are inherited from AlarmLogBase.
     */
    private static final long serialVersionUID = 1L;
}
