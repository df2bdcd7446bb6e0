/*
 * Maps rows of glam_site_access_point_history, adding two required string columns, site id and
 * access point id, to whatever GlamHistoryBase maps. The ids are plain strings with no relations,
 * so loading a history row does not load the site or access point.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_site_access_point_history")
@XmlRootElement
public class GlamSiteAccessPointHistory extends GlamHistoryBase implements Serializable {

    private static final long serialVersionUID = 1L;
    @Basic(optional = false)
    @Column(name = "site_id")
    private String siteId;
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;


    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

}
