/*
 * Finds, creates and lists device hardware profiles, each identified by a family and PCB pair. The
 * overloads taking a Session run in the caller's unit of work, as the firmware upload does with
 * find. The ones without a Session open a session through DatabaseHandler.session and delegate to
 * them. Paged listing and the distinct family query run in their own transaction via transactOnce.
 */
package com.elranix.glam.dao.iot;

import com.elranix.glam.converter.ConverterDeviceHardware;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.DeviceHardware;
import com.elranix.glam.dbo.iot.GlamDeviceHardware;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.utils.CriteriaUtils;
import com.elranix.krest.dao.DaoBase;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;

public class DaoDeviceHardware extends DaoBase {

	private Logger logger = Logger.getLogger(DaoOtaSchedule.class);
	protected final String userId;

	public DaoDeviceHardware(SessionFactory sessionFactory, String userId) {
		this.sessionFactory = sessionFactory;
		this.userId = userId;
	}

	/**
	 * Exact match on both columns; uniqueResult expects at most one row per pair, and a miss
	 * returns null.
	 */
	public GlamDeviceHardware find(Session s, String family, String pcb) throws GlamException {
		return (GlamDeviceHardware) s.createCriteria(GlamDeviceHardware.class)
			.add(Expression.eq("hwFamily", family))
			.add(Expression.eq("hwPCB", pcb))
			.uniqueResult();
	}

	public GlamDeviceHardware find(String family, String pcb) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.session(s -> {
			return find(s, family, pcb);
		});
	}

	/**
	 * Saves a new profile without any existence check; findOrCreate adds the lookup first.
	 */
	public DeviceHardware create(Session session, String family, String pcb) {
		GlamDeviceHardware glamDeviceHardware = new GlamDeviceHardware();

		glamDeviceHardware.setHwFamily(family);
		glamDeviceHardware.setHwPCB(pcb);

		glamDeviceHardware.setLastChangedBy(userId);

		session.saveOrUpdate(glamDeviceHardware);

		return ConverterDeviceHardware.toApi(glamDeviceHardware);
	}

	public DeviceHardware create(String family, String pcb) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.session(s -> {
			return create(s, family, pcb);
		});
	}

	/**
	 * The lookup and the create share one session, so a miss is saved through that same session.
	 */
	public DeviceHardware findOrCreate(String family, String pcb) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.session(s -> {
			GlamDeviceHardware glamDeviceHardware = find(s, family, pcb);
			if (glamDeviceHardware == null) {
				return create(s, family, pcb);
			}
			return ConverterDeviceHardware.toApi(glamDeviceHardware);
		});
	}

	/**
	 * Filters via CriteriaUtils.eq on family and pcb, then counts first and clears the projection
	 * for the entity page. If the count is null the list stays empty but is still set on the
	 * result.
	 */
	public CenterResult<DeviceHardware> getAll(int offset, int limit, String family, String pcb) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			CenterResult<DeviceHardware> result = new CenterResult<>();
			List<DeviceHardware> defaultList = new ArrayList<>();

			Criteria crit = session.createCriteria(GlamDeviceHardware.class);

			CriteriaUtils.eq(crit, "hwFamily", family);
			CriteriaUtils.eq(crit, "hwPCB", pcb);

			// Get count of all possible results.
			Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();

			if (num != null) {
				result.setCount(num.intValue());

				crit.setProjection(null);
				crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

				List<GlamDeviceHardware> devices = crit.setFirstResult(offset).setMaxResults(limit).list();
				for (GlamDeviceHardware dbo : devices) {
					DeviceHardware deviceDefault = ConverterDeviceHardware.toApi(dbo);
					defaultList.add(deviceDefault);
				}
			}

			result.setList(defaultList);

			return result;
		});
	}

	/**
	 * Each distinct hwFamily is projected under the alias family and copied by aliasToBean into a
	 * DeviceHardware, so only that property is filled.
	 */
	public List<DeviceHardware> distinctFamily() throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			return session.createCriteria(GlamDeviceHardware.class)
				.setProjection(Projections.distinct(Projections.projectionList()
					.add(Projections.property("hwFamily"), "family")))
				.setResultTransformer(Transformers.aliasToBean(DeviceHardware.class))
				.list();
		});
	}
}
