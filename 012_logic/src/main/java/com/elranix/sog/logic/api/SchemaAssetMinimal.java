/*
 * Reduces a schema asset to its Integer assetId and its name for JAXB field binding, with no other
 * data or logic; a null field is left out of the written XML.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaAssetMinimal {

    @XmlElement(name = "assetId")
    private Integer assetId;
    @XmlElement(name = "name")
    private String name;

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
