/*
 * Stand-in for the outside SMS gateway that the interlock server reaches through the
 * ISmsProvider bean "SmsProvider" (sending messages to phones and fetching the messages phones
 * sent in). No gateway client is served by a package registry, so this replacement sends
 * nothing: it logs and records each message it is asked to send, and hands out as received
 * messages those put into its inbox with receive().
 */
package com.elranix.interlock.sms.gateway;

import com.elranix.interlock.sms.core.IReceiveSms;
import com.elranix.interlock.sms.core.ISmsProvider;
import com.elranix.interlock.sms.core.SendSms;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class RecordingSmsProvider implements ISmsProvider {

	private static final Logger logger = Logger.getLogger(RecordingSmsProvider.class);

	/**
	 * A received message as the gateway would report it.
	 */
	public static class ReceivedSms implements IReceiveSms {
		private final BigInteger messageId;
		private final String messageFrom;
		private final String messageBody;
		private final Date messageDate;

		public ReceivedSms(BigInteger messageId, String messageFrom, String messageBody, Date messageDate) {
			this.messageId = messageId;
			this.messageFrom = messageFrom;
			this.messageBody = messageBody;
			this.messageDate = messageDate;
		}

		public BigInteger getMessageId() {
			return messageId;
		}

		public String getMessageFrom() {
			return messageFrom;
		}

		public String getMessageBody() {
			return messageBody;
		}

		public Date getMessageDate() {
			return messageDate;
		}
	}

	private final List<SendSms> sent = new ArrayList<SendSms>();
	private final List<ReceivedSms> inbox = new ArrayList<ReceivedSms>();
	private BigInteger lastId = BigInteger.ZERO;

	public synchronized void send(SendSms sms) {
		logger.info("SMS to " + sms.getPhoneNumber() + ": " + sms.getMessage());
		sent.add(sms);
	}

	/**
	 * The messages received after lastId, oldest first.
	 */
	public synchronized List<IReceiveSms> getMessages(BigInteger lastId) {
		List<IReceiveSms> newer = new ArrayList<IReceiveSms>();
		for (ReceivedSms sms : inbox) {
			if (lastId == null || sms.getMessageId().compareTo(lastId) > 0) {
				newer.add(sms);
			}
		}
		return newer;
	}

	/**
	 * Puts a message into the inbox as if a phone had sent it; returns its id.
	 */
	public synchronized BigInteger receive(String from, String body) {
		lastId = lastId.add(BigInteger.ONE);
		inbox.add(new ReceivedSms(lastId, from, body, new Date()));
		return lastId;
	}

	/**
	 * The messages sent so far, oldest first.
	 */
	public synchronized List<SendSms> getSent() {
		return Collections.unmodifiableList(new ArrayList<SendSms>(sent));
	}
}
