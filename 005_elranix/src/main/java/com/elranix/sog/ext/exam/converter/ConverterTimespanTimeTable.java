/*
 * Converts between the GlamHisExtExamTimetable entity and the TimeTable API object in both
 * directions, and merges a TimeTable into an existing entity.
 */
package com.elranix.sog.ext.exam.converter;

import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.exam.dbo.GlamHisExtExamTimetable;

public class ConverterTimespanTimeTable {

	public TimeTable toTimeTable(final GlamHisExtExamTimetable tt) {
		final TimeTable table = new TimeTable();

		table.setTableId(tt.getTableId());

		table.setSubject(tt.getTableSubject());
		table.setAbbreviation(tt.getTableAbbreviation());
		table.setStart(tt.getTableStartTime());
		table.setEnd(tt.getTableEndTime());
		table.setGroupId(tt.getTableGroupId());

		return table;
	}

	public GlamHisExtExamTimetable toExamTimeTable(final TimeTable timetable) {

		GlamHisExtExamTimetable examTimeTable = new GlamHisExtExamTimetable();

		// This entity is built with a no-argument constructor, so its id has to be set explicitly.
		examTimeTable.setTableId(timetable.getTableId());
		examTimeTable.setTableSubject(timetable.getSubject());
		examTimeTable.setTableAbbreviation(timetable.getAbbreviation());
		examTimeTable.setTableStartTime(timetable.getStart());
		examTimeTable.setTableEndTime(timetable.getEnd());
		examTimeTable.setTableGroupId(timetable.getGroupId());
		return examTimeTable;
	}

	/**
	 * A null field keeps the stored value, and group id and table id are never changed here. For
	 * example, a TimeTable carrying only a subject updates only the subject.
	 */
	public void updateExamTimeTable(final GlamHisExtExamTimetable glamTimeTable, final TimeTable timetable) {
		if (timetable.getSubject() != null) {
			glamTimeTable.setTableSubject(timetable.getSubject());
		}

		if (timetable.getAbbreviation() != null) {
			glamTimeTable.setTableAbbreviation(timetable.getAbbreviation());
		}

		if (timetable.getStart() != null) {
			glamTimeTable.setTableStartTime(timetable.getStart());
		}

		if (timetable.getEnd() != null) {
			glamTimeTable.setTableEndTime(timetable.getEnd());
		}
	}
}
