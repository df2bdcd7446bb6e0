/*
 * Maps one row of interlock_request to a JPA entity that can also be written as an XML root
 * element. Plain columns are read and written directly. The two relations are read-only views: the
 * user is joined on request_user_id, and the access points are the inverse side of
 * InterlockRequestAccessPoint.request. Storing or changing either link therefore means setting
 * requestUserId here, or requestId on each access point row, and not editing the related objects.
 * The getters for both relations are @XmlTransient, so XML output carries the id columns and none
 * of the joined rows.
 */
package com.elranix.interlock.dbo;

import com.elranix.interlock.api.ISharedEnums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * An access request: a user asks for the key in a key box to open the locks of a site for a
 * ticket, from start to end. The requesting user and the locks asked for are read along with it;
 * both links are written through their id columns only.
 */
@Entity
@Table(name = "interlock_request")
@XmlRootElement
public class InterlockRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database identity column assigns the id, so it stays null on a new object until the
	 * insert is flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "request_id")
	private Integer requestId;
	/**
	 * This is the writable side of the user link. After changing it, interlockUser still holds the
	 * previously loaded user until the entity is read again.
	 */
	@Column(name = "request_user_id")
	private String requestUserId;
	/**
	 * With insertable and updatable false, JPA never writes this field. EAGER loads the user
	 * together with every request. NotFound IGNORE makes a request whose id matches no user_id
	 * load with a null user instead of throwing.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "request_user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	private InterlockUser interlockUser;
	@Column(name = "request_key_box")
	private String requestKeyBox;
	@Column(name = "request_key_id")
	private String requestKeyId;
	@Column(name = "request_ticket")
	private String requestTicket;
	/**
	 * The enum is stored by constant name. Renaming a constant in eRequestMethod would leave
	 * existing rows with names that no longer map to any constant.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "request_method")
	private ISharedEnums.eRequestMethod requestMethod;
	@Column(name = "request_customer_name")
	private String requestCustomerName;
	@Column(name = "request_access_type")
	private String requestAccessType;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "request_start_date")
	private Date requestStartDate;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "request_end_date")
	private Date requestEndDate;
	/**
	 * The column has updatable = false, so its value is written only by the first insert. Setting
	 * it on an already stored request has no effect on the row.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "request_created_on", updatable = false)
	private Date requestCreatedOn;
	/**
	 * Like requestMethod, this is stored by constant name, so eProcessState constants cannot be
	 * renamed without changing the stored values.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "request_processed")
	private ISharedEnums.eProcessState requestProcessed;
	/**
	 * This is the inverse side, mapped by the request field of the access point, so adding to or
	 * removing from the list writes nothing. The list starts empty so a new object never returns
	 * null here. JPA's default for one-to-many fetches it lazily.
	 */
	@OneToMany(mappedBy = "request")
	private List<InterlockRequestAccessPoint> accessPoints = new ArrayList<InterlockRequestAccessPoint>();

	public InterlockRequest() {
	}

	public Integer getRequestId() {
		return requestId;
	}

	public void setRequestId(Integer requestId) {
		this.requestId = requestId;
	}

	public String getRequestUserId() {
		return requestUserId;
	}

	public void setRequestUserId(String requestUserId) {
		this.requestUserId = requestUserId;
	}

	/**
	 * Keeps the joined user, including its stored fields, out of a request's XML form; only
	 * requestUserId is written.
	 */
	@XmlTransient
	public InterlockUser getInterlockUser() {
		return interlockUser;
	}

	/**
	 * This only changes the object in memory. The stored user is changed through setRequestUserId.
	 */
	public void setInterlockUser(InterlockUser interlockUser) {
		this.interlockUser = interlockUser;
	}

	public String getRequestKeyBox() {
		return requestKeyBox;
	}

	public void setRequestKeyBox(String requestKeyBox) {
		this.requestKeyBox = requestKeyBox;
	}

	public String getRequestKeyId() {
		return requestKeyId;
	}

	public void setRequestKeyId(String requestKeyId) {
		this.requestKeyId = requestKeyId;
	}

	public String getRequestTicket() {
		return requestTicket;
	}

	public void setRequestTicket(String requestTicket) {
		this.requestTicket = requestTicket;
	}

	public ISharedEnums.eRequestMethod getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(ISharedEnums.eRequestMethod requestMethod) {
		this.requestMethod = requestMethod;
	}

	public String getRequestCustomerName() {
		return requestCustomerName;
	}

	public void setRequestCustomerName(String requestCustomerName) {
		this.requestCustomerName = requestCustomerName;
	}

	public String getRequestAccessType() {
		return requestAccessType;
	}

	public void setRequestAccessType(String requestAccessType) {
		this.requestAccessType = requestAccessType;
	}

	public Date getRequestStartDate() {
		return requestStartDate;
	}

	public void setRequestStartDate(Date requestStartDate) {
		this.requestStartDate = requestStartDate;
	}

	public Date getRequestEndDate() {
		return requestEndDate;
	}

	public void setRequestEndDate(Date requestEndDate) {
		this.requestEndDate = requestEndDate;
	}

	public Date getRequestCreatedOn() {
		return requestCreatedOn;
	}

	public void setRequestCreatedOn(Date requestCreatedOn) {
		this.requestCreatedOn = requestCreatedOn;
	}

	public ISharedEnums.eProcessState getRequestProcessed() {
		return requestProcessed;
	}

	public void setRequestProcessed(ISharedEnums.eProcessState requestProcessed) {
		this.requestProcessed = requestProcessed;
	}

	/**
	 * The list is filled on first use, so it must be read while the persistence context that
	 * loaded the request is still open.
	 */
	@XmlTransient
	public List<InterlockRequestAccessPoint> getAccessPoints() {
		return accessPoints;
	}

	/**
	 * Swapping the list neither inserts nor deletes any access point row.
	 */
	public void setAccessPoints(List<InterlockRequestAccessPoint> accessPoints) {
		this.accessPoints = accessPoints;
	}
}
