/*
 * Path segments for the timetable endpoints under ROOT; DELETE and the constants prefixed S_ carry
 * a tableId variable in braces.
 */
package com.elranix.sog.exam.path;

public interface ITimeTablePath
{
	public static final String ROOT = "/timetable";
	
	public static final String CRUD = "/";	
	
	public static final String DELETE = "/{tableId}";
	
	public static final String EXAM_TABLE_AUTO_SUBJECT = "/auto/subject/";
	
	public static final String EXAM_TABLE_AUTO_ABB = "/auto/abbreviation/";
	
	public static final String CLEAR_ALL_TIMETABLE = "/clear";
	
	public static final String CLEAR_TIMETABLE = "/clear/";
	
	public static final String S_CLEAR_TIMETABLE = "/clear/{tableId}";
	
	public static final String SEAL_SUBJECT = "/seal";
	
	public static final String SEAL_SUBJECT_ID = "/seal/{tableId}";
	
	public static final String GENERATE_SUBJECT_SCHEDULES = "/create";
	
	public static final String S_GENERATE_SUBJECT_SCHEDULES = "/create/{tableId}";
	
	/**
	 * This holds the same string as CLEAR_ALL_TIMETABLE, and the S_ form below equals
	 * S_CLEAR_TIMETABLE, so each pair resolves to one identical path.
	 */
	public static final String CLEAR_SUBJECT_SCHEDULES = "/clear";
	
	public static final String S_CLEAR_SUBJECT_SCHEDULES = "/clear/{tableId}";	
}
