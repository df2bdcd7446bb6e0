/*
 * Gathers the outcome of a multi-asset site transaction request: the transactions that were
 * created and failure entries for assets that were not. Both lists marshal inside wrapper
 * elements, for example a transactions element holding repeated transaction children.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.SiteTransaction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of creating site transactions for several assets at once: the transactions made, and
 * why the other assets failed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchAssetTransaction {

    /**
     * Starts as an empty ArrayList, and the getter returns this live list rather than a copy, so
     * callers can add to it in place; a setter call replaces it with whatever is passed, null
     * included.
     */
    @XmlElementWrapper(name = "transactions")
    @XmlElement(name = "transaction")
    private List<SiteTransaction> transactions = new ArrayList<>();
    @XmlElementWrapper(name = "failures")
    @XmlElement(name = "failure")
    private List<BatchAssetFailure> failures = new ArrayList<>();

    public List<SiteTransaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<SiteTransaction> transactions) {
        this.transactions = transactions;
    }

    public List<BatchAssetFailure> getFailures() {
        return failures;
    }

    public void setFailures(List<BatchAssetFailure> failures) {
        this.failures = failures;
    }
}
