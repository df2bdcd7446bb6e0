/*
 * Converts route points between the mobile API form (RoutePoint) and the stored form (GlamPoint):
 * it creates a stored point, builds an API point, and updates a stored point in place. Incoming
 * radii are rounded up to a multiple of MIN_RADIUS metres. A longitude/latitude pair becomes a JTS
 * point with x as longitude and y as latitude, and toAPIInstance reads it back the same way.
 * Creation fills defaults for missing values (radius 50, GSM coverage GOOD), while the update path
 * keeps stored values when the API value is null or unusable.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.mobile.api.RoutePoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

public class ConverterMobilePoint extends ConverterBase<GlamPoint, RoutePoint>{

    private static final int MIN_RADIUS = 5;
    
    @Override
    public GlamPoint toDBOInstance(RoutePoint api) {
        GlamPoint point = new GlamPoint();
        point.setId(api.getPointId());
        point.setPointDesc(api.getPointDescription());
        // A null, NaN or zero radius falls through to the default of 50.
        if (api.getPointRadius()!=null && 
                !Double.isNaN(api.getPointRadius()) && api.getPointRadius()!= 0){
            //must be multiples of 5 Met
            if (api.getPointRadius().intValue()%MIN_RADIUS !=0){
                // Example: 12.0 has int part 12, and 12 % 5 = 2, so rad = (int) 2.4 = 2 and then
                // (2 + 1) * 5 = 15. Only the int part is tested, so 10.7 passes as 10 and is
                // stored as 10.
                int rad = (int) (api.getPointRadius()/MIN_RADIUS);
                rad = (rad + 1) * MIN_RADIUS; 
                point.setPointRadius((float) rad);
            } else
                point.setPointRadius((float)api.getPointRadius().intValue());
        }
        else 
            point.setPointRadius(50f);
        
        // If either coordinate is null, the location is not set at all. If both are present but
        // one is NaN, it is set to null explicitly.
        if (api.getLongitude()!=null && api.getLatitude()!=null){
            if (!Double.isNaN(api.getLongitude()) && !Double.isNaN(api.getLatitude())){
                Coordinate coor = new Coordinate(api.getLongitude(), api.getLatitude());
                point.setPointLocation(new GeometryFactory().createPoint(coor));
            } else {
                point.setPointLocation(null);
            }
        }
        if (api.getGracePeriodStart()!=null) {
            point.setGracePeriodStart(api.getGracePeriodStart());
        }
        if (api.getGracePeriodEnd()!=null) {
            point.setGracePeriodEnd(api.getGracePeriodEnd());
        }
        if (api.getLocationRequired()!=null) {
            point.setLocationRequired(api.getLocationRequired());
        }
        if (api.getGsmCoverage()!=null){
            point.setGsmCoverage(api.getGsmCoverage());
        }
        else{
            // Missing coverage defaults to GOOD here, whereas updateDBOIntance keeps the stored
            // value.
            point.setGsmCoverage(IShareLockEnums.eGSMCoverage.GOOD);
        }
        return point;
    }
     
    @Override
    public RoutePoint toAPIInstance(GlamPoint dbo, RoutePoint base) {
        // A caller-supplied base is filled in place, so any field not written below keeps what the
        // base already held.
        RoutePoint point = null;
        if(base == null) { point = new RoutePoint(); }
        else { point = base; }
                
        point.setPointId(dbo.getPointId());
        point.setPointDescription(dbo.getPointDesc());
        // A stored null radius is reported as 50, matching the creation default.
        point.setPointRadius(dbo.getPointRadius()== null ? 50.0 : (double) dbo.getPointRadius().floatValue());
        if (dbo.getPointLocation()!=null){
            point.setLongitude(dbo.getPointLocation().getX());
            point.setLatitude(dbo.getPointLocation().getY());
        }
        if (dbo.getGlamDomain()!=null){
            point.setDomainId(dbo.getGlamDomain().getDomainId());
        }
        point.setGracePeriodStart(dbo.getGracePeriodStart());
        point.setGracePeriodEnd(dbo.getGracePeriodEnd());
        point.setGsmCoverage(dbo.getGsmCoverage());
        point.setLocationRequired(dbo.isLocationRequired());
        
        return point;
        
    }
    
    @Override
    public void updateDBOIntance(RoutePoint api, GlamPoint dbo) {
        // Taken together, these branches replace the stored description with any non-null API
        // description and keep it when the API sends null.
        if(dbo.getPointDesc() == null && api.getPointDescription() != null) {
            dbo.setPointDesc(api.getPointDescription());
        }
        else if(dbo.getPointDesc() != null && api.getPointDescription() != null){
            if (dbo.getPointDesc().equals(api.getPointDescription()) == false){
                dbo.setPointDesc(api.getPointDescription());
            }
        }
        // The location changes only when both coordinates are present and neither is NaN;
        // otherwise the stored point stays.
        if (api.getLatitude() != null && api.getLongitude() != null ){            
            if (!Double.isNaN(api.getLatitude()) && !Double.isNaN(api.getLongitude())){
                Coordinate coor = new Coordinate(api.getLongitude(), api.getLatitude());
                dbo.setPointLocation(new GeometryFactory().createPoint(coor));
            }
        }
        // Rounding is the same as in toDBOInstance, but a null, NaN or zero radius leaves the
        // stored radius unchanged instead of resetting it to 50.
        if (api.getPointRadius()!= null && !(Double.isNaN(api.getPointRadius()) || 
                api.getPointRadius()==0)){
            //must be multiples of 5 Met
            if (api.getPointRadius().intValue()%MIN_RADIUS !=0){
                int rad = (int) (api.getPointRadius()/MIN_RADIUS);
                rad = (rad + 1) * MIN_RADIUS; 
                dbo.setPointRadius((float) rad);
            } else
                dbo.setPointRadius((float)api.getPointRadius().intValue());
        }
        if (api.getGracePeriodStart()!=null) {
            dbo.setGracePeriodStart(api.getGracePeriodStart());
        }
        if (api.getGracePeriodEnd()!=null) {
            dbo.setGracePeriodEnd(api.getGracePeriodEnd());
        }
        if (api.getLocationRequired()!=null) {
            dbo.setLocationRequired(api.getLocationRequired());
        }
        if (api.getGsmCoverage()!=null){
            dbo.setGsmCoverage(api.getGsmCoverage());
        }
    }

}
