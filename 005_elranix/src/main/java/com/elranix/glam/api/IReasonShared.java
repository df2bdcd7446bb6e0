package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enums of generic reasons; stored by name.
 */
public interface IReasonShared {
	
	/**
	 * REASON is its only constant; renaming it changes both the XML value and the stored name.
	 */
	@XmlType(name="eReasonType")
	@XmlEnum
	public enum eReasonType
	{
		REASON;
	}
}
