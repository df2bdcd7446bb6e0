package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enums of access object rules.
 */
public interface ISharedRules {
	
	@XmlType(name="eRuleType")
	@XmlEnum
	public enum eRuleType
	{
		/**
		 * Ends an empty constant list; constants go before this semicolon.
		 */
		;
	}
}
