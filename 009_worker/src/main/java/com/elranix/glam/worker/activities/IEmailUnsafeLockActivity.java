/*
 * Temporal activity contract with one boolean-returning method and one void method, both taking no
 * arguments.
 */
package com.elranix.glam.worker.activities;

import io.temporal.activity.ActivityInterface;

@ActivityInterface
public interface IEmailUnsafeLockActivity {
    boolean enabled();

    void send();
}
