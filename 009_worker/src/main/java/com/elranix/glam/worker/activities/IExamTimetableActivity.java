/*
 * Temporal activity contract that takes an Integer term id and returns nothing.
 */
package com.elranix.glam.worker.activities;

import io.temporal.activity.ActivityInterface;

@ActivityInterface
public interface IExamTimetableActivity {
    void generate(Integer termId);
}
