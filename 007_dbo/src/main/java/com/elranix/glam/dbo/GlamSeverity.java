/*
 * Maps rows of the glam_severity table to a JPA entity holding a name, a numeric level and a
 * colour string, keyed by a database-generated integer id. Named JPQL queries look up rows by each
 * column. The inverse one-to-many side lists the GlamNotification rows whose severityId refers to
 * this row. Equality and hashing rest only on severityId.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_severity")
@XmlRootElement
@NamedQueries({
    // Each query binds one parameter named after the field it filters; the level query uses the
    // field name serverityLevel as declared, so callers must bind :serverityLevel.
    @NamedQuery(name = "GlamSeverity.findAll", query = "SELECT g FROM GlamSeverity g"),
    @NamedQuery(name = "GlamSeverity.findBySeverityId", query = "SELECT g FROM GlamSeverity g WHERE g.severityId = :severityId"),
    @NamedQuery(name = "GlamSeverity.findBySeverityName", query = "SELECT g FROM GlamSeverity g WHERE g.severityName = :severityName"),
    @NamedQuery(name = "GlamSeverity.findByServerityLevel", query = "SELECT g FROM GlamSeverity g WHERE g.serverityLevel = :serverityLevel"),
    @NamedQuery(name = "GlamSeverity.findBySeverityColour", query = "SELECT g FROM GlamSeverity g WHERE g.severityColour = :severityColour")})
public class GlamSeverity implements Serializable {
    private static final long serialVersionUID = 1L;
    // The database's identity column supplies the value on insert, so a new instance keeps a null
    // id until its row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "severity_id")
    private Integer severityId;
    @Column(name = "severity_name")
    private String severityName;
    @Column(name = "serverity_level")
    private Integer serverityLevel;
    @Column(name = "severity_colour")
    private String severityColour;
    // Inverse side: mappedBy names GlamNotification's severityId field, which owns the foreign
    // key, so editing only this collection writes nothing to the table.
    @OneToMany(mappedBy = "severityId")
    private Collection<GlamNotification> glamNotificationCollection;

    public GlamSeverity() {
    }

    // Sets only the key; name, level and colour stay null.
    public GlamSeverity(Integer severityId) {
        this.severityId = severityId;
    }

    public Integer getSeverityId() {
        return severityId;
    }

    public void setSeverityId(Integer severityId) {
        this.severityId = severityId;
    }

    public String getSeverityName() {
        return severityName;
    }

    public void setSeverityName(String severityName) {
        this.severityName = severityName;
    }

    public Integer getServerityLevel() {
        return serverityLevel;
    }

    public void setServerityLevel(Integer serverityLevel) {
        this.serverityLevel = serverityLevel;
    }

    public String getSeverityColour() {
        return severityColour;
    }

    public void setSeverityColour(String severityColour) {
        this.severityColour = severityColour;
    }

    // Skipped by JAXB, so marshalling a severity to XML does not walk into its notifications.
    @XmlTransient
    public Collection<GlamNotification> getGlamNotificationCollection() {
        return glamNotificationCollection;
    }

    public void setGlamNotificationCollection(Collection<GlamNotification> glamNotificationCollection) {
        this.glamNotificationCollection = glamNotificationCollection;
    }

    @Override
    public int hashCode() {
        // The id's hash, or 0 while the id is null, which keeps it in step with equals.
        int hash = 0;
        hash += (severityId != null ? severityId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the severityId fields are not set
        if (!(object instanceof GlamSeverity)) {
            return false;
        }
        GlamSeverity other = (GlamSeverity) object;
        // False when exactly one id is null or both are set and differ; two instances with null
        // ids fall through and count as equal.
        if ((this.severityId == null && other.severityId != null) || (this.severityId != null && !this.severityId.equals(other.severityId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSeverity[ severityId=" + severityId + " ]";
    }
    
}
