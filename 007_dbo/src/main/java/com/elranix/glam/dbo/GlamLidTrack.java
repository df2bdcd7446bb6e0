/*
 * Maps a row of glam_lid_track that holds a generated id, a description, a comment and a JTS Point
 * location, stored through the Hibernate spatial geometry type. Equality and hashing go by lidId
 * only.
 */
package com.elranix.glam.dbo;

import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

/**
 * Defines the entity to hold GLAM LID tracking
 * information.
 * 
 * The table stores the GPS location of a LID
 * device together with a description and comment.
 */
@Entity
@Table(name = "glam_lid_track")
@XmlRootElement
public class GlamLidTrack implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Primitive int with IDENTITY generation, so a new instance holds 0 until the database assigns
     * an id. All unsaved tracks therefore compare equal and hash alike.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "lid_id")
    private int lidId;

    @Column(name = "lid_description")
    private String lidDescription;

    @Column(name = "lid_comment")
    private String lidComment;
    
    /**
     * Declared non-optional, so every stored track needs a location. The named Hibernate user type
     * converts the JTS Point to and from the large-object column.
     */
    @Basic(optional = false)
    @Lob
    @Column(name = "lid_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point lidLocation;

    public Point getLidLocation() {
        return lidLocation;
    }

    public void setLidLocation(Point lidLocation) {
        this.lidLocation = lidLocation;
    }
    
    public GlamLidTrack() {
    }

    /**
     * The hash is lidId itself; for example, id 42 gives 42.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += lidId;
        return hash;
    }

    public String getLidComment() {
        return lidComment;
    }

    public void setLidComment(String lidComment) {
        this.lidComment = lidComment;
    }

    public String getLidDescription() {
        return lidDescription;
    }

    public void setLidDescription(String lidDescription) {
        this.lidDescription = lidDescription;
    }

    public int getLidId() {
        return lidId;
    }

    public void setLidId(int lidId) {
        this.lidId = lidId;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamLidTrack)) {
            return false;
        }
        GlamLidTrack other = (GlamLidTrack) object;
        // Only lidId is compared; description, comment and location are ignored.
        if (this.lidId != other.lidId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamLidTrack[ lidId =" + lidId + " ]";
    }
    
}
