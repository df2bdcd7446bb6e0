/*
 * Stores per-device pending actions, where the only action used is device registration.
 * actionRegister upserts the single registration row for a device and getAction reads it back;
 * both use a Session supplied by the caller and run inside the caller's transaction.
 * PendingDeviceRegistration is a mutable holder for a registration's client id, publish and
 * subscribe ACLs, username, password and private key.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.dbo.iot.GlamDevicePendingAction;
import com.elranix.krest.dao.DaoBase;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoDevicePendingAction extends DaoBase {

	public static final Logger logger = Logger.getLogger(DaoDevicePendingAction.class);

	public static final String ACTION_REGISTER_DEVICE = "device.register";

	private final String userId;

	public DaoDevicePendingAction(SessionFactory sessionFactory,String userId) {
		super();
		this.sessionFactory = sessionFactory;
		this.userId = userId;
	}

	/**
	 * Plain getters and setters with no checks; any field may stay null.
	 */
	public static final class PendingDeviceRegistration {
		private String clientId;
		private String publishAcl;
		private String subscribeAcl;
		private String username;
		private String password;
		private String privateKey;

		public String getClientId() {
			return clientId;
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		public String getPublishAcl() {
			return publishAcl;
		}

		public void setPublishAcl(String publishAcl) {
			this.publishAcl = publishAcl;
		}

		public String getSubscribeAcl() {
			return subscribeAcl;
		}

		public void setSubscribeAcl(String subscribeAcl) {
			this.subscribeAcl = subscribeAcl;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getPrivateKey() {
			return privateKey;
		}

		public void setPrivateKey(String privateKey) {
			this.privateKey = privateKey;
		}

	}

	/**
	 * Assumes sql transaction managed outside
	 */
	public void actionRegister(Session s, Integer deviceId, String actionData) {

		// uniqueResult expects at most one registration row per device; two rows for the same
		// device and action make it throw.
		GlamDevicePendingAction glamDevicePendingAction = (GlamDevicePendingAction)
				s.createCriteria(GlamDevicePendingAction.class)
				.add(Expression.eq("deviceId",deviceId))
				.add(Expression.eq("action",ACTION_REGISTER_DEVICE)).uniqueResult();
		if (glamDevicePendingAction == null) {
			// A new row starts in state CREATED, takes its creation time from the JVM's default
			// time zone, and records the calling userId.
			glamDevicePendingAction = new GlamDevicePendingAction();
			glamDevicePendingAction.setDeviceId(deviceId);
			glamDevicePendingAction.setActionState("CREATED");
			glamDevicePendingAction.setAction(ACTION_REGISTER_DEVICE);
			glamDevicePendingAction.setActionData(actionData);
			glamDevicePendingAction.setActionCreatedOn(Calendar.getInstance().getTime());
			glamDevicePendingAction.setLastChangedBy(userId);
			s.save(glamDevicePendingAction);
		}
		else {
			// On an existing row only actionData is replaced; state, creation time and
			// lastChangedBy keep their old values.
			glamDevicePendingAction.setActionData(actionData);
			s.update(glamDevicePendingAction);
		}
	}


	/**
	 * Returns null when the device has no registration action.
	 */
	public GlamDevicePendingAction getAction(Session s, Integer deviceId) {
		return (GlamDevicePendingAction)
				s.createCriteria(GlamDevicePendingAction.class)
						.add(Expression.eq("deviceId",deviceId))
						.add(Expression.eq("action",ACTION_REGISTER_DEVICE)).uniqueResult();
	}



}
