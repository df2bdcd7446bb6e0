package com.elranix.glam.api.sso;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Single sign-on enums; stored and sent by constant name.
 */
public interface ISSOEnums {
	
	@XmlType(name="eSSOProvider")
	@XmlEnum
	public enum eSSOProvider
	{
		SAML;
	
		public static eSSOProvider fromValue(String v)
		{
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// for null.
			return valueOf(v);
		}
	}
}
