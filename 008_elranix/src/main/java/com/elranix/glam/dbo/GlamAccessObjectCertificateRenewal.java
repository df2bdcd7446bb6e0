/*
 * Maps one row of glam_access_object_certificate_renewal as a JPA entity for an access object's
 * certificate renewal. Each renewal holds its type, state and source as enum names, a binary
 * image, a checksum and several timestamps. A renewal can point to a parent renewal through
 * csr_parent_id, and lazily exposes the OTA update certificates joined on its id. The plain
 * parentId field is the writable side of the parent link, while the parent object itself is mapped
 * read-only. Both API conversions yield an object carrying only the id.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.CertificateRenewal;
import com.elranix.glam.api.ICertificateShared;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * The mapping annotations sit on fields rather than getters, so the persistence provider reads and
 * writes the fields directly and the accessors carry no mapping.
 */
@Entity
@Table(name="glam_access_object_certificate_renewal")
public class GlamAccessObjectCertificateRenewal implements Serializable {
    
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this key on insert, so id stays null on a new instance until it has
     * been persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name="aocr_id") // when dbo field and db table column don't match
    private Integer id;
    
    @Column(name="access_object_id")
    private String accessObjectId;
    
    /**
     * Stored as the constant's name, so reordering eType constants is harmless, but renaming or
     * removing one stops existing rows from mapping back to a constant.
     */
    @Column(name="aocr_type")
    @Enumerated(EnumType.STRING)
    private ICertificateShared.eType type;

    /**
     * Stored by name like type, so the same rule on renaming eState constants holds.
     */
    @Column(name="aocr_state")
    @Enumerated(EnumType.STRING)
    private ICertificateShared.eState state;

    /**
     * Stored by name like type, so eSource constants must keep their names too.
     */
    @Column(name="aocr_source")
    @Enumerated(EnumType.STRING)
    private ICertificateShared.eSource source;
    
    /**
     * Large object column; setData and getData keep and hand out the same array reference, so
     * changing the array outside also changes the entity.
     */
    @Lob
    @Column(name="aocr_image")
    private byte[] data;
    
    /**
     * Written exactly as set on insert and update, so a null here is stored as null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="created_on")
    private Date createdOn;

    /**
     * Left out of insert and update statements, so setLastChangedOn only changes the in-memory
     * value; the stored value is seen only after the row is read again.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="last_changed_on", insertable = false, updatable = false)
    private Date lastChangedOn;
    
    @Column(name="last_changed_by")
    private String lastChangedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="completed_on")
    private Date completedOn;
      
    /**
     * Writable owner of csr_parent_id; the parent association maps the same column read-only, so
     * changing the stored parent means setting this id.
     */
    @Column(name="csr_parent_id")
    private Integer parentId;
    
    @Column(name="aocr_checksum")
    private String checkSum;
    
    // Internal relationships.
    @JoinColumn(name="csr_parent_id", referencedColumnName="aocr_id",insertable=false, updatable=false)
    @ManyToOne(fetch=FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessObjectCertificateRenewal glamAccessObjectCertificateRenewalParent;
    
    /**
     * Lazily loaded list of OTA update certificates joined on a column named aocr_id, matched to
     * this renewal's id; loading it needs an open persistence context.
     */
    @JoinColumn(name="aocr_id", referencedColumnName="aocr_id",insertable=false, updatable=false)
    @OneToMany(fetch=FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected List<GlamAccessObjectOtaUpdateCertificate> glamAccessObjectOtaUpdateCertificateList;

    /**
     * Getter field.
     */
    public Integer getId() { return id; }

    /**
     * Setter field.
     */
    public void setId( Integer id ) { this.id = id; }

    /**
     * Getter field.
     */
    public String getAccessObjectId() { return accessObjectId; }

    /**
     * Setter field.
     */
    public void setAccessObjectId( String value ) { this.accessObjectId = value; }

    /**
     * Getter field.
     */
    public ICertificateShared.eType getType() { return type; }

    /**
     * Setter field.
     */
    public void setType( ICertificateShared.eType value ) { this.type = value; }

    /**
     * Getter field.
     */
    public ICertificateShared.eState getState() { return state; }

    /**
     * Setter field.
     */
    public void setState( ICertificateShared.eState value ) { this.state = value; }
    
    /**
     * Getter field.
     */
    public ICertificateShared.eSource getSource() { return source; }

    /**
     * Setter field.
     */
    public void setSource( ICertificateShared.eSource value ) { this.source = value; }
    
    /**
     * Getter field.
     */
    public byte[] getData() { return data; }

    /**
     * Setter field.
     */
    public void setData( byte[] value ) { this.data = value; }  
    
    /**
     * Getter field.
     */
    public Date getCreatedOn() { return createdOn; }

    /**
     * Setter field.
     */
    public void setCreatedOn( Date createdOn ) { this.createdOn = createdOn; }

    /**
     * Getter field.
     */
    public Date getLastChangedOn() { return lastChangedOn; }

    /**
     * Setter field.
     */
    public void setLastChangedOn( Date lastChangedOn ) { this.lastChangedOn = lastChangedOn; }

    /**
     * Getter field.
     */
    public String getLastChangedBy() { return lastChangedBy; }
    
    /**
     * Setter field.
     */
    public void setLastChangedBy( String lastChangedBy ) { this.lastChangedBy = lastChangedBy; }
    
    /**
     * Getter field.
     */
    public Date getCompletedOn() { return completedOn; }
    
    /**
     * Setter field.
     */
    public void setCompletedOn( Date completedOn ) { this.completedOn = completedOn; }
    
    /**
     * Getter field.
     */
    public Integer getParentId() { return parentId; }

    /**
     * Setter field.
     */
    public void setParentId( Integer parentId ) { this.parentId = parentId; }
    
    /**
     * Setter field.
     */
    public void setCheckSum( String value ) { this.checkSum = value; }
    
    /**
     * Getter field.
     */
    public String getCheckSum() { return this.checkSum; }

    /**
     * Getter field.
     */
    public GlamAccessObjectCertificateRenewal getGlamAccessObjectCertificateRenewalParent() {
        // Lazily fetched; with NotFound IGNORE this is null both when csr_parent_id is null and
        // when it names a row that does not exist.
        return this.glamAccessObjectCertificateRenewalParent;
    }
    
    /**
     * Setter field.
     */
    public void setGlamAccessObjectCertificateRenewalParent( GlamAccessObjectCertificateRenewal parent ) {
        // Only the in-memory reference changes; csr_parent_id is not written from here, and
        // parentId keeps its old value.
        this.glamAccessObjectCertificateRenewalParent = parent;
     }

    /**
     * Getter field.
     */
    public List<GlamAccessObjectOtaUpdateCertificate> getGlamAccessObjectOtaUpdateCertificateList() {
        return this.glamAccessObjectOtaUpdateCertificateList;
    }

    
    /**
     * Setter field.
     */    
    public void setGlamAccessObjectOtaUpdateCertificateList( List<GlamAccessObjectOtaUpdateCertificate> list ) {
        // Replacing the list writes nothing to the join column, which is neither insertable nor
        // updatable.
        this.glamAccessObjectOtaUpdateCertificateList = list;
    }

    
    /**
     * Lightweight transformation onto API object.
     * @return Reference to API object.
     */
    @Transient
    public CertificateRenewal toMinimalApi() {
        // Only the id is copied, so an entity that has not been persisted yet gives an API object
        // with a null id.
        CertificateRenewal api = new CertificateRenewal();
        api.setId( this.getId() );
        return api;
    }
    
    
    /**
     * Transforms itself onto related API object.
     * @return Reference to API object.
     */
    @Transient
    public CertificateRenewal toApi() {
        // Gives the same result as toMinimalApi, since it adds no further fields.
        return this.toMinimalApi();
    }

}
