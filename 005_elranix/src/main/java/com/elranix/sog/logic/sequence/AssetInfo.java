package com.elranix.sog.logic.sequence;

import com.elranix.sog.logic.api.AssetGroup;
import com.elranix.sog.logic.api.SchemaAsset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One step of an asset sequence: the asset (or asset group) that comes at this place of the
 * sequence. Steps with the same sequence number are taken together; an incognito step names no
 * asset.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AssetInfo {

    /**
     * Steps with equal sequence numbers are taken together, so the numbers need not be unique.
     */
    @XmlElement(name = "sequence")
    private Integer sequence;
    /**
     * The asset or asset group for this step; an incognito step names no asset.
     */
    @XmlElement(name = "asset")
    private SchemaAsset asset;
    @XmlElement(name = "group")
    private AssetGroup group;
    /**
     * Boxed, so it is null when the element is absent from the input.
     */
    @XmlElement(name = "incognito")
    private Boolean incognito;

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public SchemaAsset getAsset() {
        return asset;
    }

    public void setAsset(SchemaAsset asset) {
        this.asset = asset;
    }

    public AssetGroup getGroup() {
        return group;
    }

    public void setGroup(AssetGroup group) {
        this.group = group;
    }

    public Boolean getIncognito() {
        return incognito;
    }

    public void setIncognito(Boolean incognito) {
        this.incognito = incognito;
    }
}
