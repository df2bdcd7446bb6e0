/*
 * Stamps a user with creator and creation time, then either invalidates it and records the same id
 * and time as validator, or activates it, per the constructor flag.
 */
package com.elranix.glam.dao;

import com.elranix.krest.manager.dbo.KrfUser;

import java.util.Calendar;

public class DaoUser {
	
	private boolean invalidateUser = true;
	
	public DaoUser(boolean invalidate) {
		this.invalidateUser = invalidate;
	}
	
	public void handleUserActiveAccount(KrfUser user, String lastId) {
		// Current time in epoch seconds, cast to int.
		int timeNow = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
		
		this.handleUserActiveAccount(user, lastId, timeNow);
	}
	
	public void handleUserActiveAccount(KrfUser user, String lastId, int timeNow) {
		
		user.setUserCreatedBy(lastId);
		user.setUserCreatedOn(timeNow);
		
		if (this.invalidateUser) {
			user.invalidate();
			
			user.setUserValidatedByA(lastId);
			user.setUserValidatedOnByA(timeNow);
		} else {			
			user.setUsrIsActive(true);
		}	
	}

}
