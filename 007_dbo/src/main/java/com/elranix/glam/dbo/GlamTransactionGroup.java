/*
 * Maps one row of glam_transaction_group to a JPA entity and JAXB root element, keyed by the
 * string trans_group_id and carrying a name plus last-change audit fields. Its transactions are
 * the inverse side of GlamTransaction's transactionGroup link, with every operation cascading from
 * the group to them. equals and hashCode depend only on transGroupId.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The purpose of this class is to add convinence to group different transactions under one group.
 */
@Entity
@Table(name = "glam_transaction_group")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamTransactionGroup.findAll", query = "SELECT g FROM GlamTransactionGroup g"),
    @NamedQuery(name = "GlamTransactionGroup.findByTransGroupId", query = "SELECT g FROM GlamTransactionGroup g WHERE g.transGroupId = :transGroupId"),
    @NamedQuery(name = "GlamTransactionGroup.findByTransGroupName", query = "SELECT g FROM GlamTransactionGroup g WHERE g.transGroupName = :transGroupName")})
public class GlamTransactionGroup implements Serializable {

    private static final long serialVersionUID = 1L;
    // Primary key with no generator, so it must be assigned, for example through either key-taking
    // constructor, before persisting.
    @Id
    @Basic(optional = false)
    @Column(name = "trans_group_id")
    private String transGroupId;
    @Column(name = "trans_group_name")
    private String transGroupName;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Inverse side of GlamTransaction.transactionGroup; because that field is read-only, a
    // transaction's group is stored only through its transactionGroupId, and adding it here does
    // not set that column. CascadeType.ALL still persists, merges and removes the listed
    // transactions with the group.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "transactionGroup")
    private Collection<GlamTransaction> groupTransactions;

    public GlamTransactionGroup() {
    }

    public GlamTransactionGroup(String transGroupId) {
        this.transGroupId = transGroupId;
    }

    // Fills only the key and name; the audit fields and groupTransactions stay null.
    public GlamTransactionGroup(String transGroupId, String transGroupName) {
        this.transGroupId = transGroupId;
        this.transGroupName = transGroupName;
    }

    public String getTransGroupId() {
        return transGroupId;
    }

    public void setTransGroupId(String transGroupId) {
        this.transGroupId = transGroupId;
    }

    public String getTransGroupName() {
        return transGroupName;
    }

    public void setTransGroupName(String transGroupName) {
        this.transGroupName = transGroupName;
    }

    // Hidden from XML so a marshalled group does not list its transactions, each of which would
    // embed the group again.
    @XmlTransient
    public Collection<GlamTransaction> getGroupTransactions() {
        return groupTransactions;
    }

    public void setGroupTransactions(Collection<GlamTransaction> groupTransactions) {
        this.groupTransactions = groupTransactions;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Same identity rule as GlamTransaction: the hash comes from the key only and is 0 for a
        // null key.
        hash += (transGroupId != null ? transGroupId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamTransactionGroup)) {
            return false;
        }
        GlamTransactionGroup other = (GlamTransactionGroup) object;
        // Two groups whose keys are both null compare equal; a non-null key must match the other
        // key exactly.
        if ((this.transGroupId == null && other.transGroupId != null) || (this.transGroupId != null && !this.transGroupId.equals(other.transGroupId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamTransactionGroup[ transGroupId=" + transGroupId + " ]";
    }
}
