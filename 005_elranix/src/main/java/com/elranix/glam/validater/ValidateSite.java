/*
 * Checks and normalizes Site input for create, update and key operations. Text fields are trimmed,
 * and when the trimmed value passes its length check it is written back onto the object, so these
 * validators also clean the data they accept. validate treats every field as required, and
 * validateUpdate checks only the fields that are present. validateKey and validateSiteKeyHolder
 * check only the id and the access points, the latter on a GlamSite. Every method returns all
 * failures together in one list.
 */
package com.elranix.glam.validater;

import com.elranix.glam.api.Site;
import com.elranix.glam.dbo.GlamSite;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.IValidator;
import com.elranix.krest.manager.validator.ValidateBase;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;

/**
 * Validate Site
 *
 */
public class ValidateSite extends ValidateBase implements IValidator<Site>
{
	/**
	 * Upper length bounds for the trimmed value; each is passed to fieldInLimit and also reported
	 * on the error as maxLength.
	 */
	private static final int	MAX_SITE_NAME			= 64;
	private static final int	MAX_SITE_DESCRIPTION	= 128;
	private static final int	MAX_SITE_CODE			= 64;
	private static final int	MAX_SITE_ADDRESS		= 128;

	@Override
	public ValidationErrorList validate(Site obj)
	{
		ValidationErrorList errors = new ValidationErrorList();

		// Trimming happens before the length check, so "  Main  " is measured and stored as
		// "Main", which is 4 characters. Because of the explicit null test, a missing name is
		// reported without fieldInLimit being called.
		String siteName = (obj.getSiteName() == null ? null : obj.getSiteName().trim());
		if(siteName == null || !fieldInLimit(siteName, 1, MAX_SITE_NAME))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteName"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_SITE_NAME);
			errors.getValidationErrorList().add(err);
		}
		else
		{
			// Only a passing value is written back; on failure the object keeps its original,
			// untrimmed text.
			obj.setSiteName(siteName);
		}

		// Unlike siteName, a null description is passed straight to fieldInLimit, so how null is
		// handled here depends on that method.
		String siteDescription = (obj.getSiteDescription() == null ? null : obj.getSiteDescription().trim());
		if(!fieldInLimit(siteDescription, 1, MAX_SITE_DESCRIPTION))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteDescription"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_SITE_DESCRIPTION);
			errors.getValidationErrorList().add(err);
		}
		else
		{
			obj.setSiteDescription(siteDescription);
		}

		String siteCode = (obj.getSiteCode() == null ? null : obj.getSiteCode().trim());
		if(!fieldInLimit(siteCode, 1, MAX_SITE_CODE))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteCode"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_SITE_CODE);
			errors.getValidationErrorList().add(err);
		}
		else
		{
			obj.setSiteCode(siteCode);
		}

		String siteAddress = (obj.getSiteAddress() == null ? null : obj.getSiteAddress().trim());
		if(!fieldInLimit(siteAddress, 1, MAX_SITE_ADDRESS))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteAddress"));
			err.setIsRequired(true);
			err.setMinLength(1);
			err.setMaxLength(MAX_SITE_ADDRESS);
			errors.getValidationErrorList().add(err);
		}
		else
		{
			obj.setSiteAddress(siteAddress);
		}

		// A null or NaN longitude is rejected. No range is enforced, so any other double passes,
		// infinite values included. Unboxing is reached only after the null test short-circuits.
		if(obj.getSiteLongitude() == null
			|| Double.isNaN(obj.getSiteLongitude()))
		{
			// Coordinate errors carry no length bounds because the field is numeric.
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteLongitude"));
			err.setIsRequired(true);
			errors.getValidationErrorList().add(err);
		}

		if(obj.getSiteLatitude() == null
			|| Double.isNaN(obj.getSiteLatitude()))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteLatitude"));
			err.setIsRequired(true);
			errors.getValidationErrorList().add(err);
		}

		return errors;
	}

	/**
	 * Validate Site Update
	 * 
	 * @param obj
	 * @return
	 */
	public ValidationErrorList validateUpdate(Site obj)
	{
		ValidationErrorList errors = new ValidationErrorList();

		// An update must name the site it targets, so a missing id is an error even when no other
		// field is supplied.
		if(GeneralUtils.isNullOrEmpty(obj.getSiteId()) == true)
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			errors.getValidationErrorList().add(err);
		}

		// Absent fields are skipped, so a partial update touches only what the caller sent. The
		// name is guarded by GeneralUtils.isNotNullOrEmpty, while the other text fields use a
		// plain null test, so a supplied description of only blanks is trimmed to an empty string
		// and then bounds-checked.
		if(GeneralUtils.isNotNullOrEmpty(obj.getSiteName()) == true)
		{
			String siteName = obj.getSiteName().trim();
			if(!fieldInLimit(siteName, 1, MAX_SITE_NAME))
			{
				ValidationError err = new ValidationError();
				err.setFieldName(getFieldName(Site.class, "siteName"));
				err.setIsRequired(true);
				err.setMinLength(1);
				err.setMaxLength(MAX_SITE_NAME);
				errors.getValidationErrorList().add(err);
			}
			else
			{
				obj.setSiteName(siteName);
			}
		}

		if(obj.getSiteDescription() != null)
		{
			String siteDescription = obj.getSiteDescription().trim();

			if(!fieldInLimit(siteDescription, 1, MAX_SITE_DESCRIPTION))
			{
				ValidationError err = new ValidationError();
				err.setFieldName(getFieldName(Site.class, "siteDescription"));
				err.setIsRequired(true);
				err.setMinLength(1);
				err.setMaxLength(MAX_SITE_DESCRIPTION);
				errors.getValidationErrorList().add(err);
			}
			else
			{
				obj.setSiteDescription(siteDescription);
			}
		}

		if(obj.getSiteCode() != null)
		{
			String siteCode = obj.getSiteCode().trim();

			if(!fieldInLimit(siteCode, 1, MAX_SITE_CODE))
			{
				ValidationError err = new ValidationError();
				err.setFieldName(getFieldName(Site.class, "siteCode"));
				err.setIsRequired(true);
				err.setMinLength(1);
				err.setMaxLength(MAX_SITE_CODE);
				errors.getValidationErrorList().add(err);
			}
			else
			{
				obj.setSiteCode(siteCode);
			}
		}

		if(obj.getSiteAddress() != null)
		{
			String siteAddress = obj.getSiteAddress().trim();

			if(!fieldInLimit(siteAddress, 1, MAX_SITE_ADDRESS))
			{
				ValidationError err = new ValidationError();
				err.setFieldName(getFieldName(Site.class, "siteAddress"));
				err.setIsRequired(true);
				err.setMinLength(1);
				err.setMaxLength(MAX_SITE_ADDRESS);
				errors.getValidationErrorList().add(err);
			}
			else
			{
				obj.setSiteAddress(siteAddress);
			}
		}

		// Here a null coordinate means the value is not being changed and passes; only a supplied
		// NaN is rejected, which reverses the null handling in validate.
		if(obj.getSiteLongitude() != null
			&& Double.isNaN(obj.getSiteLongitude()))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteLongitude"));
			err.setIsRequired(true);
			errors.getValidationErrorList().add(err);
		}

		if(obj.getSiteLatitude() != null
			&& Double.isNaN(obj.getSiteLatitude()))
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteLatitude"));
			err.setIsRequired(true);
			errors.getValidationErrorList().add(err);
		}

		return errors;
	}
	
	/**
	 * Validate Site Key
	 * @param obj
	 * @return
	 */
	public ValidationErrorList validateKey(Site obj)
	{
		ValidationErrorList errors = new ValidationErrorList();

		// Requires a site id and an access points value that GeneralUtils.isNullOrEmpty does not
		// reject; no other Site field is examined.
		if(GeneralUtils.isNullOrEmpty(obj.getSiteId()) == true)
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "siteId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			errors.getValidationErrorList().add(err);
		}

		if(GeneralUtils.isNullOrEmpty(obj.getAccessPoints()) == true)
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(Site.class, "accessPoints"));
			err.setIsRequired(true);
			err.setMinLength(1);
			errors.getValidationErrorList().add(err);
		}
 
		return errors;
	}
	
	/**
	 * Validate Add Site Key Holder
	 * @param obj
	 * @return
	 */
	public ValidationErrorList validateSiteKeyHolder(GlamSite obj)
	{
		ValidationErrorList errors = new ValidationErrorList();

		// Makes the same two checks as validateKey but on the GlamSite type, so field names are
		// resolved from GlamSite.class and the access points come from getSiteAccessPoints.
		if(GeneralUtils.isNullOrEmpty(obj.getSiteId()) == true)
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(GlamSite.class, "siteId"));
			err.setIsRequired(true);
			err.setMinLength(1);
			errors.getValidationErrorList().add(err);
		}

		if(GeneralUtils.isNullOrEmpty(obj.getSiteAccessPoints()) == true)
		{
			ValidationError err = new ValidationError();
			err.setFieldName(getFieldName(GlamSite.class, "siteAccessPoints"));
			err.setIsRequired(true);
			err.setMinLength(1);
			errors.getValidationErrorList().add(err);
		}
 
		return errors;
	}

}
