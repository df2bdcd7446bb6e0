package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enums shared by locks, keys, schedules and SRM (lock sharing between systems). They travel by
 * constant name and the database keeps them by name (EnumType.STRING), so a constant must not be
 * renamed. eScheduleOperation is ordered: a later constant grants more (ACCESS_COMMISSION includes
 * ACCESS), and code compares the ordinals.
 */
public interface IShareLockEnums {
	
	@XmlType(name="eConfirmation")
	@XmlEnum
	public enum eConfirmation
	{
		UNCONFIRMED,
		CONFIRMED,
		PENDING_DELETION;
	}
	
	@XmlType(name="eDynamicPerspective")
	@XmlEnum
	public enum eDynamicPerspective
	{
		/**
		 * No constants: a field of this type can only ever hold null.
		 */
		;
	}
	
	/**
	 * Same constants as eScheduleOperation but a distinct type, so a value of one is not a value
	 * of the other.
	 */
	@XmlType(name="eDynamicScheduleOperation")
	@XmlEnum
	public enum eDynamicScheduleOperation
	{
		ACCESS,
		ACCESS_COMMISSION;
	}
	
	@XmlType(name="eGSMCoverage")
	@XmlEnum
	public enum eGSMCoverage
	{
		GOOD;
	}
	
	@XmlType(name="eKeyScheduleConfirmation")
	@XmlEnum
	public enum eKeyScheduleConfirmation
	{
		CONFIRMED;
	}
	
	@XmlType(name="eKeyType")
	@XmlEnum
	public enum eKeyType
	{
		SMARTKEY;
	}
	
	@XmlType(name="eLockCommsInterface")
	@XmlEnum
	public enum eLockCommsInterface
	{
		RF;
	}
	
	@XmlType(name="eLockShareStatus")
	@XmlEnum
	public enum eLockShareStatus
	{
		NONE,
		SHARED_BY,
		SHARED_TO;
		
		public String value()
		{
			return name();
		}
	}
	
	@XmlType(name="eScheduleConfirmation")
	@XmlEnum
	public enum eScheduleConfirmation
	{
		PENDING,
		APPROVED,
		DECLINED;
	
		public static eScheduleConfirmation fromValue(String v)
		{
			// valueOf is exact and case-sensitive: an unknown name throws IllegalArgumentException
			// and null throws NullPointerException.
			return valueOf(v);
		}
	}
	
	@XmlType(name="eScheduleOperation")
	@XmlEnum
	public enum eScheduleOperation
	{
		/**
		 * New constants must keep the order of what they grant, since the ordinals are compared.
		 */
		ACCESS,
		ACCESS_COMMISSION;
	
		public static eScheduleOperation fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eSharePolicy")
	@XmlEnum
	public enum eSharePolicy
	{
		AUTH_REQ,
		NO_AUTH_REQ,
		SHARE_DEFINED;
	}
	
	@XmlType(name="eShareStatus")
	@XmlEnum
	public enum eShareStatus
	{
		PENDING_ADDITION,
		CONFIRMED,
		PENDING_REMOVAL;
	}
	
	@XmlType(name="eStatus")
	@XmlEnum
	public enum eStatus
	{
		ONLINE,
		OFFLINE;
	}
}
