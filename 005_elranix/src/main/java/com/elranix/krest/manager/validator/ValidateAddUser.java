package com.elranix.krest.manager.validator;

import com.elranix.krest.base.SystemUser;

/**
 * Checks the names of a user being added or updated: the first name (1 to 64 characters) and the
 * last name (1 to 128) are required, counted after trimming; a name that passes is written back
 * trimmed. The user name and password are optional here.
 */
public class ValidateAddUser extends ValidateBase implements IValidator<SystemUser> {

    private static final int MAX_FIRSTNAME_LENGTH = 64;
    private static final int MAX_LASTNAME_LENGTH = 128;

    @Override
    public ValidationErrorList validate(SystemUser obj) {
        ValidationErrorList errors = new ValidationErrorList();

        // Trimmed before the check, so "  Ann " counts as 3 characters and a blank name becomes
        // empty and fails. obj itself must not be null.
        String firstName = (obj.getFirstName() == null) ? null : obj.getFirstName().trim();
        if (reqFieldInLimit(firstName, 1, MAX_FIRSTNAME_LENGTH)) {
            // Written back only when valid; a failing name is left as given.
            obj.setFirstName(firstName);
        } else {
            // Missing, blank and too long all give this same error. It is reported under the
            // field's XmlElement name if it has one.
            errors.getValidationErrorList().add(required(getFieldName(SystemUser.class, "firstName"), MAX_FIRSTNAME_LENGTH));
        }

        String lastName = (obj.getLastName() == null) ? null : obj.getLastName().trim();
        if (reqFieldInLimit(lastName, 1, MAX_LASTNAME_LENGTH)) {
            obj.setLastName(lastName);
        } else {
            errors.getValidationErrorList().add(required(getFieldName(SystemUser.class, "lastName"), MAX_LASTNAME_LENGTH));
        }

        return errors;
    }

    /**
     * Always marks the field required with minimum 1, whatever made it fail.
     */
    private static ValidationError required(String fieldName, int maxLength) {
        ValidationError err = new ValidationError();
        err.setFieldName(fieldName);
        err.setIsRequired(true);
        err.setMinLength(1);
        err.setMaxLength(maxLength);
        return err;
    }
}
