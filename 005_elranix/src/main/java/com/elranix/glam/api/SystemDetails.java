/*
 * Gathers the system-wide settings into one XML document that clients read and write. Every field
 * is a String or a boxed type, so each may be null, and a null one is simply left out of the
 * output. No setter checks, converts or cross-checks its argument, so any rule between two
 * settings must be enforced by the code that fills or reads them.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The settings of this system: its name and identity, the server and key addresses, the schedule
 * fields, the default APN, the features turned on and the colours of IoT alarms.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemDetails")
public class SystemDetails {
	@XmlElement(name = "name") private String name;
	@XmlElement(name = "uniqueId") private String uniqueId;
	@XmlElement(name = "version") private String version;
	/**
	 * systemMode is free text here, not an enum, so any value a setter receives is kept and
	 * written back unchanged.
	 */
	@XmlElement(name = "systemMode") private String systemMode;
	/**
	 * serviceURL is one String, kept apart from the server, which is split into a host in
	 * serverAddress and an Integer port in serverPort. Changing one does not update the other.
	 */
	@XmlElement(name = "serviceURL") private String serviceURL;
	@XmlElement(name = "serverAddress") private String serverAddress;
	/**
	 * Ports are Integer, so null means not set. Nothing here limits the range, so a value outside
	 * 0 to 65535 is stored as given.
	 */
	@XmlElement(name = "serverPort") private Integer serverPort;
	/**
	 * keyAddress and keyPort form a second host and port pair, separate from the server pair and
	 * set independently of it.
	 */
	@XmlElement(name = "keyAddress") private String keyAddress;
	@XmlElement(name = "keyPort") private Integer keyPort;
	/**
	 * defaultApnId refers to an APN by an Integer id. Null leaves the element out.
	 */
	@XmlElement(name = "defaultApnId") private Integer defaultApnId;
	/**
	 * schedFieldA and schedFieldB each pair with the matching ColumnName field below. Setting one
	 * of a pair leaves the other as it was, so the two must be updated together when both are to
	 * change.
	 */
	@XmlElement(name = "schedFieldA") private String schedFieldA;
	@XmlElement(name = "schedFieldB") private String schedFieldB;
	@XmlElement(name = "schedFieldAColumnName") private String schedFieldAColumnName;
	@XmlElement(name = "schedFieldBColumnName") private String schedFieldBColumnName;
	/**
	 * The schedule start and end times are Strings in whatever format the code that fills them
	 * uses. Nothing here parses them or checks that the start comes before the end.
	 */
	@XmlElement(name = "scheduleStartTime") private String scheduleStartTime;
	@XmlElement(name = "scheduleEndTime") private String scheduleEndTime;
	/**
	 * sessionTimeout is an Integer with no unit stated in this class. Null leaves the element out.
	 */
	@XmlElement(name = "sessionTimeout") private Integer sessionTimeout;
	/**
	 * The Boolean switches that follow may each be null as well as true or false. A condition such
	 * as if (getIotEnabled()) throws NullPointerException on null, while
	 * Boolean.TRUE.equals(getIotEnabled()) treats null as false, the form SogSystemUser uses for
	 * its own flags.
	 */
	@XmlElement(name = "allowOutOfRangeRequest") private Boolean allowOutOfRangeRequest;
	@XmlElement(name = "onlyAllowSupervisorSchedule") private Boolean onlyAllowSupervisorSchedule;
	@XmlElement(name = "validateNormalKeys") private Boolean validateNormalKeys;
	@XmlElement(name = "validateBTControllerKeys") private Boolean validateBTControllerKeys;
	@XmlElement(name = "iotEnabled") private Boolean iotEnabled;
	@XmlElement(name = "assetTrackingEnabled") private Boolean assetTrackingEnabled;
	@XmlElement(name = "fingerprintEnabled") private Boolean fingerprintEnabled;
	@XmlElement(name = "notificationEnabled") private Boolean notificationEnabled;
	/**
	 * The three site access count settings are independent. The setters accept, for example, a
	 * default of 5 with a maximum of 3, and store both without complaint.
	 */
	@XmlElement(name = "siteAccessCountEnabled") private Boolean siteAccessCountEnabled;
	@XmlElement(name = "siteDefaultAccessCount") private Integer siteDefaultAccessCount;
	@XmlElement(name = "siteMaxAccessCount") private Integer siteMaxAccessCount;
	/**
	 * siteAccessReasonEnabled and siteAccessReasonRequired are separate Booleans, so a combination
	 * such as required true with enabled false can be stored and sent.
	 */
	@XmlElement(name = "siteAccessReasonEnabled") private Boolean siteAccessReasonEnabled;
	@XmlElement(name = "siteAccessReasonRequired") private Boolean siteAccessReasonRequired;
	/**
	 * The alarm and warning colours are Strings in whatever notation the client uses; they are not
	 * parsed or checked here.
	 */
	@XmlElement(name = "iotAlarmColour") private String iotAlarmColour;
	@XmlElement(name = "iotWarningColour") private String iotWarningColour;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSystemMode() {
		return systemMode;
	}

	public void setSystemMode(String systemMode) {
		this.systemMode = systemMode;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public Integer getServerPort() {
		return serverPort;
	}

	public void setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
	}

	public String getKeyAddress() {
		return keyAddress;
	}

	public void setKeyAddress(String keyAddress) {
		this.keyAddress = keyAddress;
	}

	public Integer getKeyPort() {
		return keyPort;
	}

	public void setKeyPort(Integer keyPort) {
		this.keyPort = keyPort;
	}

	public Integer getDefaultApnId() {
		return defaultApnId;
	}

	public void setDefaultApnId(Integer defaultApnId) {
		this.defaultApnId = defaultApnId;
	}

	public String getSchedFieldA() {
		return schedFieldA;
	}

	public void setSchedFieldA(String schedFieldA) {
		this.schedFieldA = schedFieldA;
	}

	public String getSchedFieldB() {
		return schedFieldB;
	}

	public void setSchedFieldB(String schedFieldB) {
		this.schedFieldB = schedFieldB;
	}

	public String getSchedFieldAColumnName() {
		return schedFieldAColumnName;
	}

	public void setSchedFieldAColumnName(String schedFieldAColumnName) {
		this.schedFieldAColumnName = schedFieldAColumnName;
	}

	public String getSchedFieldBColumnName() {
		return schedFieldBColumnName;
	}

	public void setSchedFieldBColumnName(String schedFieldBColumnName) {
		this.schedFieldBColumnName = schedFieldBColumnName;
	}

	public String getScheduleStartTime() {
		return scheduleStartTime;
	}

	public void setScheduleStartTime(String scheduleStartTime) {
		this.scheduleStartTime = scheduleStartTime;
	}

	public String getScheduleEndTime() {
		return scheduleEndTime;
	}

	public void setScheduleEndTime(String scheduleEndTime) {
		this.scheduleEndTime = scheduleEndTime;
	}

	public Integer getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(Integer sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public Boolean getAllowOutOfRangeRequest() {
		return allowOutOfRangeRequest;
	}

	public void setAllowOutOfRangeRequest(Boolean allowOutOfRangeRequest) {
		this.allowOutOfRangeRequest = allowOutOfRangeRequest;
	}

	public Boolean getOnlyAllowSupervisorSchedule() {
		return onlyAllowSupervisorSchedule;
	}

	public void setOnlyAllowSupervisorSchedule(Boolean onlyAllowSupervisorSchedule) {
		this.onlyAllowSupervisorSchedule = onlyAllowSupervisorSchedule;
	}

	public Boolean getValidateNormalKeys() {
		return validateNormalKeys;
	}

	public void setValidateNormalKeys(Boolean validateNormalKeys) {
		this.validateNormalKeys = validateNormalKeys;
	}

	public Boolean getValidateBTControllerKeys() {
		return validateBTControllerKeys;
	}

	public void setValidateBTControllerKeys(Boolean validateBTControllerKeys) {
		this.validateBTControllerKeys = validateBTControllerKeys;
	}

	public Boolean getIotEnabled() {
		return iotEnabled;
	}

	public void setIotEnabled(Boolean iotEnabled) {
		this.iotEnabled = iotEnabled;
	}

	public Boolean getAssetTrackingEnabled() {
		return assetTrackingEnabled;
	}

	public void setAssetTrackingEnabled(Boolean assetTrackingEnabled) {
		this.assetTrackingEnabled = assetTrackingEnabled;
	}

	public Boolean getFingerprintEnabled() {
		return fingerprintEnabled;
	}

	public void setFingerprintEnabled(Boolean fingerprintEnabled) {
		this.fingerprintEnabled = fingerprintEnabled;
	}

	public Boolean getNotificationEnabled() {
		return notificationEnabled;
	}

	public void setNotificationEnabled(Boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	public Boolean getSiteAccessCountEnabled() {
		return siteAccessCountEnabled;
	}

	public void setSiteAccessCountEnabled(Boolean siteAccessCountEnabled) {
		this.siteAccessCountEnabled = siteAccessCountEnabled;
	}

	public Integer getSiteDefaultAccessCount() {
		return siteDefaultAccessCount;
	}

	public void setSiteDefaultAccessCount(Integer siteDefaultAccessCount) {
		this.siteDefaultAccessCount = siteDefaultAccessCount;
	}

	public Integer getSiteMaxAccessCount() {
		return siteMaxAccessCount;
	}

	public void setSiteMaxAccessCount(Integer siteMaxAccessCount) {
		this.siteMaxAccessCount = siteMaxAccessCount;
	}

	public Boolean getSiteAccessReasonEnabled() {
		return siteAccessReasonEnabled;
	}

	public void setSiteAccessReasonEnabled(Boolean siteAccessReasonEnabled) {
		this.siteAccessReasonEnabled = siteAccessReasonEnabled;
	}

	public Boolean getSiteAccessReasonRequired() {
		return siteAccessReasonRequired;
	}

	public void setSiteAccessReasonRequired(Boolean siteAccessReasonRequired) {
		this.siteAccessReasonRequired = siteAccessReasonRequired;
	}

	public String getIotAlarmColour() {
		return iotAlarmColour;
	}

	public void setIotAlarmColour(String iotAlarmColour) {
		this.iotAlarmColour = iotAlarmColour;
	}

	public String getIotWarningColour() {
		return iotWarningColour;
	}

	public void setIotWarningColour(String iotWarningColour) {
		this.iotWarningColour = iotWarningColour;
	}
}
