/*
 * Maps one row of glam_device_type_map_link, which pairs a device id with a GlamDeviceTypeMap. The
 * row's identity is the composite key in glamDeviceTypeMapLinkPK. The target map is loaded
 * read-only from that key's device_type_map_id column. The class does not implement Serializable
 * and does not override equals or hashCode.
 */
package com.elranix.glam.dbo.iot;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_device_type_map_link")
public class GlamDeviceTypeMapLink {

    /**
     * Both key columns are assigned by the caller and nothing is generated, so the key must be
     * fully set before persisting.
     */
    @EmbeddedId
    protected GlamDeviceTypeMapLinkPK glamDeviceTypeMapLinkPK;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /**
     * This is a read-only view of the key's device_type_map_id. To point the link at another map,
     * change the key rather than this field. The association is non-optional and uses the default
     * eager fetch.
     */
    @JoinColumn(name = "device_type_map_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamDeviceTypeMap glamDeviceTypeMap;

    public GlamDeviceTypeMapLink() {
    }

    public GlamDeviceTypeMapLink(GlamDeviceTypeMapLinkPK glamDeviceTypeMapLinkPK) {
        this.glamDeviceTypeMapLinkPK = glamDeviceTypeMapLinkPK;
    }

    public GlamDeviceTypeMapLinkPK getGlamDeviceTypeMapLinkPK() {
        return glamDeviceTypeMapLinkPK;
    }

    public void setGlamDeviceTypeMapLinkPK(GlamDeviceTypeMapLinkPK glamDeviceTypeMapLinkPK) {
        this.glamDeviceTypeMapLinkPK = glamDeviceTypeMapLinkPK;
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

    /**
     * The value is not stored, because the column is neither insertable nor updatable.
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public GlamDeviceTypeMap getGlamDeviceTypeMap() {
        return glamDeviceTypeMap;
    }

    public void setGlamDeviceTypeMap(GlamDeviceTypeMap glamDeviceTypeMap) {
        this.glamDeviceTypeMap = glamDeviceTypeMap;
    }
}
