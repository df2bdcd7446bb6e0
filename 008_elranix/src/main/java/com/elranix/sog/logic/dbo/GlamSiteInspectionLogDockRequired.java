/*
 * Entity for rows of glam_site_inspection_log_dock_required, each tying an inspection log id to an
 * optional user and an optional access object. The user and access object ids are written through
 * plain string columns. The same columns also back read-only lazy links to the access object key
 * and to the user, so the strings decide what is stored and the links only reflect it on load.
 * Identity rests on the generated id alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.krest.manager.dbo.KrfUser;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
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

@Entity
@Table(name = "glam_site_inspection_log_dock_required")
public class GlamSiteInspectionLogDockRequired implements Serializable {

    /**
     * The database identity column assigns this on insert; it stays null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "gsildr_id")
    private Integer id;

    @Basic(optional = false)
    @Column(name = "gsil_id")
    private Integer inspectionLogId;

    @Basic(optional = true)
    @Column(name = "user_id")
    private String userId;

    @Basic(optional = true)
    @Column(name = "access_object_id")
    private String accessObjectId;

    /**
     * JPA never writes this column on insert or update, so its value comes from the database when
     * the row is read, and setLastChangedOn only changes the copy in memory.
     */
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Shares access_object_id with accessObjectId but is never inserted or updated through this
     * field, so setKey leaves the stored id unchanged. With NotFound IGNORE, an id that matches no
     * row yields null instead of an error, and LAZY defers loading until first access.
     */
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessObjectKey key;

    /**
     * Same pattern for user_id, joined to the user's usr_id column: setUserId controls the stored
     * value, and a missing user loads as null.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    private KrfUser keyholder;

    public GlamSiteInspectionLogDockRequired() {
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public GlamAccessObjectKey getKey() {
        return key;
    }

    public void setKey(GlamAccessObjectKey key) {
        this.key = key;
    }

    public KrfUser getKeyholder() {
        return keyholder;
    }

    public void setKeyholder(KrfUser keyholder) {
        this.keyholder = keyholder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlamSiteInspectionLogDockRequired that = (GlamSiteInspectionLogDockRequired) o;
        // An instance with no id yet, i.e. before the identity column is assigned on insert,
        // equals only itself.
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id: an unsaved instance with a null id hashes to 31, and id 5 gives 31 +
        // 5 = 36.
        return Objects.hash(id);
    }
}
