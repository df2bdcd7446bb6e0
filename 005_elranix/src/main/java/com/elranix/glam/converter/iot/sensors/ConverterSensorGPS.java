/*
 * Converts a GPS sensor between its API form, which holds longitude and latitude as doubles, and
 * the database SensorGPS, which holds them as a JTS Point with x as longitude and y as latitude.
 * On create, no point is stored when either coordinate is NaN. On read, the API coordinates are
 * left untouched when the stored point is null. On update, a missing point is created as on the
 * create path, while an existing point is rebuilt one axis at a time, so an axis the API leaves at
 * 0.0 or NaN keeps its stored value. Node fields are copied plainly on create and read; on update,
 * some are overwritten and the rest change only when non-null.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorGPS;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

public class ConverterSensorGPS extends ConverterBase<SensorGPS, com.elranix.glam.api.iot.sensors.SensorGPS> {

	@Override
	public SensorGPS toDBOInstance(com.elranix.glam.api.iot.sensors.SensorGPS api) {
		
		SensorGPS sensorGPSDbo = new SensorGPS();
		
		// Both axes must be numbers, so a point is only ever built from two numeric coordinates
		// and one NaN axis discards both.
		if( !Double.isNaN(api.getSensorGPSLongitude()) && !Double.isNaN(api.getSensorGPSLatitude()) ) {
			// Coordinate takes (x, y), so longitude has to come first.
			Coordinate coor = new Coordinate (api.getSensorGPSLongitude() , api.getSensorGPSLatitude());
			sensorGPSDbo.setSensorGPSLocation(new GeometryFactory().createPoint(coor));
		}
		else {
			sensorGPSDbo.setSensorGPSLocation(null);
		}
				
		sensorGPSDbo.setNodeId(api.getNodeId());
		sensorGPSDbo.setNodeLabel(api.getNodeLabel());
		sensorGPSDbo.setNodeUnits(api.getNodeUnits());
		sensorGPSDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
		sensorGPSDbo.setNodeDeviceId(api.getNodeDeviceId());
		sensorGPSDbo.setNodeType(api.getNodeType());
		sensorGPSDbo.setNodeSensorNumber(api.getNodeSensorNumber());
		sensorGPSDbo.setNodeSensorType(api.getNodeSensorType());
		
		return sensorGPSDbo;
	}

	@Override
	public com.elranix.glam.api.iot.sensors.SensorGPS toAPIInstance(SensorGPS dbo, com.elranix.glam.api.iot.sensors.SensorGPS base) {
		
		com.elranix.glam.api.iot.sensors.SensorGPS sensorGPSApi = null;
		
		// A non-null base is filled in place and returned; the caller's object is changed, not
		// copied.
		if(base == null) {
			sensorGPSApi = new com.elranix.glam.api.iot.sensors.SensorGPS();
		}
		else {
			sensorGPSApi = base;
		}
		
		// With no stored point, the API coordinates keep whatever the base or the new object
		// already held.
		if(dbo.getSensorGPSLocation() != null) {
			sensorGPSApi.setSensorGPSLongitude(dbo.getSensorGPSLocation().getX());
			sensorGPSApi.setSensorGPSLatitude(dbo.getSensorGPSLocation().getY());
		}
		
		sensorGPSApi.setNodeId(dbo.getNodeId());
		sensorGPSApi.setNodeLabel(dbo.getNodeLabel());
		sensorGPSApi.setNodeUnits(dbo.getNodeUnits());
		sensorGPSApi.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
		sensorGPSApi.setNodeDeviceId(dbo.getNodeDeviceId());
		sensorGPSApi.setNodeType(dbo.getNodeType());
		sensorGPSApi.setNodeSensorNumber(dbo.getNodeSensorNumber());
		sensorGPSApi.setNodeSensorType(dbo.getNodeSensorType());
		
		return sensorGPSApi;
	}

	@Override
	public void updateDBOIntance(com.elranix.glam.api.iot.sensors.SensorGPS api, SensorGPS dbo) {
		
		Point lockLocation = dbo.getSensorGPSLocation();
		
		// A NaN in either coordinate leaves the location empty, as on the create path.
		if(lockLocation == null) {
			if( !Double.isNaN(api.getSensorGPSLongitude()) && !Double.isNaN(api.getSensorGPSLatitude()) ) {
				Coordinate coor = new Coordinate(api.getSensorGPSLongitude() , api.getSensorGPSLatitude());
				dbo.setSensorGPSLocation(new GeometryFactory().createPoint(coor));
			}
		}
		else {
			
			// Starting from the stored axes keeps any axis that the API does not replace.
			double longitude = lockLocation.getX();
			double latitude = lockLocation.getY();
			
			// An axis is replaced only when the API value is non-zero, not NaN and different from
			// the stored one. For example, a stored (10.5, 20.0) with an API (0.0, 21.0) becomes
			// (10.5, 21.0), so this path cannot move a point onto longitude or latitude 0.
			if(api.getSensorGPSLongitude() != 0.0 && !Double.isNaN(api.getSensorGPSLongitude()) && lockLocation.getX() != api.getSensorGPSLongitude()) {
				longitude = api.getSensorGPSLongitude();
			}
			
			if(api.getSensorGPSLatitude() != 0.0 && !Double.isNaN(api.getSensorGPSLatitude()) && lockLocation.getY() != api.getSensorGPSLatitude()) {
				latitude = api.getSensorGPSLatitude();
			}
			
			// A new Point is built even when neither axis changed, which replaces the stored
			// object with an equal one.
			Coordinate coor = new Coordinate(longitude, latitude);
			dbo.setSensorGPSLocation(new GeometryFactory().createPoint(coor));
		}
		
		// Node id, device id and sensor number are overwritten even with null. The guarded fields
		// below change only when the API value is non-null, and their equals test merely skips
		// rewriting an identical value.
		dbo.setNodeId(api.getNodeId());
		if(dbo.getNodeLabel() == null && api.getNodeLabel() != null) {
			dbo.setNodeLabel(api.getNodeLabel());
		}
		else if(dbo.getNodeLabel() != null && api.getNodeLabel() != null  && !dbo.getNodeLabel().equals(api.getNodeLabel())) {
			dbo.setNodeLabel(api.getNodeLabel());
		}
		
		if(dbo.getNodeUnits() == null && api.getNodeUnits() != null) {
			dbo.setNodeUnits(api.getNodeUnits());
		}
		else if(dbo.getNodeUnits() != null && api.getNodeUnits() != null  && !dbo.getNodeUnits().equals(api.getNodeUnits())) {
			dbo.setNodeUnits(api.getNodeUnits());
		}
		
		if(dbo.getNodeAlarmStatus() == null && api.getNodeAlarmStatus() != null) {
			dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
		}
		else if(dbo.getNodeAlarmStatus() != null && api.getNodeAlarmStatus() != null  && !dbo.getNodeAlarmStatus().equals(api.getNodeAlarmStatus())) {
			dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
		}
		
		dbo.setNodeDeviceId(api.getNodeDeviceId());
		
		if(dbo.getNodeType() == null && api.getNodeType() != null) {
			dbo.setNodeType(api.getNodeType());
		}
		else if(dbo.getNodeType() != null && api.getNodeType() != null  && !dbo.getNodeType().equals(api.getNodeType())) {
			dbo.setNodeType(api.getNodeType());
		}
		
		dbo.setNodeSensorNumber(api.getNodeSensorNumber());
		
		if(dbo.getNodeSensorType() == null && api.getNodeSensorType() != null) {
			dbo.setNodeSensorType(api.getNodeSensorType());
		}
		else if(dbo.getNodeSensorType() != null && api.getNodeSensorType() != null  && !dbo.getNodeSensorType().equals(api.getNodeSensorType())) {
			dbo.setNodeSensorType(api.getNodeSensorType());
		}
		
	}

}
