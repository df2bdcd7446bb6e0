package com.elranix.sog.logic.api;

import com.elranix.glam.api.Lock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB data holder for one access point rule, bound by field, so element names come from the field
 * annotations and not from the getters and setters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteAccessPointRule")
public class SiteAccessPointRule {
	@XmlElement(name = "pointId")
	private String pointId;
	@XmlElement(name = "apId")
	private String apId;
	/**
	 * Boxed Integer, so an absent assetId element stays null rather than reading as zero.
	 */
	@XmlElement(name = "assetId")
	private Integer assetId;
	/**
	 * site, lock and asset are nested objects marshalled whole, each with its own binding.
	 */
	@XmlElement(name = "site")
	private Site site;
	@XmlElement(name = "lock")
	private Lock lock;
	@XmlElement(name = "asset")
	private SchemaAsset asset;
	@XmlElement(name = "assetSerial")
	private String assetSerial;
	@XmlElement(name = "assetMake")
	private String assetMake;
	@XmlElement(name = "assetModel")
	private String assetModel;
	@XmlElement(name = "assetAltName")
	private String assetAltName;
    /**
     * assetSerialAlt is a separate element from assetSerial; both may be set, and neither falls
     * back to the other.
     */
    @XmlElement(name = "assetSerialAlt")
    private String assetSerialAlt;
    /**
     * mode, entryType and clearingDevice carry no XmlElement, yet field access still binds them
     * under their field names; renaming a field changes the XML.
     */
    private ICommonEnums.eSiteorAssetMode mode;
	private ICommonEnums.eApEntryType entryType;
	private ICommonEnums.eClearingDevice clearingDevice;
	@XmlElement(name = "feature")
	private LogicFeature[] features;

	/**
	 * @return the pointId
	 */
	public String getPointId() {
		return pointId;
	}

	/**
	 * @param pointId the pointId to set
	 */
	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	/**
	 * @return the apId
	 */
	public String getApId() {
		return apId;
	}

	/**
	 * @param apId the apId to set
	 */
	public void setApId(String apId) {
		this.apId = apId;
	}

	/**
	 * @return the assetId
	 */
	public Integer getAssetId() {
		return assetId;
	}

	/**
	 * @param assetId the assetId to set
	 */
	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}

	/**
	 * @return the site
	 */
	public Site getSite() {
		return site;
	}

	/**
	 * @param site the site to set
	 */
	public void setSite(Site site) {
		this.site = site;
	}

	/**
	 * @return the lock
	 */
	public Lock getLock() {
		return lock;
	}

	/**
	 * @param lock the lock to set
	 */
	public void setLock(Lock lock) {
		this.lock = lock;
	}

	/**
	 * @return the asset
	 */
	public SchemaAsset getAsset() {
		return asset;
	}

	/**
	 * @param asset the asset to set
	 */
	public void setAsset(SchemaAsset asset) {
		this.asset = asset;
	}

	/**
	 * @return the assetSerial
	 */
	public String getAssetSerial() {
		return assetSerial;
	}

	/**
	 * @param assetSerial the assetSerial to set
	 */
	public void setAssetSerial(String assetSerial) {
		this.assetSerial = assetSerial;
	}

	/**
	 * @return the assetMake
	 */
	public String getAssetMake() {
		return assetMake;
	}

	/**
	 * @param assetMake the assetMake to set
	 */
	public void setAssetMake(String assetMake) {
		this.assetMake = assetMake;
	}

	/**
	 * @return the assetModel
	 */
	public String getAssetModel() {
		return assetModel;
	}

	/**
	 * @param assetModel the assetModel to set
	 */
	public void setAssetModel(String assetModel) {
		this.assetModel = assetModel;
	}

	/**
	 * @return the assetAltName
	 */
	public String getAssetAltName() {
		return assetAltName;
	}

	/**
	 * @param assetAltName the assetAltName to set
	 */
	public void setAssetAltName(String assetAltName) {
		this.assetAltName = assetAltName;
	}

	/**
	 * @return the mode
	 */
	public ICommonEnums.eSiteorAssetMode getMode() {
		return mode;
	}

	/**
	 * @return the entryType
	 */
	public ICommonEnums.eApEntryType getEntryType() {
		return entryType;
	}

	/**
	 * @param entryType the entryType to set
	 */
	public void setEntryType(ICommonEnums.eApEntryType entryType) {
		this.entryType = entryType;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(ICommonEnums.eSiteorAssetMode mode) {
		this.mode = mode;
	}

    /**
     * @return the clearingDevice
     */
    public ICommonEnums.eClearingDevice getClearingDevice() {
        return clearingDevice;
    }

    /**
     * @param clearingDevice the clearingDevice to set
     */
    public void setClearingDevice(ICommonEnums.eClearingDevice clearingDevice) {
        this.clearingDevice = clearingDevice;
    }

    /**
     * @return the assetSerialAlt
     */
    public String getAssetSerialAlt() {
        return assetSerialAlt;
    }

    /**
     * @param assetSerialAlt the assetSerialAlt to set
     */
    public void setAssetSerialAlt(String assetSerialAlt) {
        this.assetSerialAlt = assetSerialAlt;
    }

    public LogicFeature[] getFeatures() {
        return features;
    }

    public void setFeatures(LogicFeature[] features) {
        this.features = features;
    }
}
