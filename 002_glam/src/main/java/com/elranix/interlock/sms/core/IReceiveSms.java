package com.elranix.interlock.sms.core;

import java.math.BigInteger;
import java.util.Date;

/**
 * A message received by the SMS gateway.
 */
public interface IReceiveSms {

	/**
	 * The gateway's id of the message; ids grow with each message received.
	 */
	BigInteger getMessageId();

	/**
	 * The sender as the gateway reports it, not normalised.
	 */
	String getMessageFrom();

	String getMessageBody();

	Date getMessageDate();
}
