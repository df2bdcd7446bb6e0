/*
 * Records that an object holder is flagged at an access point, with one row per access point and
 * user pair in glam_objholder_unsafe_point, plus the time of flagging. The embedded key owns both
 * id columns, and the holder and access point references are read-only views of those same
 * columns. The class also serves the IUnsafeEntry interface: it reads the ids from the key,
 * returns the linked holder and access point, and reports no access object. Equality and hashing
 * follow the key.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_objholder_unsafe_point")
@XmlRootElement
@NamedQueries({
    // The key-based queries navigate into the embedded key, so each parameter is matched against a
    // field of glamObjholderUnsafePointPK rather than against the related entities.
    @NamedQuery(name = "GlamObjholderUnsafePoint.findAll", query = "SELECT g FROM GlamObjholderUnsafePoint g"),
    @NamedQuery(name = "GlamObjholderUnsafePoint.findByHupAccesPointId", query = "SELECT g FROM GlamObjholderUnsafePoint g WHERE g.glamObjholderUnsafePointPK.hupAccesPointId = :hupAccesPointId"),
    @NamedQuery(name = "GlamObjholderUnsafePoint.findByHupUserId", query = "SELECT g FROM GlamObjholderUnsafePoint g WHERE g.glamObjholderUnsafePointPK.hupUserId = :hupUserId"),
    @NamedQuery(name = "GlamObjholderUnsafePoint.findByHupDateFlagged", query = "SELECT g FROM GlamObjholderUnsafePoint g WHERE g.hupDateFlagged = :hupDateFlagged")
})
public class GlamObjholderUnsafePoint implements Serializable, IUnsafeEntry {

	private static final long serialVersionUID = 1L;
	// Holds both hup_acces_point_id and hup_user_id, and is the only path through which JPA writes
	// those columns.
	@EmbeddedId
    protected GlamObjholderUnsafePointPK glamObjholderUnsafePointPK;
    @Column(name = "hup_date_flagged")
    @Temporal(TemporalType.TIMESTAMP)
    private Date hupDateFlagged;
    // insertable and updatable are false, so setting glamObjholder never changes hup_user_id. The
    // key must name the same user for the stored row to point at that holder.
    @JoinColumn(name = "hup_user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamObjholder glamObjholder;
    // Same arrangement as the holder link: hup_acces_point_id is written only from the key, and
    // this reference is filled on load.
    @JoinColumn(name = "hup_acces_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamAccessPoint glamAccessPoint;

    public GlamObjholderUnsafePoint() {
    }

    public GlamObjholderUnsafePoint(GlamObjholderUnsafePointPK glamObjholderUnsafePointPK) {
        this.glamObjholderUnsafePointPK = glamObjholderUnsafePointPK;
    }

    // The argument order is access point id first, then user id, matching the order passed to the
    // key constructor.
    public GlamObjholderUnsafePoint(String hupAccesPointId, String hupUserId) {
        this.glamObjholderUnsafePointPK = new GlamObjholderUnsafePointPK(hupAccesPointId, hupUserId);
    }

    public GlamObjholderUnsafePointPK getGlamObjholderUnsafePointPK() {
        return glamObjholderUnsafePointPK;
    }

    public void setGlamObjholderUnsafePointPK(GlamObjholderUnsafePointPK glamObjholderUnsafePointPK) {
        this.glamObjholderUnsafePointPK = glamObjholderUnsafePointPK;
    }

    public Date getHupDateFlagged() {
        return hupDateFlagged;
    }

    public void setHupDateFlagged(Date hupDateFlagged) {
        this.hupDateFlagged = hupDateFlagged;
    }

    public GlamObjholder getGlamObjholder() {
        return glamObjholder;
    }

    public void setGlamObjholder(GlamObjholder glamObjholder) {
        this.glamObjholder = glamObjholder;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    @Override
    public String getUserId() {
        // Returns null instead of throwing while no key is set; otherwise returns the user id
        // stored in the key.
        return glamObjholderUnsafePointPK != null ? glamObjholderUnsafePointPK.getHupUserId() : null;
    }

    @Override
    public String getAccessPointId() {
        // Returns null while no key is set; otherwise returns the access point id from the key.
        return glamObjholderUnsafePointPK != null ? glamObjholderUnsafePointPK.getHupAccesPointId() : null;
    }

    @Override
    public GlamObjholder getKeyholder() {
        return glamObjholder;
    }

    @Override
    public GlamAccessPoint getAccessPoint() {
        return glamAccessPoint;
    }

    // A lock left open is not tied to a key.
    @Override
    public GlamAccessObject getAccessObject() {
        return null;
    }

    @Override
    public Date getDateFlagged() {
        return hupDateFlagged;
    }

    @Override
    public int hashCode() {
        // The hash is the key's hash, or 0 while the key is null, so it stays consistent with
        // equals.
        int hash = 0;
        hash += (glamObjholderUnsafePointPK != null ? glamObjholderUnsafePointPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamObjholderUnsafePoint)) {
            return false;
        }
        GlamObjholderUnsafePoint other = (GlamObjholderUnsafePoint) object;
        // Returns false only when exactly one key is null, or both are set and the key's equals
        // says they differ. Two rows with null keys count as equal.
        if ((this.glamObjholderUnsafePointPK == null && other.glamObjholderUnsafePointPK != null) || (this.glamObjholderUnsafePointPK != null && !this.glamObjholderUnsafePointPK.equals(other.glamObjholderUnsafePointPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamObjholderUnsafePoint[ glamObjholderUnsafePointPK=" + glamObjholderUnsafePointPK + " ]";
    }

}
