/*
 * Merges two transactions for the same site by widening the existing time window, so that it
 * covers both windows.
 */
package com.elranix.sog.logic.transform;

import com.elranix.glam.utils.IntegerUtils;
import com.elranix.sog.logic.api.SiteTransactionDetails;

public class LongestTransactionTransformer implements ISiteTransactionTransformer {

    @Override
    public void update(SiteTransactionDetails existing, SiteTransactionDetails other) {
        // Start moves earlier and end moves later; for example, existing 100–200 and other 50–150
        // become 50–200.
        if (IntegerUtils.lessThan(other.getTransaction().getStart(), existing.getTransaction().getStart())) {
            existing.getTransaction().setStart(other.getTransaction().getStart());
        }
        if (IntegerUtils.greaterThan(other.getTransaction().getEnd(), existing.getTransaction().getEnd())) {
            existing.getTransaction().setEnd(other.getTransaction().getEnd());
        }
    }
}
