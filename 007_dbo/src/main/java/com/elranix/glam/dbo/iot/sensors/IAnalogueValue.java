/*
 * Lets callers read and write one float reading without knowing which sensor class holds it.
 */
package com.elranix.glam.dbo.iot.sensors;

public interface IAnalogueValue
{
    public float getSensorValue();

    public void setSensorValue(float sensorValue);    
}
