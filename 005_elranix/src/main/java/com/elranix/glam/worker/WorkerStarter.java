/*
 * Sets up Temporal workers: the constructor makes a WorkerFactory from the client, the five
 * setters supply one activity object per task queue, and start() creates a worker for each queue,
 * registers its workflow type and activity, then starts the factory. The activity fields are read
 * only inside start(), so each setter has to be called before start(); a setter called afterwards
 * does not reach workers already registered. shutdown() acts on the same factory, so it stops the
 * workers that start() created.
 */
package com.elranix.glam.worker;

import com.elranix.glam.worker.activities.IEmailUnsafeLockActivity;
import com.elranix.glam.worker.activities.IEventTransactionLinkActivity;
import com.elranix.glam.worker.activities.IExamTimetableActivity;
import com.elranix.glam.worker.activities.IPasswordResetCheckActivity;
import com.elranix.glam.worker.activities.IUnsafeLockCheckActivity;
import com.elranix.glam.worker.workflow.EmailUnsafeLockWorkflow;
import com.elranix.glam.worker.workflow.EventTransactionLinkWorkflow;
import com.elranix.glam.worker.workflow.ExamTimetableWorkflow;
import com.elranix.glam.worker.workflow.PasswordResetCheckWorkflow;
import com.elranix.glam.worker.workflow.UnsafeLockWorkflow;

import io.temporal.client.WorkflowClient;
import io.temporal.worker.Worker;
import io.temporal.worker.WorkerFactory;

import org.apache.log4j.Logger;

/**
 * Runs the workflows that WorkerService and others start: one worker per task queue of
 * {@link Shared} on a WorkerFactory of the given client, each with its workflow implementation
 * and activity. start() begins polling, shutdown() stops it.
 */
public class WorkerStarter {

    private static final Logger logger = Logger.getLogger(WorkerStarter.class);

    /**
     * Made once per starter; every worker created in start() belongs to it, and only the factory
     * is started and shut down.
     */
    private final WorkerFactory factory;

    /**
     * Each field is null until its setter runs, and start() hands it to register() as the activity
     * for one queue.
     */
    private IEventTransactionLinkActivity eventTransactionLinkActivity;
    private IUnsafeLockCheckActivity unsafeLockCheckActivity;
    private IEmailUnsafeLockActivity emailUnsafeLockActivity;
    private IExamTimetableActivity examTimetableActivity;
    private IPasswordResetCheckActivity passwordResetCheckActivity;

    public WorkerStarter(WorkflowClient workflowClient) {
        this.factory = WorkerFactory.newInstance(workflowClient);
    }

    public void start() {
        register(Shared.LINK_EVENT_TRANSACTION, EventTransactionLinkWorkflow.class, eventTransactionLinkActivity);
        register(Shared.CHECK_UNSAFE_LOCKS, UnsafeLockWorkflow.class, unsafeLockCheckActivity);
        register(Shared.EMAIL_UNSAFE_LOCKS, EmailUnsafeLockWorkflow.class, emailUnsafeLockActivity);
        register(Shared.GENERATE_EXAM_TIMETABLE, ExamTimetableWorkflow.class, examTimetableActivity);
        register(Shared.RESET_PASSWORD_CHECK, PasswordResetCheckWorkflow.class, passwordResetCheckActivity);
        // The factory is started only after all five workers are registered, so each begins
        // polling with its workflow and activity in place.
        factory.start();
    }

    public void shutdown() {
        factory.shutdown();
    }

    /**
     * Creates a new worker for the queue; the workflow class is registered as a type, and the
     * activity as one instance used for that queue's activity calls.
     */
    private void register(String taskQueue, Class<?> workflow, Object activity) {
        Worker worker = factory.newWorker(taskQueue);
        worker.registerWorkflowImplementationTypes(workflow);
        worker.registerActivitiesImplementations(activity);
        logger.info("Worker polls task queue " + taskQueue + " (" + workflow.getSimpleName() + ")");
    }

    public void setEventTransactionLinkActivity(IEventTransactionLinkActivity eventTransactionLinkActivity) {
        this.eventTransactionLinkActivity = eventTransactionLinkActivity;
    }

    public void setUnsafeLockCheckActivity(IUnsafeLockCheckActivity unsafeLockCheckActivity) {
        this.unsafeLockCheckActivity = unsafeLockCheckActivity;
    }

    public void setEmailUnsafeLockActivity(IEmailUnsafeLockActivity emailUnsafeLockActivity) {
        this.emailUnsafeLockActivity = emailUnsafeLockActivity;
    }

    public void setExamTimetableActivity(IExamTimetableActivity examTimetableActivity) {
        this.examTimetableActivity = examTimetableActivity;
    }

    public void setPasswordResetCheckActivity(IPasswordResetCheckActivity passwordResetCheckActivity) {
        this.passwordResetCheckActivity = passwordResetCheckActivity;
    }
}
