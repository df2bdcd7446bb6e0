/*
 * Maps each row of glam_tag_transaction_schedule, the join table through which GlamTag links to
 * schedules with three-column keys, as an entity identified only by its embedded
 * GlamTagSchedulePK.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "glam_tag_transaction_schedule")
public class GlamTagSchedule implements Serializable {
    private static final long serialVersionUID = 20121207L;
    @EmbeddedId 
    private GlamTagSchedulePK tagScheduleId;
    
    public GlamTagSchedule() {
    }
    
    public GlamTagSchedule(GlamTagSchedulePK tagScheduleId) {
        this.tagScheduleId = tagScheduleId; 
    }

    public GlamTagSchedulePK getTagScheduleId() {
        return tagScheduleId;
    }

    public void setTagScheduleId(GlamTagSchedulePK tagScheduleId) {
        this.tagScheduleId = tagScheduleId;
    }

}
