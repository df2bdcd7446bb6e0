package com.elranix.glam.api.iot;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Shared IoT enums. They travel by constant name in XML and are stored by name in the database
 * (EnumType.STRING), so a constant must not be renamed.
 */
public interface IOT_Enums {
	
	@XmlType(name="eAlarmLogAlarmCategory")
	@XmlEnum
	public enum eAlarmLogAlarmCategory
	{
		BATTERY_LOW,
		DEVICE,
		DEVICE_DEGRADED,
		DEVICE_OFFLINE,
		DEVICE_OTA_ERROR,
		NODE,
		OTHER;
	}
	
	@XmlType(name="eAlarmLogAlarmState")
	@XmlEnum
	public enum eAlarmLogAlarmState
	{
		ALARM,
		CLEARED;
	}
	
	@XmlType(name="eAnalogueAlarmMechanism")
	@XmlEnum
	public enum eAnalogueAlarmMechanism
	{
		DEVICE,
		ASYMMETRICAL,
		REFERENCE;
	}
	
	@XmlType(name="eDeviceState")
	@XmlEnum
	public enum eDeviceState
	{
		UNCOMMISSIONED,
		ACTIVE,
		ACTIVE_DEGRADED,
		INACTIVE,
		OTA_FAILURE,
		DELETION_PENDING,
		DELETED;
	
		/**
		 * valueOf matches the exact, case-sensitive constant name. It throws
		 * IllegalArgumentException for an unknown name and NullPointerException for null.
		 */
		public static eDeviceState fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eLongRunningTaskFirmware")
	@XmlEnum
	public enum eLongRunningTaskFirmware
	{
		NONE,
		DELETE;
	}
	
	@XmlType(name="eLongRunningTaskOtaSchedule")
	@XmlEnum
	public enum eLongRunningTaskOtaSchedule
	{
		NONE,
		UPDATE,
		DELETE,
		SUSPEND,
		UNSUSPEND;
	}
	
	@XmlType(name="eLongRunningTaskState")
	@XmlEnum
	public enum eLongRunningTaskState
	{
		NONE,
		PENDING;
	}
	
	@XmlType(name="eMessageType")
	@XmlEnum
	public enum eMessageType
	{
		SYSTEM;
	}
	
	@XmlType(name="eNodeSensorType")
	@XmlEnum
	public enum eNodeSensorType
	{
		ACCELEROMETER,
		AIR_PRESSURE,
		AMBIENT_LIGHT,
		ANALOGUE,
		CURRENT,
		DIAGNOSTIC_INPUT,
		DINPUT,
		DISTANCE,
		GPS,
		HUMIDITY,
		SIGNAL_STRENGTH,
		TEMPERATURE,
		VOLTAGE;
	}
	
	@XmlType(name="eNodeState")
	@XmlEnum
	public enum eNodeState
	{
		DISCOVERED,
		OPERATIONAL,
		IGNORE_ALARM,
		DELETED;
	
		/**
		 * Same as eDeviceState.fromValue: exact name, throws on an unknown name or null.
		 */
		public static eNodeState fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eOtaUpdateOutcome")
	@XmlEnum
	public enum eOtaUpdateOutcome
	{
		PENDING,
		SUCCEEDED,
		CANCELED_USER,
		CANCELED_SYSTEM;
	
		/**
		 * Same as eDeviceState.fromValue: exact name, throws on an unknown name or null.
		 */
		public static eOtaUpdateOutcome fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eOtaUpdateState")
	@XmlEnum
	public enum eOtaUpdateState
	{
		CREATED,
		QUEUED,
		INITIATED,
		DOWNLOADING,
		DOWNLOADED,
		UPDATED,
		FAILED;
	
		/**
		 * Same as eDeviceState.fromValue: exact name, throws on an unknown name or null.
		 */
		public static eOtaUpdateState fromValue(String v)
		{
			return valueOf(v);
		}
	}
	
	@XmlType(name="eThresholdType")
	@XmlEnum
	public enum eThresholdType
	{
		BOTH;
	}
	
	/**
	 * Alarm severities. The database keeps a severity as its numeric id (severity_id, a short):
	 * 4 is the warning level and 6 the critical level, the two levels whose colours the system
	 * settings carry.
	 */
	@XmlType(name="eAlarmSeverity")
	@XmlEnum
	public enum eAlarmSeverity
	{
		/**
		 * These ids are what the database holds, so changing 4 or 6 changes how stored rows read
		 * back. Ids must stay distinct because fromValue(Short) returns the first match.
		 */
		WARNING((short) 4),
		CRITICAL((short) 6);
		
		private final short id;
		
		private eAlarmSeverity(short id)
		{
			this.id = id;
		}
	
		/**
		 * Overloads fromValue(Short). A call with a bare null literal is ambiguous between the two
		 * and does not compile, so cast it.
		 */
		public static eAlarmSeverity fromValue(String v)
		{
			return valueOf(v);
		}
		
		/**
		 * Maps a stored severity id to its constant; null or an id with no constant gives null.
		 */
		public static eAlarmSeverity fromValue(Short id)
		{
			// Checked before shortValue so a null id gives null instead of throwing on unboxing.
			if (id == null) {
				return null;
			}
			for (eAlarmSeverity severity : values()) {
				// For example, 6 gives CRITICAL, while 5 matches no constant, so the loop ends and
				// null is returned.
				if (severity.id == id.shortValue()) {
					return severity;
				}
			}
			return null;
		}
		
		/**
		 * The stored severity id of a constant; null for null.
		 */
		public static Short toValue(eAlarmSeverity severity)
		{
			// For example, CRITICAL gives 6 and WARNING gives 4.
			return (severity == null) ? null : Short.valueOf(severity.id);
		}
	}
}
