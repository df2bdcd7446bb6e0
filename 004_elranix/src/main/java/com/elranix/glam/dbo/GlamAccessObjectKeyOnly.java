/*
 * Maps only the id and transaction download status columns of glam_access_object_key, so reading
 * or writing that status through this class touches no other column of the row. Equality and
 * hashing depend only on accessObjectId.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.Key;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Dummy class to only fetch the transaction status of a key
 */
@Entity
@Table(name = "glam_access_object_key")
public class GlamAccessObjectKeyOnly implements Serializable {
    
    @Id
    @Basic(optional = false)
    @Column(name = "access_object_id")
    protected String accessObjectId;
    
    /**
     * Uses the same column and by-name enum storage as the full key entity, so values written
     * through either class can be read by the other.
     */
    @Column(name = "key_transaction_download_status")
    @Enumerated(EnumType.STRING)
    private Key.eKeyDownloadState keyTransactionDownloadStatus;

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public Key.eKeyDownloadState getKeyTransactionDownloadStatus() {
        return keyTransactionDownloadStatus;
    }

    public void setKeyTransactionDownloadStatus(Key.eKeyDownloadState keyTransactionDownloadStatus) {
        this.keyTransactionDownloadStatus = keyTransactionDownloadStatus;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Worked value: a null id gives 97 * 7 + 0 = 679. A non-null id adds its String hash to
        // 679, with int overflow wrapping.
        hash = 97 * hash + (this.accessObjectId != null ? this.accessObjectId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class, unlike the instanceof checks in the other key entities.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamAccessObjectKeyOnly other = (GlamAccessObjectKeyOnly) obj;
        if ((this.accessObjectId == null) ? (other.accessObjectId != null) : !this.accessObjectId.equals(other.accessObjectId)) {
            return false;
        }
        return true;
    }
    
    
}
