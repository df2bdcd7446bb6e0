/*
 * Temporal workflow contract whose entry point takes a transaction id and returns a String result
 * to the caller.
 */
package com.elranix.glam.worker.workflow;

import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

@WorkflowInterface
public interface IEventTransactionLinkWorkflow {
    @WorkflowMethod
    String link(String transactionId);
}
