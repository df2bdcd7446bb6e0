/*
 * Validates an Apn's name. The name is trimmed and written back to the Apn when its length is
 * within 1 to MAX_APN_NAME; otherwise one required-field error is added to the returned list.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Apn;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateApn extends ValidateBase implements IValidator<Apn> {
    
    private static final int INVALID_KEY_SERIAL = -1;
    private static final int MAX_APN_NAME = 64;

    @Override
    public ValidationErrorList validate(Apn obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        // A null name stays null and is passed to fieldInLimit as it is. The Apn is changed only
        // when the check passes.
        String apnName = obj.getApnName() == null ? null : obj.getApnName().trim();
        if(fieldInLimit(apnName, 1, MAX_APN_NAME)){
            obj.setApnName(apnName);
        }else{
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Apn.class, "apnName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_APN_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
}
