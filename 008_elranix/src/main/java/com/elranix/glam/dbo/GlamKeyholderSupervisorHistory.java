/*
 * Builds one audit row in glam_keyholder_supervisor_history per change to a group's supervisor,
 * holding group id, user id, an action label and who made the change. Other classes outside the
 * package get instances from the static factories added, updated and deleted. Each factory passes
 * a fixed label to the private history builder. The result is unsaved, so the caller must persist
 * it, and the database supplies hisId on insert.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name="glam_keyholder_supervisor_history")
@XmlRootElement
@NamedQueries({
    // Finds one audit row by its generated key. Callers bind a parameter named hisId.
    @NamedQuery(name = "GlamKeyholderSupervisorHistory.findByHisId", query = "SELECT g FROM GlamKeyholderSupervisorHistory g WHERE g.hisId = :hisId")})
public class GlamKeyholderSupervisorHistory implements IHistoryAction, Serializable{

	private static final long serialVersionUID = 1L;
	// The value comes from the database identity column, so it is null on factory-built rows until
	// they are persisted and flushed.
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name="his_id")
    private Long hisId;
	
    @Column(name="his_action")
    private String hisAction;
    
    @Column(name="last_changed_by")
    private String lastChangedBy;
    
    // JPA leaves this column out of every INSERT and UPDATE, so a stored value never comes from
    // this field. The field shows it only after the row is read back, and the setter changes only
    // the in-memory copy.
    @Column(name="last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    @Column(name="group_id")
    private Integer groupId;
    
    @Column(name="user_id")
    private String userId;

	// JPA needs a no-argument constructor. Because it is protected, the static factories below are
	// how other classes outside the package create a row.
	protected GlamKeyholderSupervisorHistory() {}
    
	public Long getHisId() {
		return hisId;
	}

	public void setHisId(Long hisId) {
		this.hisId = hisId;
	}

	public String getHisAction() {
		return hisAction;
	}

	public void setHisAction(String hisAction) {
		this.hisAction = hisAction;
	}

	public String getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	@Transient
    private static GlamKeyholderSupervisorHistory history(Integer groupId, String userId, String hisAction, String lastChangedBy){
    	// Fills the four columns the caller supplies and leaves hisId and lastChangedOn unset.
    	GlamKeyholderSupervisorHistory history = new GlamKeyholderSupervisorHistory();
        history.setGroupId(groupId);
        history.setUserId(userId);
        history.setHisAction(hisAction);
        history.setLastChangedBy(lastChangedBy);
        return history;
    }
    
    @Transient
    public static GlamKeyholderSupervisorHistory added(Integer groupId, String userId, String lastChangedBy){
    	// The labels ADDED, UPDATED and DELETED are stored as written in his_action. Any
    	// comparison against that column must use the same spelling.
    	return history(groupId, userId, "ADDED", lastChangedBy);
    }
    
    @Transient
    public static GlamKeyholderSupervisorHistory updated(Integer groupId, String userId, String lastChangedBy){
    	return history(groupId, userId, "UPDATED", lastChangedBy);
    }

    @Transient
    public static GlamKeyholderSupervisorHistory deleted(Integer groupId, String userId, String lastChangedBy){
    	return history(groupId, userId, "DELETED", lastChangedBy);
    }

}
