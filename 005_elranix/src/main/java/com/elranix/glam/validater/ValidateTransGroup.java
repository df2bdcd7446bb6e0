/*
 * Requires a TransactionGroup to have a non-null, non-empty group name, returning one error when
 * it does not and an empty list otherwise.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.TransactionGroup;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateTransGroup extends ValidateBase implements IValidator<TransactionGroup>{

    @Override
    public ValidationErrorList validate(TransactionGroup t) {
        ValidationErrorList errors = new ValidationErrorList();
        // There is no trim, so a name of only spaces passes; the 1 to 64 bounds on the error are
        // reported but the length itself is not checked.
        if(t.getGroupName() == null || t.getGroupName().isEmpty()) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(TransactionGroup.class, "groupName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(64);
            errors.getValidationErrorList().add(err);           
        }
        return errors;
    }
}
