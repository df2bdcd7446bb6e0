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
		
		public String value()
		{
			return name();
		}
	
		public static eConfirmation fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eDynamicPerspective")
	@XmlEnum
	public enum eDynamicPerspective
	{
		;
		
		public String value()
		{
			return name();
		}
	
		public static eDynamicPerspective fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eDynamicScheduleOperation")
	@XmlEnum
	public enum eDynamicScheduleOperation
	{
		ACCESS,
		ACCESS_COMMISSION;
		
		public String value()
		{
			return name();
		}
	
		public static eDynamicScheduleOperation fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eGSMCoverage")
	@XmlEnum
	public enum eGSMCoverage
	{
		GOOD;
		
		public String value()
		{
			return name();
		}
	
		public static eGSMCoverage fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eKeyScheduleConfirmation")
	@XmlEnum
	public enum eKeyScheduleConfirmation
	{
		CONFIRMED;
		
		public String value()
		{
			return name();
		}
	
		public static eKeyScheduleConfirmation fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eKeyType")
	@XmlEnum
	public enum eKeyType
	{
		SMARTKEY;
		
		public String value()
		{
			return name();
		}
	
		public static eKeyType fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eLockCommsInterface")
	@XmlEnum
	public enum eLockCommsInterface
	{
		RF;
		
		public String value()
		{
			return name();
		}
	
		public static eLockCommsInterface fromValue(String v)
		{
			return valueOf(v);
		}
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
	
		public static eLockShareStatus fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eScheduleConfirmation")
	@XmlEnum
	public enum eScheduleConfirmation
	{
		PENDING,
		APPROVED,
		DECLINED;
		
		public String value()
		{
			return name();
		}
	
		public static eScheduleConfirmation fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eScheduleOperation")
	@XmlEnum
	public enum eScheduleOperation
	{
		ACCESS,
		ACCESS_COMMISSION;
		
		public String value()
		{
			return name();
		}
	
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
		
		public String value()
		{
			return name();
		}
	
		public static eSharePolicy fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eShareStatus")
	@XmlEnum
	public enum eShareStatus
	{
		PENDING_ADDITION,
		CONFIRMED,
		PENDING_REMOVAL;
		
		public String value()
		{
			return name();
		}
	
		public static eShareStatus fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eStatus")
	@XmlEnum
	public enum eStatus
	{
		ONLINE,
		OFFLINE;
		
		public String value()
		{
			return name();
		}
	
		public static eStatus fromValue(String v)
		{
			return valueOf(v);
		}
	}
}
