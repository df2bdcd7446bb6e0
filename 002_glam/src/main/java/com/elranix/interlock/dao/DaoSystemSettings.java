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
		return inSession(s -> {
			InterlockSystemSettings dbo = findRow(s);
			return dbo == null ? null : toApi(dbo);
		});
	}

	/**
	 * Stores the settings in the existing row, or in a new one when there is none, and sets the
	 * row's id on them. A failure is reported in errors.
	 */
	public void createOrUpdate(final SystemSettings settings, ServiceErrorList errors) {
		try {
			InterlockSystemSettings dbo = inTransaction(s -> {
				// The first row by settingsId is the settings; any further rows are ignored.
				InterlockSystemSettings row = findRow(s);
				if (row == null) {
					// A new row is created only when none exists, so repeated calls keep using one
					// row.
					row = new InterlockSystemSettings();
				}
				// settings.getId() is not used: the row found decides which row is written.
				row.setAllowSendingSms(settings.getAllowSendingSms());
				s.saveOrUpdate(row);
				return row;
			});
			// The id is set only after the transaction returned without an exception.
			settings.setId(dbo.getSettingsId());
		} catch (HibernateException ex) {
			logger.error("Could not store the system settings: " + ex);
			errors.add(new InternalServerError("Could not store the system settings.", "SFC_ERR_DB"));
		}
	}

	/**
	 * True only when stored settings allow sending SMS.
	 */
	public boolean allowSendingSms() {
		SystemSettings settings = find();
		// A null flag or no stored settings both count as not allowed.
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
