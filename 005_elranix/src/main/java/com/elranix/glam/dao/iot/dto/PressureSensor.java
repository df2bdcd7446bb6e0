/*
 * Declares a JAXB root element named PressureSensor, adding no fields; all its data comes from
 * AlarmThresholdBase.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PressureSensor")
public class PressureSensor extends AlarmThresholdBase {}
