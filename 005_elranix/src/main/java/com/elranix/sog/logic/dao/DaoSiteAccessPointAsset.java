/*
 * Links a site point and a schema asset to an access point, edits that link's asset details and
 * features, and switches its operating mode, all through Hibernate criteria queries on
 * GlamSiteApAsset rows. Each public operation has two overloads. The first opens its own session
 * and, for writes, a transaction, then calls the Session overload, commits, and rolls back on
 * HibernateException. The Session overload does the work inside the caller's session. Failures and
 * rule breaks go into the caller's ServiceErrorList rather than being thrown, and every change to
 * a link, site or access point also saves a matching history row.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.dao.DaoHistoryAccessPoint;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamHisPoint;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoBase;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.EntityNotFoundErrorCK;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.UniquenessErrorTyped;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SiteAccessPointRule;
import com.elranix.sog.logic.api.SiteAsset;
import com.elranix.sog.logic.converter.ConverterLogicFeature;
import com.elranix.sog.logic.converter.ConverterSchemaAsset;
import com.elranix.sog.logic.converter.ConverterSite;
import com.elranix.sog.logic.dbo.GlamHisSite;
import com.elranix.sog.logic.dbo.GlamHisSiteApAsset;
import com.elranix.sog.logic.dbo.GlamLogicFeature;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class DaoSiteAccessPointAsset extends DaoBase {

	private static final Logger logger = LogManager.getLogger(DaoSiteAccessPointAsset.class);

	/**
	 * Each self-contained operation opens a fresh session from this factory and clears and closes
	 * it in its finally block, so no session outlives a call.
	 */
	protected SessionFactory sessionFactory = null;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	@Override
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public DaoSiteAccessPointAsset(SessionFactory factory) {
		this.sessionFactory = factory;
	}

	/**
	 * Builds the filter from one equality test per non-empty argument, combining them with the
	 * inherited and helper starting from null. If all three arguments are null or empty, the
	 * result stays null and getAll then applies no filter. A non-numeric assetId is logged and its
	 * test is dropped, so siteId "S1", apId "" and assetId "x" filter on the site alone.
	 */
	public Criterion buildFilter(String siteId, String apId, String assetId) {

		Criterion filter = null;
		if (!GeneralUtils.isNullOrEmpty(siteId)) {
			filter = and(filter, Expression.eq("glamSiteApAssetPK.sitePointId", siteId));
		}
		if (!GeneralUtils.isNullOrEmpty(apId)) {
			filter = and(filter, Expression.eq("accessPointId", apId));
		}
		if (!GeneralUtils.isNullOrEmpty(assetId)) {
			try {
				int intAssetId = Integer.parseInt(assetId);
				filter = and(filter, Expression.eq("glamSiteApAssetPK.assetId", intAssetId));
			} catch (NumberFormatException ex) {
				logger.error("Could not prase assetId: " + assetId);
			}
		}
		return filter;
	}

	/**
	 * Starts from an empty result with count 0, so a HibernateException gives the caller that
	 * empty result; the failure is only logged.
	 */
	public CenterResult<SiteAccessPointRule> getAll(int limit, int offset, String order, Criterion filter) {

		CenterResult<SiteAccessPointRule> result = new CenterResult<SiteAccessPointRule>(0);
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			result = getAll(s, limit, offset, order, filter);

		} catch (HibernateException ex) {
			logger.error("Could not retrieve all site rule points " + ex);
		} finally {
			if (s != null) {
				// Clearing before closing detaches every entity loaded in this read-only session.
				s.clear();
				s.close();
			}
		}
		return result;
	}

	/**
	 * Runs a count query and then the page query on the same criteria, so both use one filter and
	 * join; the count is the total number of matches regardless of limit and offset.
	 */
	public CenterResult<SiteAccessPointRule> getAll(Session s, int limit, int offset, String order, Criterion filter) {
		CenterResult<SiteAccessPointRule> result = new CenterResult<>();
		// query
		Criteria crit = s.createCriteria(GlamSiteApAsset.class);
		if (filter != null) {
			crit = crit.add(filter);
		}
		// The left outer join keeps links that have no matching schema asset in both the count and
		// the page.
		crit.createCriteria("glamSchemaAsset", "asset", Criteria.LEFT_JOIN);

		Number num = (Number) crit.setProjection(Projections.count(Projections.property("glamSiteApAssetPK.assetId").toString())).uniqueResult();

		// The count query returns a number, so the page is read only when that number is present.
		if (num != null) {
			result.setCount(num.intValue());
			// Clearing the projection turns the criteria back into an entity query. The result
			// transformer is then set again because setting a projection replaces it.
			crit.setProjection(null);

			// Distinct-root filtering runs in memory on the rows already limited in SQL, so a page
			// can hold fewer than limit entries.
			crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

			// offset is the zero-based index of the first row and limit the page size; for
			// example, limit 10 with offset 20 returns matches 21 to 30.
			List<GlamSiteApAsset> glamSiteApAssets = crit.setMaxResults(limit).setFirstResult(offset).list();
			if (glamSiteApAssets != null) {
				for (GlamSiteApAsset glamSiteApAsset : glamSiteApAssets) {

					// Only the three identifiers are copied; site, asset and lock details are left
					// unset.
					SiteAccessPointRule siteApRule = new SiteAccessPointRule();
					siteApRule.setPointId(glamSiteApAsset.getGlamSiteApAssetPK().getSitePointId());
					siteApRule.setApId(glamSiteApAsset.getAccessPointId());
					siteApRule.setAssetId(glamSiteApAsset.getGlamSiteApAssetPK().getAssetId());
					result.getList().add(siteApRule);
				}
			}
		}
		return result;
	}

	/**
	 * Wraps the Session overload in its own transaction. Hibernate failures are rolled back and
	 * turned into errors. When the inner call returns early with validation or conflict errors, it
	 * has written nothing, so the commit has no effect.
	 */
	public void assign(String siteId, Integer assetId, String apId, boolean force, ServiceErrorList errors) {

		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			assign(s, siteId, assetId, apId, force, errors);
			s.getTransaction().commit();

		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not add new site schema asset. " + ex);
			// MySQL error 1062 is a duplicate-key violation. The constraint name in the message
			// tells which pair clashed: unq_site_point_id_asset_id maps to siteId plus assetId,
			// and any other duplicate key is reported against apId.
			if (ex.getCause() != null && ex.getCause() instanceof SQLException) {
				SQLException sqlEx = (SQLException) ex.getCause();
				if (sqlEx.getErrorCode() == 1062) {

					logger.error("Duplicate operation and asset rule was found!");

					if (sqlEx.getMessage().contains("unq_site_point_id_asset_id")) {
						UniquenessError error = new UniquenessError();
						error.setFieldName("siteId");
						error.setIsRequired(true);
						errors.add(error);

						error = new UniquenessError();
						error.setFieldName("assetId");
						error.setIsRequired(true);
						errors.add(error);
					} else {
						UniquenessError error = new UniquenessError();
						error.setFieldName("apId");
						error.setIsRequired(true);
						errors.add(error);
					}
				} else {
					// Any other SQL error, or a failure with no SQL cause, becomes a generic
					// internal error with code SFC_ERROR.
					errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
				}
			} else {
				errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * Sequence: check that the site, access point and asset all exist; find conflicting links;
	 * report or remove them, depending on force; then create or revive the link and refresh the
	 * access point. Any error already in errors stops the method before it writes anything.
	 */
	public void assign(Session s, String siteId, Integer assetId, String apId, boolean force, ServiceErrorList errors)
			throws HibernateException {

		GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class).add(Expression.eq("sitePointId", siteId))
				.uniqueResult();
		// The three lookups all run before the check below, so every missing entity is reported in
		// one call.
		if (glamSite == null) {
			EntityNotFoundError enf = new EntityNotFoundError("siteId", siteId);
			errors.add(enf);
		}
		GlamAccessPoint glamAccessPoint = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
				.add(Expression.eq("accessPointId", apId)).uniqueResult();
		if (glamAccessPoint == null) {
			EntityNotFoundError enf = new EntityNotFoundError("apId", apId);
			errors.add(enf);
		}

		GlamSchemaAsset glamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class)
				.add(Expression.eq("assetId", assetId)).uniqueResult();
		if (glamAsset == null) {
			EntityNotFoundError enf = new EntityNotFoundError("assetId", assetId.toString());
			errors.add(enf);
		}
		if (!errors.isEmpty()) {
			return;
		}
		String userId = SecurityUtils.getUserId();

		// Finds the link that already uses this access point for a different site or asset. For
		// example, if A1 is linked to S1 and asset 5, assigning A1 to S2 and asset 5 finds that
		// row. uniqueResult throws a HibernateException if more than one row matches.
		Conjunction con = Expression.conjunction();
		con.add(Expression.eq("accessPointId", apId));
		Disjunction dis = Expression.disjunction();
		dis.add(Expression.ne("glamSiteApAssetPK.sitePointId", siteId));
		dis.add(Expression.ne("glamSiteApAssetPK.assetId", assetId));

		con.add(dis);

		GlamSiteApAsset existingSiteApAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class).add(con)
				.uniqueResult();

		logger.warn("assign siteid: " + siteId + " to assetid: " + assetId + " lock: " + apId);

		// Finds a live, non-deleted link for this same site and asset that points at a different
		// access point. For example, assigning A2 to S1 and asset 5 while S1 and asset 5 use A1
		// finds the A1 row.
		con = Expression.conjunction();
		con.add(Expression.eq("glamSiteApAssetPK.sitePointId", siteId));
		con.add(Expression.eq("glamSiteApAssetPK.assetId", assetId));
		con.add(Expression.ne("accessPointId", apId));
		con.add(Expression.eq("isDeleted", false));
		GlamSiteApAsset siteExistAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class).add(con)
				.uniqueResult();
		// With force, both conflicts are removed before the new link is written. Without force,
		// the first conflict is reported with its details and nothing is changed; an access point
		// conflict takes precedence over a site asset conflict.
		if (force) {

			handleExistLock(s, existingSiteApAsset);
			handleExistSiteAsset(s, siteExistAsset);
		} else {
			if (existingSiteApAsset != null) {
				UniquenessErrorTyped<SiteAccessPointRule> error = new UniquenessErrorTyped<>();
				error.setFieldName("ap");
				SiteAccessPointRule siteApRule = new SiteAccessPointRule();
				siteApRule.setPointId(existingSiteApAsset.getGlamSiteApAssetPK().getSitePointId());
				siteApRule.setAssetId(existingSiteApAsset.getGlamSiteApAssetPK().getAssetId());
				siteApRule.setSite(ConverterSite.fromDbo(existingSiteApAsset.getGlamSite()));
				siteApRule.setAsset(ConverterSchemaAsset.fromDbo(existingSiteApAsset.getGlamSchemaAsset()));
				error.setValue(siteApRule);
				error.setIsRequired(true);
				errors.add(error);

				return;
			} else if (siteExistAsset != null) {

				UniquenessErrorTyped<SiteAccessPointRule> error = new UniquenessErrorTyped<>();
				error.setFieldName("siteAsset");
				error.setIsRequired(true);
				SiteAccessPointRule sa = new SiteAccessPointRule();
				sa.setApId(siteExistAsset.getAccessPointId());
				sa.setAssetId(siteExistAsset.getGlamSiteApAssetPK().getAssetId());
				sa.setPointId(siteExistAsset.getGlamSiteApAssetPK().getSitePointId());
				sa.setLock(new ConverterLock().toAPIInstance(siteExistAsset.getGlamAccessPoint()));
				sa.setAsset(ConverterSchemaAsset.fromDbo(siteExistAsset.getGlamSchemaAsset()));
				sa.setSite(ConverterSite.fromDbo(siteExistAsset.getGlamSite()));
				error.setValue(sa);

				errors.add(error);
				return;
			}
		}
		// Reuses any row with the same site and asset key, including a soft-deleted one, and
		// revives it, so the key is never inserted twice.
		GlamSiteApAssetPK pk = new GlamSiteApAssetPK(siteId, assetId);
		GlamSiteApAsset checkSiteApAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
				.add(Expression.eq("glamSiteApAssetPK", pk)).uniqueResult();

		GlamSiteApAsset newSiteApAsset = null;

		if (checkSiteApAsset == null) {
			newSiteApAsset = new GlamSiteApAsset(pk);
		} else {
			newSiteApAsset = checkSiteApAsset;
		}
		newSiteApAsset.setIsDeleted(false);
		newSiteApAsset.setLastChangedBy(userId);
		newSiteApAsset.setAccessPointId(apId);
		s.saveOrUpdate(newSiteApAsset);

		// The history row is built after saveOrUpdate, so it copies the link's saved state.
		GlamHisSiteApAsset hisApAsset = GlamHisSiteApAsset.added(newSiteApAsset);
		s.save(hisApAsset);

		// The access point's description becomes the asset name, and its location is copied from
		// the site's point only when the site has one; otherwise the old location is kept.
		StringBuilder apName = new StringBuilder();

		apName.append(glamAsset.getSchasName());
		glamAccessPoint.setAccessPointDescription(apName.toString());

		if (glamSite.getGlamPoint() != null) {
			glamAccessPoint.setAccessPointLocation(glamSite.getGlamPoint().getPointLocation());
		}
		s.update(glamAccessPoint);

		// Records the access point change as an UPDATED history row, stamped with the current time
		// and the requesting user.
		DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
		GlamHisAccessPoint glamHisAp = daoHisAp.fromAccessPoint(glamAccessPoint, userId);
		glamHisAp.setLastChangedOn(Calendar.getInstance().getTime());
		glamHisAp.setHisAction("UPDATED");
		s.save(glamHisAp);
	}

	/**
	 * Removes a link whose access point is being reassigned. The link's site is marked invalid
	 * first, and the link row is then deleted outright rather than soft-deleted.
	 */
	protected void handleExistLock(Session s, GlamSiteApAsset siteApAsset) throws HibernateException {
		if (siteApAsset != null) {
			logger.warn("delete handleexistlock");
			if (logger.isDebugEnabled()) {
				logger.debug("Remove this access point from previous asset...");
			}

			GlamSite glamSite = siteApAsset.getGlamSite();
			// save returns the generated id of the point snapshot, which the site history row then
			// references, so the invalidation is tied to the point state at that moment.
			GlamHisPoint hisPoint = GlamHisPoint.updated(glamSite.getGlamPoint());
			Long id = (Long) s.save(hisPoint);

			GlamHisSite hisSite = GlamHisSite.inValidated(glamSite);
			hisSite.setHisPointId(id);
			s.save(hisSite);

			siteApAsset.getGlamSite().setSiteValid(false);
			siteApAsset.getGlamSite().invalidate();

			s.update(siteApAsset.getGlamSite());

			s.delete(siteApAsset);

			// create entry in history for the removed site access point asset
			GlamHisSiteApAsset hisApAsset = GlamHisSiteApAsset.deleted(siteApAsset);
			s.save(hisApAsset);
			// Flushing sends the delete to the database before assign saves the new link. At
			// flush, Hibernate otherwise runs inserts ahead of deletes, which could break a unique
			// key on the access point.
			s.flush();
		}
	}

	/**
	 * Removes the live link that holds this site and asset with another access point. The site is
	 * invalidated as in handleExistLock, and the displaced access point is relabelled and loses
	 * its location, so it is no longer tied to the site.
	 */
	protected void handleExistSiteAsset(Session s, GlamSiteApAsset siteExistAsset) throws HibernateException {
		if (siteExistAsset != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Remove this access point from previous asset...");
			}

			GlamSite glamSite = siteExistAsset.getGlamSite();
			GlamHisPoint hisPoint = GlamHisPoint.updated(glamSite.getGlamPoint());
			Long id = (Long) s.save(hisPoint);

			GlamHisSite hisSite = GlamHisSite.inValidated(glamSite);
			hisSite.setHisPointId(id);
			s.save(hisSite);

			siteExistAsset.getGlamSite().setSiteValid(false);
			siteExistAsset.getGlamSite().invalidate();
			s.update(siteExistAsset.getGlamSite());

			// change the access point description and remove its location
			StringBuilder apName = new StringBuilder();

			// With a site point described as "Main St" and an asset named "ATM1", the label is
			// "[OLD] Main St-ATM1". Without a point it is "[OLD]ATM1", with no space.
			apName.append("[OLD]");
			if (glamSite.getGlamPoint() != null) {
				apName.append(" ");
				apName.append(glamSite.getGlamPoint().getPointDesc());
				apName.append("-");
			}
			apName.append(siteExistAsset.getGlamSchemaAsset().getSchasName());

			siteExistAsset.getGlamAccessPoint().setAccessPointDescription(apName.toString());
			siteExistAsset.getGlamAccessPoint().setAccessPointLocation(null);

			s.update(siteExistAsset.getGlamAccessPoint());
			DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
			GlamHisAccessPoint glamHisAp = daoHisAp.fromAccessPoint(siteExistAsset.getGlamAccessPoint(),
					SecurityUtils.getUserId());
			glamHisAp.setLastChangedOn(Calendar.getInstance().getTime());
			glamHisAp.setHisAction("UPDATED");
			s.save(glamHisAp);

			s.delete(siteExistAsset);

			// create entry in history for the removed site access point asset
			GlamHisSiteApAsset hisApAsset = GlamHisSiteApAsset.deleted(siteExistAsset);
			s.save(hisApAsset);
			// The flush writes the delete before the caller writes the replacement link, for the
			// same reason as in handleExistLock.
			s.flush();
		}
	}

	/**
	 * Every Hibernate failure is rolled back and reported as a generic SFC_ERROR internal error;
	 * unlike assign, duplicate keys are not singled out.
	 */
	public void createUpdateAssetDetails(SiteAccessPointRule assetDetails, ICashMangementEngine ruleEngine,
			ServiceErrorList errors) {

		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			createUpdateAssetDetails(s, assetDetails, ruleEngine, errors);
			s.getTransaction().commit();

		} catch (HibernateException ex) {
			// Failures are rolled back, logged and reported in errors.
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
				s.getTransaction().rollback();
			logger.error("createUpdateAssetDetails - Failed. " + ex);
			errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
	
	private void checkAssetSerialUnique(Session s, SiteAccessPointRule assetDetails, GlamSiteApAssetPK pk, ServiceErrorList errors) throws HibernateException {
		Conjunction con = Expression.conjunction();
		con.add(Expression.eq("apAssetSerial", assetDetails.getAssetSerial()));
		GlamSiteApAsset checkAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class).add(con).uniqueResult();

		if (checkAsset != null && !checkAsset.getIsDeleted() && !checkAsset.getGlamSiteApAssetPK().equals(pk)) {
			logger.warn("Requested endpoint serial already in use. Cannot use: " + assetDetails.getAssetSerial());
			UniquenessError uq = new UniquenessError();
			uq.setFieldName("assetSerial");
			uq.setFieldValue(assetDetails.getAssetSerial());
			errors.add(uq);
		} else if (checkAsset != null && checkAsset.getIsDeleted())
		{ 
			if (logger.isDebugEnabled()) {
				logger.debug("Deleted asset found...removing asset serial number from it.");
			}
			// need to nullify the AP Asset Serial so it can be re-used!
			checkAsset.setApAssetSerial(null);
			s.update(checkAsset);

		}
	}
	/**
	 * Applies the request's features to one site asset link. A null feature array leaves features
	 * unchanged. The array is copied and walked from last to first.
	 */
	private void handleAssetFeatures(Session s, String userId, GlamSiteApAsset glamSiteAsset, SiteAccessPointRule rule) {
		if (rule.getFeatures() == null) {
			return;
		}

		LogicFeature[] temp = Arrays.copyOf(rule.getFeatures(), rule.getFeatures().length);

		for (int i = temp.length - 1; i >= 0; i--) {
			// the API Instance to Deal with
			LogicFeature apiFeature = temp[i];

			// A feature with an id is updated in place. If no logic feature has that id,
			// the feature is skipped silently.
			if (apiFeature.getId() != null) { // modifying an existing feature i.e with Id!!
				GlamLogicFeature glamLogicFeature = (GlamLogicFeature) s.createCriteria(GlamLogicFeature.class)
						.add(Expression.eq("featureId", apiFeature.getId())).uniqueResult();
				if (glamLogicFeature != null) {
					ConverterLogicFeature.update(userId, apiFeature, glamLogicFeature);
					s.update(glamLogicFeature);
				}
			} else { // check that it does not exist yet!!
				// A feature without an id is matched by type against every schema feature of this
				// asset, so one request feature can touch several schema features of the same
				// type.
				List<GlamSchemaAssetFeature> existingList = s.createCriteria(GlamSchemaAssetFeature.class)
						.add(Expression.eq("schemaAssetId", glamSiteAsset.getGlamSiteApAssetPK().getAssetId())).list();

				boolean existFound = false;

				for (GlamSchemaAssetFeature exist : existingList) {
					GlamLogicFeature glamFeature = exist.getGlamLogicFeature();

					if (apiFeature.getType() == glamFeature.getFeatureType()) {
						List<GlamSiteApAssetFeature> items = s.createCriteria(GlamSiteApAssetFeature.class)
								.add(Expression.eq("safId", exist.getSafId()))
								.add(Expression.eq("sitePointId",
										glamSiteAsset.getGlamSiteApAssetPK().getSitePointId()))
								.add(Expression.eq("assetId", glamSiteAsset.getGlamSiteApAssetPK().getAssetId()))
								.list();

						// If this site and asset already have an instance of the schema feature,
						// its logic feature is overwritten from the request, and the first
						// instance found is the one used.
						if (items != null && !items.isEmpty()) {
							GlamLogicFeature exitApFeature = items.get(0).getGlamLogicFeature();
							ConverterLogicFeature.update(userId, apiFeature, exitApFeature);
							s.update(exitApFeature);
						} else {
							LogicFeature template = ConverterLogicFeature.fromDbo(glamFeature);
							// we need to ensure that warrant logic instance matches the feature instance
							if (ConverterLogicFeature.warrantInstance(template, apiFeature)) {
								// The instance is saved first so that its generated saafId exists
								// before the new logic feature is linked to it.
								GlamSiteApAssetFeature instance = new GlamSiteApAssetFeature();
								instance.setAssetId(glamSiteAsset.getGlamSiteApAssetPK().getAssetId());
								instance.setSitePointId(glamSiteAsset.getGlamSiteApAssetPK().getSitePointId());
								instance.setSafId(exist.getSafId());
								instance.setLastChangedBy(userId);
								s.save(instance);
								GlamLogicFeature glamAssetInstance = ConverterLogicFeature.create(userId, apiFeature);
								glamAssetInstance.setSaafId(instance.getSaafId());
								s.save(glamAssetInstance);
							}
						}
					}
				}
			}

		}

	}

	/**
	 * Checks that the site and asset exist and that the serial is free, then creates or updates
	 * the link's detail fields and applies its features. Every error path returns before the link
	 * itself is written.
	 */
	public void createUpdateAssetDetails(Session s, SiteAccessPointRule assetDetails, ICashMangementEngine ruleEngine,
			ServiceErrorList errors) throws HibernateException {

		GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
				.add(Expression.eq("sitePointId", assetDetails.getPointId())).uniqueResult();
		if (glamSite == null) {
			EntityNotFoundError enf = new EntityNotFoundError("siteId", assetDetails.getPointId());
			errors.add(enf);
		}

		GlamSchemaAsset glamAsset = (GlamSchemaAsset) s.createCriteria(GlamSchemaAsset.class)
				.add(Expression.eq("assetId", assetDetails.getAssetId())).uniqueResult();
		if (glamAsset == null) {
			EntityNotFoundError enf = new EntityNotFoundError("assetId", assetDetails.getAssetId().toString());
			errors.add(enf);
		}

		if (!errors.isEmpty()) {
			return;
		}

		// A live link with this serial under a different site and asset key is a uniqueness error.
		// If a soft-deleted link holds the serial instead, its serial is cleared so the serial can
		// be reused. A link under the same key may keep its own serial.
		Conjunction con = Expression.conjunction();
		con.add(Expression.eq("apAssetSerial", assetDetails.getAssetSerial()));
		GlamSiteApAsset checkAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class).add(con).uniqueResult();

		if (checkAsset != null && !checkAsset.getIsDeleted() && !checkAsset.getGlamSiteApAssetPK()
				.equals(new GlamSiteApAssetPK(glamSite.getSitePointId(), glamAsset.getAssetId()))) {
			logger.warn("Requested endpoint serial already in use. Cannot use: " + assetDetails.getAssetSerial());
			UniquenessError uq = new UniquenessError();
			uq.setFieldName("assetSerial");
			uq.setFieldValue(assetDetails.getAssetSerial());
			errors.add(uq);
		} else if (checkAsset != null && checkAsset.getIsDeleted())
		{ 
			if (logger.isDebugEnabled()) {
				logger.debug("Deleted asset found...removing asset serial number from it.");
			}
			// need to nullify the AP Asset Serial so it can be re-used!
			checkAsset.setApAssetSerial(null);
			s.update(checkAsset);

		}
		if (!errors.isEmpty()) {
			return;
		}
		String userId = SecurityUtils.getUserId();

		GlamSiteApAsset siteApAssetDetails = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
				.add(Expression.eq("glamSiteApAssetPK.sitePointId", assetDetails.getPointId()))
				.add(Expression.eq("glamSiteApAssetPK.assetId", assetDetails.getAssetId()))
				.uniqueResult();

		// A new row is created without an access point id; assign is what sets that field.
		if (siteApAssetDetails == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Creating asset details for this site and asset so long.");
			}
			GlamSiteApAssetPK newApAssetPK = new GlamSiteApAssetPK(assetDetails.getPointId(),
					assetDetails.getAssetId());
			GlamSiteApAsset newApAsset = new GlamSiteApAsset(newApAssetPK);
			newApAsset.setLastChangedBy(userId);
			newApAsset.setApAssetSerial(assetDetails.getAssetSerial());
			newApAsset.setApAssetMake(assetDetails.getAssetMake());
			newApAsset.setApAssetModel(assetDetails.getAssetModel());
			newApAsset.setApAssetAltName(assetDetails.getAssetAltName());

			if (assetDetails.getAssetSerialAlt() != null) {
				newApAsset.setApAssetSerialAlt(assetDetails.getAssetSerialAlt());
			}

			// On create, a missing entry type defaults to INHERIT. The update branch instead
			// leaves the stored value alone when none is given.
			if (assetDetails.getEntryType() != null) {
				newApAsset.setApEntryType(assetDetails.getEntryType());
			} else {
				newApAsset.setApEntryType(ICommonEnums.eApEntryType.INHERIT);
			}

			// When the rule engine treats the asset type as non-clearing, the clearing device is
			// forced to INHERIT whatever the request says. A null rule engine leaves the field
			// untouched.
			if (ruleEngine != null) {
				if (ruleEngine.isNonClearingDevice(glamAsset.getAssetType())) {
					newApAsset.setApClearingDevice(ICommonEnums.eClearingDevice.INHERIT);
				} else {
					if (assetDetails.getClearingDevice() != null) {
						newApAsset.setApClearingDevice(assetDetails.getClearingDevice());
					}
				}
			}
			newApAsset.setIsDeleted(false);
			newApAsset.setLastChangedBy(userId);
			s.saveOrUpdate(newApAsset);

			GlamHisSiteApAsset hisSiteAp = GlamHisSiteApAsset.added(newApAsset);
			s.save(hisSiteAp);

			// Features are handled after the link is saved, since feature instances are keyed by
			// the link's site and asset.
			handleAssetFeatures(s, userId, newApAsset, assetDetails);

		} else {
			siteApAssetDetails.setLastChangedBy(userId);
			// Serial, make, model and alternate name are overwritten even when the request leaves
			// them null; alternate serial, entry type and clearing device change only when given.
			siteApAssetDetails.setApAssetSerial(assetDetails.getAssetSerial());
			siteApAssetDetails.setApAssetMake(assetDetails.getAssetMake());
			siteApAssetDetails.setApAssetModel(assetDetails.getAssetModel());
			siteApAssetDetails.setApAssetAltName(assetDetails.getAssetAltName());
			if (assetDetails.getAssetSerialAlt() != null) {
				siteApAssetDetails.setApAssetSerialAlt(assetDetails.getAssetSerialAlt());
			}
			if (assetDetails.getEntryType() != null) {
				siteApAssetDetails.setApEntryType(assetDetails.getEntryType());
			}
			if (ruleEngine != null) {
				if (ruleEngine.isNonClearingDevice(glamAsset.getAssetType())) {
					siteApAssetDetails.setApClearingDevice(ICommonEnums.eClearingDevice.INHERIT);
				} else {
					if (assetDetails.getClearingDevice() != null) {
						siteApAssetDetails.setApClearingDevice(assetDetails.getClearingDevice());
					}
				}
			}
			s.update(siteApAssetDetails);
			GlamHisSiteApAsset hisSiteAp = GlamHisSiteApAsset.updated(siteApAssetDetails);
			s.save(hisSiteAp);

			handleAssetFeatures(s, userId, siteApAssetDetails, assetDetails);
		}
	}

	/**
	 * Returns null if the inner call throws. Such failures are rolled back and logged, but nothing
	 * is added to errors.
	 */
	public List<SiteAsset> changeSiteAssetMode(List<SiteAsset> sites, ServiceErrorList errors) {
		Session s = null;
		List<SiteAsset> site = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			site = changeSiteAssetMode(s, sites, errors);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not change site asset modes. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return site;
	}

	/**
	 * Each entry is handled on its own. A missing link adds a composite not-found error and
	 * processing moves on to the next entry, so one bad entry does not stop the others.
	 */
	public List<SiteAsset> changeSiteAssetMode(Session s, List<SiteAsset> sites, ServiceErrorList errors) throws HibernateException {

		List<SiteAsset> changedSites = new ArrayList<>();
		String requestingUserId = SecurityUtils.getUserId();
		if (sites != null) {
			for (SiteAsset siteAsset : sites) {

				GlamSiteApAsset glamSiteAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
						.add(Expression.eq("glamSiteApAssetPK.sitePointId", siteAsset.getPointId()))
						.add(Expression.eq("glamSiteApAssetPK.assetId", siteAsset.getAssetId()))
						.uniqueResult();
				if (glamSiteAsset != null) {
					// A null requested mode toggles the current mode: MAINTENANCE becomes
					// OPERATIONAL, and any other current mode, null included, becomes MAINTENANCE.
					if (siteAsset.getMode() == null) {
						if (glamSiteAsset.getApMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
							glamSiteAsset.setApMode(ICommonEnums.eSiteorAssetMode.OPERATIONAL);
						} else {
							glamSiteAsset.setApMode(ICommonEnums.eSiteorAssetMode.MAINTENANCE);
						}
					} else {
						glamSiteAsset.setApMode(siteAsset.getMode());
					}
					glamSiteAsset.setLastChangedBy(requestingUserId);
					
					GlamHisSiteApAsset hisSiteAsset = GlamHisSiteApAsset.modeChanged(glamSiteAsset);
					s.save(hisSiteAsset);
					s.update(glamSiteAsset);
					
					// Invalidate the site if it is still valid
					GlamSite glamSite = glamSiteAsset.getGlamSite();
					// Only a site that is still valid is invalidated and given a history row, so
					// repeated mode changes do not pile up invalidation records.
					if (glamSite.getSiteValid()) {
						if (logger.isDebugEnabled()) {
							logger.debug("Site needs to be invaldiated.");
						}
						glamSite.invalidate();
						glamSite.setLastChangedBy(requestingUserId);

						s.update(glamSite);

						GlamHisSite hisSite = GlamHisSite.inValidated(glamSite);
						s.save(hisSite);
					}
					
					// The caller's input object is updated with the resulting mode and returned,
					// because entities are detached at the end of each pass.
					siteAsset.setMode(glamSiteAsset.getApMode());
					changedSites.add(siteAsset);
					
				} else {
					logger.error("Site asset not found for id: " + siteAsset.getPointId() + " asset id: "
							+ siteAsset.getAssetId());
					// A null asset id is written as the text "null" so that the error's key values
					// stay non-null.
					errors.add(new EntityNotFoundErrorCK(new String[] { "pointId", "assetId" },
							new String[] { siteAsset.getPointId(), siteAsset.getAssetId() == null ? "null" : siteAsset.getAssetId().toString() }));
				}
				// Flushing and clearing on every pass writes each change as soon as it is made and
				// keeps the session from growing with the size of the list.
				s.flush();
				s.clear();
			}

		}
		return changedSites;
	}
}
