/*
 * Reads a row's start and end times from two spreadsheet columns. When either column is unmapped,
 * it falls back to the upload's argument range or to a default day window.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.utils.DateUtils;

import java.util.Date;

import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

public class DateParser extends ColumnParser<DateParserResult> {

    private final int idxEnd;
    private final BulkArgumentData argumentData;

    public DateParser(int idxStart, int idxEnd, BulkArgumentData argumentData) {
        super(idxStart);
        this.idxEnd = idxEnd;
        this.argumentData = argumentData;
    }

    /**
     * The start column is the index held by the base class; a negative value in either index
     * counts as no time columns.
     */
    private boolean noTimeColumnSpecified() {
        return this.index <= -1 || this.idxEnd <= -1;
    }

    @Override
    public DateParserResult parse(Session session, Row row) {
        if (this.noTimeColumnSpecified()) {
            // The argument start and end are parsed as Unix seconds, so "3600" becomes one hour
            // after the epoch. Values that are not integers, or that exceed the int range, fall
            // through to the default window.
            if (this.argumentData.validDateRange()) {
                try {
                    Integer unixStart = Integer.parseInt(this.argumentData.getStart());
                    Integer unixEnd = Integer.parseInt(this.argumentData.getEnd());
                    DateValue dv = new DateValue(DateUtils.fromUTCSeconds(unixStart), DateUtils.fromUTCSeconds(unixEnd));
                    return new DateParserResult(dv, this.argumentData.getStart(), this.argumentData.getEnd());
                }
                catch (NumberFormatException e) {
                }
            }
            return new DateParserResult(DateValue.generate());
        }

        try {
            Object objStartDate = this.readCell(row.getCell(this.index));
            Object objEndDate = this.readCell(row.getCell(this.idxEnd));
            // Both cells must read as Date to give a range; otherwise the result has no DateValue
            // and carries the cells' text.
            if (objStartDate instanceof Date && objEndDate instanceof Date) {
                return new DateParserResult(new DateValue((Date) objStartDate, (Date) objEndDate), objStartDate.toString(), objEndDate.toString());
            }
            else {
                return new DateParserResult(null, objStartDate.toString(), objEndDate.toString());
            }
        }
        catch (Exception ex) {
            return new DateParserResult(null, "failed read start", "failed parse end");
        }
    }

}
