/*
 * Reports a lookup that found nothing. Every constructor reaches the no-argument one, which fixes
 * the type to ENTITY_NOT_FOUND. It carries the missing key's value besides the field name
 * inherited from ServiceError.
 */
package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A referenced entity does not exist: fieldName names the key, fieldValue the value looked up.
 */
@XmlRootElement
public class EntityNotFoundError extends ServiceError {

    private String fieldValue;

    public EntityNotFoundError() {
        super(eServiceErrorType.ENTITY_NOT_FOUND);
    }

    public EntityNotFoundError(String fieldName) {
        this();
        setFieldName(fieldName);
    }

    public EntityNotFoundError(String fieldName, String fieldValue) {
        // Chains through the one-argument constructor, so the type and field name are set before
        // the value.
        this(fieldName);
        this.fieldValue = fieldValue;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        // A missing value prints as null; for example, field id with no value gives
        // EntityNotFoundError[id=null].
        return "EntityNotFoundError[" + getFieldName() + "=" + fieldValue + "]";
    }
}
