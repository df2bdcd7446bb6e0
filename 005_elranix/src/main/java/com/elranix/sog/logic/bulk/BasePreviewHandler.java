/*
 * Reads the first sheet of an uploaded xlsx workbook and turns a limited number of its rows into
 * maps through the subclass's handleRow, so a caller can preview an upload. setup runs first with
 * the decoded arguments, letting subclasses prepare their parsers before any row is read.
 */
package com.elranix.sog.logic.bulk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.Session;

public abstract class BasePreviewHandler extends BaseUploadParser implements IUploadColumns, IUploadPreperation {

    public static final Logger logger = LogManager.getLogger(BasePreviewHandler.class);

    /**
     * Compared with the 1-based row tracker, not with the count of output rows; the loop stops
     * once the tracker reaches this value.
     */
    private int limit = 10;

    public BasePreviewHandler(Session session, int limit) {
        super(session);
        this.limit = limit;
    }

    protected abstract Map<String, String> handleRow(Row row, BulkArgumentData bulkArgumentData, int tracker);

    public List<Map<String, String>> parse(String arguments, byte[] data) {
        boolean onePassed = false;
        List<Map<String, String>> rows = new ArrayList<>();
        BulkArgumentData bulkArgumentData = BulkArgumentData.BulkArgumentDataBuilder.decode(arguments);
        setup(bulkArgumentData);
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(data))) {
            //assume first sheet
            Sheet sheet = workbook.getSheetAt(0);
            int i = 1; //lines are 1 based 
            for (Row row : sheet) {
                //we dont want to parse header
                if (bulkArgumentData.getHeading() && i == 1) {
                    i++;
                    continue;
                }
                Map<String, String> result = handleRow(row, bulkArgumentData, i++);
                rows.add(result);
                // The tracker is already incremented here. With limit 10 and a header row, rows 2
                // to 9 are returned (8 maps); without a header, rows 1 to 9 (9 maps).
                if (i >= limit) {
                    break;
                }
            }

        } catch (IOException ex) {
            // A read failure is logged and the rows gathered so far are returned; any other
            // exception is logged and rethrown to the caller.
            logger.error("Failed to read file ");
            ex.printStackTrace();
        } catch (Exception ex) {
            logger.error("General exception when parsing file. " + ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }
        return rows;

    }

}
