/*
 * Maps one row of interlock_request_access_point: one lock asked for by one access request, with
 * many such rows per request. The link is written through the plain requestId column. The request
 * field maps the same column read-only and lazily, and it has a getter but no setter.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An access point (lock) an access request asks to open. The link to the request is written
 * through requestId; request is its read-only side.
 */
@Entity
@Table(name = "interlock_request_access_point")
@XmlRootElement
public class InterlockRequestAccessPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity column fills this id on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "rap_id")
	private Integer rapId;
	/**
	 * This must hold the generated id of an already inserted InterlockRequest, so the request is
	 * persisted first and its id copied here.
	 */
	@Column(name = "request_id")
	private Integer requestId;
	@Column(name = "ap_id")
	private String apId;
	@Column(name = "ap_description")
	private String apDescription;
	/**
	 * The field is lazy and never written. Without a setter it gets a value only when the row is
	 * loaded; a new object keeps it null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "request_id", insertable = false, updatable = false)
	private InterlockRequest request;

	public InterlockRequestAccessPoint() {
	}

	public Integer getRapId() {
		return rapId;
	}

	public void setRapId(Integer rapId) {
		this.rapId = rapId;
	}

	public Integer getRequestId() {
		return requestId;
	}

	public void setRequestId(Integer requestId) {
		this.requestId = requestId;
	}

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getApDescription() {
		return apDescription;
	}

	public void setApDescription(String apDescription) {
		this.apDescription = apDescription;
	}

	/**
	 * Left out of XML; the owning request is still identified there by requestId.
	 */
	@XmlTransient
	public InterlockRequest getRequest() {
		return request;
	}
}
