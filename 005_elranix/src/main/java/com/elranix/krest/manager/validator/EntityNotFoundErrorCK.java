/*
 * Reports that no entity matches a composite key, with type ENTITY_NOT_FOUND. It holds the key
 * column names and the values looked up as two parallel arrays, where index i of one belongs to
 * index i of the other. The arrays are kept as the references passed in, not copies.
 */
package com.elranix.krest.manager.validator;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An entity with a composite key does not exist: fieldNames and fieldValues pair up by position.
 */
@XmlRootElement
public class EntityNotFoundErrorCK extends ServiceError {

    private String[] fieldNames;
    private String[] fieldValues;

    public EntityNotFoundErrorCK() {
        super(eServiceErrorType.ENTITY_NOT_FOUND);
    }

    public EntityNotFoundErrorCK(String[] fieldNames, String[] fieldValues) {
        this();
        this.fieldNames = fieldNames;
        this.fieldValues = fieldValues;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(String[] fieldValues) {
        this.fieldValues = fieldValues;
    }

    @Override
    public String toString() {
        // Prints both arrays in full: names [a, b] and values [1, 2] give
        // EntityNotFoundErrorCK[[a, b]=[1, 2]]. A null array prints as null.
        return "EntityNotFoundErrorCK[" + Arrays.toString(fieldNames) + "=" + Arrays.toString(fieldValues) + "]";
    }
}
