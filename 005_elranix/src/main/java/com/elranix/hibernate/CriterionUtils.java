package com.elranix.hibernate;

import java.util.Calendar;
import java.util.Date;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;

public class CriterionUtils {
	
	/**
	 * Filter on the day containing the given date (epoch seconds): matches
	 * records whose start or end lies within that day and, if spanDate is set,
	 * also records spanning the whole day.
	 * 
	 * @param date          Epoch seconds, or null for no filter.
	 * @param spanDate      Whether records spanning the whole day match.
	 * @param propStartDate Name of the start property.
	 * @param propEndDate   Name of the end property.
	 * @return The criterion, or null if date is null.
	 */
	public static Criterion fromDate(Integer date, boolean spanDate, String propStartDate, String propEndDate) {
		Criterion filter = null;
		
		if (date != null) {
			// Epoch seconds are widened to long before multiplying, so large values do not
			// overflow int.
			Date temp = new Date(date * 1000L);
			
			// Day bounds use the JVM default time zone, so the same date can select a different
			// day on another server.
			Calendar dayStart = Calendar.getInstance();
			dayStart.setTime(temp);
			dayStart.set(Calendar.HOUR_OF_DAY, 0);
			dayStart.set(Calendar.MINUTE, 0);
			dayStart.set(Calendar.SECOND, 0);
			
			Calendar dayEnd = Calendar.getInstance();
			dayEnd.setTime(temp);
			// The end bound is 23:59:59 in whole seconds, e.g. for a midday date the range covers
			// 00:00:00 to 23:59:59 of that day.
			dayEnd.set(Calendar.HOUR_OF_DAY, 23);
			dayEnd.set(Calendar.MINUTE, 59);
			dayEnd.set(Calendar.SECOND, 59);
			
			// Converted back to int epoch seconds to compare with integer start and end
			// properties.
			int intDayStart = (int) (dayStart.getTime().getTime() / 1000);
			int intDayEnd = (int) (dayEnd.getTime().getTime() / 1000);
			
			Criterion tds = Expression.between(propStartDate, intDayStart, intDayEnd);
			
			Criterion tde = Expression.between(propEndDate, intDayStart, intDayEnd);
			
			Criterion td = Expression.or(tds, tde);
			
			// Without spanDate a record starting before the day and ending after it does not
			// match, since neither end falls in the day.
			if (spanDate) {
				Criterion tdss = Expression.le(propStartDate, intDayStart);
				Criterion tdes = Expression.ge(propEndDate, intDayEnd);
				Criterion tdands = Expression.and(tdss, tdes);
				Criterion f = Expression.disjunction().add(td).add(tdands);
				filter = f;
			} else {
				filter = td;
			}
		}
		return filter;
	}
	
	
	public static int LEFT_JOIN = 0x1;
}
