/*
 * Validates a timetable entry's subject and abbreviation, adding one error per failing field to
 * the returned list and writing trimmed values back onto the entry when they pass. validate
 * requires both fields, while validateUpdate checks only those that are non-null.
 */
package com.elranix.sog.ext.validator;

import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.exam.TimeTable;

public class ValidateTimeTable extends ValidateBase implements IValidator<TimeTable> {

    /**
     * Bounds given to fieldInLimit and also reported as maxLength on errors; the minimum is 1 in
     * every check.
     */
    private static final int MAX_SUBJECT_NAME = 128;
    private static final int MAX_ABB_LENGTH = 8;
    
    @Override
    public ValidationErrorList validate(TimeTable t) {
        ValidationErrorList errors = new ValidationErrorList();

       
        // "  Maths  " is trimmed to "Maths" before the check and stored trimmed; a null subject
        // skips fieldInLimit and goes straight to the error branch.
        final String subject = t.getSubject()==null?null:t.getSubject().trim();
        if ((subject!=null)&&(fieldInLimit(subject, 1, MAX_SUBJECT_NAME))) {
            t.setSubject(subject);
        } else {
            final ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(TimeTable.class, "subject"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_SUBJECT_NAME);
            errors.getValidationErrorList().add(err);
        }

        final String abbreviation = t.getAbbreviation()==null?null:t.getAbbreviation().trim();
        if ((abbreviation!=null)&&(fieldInLimit(abbreviation, 1, MAX_ABB_LENGTH))) {
            t.setAbbreviation(abbreviation);
        } else {
            final ValidationError err = new ValidationError();
            err.setFieldName(getFieldName(TimeTable.class, "abbreviation"));
            err.setIsRequired(true);
            err.setMinLength(1);
            err.setMaxLength(MAX_ABB_LENGTH);
            errors.getValidationErrorList().add(err);
        }
        
        return errors;
    }

    public ValidationErrorList validateUpdate(TimeTable t) {
        ValidationErrorList errors = new ValidationErrorList();

        // A null subject means it is not being changed, so no error is added. A non-null one, even
        // blank, is trimmed and must pass the same 1 to 128 check as in validate.
        if (t.getSubject()!=null) {
            String subject = t.getSubject().trim();
            if (fieldInLimit(subject, 1, MAX_SUBJECT_NAME)) {
                t.setSubject(subject);
            } else {
                final ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(TimeTable.class, "subject"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_SUBJECT_NAME);
                errors.getValidationErrorList().add(err);
            }
        }

        // The same rule applies to the abbreviation, with the bound of 8; on failure the entry
        // keeps its untrimmed value.
        if (t.getAbbreviation()!=null) {
            String abbreviation = t.getAbbreviation().trim();
            if (fieldInLimit(abbreviation, 1, MAX_ABB_LENGTH)) {
                t.setAbbreviation(abbreviation);
            } else {
                final ValidationError err = new ValidationError();
                err.setFieldName(getFieldName(TimeTable.class, "abbreviation"));
                err.setIsRequired(true);
                err.setMinLength(1);
                err.setMaxLength(MAX_ABB_LENGTH);
                errors.getValidationErrorList().add(err);
            }
        }

        return errors;
    }
    
}
