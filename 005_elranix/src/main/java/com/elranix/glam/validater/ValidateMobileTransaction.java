/*
 * A mobile transaction validator that returns a new empty error list for every transaction, so
 * none is rejected.
 */
package com.elranix.glam.validater;

import com.elranix.glam.mobile.api.MobileTransaction;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateMobileTransaction
        extends ValidateBase implements IValidator<MobileTransaction> {

    @Override
    public ValidationErrorList validate(MobileTransaction t) {
        
        
        return new ValidationErrorList();
    }
    
}
