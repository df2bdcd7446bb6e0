/*
 * Maps one row of glam_sites_history, which stores copies of a site's plain columns. Unlike
 * GlamSite it has no joins, no editor columns, no equals or hashCode and no key field here. Its
 * identifier therefore comes from GlamHistoryBase.
 */
package com.elranix.glam.dbo;

import com.vividsolutions.jts.geom.Point;
import org.hibernate.annotations.Type;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * History row of a site (GlamSite); the shared history columns come from GlamHistoryBase.
 */
@Entity
@Table(name = "glam_sites_history")
@XmlRootElement
public class GlamSiteHistory extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * siteId is only a value here, not the key, so one site can have many history rows.
     */
    @Column(name = "site_id")
    private String siteId;
    @Column(name = "site_name")
    private String siteName;
    @Column(name = "site_description")
    private String siteDescription;
    @Column(name = "site_code")
    private String siteCode;
    @Column(name = "site_address")
    private String siteAddress;
    /**
     * Uses the same spatial mapping as GlamSite.siteCoordinates, so a Point can be copied across
     * unchanged.
     */
    @Column(name = "site_coordinates")
    @Lob
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point siteCoordinates;
    /**
     * No default here, unlike GlamSite where it starts as false, so a history row built without
     * setting it stores null.
     */
    @Column(name = "site_deleted")
    private Boolean siteDeleted;

    public GlamSiteHistory() {
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteDescription() {
        return siteDescription;
    }

    public void setSiteDescription(String siteDescription) {
        this.siteDescription = siteDescription;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public String getSiteAddress() {
        return siteAddress;
    }

    public void setSiteAddress(String siteAddress) {
        this.siteAddress = siteAddress;
    }

    public Point getSiteCoordinates() {
        return siteCoordinates;
    }

    public void setSiteCoordinates(Point siteCoordinates) {
        this.siteCoordinates = siteCoordinates;
    }

    public Boolean getSiteDeleted() {
        return siteDeleted;
    }

    public void setSiteDeleted(Boolean siteDeleted) {
        this.siteDeleted = siteDeleted;
    }

}
