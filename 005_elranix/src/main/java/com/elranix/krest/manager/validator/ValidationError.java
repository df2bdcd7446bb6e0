/*
 * Reports one input field that failed a presence or length check. The constructor fixes errorType
 * to VALIDATION, and each limit stays null until a validator sets it.
 */
package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An input field that is missing or outside its length limits.
 */
@XmlRootElement
public class ValidationError extends ServiceError {

    private String fieldRequiredName;
    private Boolean isRequired;
    private Integer minLength;
    /**
     * minLength and maxLength give the inclusive range the value had to fit, as fieldInLimit
     * checks it. For example, ValidateAddUser sets 1 and 64 for the first name, so a trimmed name
     * of 0 or 65 characters is reported here.
     */
    private Integer maxLength;

    public ValidationError() {
        super(eServiceErrorType.VALIDATION);
    }

    public String getFieldRequiredName() {
        return fieldRequiredName;
    }

    public void setFieldRequiredName(String fieldRequiredName) {
        this.fieldRequiredName = fieldRequiredName;
    }

    public Boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(Boolean isRequired) {
        this.isRequired = isRequired;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }
}
