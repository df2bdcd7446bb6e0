/*
 * JPA entity for a link row between a stakeholder and a transaction, with a last-changed
 * timestamp. A composite key of both ids identifies each row. The ids are written through the
 * embedded key, while the two many-to-one relations reuse the same columns read-only, so the
 * provider loads the related stakeholder and transaction from the key values. Named queries select
 * all rows, rows by either key part, or rows by exact timestamp. Identity in equals and hashCode
 * comes from the key alone.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_srm_stakeholder_transaction")
@XmlRootElement
@NamedQueries({
    // The key-part queries navigate into the embedded key, so callers bind glamSrmShId or
    // transactionId as strings rather than passing related entity objects.
    @NamedQuery(name = "GlamSrmStakeholderTransaction.findAll", query = "SELECT g FROM GlamSrmStakeholderTransaction g"),
    @NamedQuery(name = "GlamSrmStakeholderTransaction.findByGlamSrmShId", query = "SELECT g FROM GlamSrmStakeholderTransaction g WHERE g.glamSrmStakeholderTransactionPK.glamSrmShId = :glamSrmShId"),
    @NamedQuery(name = "GlamSrmStakeholderTransaction.findByTransactionId", query = "SELECT g FROM GlamSrmStakeholderTransaction g WHERE g.glamSrmStakeholderTransactionPK.transactionId = :transactionId"),
    @NamedQuery(name = "GlamSrmStakeholderTransaction.findByGlamSrmLastChanged", query = "SELECT g FROM GlamSrmStakeholderTransaction g WHERE g.glamSrmLastChanged = :glamSrmLastChanged")})
public class GlamSrmStakeholderTransaction implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected GlamSrmStakeholderTransactionPK glamSrmStakeholderTransactionPK;
    // The column is stored with date and time precision, and findByGlamSrmLastChanged matches it
    // by exact equality, so a caller must pass the very same instant.
    @Column(name = "glam_srm_last_changed")
    @Temporal(TemporalType.TIMESTAMP)
    private Date glamSrmLastChanged;
    // Insertable and updatable are false because transaction_id is already written from the
    // embedded key. Setting this relation alone does not change the stored id, so the key has to
    // be set to match it.
    @JoinColumn(name = "transaction_id", referencedColumnName = "transaction_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamTransaction glamTransaction;
    // Joins glam_srm_sh_id to the stakeholder's sh_id column, and is read-only for the same reason
    // as the transaction relation above.
    @JoinColumn(name = "glam_srm_sh_id", referencedColumnName = "sh_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSrmStakeholder glamSrmStakeholder;

    public GlamSrmStakeholderTransaction() {
    }

    public GlamSrmStakeholderTransaction(GlamSrmStakeholderTransactionPK glamSrmStakeholderTransactionPK) {
        this.glamSrmStakeholderTransactionPK = glamSrmStakeholderTransactionPK;
    }

    // Builds the embedded key from the two ids, taking the stakeholder id first and then the
    // transaction id.
    public GlamSrmStakeholderTransaction(String glamSrmShId, String transactionId) {
        this.glamSrmStakeholderTransactionPK = new GlamSrmStakeholderTransactionPK(glamSrmShId, transactionId);
    }

    public GlamSrmStakeholderTransactionPK getGlamSrmStakeholderTransactionPK() {
        return glamSrmStakeholderTransactionPK;
    }

    public void setGlamSrmStakeholderTransactionPK(GlamSrmStakeholderTransactionPK glamSrmStakeholderTransactionPK) {
        this.glamSrmStakeholderTransactionPK = glamSrmStakeholderTransactionPK;
    }

    public Date getGlamSrmLastChanged() {
        return glamSrmLastChanged;
    }

    public void setGlamSrmLastChanged(Date glamSrmLastChanged) {
        this.glamSrmLastChanged = glamSrmLastChanged;
    }

    public GlamTransaction getGlamTransaction() {
        return glamTransaction;
    }

    public void setGlamTransaction(GlamTransaction glamTransaction) {
        this.glamTransaction = glamTransaction;
    }

    public GlamSrmStakeholder getGlamSrmStakeholder() {
        return glamSrmStakeholder;
    }

    public void setGlamSrmStakeholder(GlamSrmStakeholder glamSrmStakeholder) {
        this.glamSrmStakeholder = glamSrmStakeholder;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Delegates to the key's hash, or uses 0 when no key is set, which keeps it consistent
        // with equals.
        hash += (glamSrmStakeholderTransactionPK != null ? glamSrmStakeholderTransactionPK.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSrmStakeholderTransaction)) {
            return false;
        }
        GlamSrmStakeholderTransaction other = (GlamSrmStakeholderTransaction) object;
        // Two entities match when their keys are equal or both null. The timestamp and the
        // relations are ignored, so rows with equal keys but different timestamps count as equal.
        if ((this.glamSrmStakeholderTransactionPK == null && other.glamSrmStakeholderTransactionPK != null) || (this.glamSrmStakeholderTransactionPK != null && !this.glamSrmStakeholderTransactionPK.equals(other.glamSrmStakeholderTransactionPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSrmStakeholderTransaction[ glamSrmStakeholderTransactionPK=" + glamSrmStakeholderTransactionPK + " ]";
    }
    
}
