/*
 * Merges two transactions for the same site by narrowing the existing time window to the overlap
 * of both windows.
 */
package com.elranix.sog.logic.transform;

import com.elranix.glam.utils.IntegerUtils;
import com.elranix.sog.logic.api.SiteTransactionDetails;

public class RestrictiveTransactionTransformer implements ISiteTransactionTransformer {

    @Override
    public void update(SiteTransactionDetails existing, SiteTransactionDetails other) {
        // Start moves later and end moves earlier; for example, existing 100–200 and other 50–150
        // become 100–150.
        if (IntegerUtils.greaterThan(other.getTransaction().getStart(), existing.getTransaction().getStart())) {
            existing.getTransaction().setStart(other.getTransaction().getStart());
        }
        if (IntegerUtils.lessThan(other.getTransaction().getEnd(), existing.getTransaction().getEnd())) {
            existing.getTransaction().setEnd(other.getTransaction().getEnd());
        }
    }

}
