/*
 * Reduces a site to its String pointId and pointDescription for JAXB field binding. With no other
 * fields or logic, a null value is simply left out of the written XML.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteMinimal {

    @XmlElement(name = "pointId")
    private String pointId;
    @XmlElement(name = "pointDescription")
    private String pointDescription;

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getPointDescription() {
        return pointDescription;
    }

    public void setPointDescription(String pointDescription) {
        this.pointDescription = pointDescription;
    }
}
