/*
 * Maps one row of glam_site_inspection_log to a JPA entity that callers fill through setters and
 * then persist. The database assigns the id and the last-change time. The creator is written as a
 * plain id in createdBy and read back as a KrfUser through createdUser, which maps the same
 * column. Outcome and reason are stored as enum constant names, not ordinals.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.sog.logic.api.SiteInspection;

import java.io.Serializable;
import java.util.Date;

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
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * One inspection of a site: its outcome and reason, and who made it. The keys to dock and the
 * open locks found are kept in the dock-required and unsafe-lock rows of the log.
 */
@Entity
@Table(name = "glam_site_inspection_log")
public class GlamSiteInspectionLog implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null on a new instance; with IDENTITY the database produces the key when the row is
     * inserted, and it is filled in then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "gsil_id")
    private Integer id;
    @Column(name = "site_point_id")
    private String sitePointId;
    /**
     * Stored as the constant's name, so renaming a constant in SiteInspection.eOutcome makes
     * existing rows fail to load, while reordering constants has no effect; the same holds for
     * reason below.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "gsil_outcome")
    private SiteInspection.eOutcome outcome;
    @Enumerated(EnumType.STRING)
    @Column(name = "gsil_reason")
    private SiteInspection.eReason reason;
    @Column(name = "gsil_comment")
    private String comment;
    /**
     * Written on insert from whatever the caller set, since nothing in this class fills it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_on")
    private Date createdOn;
    /**
     * The writable mapping of created_by. createdUser maps the same column read-only, so a change
     * of creator has to go through this field.
     */
    @Column(name = "created_by")
    private String createdBy;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * JPA never writes this column and there is no setter, so the database supplies the value; a
     * freshly persisted instance holds null here until it is reloaded or refreshed.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;
    /**
     * With NotFound IGNORE, a created_by value that matches no usr_id gives null here instead of a
     * load error. The LAZY fetch means the user is not read together with the log row.
     */
    @JoinColumn(name = "created_by", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    private KrfUser createdUser;

    /**
     * JPA needs this no-argument constructor to create instances when it loads rows.
     */
    public GlamSiteInspectionLog() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public SiteInspection.eOutcome getOutcome() {
        return outcome;
    }

    public void setOutcome(SiteInspection.eOutcome outcome) {
        this.outcome = outcome;
    }

    public SiteInspection.eReason getReason() {
        return reason;
    }

    public void setReason(SiteInspection.eReason reason) {
        this.reason = reason;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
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

    public KrfUser getCreatedUser() {
        return createdUser;
    }
}
