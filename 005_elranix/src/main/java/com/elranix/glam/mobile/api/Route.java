package com.elranix.glam.mobile.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A route: an ordered list of points.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Route")
public class Route {
	@XmlElement(name = "routeId") private String routeId;
	@XmlElement(name = "routeName") private String routeName;
	@XmlElement(name = "routeDescription") private String routeDescription;
	/**
	 * The order of routePoints is the route order, and JAXB keeps repeated elements in document
	 * order, so do not sort this list. It is stored by reference.
	 */
	@XmlElement(name = "routePoints") private List<RoutePoint> routePoints;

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

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public List<RoutePoint> getRoutePoints() {
		return routePoints;
	}

	public void setRoutePoints(List<RoutePoint> routePoints) {
		this.routePoints = routePoints;
	}
}
