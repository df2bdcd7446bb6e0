package com.elranix.interlock.sms.core;

import java.math.BigInteger;
import java.util.List;

/**
 * An SMS gateway: sends messages and hands out the messages it received.
 */
public interface ISmsProvider {

	/**
	 * Sends one message.
	 */
	void send(SendSms sms);

	/**
	 * Messages received after the one with id lastId, oldest first; empty when there are none.
	 */
	List<IReceiveSms> getMessages(BigInteger lastId);
}
