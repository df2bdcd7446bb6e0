/*
 * Checks an examination center before it is saved and returns one ValidationError per failing
 * field instead of throwing. validate treats name, abbreviation, longitude and latitude as
 * required. validateUpdate requires only pointId and checks the other fields just when they are
 * non-null, so a partial update may leave them out. Both methods write accepted trimmed text back
 * into the passed object, even when other fields fail.
 */
package com.elranix.sog.ext.validator;

import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.exam.ExaminationCenter;

public class ValidateExamCenter extends ValidateBase implements IValidator<ExaminationCenter> {

    /**
     * Upper bounds passed to fieldInLimit and also reported as maxLength on the error; the lower
     * bound is 1 in every check.
     */
    private static final int MAX_CENTER_NAME = 50;
    private static final int MAX_ABB_NAME = 8;
    

    @Override
    public ValidationErrorList validate(ExaminationCenter obj) {
        ValidationErrorList errors = new ValidationErrorList();

       
        // The value is trimmed before the check, so "  North  " is tested and stored as "North";
        // the null guard keeps trim from being called on a missing value.
        final String centerName = obj.getPointDescription()==null?null:obj.getPointDescription().trim();
        if (fieldInLimit(centerName, 1, MAX_CENTER_NAME)) {
            obj.setPointDescription(centerName);
        } else {
            final ValidationError err = new ValidationError();
            // The field name is resolved against RoutePoint, as for longitude and latitude, while
            // the abbreviation error uses ExaminationCenter.
            err.setFieldName(getFieldName(RoutePoint.class, "pointDescription"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }

        final String centerAbbreviation = obj.getCenterAbbreviation()==null?null:obj.getCenterAbbreviation().trim();
        if (centerAbbreviation==null || !fieldInLimit(centerAbbreviation, 1, MAX_ABB_NAME)) {
            final ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(ExaminationCenter.class, "centerAbbreviation"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_ABB_NAME);
            errors.getValidationErrorList().add(err);
        } else {
            obj.setCenterAbbreviation(centerAbbreviation);
        }

        // The null test must come first because Double.isNaN unboxes the Double and would throw on
        // null. NaN counts as missing, so the error marks the field only as required, with no
        // length bounds.
        if (obj.getLongitude()==null || Double.isNaN(obj.getLongitude())) {
            final ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "longitude"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        }

        if (obj.getLatitude()==null || Double.isNaN(obj.getLatitude())) {
            final ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "latitude"));
            err.setIsRequired(true);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }

    /**
     * Partial check for an update: pointId must be present and non-empty, and every other field is
     * checked only if supplied, with the same trim and bounds as validate.
     */
    public ValidationErrorList validateUpdate(ExaminationCenter obj) {
        ValidationErrorList errors = new ValidationErrorList();

        if(obj.getPointId() == null || obj.getPointId().isEmpty() ){
            final ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(RoutePoint.class, "pointId"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_CENTER_NAME);
            errors.getValidationErrorList().add(err);
        }
       
        if (obj.getPointDescription()!=null) {
            String centerName = obj.getPointDescription().trim();
            if (fieldInLimit(centerName, 1, MAX_CENTER_NAME)) {
                obj.setPointDescription(centerName);
            } else {
                final ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(RoutePoint.class, "pointDescription"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_CENTER_NAME);
                errors.getValidationErrorList().add(err);
            }
        }

        // A supplied "  AB  " is trimmed to "AB" and stored only if fieldInLimit accepts it;
        // otherwise an error is added and the object keeps the untrimmed text.
        if (obj.getCenterAbbreviation()!=null) {
            String centerAbbreviation = obj.getCenterAbbreviation()==null?null:obj.getCenterAbbreviation().trim();
            if (fieldInLimit(centerAbbreviation, 1, MAX_ABB_NAME)) {
                obj.setCenterAbbreviation(centerAbbreviation);
            } else {
                final ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(ExaminationCenter.class, "centerAbbreviation"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_ABB_NAME);
                errors.getValidationErrorList().add(err);
            }
        }

        // A null coordinate means no change here, so only an explicit NaN produces an error.
        if (obj.getLongitude()!=null) {
            if (Double.isNaN(obj.getLongitude())) {
                final ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(RoutePoint.class, "longitude"));
                err.setIsRequired(true);
                errors.getValidationErrorList().add(err);
            }
        }

        if (obj.getLatitude()!=null) {
            if (Double.isNaN(obj.getLatitude())) {
                final ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(RoutePoint.class, "latitude"));
                err.setIsRequired(true);
                errors.getValidationErrorList().add(err);
            }
        }

        return errors;
    }
    
}
