/*
 * Validates a daemon static-lock event log by its notification id alone. The returned list is
 * empty when the id is zero or above.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

//notificationId
public class ValidateDaemonELStaticLock extends ValidateBase implements IValidator<DEventLogStaticLock> {

    @Override
    public ValidationErrorList validate(DEventLogStaticLock obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        int fid =  obj.getNotificationId();
        // Every negative id fails, e.g. -1 or -5, while 0 and any positive id pass.
        if(fid <= -1){
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(DEventLogStaticLock.class, "notificationId"));
            err.setIsRequired(true);
            err.setMinLength(0);
            err.setMaxLength(0);
            errors.getValidationErrorList().add(err);
        }
        
        
        return errors;
    }
    
    
    
}
