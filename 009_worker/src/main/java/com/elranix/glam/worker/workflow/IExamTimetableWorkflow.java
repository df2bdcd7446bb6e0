/*
 * Temporal workflow contract whose entry point takes an Integer term id and returns nothing.
 */
package com.elranix.glam.worker.workflow;

import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

@WorkflowInterface
public interface IExamTimetableWorkflow {
    @WorkflowMethod
    void generate(Integer termId);
}
