/*
 * Stores the outcome of a row that produced a site transaction, sharing its bsurr_id key with
 * GlamBulkScheduleUploadRowResult, and keeps the raw ids of the transaction, user, access point
 * and asset. Read-only joins on those ids load minimal views of the related records. toApi copies
 * the ids and adds asset, site and keyholder details when those lookups found something.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.dbo.min.GlamAccessPointMinimal;
import com.elranix.krest.manager.dbo.KrfUserMinimal;
import com.elranix.sog.logic.api.SchemaAssetMinimal;
import com.elranix.sog.logic.api.SiteMinimal;
import com.elranix.sog.logic.batch.BulkScheduleRowSuccess;
import com.elranix.sog.logic.dbo.GlamSchemaAssetMinimal;
import com.elranix.sog.logic.dbo.GlamSiteTransactionMinimal;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_bulk_schedule_upload_row_success")
public class GlamBulkScheduleUploadRowSuccess implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not generated: create copies in the row result's id, so there is at most one success per row
     * result.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "bsurr_id")
    private Integer id;

    /**
     * These plain id fields are the only writers of their columns; each join below maps the same
     * column with insertable and updatable set to false.
     */
    @Column(name = "site_transaction_id")
    private String siteTransactionId;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "access_point_id")
    private String accessPointId;

    @Column(name = "asset_id")
    private Integer assetId;

    @JoinColumn(name = "bsurr_id", referencedColumnName = "bsurr_id", insertable = false, updatable = false, nullable = true)
    @ManyToOne
    private GlamBulkScheduleUploadRowResult glamBulkScheduleUploadRowResult;

    /**
     * NotFoundAction.IGNORE leaves the field null when no row matches the stored id instead of
     * failing the load, and toApi checks for that null.
     */
    @JoinColumn(name = "site_transaction_id", referencedColumnName = "site_transaction_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamSiteTransactionMinimal siteTransaction;

    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamAccessPointMinimal glamAccessPoint;

    /**
     * Joins the user_id column to the referenced usr_id column of KrfUserMinimal's table, not to a
     * column named user_id.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected KrfUserMinimal glamUser;

    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamSchemaAssetMinimal glamAsset;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public GlamBulkScheduleUploadRowResult getGlamBulkScheduleUploadRowResult() {
        return glamBulkScheduleUploadRowResult;
    }

    public GlamSiteTransactionMinimal getSiteTransaction() {
        return siteTransaction;
    }

    public GlamAccessPointMinimal getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public KrfUserMinimal getGlamUser() {
        return glamUser;
    }

    public GlamSchemaAssetMinimal getGlamAsset() {
        return glamAsset;
    }

    /**
     * Copies the values as given; the joined views stay null on this instance and are filled only
     * when an entity is loaded from the database.
     */
    @Transient
    public static GlamBulkScheduleUploadRowSuccess create(final int uploadRowResultId, final String siteTransactionId, final String userId, final String accessPointId, final Integer assetId) {
        GlamBulkScheduleUploadRowSuccess entry = new GlamBulkScheduleUploadRowSuccess();
        entry.id = uploadRowResultId;
        entry.siteTransactionId = siteTransactionId;
        entry.userId = userId;
        entry.accessPointId = accessPointId;
        entry.assetId = assetId;
        return entry;
    }

    /**
     * The four ids are always copied even when a lookup found nothing, so a caller can receive an
     * id whose details are missing.
     */
    @Transient
    public BulkScheduleRowSuccess toApi() {
        BulkScheduleRowSuccess api = new BulkScheduleRowSuccess();
        api.setAccessPointId(accessPointId);
        api.setSiteTransactionId(siteTransactionId);
        api.setAssetId(assetId);
        api.setUserId(userId);
        if (glamAsset != null) {
            SchemaAssetMinimal assetMinimal = new SchemaAssetMinimal();
            assetMinimal.setAssetId(glamAsset.getAssetId());
            assetMinimal.setName(glamAsset.getSchasName());
            api.setAsset(assetMinimal);
        }

        // Site details come through the site transaction, so both the transaction and its site
        // must be present; glamAccessPoint is not used here.
        if (siteTransaction != null && siteTransaction.getGlamSite() != null) {
            SiteMinimal site = new SiteMinimal();
            site.setPointId(siteTransaction.getGlamSite().getPointId());
            site.setPointDescription(siteTransaction.getGlamSite().getPointDesc());
            api.setSite(site);
        }
        // The user is exposed as the keyholder, carrying id, first name and last name.
        if (glamUser != null) {
            UserMinimal user = new UserMinimal();
            user.setUserId(glamUser.getUsrId());
            user.setFirstName(glamUser.getUsrFirstname());
            user.setLastName(glamUser.getUsrLastname());
            api.setKeyholder(user);
        }
        return api;
    }

    /**
     * Equality and hash use id alone; create always receives it as an int, so instances built
     * there never have a null id.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamBulkScheduleUploadRowSuccess that = (GlamBulkScheduleUploadRowSuccess) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
