/*
 * Maps one row of glam_keyholder_group: a database-generated integer id, a name, a description,
 * and the inverse side of the link from GlamObjholder rows. Four named JPQL queries return all
 * groups or match one column exactly. Equality and hashing go by groupId alone, so two instances
 * with the same id compare equal whatever their name or description.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *
 *Database object for key holder group
 */
@Entity
@Table(name = "glam_keyholder_group")
@XmlRootElement
@NamedQueries({
    // Each query other than findAll binds one named parameter and compares it with =, so
    // findByGroupName matches only the exact name and never a partial one.
    @NamedQuery(name = "GlamKeyholderGroup.findAll", query = "SELECT g FROM GlamKeyholderGroup g"),
    @NamedQuery(name = "GlamKeyholderGroup.findByGroupId", query = "SELECT g FROM GlamKeyholderGroup g WHERE g.groupId = :groupId"),
    @NamedQuery(name = "GlamKeyholderGroup.findByGroupName", query = "SELECT g FROM GlamKeyholderGroup g WHERE g.groupName = :groupName"),
    @NamedQuery(name = "GlamKeyholderGroup.findByGroupDescription", query = "SELECT g FROM GlamKeyholderGroup g WHERE g.groupDescription = :groupDescription")})
public class GlamKeyholderGroup implements Serializable {
    private static final long serialVersionUID = 1L;
    // IDENTITY generation lets the database assign the id on insert, so groupId stays null on a
    // new instance until it has been persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "group_id")
    private Integer groupId;
    @Column(name = "group_name")
    private String groupName;
    @Column(name = "group_description")
    private String groupDescription;
    // Inverse side: mappedBy names the objHolderGroup field on GlamObjholder, which owns the
    // foreign key. Changing only this collection therefore does not change which group a holder
    // belongs to in the database.
    @OneToMany(mappedBy = "objHolderGroup")
    private Collection<GlamObjholder> glamObjholderCollection;

    public GlamKeyholderGroup() {
    }

    // Sets only the id; name, description and the holder collection remain null.
    public GlamKeyholderGroup(Integer groupId) {
        this.groupId = groupId;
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

    // Excluded from XML binding, so marshalling a group does not include its holders.
    @XmlTransient
    public Collection<GlamObjholder> getGlamObjholderCollection() {
        return glamObjholderCollection;
    }

    public void setGlamObjholderCollection(Collection<GlamObjholder> glamObjholderCollection) {
        this.glamObjholderCollection = glamObjholderCollection;
    }

    // Uses only groupId, whose Integer hash is its value. For example, id 5 hashes to 5, and every
    // group with a null id hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (groupId != null ? groupId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamKeyholderGroup)) {
            return false;
        }
        GlamKeyholderGroup other = (GlamKeyholderGroup) object;
        // Two null ids count as equal, while a null id and a set id do not. For example, ids 3 and
        // 3 match, but 3 and null do not.
        if ((this.groupId == null && other.groupId != null) || (this.groupId != null && !this.groupId.equals(other.groupId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamKeyholderGroup[ groupId=" + groupId + " ]";
    }
    
}
