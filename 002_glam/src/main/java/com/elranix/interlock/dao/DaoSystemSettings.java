package com.elranix.interlock.dao;

import com.elranix.interlock.api.SystemSettings;
import com.elranix.interlock.dbo.InterlockSystemSettings;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

/**
 * DAO of the system settings, which are kept in a single row.
 */
public class DaoSystemSettings extends DaoBase {

	private static final Logger logger = Logger.getLogger(DaoSystemSettings.class);

	public DaoSystemSettings() {
	}

	/**
	 * The settings, or null when none were stored yet.
	 */
	public SystemSettings find() {
		Session s = sessionFactory.openSession();
		try {
			InterlockSystemSettings dbo = findRow(s);
			return dbo == null ? null : toApi(dbo);
		} finally {
			s.close();
		}
	}

	/**
	 * Stores the settings in the existing row, or in a new one when there is none, and sets the
	 * row's id on them. A failure is reported in errors.
	 */
	public void createOrUpdate(SystemSettings settings, ServiceErrorList errors) {
		Session s = sessionFactory.openSession();
		try {
			s.beginTransaction();
			InterlockSystemSettings dbo = findRow(s);
			if (dbo == null) {
				dbo = new InterlockSystemSettings();
			}
			dbo.setAllowSendingSms(settings.getAllowSendingSms());
			s.saveOrUpdate(dbo);
			s.getTransaction().commit();
			settings.setId(dbo.getSettingsId());
		} catch (HibernateException ex) {
			logger.error("Could not store the system settings: " + ex);
			rollback(s);
			errors.add(new InternalServerError("Could not store the system settings.", "SFC_ERR_DB"));
		} finally {
			s.close();
		}
	}

	/**
	 * True only when stored settings allow sending SMS.
	 */
	public boolean allowSendingSms() {
		SystemSettings settings = find();
		return settings != null && Boolean.TRUE.equals(settings.getAllowSendingSms());
	}

	private InterlockSystemSettings findRow(Session s) {
		List<?> rows = s.createCriteria(InterlockSystemSettings.class)
				.addOrder(Order.asc("settingsId"))
				.setMaxResults(1).list();
		return rows.isEmpty() ? null : (InterlockSystemSettings) rows.get(0);
	}

	private static SystemSettings toApi(InterlockSystemSettings dbo) {
		SystemSettings api = new SystemSettings();
		api.setId(dbo.getSettingsId());
		api.setAllowSendingSms(dbo.getAllowSendingSms());
		return api;
	}
}
