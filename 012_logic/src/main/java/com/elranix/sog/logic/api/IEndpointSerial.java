package com.elranix.sog.logic.api;

/**
 * Something attached to a site that is identified by a serial number (an asset endpoint, an ATM).
 */
public interface IEndpointSerial {

    /**
     * Lets serial handling treat every kind of endpoint alike.
     */
    String getAssetSerial();

    void setAssetSerial(String assetSerial);
}
