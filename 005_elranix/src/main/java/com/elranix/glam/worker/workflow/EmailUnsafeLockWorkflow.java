package com.elranix.glam.worker.workflow;

import com.elranix.glam.worker.activities.IEmailUnsafeLockActivity;

import io.temporal.activity.ActivityOptions;
import io.temporal.workflow.Workflow;

import java.time.Duration;

/**
 * Mails the unsafe locks (task queue EmailUnsafeLocks), only when unsafe lock mails are enabled.
 */
public class EmailUnsafeLockWorkflow implements IEmailUnsafeLockWorkflow {

    private final IEmailUnsafeLockActivity activity = Workflow.newActivityStub(IEmailUnsafeLockActivity.class,
            ActivityOptions.newBuilder()
            .setStartToCloseTimeout(Duration.ofMinutes(10))
            .build());

    @Override
    public void send() {
        // The enabled check runs as an activity, so its result is recorded in workflow history and
        // replays the same way.
        if (activity.enabled()) {
            activity.send();
        }
    }
}
