/*
 * Validates an AssetRule. validate requires assetId, operationId and rule, and validateUpdate
 * requires only assetRuleId. Every check is a null test, each missing value adds one
 * ValidationError to a new list that is returned, and obj is never changed.
 */
package com.elranix.sog.logic.validator;

import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.AssetRule;

public class ValidatorRule extends ValidateBase implements IValidator<AssetRule> {
    
    /**
     * MAX_SCHEMA_NAME is only reported as the maximum length in errors; no value's length is
     * measured.
     */
    private static final int MAX_SCHEMA_NAME = 64;
    private static final int MAX_ABB_NAME = 8;
    
    @Override
    public ValidationErrorList validate(AssetRule obj) {
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ASSET_ID
        if(obj.getAssetId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetRule.class, "assetId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        //VALIDATE OPERATION
        if(obj.getOperationId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetRule.class, "operationId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        // rule is tested only for null; its content is not inspected here.
        if(obj.getRule() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetRule.class, "rule"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
    
    /**
     * On update the id alone is required, so a rule with null assetId, operationId or rule passes.
     */
    public ValidationErrorList validateUpdate(AssetRule obj){
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ID
        if(obj.getAssetRuleId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(AssetRule.class, "assetRuleId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
}
