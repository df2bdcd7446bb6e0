/*
 * Abstract base holding an email message's recipient list, header and body, which subclasses fill
 * through the setters.
 */
package com.elranix.glam.and;

import java.util.List;

public abstract class BaseMessageItem {
	protected List<String> emailAddress;
	protected String msgHeader;
	protected String msg;
	
	public List<String> getEmailAddress() {
		return emailAddress;
	}
	
	/**
	 * Returns the literal string "null", not a null reference, when the list is empty; the list
	 * itself must have been set first.
	 */
	public String getFirstEmailAddress() {
		String result;
		if (emailAddress.size() > 0)
			result = emailAddress.get(0);
		else
			result = "null";
		return result;
	}
	
	public void setEmailAddress(List<String> emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public void setMsgHeader(String msgHeader) {
		this.msgHeader = msgHeader;
	}
	
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public String getMsgHeader() {
		return msgHeader;
	}
}
