/*
 * Runs a stored bulk schedule upload: it decodes the upload's arguments, lets the subclass build
 * its parsers in setup, then feeds each row of the first worksheet to handleRow. It returns true
 * when at least one row reported success, so a caller can tell a wholly failed upload from a
 * partly processed one. Failures are contained per row. Errors reading the workbook end the loop
 * and return the result reached so far.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.Session;

public abstract class BaseUploadHandler extends BaseUploadParser implements IUploadColumns, IUploadPreperation {

    public static final Logger logger = LogManager.getLogger(BaseUploadHandler.class);

    protected final GlamBulkScheduleUpload glamBulkScheduleUpload;
    protected final Integer jobId;
    protected final ICashMangementEngine ruleEngine;
    protected final String userId;

    public BaseUploadHandler(Session session, GlamBulkScheduleUpload glamBulkScheduleUpload, Integer jobId, ICashMangementEngine ruleEngine, String userId) {
        super(session);
        this.glamBulkScheduleUpload = glamBulkScheduleUpload;
        this.jobId = jobId;
        this.ruleEngine = ruleEngine;
        this.userId = userId;
    }

    
    /**
     * Returns true when the row was handled successfully; tracker is the 1-based sheet row number,
     * with the header row counted.
     */
    protected abstract boolean handleRow(Row row, BulkArgumentData bulkArgumentData, int tracker);

    public boolean parse() {
        boolean onePassed = false;
        BulkArgumentData bulkArgumentData = BulkArgumentData.BulkArgumentDataBuilder.decode(glamBulkScheduleUpload.getArguments());
        setup(bulkArgumentData);
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(glamBulkScheduleUpload.getFileData()))) {
            //assume first sheet
            Sheet sheet = workbook.getSheetAt(0);
            int i = 1; //lines are 1 based
            
            for (Row row : sheet) {
                //we dont want to parse header
                if (bulkArgumentData.getHeading() && i == 1) {
                    i++;
                    continue;
                }
                boolean result = false;
                try {
                    // i++ passes the current number and then increments, so the tracker the row
                    // sees matches its position in the sheet.
                    result = handleRow(row, bulkArgumentData, i++);
                } catch (RuntimeException ex) {
                    // Catching per row keeps one bad row from stopping the rest of the file. When
                    // row 5 throws, i is already 6, so the message uses i - 1 to report 5.
                    logger.error("Failed to process row " + (i - 1) + " of file " + glamBulkScheduleUpload.getId() + ". " + ex.getMessage(), ex);
                }
                if(result){
                    onePassed = true;
                }
            }

        } catch (IOException ex) {
            logger.error("Failed to read file " + glamBulkScheduleUpload.getId());
            ex.printStackTrace();
        } catch (Exception ex) {
            logger.error("General exception when parsing file. " + ex.getMessage());
            ex.printStackTrace();
        }
        return onePassed;

    }

}
