/*
 * Validates a SiteATM by requiring a siteNumber and a porId within 1 to 32 characters after
 * trimming, adding one error per failure to the returned list. On success the trimmed porId is
 * written back into the object.
 */
package com.elranix.sog.logic.validator;

import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.SiteATM;

public class ValidatorSiteATM extends ValidateBase implements IValidator<SiteATM> {

    private static final int MAX_POR_ID = 32;
    private static final int MAX_ABB_NAME = 8;

    @Override
    public ValidationErrorList validate(SiteATM obj) {
        ValidationErrorList errors = new ValidationErrorList();
        if (obj.getSiteNumber() == null) {
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteATM.class, "siteNumber"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        }
        // Trimming before the limit check means surrounding spaces do not count toward 32, and a
        // blank value is tested as empty.
        String portId = obj.getPorId() == null ? null : obj.getPorId().trim();
        if (reqFieldInLimit(portId, 1, MAX_POR_ID)){
            obj.setPorId(portId);
        }
        else{
            ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(SiteATM.class, "porId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_POR_ID);
            errors.getValidationErrorList().add(err);
        }
        return errors;
    }

}
