/*
 * Looks up a device's stored private key by serial, matched against the device's deviceEuId.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamDeviceKey;
import com.elranix.sog.logic.exception.GlamException;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoDeviceKey {

	private SessionFactory sessionFactory;

	public DaoDeviceKey() {
	}

	public DaoDeviceKey(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * An unknown serial throws SFC_UNK_DEVICE, whereas a known device without a key record returns
	 * null, so callers must handle both outcomes.
	 */
	public String findDeviceKey(String serial) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.session(s -> {
			Device glamDevice = (Device) s.createCriteria(Device.class).add(Expression.eq("deviceEuId", serial)).uniqueResult();
			if (glamDevice == null) {
				throw new GlamException("Unknown device", "SFC_UNK_DEVICE");
			}
			GlamDeviceKey glamDeviceKey = (GlamDeviceKey) s.createCriteria(GlamDeviceKey.class)
				.add(Expression.eq("deviceId", glamDevice.getDeviceId()))
				.uniqueResult();
			if (glamDeviceKey != null) {
				return glamDeviceKey.getPrivateKey();
			}
			return null;
		});
	}
}
