/*
 * Maps glam_keyholder_group_history and offers factory methods that turn a keyholder group into a
 * history row. added, updated and deleted all call one private builder. That builder copies the
 * group's id, name and description and sets the action text and the author. The id and change time
 * are left for the database to fill on insert.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * History row of a keyholder group (GlamKeyholderGroup); the shared history columns come from
 * GlamHistoryBase.
 */
@Entity
@Table(name = "glam_keyholder_group_history")
@XmlRootElement
public class GlamKeyholderGroupHistory extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "group_id")
    private Integer groupId;
    @Column(name = "group_name")
    private String groupName;
    @Column(name = "group_description")
    private String groupDescription;

    public GlamKeyholderGroupHistory() {
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    /**
     * Copies the group's values at call time, so later changes to the group do not affect the
     * returned row. It reads from group directly, so a null group throws NullPointerException.
     */
    private static GlamKeyholderGroupHistory history(GlamKeyholderGroup group, String lastChangedBy, String hisAction) {
        GlamKeyholderGroupHistory history = new GlamKeyholderGroupHistory();
        // hisId and lastChangedOn stay unset here; both are filled by the database when the row is
        // persisted.
        history.setHisAction(hisAction);
        history.setLastChangedBy(lastChangedBy);
        history.setGroupId(group.getGroupId());
        history.setGroupName(group.getGroupName());
        history.setGroupDescription(group.getGroupDescription());
        return history;
    }

    /**
     * Records the group with action ADDED.
     */
    public static GlamKeyholderGroupHistory added(GlamKeyholderGroup group, String lastChangedBy) {
        return history(group, lastChangedBy, "ADDED");
    }

    /**
     * Records the group's current values with action UPDATED, so the row holds the new state, not
     * the old one.
     */
    public static GlamKeyholderGroupHistory updated(GlamKeyholderGroup group, String lastChangedBy) {
        return history(group, lastChangedBy, "UPDATED");
    }

    /**
     * Records the group with action DELETED, using the values it still has when this is called.
     */
    public static GlamKeyholderGroupHistory deleted(GlamKeyholderGroup group, String lastChangedBy) {
        return history(group, lastChangedBy, "DELETED");
    }

}
