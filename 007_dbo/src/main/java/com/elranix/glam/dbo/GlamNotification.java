/*
 * Maps a row of glam_notification: a notification id, a description, a severity, and three inverse
 * collections of system log, access-point log and system mail rows that refer to it. The id is not
 * generated, so the caller must set it before persisting, for example through the id constructor.
 * Three named queries list all notifications or look one up by id or by exact description.
 * Equality and hashing use the id alone.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Database object for notification config for GLAM
 * System
 */
@Entity
@Table(name = "glam_notification")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamNotification.findAll", query = "SELECT g FROM GlamNotification g"),
    @NamedQuery(name = "GlamNotification.findByNotificationId", query = "SELECT g FROM GlamNotification g WHERE g.notificationId = :notificationId"),
    @NamedQuery(name = "GlamNotification.findByNotificationDesc", query = "SELECT g FROM GlamNotification g WHERE g.notificationDesc = :notificationDesc")})
public class GlamNotification implements Serializable {
    private static final long serialVersionUID = 1L;
    // There is no @GeneratedValue, so this value comes only from the caller.
    @Id
    @Basic(optional = false)
    @Column(name = "notification_id")
    private Integer notificationId;
    @Column(name = "notification_desc")
    private String notificationDesc;
    // Inverse side keyed by GlamSystemLog's notificationId field. It has no cascade, so persisting
    // or removing a notification leaves its system logs untouched.
    @OneToMany(mappedBy = "notificationId")
    private Collection<GlamSystemLog> glamSystemLogCollection;
    // CascadeType.ALL makes persist, merge, remove, refresh and detach on a notification also
    // apply to the access-point logs in this collection. Removing a notification therefore also
    // removes those logs.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "logNotificationId")
    private Collection<GlamAccessPointLog> glamAccessPointLogCollection;
    // Same full cascade for system mails, mapped by GlamSystemMail's glamNotification field.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamNotification")
    private Collection<GlamSystemMail> glamSystemMailCollection;
    // Owning side, because the severity_id foreign key lives in this table. The relation is
    // optional by default, so a notification may have no severity.
    @JoinColumn(name = "severity_id", referencedColumnName = "severity_id")
    @ManyToOne
    private GlamSeverity severityId;

    public GlamNotification() {
    }

    public GlamNotification(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public String getNotificationDesc() {
        return notificationDesc;
    }

    public void setNotificationDesc(String notificationDesc) {
        this.notificationDesc = notificationDesc;
    }

    // All three collection getters are excluded from XML binding, so marshalling a notification
    // does not include its log or mail rows.
    @XmlTransient
    public Collection<GlamSystemLog> getGlamSystemLogCollection() {
        return glamSystemLogCollection;
    }

    public void setGlamSystemLogCollection(Collection<GlamSystemLog> glamSystemLogCollection) {
        this.glamSystemLogCollection = glamSystemLogCollection;
    }

    @XmlTransient
    public Collection<GlamAccessPointLog> getGlamAccessPointLogCollection() {
        return glamAccessPointLogCollection;
    }

    public void setGlamAccessPointLogCollection(Collection<GlamAccessPointLog> glamAccessPointLogCollection) {
        this.glamAccessPointLogCollection = glamAccessPointLogCollection;
    }

    @XmlTransient
    public Collection<GlamSystemMail> getGlamSystemMailCollection() {
        return glamSystemMailCollection;
    }

    public void setGlamSystemMailCollection(Collection<GlamSystemMail> glamSystemMailCollection) {
        this.glamSystemMailCollection = glamSystemMailCollection;
    }

    public GlamSeverity getSeverityId() {
        return severityId;
    }

    public void setSeverityId(GlamSeverity severityId) {
        this.severityId = severityId;
    }

    // The hash is the id's Integer hash, or 0 when the id is null; for example, id 12 hashes to
    // 12.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (notificationId != null ? notificationId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamNotification)) {
            return false;
        }
        GlamNotification other = (GlamNotification) object;
        // Ids are compared with Integer.equals. Two null ids count as equal, while a null id and a
        // set id do not.
        if ((this.notificationId == null && other.notificationId != null) || (this.notificationId != null && !this.notificationId.equals(other.notificationId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamNotification[ notificationId=" + notificationId + " ]";
    }
    
}
