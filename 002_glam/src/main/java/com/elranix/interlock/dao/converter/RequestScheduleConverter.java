package com.elranix.interlock.dao.converter;

import com.elranix.interlock.api.RequestSchedule;
import com.elranix.interlock.dbo.InterlockRequestSchedule;

import java.util.Date;

/**
 * Converts request schedules between the stored form (dates) and the API form (epoch seconds).
 */
public class RequestScheduleConverter {

	private RequestScheduleConverter() {
	}

	/**
	 * Null dates stay null and the handled flag is passed on as stored, so an API schedule can
	 * carry a null handled flag.
	 */
	public static RequestSchedule toAPI(InterlockRequestSchedule dbo) {
		RequestSchedule api = new RequestSchedule();
		api.setId(dbo.getSchedId());
		api.setUserId(dbo.getSchedUserId());
		api.setApId(dbo.getSchedApId());
		api.setStart(toSeconds(dbo.getSchedStart()));
		api.setEnd(toSeconds(dbo.getSchedEnd()));
		api.setHandled(dbo.getSchedHandled());
		return api;
	}

	/**
	 * A new stored schedule from the API form; the id is left to the database and a missing
	 * handled flag means not handled.
	 */
	public static InterlockRequestSchedule toDBO(RequestSchedule api) {
		InterlockRequestSchedule dbo = new InterlockRequestSchedule();
		dbo.setSchedUserId(api.getUserId());
		dbo.setSchedApId(api.getApId());
		dbo.setSchedStart(toDate(api.getStart()));
		dbo.setSchedEnd(toDate(api.getEnd()));
		dbo.setSchedHandled(api.getHandled() == null ? Boolean.FALSE : api.getHandled());
		return dbo;
	}

	/**
	 * Milliseconds are dropped, so 1500 ms gives 1. Null stays null.
	 */
	static Integer toSeconds(Date date) {
		return date == null ? null : (int) (date.getTime() / 1000);
	}

	static Date toDate(Integer seconds) {
		// Multiplies as a long so large second counts do not overflow int: 2000000000 gives
		// 2000000000000 ms.
		return seconds == null ? null : new Date(seconds * 1000L);
	}
}
