/*
 * Two boxed ids bound to XML as requestId and assetId. Either can be absent: it is then null after
 * unmarshalling and left out when marshalled.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Names one request, and optionally one asset of it, that an operation applies to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EndpointRequest {

    @XmlElement(name = "requestId")
    private Integer requestId;
    /**
     * A null assetId means no single asset is named; check for null before unboxing.
     */
    @XmlElement(name = "assetId")
    private Integer assetId;

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }
}
