/*
 * JPA entity for the glam_route table, keyed by the string routeId, with a name, a description and
 * change-tracking fields. Its points are reached through GlamRouteHasPoint link rows, which own
 * the relation. That collection is cascaded, lazily loaded and left out of XML and JSON output.
 * Equality and hashing use only routeId.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

@Entity
@Table(name = "glam_route")
@XmlRootElement
@NamedQueries({
    // Each named query matches one column exactly, with the parameter named after the field.
    @NamedQuery(name = "GlamRoute.findAll", query = "SELECT g FROM GlamRoute g"),
    @NamedQuery(name = "GlamRoute.findByRouteId", query = "SELECT g FROM GlamRoute g WHERE g.routeId = :routeId"),
    @NamedQuery(name = "GlamRoute.findByRouteName", query = "SELECT g FROM GlamRoute g WHERE g.routeName = :routeName"),
    @NamedQuery(name = "GlamRoute.findByRouteDesc", query = "SELECT g FROM GlamRoute g WHERE g.routeDesc = :routeDesc")})
public class GlamRoute implements Serializable, IPrimaryKey {
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "route_id")
    private String routeId;
    @Column(name = "route_name")
    private String routeName;
    @Column(name = "route_desc")
    private String routeDesc;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Cascade ALL means persisting, merging or removing a route does the same to its link rows.
    // The rows load on first access.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamRoute", fetch = FetchType.LAZY)
    private Collection<GlamRouteHasPoint> routePoints;

    public GlamRoute() {
    }

    public GlamRoute(String routeId) {
        this.routeId = routeId;
    }

    // Writes the same field as setRouteId.
    public void setId(String id) {
        this.routeId = id;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public String getRouteDesc() {
        return routeDesc;
    }

    public void setRouteDesc(String routeDesc) {
        this.routeDesc = routeDesc;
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

    // Left out of JAXB and Jackson output. Serializing would load the lazy links, and each link's
    // glamRoute points back here.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamRouteHasPoint> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(Collection<GlamRouteHasPoint> routePoints) {
        this.routePoints = routePoints;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Only routeId contributes, which keeps the hash consistent with equals. A route with no
        // id yet hashes to 0.
        hash += (routeId != null ? routeId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamRoute)) {
            return false;
        }
        GlamRoute other = (GlamRoute) object;
        // Two routes with equal ids are equal, and a null id equals only another null id.
        if ((this.routeId == null && other.routeId != null) || (this.routeId != null && !this.routeId.equals(other.routeId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the id is printed, so the lazy collection is not loaded.
        return "com.elranix.glam.dbo.GlamRoute[ routeId=" + routeId + " ]";
    }
    
}
