/*
 * Converts between the ExamTimetable entity and the TimeTable API object in both directions, and
 * merges a TimeTable into an existing entity.
 */
package com.elranix.sog.ext.exam.converter;

import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.exam.dbo.ExamTimetable;

public class ConverterTimeTable {

    public TimeTable toTimeTable(final ExamTimetable tt) {
        final TimeTable table = new TimeTable();

        table.setTableId(tt.getTableId());

        table.setSubject(tt.getTableSubject());
        table.setAbbreviation(tt.getTableAbbreviation());
        table.setStart(tt.getTableStartTime());
        table.setEnd(tt.getTableEndTime());
        table.setGroupId(tt.getTableGroupId());

        return table;
    }

    public ExamTimetable toExamTimeTable(final TimeTable timetable){
    	
    	// The new entity takes its id from the API object; group id is copied here but never by
    	// updateExamTimeTable.
    	ExamTimetable examTimeTable = new ExamTimetable(timetable.getTableId());
    	
    	examTimeTable.setTableSubject(timetable.getSubject());
    	examTimeTable.setTableAbbreviation(timetable.getAbbreviation());
    	examTimeTable.setTableStartTime(timetable.getStart());
    	examTimeTable.setTableEndTime(timetable.getEnd());
    	examTimeTable.setTableGroupId(timetable.getGroupId());
    	return examTimeTable;
    }
    
    public void updateExamTimeTable(final ExamTimetable glamTimeTable, final TimeTable timetable){
    	// A null field means leave unchanged. For example, a TimeTable with only end set changes
    	// only the end time, and neither the group id nor the table id is ever merged.
    	if(timetable.getSubject() != null)
    	glamTimeTable.setTableSubject(timetable.getSubject());
    	
    	if(timetable.getAbbreviation() != null)
    	glamTimeTable.setTableAbbreviation(timetable.getAbbreviation());
    	
    	if(timetable.getStart() != null)
    	glamTimeTable.setTableStartTime(timetable.getStart());
    	
    	if(timetable.getEnd() != null)
    	glamTimeTable.setTableEndTime(timetable.getEnd());
    }
}
