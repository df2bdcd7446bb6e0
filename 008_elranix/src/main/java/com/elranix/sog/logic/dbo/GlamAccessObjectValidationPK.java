/*
 * Embeddable composite identifier that pairs an access object id with a user id and compares them
 * by value.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of an access object validation: the access object id and the user id.
 */
@Embeddable
public class GlamAccessObjectValidationPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Basic(optional = false)
    @Column(name = "user_id")
    private String userId;

    public GlamAccessObjectValidationPK(String accessObjectId, String userId) {
        this.accessObjectId = accessObjectId;
        this.userId = userId;
    }

    public GlamAccessObjectValidationPK() {
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamAccessObjectValidationPK that = (GlamAccessObjectValidationPK) o;
        // Compares both parts; both fields of this instance must be non-null.
        return accessObjectId.equals(that.accessObjectId) && userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        // Equal pairs hash alike, as the persistence context needs for lookups by id; for ids "a"
        // and "b" the hash is 31 * (31 + 97) + 98 = 4066.
        return Objects.hash(accessObjectId, userId);
    }
}
