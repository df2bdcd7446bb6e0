package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Policy")
public class Policy
{
	@XmlType(name="ePolicyStatus")
	@XmlEnum
	public enum ePolicyStatus
	{
		CREATED,
		VALIDATED;
		
		public String value()
		{
			return name();
		}
	
		public static ePolicyStatus fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	/**
	 * All numbers are wrapper types, so any rule left out of a document stays null and is not read
	 * as zero.
	 */
	private Integer id;
	private Integer countDigits;
	private Integer countNonAlpha;
	private Integer countUppercase;
	private Integer countLowercase;
	private Integer lengthMin;
	private Integer lengthMax;
	/**
	 * Both validated and status are kept and nothing here ties them together, so they can disagree
	 * unless the caller keeps them in step.
	 */
	private Boolean validated;
	private ePolicyStatus status ;
	private Integer changePasswordDays;

	/**
	 * @return the id
	 */
	public Integer getId()
	{
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(Integer id)
	{
		this.id = id;
	}
	/**
	 * @return the countDigits
	 */
	public Integer getCountDigits()
	{
		return countDigits;
	}
	/**
	 * @param countDigits the countDigits to set
	 */
	public void setCountDigits(Integer countDigits)
	{
		this.countDigits = countDigits;
	}
	/**
	 * @return the countNonAlpha
	 */
	public Integer getCountNonAlpha()
	{
		return countNonAlpha;
	}
	/**
	 * @param countNonAlpha the countNonAlpha to set
	 */
	public void setCountNonAlpha(Integer countNonAlpha)
	{
		this.countNonAlpha = countNonAlpha;
	}
	/**
	 * @return the countUppercase
	 */
	public Integer getCountUppercase()
	{
		return countUppercase;
	}
	/**
	 * @param countUppercase the countUppercase to set
	 */
	public void setCountUppercase(Integer countUppercase)
	{
		this.countUppercase = countUppercase;
	}
	/**
	 * @return the countLowercase
	 */
	public Integer getCountLowercase()
	{
		return countLowercase;
	}
	/**
	 * @param countLowercase the countLowercase to set
	 */
	public void setCountLowercase(Integer countLowercase)
	{
		this.countLowercase = countLowercase;
	}
	/**
	 * @return the lengthMin
	 */
	public Integer getLengthMin()
	{
		return lengthMin;
	}
	/**
	 * @param lengthMin the lengthMin to set
	 */
	public void setLengthMin(Integer lengthMin)
	{
		this.lengthMin = lengthMin;
	}
	/**
	 * @return the lengthMax
	 */
	public Integer getLengthMax()
	{
		return lengthMax;
	}
	/**
	 * @param lengthMax the lengthMax to set
	 */
	public void setLengthMax(Integer lengthMax)
	{
		this.lengthMax = lengthMax;
	}
	/**
	 * @return the validated
	 */
	public Boolean getValidated()
	{
		return validated;
	}
	/**
	 * @param validated the validated to set
	 */
	public void setValidated(Boolean validated)
	{
		this.validated = validated;
	}
	/**
	 * @return the status
	 */
	public ePolicyStatus getStatus()
	{
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(ePolicyStatus status)
	{
		this.status = status;
	}
	/**
	 * @return the changePasswordDays
	 */
	public Integer getChangePasswordDays()
	{
		return changePasswordDays;
	}
	/**
	 * @param changePasswordDays the changePasswordDays to set
	 */
	public void setChangePasswordDays(Integer changePasswordDays)
	{
		this.changePasswordDays = changePasswordDays;
	}
}
