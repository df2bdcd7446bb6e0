/*
 * Validates an Operation. validate requires assetId and operation, and validateUpdate requires
 * only operationId. Each missing value adds one ValidationError to a new list that is returned,
 * and neither method changes obj, unlike the name checks in the other validators.
 */
package com.elranix.sog.logic.validator;

import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.Operation;

public class ValidatorLogic extends ValidateBase implements IValidator<Operation> {
    
    /**
     * MAX_SCHEMA_NAME only supplies the maximum length reported in each error, even though every
     * check here is a null test.
     */
    private static final int MAX_SCHEMA_NAME = 64;
    private static final int MAX_ABB_NAME = 8;
    
    @Override
    public ValidationErrorList validate(Operation obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ASSET_ID
        if(obj.getAssetId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Operation.class, "assetId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        //VALIDATE OPERATION
        if(obj.getOperation() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Operation.class, "operation"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
    
    /**
     * Only the id is checked on update; assetId and operation may be null, and an empty list means
     * obj passed.
     */
    public ValidationErrorList validateUpdate(Operation obj){
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ID
        if(obj.getOperationId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Operation.class, "operationId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
}
