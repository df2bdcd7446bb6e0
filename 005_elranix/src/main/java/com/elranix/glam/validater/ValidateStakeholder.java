/*
 * Checks and trims the text fields of a Stakeholder: its name, its url, and its ThemToUs username
 * and password. validate covers all four fields. validateUpdate covers only name and url, and
 * validateThemToUsPwd covers only the two credentials, so together the two narrower methods apply
 * the same rules as validate. Each passing value is trimmed and written back to the object; a
 * failing one is left as received.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Stakeholder;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

/**
 * Validate StakeHolder
 *
 */
public class ValidateStakeholder extends ValidateBase implements IValidator<Stakeholder>
{
	/**
	 * The single upper bound for every field checked in this class, credentials included; each
	 * field is passed to reqFieldInLimit with a lower bound of 1 and this value as the upper
	 * bound.
	 */
	private static final int	MAX_FIRSTNAME_LENGTH	= 64;
	private static final int	MAX_LASTNAME_LENGTH		= 128;

	@Override
	public ValidationErrorList validate(Stakeholder obj)
	{
		ValidationErrorList valid = new ValidationErrorList();

		// Trimming before the check means "  Acme  " is measured as 4 characters and stored as
		// "Acme". A null name is passed to reqFieldInLimit as null.
		String name = (obj.getShName() == null ? null : obj.getShName().trim());
		if(!reqFieldInLimit(name, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "name"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShName(name);
		}

		String url = (obj.getShUrl() == null ? null : obj.getShUrl().trim());
		if(!reqFieldInLimit(url, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "url"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShUrl(url);
		}

		String themToUsUsername = (obj.getShThemToUsUsername() == null ? null : obj.getShThemToUsUsername().trim());
		if(!reqFieldInLimit(themToUsUsername, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "ttuUsername"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShThemToUsUsername(themToUsUsername);
		}

		// The password is trimmed like every other field, so when it passes, its leading and
		// trailing spaces are removed from the stored value.
		String themToUsPwd = (obj.getShThemToUsPassword() == null ? null : obj.getShThemToUsPassword().trim());
		if(!reqFieldInLimit(themToUsPwd, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "ttuPassword"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShThemToUsPassword(themToUsPwd);
		}

		return valid;
	}

	/**
	 * Validates Stakeholder Update
	 * 
	 * @param obj
	 * @return
	 */
	public ValidationErrorList validateUpdate(Stakeholder obj)
	{
		ValidationErrorList valid = new ValidationErrorList();

		// Only name and url are checked here, so an update that leaves the credentials null
		// produces no errors for them.
		String name = (obj.getShName() == null ? null : obj.getShName().trim());
		if(!reqFieldInLimit(name, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "name"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShName(name);
		}

		String url = (obj.getShUrl() == null ? null : obj.getShUrl().trim());
		if(!reqFieldInLimit(url, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "url"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShUrl(url);
		}

		return valid;
	}

	/**
	 * Validate Username & Password
	 * 
	 * @param obj
	 * @return
	 */
	public ValidationErrorList validateThemToUsPwd(Stakeholder obj)
	{
		// Applies to the credential pair the same rules validate uses, so the credentials can be
		// checked apart from the name and url.
		ValidationErrorList valid = new ValidationErrorList();

		String themToUsUsername = (obj.getShThemToUsUsername() == null ? null : obj.getShThemToUsUsername().trim());
		if(!reqFieldInLimit(themToUsUsername, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "ttuUsername"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShThemToUsUsername(themToUsUsername);
		}

		// A failing username does not stop the password check, so both errors can be returned
		// together.
		String themToUsPwd = (obj.getShThemToUsPassword() == null ? null : obj.getShThemToUsPassword().trim());
		if(!reqFieldInLimit(themToUsPwd, 1, MAX_FIRSTNAME_LENGTH))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Stakeholder.class, "ttuPassword"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_FIRSTNAME_LENGTH);
			valid.getValidationErrorList().add(err);
		}
		else
		{
			obj.setShThemToUsPassword(themToUsPwd);
		}

		return valid;
	}

}
