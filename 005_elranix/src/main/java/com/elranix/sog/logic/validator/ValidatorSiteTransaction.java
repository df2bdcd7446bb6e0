/*
 * Holds three separate presence checks over SiteTransaction. validate needs pointId and userId,
 * validateUpdate needs transactionId, and validateAsset needs userId plus start and end. Each
 * method builds a fresh list with one error per missing field and leaves the object unchanged.
 * Emptiness of strings is decided by GeneralUtils.isNullOrEmpty.
 */
package com.elranix.sog.logic.validator;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.SiteTransaction;

public class ValidatorSiteTransaction extends ValidateBase implements IValidator<SiteTransaction>{

    private static final int MAX_CENTER_NAME = 50;
    private static final int MAX_ABB_NAME = 8;

    @Override
    public ValidationErrorList validate(SiteTransaction obj) {
        ValidationErrorList errors = new ValidationErrorList();
        // The 1 to 50 bounds placed in the error describe the field to the caller; this method
        // itself tests only presence.
        if (GeneralUtils.isNullOrEmpty(obj.getPointId())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteTransaction.class, "pointId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }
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

    /**
     * Only transactionId is required here; no other field is examined.
     */
    public ValidationErrorList validateUpdate(SiteTransaction obj) {
        ValidationErrorList errors = new ValidationErrorList();
        if (GeneralUtils.isNullOrEmpty(obj.getTransactionId())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteTransaction.class, "transactionId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }
        return errors;
    }

    /**
     * Unlike validate, pointId is not checked here. start and end are only null-checked, with no
     * comparison of one against the other.
     */
    public ValidationErrorList validateAsset(SiteTransaction obj) {
        ValidationErrorList errors = new ValidationErrorList();
        if (GeneralUtils.isNullOrEmpty(obj.getUserId())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteTransaction.class, "userId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }
        if (obj.getStart() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteTransaction.class, "start"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        }
        if (obj.getEnd() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteTransaction.class, "end"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        }
        return errors;
    }
}
