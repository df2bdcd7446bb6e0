/*
 * JPA entity for glam_his_route_has_glam_point that records a point id, a route id and the point's
 * sequence number within the route. It declares no @Id of its own, so its key mapping comes
 * through GlamHistoryBase.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_his_route_has_glam_point")
@XmlRootElement
public class GlamHisRouteHasGlamPoint extends GlamHistoryBase implements Serializable {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "glam_point_point_id")
    private String pointId;
    @Basic(optional = false)
    @Column(name = "glam_route_route_id")
    private String routeId;
    /**
     * A primitive int, so a new instance starts at 0 and a number is always written, never null.
     */
    @Column(name = "route_point_seq_num")
    private int routePointSeqNum;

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

    public int getRoutePointSeqNum() {
        return routePointSeqNum;
    }

    public void setRoutePointSeqNum(int routePointSeqNum) {
        this.routePointSeqNum = routePointSeqNum;
    }

}
