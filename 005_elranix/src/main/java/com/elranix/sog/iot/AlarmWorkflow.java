/*
 * Holds one replaceable alarm workflow handler behind a plain getter and setter.
 */
package com.elranix.sog.iot;

public class AlarmWorkflow {

	private IAlarmWorkflowHandler handler;
	
	
	public IAlarmWorkflowHandler getHandler() {
		return handler;
	}

	public void setHandler(IAlarmWorkflowHandler handler) {
		this.handler = handler;
	}
	
}
