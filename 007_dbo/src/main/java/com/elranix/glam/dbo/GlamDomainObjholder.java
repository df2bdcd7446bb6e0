package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Mapping Domain and Objholder.
 */
@Entity
@Table(name = "glam_domain_objholder")
public class GlamDomainObjholder implements Serializable {
    /**
     * Changing this value makes previously serialized instances unreadable on deserialization.
     */
    private static final long serialVersionUID = 20121203L;
    
    /** Embedded id */
    @EmbeddedId
    protected GlamDomainObjholderPK glamDomainObjholderPK;
    
    /** Domain associated with obj holder for mapping */
    @JoinColumn(name = "domain_id", referencedColumnName = "domain_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamDomain glamDomain;
    
    /** Objholder associated with Domain for mapping */
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamObjholder glamObjholder;

    /** Constructor */
    public GlamDomainObjholder() {
    }

    /** Constructor */
    public GlamDomainObjholder(GlamDomainObjholderPK glamDomainObjholderPK) {
        // The key's domain_id and user_id are what get stored; glamDomain and glamObjholder are
        // read-only mirrors.
        this.glamDomainObjholderPK = glamDomainObjholderPK;
    }

    // Setter-getters------------------------------------------------------
    /** 
     * @return the GlamDomainObjholderPK 
     */
    public GlamDomainObjholderPK getGlamDomainObjholderPK() {
        return glamDomainObjholderPK;
    }

    /** 
     * @param glamDomainObjholderPK the objholder pk  to set
     */
    public void setGlamDomainObjholderPK(GlamDomainObjholderPK glamDomainObjholderPK) {
        this.glamDomainObjholderPK = glamDomainObjholderPK;
    }

    /** 
     * @return the glamDomain 
     */
    public GlamDomain getGlamDomain() {
        return glamDomain;
    }

    /** 
     * @param glamDomain the domain to set
     */
    public void setGlamDomain(GlamDomain glamDomain) {
        // Not persisted, because the join column is read-only; change the key to move the row.
        this.glamDomain = glamDomain;
    }

    /** 
     * @return the glamObjholder
     */
    public GlamObjholder getGlamObjholder() {
        return glamObjholder;
    }

    /**
     * @param glamObjholder the objholder to set
     */
    public void setGlamObjholder(GlamObjholder glamObjholder) {
        // Not persisted; the usrId inside the key decides the stored user_id.
        this.glamObjholder = glamObjholder;
    }
}
