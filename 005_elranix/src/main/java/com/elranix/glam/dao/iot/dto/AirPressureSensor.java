/*
 * An XML-bound sensor that carries only the high alarm, low alarm and difference values of
 * AlarmThresholdBase.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AirPressureSensor")
public class AirPressureSensor extends AlarmThresholdBase {
}
