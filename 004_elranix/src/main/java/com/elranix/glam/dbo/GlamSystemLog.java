/*
 * Maps the glam_system_log table to a JPA entity keyed by an embedded GlamSystemLogPK, built from
 * an int syslog time and a string pid. It carries a binary details payload and an optional
 * many-to-one link to a GlamNotification through the notification_id column. The (int, String)
 * constructor builds the key in one step, and the named queries reach into the embedded key's
 * fields. Equality and hashing are handed to the key object.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_system_log")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSystemLog.findAll", query = "SELECT g FROM GlamSystemLog g"),
    @NamedQuery(name = "GlamSystemLog.findBySyslogTime", query = "SELECT g FROM GlamSystemLog g WHERE g.glamSystemLogPK.syslogTime = :syslogTime"),
    @NamedQuery(name = "GlamSystemLog.findByPid", query = "SELECT g FROM GlamSystemLog g WHERE g.glamSystemLogPK.pid = :pid")
})
public class GlamSystemLog implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // Protected rather than private, so subclasses and classes in this package can reach the key
    // directly.
    @EmbeddedId
    protected GlamSystemLogPK glamSystemLogPK;
    
    @Lob
    @Column(name = "details")
    private byte[] details;

    // Holds the whole GlamNotification entity despite its name. The stored foreign key is taken
    // from that entity's notification_id.
    @JoinColumn(name = "notification_id", referencedColumnName = "notification_id")
    @ManyToOne
    private GlamNotification notificationId;

    public GlamSystemLog() {
    }

    public GlamSystemLog(GlamSystemLogPK glamSystemLogPK) {
        this.glamSystemLogPK = glamSystemLogPK;
    }

    public GlamSystemLog(int syslogTime, String pid) {
        this.glamSystemLogPK = new GlamSystemLogPK(syslogTime, pid);
    }

    public GlamSystemLogPK getGlamSystemLogPK() {
        return glamSystemLogPK;
    }

    public void setGlamSystemLogPK(GlamSystemLogPK glamSystemLogPK) {
        this.glamSystemLogPK = glamSystemLogPK;
    }

    // Returns the stored array itself, so changes a caller makes to it alter this entity's data.
    public byte[] getDetails() {
        return details;
    }

    public void setDetails(byte[] details) {
        this.details = details;
    }

    public GlamNotification getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(GlamNotification notificationId) {
        this.notificationId = notificationId;
    }

    // Delegates to GlamSystemLogPK.hashCode, so identity here is whatever that class's equals and
    // hashCode define. An entity with no key hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (glamSystemLogPK != null ? glamSystemLogPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSystemLog)) {
            return false;
        }
        GlamSystemLog other = (GlamSystemLog) object;
        if ((this.glamSystemLogPK == null && other.glamSystemLogPK != null) || (this.glamSystemLogPK != null && !this.glamSystemLogPK.equals(other.glamSystemLogPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSystemLog[ glamSystemLogPK=" + glamSystemLogPK + " ]";
    }
    
}
