package com.elranix.glam.worker;

import com.elranix.glam.worker.workflow.IEventTransactionLinkWorkflow;
import com.sun.jersey.api.core.InjectParam;

import io.temporal.client.WorkflowClient;
import io.temporal.client.WorkflowException;
import io.temporal.client.WorkflowExecutionAlreadyStarted;
import io.temporal.client.WorkflowOptions;
import io.temporal.workflow.Functions;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Starts worker workflows
 */
@Service 
public class WorkerService {
    
    // logging for errors
    private static final Logger logger = Logger.getLogger(WorkerService.class);       
    
    /**
     * Workflow client
     */
    @InjectParam
    WorkflowClient workflowClient;
    
    

    /**
     * Call workflow to link event log id with a transaction.
     * 
     * @param eventLogId event log id, also used as the workflow id
     */
    public void linkEventTransaction(final String eventLogId) {
        // build workflow options      
        WorkflowOptions options = WorkflowOptions.newBuilder()
        .setWorkflowId(eventLogId)
        .setTaskQueue("LinkEventTransaction")
        .build();
        
        // create the workflow
        final IEventTransactionLinkWorkflow workflow = workflowClient.newWorkflowStub(IEventTransactionLinkWorkflow.class, options);
            
        // execute workflow asynchronously
        try {
            // Schedules the workflow and returns without waiting for link to finish. eventLogId is
            // both the workflow id and the argument passed to link. A second request for the same
            // id while one is running is refused with WorkflowExecutionAlreadyStarted. That case
            // is only logged, and the call returns normally.
            WorkflowClient.start(new Functions.Func1<String, Object>() {
                @Override
                public Object apply(String s) {
                    return workflow.link(s);
                }
            }, eventLogId);
        } catch(WorkflowExecutionAlreadyStarted ex) {
            // a workflow with this id is already running
            logger.error("Event link to transaction busy for " + eventLogId);
        } catch(WorkflowException ex) {
            // Other workflow failures are logged without the id and then rethrown, so the caller
            // still sees them.
            logger.error("General exception when requesting link");
            throw ex;
        } 
        
    }
    
}
