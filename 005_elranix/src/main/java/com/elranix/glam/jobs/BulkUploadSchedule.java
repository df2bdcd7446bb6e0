/*
 * Runs one bulk schedule upload as a background job. It loads the upload record by id inside a
 * DatabaseHandler session, picks a serial or type handler, and marks the BulkUploadCommand busy
 * before parsing. It then marks the command completed or failed from the parse result. If the
 * session work throws a GlamException, fail() opens a second session and marks the record failed
 * in its own transaction. JobScheduler builds each instance with the long-running job id and the
 * upload id taken from that job's JSON data.
 */
package com.elranix.glam.jobs;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.bulk.BulkScheduleSessionQuery;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.sog.logic.bulk.BaseUploadHandler;
import com.elranix.sog.logic.bulk.BulkDeviceSerialHandler;
import com.elranix.sog.logic.bulk.BulkDeviceTypeHandler;
import com.elranix.sog.logic.command.BulkUploadCommand;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public class BulkUploadSchedule implements Runnable {

    private final static Logger logger = LogManager.getLogger(BulkUploadSchedule.class);

    private final SessionFactory sessionFactory;
    private final Integer         jobId;
    private final Integer         bulkScheduleId;
    private final ICashMangementEngine ruleEngine;

    public BulkUploadSchedule(SessionFactory sessionFactory,
                              ICashMangementEngine ruleEngine,
                              Integer jobId,
                              Integer bulkScheduleId) {
        this.sessionFactory = sessionFactory;

        this.ruleEngine     = ruleEngine;
        this.jobId = jobId;
        this.bulkScheduleId = bulkScheduleId;
    }

    /**
     * Uses a fresh session rather than the one from run(), because that session's work has already
     * ended with an exception. The transaction starts only after the lookup, so just the failed()
     * change is committed.
     */
    public void fail() {
        try {
            DatabaseHandler.create(this.sessionFactory).session((s) -> {
                BulkScheduleSessionQuery bulkScheduleSessionQuery = new BulkScheduleSessionQuery(s);

                GlamBulkScheduleUpload glamBulkScheduleUpload = bulkScheduleSessionQuery.findById(bulkScheduleId);
                s.beginTransaction();

                glamBulkScheduleUpload.failed();

                s.getTransaction().commit();

                return Boolean.TRUE;
            });
        } catch (GlamException ex) {
            logger.error("Failed to perform bulk upload for " + bulkScheduleId);
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        System.out.println("Job - Bulk upload " + bulkScheduleId);
        try {
            DatabaseHandler.create(this.sessionFactory).session((s) -> {
                BulkScheduleSessionQuery bulkScheduleSessionQuery = new BulkScheduleSessionQuery(s);

                GlamBulkScheduleUpload glamBulkScheduleUpload = bulkScheduleSessionQuery.findById(bulkScheduleId);
                // A missing record is logged and ends the job without marking anything failed and
                // without calling fail().
                if (glamBulkScheduleUpload == null) {
                    logger.error("Could not find bulk upload for " + bulkScheduleId);
                    return Boolean.FALSE;
                }
                BulkUploadCommand bulkUploadCommand = new BulkUploadCommand(s, glamBulkScheduleUpload, jobId);

                // The type is compared with ==, so only DEVICE_SERIAL selects the serial handler;
                // every other value, null included, goes to BulkDeviceTypeHandler.
                BaseUploadHandler handler = glamBulkScheduleUpload.getType() == BulkScheduleUpload.eUploadType.DEVICE_SERIAL ?
                        new BulkDeviceSerialHandler(s, glamBulkScheduleUpload, jobId, ruleEngine, glamBulkScheduleUpload.getCreatedBy()) :
                        new BulkDeviceTypeHandler(s, glamBulkScheduleUpload, jobId, ruleEngine, glamBulkScheduleUpload.getCreatedBy());
                // Busy is set before parsing starts; one of the two branches below then replaces
                // it.
                bulkUploadCommand.busy();

                // This boolean alone decides the final status: true marks the command completed
                // and false marks it failed.
                boolean onePassed = handler.parse();

                if (onePassed) {
                    bulkUploadCommand.completed();
                } else {
                    bulkUploadCommand.failed();
                }

                return Boolean.TRUE;
            });
        } catch (GlamException ex) {
            // fail() runs before the error is logged, so the record is marked failed even if
            // logging later throws.
            fail();
            logger.error("Failed to perform bulk upload for " + bulkScheduleId);
            ex.printStackTrace();
        }
    }

}
