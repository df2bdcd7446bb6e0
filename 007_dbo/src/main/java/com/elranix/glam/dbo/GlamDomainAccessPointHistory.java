package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Glam Domain Access point History Entity.
 * 
 */
@Entity
@Table(name = "glam_domain_access_point_history")
public class GlamDomainAccessPointHistory extends GlamHistoryBase implements Serializable {
    /** Domain id */
    @Basic(optional = false)
    @Column(name = "domain_id")
    private Integer domainId;
    
    /** Access point id */
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    // Getters-setters------------------------------------------------------
    /**
     * @return the domainId
     */
    public Integer getDomainId() {
        // A plain column with no relation to glam_domain, so history rows can keep ids whose
        // domain has since been removed.
        return domainId;
    }

    /**
     * @param domainId the domainId to set
     */
    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    /**
     * @return the accessPointId
     */
    public String getAccessPointId() {
        // A plain required column, copied by value rather than linked to the access point entity.
        return accessPointId;
    }

    /**
     * @param accessPointId the accessPointId to set
     */
    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }
}
