package com.elranix.sog.logic.api;

import com.elranix.glam.api.Keyholder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB root for a transaction with its keyholder, rules and fingerprints; the XML type name is
 * "SiteTransaction", not the class name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteTransaction")
public class SiteTransactionDetails {

	@XmlElement(name = "transaction")
	private SiteTransaction transaction;
	@XmlElement(name = "keyholder")
	private Keyholder keyholder;
	/**
	 * Rules marshal as logicSetItem elements inside one logicSet wrapper; the list starts empty.
	 */
	@XmlElementWrapper(name = "logicSet")
	@XmlElement(name = "logicSetItem")
	List<AssetLogic> assetRules = new ArrayList<>();
	@XmlElement(name = "siteUniqueId")
	private Integer siteUniqueId;
    /**
     * Each array entry becomes its own repeated fingerprint element with no wrapper; the array
     * stays null when none arrive.
     */
    @XmlElement(name = "fingerprint")
    private Fingerprint[] fingerprints;

	/**
	 * @return the transaction
	 */
	public SiteTransaction getTransaction() {
		return transaction;
	}

	/**
	 * @param transaction the transaction to set
	 */
	public void setTransaction(SiteTransaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * @return the keyholder
	 */
	public Keyholder getKeyholder() {
		return keyholder;
	}

	/**
	 * @param keyholder the keyholder to set
	 */
	public void setKeyholder(Keyholder keyholder) {
		this.keyholder = keyholder;
	}

	/**
	 * @return the assetRules
	 */
	public List<AssetLogic> getAssetRules() {
		return assetRules;
	}

	/**
	 * @param assetRules the assetRules to set
	 */
	public void setAssetRules(List<AssetLogic> assetRules) {
		this.assetRules = assetRules;
	}

	/**
	 * @return the siteUniqueId
	 */
	public Integer getSiteUniqueId() {
		return siteUniqueId;
	}

	/**
	 * @param siteUniqueId the siteUniqueId to set
	 */
	public void setSiteUniqueId(Integer siteUniqueId) {
		this.siteUniqueId = siteUniqueId;
	}

    /**
     * @return the fingerprints
     */
    public Fingerprint[] getFingerprints() {
        return fingerprints;
    }

    /**
     * @param fingerprints the fingerprints to set
     */
    public void setFingerprints(Fingerprint[] fingerprints) {
        this.fingerprints = fingerprints;
    }

}
