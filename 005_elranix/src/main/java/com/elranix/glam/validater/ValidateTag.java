/*
 * Trims a Tag's name and, when fieldInLimit accepts it within 1 to 64, stores the trimmed name
 * back on the tag; otherwise it returns a single error marking tagName as required with those
 * bounds.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Tag;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateTag extends ValidateBase implements IValidator<Tag> {

    @Override
    public ValidationErrorList validate(Tag obj) {
        ValidationErrorList errors = new ValidationErrorList();
        
        // trim the name and check its length
        String name = (obj.getTagName() == null) ? null : obj.getTagName().trim();
        if(fieldInLimit(name, 1, 64)) {
            // Written back only on success, so a rejected name is left on the tag as received.
            obj.setTagName(name);            
        } else {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(Tag.class, "tagName"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(64);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }
    
}
