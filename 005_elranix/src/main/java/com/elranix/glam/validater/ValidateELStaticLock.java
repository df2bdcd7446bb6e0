/*
 * Validates a static-lock event log by its event type. A type of 0 adds one error, reported under
 * the field name resolved for notificationId, and any other type passes.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateELStaticLock extends ValidateBase implements IValidator<EventLogStaticLock> {

    @Override
    public ValidationErrorList validate(EventLogStaticLock obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
       
        // Only exactly 0 fails; negative types are not rejected.
        if(obj.getEvtType() == 0){
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(EventLogStaticLock.class, "notificationId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(10);
            errors.getValidationErrorList().add(err);
        }
         
        return errors;
    }
    
    
    
}
