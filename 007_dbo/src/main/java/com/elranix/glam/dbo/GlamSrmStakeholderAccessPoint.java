/*
 * Maps one row of glam_srm_stakeholder_access_point, pairing a stakeholder with an access point
 * and recording a creation time, an optional share policy and an optional last-change time.
 * Identity is the embedded GlamSrmStakeholderAccessPointPK. The two @ManyToOne fields read the
 * referenced entities through the key's columns without writing them. The class implements
 * IPrimaryKey, and equals and hashCode compare only the key. The named queries filter by either
 * key part or by any of the three plain columns.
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

/**
 * Contiene i permessi di un qualsiasi stakeholder/catena di delegati
 *
 */
@Entity
@Table(name = "glam_srm_stakeholder_access_point")
@XmlRootElement
@NamedQueries({
    // The key-part queries go through the embedded id path. findByGlamSrmShTransactionPolicy binds
    // an eSharePolicy constant, which is matched against the stored constant name.
    @NamedQuery(name = "GlamSrmStakeholderAccessPoint.findAll", query = "SELECT g FROM GlamSrmStakeholderAccessPoint g"),
    @NamedQuery(name = "GlamSrmStakeholderAccessPoint.findByGlamSrmShId", query = "SELECT g FROM GlamSrmStakeholderAccessPoint g WHERE g.glamSrmStakeholderAccessPointPK.glamSrmShId = :glamSrmShId"),
    @NamedQuery(name = "GlamSrmStakeholderAccessPoint.findByGlamAccessPointAccessPointId", query = "SELECT g FROM GlamSrmStakeholderAccessPoint g WHERE g.glamSrmStakeholderAccessPointPK.glamAccessPointAccessPointId = :glamAccessPointAccessPointId"),
    @NamedQuery(name = "GlamSrmStakeholderAccessPoint.findByGlamSrmShDateCreated", query = "SELECT g FROM GlamSrmStakeholderAccessPoint g WHERE g.glamSrmShDateCreated = :glamSrmShDateCreated"),
    @NamedQuery(name = "GlamSrmStakeholderAccessPoint.findByGlamSrmShTransactionPolicy", query = "SELECT g FROM GlamSrmStakeholderAccessPoint g WHERE g.glamSrmShTransactionPolicy = :glamSrmShTransactionPolicy"),
    @NamedQuery(name = "GlamSrmStakeholderAccessPoint.findByGlamSrmLastChanged", query = "SELECT g FROM GlamSrmStakeholderAccessPoint g WHERE g.glamSrmLastChanged = :glamSrmLastChanged")})
public class GlamSrmStakeholderAccessPoint implements IPrimaryKey, Serializable {
    private static final long serialVersionUID = 1L;
    // Holds the composite key. The constructors that take ids fill it; the no-argument one leaves
    // it null until the setter runs.
    @EmbeddedId
    protected GlamSrmStakeholderAccessPointPK glamSrmStakeholderAccessPointPK;
    // Marked non-optional. Only the two-argument constructor with a Date sets it, so rows built by
    // the other constructors need setGlamSrmShDateCreated before persisting.
    @Basic(optional = false)
    @Column(name = "glam_srm_sh_date_created")
    @Temporal(TemporalType.TIMESTAMP)
    private Date glamSrmShDateCreated;
    // Stored as the constant's name rather than its ordinal, so reordering eSharePolicy keeps
    // existing rows readable, but renaming a constant does not. The field is nullable and no
    // constructor sets it.
    @Enumerated(EnumType.STRING)
    @Column(name = "glam_srm_sh_transaction_policy")
    private IShareLockEnums.eSharePolicy glamSrmShTransactionPolicy;
    // Nullable timestamp with no optional=false. No method here updates it, so code that changes
    // the row sets it explicitly.
    @Column(name = "glam_srm_last_changed")
    @Temporal(TemporalType.TIMESTAMP)
    private Date glamSrmLastChanged;
    // Reads the glam_access_point_access_point_id column, which is also written through the key.
    // Because insertable and updatable are false, assigning a different GlamAccessPoint here
    // leaves the stored id unchanged.
    @JoinColumn(name = "glam_access_point_access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamAccessPoint glamAccessPoint;
    // The stakeholder side of the join, also read-only, sharing glam_srm_sh_id with the key.
    @JoinColumn(name = "glam_srm_sh_id", referencedColumnName = "sh_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSrmStakeholder glamSrmStakeholder;

    public GlamSrmStakeholderAccessPoint() {
    }

    public GlamSrmStakeholderAccessPoint(GlamSrmStakeholderAccessPointPK glamSrmStakeholderAccessPointPK) {
        this.glamSrmStakeholderAccessPointPK = glamSrmStakeholderAccessPointPK;
    }

    public GlamSrmStakeholderAccessPoint(GlamSrmStakeholderAccessPointPK glamSrmStakeholderAccessPointPK, Date glamSrmShDateCreated) {
        this.glamSrmStakeholderAccessPointPK = glamSrmStakeholderAccessPointPK;
        this.glamSrmShDateCreated = glamSrmShDateCreated;
    }

    // The stakeholder id comes first and the access point id second, the same order the key
    // constructor expects.
    public GlamSrmStakeholderAccessPoint(String glamSrmShId, String glamAccessPointAccessPointId) {
        this.glamSrmStakeholderAccessPointPK = new GlamSrmStakeholderAccessPointPK(glamSrmShId, glamAccessPointAccessPointId);
    }

    public GlamSrmStakeholderAccessPointPK getGlamSrmStakeholderAccessPointPK() {
        return glamSrmStakeholderAccessPointPK;
    }

    public void setGlamSrmStakeholderAccessPointPK(GlamSrmStakeholderAccessPointPK glamSrmStakeholderAccessPointPK) {
        this.glamSrmStakeholderAccessPointPK = glamSrmStakeholderAccessPointPK;
    }

	@Override
	public void setId(String id) {
	}

    public Date getGlamSrmShDateCreated() {
        return glamSrmShDateCreated;
    }

    public void setGlamSrmShDateCreated(Date glamSrmShDateCreated) {
        this.glamSrmShDateCreated = glamSrmShDateCreated;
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

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    public GlamSrmStakeholder getGlamSrmStakeholder() {
        return glamSrmStakeholder;
    }

    public void setGlamSrmStakeholder(GlamSrmStakeholder glamSrmStakeholder) {
        this.glamSrmStakeholder = glamSrmStakeholder;
    }

    // Uses the key's hash, or 0 with no key, matching equals. Keep the key fixed while the entity
    // sits in a hash-based collection.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (glamSrmStakeholderAccessPointPK != null ? glamSrmStakeholderAccessPointPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSrmStakeholderAccessPoint)) {
            return false;
        }
        GlamSrmStakeholderAccessPoint other = (GlamSrmStakeholderAccessPoint) object;
        // Two instances match when both keys are null or the keys are equal; the dates, policy and
        // relations are ignored.
        if ((this.glamSrmStakeholderAccessPointPK == null && other.glamSrmStakeholderAccessPointPK != null) || (this.glamSrmStakeholderAccessPointPK != null && !this.glamSrmStakeholderAccessPointPK.equals(other.glamSrmStakeholderAccessPointPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint[ glamSrmStakeholderAccessPointPK=" + glamSrmStakeholderAccessPointPK + " ]";
    }
    
}
