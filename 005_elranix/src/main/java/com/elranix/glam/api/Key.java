package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An electronic key: its identity, keyholder, state, position and the settings of its modem (APN,
 * SIM, server), with its certificates and session.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Key")
public class Key {
	/**
	 * Sent by constant name; a separate type from IShareLockEnums.eLockCommsInterface, which has
	 * only RF.
	 */
	@XmlType(name="eKeyCommsInterface")
	@XmlEnum
	public enum eKeyCommsInterface
	{
		RF,
		BT;
	}

	@XmlType(name="eKeyDownloadState")
	@XmlEnum
	public enum eKeyDownloadState
	{
		PENDING,
		UPDATED;
	}

	@XmlType(name="eKeyOperationMode")
	@XmlEnum
	public enum eKeyOperationMode
	{
		AUTOMATIC;
	}

	/**
	 * Fields are bound directly (XmlAccessType.FIELD), so element names come from these
	 * annotations and renaming a getter leaves the XML unchanged.
	 */
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * Primitive: an absent element reads as 0.
	 */
	@XmlElement(name = "keySerialNo") private int keySerialNo;
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;
	/**
	 * The keyholder the key is assigned to.
	 */
	@XmlElement(name = "usrId") private String usrId;
	@XmlElement(name = "keyholderFullName") private String keyholderFullName;
	/**
	 * Primitive, so an absent element means false; as a primitive boolean its bean getter is
	 * isKeyIsDeleted.
	 */
	@XmlElement(name = "keyIsDeleted") private boolean keyIsDeleted;
	/**
	 * Boxed, so null (not given) is distinct from false.
	 */
	@XmlElement(name = "validated") private Boolean validated;
	@XmlElement(name = "commsInterface") private eKeyCommsInterface commsInterface;
	@XmlElement(name = "keyMode") private eKeyOperationMode keyMode;
	/**
	 * Whether the key has downloaded its latest transactions.
	 */
	@XmlElement(name = "keyTransDownloadState") private eKeyDownloadState keyTransDownloadState;
	/**
	 * Primitive: an absent position reads as 0.0, 0.0, itself a valid point, so a missing position
	 * cannot be detected.
	 */
	@XmlElement(name = "keyLatitude") private double keyLatitude;
	@XmlElement(name = "keyLongitude") private double keyLongitude;
	@XmlElement(name = "keyAPN") private String keyAPN;
	@XmlElement(name = "keyAPNUsername") private String keyAPNUsername;
	@XmlElement(name = "keyAPNPassword") private String keyAPNPassword;
	/**
	 * The SIM number, PIN and PUK are strings so leading zeros survive; a PIN "0123" held as an
	 * int would be 123.
	 */
	@XmlElement(name = "keySimCardNo") private String keySimCardNo;
	@XmlElement(name = "keySimPin") private String keySimPin;
	@XmlElement(name = "keySimPuk") private String keySimPuk;
	/**
	 * A string: a 15-digit IMEI does not fit in an int, whose maximum 2147483647 has 10 digits.
	 */
	@XmlElement(name = "keyModemIMEI") private String keyModemIMEI;
	@XmlElement(name = "keyServerAddress") private String keyServerAddress;
	/**
	 * 0 when not set.
	 */
	@XmlElement(name = "keyServerPort") private int keyServerPort;
	@XmlElement(name = "keySWVersion") private String keySWVersion;
	@XmlElement(name = "keyHWVersion") private String keyHWVersion;
	/**
	 * The version of the key charger.
	 */
	@XmlElement(name = "keyCHVersion") private String keyCHVersion;
	/**
	 * With no wrapper, each tag is its own repeated "tags" element; when none are present the list
	 * stays null, not empty.
	 */
	@XmlElement(name = "tags") private List<Tag> tags;
	/**
	 * The key's own certificate; the CA it was issued under is in ca. Both are KeyCertificate and
	 * their type tells them apart.
	 */
	@XmlElement(name = "certificate") private KeyCertificate certificate;
	@XmlElement(name = "ca") private KeyCertificate ca;
	/**
	 * The session carries its own keyId, which nothing here keeps equal to keyId.
	 */
	@XmlElement(name = "session") private KeySession session;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public int getKeySerialNo() {
		return keySerialNo;
	}

	public void setKeySerialNo(int keySerialNo) {
		this.keySerialNo = keySerialNo;
	}

	public String getKeyBoxNo() {
		return keyBoxNo;
	}

	public void setKeyBoxNo(String keyBoxNo) {
		this.keyBoxNo = keyBoxNo;
	}

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

	public String getKeyholderFullName() {
		return keyholderFullName;
	}

	public void setKeyholderFullName(String keyholderFullName) {
		this.keyholderFullName = keyholderFullName;
	}

	public boolean isKeyIsDeleted() {
		return keyIsDeleted;
	}

	public void setKeyIsDeleted(boolean keyIsDeleted) {
		this.keyIsDeleted = keyIsDeleted;
	}

	public Boolean getValidated() {
		return validated;
	}

	public void setValidated(Boolean validated) {
		this.validated = validated;
	}

	public eKeyCommsInterface getCommsInterface() {
		return commsInterface;
	}

	public void setCommsInterface(eKeyCommsInterface commsInterface) {
		this.commsInterface = commsInterface;
	}

	public eKeyOperationMode getKeyMode() {
		return keyMode;
	}

	public void setKeyMode(eKeyOperationMode keyMode) {
		this.keyMode = keyMode;
	}

	public eKeyDownloadState getKeyTransDownloadState() {
		return keyTransDownloadState;
	}

	public void setKeyTransDownloadState(eKeyDownloadState keyTransDownloadState) {
		this.keyTransDownloadState = keyTransDownloadState;
	}

	public double getKeyLatitude() {
		return keyLatitude;
	}

	public void setKeyLatitude(double keyLatitude) {
		this.keyLatitude = keyLatitude;
	}

	public double getKeyLongitude() {
		return keyLongitude;
	}

	public void setKeyLongitude(double keyLongitude) {
		this.keyLongitude = keyLongitude;
	}

	public String getKeyAPN() {
		return keyAPN;
	}

	public void setKeyAPN(String keyAPN) {
		this.keyAPN = keyAPN;
	}

	public String getKeyAPNUsername() {
		return keyAPNUsername;
	}

	public void setKeyAPNUsername(String keyAPNUsername) {
		this.keyAPNUsername = keyAPNUsername;
	}

	public String getKeyAPNPassword() {
		return keyAPNPassword;
	}

	public void setKeyAPNPassword(String keyAPNPassword) {
		this.keyAPNPassword = keyAPNPassword;
	}

	public String getKeySimCardNo() {
		return keySimCardNo;
	}

	public void setKeySimCardNo(String keySimCardNo) {
		this.keySimCardNo = keySimCardNo;
	}

	public String getKeySimPin() {
		return keySimPin;
	}

	public void setKeySimPin(String keySimPin) {
		this.keySimPin = keySimPin;
	}

	public String getKeySimPuk() {
		return keySimPuk;
	}

	public void setKeySimPuk(String keySimPuk) {
		this.keySimPuk = keySimPuk;
	}

	public String getKeyModemIMEI() {
		return keyModemIMEI;
	}

	public void setKeyModemIMEI(String keyModemIMEI) {
		this.keyModemIMEI = keyModemIMEI;
	}

	public String getKeyServerAddress() {
		return keyServerAddress;
	}

	public void setKeyServerAddress(String keyServerAddress) {
		this.keyServerAddress = keyServerAddress;
	}

	public int getKeyServerPort() {
		return keyServerPort;
	}

	public void setKeyServerPort(int keyServerPort) {
		this.keyServerPort = keyServerPort;
	}

	public String getKeySWVersion() {
		return keySWVersion;
	}

	public void setKeySWVersion(String keySWVersion) {
		this.keySWVersion = keySWVersion;
	}

	public String getKeyHWVersion() {
		return keyHWVersion;
	}

	public void setKeyHWVersion(String keyHWVersion) {
		this.keyHWVersion = keyHWVersion;
	}

	public String getKeyCHVersion() {
		return keyCHVersion;
	}

	public void setKeyCHVersion(String keyCHVersion) {
		this.keyCHVersion = keyCHVersion;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	public KeyCertificate getCertificate() {
		return certificate;
	}

	public void setCertificate(KeyCertificate certificate) {
		this.certificate = certificate;
	}

	public KeyCertificate getCa() {
		return ca;
	}

	public void setCa(KeyCertificate ca) {
		this.ca = ca;
	}

	public KeySession getSession() {
		return session;
	}

	public void setSession(KeySession session) {
		this.session = session;
	}
}
