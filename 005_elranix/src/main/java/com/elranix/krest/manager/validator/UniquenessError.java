package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A value that must be unique is already taken: fieldName names the field, fieldValue the value.
 */
@XmlRootElement
public class UniquenessError extends ServiceError {

    /**
     * Null until set; nothing in this class sets it.
     */
    private Boolean isRequired;
    private String fieldValue;

    public UniquenessError() {
        // Fixes the error type as UNIQUENESS for this class and its subclasses.
        super(eServiceErrorType.UNIQUENESS);
    }

    public Boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(Boolean isRequired) {
        this.isRequired = isRequired;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        // The field name comes from ServiceError. A null name or value prints as "null".
        return "UniquenessError[" + getFieldName() + "=" + fieldValue + "]";
    }
}
