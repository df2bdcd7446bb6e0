package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The validation of a key.
 */
public class KeyValidation {
	/**
	 * Fixes the XML type name, so renaming the Java enum leaves the schema unchanged.
	 */
	@XmlType(name="eValidationType")
	@XmlEnum
	public enum eValidationType
	{
		RESET_KEY;
	}
}
