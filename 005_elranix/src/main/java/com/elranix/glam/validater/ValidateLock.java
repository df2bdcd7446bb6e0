/*
 * Validates a daemon lock's serial number and tag id and returns one error for each failed rule.
 * Field names for the errors are taken from the Lock class.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

//lockSerialNo
public class ValidateLock extends ValidateBase implements IValidator<DLock> {

    private static final int INVALID_LOCK_SERIAL = -1;
    private static final int VERSION_0_MAX_TAG_LENTH = 10;
    
    @Override
    public ValidationErrorList validate(DLock obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        // This rule fires when the serial number is -1 or the tag id is 0. A tag id of 0 therefore
        // yields two errors, one for each field.
        if(obj.getLockSerialNo()==INVALID_LOCK_SERIAL ||
                obj.getLockTagId() == 0){
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Lock.class, "lockSerialNo"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(1);
            errors.getValidationErrorList().add(err);
        }
        
        // Tag ids of -1 and 0 fail; any other value, including other negatives such as -2, passes.
        if((obj.getLockTagId()==-1) || (obj.getLockTagId()==0)){
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Lock.class, "lockTagId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(1);
            errors.getValidationErrorList().add(err);
        }
        
                
        return errors;
    }
    
    
    
}
