/*
 * Workflow that forwards the term id to one exam timetable activity call and returns once it
 * finishes.
 */
package com.elranix.glam.worker.workflow;

import com.elranix.glam.worker.activities.IExamTimetableActivity;

import io.temporal.activity.ActivityOptions;
import io.temporal.workflow.Workflow;

import java.time.Duration;

/**
 * Generates the schedules of the exam timetables (task queue GenerateExamTimetable).
 */
public class ExamTimetableWorkflow implements IExamTimetableWorkflow {

    /**
     * Built with the workflow object, inside Temporal's workflow context; thirty minutes bounds
     * one whole paged generation run.
     */
    private final IExamTimetableActivity activity = Workflow.newActivityStub(IExamTimetableActivity.class,
            ActivityOptions.newBuilder()
            .setStartToCloseTimeout(Duration.ofMinutes(30))
            .build());

    @Override
    public void generate(Integer termId) {
        activity.generate(termId);
    }
}
