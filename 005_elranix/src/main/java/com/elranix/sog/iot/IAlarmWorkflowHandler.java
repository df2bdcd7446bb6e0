/*
 * Alarm workflow handlers run a workflow, or its lock delay, within a Hibernate Session.
 */
package com.elranix.sog.iot;

import com.elranix.glam.api.iot.workflow.Workflow;

import org.hibernate.Session;

public interface IAlarmWorkflowHandler {
	void process(Session session, Workflow workflow);
	
	void processLockDelay(Session session, Workflow workflow);
}
