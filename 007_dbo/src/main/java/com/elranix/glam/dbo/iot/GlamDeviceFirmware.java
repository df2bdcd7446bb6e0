/*
 * Maps one row of glam_device_firmware: a firmware image stored as a large binary object, with its
 * version, checksum, checksum type and the hardware it belongs to. The gdh_id column is written
 * through deviceHardwareId. The lazy GlamDeviceHardware reference over the same column is
 * read-only and becomes null when no hardware row matches. The deleted and preferred flags start
 * as false, and their accessors turn null into false in both directions.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@SuppressWarnings("unused")
@Entity
@Table(name = "glam_device_firmware")
public class GlamDeviceFirmware implements Serializable {
    private static final long serialVersionUID = 202207140001L;

    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "gdf_id")
    private int firmwareId;

    @Column(name = "gdf_version")
    private String firmwareVersion;

    /**
     * No lazy fetch is declared, so under the JPA default the whole image is read into this array
     * along with the rest of the row.
     */
    @Lob
    @Column(name = "gdf_image")
    private byte[] firmwareImage;

    /**
     * Written on the first insert and ignored on every later update, so it must be set before the
     * first save.
     */
    @Column(name = "gdf_uploaded_on", insertable = true, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date firmwareUploadedOn;

    @Column(name = "gdf_checksum")
    private String firmwareChecksum;

    @Column(name = "gdf_checksum_type")
    private String firmwareChecksumType;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Filled by the database. setLastChangedOn only changes the in-memory copy, which is never
     * written back.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "gdf_is_deleted")
    private Boolean isDeleted = false;

    /**
     * Writable home of the hardware link; the relation below shares this column but is never
     * inserted or updated.
     */
    @Column(name = "gdh_id")
    private Integer deviceHardwareId;

    // Relation-ships
    @JoinColumn(name = "gdh_id", referencedColumnName = "gdh_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceHardware glamDeviceHardware;

    @Column(name = "gdf_preferred")
    private Boolean firmwarePreferred = false;


    //----------------------------------

    public int getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(int firmwareId) {
        this.firmwareId = firmwareId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public byte[] getFirmwareImage() {
        return firmwareImage;
    }

    public void setFirmwareImage(byte[] firmwareImage) {
        this.firmwareImage = firmwareImage;
    }

    public Date getFirmwareUploadedOn() {
        return firmwareUploadedOn;
    }

    public void setFirmwareUploadedOn(Date firmwareUploadedOn) {
        this.firmwareUploadedOn = firmwareUploadedOn;
    }

    public String getFirmwareChecksum() {
        return firmwareChecksum;
    }

    public void setFirmwareChecksum(String firmwareChecksum) {
        this.firmwareChecksum = firmwareChecksum;
    }

    public String getFirmwareChecksumType() {
        return firmwareChecksumType;
    }

    public void setFirmwareChecksumType(String firmwareChecksumType) {
        this.firmwareChecksumType = firmwareChecksumType;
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

    public Integer getDeviceHardwareId() {
        return deviceHardwareId;
    }

    public void setDeviceHardwareId(Integer deviceHardwareId) {
        this.deviceHardwareId = deviceHardwareId;
    }

    public GlamDeviceHardware getGlamDeviceHardware() {
        return glamDeviceHardware;
    }

    public void setGlamDeviceHardware(GlamDeviceHardware glamDeviceHardware) {
        this.glamDeviceHardware = glamDeviceHardware;
    }

    public Boolean getDeleted() {
        // Example: a row with NULL in gdf_is_deleted reads as false, so callers never see null
        // from this getter.
        return isDeleted == null ? false : isDeleted;
    }

    public void setDeleted(Boolean deleted) {
        // Passing null stores false, so this field holds null only after loading a NULL column.
        if (deleted == null) isDeleted = false;
        else this.isDeleted = deleted;
    }

    public Boolean getFirmwarePreferred() {
        // Same null-to-false rule as getDeleted: a NULL gdf_preferred reads as false.
        return firmwarePreferred == null ? false : firmwarePreferred;
    }

    public void setFirmwarePreferred(Boolean firmwarePreferred) {
        // Passing null stores false rather than null.
        if (firmwarePreferred == null) this.firmwarePreferred = false;
        else this.firmwarePreferred = firmwarePreferred;
    }

    //----------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlamDeviceFirmware that = (GlamDeviceFirmware) o;
        // Only the generated id is compared, so all unsaved instances (id 0) are equal to one
        // another.
        return firmwareId == that.firmwareId;
    }

    @Override
    public int hashCode() {
        // The hash changes once the database assigns firmwareId on save.
        return Objects.hash(firmwareId);
    }

}
