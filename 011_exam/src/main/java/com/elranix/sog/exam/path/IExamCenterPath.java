/*
 * Path segments for the exam center endpoints, grouped under ROOT; braces mark a path variable
 * such as pointId.
 */
package com.elranix.sog.exam.path;

public interface IExamCenterPath
{
	public static final String ROOT = "/center";

	public static final String CRUD = "/";

	public static final String DELETE = "/{pointId}";
	
	public static final String EXAM_CENTER_AUTO_ABB = "/auto/abbreviation/";
	
	public static final String EXAM_CENTER_TIMEZONES = "/timezones/";
}
