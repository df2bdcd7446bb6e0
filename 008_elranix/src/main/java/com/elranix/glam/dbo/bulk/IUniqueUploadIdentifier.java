package com.elranix.glam.dbo.bulk;

/**
 * Defines an object that allows computation of unique identifier
 */
public interface IUniqueUploadIdentifier {
    
    /**
     *  Comma separated list of columns, identifying a record
     */
    public String   getColumns();
    
    /**
     * Gets the data, identifying a record
     */
    public byte[]   getData();
    
    /**
     * Generates a unique and equal id for equal input values
     */
    public String   generateId();
}
