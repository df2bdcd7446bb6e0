/*
 * JPA entity, also marked as a JAXB root element, that records the state of a tag in
 * glam_tag_history at one moment. The tag fields are plain copied values with no relationship
 * mapping to the tag entity, so a stored row keeps its values when the tag later changes.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * History row of a tag (GlamTag); the shared history columns come from GlamHistoryBase.
 */
@Entity
@Table(name = "glam_tag_history")
@XmlRootElement
public class GlamTagHistory extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so it is never null and holds 0 until set.
     */
    @Column(name = "tag_id")
    private int tagId;
    @Column(name = "tag_name")
    private String tagName;
    /**
     * Wrapper Integer, so the colour column may be stored as null.
     */
    @Column(name = "tag_colour")
    private Integer tagColour;
    @Column(name = "tag_description")
    private String tagDescription;
    /**
     * Boolean wrapper, so a row can hold null as well as true or false for the deleted flag.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted;

    public GlamTagHistory() {
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Integer getTagColour() {
        return tagColour;
    }

    public void setTagColour(Integer tagColour) {
        this.tagColour = tagColour;
    }

    public String getTagDescription() {
        return tagDescription;
    }

    public void setTagDescription(String tagDescription) {
        this.tagDescription = tagDescription;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

}
