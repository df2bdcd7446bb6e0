/*
 * Declares the setup step that receives the bulk upload's arguments.
 */
package com.elranix.sog.logic.bulk;

public interface IUploadPreperation {

    public void setup(BulkArgumentData bulkArgumentData);

}
