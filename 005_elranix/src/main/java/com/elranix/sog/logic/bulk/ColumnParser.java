package com.elranix.sog.logic.bulk;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

/**
 * Reads one column (at index) of an uploaded sheet row and looks up what it names.
 */
public abstract class ColumnParser<T extends ParserResult> {

    protected final int index;

    public ColumnParser(int index) {
        this.index = index;
    }

    /**
     * Gets the session so a subclass can look up the entity the cell names. The row may lack this
     * cell.
     */
    public abstract T parse(Session session, Row row);

    public int getIndex() {
        return index;
    }

    /**
     * Whether the sheet has this column at all (a negative index means it was not given).
     */
    public boolean valid() {
        return index >= 0;
    }

    /**
     * Whether the row holds a value in this column: the column is given and its cell is not blank.
     */
    public boolean validCell(Row row) {
        // Checks the index first, because a negative index passed to getCell would not name a
        // column.
        if (!valid() || row == null) {
            return false;
        }
        Cell cell = row.getCell(index);
        // The null check must come before getCellType. Because readCellString trims, a cell
        // holding only spaces counts as empty.
        return cell != null && cell.getCellType() != CellType.BLANK && !readCellString(cell).isEmpty();
    }

    /**
     * The value of a cell: a Date for date formatted numbers, a Double for other numbers, a String
     * or a Boolean; formulas give their cached result. Null for a missing or blank cell.
     */
    protected Object readCell(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            // Formulas are not evaluated. The value last saved by the spreadsheet program is used,
            // so a sheet never recalculated gives stale values.
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case NUMERIC:
                // Sheets store dates as numbers. Without this format check, a date would come back
                // as its serial Double.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                return cell.getNumericCellValue();
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }

    /**
     * The text of a cell as shown in the sheet (so a number 123 reads "123"), trimmed; empty for a
     * missing cell.
     */
    protected String readCellString(Cell cell) {
        // Follows the cell's display format, so 0.5 formatted as a percentage reads "50%". Each
        // call builds its own DataFormatter.
        return new DataFormatter().formatCellValue(cell).trim();
    }
}
