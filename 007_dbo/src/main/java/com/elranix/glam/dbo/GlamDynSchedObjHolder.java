/*
 * Maps one row of glam_dyn_sched_oh as a JPA entity that JAXB can also marshal; the row pairs a
 * dynamic schedule with an object holder. The row is identified by the embedded
 * GlamDynSchedObjHolderPK, and its two columns are written only through that key. The schedule and
 * holder references are loaded from those same columns for reading. GlamDynamicSchedule.objHolders
 * is mapped back onto the glamDynamicSchedule field here.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_dyn_sched_oh")
@XmlRootElement
	
public class GlamDynSchedObjHolder implements Serializable
{

	private static final long serialVersionUID = 20131030L;
	
    /**
     * Composite key of schedule id and user id, and the only path through which those two columns
     * are inserted or updated.
     */
    @EmbeddedId
    protected GlamDynSchedObjHolderPK dynObjholderId;
    
    /**
     * Read-only view of dyn_schedule_id. Setting this reference alone never changes the stored
     * schedule id, so keep it consistent with dynObjholderId.
     */
    @JoinColumn(name = "dyn_schedule_id", referencedColumnName = "dyn_schedule_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamDynamicSchedule glamDynamicSchedule;
    
    /**
     * Read-only view of user_id, joined to the holder's user_id. As with the schedule reference,
     * the key decides what is stored.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamObjholder glamObjHolder;    
    
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    public GlamDynSchedObjHolder() {
    }

    public GlamDynSchedObjHolder(GlamDynSchedObjHolderPK dynObjholderId) {
        this.dynObjholderId = dynObjholderId;
    }

    public GlamDynSchedObjHolderPK getDynObjholderId() {
        return dynObjholderId;
    }

    public void setDynObjholderId(GlamDynSchedObjHolderPK dynObjholderId) {
        this.dynObjholderId = dynObjholderId;
    }
    
	public GlamDynamicSchedule getGlamDynamicSchedule() {
		return glamDynamicSchedule;
	}

	public void setGlamDynamicSchedule(GlamDynamicSchedule glamDynamicSchedule) {
		this.glamDynamicSchedule = glamDynamicSchedule;
	}

	public GlamObjholder getGlamObjHolder() {
		return glamObjHolder;
	}

	public void setGlamObjHolder(GlamObjholder glamObjHolder) {
		this.glamObjHolder = glamObjHolder;
	}

	public String getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}
}
