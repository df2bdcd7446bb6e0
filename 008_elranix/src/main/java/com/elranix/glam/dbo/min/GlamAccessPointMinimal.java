/*
 * Maps glam_access_point reduced to its id, lock state, commission state and description. The
 * class has getters only, offers a findAll named query and can serve as a JAXB XML root element.
 */
package com.elranix.glam.dbo.min;

import com.elranix.glam.api.Lock;

import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The Class GlamAccessPointMinimal.
 */
@Entity
@Table(name = "glam_access_point")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamAccessPointMinimal.findAll", query = "SELECT g FROM GlamAccessPointMinimal g")})
public class GlamAccessPointMinimal {

    @Id
    @Basic(optional = false)
    @Column(name = "access_point_id")
    protected String accessPointId;
    
    // Both states are stored as enum names, so the column text must exactly match a
    // Lock.eLockState or a Lock.eLockCommissionState constant for the row to load.
    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_status")
    private Lock.eLockState accessPointStatus;
    @Enumerated(EnumType.STRING)
    @Column(name = "access_point_com_status")
    private Lock.eLockCommissionState accessPointComStatus;
    @Column(name = "access_point_description")
    protected String accessPointDescription;

    public String getAccessPointId() {
        return accessPointId;
    }

   
    public Lock.eLockState getAccessPointStatus() {
        return accessPointStatus;
    }

    public Lock.eLockCommissionState getAccessPointComStatus() {
        return accessPointComStatus;
    }

    public String getAccessPointDescription() {
        return accessPointDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamAccessPointMinimal that = (GlamAccessPointMinimal) o;
        // Identity is the access point id alone, matching hashCode; this instance's id must be
        // non-null when equals is called.
        return accessPointId.equals(that.accessPointId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessPointId);
    }

}
