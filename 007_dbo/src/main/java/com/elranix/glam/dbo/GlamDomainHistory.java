/*
 * Maps glam_domain_history, one snapshot of a domain per recorded change. The history id, action
 * and change stamp come from GlamHistoryBase. The class copies the domain's values into its own
 * columns: the region as a binary blob, the lockdown flag, the delete flag, the parent domain, a
 * point id and a version number.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * History row of a domain (GlamDomain); the shared history columns come from GlamHistoryBase.
 */
@Entity
@Table(name = "glam_domain_history")
@XmlRootElement
public class GlamDomainHistory extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "domain_id")
    private Integer domainId;
    @Column(name = "domain_name")
    private String domainName;
    @Column(name = "domain_region")
    @Lob
    private byte[] domainRegion;
    /**
     * Primitive boolean, so a new object reads false until set.
     */
    @Column(name = "in_lockdown")
    private boolean inLockdown;
    /**
     * Boxed Boolean, so unlike inLockdown it can be null when the flag was not recorded.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "parent_domain_id")
    private Integer parentDomainId;
    @Column(name = "point_id")
    private String pointId;
    @Column(name = "version")
    private Integer version;

    public GlamDomainHistory() {
    }

    public Integer getDomainId() {
        return domainId;
    }

    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public byte[] getDomainRegion() {
        return domainRegion;
    }

    public void setDomainRegion(byte[] domainRegion) {
        this.domainRegion = domainRegion;
    }

    public boolean isInLockdown() {
        return inLockdown;
    }

    public void setInLockdown(boolean inLockdown) {
        this.inLockdown = inLockdown;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getParentDomainId() {
        return parentDomainId;
    }

    public void setParentDomainId(Integer parentDomainId) {
        this.parentDomainId = parentDomainId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

}
