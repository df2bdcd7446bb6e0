package com.elranix.glam.dbo;

import com.elranix.glam.api.Firmware;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * JPA entity for a firmware image record, stored in glam_access_object_firmware and tied to an
 * access object type through aoft_id.
 */
@Entity
@Table(name="glam_access_object_firmware")
public class GlamAccessObjectFirmware implements Serializable {

    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Key is assigned by the database identity column, so it is null until the entity has been
     * persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name="firmware_id")
    private Integer firmwareId;
    
    @Column(name="firmware_name")
    private String firmwareName;
    
    /**
     * Primitive column: a database null cannot be held here, and a new instance starts at 0.
     */
    @Column(name="firmware_internal_version")
    private int firmwareInternalVersion;
    
    /**
     * Stored by enum name, so renaming a constant breaks reading rows that use the old name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name="firmware_type")
    private Firmware.eFirmwareType firmwareType;
   
    @Column(name="firmware_md5")
    private String firmwareMD5;
    
    @Column(name="firmware_location")
    private String firmwareLocation;
     
    /**
     * Large object column with the image bytes; the array is shared with callers, not copied.
     */
    @Lob
    @Column(name="firmware_image")
    private byte[] firmwareImage;
    
    @Column(name="firmware_version")
    private String firmwareVersion;
    
    /**
     * Primitive flag, so a new instance is inactive until set.
     */
    @Column(name="firmware_is_active")
    private boolean firmwareIsActive;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="firmware_release")
    private Date firmwareRelease;
    
    @Column(name="firmware_author")
    private String firmwareAuthor;

    @Column(name="system_id")
    private Integer systemId;
    
    /**
     * The same aoft_id column is mapped read-only by accessObjectType, so this id is the field
     * that writes the link; setting accessObjectType alone does not change the stored column.
     */
    @Column(name="aoft_id")
    private Integer firmwareTypeId;
    
    @Column(name="last_changed_by")
    private String lastChangedBy;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="last_changed_on")
    private Date lastChangedOn;
    
    // Internal relationships.
    @JoinColumn(name="aoft_id", referencedColumnName="aoft_id", insertable=false, updatable=false)
    @ManyToOne(optional = false)
    private GlamAccessObjectType accessObjectType; 
    
    
    /**
     * @return the firmwareImage
     */
    public byte[] getFirmwareImage() {
        return firmwareImage;
    }

    /**
     * @param firmwareImage the firmwareImage to set
     */
    public void setFirmwareImage(byte[] firmwareImage) {
        this.firmwareImage = firmwareImage;
    }
  
    /**
     * @return the firmwareIsActive
     */
    public boolean isFirmwareIsActive() {
        return firmwareIsActive;
    }
    
    /**
     * @param firmwareIsActive the firmwareIsActive to set
     */
    public void setFirmwareIsActive(boolean firmwareIsActive) {
        this.firmwareIsActive = firmwareIsActive;
    }

    /**
     * @return the firmwareId
     */
    public Integer getFirmwareId() {
        return firmwareId;
    }
    
    /**
     * @param firmwareId the firmwareId to set
     */
    public void setFirmwareId(Integer firmwareId) {
        this.firmwareId = firmwareId;
    }
    
    /**
     * @return the firmwareInternalVersion
     */
    public int getFirmwareInternalVersion() {
        return firmwareInternalVersion;
    }
    
    /**
     * @param firmwareInternalVersion the firmwareInternalVersion to set
     */
    public void setFirmwareInternalVersion(int firmwareInternalVersion) {
        this.firmwareInternalVersion = firmwareInternalVersion;
    }
    
    /**
     * @return the firmwareLocation
     */
    public String getFirmwareLocation() {
        return firmwareLocation;
    }
    
    /**
     * @param firmwareLocation the firmwareLocation to set
     */
    public void setFirmwareLocation(String firmwareLocation) {
        this.firmwareLocation = firmwareLocation;
    }
   
    /**
     * @return the firmwareMD5
     */
    public String getFirmwareMD5() {
        return firmwareMD5;
    }
    
    /**
     * @param firmwareMD5 the firmwareMD5 to set
     */
    public void setFirmwareMD5(String firmwareMD5) {
        this.firmwareMD5 = firmwareMD5;
    }
    
    /**
     * @return the firmwareName
     */
    public String getFirmwareName() {
        return firmwareName;
    }

    /**
     * @param firmwareName the firmwareName to set
     */
    public void setFirmwareName(String firmwareName) {
        this.firmwareName = firmwareName;
    }
    
    /**
     * @return the firmwareType
     */
    public Firmware.eFirmwareType getFirmwareType() {
        return firmwareType;
    }
    
    /**
     * @param firmwareType the firmwareType to set
     */
    public void setFirmwareType(Firmware.eFirmwareType firmwareType) {
        this.firmwareType = firmwareType;
    }
    
    /**
     * @return the firmwareVersion
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    
    /**
     * @param firmwareVersion the firmwareVersion to set
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    
    /**
     * @return the lastChangedBy
     */
    public String getLastChangedBy() {
        return lastChangedBy;
    }

    /**
     * @param lastChangedBy the lastChangedBy to set
     */
    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * @return the lastChangedOn
     */
    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    /**
     * @param lastChangedOn the lastChangedOn to set
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }
    
    /**
     * @return the systemId
     */
    public Integer getSystemId() {
        return systemId;
    }

    /**
     * @param systemId the systemId to set
     */
    public void setSystemId(Integer systemId) {
        this.systemId = systemId;
    }

    
    /**
     * @return the firmwareRelease
     */
    public Date getFirmwareRelease() {
        return this.firmwareRelease;
    }

    /**
     * @param firmwareRelease the firmwareRelease to set
     */
    public void setFirmwareRelease(Date firmwareRelease) {
        this.firmwareRelease = firmwareRelease;
    }
    
    /**
     * @return the firmwareAuthor
     */
    public String getFirmwareAuthor() {
        return this.firmwareAuthor;
    }

    /**
     * @param firmwareAuthor the firmwareAuthor to set
     */
    public void setFirmwareAuthor(String firmwareAuthor) {
        this.firmwareAuthor = firmwareAuthor;
    }

    /**
     * @return the firmwareTypeId
     */
    public Integer getFirmwareTypeId() {
        return firmwareTypeId;
    }

    /**
     * @param firmwareTypeId the firmwareTypeId to set
     */
    public void setFirmwareTypeId(Integer firmwareTypeId) {
        this.firmwareTypeId = firmwareTypeId;
    }
    
    /**
     * @return the accessObjectType
     */
    public GlamAccessObjectType getAccessObjectType() {
        // Declared non-optional and not lazy in its annotation, so the type row is expected to
        // exist and is loaded along with the firmware.
        return accessObjectType;
    }

    /**
     * @param accessObjectType the accessObjectType to set
     */
    public void setAccessObjectType(GlamAccessObjectType accessObjectType) {
        this.accessObjectType = accessObjectType;
    }


    /**
     * @return Reference to API object.
     */
    @Transient
    public Firmware toMinimalApi() {
        
        // Builds the API view; the image bytes, checksum, location, author and audit fields are
        // not copied.
        Firmware api = new Firmware();
        api.setFirmwareId( this.getFirmwareId() );
        api.setFirmwareName( this.getFirmwareName() );
        // Guard covers an entity built in memory without its type set; type and pcb then stay
        // unset on the API object.
        if ( this.getAccessObjectType() != null ) {
            api.setType( this.getAccessObjectType().getFamily() );
            api.setPcb( this.getAccessObjectType().getPcb() );
        }
        api.setFirmwareIsActive( this.isFirmwareIsActive() );
        api.setFirmwareVersion( this.getFirmwareVersion() );
        // A null release date leaves release unset rather than failing on getTime.
        if ( this.getFirmwareRelease() != null ) {
            // release as seconds since the epoch
            api.setRelease( (int)(this.getFirmwareRelease().getTime()/1000L) );
        }
        return api;
    }

    /**
     * @return Reference to API object.
     */
    @Transient
    public Firmware toApi() {
        // Delegates entirely, so both methods produce the same fields.
        return this.toMinimalApi();
    }

}
