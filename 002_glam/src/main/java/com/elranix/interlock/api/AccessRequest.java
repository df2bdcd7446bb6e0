/*
 * A JAXB bean whose fields are bound directly, with a no-argument constructor for unmarshalling
 * and getters and setters that neither check nor copy their values.
 */
package com.elranix.interlock.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An access request as the services return it. Dates are epoch seconds.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessRequest {

	/**
	 * The numbers are boxed, so a null tells an unset value apart from zero.
	 */
	private Integer requestId;
	private String userId;
	/**
	 * user can carry the full user next to userId; each is set on its own and nothing here keeps
	 * them in step.
	 */
	private User user;
	private String reqKeyBoxNo;
	private String reqKeyId;
	/**
	 * Nothing here checks that the start date comes before the end date.
	 */
	private Integer reqStartDate;
	private Integer reqEndDate;
	private String reqTicketRef;
	private ISharedEnums.eRequestMethod reqMethod;
	private Integer reqCreatedOn;
	private String reqCustomerName;
	private String reqAccessType;
	/**
	 * Starts empty rather than null, so callers can add to it without a null check; setLocks can
	 * still replace it with null.
	 */
	private List<AccessLock> locks = new ArrayList<AccessLock>();

	public AccessRequest() {
	}

	public Integer getRequestId() {
		return requestId;
	}

	public void setRequestId(Integer requestId) {
		this.requestId = requestId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getReqKeyBoxNo() {
		return reqKeyBoxNo;
	}

	public void setReqKeyBoxNo(String reqKeyBoxNo) {
		this.reqKeyBoxNo = reqKeyBoxNo;
	}

	public String getReqKeyId() {
		return reqKeyId;
	}

	public void setReqKeyId(String reqKeyId) {
		this.reqKeyId = reqKeyId;
	}

	public Integer getReqStartDate() {
		return reqStartDate;
	}

	public void setReqStartDate(Integer reqStartDate) {
		this.reqStartDate = reqStartDate;
	}

	public Integer getReqEndDate() {
		return reqEndDate;
	}

	public void setReqEndDate(Integer reqEndDate) {
		this.reqEndDate = reqEndDate;
	}

	public String getReqTicketRef() {
		return reqTicketRef;
	}

	public void setReqTicketRef(String reqTicketRef) {
		this.reqTicketRef = reqTicketRef;
	}

	public ISharedEnums.eRequestMethod getReqMethod() {
		return reqMethod;
	}

	public void setReqMethod(ISharedEnums.eRequestMethod reqMethod) {
		this.reqMethod = reqMethod;
	}

	public Integer getReqCreatedOn() {
		return reqCreatedOn;
	}

	public void setReqCreatedOn(Integer reqCreatedOn) {
		this.reqCreatedOn = reqCreatedOn;
	}

	public String getReqCustomerName() {
		return reqCustomerName;
	}

	public void setReqCustomerName(String reqCustomerName) {
		this.reqCustomerName = reqCustomerName;
	}

	public String getReqAccessType() {
		return reqAccessType;
	}

	public void setReqAccessType(String reqAccessType) {
		this.reqAccessType = reqAccessType;
	}

	/**
	 * Returns the list itself, not a copy, so adding or removing items changes this request.
	 */
	public List<AccessLock> getLocks() {
		return locks;
	}

	public void setLocks(List<AccessLock> locks) {
		this.locks = locks;
	}
}
