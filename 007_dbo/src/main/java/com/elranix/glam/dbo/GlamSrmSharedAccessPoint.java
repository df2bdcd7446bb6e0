/*
 * Maps glam_srm_shared_access_point rows, each tying one GlamSrmStakeholder to one GlamAccessPoint
 * under an embedded composite key, with a required creation time, a creator, a share status, a
 * transaction policy and a last-changed time. Status and policy are IShareLockEnums values stored
 * by name. Both relations read the same columns as the key and are never written through them, so
 * the key alone decides what a row links. Equality and hashing follow the key.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_srm_shared_access_point")
@XmlRootElement
@NamedQueries({
    // Key-part queries reach into the embedded id by path, glamSrmSharedAccessPointPK.glamSrmShId
    // or .accessPointId, so these strings must track the key class's field names. The status and
    // policy queries take enum constants as parameters, not strings.
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findAll", query = "SELECT g FROM GlamSrmSharedAccessPoint g"),
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findByGlamSrmShId", query = "SELECT g FROM GlamSrmSharedAccessPoint g WHERE g.glamSrmSharedAccessPointPK.glamSrmShId = :glamSrmShId"),
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findByAccessPointId", query = "SELECT g FROM GlamSrmSharedAccessPoint g WHERE g.glamSrmSharedAccessPointPK.accessPointId = :accessPointId"),
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findByGlamSrmShareCreatedOn", query = "SELECT g FROM GlamSrmSharedAccessPoint g WHERE g.glamSrmShareCreatedOn = :glamSrmShareCreatedOn"),
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findByGlamSrmShareCreatedBy", query = "SELECT g FROM GlamSrmSharedAccessPoint g WHERE g.glamSrmShareCreatedBy = :glamSrmShareCreatedBy"),
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findByGlamSrmShareStatus", query = "SELECT g FROM GlamSrmSharedAccessPoint g WHERE g.glamSrmShareStatus = :glamSrmShareStatus"),
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findByGlamSrmShTransactionPolicy", query = "SELECT g FROM GlamSrmSharedAccessPoint g WHERE g.glamSrmShTransactionPolicy = :glamSrmShTransactionPolicy"),
    @NamedQuery(name = "GlamSrmSharedAccessPoint.findByGlamSrmLastChanged", query = "SELECT g FROM GlamSrmSharedAccessPoint g WHERE g.glamSrmLastChanged = :glamSrmLastChanged")})
public class GlamSrmSharedAccessPoint implements IPrimaryKey, Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected GlamSrmSharedAccessPointPK glamSrmSharedAccessPointPK;
    // Not nullable in the mapping, so set it before persisting, for example through the
    // constructor that takes a Date.
    @Basic(optional = false)
    @Column(name = "glam_srm_share_created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date glamSrmShareCreatedOn;
    @Column(name = "glam_srm_share_created_by")
    private String glamSrmShareCreatedBy;
    // Stored by constant name, so reordering eShareStatus constants leaves saved rows intact,
    // while renaming one stops it matching rows already saved.
    @Enumerated(EnumType.STRING)
    @Column(name = "glam_srm_share_status")
    private IShareLockEnums.eShareStatus glamSrmShareStatus;
    // Also stored by name; the column may hold null.
    @Enumerated(EnumType.STRING)
    @Column(name = "glam_srm_sh_transaction_policy")
    private IShareLockEnums.eSharePolicy glamSrmShTransactionPolicy;
    // Nullable and written only from what callers set; no method here updates it when other fields
    // change.
    @Column(name = "glam_srm_last_changed")
    @Temporal(TemporalType.TIMESTAMP)
    private Date glamSrmLastChanged;
    // Reads the key's access_point_id; to point the row at another access point, change the key.
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamAccessPoint glamAccessPoint;
    // Joins glam_srm_sh_id to the stakeholder's sh_id; read-only like glamAccessPoint.
    @JoinColumn(name = "glam_srm_sh_id", referencedColumnName = "sh_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSrmStakeholder glamSrmStakeholder;

    public GlamSrmSharedAccessPoint() {
    }

    // The composite key stays as it was; set it with a constructor or
    // setGlamSrmSharedAccessPointPK.
    @Override
    public void setId(String id) {
        // DO nothing
    }

    // Uses the given key as is; the required creation time stays null until set.
    public GlamSrmSharedAccessPoint(GlamSrmSharedAccessPointPK glamSrmSharedAccessPointPK) {
        this.glamSrmSharedAccessPointPK = glamSrmSharedAccessPointPK;
    }

    public GlamSrmSharedAccessPoint(GlamSrmSharedAccessPointPK glamSrmSharedAccessPointPK, Date glamSrmShareCreatedOn) {
        this.glamSrmSharedAccessPointPK = glamSrmSharedAccessPointPK;
        this.glamSrmShareCreatedOn = glamSrmShareCreatedOn;
    }

    // Builds a new key, passing the stakeholder id first and the access point id second.
    public GlamSrmSharedAccessPoint(String glamSrmShId, String accessPointId) {
        this.glamSrmSharedAccessPointPK = new GlamSrmSharedAccessPointPK(glamSrmShId, accessPointId);
    }

    public GlamSrmSharedAccessPointPK getGlamSrmSharedAccessPointPK() {
        return glamSrmSharedAccessPointPK;
    }

    public void setGlamSrmSharedAccessPointPK(GlamSrmSharedAccessPointPK glamSrmSharedAccessPointPK) {
        this.glamSrmSharedAccessPointPK = glamSrmSharedAccessPointPK;
    }

    public Date getGlamSrmShareCreatedOn() {
        return glamSrmShareCreatedOn;
    }

    public void setGlamSrmShareCreatedOn(Date glamSrmShareCreatedOn) {
        this.glamSrmShareCreatedOn = glamSrmShareCreatedOn;
    }

    public String getGlamSrmShareCreatedBy() {
        return glamSrmShareCreatedBy;
    }

    public void setGlamSrmShareCreatedBy(String glamSrmShareCreatedBy) {
        this.glamSrmShareCreatedBy = glamSrmShareCreatedBy;
    }

    public IShareLockEnums.eShareStatus getGlamSrmShareStatus() {
        return glamSrmShareStatus;
    }

    public void setGlamSrmShareStatus(IShareLockEnums.eShareStatus glamSrmShareStatus) {
        this.glamSrmShareStatus = glamSrmShareStatus;
    }

    public IShareLockEnums.eSharePolicy getGlamSrmShTransactionPolicy() {
        return glamSrmShTransactionPolicy;
    }

    public void setGlamSrmShTransactionPolicy(IShareLockEnums.eSharePolicy glamSrmShTransactionPolicy) {
        this.glamSrmShTransactionPolicy = glamSrmShTransactionPolicy;
    }

    public Date getGlamSrmLastChanged() {
        return glamSrmLastChanged;
    }

    public void setGlamSrmLastChanged(Date glamSrmLastChanged) {
        this.glamSrmLastChanged = glamSrmLastChanged;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    // Changes only the in-memory reference; the stored access_point_id comes from the key, so the
    // two can disagree until the row is reloaded.
    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    public GlamSrmStakeholder getGlamSrmStakeholder() {
        return glamSrmStakeholder;
    }

    // Same as for the access point: the stakeholder column follows the key, not this reference.
    public void setGlamSrmStakeholder(GlamSrmStakeholder glamSrmStakeholder) {
        this.glamSrmStakeholder = glamSrmStakeholder;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The key's hash, or 0 while no key is set; this stays consistent with equals only if the
        // key class hashes the way it compares.
        hash += (glamSrmSharedAccessPointPK != null ? glamSrmSharedAccessPointPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSrmSharedAccessPoint)) {
            return false;
        }
        GlamSrmSharedAccessPoint other = (GlamSrmSharedAccessPoint) object;
        // False when only one key is null or the keys differ by the key class's equals; two
        // entities with no key count as equal.
        if ((this.glamSrmSharedAccessPointPK == null && other.glamSrmSharedAccessPointPK != null) || (this.glamSrmSharedAccessPointPK != null && !this.glamSrmSharedAccessPointPK.equals(other.glamSrmSharedAccessPointPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key, using the key's own toString, so no relation is touched.
        return "com.elranix.glam.dbo.GlamSrmSharedAccessPoint[ glamSrmSharedAccessPointPK=" + glamSrmSharedAccessPointPK + " ]";
    }
    
}
