/*
 * Groups enums shared across the API, each bound to an XML schema type by @XmlType and @XmlEnum.
 * Each converts the same way: value() returns the constant's name, and fromValue hands the text to
 * valueOf. Matching is therefore exact and case-sensitive: unknown text throws
 * IllegalArgumentException and null throws NullPointerException.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

public interface ICommonEnums {
	
	@XmlType(name="eApEntryType")
	@XmlEnum
	public enum eApEntryType
	{
		INHERIT,
		MULTIPLE,
		SINGLE;
		
		public String value()
		{
			return name();
		}
	
		/**
		 * For example, fromValue("single") throws, while fromValue("SINGLE") returns SINGLE.
		 */
		public static eApEntryType fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eClearingDevice")
	@XmlEnum
	public enum eClearingDevice
	{
		INHERIT,
		YES,
		NO;
		
		public String value()
		{
			return name();
		}
	
		public static eClearingDevice fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eEntryType")
	@XmlEnum
	public enum eEntryType
	{
		MULTIPLE,
		SINGLE;
		
		public String value()
		{
			return name();
		}
	
		public static eEntryType fromValue(String v)
		{
			return valueOf(v);
		}
	}

	@XmlType(name="eSiteorAssetMode")
	@XmlEnum
	public enum eSiteorAssetMode
	{
		OPERATIONAL,
		MAINTENANCE;

		public String value()
		{
			return name();
		}
	
		public static eSiteorAssetMode fromValue(String v)
		{
			return valueOf(v);
		}
	}

	@XmlType(name="eSiteType")
	@XmlEnum
	public enum eSiteType
	{
		BRANCH,
		OFFSITE;
		
		public String value()
		{
			return name();
		}
	
		public static eSiteType fromValue(String v)
		{
			return valueOf(v);
		}
	}

	/**
	 * How the verifications of a multi access feature are counted.
	 */
	@XmlType(name="eMultiAccessType")
	@XmlEnum
	public enum eMultiAccessType
	{
		/**
		 * This is the only constant, so fromValue accepts just the text PER_TRANSACTION.
		 */
		PER_TRANSACTION;

		public String value()
		{
			return name();
		}

		public static eMultiAccessType fromValue(String v)
		{
			return valueOf(v);
		}
	}

}
