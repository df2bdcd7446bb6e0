/*
 * Collects the outcome of handling the points of one route: the route ID, a single-service error
 * list, a multi-service error list keyed by String, and the points that succeeded. The single
 * error list and the success list start out empty so callers can add to them at once. The
 * multi-service errors stay null unless they are passed to the constructor or the setter.
 */
package com.elranix.glam.dao.result;

import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;

import java.util.ArrayList;
import java.util.List;

public class GlamRoutePointResult
{
    String routeId;
    
    ServiceErrorList serviceErrorList = new ServiceErrorList();
    
    MultiServiceErrorList<String> errors;
    
    List<RoutePoint> successfulPoints = new ArrayList<>();


    public GlamRoutePointResult()
    {
    }

    public GlamRoutePointResult(MultiServiceErrorList<String> errors)
    {
        this.errors = errors;
    }
    
    
    
    public MultiServiceErrorList<String> getErrors()
    {
        return errors;
    }

    public void setErrors(MultiServiceErrorList<String> errors)
    {
        this.errors = errors;
    }

    public String getRouteId()
    {
        return routeId;
    }

    public void setRouteId(String routeId)
    {
        this.routeId = routeId;
    }

    public ServiceErrorList getServiceErrorList()
    {
        return serviceErrorList;
    }

    public void setServiceErrorList(ServiceErrorList serviceErrorList)
    {
        this.serviceErrorList = serviceErrorList;
    }

    public List<RoutePoint> getSuccessfulPoints()
    {
        return successfulPoints;
    }

    /**
     * The given list replaces the field outright, so passing null here makes getSuccessfulPoints
     * return null instead of an empty list.
     */
    public void setSuccessfulPoints(List<RoutePoint> addedPoints)
    {
        this.successfulPoints = addedPoints;
    }

    
}
