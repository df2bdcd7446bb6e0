/*
 * Converts between the supervisor schedule API object and its database entity. Turning an entity
 * into an API object only supplies an instance: it reuses the passed object or makes a new one,
 * and copies no fields. Building a new entity copies every API field and, if there is one, a point
 * location. Updating an existing entity copies only a description, dates or operation that differ
 * from the stored ones, and it clears the declined flag.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * DBO to API converter class.
 * 
 */
public class ConverterSupervisorSchedule extends ConverterBase<GlamSupervisorSchedule, SupervisorSchedule> {

    /**
     * Returns the given object unchanged, or a new empty one when it is null; no value is read
     * from the entity.
     */
    @Override
    public SupervisorSchedule toAPIInstance(GlamSupervisorSchedule from, SupervisorSchedule potentiallyExistingTO) {
        // Reuse if possible
        return potentiallyExistingTO == null ? new SupervisorSchedule() : potentiallyExistingTO;
    }

    @Override
    public GlamSupervisorSchedule toDBOInstance(SupervisorSchedule api) {
        GlamSupervisorSchedule dbo = new GlamSupervisorSchedule();
            
        dbo.setAccessPointId(api.getLockId());
        dbo.setSupervisorId(api.getSupervisorId());
        dbo.setUserId(api.getObjHolderId());
        dbo.setTransasctionOperation(api.getScheduleOperation());
        dbo.setTransactionDateStart(api.getTranStart());
        dbo.setTransactionDateEnd(api.getTransEnd());
        dbo.setTransactionDescription(api.getDescription());
        dbo.setTransactionIsDeclined(api.isDeclined());
        
        // The point is built only when both longitude and latitude are non-zero, so longitude 12.5
        // with latitude 0.0 leaves the location unset. Coordinate takes x as longitude first and y
        // as latitude.
        if(api.getLongitude() != 0.0 && api.getLatitude() != 0.0){
            Coordinate coor = new Coordinate(api.getLongitude(), api.getLatitude());
            dbo.setTransactionLocation(new GeometryFactory().createPoint(coor));
        }
        return dbo;
    }

    @Override
    public void updateDBOIntance(SupervisorSchedule api, GlamSupervisorSchedule dbo) {
        // A null API description never clears the stored one; a non-null one replaces a stored
        // value that is null or different.
        if(dbo.getTransactionDescription() == null && api.getDescription() != null){
            dbo.setTransactionDescription(api.getDescription());
        }
        else if(dbo.getTransactionDescription() != null
                && api.getDescription() != null
                && !dbo.getTransactionDescription().equals(api.getDescription())){
            dbo.setTransactionDescription(api.getDescription());
        }
        
        // A start of 0 in the API counts as no value and never overwrites. A negative start is
        // copied only when one is already stored, because the null branch requires a value greater
        // than 0.
        if(dbo.getTransactionDateStart() == null && api.getTranStart() > 0){
            dbo.setTransactionDateStart(api.getTranStart());
        }
        else if(dbo.getTransactionDateStart() != null && dbo.getTransactionDateStart() != api.getTranStart() && api.getTranStart() != 0){
            dbo.setTransactionDateStart(api.getTranStart());
        }
       
       
        
        // Same rule as the start date, applied to the end date.
        if(dbo.getTransactionDateEnd() == null && api.getTransEnd() > 0){
            dbo.setTransactionDateEnd(api.getTransEnd());
        }
        else if(dbo.getTransactionDateEnd() != null && dbo.getTransactionDateEnd() != api.getTransEnd() && api.getTransEnd() != 0){
            dbo.setTransactionDateEnd(api.getTransEnd());
        }
        
        
        // A null operation leaves the stored one in place; any other operation that is not the
        // same reference replaces it.
        if(api.getScheduleOperation() != null){
            
            if(dbo.getTransasctionOperation() == null && api.getScheduleOperation() != null){
                dbo.setTransasctionOperation(api.getScheduleOperation());
            }
            else if(dbo.getTransasctionOperation() != api.getScheduleOperation()){
                dbo.setTransasctionOperation(api.getScheduleOperation());
            }
        }
        // The declined flag is reset to false on every update, whatever the API object holds.
        dbo.setTransactionIsDeclined(false);
    }
}
