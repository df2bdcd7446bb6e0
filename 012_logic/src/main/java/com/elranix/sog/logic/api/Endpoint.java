/*
 * Carries one asset on a site's endpoint list: flat asset fields plus an optional full
 * SchemaAsset, all bound to XML through their fields. Its two public checks read the multi access
 * feature found by scanning that SchemaAsset's feature list. Both answer false whenever the asset,
 * its feature list, the feature or its user list is missing.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.minimal.UserMinimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Endpoint")
public class Endpoint implements IEndpointSerial {
    @XmlElement(name = "assetId") private Integer assetId;
    @XmlElement(name = "assetSerial") private String assetSerial;
    @XmlElement(name = "assetMake") private String assetMake;
    @XmlElement(name = "assetModel") private String assetModel;
    @XmlElement(name = "assetType") SchemaAsset.eAssetType assetType;
    @XmlElement(name = "assetAltName") private String assetAltName;
    /**
     * Kept apart from the flat asset fields above; nothing syncs assetId or assetType with the
     * values inside this object.
     */
    @XmlElement(name = "asset") SchemaAsset asset;

    @Override
    public String getAssetSerial() {
        return assetSerial;
    }

    @Override
    public void setAssetSerial(String assetSerial) {
        this.assetSerial = assetSerial;
    }

    public String getAssetMake() {
        return assetMake;
    }

    public void setAssetMake(String assetMake) {
        this.assetMake = assetMake;
    }

    public String getAssetModel() {
        return assetModel;
    }

    public void setAssetModel(String assetModel) {
        this.assetModel = assetModel;
    }

    public SchemaAsset.eAssetType getAssetType() {
        return assetType;
    }

    public void setAssetType(SchemaAsset.eAssetType assetType) {
        this.assetType = assetType;
    }

    public SchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(SchemaAsset asset) {
        this.asset = asset;
    }

    public String getAssetAltName() {
        return assetAltName;
    }

    public void setAssetAltName(String assetAltName) {
        this.assetAltName = assetAltName;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    /**
     * The multi access feature sent with this endpoint's asset, or null when there is none.
     */
    private LogicFeatureMultiAccess multiAccessFeature() {
        if (asset == null || asset.getFeatures() == null) {
            return null;
        }
        // Only the first multi access feature in list order is used; either check ignores any
        // later one.
        for (LogicFeature feature : asset.getFeatures()) {
            if (feature instanceof LogicFeatureMultiAccess) {
                return (LogicFeatureMultiAccess) feature;
            }
        }
        return null;
    }

    /**
     * Whether the request names enough verifying users for a multi access asset: its multi access
     * feature lists at least verificationCount users (any number when no count is set).
     */
    public boolean containsMultiAccessFeatures(Integer verificationCount) {
        LogicFeatureMultiAccess feature = multiAccessFeature();
        if (feature == null || feature.getUsers() == null) {
            return false;
        }
        // Example: a count of 2 with three users gives 3 >= 2, so true; with one user, false. A
        // null count accepts any non-null user list, even an empty one.
        return verificationCount == null || feature.getUsers().size() >= verificationCount;
    }

    /**
     * Whether the given keyholder is named among the verifying users of this asset; the keyholder
     * of a request may not verify it.
     */
    public boolean invalidKeyholderAsValidator(String userId) {
        LogicFeatureMultiAccess feature = multiAccessFeature();
        // A null userId returns false before the scan, so userId.equals below never runs on null.
        if (feature == null || feature.getUsers() == null || userId == null) {
            return false;
        }
        for (UserMinimal user : feature.getUsers()) {
            // Null entries in the user list are skipped, and the match is on exact, case-sensitive
            // user id equality.
            if (user != null && userId.equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }
}
