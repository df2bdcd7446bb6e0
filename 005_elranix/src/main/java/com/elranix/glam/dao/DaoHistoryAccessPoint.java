/*
 * Builds an unsaved history snapshot of an access point, stamped with the acting user and the
 * current time, and names the action labels for such history.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.krest.dao.DaoNumericLong;

import java.util.Calendar;

/**
 * Converts GlamAccessPoint to GlamHisAccessPoint
 * 
 */
public class DaoHistoryAccessPoint extends DaoNumericLong<GlamHisAccessPoint> {

	public static final String ADDED			= "ADDED";
	public static final String UPDATED			= "UPDATED";
	public static final String DELETED			= "DELETED";
	public static final String LOCK_REPLACED	= "LOCK_REPLACED";
	public static final String LATCH_REPLACED	= "LATCH_REPLACED";
	public static final String VALIDATED		= "VALIDATED";
	
	/**
	 * Copies the access point field by field into a new history object that the caller must save.
	 * Several source and target names differ, so check each pairing when adding fields.
	 */
	public GlamHisAccessPoint fromAccessPoint(GlamAccessPoint ap, String byUserId) {
		GlamHisAccessPoint aph = new GlamHisAccessPoint();

		aph.setAccessPointComStatus(ap.getAccessPointComStatus());
		aph.setAccessPointComment(ap.getAccessPointComment());
		aph.setAccessPointDescription(ap.getAccessPointDescription());
		aph.setAccessPointId(ap.getAccessPointId());
		aph.setAccessPointLastStatusChange(ap.getAccessPointLastStatusChange());
		aph.setAccessPointLocation(ap.getAccessPointLocation());
		aph.setAccessPointRfId(ap.getAccessPointRfId());
		// The replacement RF value is stored in the history's RfReplacement field.
		aph.setAccessPointRfReplacement(ap.getAccessPointReplacementRf());
		aph.setAccessPointSafeStatus(ap.getAccessPointSafeStatus());
		aph.setAccessPointSerialNo(ap.getAccessPointSerialNo());
		aph.setAccessPointStatus(ap.getAccessPointStatus());
		aph.setAccessPointType(ap.getAccessPointType());
		aph.setApKeyReplacedLatch(ap.getApKeyReplacedLatch());
		// The replaced-lock value goes into the history field named for the replaced serial
		// number.
		aph.setApKeyReplacedSerialNo(ap.getApKeyReplacedLock());
		aph.setApLastAccessBy(ap.getApLastAccessedBy());
		aph.setApMovementAlarmEnabled(ap.isApMovementAlarmEnabled());
		aph.setApMovementLastPos(ap.getApMovementLastPos());
		aph.setApMovementRadius(ap.getApMovementRadius());
		aph.setApReplacementSerialNo(ap.getAccessPointReplacementSerialNo());
		aph.setApShareStatus(ap.getAccessPointShareStatus());
		aph.setInLockdown(ap.isInLockdown());
		aph.setIsDeleted(ap.getIsDeleted());
		aph.setLastChangedBy(byUserId);
		aph.setAccessMode(ap.getAccessMode());
		// The current time marks when the snapshot was taken, not when the access point changed.
		aph.setLastChangedOn(Calendar.getInstance().getTime());
		
		return aph;
	}
	
}
