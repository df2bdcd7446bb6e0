/*
 * Maps glam_apn: a display name, the APN value, and a username and password for it, plus the
 * change stamp. The apnId is generated by the database on insert. @XmlRootElement lets JAXB
 * serialise the whole object to XML. No field is checked or required by this class itself.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An access point name (APN) devices connect through, with its credentials.
 */
@Entity
@Table(name = "glam_apn")
@XmlRootElement
public class GlamApn implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the row is inserted and the database returns the identity value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "apn_id")
    private Integer apnId;
    @Column(name = "apn_name")
    private String apnName;
    @Column(name = "apn")
    private String apn;
    @Column(name = "apn_username")
    private String apnUsername;
    /**
     * Stored as a plain string column.
     */
    @Column(name = "apn_password")
    private String apnPassword;
    /**
     * Set by the caller on each change; it is an ordinary writable column.
     */
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Not part of insert or update statements, so it reflects the database value only after a
     * reload.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamApn() {
    }

    public Integer getApnId() {
        return apnId;
    }

    public void setApnId(Integer apnId) {
        this.apnId = apnId;
    }

    public String getApnName() {
        return apnName;
    }

    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getApnUsername() {
        return apnUsername;
    }

    public void setApnUsername(String apnUsername) {
        this.apnUsername = apnUsername;
    }

    public String getApnPassword() {
        return apnPassword;
    }

    public void setApnPassword(String apnPassword) {
        this.apnPassword = apnPassword;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    /**
     * Changing this on the object has no effect on the stored row.
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

}
