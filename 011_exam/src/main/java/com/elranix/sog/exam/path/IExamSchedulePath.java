/*
 * Path segments for the exam schedule endpoints under ROOT, including assigning and deassigning a
 * subject to a center.
 */
package com.elranix.sog.exam.path;

public interface IExamSchedulePath
{
	public static final String ROOT = "/examschedule";
	
	public static final String CRUD = "/";
		
	public static final String ASSIGN_SUB_TO_CENTER = "/assign/sub/center/";
	
	public static final String DEASSIGN_SUB_TO_CENTER = "/deassign/sub/center/";
	
	public static final String EXAM_SCHED_LOCKS = "/ap";
}
