/*
 * JPA entity for the glam_route_has_glam_point join table. Each row places one point on one route,
 * with a sequence number. The row's identity is the embedded GlamRouteHasPointPK, which holds both
 * ids. The two ManyToOne references map the same columns read-only, so the key alone decides what
 * is written. Code that creates a link must set the key's ids to match the route and point it
 * references.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_route_has_glam_point")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamRouteHasPoint.findAll", query = "SELECT g FROM GlamRouteHasPoint g"),
    @NamedQuery(name = "GlamRouteHasPoint.findByPointId", query = "SELECT g FROM GlamRouteHasPoint g WHERE g.glamRouteHasPointpk.pointId = :pointId"),
    @NamedQuery(name = "GlamRouteHasPoint.findByRouteId", query = "SELECT g FROM GlamRouteHasPoint g WHERE g.glamRouteHasPointpk.routeId = :routeId"),
    @NamedQuery(name = "GlamRouteHasPoint.deleteByPointId", query = "DELETE FROM GlamRouteHasPoint g WHERE g.glamRouteHasPointpk.pointId = :pointId"),
    @NamedQuery(name = "GlamRouteHasPoint.deleteByRouteId", query = "DELETE FROM GlamRouteHasPoint g WHERE g.glamRouteHasPointpk.routeId = :routeId")})
public class GlamRouteHasPoint implements Serializable {
    // Changing this value makes previously serialized instances fail to deserialize.
    private static final long serialVersionUID = 20121203;
    @EmbeddedId
    protected GlamRouteHasPointPK glamRouteHasPointpk;
    // A primitive column, so a new link stores 0 unless the sequence number is set.
    @Column(name = "route_point_seq_num")
    private int routePointSeqNum;
    // glam_route_route_id is also written by the embedded key. Marking it non-insertable and
    // non-updatable leaves one writable mapping, so setGlamRoute alone never changes the stored
    // route id.
    @JoinColumn(name = "glam_route_route_id", referencedColumnName = "route_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    protected GlamRoute glamRoute;
    // The same rule applies to the point column, which is written only through the key's pointId.
    @JoinColumn(name = "glam_point_point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    protected GlamPoint glamPoint;

    public GlamRouteHasPoint() {
    }

    public GlamRouteHasPoint(GlamRouteHasPointPK glamRouteHasPointpk) {
        this.glamRouteHasPointpk = glamRouteHasPointpk;
    }

    public GlamRouteHasPointPK getGlamRouteHasPointpk() {
        return glamRouteHasPointpk;
    }

    public void setGlamRouteHasPointpk(GlamRouteHasPointPK glamRouteHasPointpk) {
        this.glamRouteHasPointpk = glamRouteHasPointpk;
    }

    public int getRoutePointSeqNum() {
        return routePointSeqNum;
    }

    public void setRoutePointSeqNum(int routePointSeqNum) {
        this.routePointSeqNum = routePointSeqNum;
    }

    public GlamRoute getGlamRoute() {
        return glamRoute;
    }

    public void setGlamRoute(GlamRoute glamRoute) {
        this.glamRoute = glamRoute;
    }

    public GlamPoint getGlamPoint() {
        return glamPoint;
    }

    public void setGlamPoint(GlamPoint glamPoint) {
        this.glamPoint = glamPoint;
    }

    @Override
    public String toString() {
        // Reads through the key, so it needs glamRouteHasPointpk to be set. An instance made with
        // the no-argument constructor throws NullPointerException here.
        return "com.elranix.glam.dbo.GlamRouteHasPoint{"
                + "pointId=" + glamRouteHasPointpk.getPointId()
                + ", routeId=" + glamRouteHasPointpk.getRouteId()
                + '}';
    }
    
}
