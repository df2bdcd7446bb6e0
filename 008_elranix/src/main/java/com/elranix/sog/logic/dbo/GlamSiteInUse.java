/*
 * JPA entity for the glam_site_in_use table, identified by the embedded composite key
 * GlamSiteInUsePK. Each row records start and expiry timestamps and an unsafe flag. It links
 * read-only to the GlamSite, the KrfUser keyholder and the GlamAccessObjectKey through the
 * site_point_id, user_id and ao_id columns. Because those links are neither insertable nor
 * updatable, their setters change only the in-memory objects, never the stored columns.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.krest.manager.dbo.KrfUser;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_site_in_use")
public class GlamSiteInUse implements Serializable{
    /**
     * Package-private, unlike the other fields, so classes in the same package can read and assign
     * the key directly.
     */
    @EmbeddedId
    GlamSiteInUsePK glamSiteInUsePK;
    
    @Column(name = "started_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date startedOn;
 
    
    
    @Column(name = "expire_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireOn;
 
    
    @Column(name = "flagged_unsafe")
    private Boolean flaggedUnsafe;
    
    /**
     * Despite optional = false, NotFoundAction.IGNORE makes Hibernate leave this null, instead of
     * failing, when no glam_site row matches. Callers must null-check it. This link uses the
     * default eager fetch for many-to-one.
     */
    @JoinColumn(name = "site_point_id", referencedColumnName = "site_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)    
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamSite glamSite;
    
    /**
     * Fetched lazily, so reading it outside an open persistence session may fail. A missing user
     * row leaves it null.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch= FetchType.LAZY)    
    @NotFound(action = NotFoundAction.IGNORE)
    private KrfUser keyholder;
    
    /**
     * Same handling as keyholder: lazy, read-only, and null when no access object row matches
     * ao_id.
     */
    @JoinColumn(name = "ao_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch= FetchType.LAZY)    
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessObjectKey key;     
    
    /**
     * Sets only the key. The timestamps, flag and links stay null until set or loaded.
     */
    public GlamSiteInUse(GlamSiteInUsePK glamSiteInUsePK){
        this.glamSiteInUsePK = glamSiteInUsePK;
    }
    
    public GlamSiteInUse() {
    }

    public GlamSiteInUsePK getGlamSiteInUsePK() {
        return glamSiteInUsePK;
    }

    public void setGlamSiteInUsePK(GlamSiteInUsePK glamSiteInUsePK) {
        this.glamSiteInUsePK = glamSiteInUsePK;
    }

    public GlamSite getGlamSite() {
        return glamSite;
    }

    public void setGlamSite(GlamSite glamSite) {
        this.glamSite = glamSite;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(Date startedOn) {
        this.startedOn = startedOn;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

    public Boolean getFlaggedUnsafe() {
        return flaggedUnsafe;
    }

    public void setFlaggedUnsafe(Boolean flaggedUnsafe) {
        this.flaggedUnsafe = flaggedUnsafe;
    } 

    public KrfUser getKeyholder() {
        return keyholder;
    }

    public void setKeyholder(KrfUser keyholder) {
        this.keyholder = keyholder;
    }

    public GlamAccessObjectKey getKey() {
        return key;
    }

    public void setKey(GlamAccessObjectKey key) {
        this.key = key;
    }
    
}
