package com.elranix.glam.worker.workflow;

import com.elranix.glam.worker.activities.IEventTransactionLinkActivity;

import io.temporal.activity.ActivityOptions;
import io.temporal.workflow.Workflow;

import java.time.Duration;

/**
 * Links an event log entry with its transaction (task queue LinkEventTransaction, started by
 * WorkerService.linkEventTransaction with the event log id). The result is the activity's flag as
 * text: "true" when the entry got a transaction, "false" otherwise.
 */
public class EventTransactionLinkWorkflow implements IEventTransactionLinkWorkflow {

    /**
     * One minute per call; the activity handles a single event log entry.
     */
    private final IEventTransactionLinkActivity activity = Workflow.newActivityStub(IEventTransactionLinkActivity.class,
            ActivityOptions.newBuilder()
            .setStartToCloseTimeout(Duration.ofMinutes(1))
            .build());

    @Override
    public String link(String eventLogId) {
        // String.valueOf turns the activity's flag into "true" or "false", the text the caller
        // reads back.
        return String.valueOf(activity.link(eventLogId));
    }
}
