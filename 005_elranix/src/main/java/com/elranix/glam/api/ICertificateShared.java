package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enums of key certificates and their renewals; stored by name. A key holds a certificate and the
 * CA certificate it was issued under.
 */
public interface ICertificateShared {
	
	@XmlType(name="eType")
	@XmlEnum
	public enum eType
	{
		CERTIFICATE,
		KEY,
		CA;
	}
	
	@XmlType(name="eSource")
	@XmlEnum
	public enum eSource
	{
		SYSTEM,
		USER;
	}
	
	/**
	 * The qualified name keeps it apart from any other type named eState, as JAXB type names must
	 * be unique in one context.
	 */
	@XmlType(name="ICertificateShared.eState")
	@XmlEnum
	public enum eState
	{
		RECEIVED;
	}
	
	/**
	 * The two kinds a key holds; unlike eType it has no KEY.
	 */
	@XmlType(name="eKeyCertificateType")
	@XmlEnum
	public enum eKeyCertificateType
	{
		CERTIFICATE,
		CA;
	}
}
