/*
 * Maps one row of the versioning table, holding a name, a timestamp, an integer version, an
 * optional version string and a binary description. The database assigns versionId on insert.
 * Equality and hashing depend on that id alone, so an entity's identity is settled only once it
 * has been saved. Named queries look rows up by each scalar column except the description.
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
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "versioning")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "Versioning.findAll", query = "SELECT v FROM Versioning v")
    , @NamedQuery(name = "Versioning.findByVersionId", query = "SELECT v FROM Versioning v WHERE v.versionId = :versionId")
    , @NamedQuery(name = "Versioning.findByVersionName", query = "SELECT v FROM Versioning v WHERE v.versionName = :versionName")
    , @NamedQuery(name = "Versioning.findByVersionTime", query = "SELECT v FROM Versioning v WHERE v.versionTime = :versionTime")
    , @NamedQuery(name = "Versioning.findByVersion", query = "SELECT v FROM Versioning v WHERE v.version = :version")
    , @NamedQuery(name = "Versioning.findByVersionString", query = "SELECT v FROM Versioning v WHERE v.versionString = :versionString")})
public class Versioning implements Serializable {
    private static final long serialVersionUID = 1L;
    // IDENTITY generation means the database produces the value during the insert, so a newly
    // built entity has a null versionId until it is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "version_id")
    private Integer versionId;
    @Basic(optional = false)
    @Column(name = "version_name")
    private String versionName;
    // A large object of raw bytes. The array is returned and stored by reference, so modifying it
    // after get or set also changes the entity's value.
    @Lob
    @Column(name = "version_desc")
    private byte[] versionDesc;
    @Basic(optional = false)
    @Column(name = "version_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date versionTime;
    // A primitive int, so an entity built without a version holds 0 rather than null.
    @Basic(optional = false)
    @Column(name = "version")
    private int version;
    @Column(name = "version_string")
    private String versionString;

    public Versioning() {
    }

    public Versioning(Integer versionId) {
        this.versionId = versionId;
    }

    // Fills every non-optional column; the description and version string stay null.
    public Versioning(Integer versionId, String versionName, Date versionTime, int version) {
        this.versionId = versionId;
        this.versionName = versionName;
        this.versionTime = versionTime;
        this.version = version;
    }

    public Integer getVersionId() {
        return versionId;
    }

    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public byte[] getVersionDesc() {
        return versionDesc;
    }

    public void setVersionDesc(byte[] versionDesc) {
        this.versionDesc = versionDesc;
    }

    public Date getVersionTime() {
        return versionTime;
    }

    public void setVersionTime(Date versionTime) {
        this.versionTime = versionTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Returns the id's hash, or 0 for an entity without an id. For example, id 7 hashes to 7,
        // since an Integer hashes to its own value.
        hash += (versionId != null ? versionId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Versioning)) {
            return false;
        }
        Versioning other = (Versioning) object;
        // Compares ids only. Ids 7 and 7 are equal whatever their names or times, and two entities
        // with null ids are also equal.
        if ((this.versionId == null && other.versionId != null) || (this.versionId != null && !this.versionId.equals(other.versionId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, so two rows with different names can produce the same text only if
        // their ids match.
        return "com.elranix.glam.dbo.Versioning[ versionId=" + versionId + " ]";
    }
    
}
