/*
 * Temporal workflow contract whose argument-free, void @WorkflowMethod is the entry point of each
 * run.
 */
package com.elranix.glam.worker.workflow;

import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

@WorkflowInterface
public interface IUnsafeLockWorkflow {
    @WorkflowMethod
    void check();
}
