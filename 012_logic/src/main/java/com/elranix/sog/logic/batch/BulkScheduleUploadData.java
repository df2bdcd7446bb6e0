package com.elranix.sog.logic.batch;

/**
 * Data of a bulk upload job, read from the job's JSON: the upload to process.
 */
public class BulkScheduleUploadData {

    /**
     * This class has no JAXB annotations. A missing id stays null.
     */
    private Integer bulkUploadId;

    public Integer getBulkUploadId() {
        return bulkUploadId;
    }

    public void setBulkUploadId(Integer bulkUploadId) {
        this.bulkUploadId = bulkUploadId;
    }
}
