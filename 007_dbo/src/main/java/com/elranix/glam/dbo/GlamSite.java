/*
 * Maps one row of glam_sites and gives it identity by siteId, which is also the id set through the
 * IPrimaryKey setId method. The editor is stored as a user id in last_changed_by and read back as
 * a user entity through a read-only join on that column. The change time is only read from the
 * database. The site's access points are reached through a collection owned by
 * GlamSiteAccessPoint.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A site grouping locks (glam_site_access_point) and assets (glam_site_asset), with a name, code,
 * address and map position. Its table is glam_sites: glam_site belongs to the secure-logic site,
 * com.elranix.sog.logic.dbo.GlamSite, which is keyed by its site point instead. For the same
 * reason its entity name is GlamSites (GlamSite is the one its queries name).
 */
@Entity(name = "GlamSites")
@Table(name = "glam_sites")
@XmlRootElement
public class GlamSite implements Serializable, IPrimaryKey {
    private static final long serialVersionUID = 1L;

    /**
     * Not generated: it must be set through setSiteId or setId before persisting, and equals and
     * hashCode depend on it.
     */
    @Id
    @Basic(optional = false)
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
     * Held as a JTS Point and stored through the hibernate-spatial geometry user type named here.
     */
    @Column(name = "site_coordinates")
    @Lob
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point siteCoordinates;
    /**
     * Starts as false for sites built in Java, so a new site is saved as not deleted unless set
     * otherwise.
     */
    @Column(name = "site_deleted")
    private Boolean siteDeleted = false;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    /**
     * Read-only user joined on last_changed_by, the column the lastChangedBy field writes. With
     * NotFoundAction.IGNORE, a user id matching no user loads as null rather than failing, and
     * setLastUser has no effect on the database.
     */
    @JoinColumn(name = "last_changed_by", referencedColumnName = "user_id", insertable = false, updatable = false, nullable = true)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamSystemuser lastUser;
    @OneToMany(mappedBy = "site")
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Collection<GlamSiteAccessPoint> siteAccessPoints;

    public GlamSite() {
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

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public GlamSystemuser getLastUser() {
        return lastUser;
    }

    public void setLastUser(GlamSystemuser lastUser) {
        this.lastUser = lastUser;
    }

    public Collection<GlamSiteAccessPoint> getSiteAccessPoints() {
        return siteAccessPoints;
    }

    public void setSiteAccessPoints(Collection<GlamSiteAccessPoint> siteAccessPoints) {
        this.siteAccessPoints = siteAccessPoints;
    }

    /**
     * Same effect as setSiteId: the API site id is the row id.
     */
    @Override
    public void setId(String id) {
        this.siteId = id;
    }

    @Override
    public int hashCode() {
        // Uses only siteId, as equals does, and a site with no id hashes to 0. Changing siteId
        // after the site is put in a hash-based set or map makes it unreachable there.
        return siteId != null ? siteId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also rejects null, and lets subclasses of GlamSite compare by
        // siteId.
        if (!(object instanceof GlamSite)) {
            return false;
        }
        GlamSite other = (GlamSite) object;
        // Two sites without an id compare equal, so unsaved sites with null siteId collapse into
        // one entry of a set.
        return siteId == null ? other.siteId == null : siteId.equals(other.siteId);
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSite[ siteId=" + siteId + " ]";
    }

}
