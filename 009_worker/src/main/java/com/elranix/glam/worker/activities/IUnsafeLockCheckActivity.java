/*
 * Temporal activity contract whose one method takes no arguments and returns nothing.
 */
package com.elranix.glam.worker.activities;

import io.temporal.activity.ActivityInterface;

@ActivityInterface
public interface IUnsafeLockCheckActivity {
    void check();
}
