/*
 * Composite primary key embedded by GlamSrmStakeholderTransaction, holding the stakeholder id and
 * transaction id that the entity's two read-only relations also join on. Both columns are
 * non-optional, and equals and hashCode compare both fields so that rows are identified by the
 * pair.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSrmStakeholderTransactionPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "glam_srm_sh_id")
    private String glamSrmShId;
    @Basic(optional = false)
    @Column(name = "transaction_id")
    private String transactionId;

    public GlamSrmStakeholderTransactionPK() {
    }

    /**
     * Order matters: the stakeholder id comes first, then the transaction id. Both are plain
     * strings, so swapping them still compiles but addresses a different row.
     */
    public GlamSrmStakeholderTransactionPK(String glamSrmShId, String transactionId) {
        this.glamSrmShId = glamSrmShId;
        this.transactionId = transactionId;
    }

    public String getGlamSrmShId() {
        return glamSrmShId;
    }

    public void setGlamSrmShId(String glamSrmShId) {
        this.glamSrmShId = glamSrmShId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the sum of both string hashes, with null counting as 0. For example, a key
        // with only transactionId set hashes to that string's hash alone.
        hash += (glamSrmShId != null ? glamSrmShId.hashCode() : 0);
        hash += (transactionId != null ? transactionId.hashCode() : 0);

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSrmStakeholderTransactionPK)) {
            return false;
        }
        GlamSrmStakeholderTransactionPK other = (GlamSrmStakeholderTransactionPK) object;
        // A null field equals only a null field; otherwise String.equals decides, so the
        // comparison is case-sensitive.
        if ((this.glamSrmShId == null && other.glamSrmShId != null) || (this.glamSrmShId != null && !this.glamSrmShId.equals(other.glamSrmShId))) {
            return false;
        }
        if ((this.transactionId == null && other.transactionId != null) || (this.transactionId != null && !this.transactionId.equals(other.transactionId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSrmStakeholderTransactionPK[ glamSrmShId=" + glamSrmShId + ", transactionId=" + transactionId + " ]";
    }
    
}
