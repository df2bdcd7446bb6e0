/*
 * Composite primary key embedded in GlamDynSchedObjHolder: a schedule id plus a user id, both
 * mapped as non-optional columns. equals and hashCode compare both strings. Because of that, the
 * persistence context and hash-based collections treat two key objects holding the same pair as
 * the same row.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamDynSchedObjHolderPK implements Serializable 
{
	private static final long serialVersionUID = 20131030L;
	
    @Basic(optional = false)
    @Column(name = "dyn_schedule_id")
    private String dynSchedId;
    
    @Basic(optional = false)
    @Column(name = "user_id")
    private String userId;    
    
    /**
     * JPA instantiates the embeddable through this no-argument constructor and then fills the
     * fields.
     */
    public GlamDynSchedObjHolderPK() {
    }

    public GlamDynSchedObjHolderPK(String dynSchedId, String userId) 
    {
        this.dynSchedId = dynSchedId;
        this.userId = userId;
    }

	public String getDynSchedId() {
		return dynSchedId;
	}

	public void setDynSchedId(String dynSchedId) {
		this.dynSchedId = dynSchedId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
    /**
     * Null-safe comparison of each field in turn. Two null schedule ids match, while a null and a
     * non-null id do not; any non-key object returns false.
     */
    @Override
    public boolean equals(Object object) 
    {
        if (!(object instanceof GlamDynSchedObjHolderPK)) {
            return false;
        }
        GlamDynSchedObjHolderPK other = (GlamDynSchedObjHolderPK) object;
        if ((this.dynSchedId == null && other.dynSchedId != null) || (this.dynSchedId != null && !this.dynSchedId.equals(other.dynSchedId))) {
            return false;
        }
        if ((this.userId == null && other.userId != null) || (this.userId != null && !this.userId.equals(other.userId))) {
            return false;
        }
        return true;
    }

    /**
     * Sums the two string hashes, using 0 for null. Swapped pairs such as ("a","b") and ("b","a")
     * get the same hash, but equals still tells them apart.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (dynSchedId != null ? dynSchedId.hashCode() : 0);
        hash += (userId != null ? userId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamDynSchedObjHolderPK[ dynSchedId=" + dynSchedId + ", userId=" + userId + " ]";
    }
}
