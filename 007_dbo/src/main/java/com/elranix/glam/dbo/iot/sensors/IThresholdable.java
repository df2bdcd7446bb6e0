/*
 * Gives common access to nullable low and high alarm limits plus a difference value, which the
 * implementing entities store in their alarm_threshold_trigger column.
 */
package com.elranix.glam.dbo.iot.sensors;

public interface IThresholdable
{
    public Float getAlarmThresholdLow();

    public void setAlarmThresholdLow(Float alarmThresholdLow);

    public Float getAlarmThresholdHigh();

    public void setAlarmThresholdHigh(Float alarmThresholdHigh);

    public void setAlarmThresholdDifference(Float alarmThresholdDifference);

    public Float getAlarmThresholdDifference();    
}
