/*
 * Maps glam_srm_sh_notification_log rows, each recording one entry under a string id: a required
 * creation time, an action stored as raw bytes, a retry count and the GlamSrmStakeholder it
 * belongs to. Through IPrimaryKey, setId writes the same field as setShnlId, so generic code can
 * assign the key. Named queries filter on id, creation time or retry count, and equality and
 * hashing use only shnlId.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_srm_sh_notification_log")
@XmlRootElement

@NamedQueries({
    // Each query binds one parameter named after its field; findByShnlDateCreated matches the
    // timestamp exactly, not a range.
    @NamedQuery(name = "GlamSrmShNotificationLog.findAll", query = "SELECT g FROM GlamSrmShNotificationLog g"),
    @NamedQuery(name = "GlamSrmShNotificationLog.findByShnlId", query = "SELECT g FROM GlamSrmShNotificationLog g WHERE g.shnlId = :shnlId"),
    @NamedQuery(name = "GlamSrmShNotificationLog.findByShnlDateCreated", query = "SELECT g FROM GlamSrmShNotificationLog g WHERE g.shnlDateCreated = :shnlDateCreated"),
    @NamedQuery(name = "GlamSrmShNotificationLog.findByShnlRetryCount", query = "SELECT g FROM GlamSrmShNotificationLog g WHERE g.shnlRetryCount = :shnlRetryCount")})

public class GlamSrmShNotificationLog implements IPrimaryKey, Serializable {
    private static final long serialVersionUID = 1L;
    // No generator, so the id must be set before persist through a constructor, setShnlId or
    // setId.
    @Id
    @Basic(optional = false)
    @Column(name = "shnl_id")
    private String shnlId;
    @Basic(optional = false)
    @Column(name = "shnl_date_created")
    @Temporal(TemporalType.TIMESTAMP)
    private Date shnlDateCreated;
    // Stored as a large object of bytes; the entity gives the content no format.
    @Lob
    @Column(name = "shnl_action")
    private byte[] shnlAction;
    // A nullable Integer, so a row may hold no count; check for null before doing arithmetic on
    // it.
    @Column(name = "shnl_retry_count")
    private Integer shnlRetryCount;
    // Owning side of the stakeholder link: shnl_sh_id is written from this reference, and
    // optional=false means it must be set before saving.
    @JoinColumn(name = "shnl_sh_id", referencedColumnName = "sh_id")
    @ManyToOne(optional = false)
    private GlamSrmStakeholder glamStakeholder;

    public GlamSrmShNotificationLog() {
    }

    public GlamSrmShNotificationLog(String shnlId) {
        this.shnlId = shnlId;
    }
    
    public void setId(String id) {
        this.shnlId = id;
    }

    public GlamSrmShNotificationLog(String shnlId, Date shnlDateCreated) {
        this.shnlId = shnlId;
        this.shnlDateCreated = shnlDateCreated;
    }

    public String getShnlId() {
        return shnlId;
    }

    public void setShnlId(String shnlId) {
        this.shnlId = shnlId;
    }

    public Date getShnlDateCreated() {
        return shnlDateCreated;
    }

    public void setShnlDateCreated(Date shnlDateCreated) {
        this.shnlDateCreated = shnlDateCreated;
    }

    public byte[] getShnlAction() {
        return shnlAction;
    }

    public void setShnlAction(byte[] shnlAction) {
        this.shnlAction = shnlAction;
    }

    public Integer getShnlRetryCount() {
        return shnlRetryCount;
    }

    public void setShnlRetryCount(Integer shnlRetryCount) {
        this.shnlRetryCount = shnlRetryCount;
    }

    // Returns the whole GlamSrmStakeholder entity held in glamStakeholder, not a key value.
    public GlamSrmStakeholder getShnlShId() {
        return glamStakeholder;
    }

    public void setShnlShId(GlamSrmStakeholder glamStakeholder) {
        this.glamStakeholder = glamStakeholder;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The id's hash, or 0 while the id is null.
        hash += (shnlId != null ? shnlId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSrmShNotificationLog)) {
            return false;
        }
        GlamSrmShNotificationLog other = (GlamSrmShNotificationLog) object;
        // Two logs with null ids count as equal; otherwise the ids must match by String.equals.
        if ((this.shnlId == null && other.shnlId != null) || (this.shnlId != null && !this.shnlId.equals(other.shnlId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSrmShNotificationLog[ shnlId=" + shnlId + " ]";
    }
    
}
