/*
 * Gives alarm workflow handlers a shared message service field, which subclasses read directly;
 * both process methods stay abstract.
 */
package com.elranix.sog.iot;

import com.elranix.glam.message.IMessageService;

public abstract class AlarmWorkflowBase implements IAlarmWorkflowHandler {

	protected IMessageService messageService;
	
	
	public IMessageService getMessageService() {
		return messageService;
	}
	
	public void setMessageService(IMessageService messageService) {
		this.messageService = messageService;
	}
	
}
