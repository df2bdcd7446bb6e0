/*
 * Workflow that runs the three unsafe lock steps through one activity call, so they share a single
 * ten-minute start-to-close limit.
 */
package com.elranix.glam.worker.workflow;

import com.elranix.glam.worker.activities.IUnsafeLockCheckActivity;

import io.temporal.activity.ActivityOptions;
import io.temporal.workflow.Workflow;

import java.time.Duration;

/**
 * Flags the unsafe locks (task queue CheckForUnsafeLocks).
 */
public class UnsafeLockWorkflow implements IUnsafeLockWorkflow {

    private final IUnsafeLockCheckActivity activity = Workflow.newActivityStub(IUnsafeLockCheckActivity.class,
            ActivityOptions.newBuilder()
            .setStartToCloseTimeout(Duration.ofMinutes(10))
            .build());

    @Override
    public void check() {
        // Nothing is returned; the results land in the database through the activity.
        activity.check();
    }
}
