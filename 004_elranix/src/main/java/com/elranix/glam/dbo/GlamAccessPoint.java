/*
 * Maps an access point to the glam_access_point table with JOINED inheritance, so each entity
 * subclass keeps its own table linked to this one by primary key. The id, serial number, status
 * and audit fields live in GlamAccessPointBase and are set through its setters. This class adds
 * the inverse side of a one-to-one link to a site asset. The named queries each match one of those
 * base fields by equality; findAll returns every row.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Access point entity, mapped to the glam_access_point table
 */
@Entity
@Table(name = "glam_access_point")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
    // The property names in these query strings must match the field names of GlamAccessPointBase,
    // so renaming a base field means editing the matching query here.
    @NamedQuery(name = "GlamAccessPoint.findAll", query = "SELECT g FROM GlamAccessPoint g")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointId", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointId = :accessPointId")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointSerialNo", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointSerialNo = :accessPointSerialNo")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointStatus", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointStatus = :accessPointStatus")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointComStatus", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointComStatus = :accessPointComStatus")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointDescription", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointDescription = :accessPointDescription")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointComment", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointComment = :accessPointComment")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointSafeStatus", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointSafeStatus = :accessPointSafeStatus")
    , @NamedQuery(name = "GlamAccessPoint.findByAccessPointLastStatusChange", query = "SELECT g FROM GlamAccessPoint g WHERE g.accessPointLastStatusChange = :accessPointLastStatusChange")
    , @NamedQuery(name = "GlamAccessPoint.findByIsDeleted", query = "SELECT g FROM GlamAccessPoint g WHERE g.isDeleted = :isDeleted")
    , @NamedQuery(name = "GlamAccessPoint.findByVersion", query = "SELECT g FROM GlamAccessPoint g WHERE g.version = :version")
    , @NamedQuery(name = "GlamAccessPoint.findByLastChangedOn", query = "SELECT g FROM GlamAccessPoint g WHERE g.lastChangedOn = :lastChangedOn")
    , @NamedQuery(name = "GlamAccessPoint.findByLastChangedBy", query = "SELECT g FROM GlamAccessPoint g WHERE g.lastChangedBy = :lastChangedBy")
})
public class GlamAccessPoint extends GlamAccessPointBase implements Serializable, IPrimaryKey {
    
    // mappedBy makes the glamAccessPoint field of GlamSiteApAsset the owning side, which holds the
    // foreign key. Setting only this field does not change the stored link, so both sides must be
    // set together. OneToOne fetches eagerly by default, so loading an access point also loads its
    // site asset. The field is null when no asset references this access point.
    @OneToOne(mappedBy = "glamAccessPoint")
    private GlamSiteApAsset siteApAsset;
    
    // The persistence provider needs this no-argument constructor to create the instance before it
    // fills the fields.
    public GlamAccessPoint() {
    }

    public GlamAccessPoint(String accessPointId) {
        // Sets only the id through the base class setter; every other field keeps its default
        // until set or loaded.
        this.setAccessPointId(accessPointId);
    }

    public GlamAccessPoint(
            String accessPointId,
            int accessPointSerialNo) {
        this.setAccessPointId(accessPointId);
        // The serial number is passed as an int, so this constructor cannot leave it null.
        this.setAccessPointSerialNo(accessPointSerialNo);
    }

    public GlamSiteApAsset getSiteApAsset() {
        return this.siteApAsset;
    }

    // Changes only this in-memory reference; the stored link follows the asset's own field.
    public void setSiteApAsset(GlamSiteApAsset siteApAsset) {
        this.siteApAsset = siteApAsset;
    }
}
