/*
 * Maps one successfully created row of a bulk upload: it links the row result to the site
 * transaction, keyholder, access point and asset that were used, stored in
 * glam_bulk_schedule_upload_row_success. The plain id columns are the writable fields, set once by
 * create. Each one also has a read-only association over the same column, marked NotFound IGNORE
 * so that a dangling id loads as null instead of causing an error. toApi always copies the raw ids
 * and adds nested summaries only for the associations that actually loaded.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.min.GlamAccessPointMinimal;
import com.elranix.glam.api.minimal.UserMinimal;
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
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
public class GlamBulkScheduleUploadRowSuccess implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;

    /**
     * The persisted link to the row result; the ManyToOne below reads the same column without
     * writing it.
     */
    @Column(name = "bsurr_id")
    private Integer uploadRowResultId;

    @Column(name = "site_transaction_id")
    private String siteTransactionId;

    /**
     * Holds the keyholder's id; the user association joins it to the usr_id column of the user
     * table.
     */
    @Column(name="user_id")
    private String userId;

    @Column(name = "access_point_id")
    private String accessPointId;

    @Column(name = "asset_id")
    private Integer assetId;

    @JoinColumn(name = "bsurr_id", referencedColumnName = "bsurr_id", insertable = false, updatable = false, nullable = true)
    @ManyToOne
    private GlamBulkScheduleUploadRowResult glamBulkScheduleUploadRowResult;

    /**
     * With NotFound IGNORE, a site_transaction_id that matches no row leaves this field null when
     * the entity loads instead of raising an error, which toApi relies on.
     */
    @JoinColumn(name = "site_transaction_id", referencedColumnName = "site_transaction_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action=NotFoundAction.IGNORE)
    protected GlamSiteTransactionMinimal siteTransaction;

    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action=NotFoundAction.IGNORE)
    protected GlamAccessPointMinimal glamAccessPoint;

    /**
     * Joins user_id to usr_id rather than to a column of the same name.
     */
    @JoinColumn(name = "user_id", referencedColumnName = "usr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action=NotFoundAction.IGNORE)
    protected KrfUserMinimal glamUser;

    /**
     * Same pattern for the asset: a read-only view of asset_id that is null when no asset row
     * matches or when the asset id itself is null.
     */
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action=NotFoundAction.IGNORE)
    protected GlamSchemaAssetMinimal glamAsset;

    public GlamBulkScheduleUploadRowSuccess()
    {
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getUploadRowResultId()
    {
        return uploadRowResultId;
    }

    public String getSiteTransactionId()
    {
        return siteTransactionId;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    public Integer getAssetId()
    {
        return assetId;
    }

    public GlamBulkScheduleUploadRowResult getGlamBulkScheduleUploadRowResult()
    {
        return glamBulkScheduleUploadRowResult;
    }

    public GlamSiteTransactionMinimal getSiteTransaction()
    {
        return siteTransaction;
    }

    public GlamAccessPointMinimal getGlamAccessPoint()
    {
        return glamAccessPoint;
    }

    public KrfUserMinimal getGlamUser()
    {
        return glamUser;
    }

    public GlamSchemaAssetMinimal getGlamAsset()
    {
        return glamAsset;
    }

    /**
     * Public, unlike the fault factories. uploadRowResultId is a primitive and cannot be null,
     * while assetId is boxed and may be null for rows without an asset.
     */
    @Transient
    public static GlamBulkScheduleUploadRowSuccess create(int uploadRowResultId,
                                                          String siteTransactionId,
                                                          String userId,
                                                          String accessPointId,
                                                          Integer assetId)
    {
        GlamBulkScheduleUploadRowSuccess entry = new GlamBulkScheduleUploadRowSuccess();
        entry.uploadRowResultId = uploadRowResultId;
        entry.siteTransactionId = siteTransactionId;
        entry.userId = userId;
        entry.accessPointId = accessPointId;
        entry.assetId = assetId;
        return entry;
    }

    /**
     * The raw ids are copied even when their targets are missing. For example, a row whose
     * asset_id points to a deleted asset still reports that asset id, but no asset summary.
     */
    @Transient
    public BulkScheduleRowSuccess toApi()
    {
        BulkScheduleRowSuccess api = new BulkScheduleRowSuccess();
        api.setAccessPointId(accessPointId);
        api.setSiteTransactionId(siteTransactionId);
        api.setAssetId(assetId);
        api.setUserId(userId);

        // The asset summary takes its id and name from the loaded asset row, not from the assetId
        // column.
        if (glamAsset != null)
        {
            SchemaAssetMinimal assetMinimal = new SchemaAssetMinimal();
            assetMinimal.setAssetId(glamAsset.getAssetId());
            assetMinimal.setName(glamAsset.getSchasName());
            api.setAsset(assetMinimal);
        }

        // A site summary needs both the site transaction and its site to be loaded. If the
        // transaction exists but has no site, the API object has no site, though siteTransactionId
        // is still set.
        if ((siteTransaction != null) && (siteTransaction.getGlamSite() != null))
        {
            SiteMinimal site = new SiteMinimal();
            site.setPointId(siteTransaction.getGlamSite().getPointId());
            site.setPointDescription(siteTransaction.getGlamSite().getPointDesc());
            api.setSite(site);
        }

        // The loaded user is exposed as the keyholder, with its id and first and last names. The
        // access point has no such nested summary; only its id is returned.
        if (glamUser != null)
        {
            UserMinimal user = new UserMinimal();
            user.setUserId(glamUser.getUsrId());
            user.setFirstName(glamUser.getUsrFirstname());
            user.setLastName(glamUser.getUsrLastname());
            api.setKeyholder(user);
        }

        return api;
    }

    /**
     * Equality rests on the generated id alone. Unsaved instances with null ids compare equal, and
     * the hash changes once the id is assigned on save.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamBulkScheduleUploadRowSuccess that = (GlamBulkScheduleUploadRowSuccess) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id);
    }
}
