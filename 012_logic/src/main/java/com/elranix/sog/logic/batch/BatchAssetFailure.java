/*
 * Records why one asset in a batch failed by pairing the endpoint it was requested for with a
 * failure kind, and marshals both as XML elements. The static factories each build a new instance
 * with one fixed kind and the given endpoint, and none of them produces UNKNOWN, which arises only
 * through setFault or unmarshalling.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.Endpoint;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the two fields directly rather than through the
 * getters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BatchAssetFailure")
public class BatchAssetFailure {
	@XmlElement(name = "endpoint")
	private Endpoint endpoint;
	@XmlElement(name = "fault")
	private eFailureType fault;

	@XmlType(name = "eFailureType")
	@XmlEnum
	public enum eFailureType {
		UNKNOWN,
		ASSET_NOT_FOUND,
		NO_LOCK_SET,
		SITE_NOT_FOUND,
		SCHEMA_NOT_FOUND;

		/**
		 * Returns the constant name, so the result round-trips through fromValue.
		 */
		public String value() {
			return name();
		}

		/**
		 * valueOf needs the exact constant name, so an unrecognised string throws
		 * IllegalArgumentException and null throws NullPointerException.
		 */
		public static eFailureType fromValue(String v) {
			return valueOf(v);
		}
	}

	/**
	 * @return the endpoint
	 */
	public Endpoint getEndpoint() {
		return endpoint;
	}

	/**
	 * @param endpoint the endpoint to set
	 */
	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * @return the fault
	 */
	public eFailureType getFault() {
		return fault;
	}

	/**
	 * @param fault the fault to set
	 */
	public void setFault(eFailureType fault) {
		this.fault = fault;
	}

	public static BatchAssetFailure assetNotFound(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.ASSET_NOT_FOUND);
		fail.setEndpoint(endpoint);
		return fail;
	}

	public static BatchAssetFailure noLockSet(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.NO_LOCK_SET);
		fail.setEndpoint(endpoint);
		return fail;
	}

	public static BatchAssetFailure siteNotFound(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.SITE_NOT_FOUND);
		fail.setEndpoint(endpoint);
		return fail;
	}

	public static BatchAssetFailure schemaNotFound(Endpoint endpoint) {
		BatchAssetFailure fail = new BatchAssetFailure();
		fail.setFault(eFailureType.SCHEMA_NOT_FOUND);
		fail.setEndpoint(endpoint);
		return fail;
	}
}
