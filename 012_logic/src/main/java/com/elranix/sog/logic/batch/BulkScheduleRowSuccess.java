/*
 * Describes a successfully processed upload row: it inherits the transaction, user, access point
 * and asset ids from SiteTransactionCreated and adds summary objects for the asset, site and
 * keyholder. JAXB maps the inherited fields too, so the XML carries all seven elements.
 */
package com.elranix.sog.logic.batch;

import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.sog.logic.api.SchemaAssetMinimal;
import com.elranix.sog.logic.api.SiteMinimal;
import com.elranix.sog.logic.api.SiteTransactionCreated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The site transaction created from a row of a bulk schedule upload, with the asset, site and
 * keyholder it was made for.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BulkScheduleRowSuccess extends SiteTransactionCreated {

    /**
     * These summaries sit beside the inherited ids; nothing here checks that they agree, for
     * example asset against assetId.
     */
    @XmlElement(name = "asset")
    private SchemaAssetMinimal asset;
    @XmlElement(name = "site")
    private SiteMinimal site;
    @XmlElement(name = "keyholder")
    private UserMinimal keyholder;

    public SchemaAssetMinimal getAsset() {
        return asset;
    }

    public void setAsset(SchemaAssetMinimal asset) {
        this.asset = asset;
    }

    public SiteMinimal getSite() {
        return site;
    }

    public void setSite(SiteMinimal site) {
        this.site = site;
    }

    public UserMinimal getKeyholder() {
        return keyholder;
    }

    public void setKeyholder(UserMinimal keyholder) {
        this.keyholder = keyholder;
    }
}
