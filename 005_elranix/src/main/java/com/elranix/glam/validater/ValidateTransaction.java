/*
 * Accepts every Transaction, returning an empty error list without reading the object.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Transaction;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationErrorList;

/**
 * Validate Transaction
 */
public class ValidateTransaction extends ValidateBase implements IValidator<Transaction> {

    @Override
    public ValidationErrorList validate(Transaction obj) {
        // A new list is built on each call, so adding to the result never affects later calls.
        return new ValidationErrorList();
    }
    
}
