package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Glam Domain Objholder History Entity.
 * 
 */
@Entity
@Table(name = "glam_domain_objholder_history")
public class GlamDomainObjholderHistory extends GlamHistoryBase implements Serializable {
    /** Domain id */
    @Basic(optional = false)
    @Column(name = "domain_id")
    private Integer domainId;

    /** User id */
    @Basic(optional = false)
    @Column(name = "user_id")
    private String usrId;

    // Getters-setters------------------------------------------------------
    /**
     * @return the domainId
     */
    public Integer getDomainId() {
        // A plain required column, not linked to the domain entity, so the id survives removal of
        // the domain.
        return domainId;
    }

    /**
     * @param domainId the domainId to set
     */
    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    /**
     * @return the usrId
     */
    public String getUsrId() {
        // Maps to the user_id column even though the field is named usrId.
        return usrId;
    }

    /**
     * @param usrId the usrId to set
     */
    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }
}
