/*
 * Declares the accessor contract for an alarm log record. It covers the record's id, category,
 * state and time, and the device and node it concerns. It also covers the access point, asset and
 * site it belongs to, plus the message type, message id, severity, message template and text.
 * Several items appear both as a raw id or string and as a related object, with no rule here tying
 * the two forms together.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamSite;

import java.util.Date;

public interface IIoTAlarm {
	/**
	 * Only a setter is declared for id, with no matching getter in this interface.
	 */
	public void setId(int id);

	public int getAlarmLogId();

	public void setAlarmLogId(int alarmLogId);

	public IOT_Enums.eAlarmLogAlarmCategory getAlarmLogAlarmCategory();

	public void setAlarmLogAlarmCategory(IOT_Enums.eAlarmLogAlarmCategory alarmLogAlarmCategory);

	public IOT_Enums.eAlarmLogAlarmState getAlarmLogAlarmState();

	public void setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState alarmLogAlarmState);

	public Date getAlarmLogAlarmTime();

	public void setAlarmLogAlarmTime(Date alarmLogAlarmTime);

	public int getAlarmLogDeviceId();

	public void setAlarmLogDeviceId(int alarmLogDeviceId);

	public int getAlarmLogNodeId();

	public void setAlarmLogNodeId(int alarmLogNodeId);

	/**
	 * Device and node are available both as the int ids above and as Device and Node objects.
	 * Nothing here requires the two forms to agree.
	 */
	public Device getAlarmDevice();

	public void setAlarmDevice(Device device);

	public Node getAlarmNode();

	public void setAlarmNode(Node node);

	public String getAccessPointId();

	public void setAccessPointId(String accessPointId);

	public GlamAccessPoint getGlamAccessPoint();

	public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint);

	/**
	 * The asset id is an Integer, so unlike the int device and node ids it can be null.
	 */
	public Integer getAssetId();

	public void setAssetId(Integer assetId);

	public GlamAsset getGlamAsset();

	public void setGlamAsset(GlamAsset glamAsset);

	public String getAlarmLogSiteId();

	public void setAlarmLogSiteId(String alarmLogSiteId);

	public IOT_Enums.eMessageType getAlarmMessageType();

	public void setAlarmMessageType(IOT_Enums.eMessageType messageType);

	public Short getAlarmMessageId();

	public void setAlarmMessageId(Short alarmMessageId);

	public Short getAlarmSeverityId();

	public void setAlarmSeverityId(Short alarmSeverityId);

	public GlamSite getGlamSite();

	public void setGlamSite(GlamSite site);

	public GlamAlarmSeverity getGlamSeverity();

	public void setGlamSeverity(GlamAlarmSeverity severity);

	/**
	 * The message template object and the message text are separate properties. This interface
	 * does not define how one is derived from the other.
	 */
	public GlamAlarmMessage getAlarmMessageTemplate();

	public void setAlarmMessageTemplate(GlamAlarmMessage alarmMessageTemplate);

	public String getAlarmMessage();

	public void setAlarmMessage(String alarmMessage);
}
