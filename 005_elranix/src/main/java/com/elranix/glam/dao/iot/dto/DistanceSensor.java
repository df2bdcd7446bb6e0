/*
 * An XML-bound distance sensor that carries only the inherited high alarm, low alarm and
 * difference values.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PressureSensor")
public class DistanceSensor extends AlarmThresholdBase {
}
