/*
 * Validates a SiteTransactionRequest: creation requires a non-empty userId and update requires a
 * non-null requestId. Each failure is added as one error to a new list, and the request object is
 * never modified.
 */
package com.elranix.sog.logic.validator;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionRequest;

public class ValidatorSiteTransactionRequest extends ValidateBase implements IValidator<SiteTransactionRequest>{

    private static final int MAX_CENTER_NAME = 50;
    private static final int MAX_ABB_NAME = 8;

    @Override
    public ValidationErrorList validate(SiteTransactionRequest obj) {
        ValidationErrorList errors = new ValidationErrorList();
        if (GeneralUtils.isNullOrEmpty(obj.getUserId())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteTransaction.class, "userId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }
        return errors;
    }

    public ValidationErrorList validateUpdate(SiteTransactionRequest obj) {
        ValidationErrorList errors = new ValidationErrorList();
        // Only null is rejected; unlike the userId check, there is no emptiness test, and the 1 to
        // 50 bounds are only reported in the error.
        if (obj.getRequestId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteTransactionRequest.class, "requestId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }
        return errors;
    }
}
