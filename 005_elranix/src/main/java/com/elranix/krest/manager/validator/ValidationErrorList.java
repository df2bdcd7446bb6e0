/*
 * Holds the errors from one validator call, and an empty list means the object passed. Callers add
 * to the list the getter returns, as ValidateAddUser does, instead of replacing it.
 */
package com.elranix.krest.manager.validator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The result of a validator: empty when the object passed.
 */
@XmlRootElement
public class ValidationErrorList {

    private List<ValidationError> validationErrorList = new ArrayList<ValidationError>();

    public ValidationErrorList() {
    }

    public List<ValidationError> getValidationErrorList() {
        return validationErrorList;
    }

    public void setValidationErrorList(List<ValidationError> validationErrorList) {
        this.validationErrorList = validationErrorList;
    }
}
