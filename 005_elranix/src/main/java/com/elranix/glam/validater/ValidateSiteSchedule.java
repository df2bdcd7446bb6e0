/*
 * Checks that a SiteSchedule names both a site and an object holder, and returns one error for
 * each missing field.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.SiteSchedule;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

public class ValidateSiteSchedule extends ValidateBase implements IValidator<SiteSchedule>
{
	@Override
	public ValidationErrorList validate(SiteSchedule obj) 
	{
		ValidationErrorList errors = new ValidationErrorList();
		// The two ids are tested differently: siteId goes through GeneralUtils.isNullOrEmpty,
		// while objHolderId uses a null and isEmpty test, where only a zero-length string counts
		// as empty. Both checks always run, so both errors can appear together.
		if(GeneralUtils.isNullOrEmpty(obj.getSiteId()) == true)  
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SiteSchedule.class, "siteId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			errors.getValidationErrorList().add(err);
		}
		if(obj.getObjHolderId() == null || obj.getObjHolderId().isEmpty()) 
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(SiteSchedule.class, "objHolderId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(1);
			errors.getValidationErrorList().add(err);
		}
		return errors;
	}
}
