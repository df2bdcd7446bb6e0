/*
 * Entity for rows of glam_site_inspection_log_unsafe_lock, each tying an inspection log id to an
 * optional access point id. The access point id is written through its string column. The same
 * column backs a read-only link to the access point, which is filled when the row is loaded.
 * Equality and hashing use only the generated id.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamAccessPoint;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 *
 * Table containing unsafe locks of a site
 *
 */
@Entity
@Table(name = "glam_site_inspection_log_unsafe_lock")
public class GlamSiteInspectionLogUnsafeLock implements Serializable {

    /**
     * Filled from the identity column on insert, so it stays null on a new instance until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "gsilul_id")
    private Integer id;

    @Basic(optional = false)
    @Column(name = "gsil_id")
    private Integer inspectionLogId;

    @Basic(optional = true)
    @Column(name = "access_point_id")
    private String accessPointId;

    /**
     * Left out of inserts and updates, so its value is read from the database and a call to
     * setLastChangedOn is not saved.
     */
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Neither insertable nor updatable, so setGlamAccessPoint leaves access_point_id unchanged;
     * only setAccessPointId sets it. The default eager fetch loads the point together with the
     * row, and NotFound IGNORE gives null when no point has that id.
     */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessPoint glamAccessPoint;

    public GlamSiteInspectionLogUnsafeLock() {
        // empty
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Integer getInspectionLogId() {
        return inspectionLogId;
    }

    public void setInspectionLogId(Integer inspectionLogId) {
        this.inspectionLogId = inspectionLogId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlamSiteInspectionLogUnsafeLock that = (GlamSiteInspectionLogUnsafeLock) o;
        // A row not persisted yet has no id, since id is only set by the identity column, and
        // equals only itself.
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 31 through Objects.hash; a persisted id n hashes to 31 + n.
        return Objects.hash(id);
    }
}
