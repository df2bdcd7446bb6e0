/*
 * Checks a device's credentials against stored MQTT ACL rows. login hashes the given password with
 * SHA-256 when hashing equals "sha256" ignoring case, and with SHA-1 for any other value, then
 * loads every row for the username and succeeds if any row's stored password equals the hash. No
 * rows, or no match, raise the same "Unknown device" GlamException, and the work runs in a plain
 * session from DatabaseHandler.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.iot.MqttAuthACL;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.utils.HashUtils;
import com.elranix.krest.dao.DaoBase;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoDeviceLogin extends DaoBase {

	private Logger logger = Logger.getLogger(DaoDeviceLogin.class);

	private final String userId;

	public DaoDeviceLogin(SessionFactory sessionFactory,String userId) {
		super();
		this.sessionFactory = sessionFactory;
		this.userId = userId;
	}


	public Boolean login(final String hashing, final String username, String password) throws GlamException {

		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.session((s) -> {

			final String authPassword;
			if (hashing.equalsIgnoreCase("sha256")) {
				authPassword = HashUtils.sha256(password);
			} else {
				authPassword = HashUtils.sha1(password);
			}

			List<MqttAuthACL> deviceAuths = s.createCriteria(MqttAuthACL.class)
					.add(Expression.eq("mqttAuthACL.username", username)).list();

			// Several rows may share a username; one matching password among them is enough.
			if (deviceAuths != null && !deviceAuths.isEmpty()) {
				boolean validLogin = false;

				for (MqttAuthACL glamDeviceAuth : deviceAuths) {
					if (StringUtils.equals(glamDeviceAuth.getPassword(), authPassword)) {
						validLogin = true;
						break;
					}
				}

				if (!validLogin) {
					throw new GlamException("Unknown device");
				}

			} else {
				throw new GlamException("Unknown device");
			}


			return Boolean.TRUE;
		});

	}


}
