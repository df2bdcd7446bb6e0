/*
 * Validates a Domain's name. The name is trimmed and written back to the domain when it passes the
 * 1 to 32 length check; otherwise one required-field error is added.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Domain;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateDomain extends ValidateBase implements IValidator<Domain> {

    @Override
    public ValidationErrorList validate(Domain obj) {
        ValidationErrorList errors = new ValidationErrorList();
        
        // A failed check leaves the domain's name untouched, so the caller still sees the
        // untrimmed value.
        String name = obj.getDomainName() == null ? null : obj.getDomainName().trim();
        if(fieldInLimit(name, 1, 32)){
            obj.setDomainName(name);
        }else{
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Domain.class, "domainName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(64);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }

    
}
