/*
 * Validates site access point rules. validate accepts any object, returning a new empty list
 * without reading obj. validateUpdate requires an assetId and a pointId that is neither null nor
 * empty, adding one ValidationError for each that fails.
 */
package com.elranix.sog.logic.validator;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.SiteAccessPointRule;

public class ValidatorSchemaAssetDetail extends ValidateBase implements IValidator<SiteAccessPointRule> {
    
    
    @Override
    public ValidationErrorList validate(SiteAccessPointRule obj) {
        
        return new ValidationErrorList();
    }
    
    /**
     * MAX_SCHEMA_NAME is used only as the maximum length reported in errors.
     */
    private static final int MAX_SCHEMA_NAME = 64;
    private static final int MAX_ABB_NAME = 8;
    
    /**
     * Both checks run, so one call can return two errors.
     */
    public ValidationErrorList validateUpdate(SiteAccessPointRule obj){
        
        ValidationErrorList errors = new ValidationErrorList();
        
        //VALIDATE ASSET_ID
        if(obj.getAssetId() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteAccessPointRule.class, "assetId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        //VALIDATE POINT_ID
        if(GeneralUtils.isNullOrEmpty(obj.getPointId())) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteAccessPointRule.class, "pointId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SCHEMA_NAME);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
}
