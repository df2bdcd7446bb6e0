/*
 * Converts transactions between the API object and the stored entity. Start and end times use 0 on
 * the API side and null in the entity to mean unset. A GPS point is built from longitude and
 * latitude, and the radius is rounded to a multiple of 50 before it is stored. toDBOInstance and
 * updateDBOIntance apply the same time, location and radius rules, the first to a new entity and
 * the second to an existing one.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Transaction;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;

public class ConverterTransaction extends ConverterBase<GlamTransaction, Transaction>{

	@Override
	public Transaction toAPIInstance(GlamTransaction dbo, Transaction baseTrans) {
		Transaction trans = new Transaction();
		ConverterKey convKey = new ConverterKey();
		ConverterLock convLock = new ConverterLock();

		Key key = null;
		List<Lock> locks = new ArrayList<>();

		if(dbo.getGlamTransactionScheduleCollection() != null){
			for(GlamTransactionSchedule sched : dbo.getGlamTransactionScheduleCollection()){
				
					if(sched.getGlamAccessPoint() instanceof GlamAccessPoint){
						locks.add(convLock.toAPIInstance(sched.getGlamAccessPoint(), null));
					}
			}
		}

		trans.setTransDesc(dbo.getTransactionDescription());
		
		if(dbo.getTransactionDateStart() != null){
			// Stored times are seconds, as written; a null time maps to 0.
			trans.setTranStart(dbo.getTransactionDateStart());
		}else{
			trans.setTranStart(0);
		}
		

		if(dbo.getTransactionDateEnd() != null){
			trans.setTransEnd(dbo.getTransactionDateEnd());
		}else{
			trans.setTransEnd(0);
		}

		return trans;
	}
	
	@Override
	public GlamTransaction toDBOInstance(Transaction api) {
		
		// Builds a fresh entity; any field not set below keeps the entity's default.
		GlamTransaction trans = new GlamTransaction();
		trans.setTransactionDescription(api.getTransDesc());
		
		// Zero means unset and is stored as null; values are seconds, stored as given.
		trans.setTransactionDateStart(api.getTranStart() == 0 ? null : api.getTranStart());		
		trans.setTransactionDateEnd(api.getTransEnd() == 0 ? null : api.getTransEnd());
		
		// The point is set only when both coordinates are non-zero, so a position with either
		// coordinate exactly 0 is not stored. Coordinate takes x first, so longitude becomes x and
		// latitude becomes y.
		if(api.getLongitude() != 0 && api.getLatitude() !=0){
			Coordinate coor = new Coordinate(api.getLongitude(), api.getLatitude());
			trans.setTransactionLocation(new GeometryFactory().createPoint(coor));
		}
		
		
		// radius is rounded up to the next multiple of 50
		if(api.getRadius() != 0){
			if((int)api.getRadius() % 50 != 0){
				int rad = (int)(api.getRadius() / 50);
				rad = (rad+1) * 50;
				trans.setTransactionGpsRadius((float) rad);
			}else{
				trans.setTransactionGpsRadius((float) ((int)api.getRadius()));
			}
			
		}

		return trans;
	}

	@Override
	public void updateDBOIntance(Transaction api, GlamTransaction dbo) {
		// Times and the description are always overwritten, so an API time of 0 clears a stored
		// time.
		dbo.setTransactionDateStart(api.getTranStart() == 0 ? null : api.getTranStart());		
		dbo.setTransactionDateEnd(api.getTransEnd() == 0 ? null : api.getTransEnd());
		dbo.setTransactionDescription(api.getTransDesc());
		
		// When either coordinate is 0, the existing location is kept rather than cleared.
		if(api.getLongitude() != 0 && api.getLatitude() !=0){
			Coordinate coor = new Coordinate(api.getLongitude(), api.getLatitude());
			dbo.setTransactionLocation(new GeometryFactory().createPoint(coor));
		}
		
		// radius is rounded up to the next multiple of 50
		if(api.getRadius() != 0){
			if((int)api.getRadius() % 50 != 0){
				int rad = (int)(api.getRadius() / 50);
				rad = (rad+1) * 50;
				dbo.setTransactionGpsRadius((float) rad);
			}else{
				dbo.setTransactionGpsRadius((float) ((int)api.getRadius()));
			}
		}
	}

}
