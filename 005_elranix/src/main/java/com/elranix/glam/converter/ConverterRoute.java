/*
 * Converts routes between the mobile API Route and the stored GlamRoute, covering only id, name
 * and description. A new stored route takes the API's id directly. toAPIInstance fills a
 * caller-supplied base or a fresh Route, and updates apply only non-null API values.
 */
package com.elranix.glam.converter;

import com.elranix.glam.dbo.GlamRoute;
import com.elranix.glam.mobile.api.Route;

public class ConverterRoute extends ConverterBase<GlamRoute, Route>{

    @Override
    public GlamRoute toDBOInstance(Route api) {
        GlamRoute route = new GlamRoute();
        route.setId(api.getRouteId());
        route.setRouteName(api.getRouteName());
        route.setRouteDesc(api.getRouteDescription());
        return route;
    }
     
    @Override
    public Route toAPIInstance(GlamRoute dbo, Route base) {
        Route route = null;
        if(base == null) { route = new Route(); }
        else { route = base; }
                
        route.setRouteId(dbo.getRouteId());
        route.setRouteName(dbo.getRouteName());
        route.setRouteDescription(dbo.getRouteDesc());
        return route;
    }
    
    @Override
    public void updateDBOIntance(Route api, GlamRoute dbo) {
        // These branches replace the stored name with any non-null API name and keep it when the
        // API name is null; the description below follows the same rule.
        if(dbo.getRouteName() == null && api.getRouteName() != null) {
            dbo.setRouteName(api.getRouteName());
        }
        else if(dbo.getRouteName() != null && api.getRouteName() != null){
            if (dbo.getRouteName().equals(api.getRouteName()) == false){
                dbo.setRouteName(api.getRouteName());
            }
        }
        
        if(dbo.getRouteDesc() == null && api.getRouteDescription() != null) {
            dbo.setRouteDesc(api.getRouteDescription());
        }
        else if(dbo.getRouteDesc() != null && api.getRouteDescription() != null){
            if (dbo.getRouteDesc().equals(api.getRouteDescription()) == false){
                dbo.setRouteDesc(api.getRouteDescription());
            }
        }
    }
    
}
