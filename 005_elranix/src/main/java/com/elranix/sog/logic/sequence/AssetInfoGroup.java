package com.elranix.sog.logic.sequence;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The order in which the assets of a schema are to be opened, from which the operations and
 * rules of the schema are generated.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AssetInfoGroup {

    /**
     * Written as an assets element that wraps one asset element per step; the field stays null
     * until it is set.
     */
    @XmlElementWrapper(name = "assets")
    @XmlElement(name = "asset")
    private List<AssetInfo> assets;

    public List<AssetInfo> getAssets() {
        return assets;
    }

    public void setAssets(List<AssetInfo> assets) {
        this.assets = assets;
    }
}
