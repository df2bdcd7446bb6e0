/*
 * Embeddable composite key of a point id and a route id. It is used as the identity of the
 * route-to-point link rows. Both ids are required columns. Equality is exact class plus null-safe
 * comparison of each id, and hashing is order-sensitive.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamRouteHasPointPK implements Serializable{
    @Basic(optional = false)
    @Column(name = "glam_point_point_id")
    private String pointId;
    @Basic(optional = false)
    @Column(name = "glam_route_route_id")
    private String routeId;

    public GlamRouteHasPointPK() {
    }

    public GlamRouteHasPointPK(String pointId, String routeId) {
        this.pointId = pointId;
        this.routeId = routeId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Each step multiplies the running hash by 79 before adding the next field. Field order
        // therefore matters: a key with pointId "x" and routeId "y" hashes differently from one
        // with the values swapped.
        hash = 79 * hash + (this.pointId != null ? this.pointId.hashCode() : 0);
        hash = 79 * hash + (this.routeId != null ? this.routeId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing with getClass rejects subclasses and Hibernate proxies of this class. An
        // instanceof test would accept them.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamRouteHasPointPK other = (GlamRouteHasPointPK) obj;
        // A null id equals only another null id. Otherwise the ids are compared with
        // String.equals.
        if ((this.pointId == null) ? (other.pointId != null) : !this.pointId.equals(other.pointId)) {
            return false;
        }
        if ((this.routeId == null) ? (other.routeId != null) : !this.routeId.equals(other.routeId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamRouteHasPointPk{"
                + "{pointId=" + pointId
                + ", routeId=" + routeId
                + '}';
    }

}
