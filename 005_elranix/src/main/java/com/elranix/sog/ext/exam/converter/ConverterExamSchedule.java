/*
 * Flattens an exam schedule into a CenterSubject by copying its ids, status and comment, plus
 * center and subject names taken from the linked center and timetable.
 */
package com.elranix.sog.ext.exam.converter;

import com.elranix.sog.exam.CenterSubject;
import com.elranix.sog.exam.dbo.ExamSchedule;

public class ConverterExamSchedule {

	public CenterSubject toCenterSubject(ExamSchedule glamExamSched) {
		final CenterSubject api = new CenterSubject();

		api.setExamSchedId(glamExamSched.getExamSchedId());
		api.setPointId(glamExamSched.getCenterPointId());
		api.setTableId(glamExamSched.getTimetableTableId());

		// Names are filled only when the associations are loaded, while the ids above come from
		// the schedule's own columns in any case.
		if (glamExamSched.getExamCenter() != null) {
			api.setCenterName(glamExamSched.getExamCenter().getGlamPoint().getPointDesc());
			api.setCenterAbbreviation(glamExamSched.getExamCenter().getCenterAbbreviation());
		}

		if (glamExamSched.getExamTimetable() != null) {
			api.setSubjectName(glamExamSched.getExamTimetable().getTableSubject());
			api.setSubjectAbbreviation(glamExamSched.getExamTimetable().getTableAbbreviation());
		}

		api.setState(glamExamSched.getSchedStatus());
		api.setComment(glamExamSched.getSchedComment());
		return api;
	}

}
