/*
 * Temporal activity contract that takes a transaction id and returns a boolean.
 */
package com.elranix.glam.worker.activities;

import io.temporal.activity.ActivityInterface;

@ActivityInterface
public interface IEventTransactionLinkActivity {
    boolean link(String transactionId);
}
