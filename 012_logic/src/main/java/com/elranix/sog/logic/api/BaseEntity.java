package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Reference to a stored entity by its numeric id, as sent by clients that only name an entity
 * (for example the features to attach to an asset).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BaseEntity {

    /**
     * Null when the document leaves it out. LogicFeature extends this class, so its id is written
     * under this same element.
     */
    @XmlElement(name = "id")
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
