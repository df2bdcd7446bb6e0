package com.elranix.glam.dbo.iot;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * One logged IoT alarm event of a device (and node); its columns are those of AlarmLogBase.
 */
@Entity
@Table(name = "glam_alarm_log")
public class AlarmLog extends AlarmLogBase {
    /**
     * Declared here because AlarmLogBase, a mapped superclass, declares none.
     */
    private static final long serialVersionUID = 1L;
}
