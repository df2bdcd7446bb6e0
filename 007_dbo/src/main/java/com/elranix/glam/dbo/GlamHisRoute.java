/*
 * Maps glam_his_route, one recorded state of a route per change. The route's id, name and
 * description are stored as text columns. The history id, action, author and change time come from
 * GlamHistoryBase.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * History row of a route (GlamRoute); the shared history columns come from GlamHistoryBase.
 */
@Entity
@Table(name = "glam_his_route")
@XmlRootElement
public class GlamHisRoute extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the route's own id as a plain column; the row's key is the inherited hisId.
     */
    @Column(name = "route_id")
    private String routeId;
    @Column(name = "route_name")
    private String routeName;
    @Column(name = "route_desc")
    private String routeDesc;

    public GlamHisRoute() {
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

}
