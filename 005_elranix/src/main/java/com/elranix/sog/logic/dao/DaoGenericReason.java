/*
 * Reads and writes generic reason rows through Hibernate. It turns filter arguments into Criterion
 * trees, pages and sorts the matching rows into GenericReason results, and creates, updates or
 * soft-deletes rows. Each write method that takes no Session hands a lambda to
 * DatabaseHandler.transactOnce, which calls the Session overload. The Session overloads can
 * therefore run inside a caller's own session. The lastChangedById held by the DAO is stamped as
 * creator, changer or deleter on each row it writes.
 */
package com.elranix.sog.logic.dao;

import com.elranix.sog.logic.api.GenericReason;
import com.elranix.glam.api.IReasonShared;
import com.elranix.glam.api.IReasonShared.eReasonType;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.domain.Pagination;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.dbo.GlamGenericReason;
import com.elranix.sog.logic.exception.GlamException;
import com.mysql.jdbc.StringUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoGenericReason
		extends
		DaoNumericId<GlamGenericReason> {

	// Variables /////////////////////////////////////////////////////
	private static final Logger logger = LoggerFactory.getLogger(DaoGenericReason.class);

	/**
	 * Maps public sort keys to entity property names; getAll sorts on reasonText for any other
	 * key, null included.
	 */
	private static final Map<String, String> ORDER_MAP;
	static {
		Map<String, String> temp = new HashMap<String, String>();
		temp.put("type", "reasonType");
		temp.put("name", "reasonText");

		ORDER_MAP = Collections.unmodifiableMap(temp);
	}

	// Constructors //////////////////////////////////////////////////
	public DaoGenericReason() {
		super();
	}

	/**
	 * The lastChangedById given here fills the createdBy, lastChangedBy and deletedBy fields of
	 * later writes.
	 */
	public DaoGenericReason(SessionFactory sessionFactory, String lastChangedById) {
		super();
		this.sessionFactory = sessionFactory;
		this.setLastChangedById(lastChangedById);
	}

	// Methods ///////////////////////////////////////////////////////
	public Criterion buildFilter(
			String includeDeleted) {

		// Restrict to non-deleted items
		Criterion filter = null;
		filter = this.isDeleted(filter, includeDeleted);

		return filter;

	}

	// GlamAccessReason ///////////////////////////////////////////////

	public CenterResult<GenericReason> findAccessReasons(
			Pagination pagination,
			String nameLike,
			String includeDeleted) {

		// Build filter
		Criterion filter = buildFilter(
				includeDeleted,
				nameLike,
				IReasonShared.eReasonType.REASON);

		// perform find
		return this.getAll(
				pagination.getLimit().intValue(),
				pagination.getOffset().intValue(),
				pagination.getOrderOn(),
				filter);

	}

	/**
	 * Starts from the deleted-flag filter and adds a like on reasonText; the type equality is
	 * added only when reasonType is non-null, so findAccessReasons passing REASON limits results
	 * to that type.
	 */
	public Criterion buildFilter(
			String includeDeleted,
			String nameLike,
			eReasonType reasonType) {

		// Restrict to non-deleted items
		Criterion filter = buildFilter(includeDeleted);

		filter = like(filter, nameLike, "reasonText");

		if(reasonType != null) {
			filter = and(filter, Expression.eq("reasonType", reasonType));
		}

		return filter;

	}
	
	/**
	 * All arguments arrive as strings, and a value that cannot be converted is logged and its
	 * criterion dropped, which widens the result rather than failing. For example, reasonId "abc"
	 * adds no id restriction, and reasonType "reason" fails because valueOf is case-sensitive, so
	 * no type restriction is added.
	 */
	public Criterion buildFilterReason(
			String includeDeleted, String reasonId, String reasonText, String reasonType) {

		// Restrict to non-deleted items
		Criterion filter = null;

		// Always add deleted filter
		filter = this.isDeleted(filter, includeDeleted);

		// Add id criterion
		if(!StringUtils.isNullOrEmpty(reasonId)) {
			try {
				final Integer id = Integer.parseInt(reasonId);
				filter = and(filter, Expression.eq("reasonId", id));
			} catch(final NumberFormatException ex) {
				logger.error("Could not parse reasonId: " + reasonId);
			}
		}

		// Add reason type criterion
		if(!StringUtils.isNullOrEmpty(reasonType)) {
			try {
				final eReasonType tmp = eReasonType.valueOf(reasonType);
				filter = and(filter, Expression.eq("reasonType", tmp));
			} catch(final IllegalArgumentException ex) {
				logger.error("Could not parse {} to reason enum", reasonType);
			}
		}

		// Add text like criterion
		filter = like(filter, reasonText, "reasonText");
		
		return filter;

	}

	/**
	 * Opens a fresh session for this one query, and clears and closes it in finally even when the
	 * HibernateException is logged and rethrown.
	 */
	public CenterResult<GenericReason> getAll(
			int limit,
			int offset,
			String order,
			Criterion filter) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			return this.getAll(
					s,
					limit,
					offset,
					order,
					filter);
		} catch (final HibernateException ex) {
			logger.error("Could not retrieve all operation logic. " + ex);
			throw ex;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * Runs two queries on the same Criteria: a distinct id count first, then, only if that count
	 * is positive, the entity list for the requested page.
	 */
	public CenterResult<GenericReason> getAll(
			Session s,
			int limit,
			int offset,
			String order,
			Criterion filter)
	{
		final CenterResult<GenericReason> result = new CenterResult<GenericReason>();

		Criteria crit = s.createCriteria(GlamGenericReason.class);

		if (filter != null) {
			crit = crit.add(filter);
		}

		String hibOrder;
		// Any key not in ORDER_MAP, such as "id", silently sorts by reasonText instead.
		if (ORDER_MAP.containsKey(order)) {
			hibOrder = ORDER_MAP.get(order);
		} else {
			hibOrder = "reasonText";
		}

		// Count
		Number num =
				(Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
						.uniqueResult();
		// When the count is null or zero, the result is returned with its list empty and setCount
		// never called.
		if (num != null && num.intValue() > 0) {

			result.setCount(num.intValue());

			// Clearing the projection turns the criteria back into an entity query, and resetting
			// the transformer stops rows being returned in projection form; DISTINCT_ROOT_ENTITY
			// also collapses duplicate root entities.
			crit.setProjection(null);
			crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

			@SuppressWarnings("unchecked")
			List<GlamGenericReason> items = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
			if (items != null) {
				for (GlamGenericReason genReason : items) {
					// Only id, text and type are copied into the API object; audit and deleted
					// fields are not exposed.
					GenericReason genericReason = new GenericReason();
					genericReason.setId(genReason.getReasonId());
					genericReason.setText(genReason.getReasonText());
					genericReason.setType(genReason.getReasonType());
					result.getList().add(genericReason);
				}
			}
		}

		return result;
	}

	public GenericReason createSiteAccessReason(
						   GenericReason reason,
						   ServiceErrorList errors)
			throws GlamException {

		final DatabaseHandler handler = DatabaseHandler.create(sessionFactory);
		return handler.transactOnce(
				(session, tx) -> {
					return createSiteAccessReason(session, reason, errors);
				});

	}

	public GenericReason createSiteAccessReason(
						   Session s,
						   GenericReason reason,
						   ServiceErrorList errors)
			throws HibernateException {

		// The type is forced to REASON whatever the caller set, and the caller's object is
		// modified in place.
		reason.setType(eReasonType.REASON);
		return create(s, reason, errors);

	}

	

	public GenericReason create(
							   GenericReason reason,
							   ServiceErrorList errors)
			throws GlamException {

		final DatabaseHandler handler = DatabaseHandler.create(this.sessionFactory);

		return handler.transactOnce(
				(session, tx) -> {
					return this.create(session, reason, errors);
				});

	}

	/**
	 * Fills a null type with REASON, then looks for a non-deleted row with the same text and type.
	 * If one exists, its id is copied onto the caller's object and no row is inserted, so repeated
	 * creates return the same id. uniqueResult throws if more than one such row exists.
	 */
	protected GenericReason create(
								   Session s,
								   GenericReason reason,
								   ServiceErrorList errors)
			throws HibernateException {

		if(reason.getType() == null) {
			reason.setType(eReasonType.REASON);
		}

		GlamGenericReason glamGenericReason = (GlamGenericReason) s.createCriteria(GlamGenericReason.class)
				.add(Expression.eq("isDeleted", false))
				.add(Expression.eq("reasonText", reason.getText()))
				.add(Expression.eq("reasonType", reason.getType()))
				.uniqueResult();

		if (glamGenericReason != null) {

			if (logger.isDebugEnabled()) {
				logger.debug("Generic reason already exists");
			}

			reason.setId(glamGenericReason.getReasonId());

			return reason;
		}

		Date now = Calendar.getInstance().getTime();

		glamGenericReason = new GlamGenericReason();
		glamGenericReason.setReasonText(reason.getText());
		glamGenericReason.setReasonType(reason.getType());
		glamGenericReason.setIsDeleted(false);
		glamGenericReason.setCreatedBy(getLastChangedById());
		glamGenericReason.setCreatedOn(now);
		glamGenericReason.setLastChangedBy(getLastChangedById());

		// Only the createdBy, createdOn and lastChangedBy audit fields are set on insert;
		// deletedBy and deletedOn stay unset.
		s.save(glamGenericReason);

		// refresh
		reason.setId(glamGenericReason.getReasonId());

		return reason;
	}

	

	public GenericReason update(
								GenericReason reason,
								ServiceErrorList errors)
			throws GlamException {

		final DatabaseHandler handler = DatabaseHandler.create(sessionFactory);

		return handler.transactOnce(
				(session, tx) -> {
					return update(session, reason, errors);
				});

	}

	public GenericReason update(
								Session s,
								GenericReason reason,
								ServiceErrorList errors)
			throws HibernateException {

		// The lookup matches on id alone, so deleted rows are found too.
		GlamGenericReason glamGenericReason = (GlamGenericReason) s.createCriteria(GlamGenericReason.class)
				.add(Expression.eq("reasonId", reason.getId()))
				.uniqueResult();

		// A missing row adds an EntityNotFoundError to errors and returns null rather than
		// throwing, so callers must check both.
		if (glamGenericReason == null) {

			EntityNotFoundError enf = new EntityNotFoundError("reasonId", reason.getId().toString());
			errors.add(enf);

			return null;
		}

		Calendar.getInstance().getTime();

		// Note text, type and is deleted
		if (reason.getText() != null) {

			glamGenericReason.setReasonText(reason.getText());
		}
		// A null text or type leaves the stored value unchanged, while isDeleted is always reset
		// to false, so updating a soft-deleted reason restores it.
		if(reason.getType() != null) {
			glamGenericReason.setReasonType(reason.getType());
		}
		glamGenericReason.setIsDeleted(false);
		glamGenericReason.setLastChangedBy(getLastChangedById());

		s.update(glamGenericReason);

		// Returns the caller's object as given, not values reloaded from the row.
		return reason;
	}

	
	public GenericReason delete(
			Integer reasonId,
			ServiceErrorList errors)
					throws GlamException {

		final DatabaseHandler handler = DatabaseHandler.create(sessionFactory);

		return handler.transactOnce(
				(session, tx) -> {
					return delete(session, reasonId, errors);
				});

	}

	/**
	 * Soft delete: the row stays in the table with isDeleted set and deletedBy and deletedOn
	 * stamped. Buildfilter callers then exclude it unless includeDeleted asks for deleted rows. An
	 * unknown id adds an EntityNotFoundError and returns null.
	 */
	public GenericReason delete(
			Session s,
			Integer reasonId,
			ServiceErrorList errors)
					throws HibernateException {

		GlamGenericReason reason = (GlamGenericReason) s.createCriteria(GlamGenericReason.class)
				.add(Expression.eq("reasonId", reasonId))
				.uniqueResult();

		if (reason == null) {

			EntityNotFoundError enf = new EntityNotFoundError("reasonId", reasonId.toString());
			errors.add(enf);

			return null;
		}

		Date now = Calendar.getInstance().getTime();
		reason.setIsDeleted(true);
		reason.setDeletedBy(getLastChangedById());
		reason.setDeletedOn(now);
		reason.setLastChangedBy(getLastChangedById());

		s.save(reason);

		// Builds the returned object from the stored row, so it carries the row's current text and
		// type.
		GenericReason genericReason = new GenericReason();
		genericReason.setId(reason.getReasonId());
		genericReason.setText(reason.getReasonText());
		genericReason.setType(reason.getReasonType());

		return genericReason;
	}

}
