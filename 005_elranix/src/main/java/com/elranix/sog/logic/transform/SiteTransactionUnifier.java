package com.elranix.sog.logic.transform;

import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.SiteTransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collapses a raw transaction list to one entry per site, merging windows with the given
 * transformer and asset rules by asset id and RF id.
 */
public class SiteTransactionUnifier {

    private final ISiteTransactionTransformer transactionTransformer;

    public SiteTransactionUnifier(
            ISiteTransactionTransformer transactionTransformer) {
        this.transactionTransformer = transactionTransformer;
    }

    /**
     * Iterate through the site transactions and aggregate all transactions which specify the
     * same site while also consolidating all other information, like asset rules.
     *
     * @param siteTransactionDetailList
     *            raw site transaction list
     * @return list of site transactions
     */
    public List<SiteTransactionDetails> unify(List<SiteTransactionDetails> siteTransactionDetailList) {
        // The first entry seen for each site becomes the merge target and is modified in place, so
        // the caller's objects change.
        Iterator<SiteTransactionDetails> it = siteTransactionDetailList.listIterator();

        Map<Integer, SiteTransactionDetails> unified = new HashMap<>();
        while (it.hasNext()) {
            SiteTransactionDetails d = it.next();
            // A null site id is a valid HashMap key, so all entries without one are merged
            // together.
            if (!unified.containsKey(d.getSiteUniqueId())) {
                unified.put(d.getSiteUniqueId(), d);
                continue;
            }

            SiteTransactionDetails alreadyAdded = unified.get(d.getSiteUniqueId());

            // The window merge runs before the rule merge and once per later duplicate, so the
            // result folds in every entry for the site.
            transactionTransformer.update(alreadyAdded, d);

            // save AssetRules
            if (alreadyAdded.getAssetRules() == null || alreadyAdded.getAssetRules().isEmpty()) {
                if (d.getAssetRules() != null) {
                    alreadyAdded.setAssetRules(new ArrayList<>(d.getAssetRules()));
                }
            } else if (d.getAssetRules() != null) {
                // Only add rules whose asset id and RF id are not already present
                for (AssetLogic dAssetLogic : d.getAssetRules()) {
                    boolean exist = false;
                    for (AssetLogic existLogic : alreadyAdded.getAssetRules()) {
                        // Two rules match only if both asset id and RF id are equal; getAssetId
                        // and getRfId must be non-null on incoming rules.
                        if (dAssetLogic.getAssetId().equals(existLogic.getAssetId()) && dAssetLogic.getRfId().equals(existLogic.getRfId())) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        alreadyAdded.getAssetRules().add(dAssetLogic);
                    }
                }
            }
        }

        // HashMap order is unspecified, so the output order need not match the input order.
        return new ArrayList<>(unified.values());
    }
}
