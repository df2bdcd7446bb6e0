/*
 * Workflow that runs the password policy check as a single activity call; the exempt role and user
 * lists are set on the activity, not here.
 */
package com.elranix.glam.worker.workflow;

import com.elranix.glam.worker.activities.IPasswordResetCheckActivity;

import io.temporal.activity.ActivityOptions;
import io.temporal.workflow.Workflow;

import java.time.Duration;

/**
 * Checks the system users against the password policy (task queue ResetPasswordCheck).
 */
public class PasswordResetCheckWorkflow implements IPasswordResetCheckWorkflow {

    /**
     * Ten minutes bounds one attempt of the check.
     */
    private final IPasswordResetCheckActivity activity = Workflow.newActivityStub(IPasswordResetCheckActivity.class,
            ActivityOptions.newBuilder()
            .setStartToCloseTimeout(Duration.ofMinutes(10))
            .build());

    @Override
    public void evaluate() {
        activity.evaluate();
    }
}
