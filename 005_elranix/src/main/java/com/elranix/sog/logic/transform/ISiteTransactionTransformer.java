package com.elranix.sog.logic.transform;

import com.elranix.sog.logic.api.SiteTransactionDetails;

/**
 * Strategy for merging one site transaction's time window into another that names the same site;
 * implementations change only the first argument.
 */
public interface ISiteTransactionTransformer {

    /**
     * Performs the update to the existing site transaction using the other site transaction
     */
    void update(SiteTransactionDetails existing, SiteTransactionDetails other);

}
