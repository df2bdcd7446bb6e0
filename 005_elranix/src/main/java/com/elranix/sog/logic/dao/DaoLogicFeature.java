/*
 * Data access for logic features: building filters, paged listing, create, update and delete, and
 * linking features to schema assets and to site-specific asset copies. Each public operation comes
 * in two forms: a wrapper that opens its own session, runs the session-taking variant, then clears
 * and closes the session, and that variant, which does the queries and writes. Writing wrappers
 * also begin a transaction, commit it on success and roll it back on HibernateException.
 * Validation problems go into the caller's ServiceErrorList instead of being thrown, and the
 * changed-by value for asset-link operations comes from the userId field.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetFeature;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.converter.ConverterLogicFeature;
import com.elranix.sog.logic.converter.ConverterSchemaAsset;
import com.elranix.sog.logic.dbo.GlamLogicFeature;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DaoLogicFeature extends DaoNumericId<GlamLogicFeature> {

	private final static Logger logger = LogManager.getLogger(DaoLogicFeature.class);
	/**
	 * Maps public sort keys to entity property names; only "name" is known, and any other key,
	 * including null, sorts by featureName.
	 */
	private final static Map<String,String> ORDER_MAP;
	static {
		Map<String,String> temp = new HashMap<String,String>();
		temp.put("name", "featureName");
		ORDER_MAP = Collections.unmodifiableMap(temp);
	}
	/**
	 * Changed-by value for methods that take no userId argument (the schema-asset and site-asset
	 * link methods), so it must be set with setUserId before they are called.
	 */
	private String userId;
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public DaoLogicFeature() {
		super();
	}
	
	/**
	 * The session-opening methods use this sessionFactory, so it must be non-null before any of
	 * them is called.
	 */
	public DaoLogicFeature(SessionFactory sessionFactory) {
		super();
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * Returns a Criterion that ANDs together whichever of the three optional inputs are present;
	 * if none are, the result stays null, and getAll then adds no restriction.
	 */
	public Criterion buildFilter(String template, String name, String type) {
		Criterion filter = null;
		
		if (GeneralUtils.isNotNullOrEmpty(template)) {
			// Any text other than "true", in any letter case, means non-templates: "TRUE" selects
			// isTemplate = true, "yes" selects isTemplate = false.
			boolean templateOnly = "true".equals(template.toLowerCase());
			filter = and(filter, Expression.eq("isTemplate", templateOnly));
		}

		// The name match goes through the inherited like helper, which receives the raw name, so
		// empty-name handling is up to that helper.
		filter = like(filter, name, "featureName");
		
		if (GeneralUtils.isNotNullOrEmpty(type)) {
			try {
				LogicFeature.eLogicFeatureType featureType = LogicFeature.eLogicFeatureType.fromValue(type);
				filter = and(filter, Expression.eq("featureType", featureType));
			} catch (IllegalArgumentException ex) {
				// An unknown type is only logged, so the filter then places no restriction on
				// feature type.
				logger.warn("Value for " + type + " is not valid enum for 'LogicFeature.eLogicFeatureType'");
			}
		}
		
		return filter;
	}
	
	/**
	 * Read-only wrapper: no transaction is opened, and on HibernateException it returns an empty
	 * result with no count set.
	 */
	public CenterResult<LogicFeature> getAll(int limit, int offset, String order, Criterion filter) {
		CenterResult<LogicFeature> result = new CenterResult<LogicFeature>();
		
		Session s = null;
		
		try {
			s = sessionFactory.openSession();

			result = getAll(s, limit, offset, order, filter);
			
		} catch (HibernateException ex) {
			logger.error("Could not retrieve all schemas. " + ex);
			return result;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Runs two queries on one Criteria: first a distinct id count over the filter for the total,
	 * then the ordered page of entities, each converted to a LogicFeature.
	 */
	public CenterResult<LogicFeature> getAll(Session s, int limit, int offset, String order, Criterion filter) {
		
		CenterResult<LogicFeature> result = new CenterResult<LogicFeature>();
		
		Criteria crit = s.createCriteria(GlamLogicFeature.class);
		if (filter!=null) {
			crit = crit.add(filter);
		}
		
		String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "featureName";
		// The count ignores limit and offset, so it is the total number of matches; with limit 10
		// and offset 20 the list holds at most 10 items while the count may be, say, 57.
		Number num = (Number) crit
			    .setProjection(Projections.countDistinct(Projections.id().toString()))
			    .uniqueResult();
		if (num!=null) {
			result.setCount(num.intValue());
			// The count projection must be removed before listing, or the second query would
			// return the count again instead of entities.
			crit.setProjection(null); //got total count, reset projection
			// Distinct-root mode keeps joins from repeating the same feature in the list.
			crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY); //critical for joins
			List<GlamLogicFeature> glamFeatures = crit
					.addOrder(Order.asc(hibOrder))
					.setMaxResults(limit)
					.setFirstResult(offset)
					.list();
			if (glamFeatures!=null ) {
				for (GlamLogicFeature glamFeature : glamFeatures) {
					LogicFeature lf = ConverterLogicFeature.fromDbo(glamFeature);
					result.getList().add(lf);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Read-only wrapper around the session variant; on HibernateException it logs and returns an
	 * empty list.
	 */
	public List<AssetFeature> findFor(String siteId, String featureType, String assetIds) {
		List<AssetFeature> result = new ArrayList<AssetFeature>();
		
		Session s = null;
		
		try {
			s = sessionFactory.openSession();

			result = findFor(s, siteId, featureType, assetIds);
			
		} catch (HibernateException ex) {
			logger.error("Could not retrieve all schemas. " + ex);
			return result;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return result;
	}

	/**
	 * Merges template features linked to a schema asset with site-specific overrides for one site
	 * and asset, keeping only features of the given type that end up enabled.
	 */
	public List<AssetFeature> findFeatures(Session s, Integer assetId, String sitePointId, LogicFeature.eLogicFeatureType ft) {
		List<AssetFeature> features = new ArrayList<>();
		// Template side: links of this schema asset whose feature is enabled and of the requested
		// type.
		List<GlamSchemaAssetFeature> assetFeatures = s.createCriteria(GlamSchemaAssetFeature.class)
				.add(Expression.eq("schemaAssetId",assetId))
				.createCriteria("glamLogicFeature", "feature", Criteria.LEFT_JOIN)
				.add(Expression.eq("feature.enabled", true))
				.add(Expression.eq("feature.featureType", ft))
				.list();
		// Override side: site copies for this site point and asset of the requested type; enabled
		// is not filtered here, so disabled overrides are fetched and checked in the loop.
		List<GlamSiteApAssetFeature> siteApAssetFeatures = s.createCriteria(GlamSiteApAssetFeature.class)
			.add(Expression.eq("sitePointId", sitePointId))	
			.add(Expression.eq("assetId", assetId))
			.createCriteria("glamLogicFeature", "glamLogicFeature", Criteria.LEFT_JOIN)
			.add(Expression.eq("glamLogicFeature.featureType", ft))
			.list();
	
		// override site schema asset features
		for(GlamSchemaAssetFeature glamAssetFeature: assetFeatures) {
			boolean foundSiteAssetFeature = false;
			boolean isFeatureEnabled = true;
			AssetFeature assetFeature = new AssetFeature();
			assetFeature.setAsset(ConverterSchemaAsset.fromDbo(glamAssetFeature.getGlamSchemaAsset()));
			// Overrides are matched to a template link by safId; if several match, the last one in
			// the list supplies the feature and the enabled flag.
			for(GlamSiteApAssetFeature siteAssetFeature: siteApAssetFeatures)	
				if (glamAssetFeature.getSafId().equals(siteAssetFeature.getSafId())) {
					foundSiteAssetFeature = true;
					assetFeature.setFeature(ConverterLogicFeature.fromDbo(siteAssetFeature.getLogicFeature()));
					// A disabled override hides the feature even though its template is enabled:
					// template enabled plus override disabled gives no entry for that link.
					isFeatureEnabled = siteAssetFeature.getLogicFeature().getEnabled();
				}
			if (!foundSiteAssetFeature)
				assetFeature.setFeature(ConverterLogicFeature.fromDbo(glamAssetFeature.getLogicFeature()));
			if (isFeatureEnabled)
				features.add(assetFeature);
		}
		return features;
	}
	
	public List<AssetFeature> findFor(Session s, String siteId, String featureType, String assetIds) {
		List<AssetFeature> features = new ArrayList<AssetFeature>();
		
		// An unknown site point yields an empty list before any asset query runs.
		GlamSite glamSite = (GlamSite)s
				.createCriteria(GlamSite.class)
				.add(Expression.eq("sitePointId",siteId))
				.uniqueResult();
		
		if (glamSite==null) {
			return new ArrayList<AssetFeature>();
		}
		
		// An empty id array means no asset restriction, so every asset linked to the site is
		// examined.
		Integer[] intAssetIds = FilterUtils.getIntegerIdRange(assetIds);
		Criteria crit = s.createCriteria(GlamSiteApAsset.class)
				.add(Expression.eq("glamSiteApAssetPK.sitePointId",siteId));
		if (intAssetIds.length > 0) {
			crit.add(Expression.in("glamSiteApAssetPK.assetId",intAssetIds));
		}
		List<GlamSiteApAsset> glamSchemaAssetFeatureList = crit.list();
		
		// check every asset
		for (GlamSiteApAsset glamSiteApAsset: glamSchemaAssetFeatureList)  {
			// Each site asset is resolved through findFeatures for MULTI_ACCESS features, and the
			// results are appended in asset order.
			List<AssetFeature> assetFeatures = findFeatures(s, glamSiteApAsset.getGlamSiteApAssetPK().getAssetId(), glamSiteApAsset.getGlamSiteApAssetPK().getSitePointId(), LogicFeature.eLogicFeatureType.MULTI_ACCESS);
			features.addAll(assetFeatures);
		}
		return features;
	}	
	
	public void create(String userId, LogicFeature feature, ServiceErrorList errors) {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			create(s, userId, feature, errors);
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) {
			// Rollback only if a transaction is still active, since a failure may come before or
			// after the transaction exists or completes.
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not add new schema feature. " + ex);
			ex.printStackTrace();
			return;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
	
	/**
	 * Template names must be unique: any existing template with the same name adds a
	 * UniquenessError for "name" and saves nothing, while non-template features with that name do
	 * not count.
	 */
	public void create(Session s, String userId, LogicFeature feature, ServiceErrorList errors)
			throws HibernateException {
		
		Number num = (Number) s.createCriteria(GlamLogicFeature.class)
			.add(Expression.eq("featureName", feature.getName()))
			.add(Expression.eq("isTemplate", true))
		    .setProjection(Projections.count(Projections.id().toString()))
		    .uniqueResult();
		if (num!=null && num.intValue()>0) {
			UniquenessError uq = new UniquenessError();
			uq.setFieldName("name");
			errors.add(uq);
			return;
		}
		
		GlamLogicFeature dboFeature = ConverterLogicFeature.create(userId, feature);
		if (dboFeature != null) {
			s.save(dboFeature);
			// Copies the generated id back into the caller's feature; if the converter returns
			// null, nothing is saved and the id stays unset.
			feature.setId(dboFeature.getFeatureId());
		}
	}
	
	public void update(String userId, LogicFeature feature, ServiceErrorList errors) {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			update(s, userId, feature, errors);
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not update schema feature. " + ex);
			ex.printStackTrace();
			return;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
	
	/**
	 * The uniqueness check excludes the feature's own id, so saving a template under its unchanged
	 * name passes, but taking another template's name fails.
	 */
	public void update(Session s, String userId, LogicFeature feature, ServiceErrorList errors)
			throws HibernateException {
		
		Number num = (Number) s.createCriteria(GlamLogicFeature.class)
			.add(Expression.ne("featureId", feature.getId()))
			.add(Expression.eq("featureName", feature.getName()))
			.add(Expression.eq("isTemplate", true))
		    .setProjection(Projections.count(Projections.id().toString()))
		    .uniqueResult();
		if (num!=null && num.intValue()>0) {
			UniquenessError uq = new UniquenessError();
			uq.setFieldName("name");
			errors.add(uq);
			return;
		}
		
		GlamLogicFeature dboFeature = ((GlamLogicFeature)s.createCriteria(GlamLogicFeature.class)
			.add(Expression.eq("featureId", feature.getId()))
			.uniqueResult());
		// A missing feature is reported as an EntityNotFoundError on featureId, and the wrapper
		// still commits because no exception is thrown.
		if (dboFeature == null) {
			logger.error("Feature not found for " + feature.getId());
			EntityNotFoundError e = new EntityNotFoundError("featureId", ""+feature.getId());
			errors.add(e);
			return;
		}
		
		ConverterLogicFeature.update(userId, feature, dboFeature);
		s.update(dboFeature);
	}
	
	public LogicFeature delete(String userId, int featureId, ServiceErrorList errors) {
		Session s = null;
		LogicFeature feature = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			feature = delete(s, userId, featureId, errors);
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not update schema feature. " + ex);
			ex.printStackTrace();
			return feature;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return feature;
	}
	
	/**
	 * Returns a LogicFeature converted from the deleted entity, or null when no feature has this
	 * id.
	 */
	public LogicFeature delete(Session s, String userId, int featureId, ServiceErrorList errors)
			throws HibernateException {
		
		GlamLogicFeature glamFeature = (GlamLogicFeature)s
				.createCriteria(GlamLogicFeature.class)
				.add(Expression.eq("featureId", featureId))
				.uniqueResult();
		if (glamFeature!=null) {
			// The deleting user is written to the row before it is removed.
			glamFeature.setLastChangedBy(userId);
			s.update(glamFeature);
			s.delete(glamFeature);
			return ConverterLogicFeature.fromDbo(glamFeature);
		}
		
		return null;
	}
	
	/**
	 * Parses both ids, left being the asset and right the feature; on failure it logs which one
	 * was bad and rethrows, so "12" and "x" log the feature message.
	 */
	private Pair<Integer,Integer> parseIds(String assetId, String featureId) {
		int intAssetId = 0;
		try {
			intAssetId = Integer.parseInt(assetId);
		} catch (NumberFormatException ex) {
			logger.error("Could not parse schema id from: " + assetId);
			throw ex;
		}
		int intFeatureId = 0;
		try {
			intFeatureId = Integer.parseInt(featureId);
		} catch (NumberFormatException ex) {
			logger.error("Could not parse feature id from: " + featureId);
			throw ex;
		}
		
		return new ImmutablePair<Integer,Integer>(intAssetId, intFeatureId);
	}
	
	public SchemaAsset assignToSchemaAsset(String assetId, String featureId, ServiceErrorList errors) {
		Session s = null;
		SchemaAsset schemaAsset = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			schemaAsset = assignToSchemaAsset(s, assetId, featureId, errors);
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not delete glam site. " + ex);
			return schemaAsset;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return schemaAsset;
	}

	/**
	 * Creates the schema-asset-to-feature link if it is absent, or only refreshes its changed-by
	 * value if present, so repeated calls leave one link; unparsable ids make it do nothing.
	 */
	public SchemaAsset assignToSchemaAsset(Session s, String assetId, String featureId, ServiceErrorList errors)
			throws HibernateException {
		
		SchemaAsset schemaAsset = null;
		
		Pair<Integer,Integer> ids = null;
		try {
			ids = parseIds(assetId, featureId);
		} catch (NumberFormatException ex) {
			return schemaAsset;
		}
		
		GlamSchemaAssetFeature dboSchemaAssetFeature = ((GlamSchemaAssetFeature)s.createCriteria(GlamSchemaAssetFeature.class)
			.add(Expression.eq("schemaAssetId", ids.getLeft()))
			.add(Expression.eq("featureId", ids.getRight()))
			.uniqueResult());
		if (dboSchemaAssetFeature == null) {
			dboSchemaAssetFeature = new GlamSchemaAssetFeature();
			dboSchemaAssetFeature.setSchemaAssetId(ids.getLeft());
			dboSchemaAssetFeature.setFeatureId(ids.getRight());
			dboSchemaAssetFeature.setLastChangedBy(userId);
			s.save(dboSchemaAssetFeature);
		}
		else {
			dboSchemaAssetFeature.setLastChangedBy(userId);
			s.update(dboSchemaAssetFeature);
		}

		return schemaAsset;
	}
	
	public SchemaAsset removeFromSchemaAsset(String assetId, String featureId, ServiceErrorList errors) {
		Session s = null;
		SchemaAsset schemaAsset = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			schemaAsset = removeFromSchemaAsset(s, assetId, featureId, errors);
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not delete glam site. " + ex);
			return schemaAsset;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return schemaAsset;
	}
	
	/**
	 * Deletes the link for the parsed asset and feature ids; unparsable ids or a missing link
	 * leave everything unchanged, the latter being logged.
	 */
	public SchemaAsset removeFromSchemaAsset(Session s, String assetId, String featureId, ServiceErrorList errors)
			throws HibernateException {
		SchemaAsset schemaAsset = null;
		
		Pair<Integer,Integer> ids = null;
		try {
			ids = parseIds(assetId, featureId);
		} catch (NumberFormatException ex) {
			return schemaAsset;
		}
		
		GlamSchemaAssetFeature dboSchemaAssetFeature = ((GlamSchemaAssetFeature)s.createCriteria(GlamSchemaAssetFeature.class)
			.add(Expression.eq("schemaAssetId", ids.getLeft()))
			.add(Expression.eq("featureId", ids.getRight()))
			.uniqueResult());
		if (dboSchemaAssetFeature == null) {
			logger.error("Could not find asset-feature link for " + assetId + ":" + featureId);
			return schemaAsset;
		}
		
		dboSchemaAssetFeature.setLastChangedBy(userId);
		s.update(dboSchemaAssetFeature);
		s.delete(dboSchemaAssetFeature);

		return schemaAsset;
	}
	
	
	/**
	 * Transactional wrapper: all features in the list are applied in one transaction, so a
	 * HibernateException rolls back every change made for the list.
	 */
	public SchemaAsset assignToSiteSchemaAsset(String siteId, String assetId, List<LogicFeature> features, ServiceErrorList errors) {
		Session s = null;
		SchemaAsset schemaAsset = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			schemaAsset = assignToSiteSchemaAsset(s, siteId, assetId, features, errors);
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not assign feature to site schema asset. " + ex);
			ex.printStackTrace();
			return schemaAsset;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return schemaAsset;
	}
	
	/**
	 * Applies a list of features to one site's copy of a schema asset: features without an id
	 * become new non-template copies, and features with an id update the stored feature and mark
	 * it non-template.
	 */
	public SchemaAsset assignToSiteSchemaAsset(Session s, String siteId, String assetId, List<LogicFeature> features, ServiceErrorList errors)
			throws HibernateException {
		
		SchemaAsset schemaAsset = null;
		
		int intAssetId = 0;
		try {
			// The asset id must be numeric; otherwise it is logged and nothing is written.
			intAssetId = Integer.parseInt(assetId);
		} catch (NumberFormatException ex) {
			logger.error("Could not parse schema id from: " + assetId);
			return schemaAsset;
		}
		
		// The site is checked against GlamPoint by pointId, separately from the site-asset link
		// checked next.
		GlamPoint glamPoint = (GlamPoint)s.createCriteria(GlamPoint.class)
				.add(Expression.eq("pointId", siteId))
				.uniqueResult();
		if (glamPoint==null) {
			logger.error("Unknown site for " + siteId);
			return schemaAsset;
		}
		
		List<GlamSchemaAssetFeature> dboSchemaAssetFeature = s.createCriteria(GlamSchemaAssetFeature.class)
			.add(Expression.eq("schemaAssetId", intAssetId))
			.list();
		// The schema asset must have at least one feature link and the site must already hold this
		// asset under the composite key; otherwise it is logged and nothing is written.
		if (dboSchemaAssetFeature != null && !dboSchemaAssetFeature.isEmpty()) {
			GlamSiteApAsset linkedAsset = (GlamSiteApAsset)s
					.createCriteria(GlamSiteApAsset.class)
					.add(Expression.eq("glamSiteApAssetPK",new GlamSiteApAssetPK(siteId, intAssetId)))
					.uniqueResult();
			if (linkedAsset == null) {
				logger.error("No linked assets " + intAssetId + " found for this site " + siteId);
				return schemaAsset;
			}
			
			for (LogicFeature lf : features) {
				if (lf.getId() == null) {
					// create new feature
					for (GlamSchemaAssetFeature schemaAssetFeature: dboSchemaAssetFeature)
						if (lf.getType() == schemaAssetFeature.getGlamLogicFeature().getFeatureType()) {
							GlamLogicFeature glamFeature = ConverterLogicFeature.create(userId, lf);
							
							// assign feature to a specific site asset
							GlamSiteApAssetFeature glamLink = new GlamSiteApAssetFeature();
							glamLink.setAssetId(intAssetId);
							glamLink.setSitePointId(siteId);
							glamLink.setSafId(schemaAssetFeature.getSafId());
							// The site link is saved before the feature so its saafId is available
							// to store on the feature.
							s.saveOrUpdate(glamLink);
							
							glamFeature.setIsTemplate(false);
							glamFeature.setSaafId(glamLink.getSaafId());
							s.save(glamFeature);
						}
				}
				else {
					// update existing feature
					GlamLogicFeature glamLogicFeature = (GlamLogicFeature)s.createCriteria(GlamLogicFeature.class)
							.add(Expression.eq("featureId", lf.getId()))
							.uniqueResult();
					// An id with no stored feature is skipped without adding an error.
					if (glamLogicFeature!=null) {
						ConverterLogicFeature.update(userId, lf, glamLogicFeature);
						glamLogicFeature.setIsTemplate(false);
						s.update(glamLogicFeature);
					}
				}
			}

		}
		else{
			logger.error("Could not find asset-feature link for "  + assetId);
			return schemaAsset;
		}
		
		return schemaAsset;
	}
	
	/**
	 * Transactional wrapper with the same open, commit, rollback and close steps as the other
	 * writing wrappers.
	 */
	public SchemaAsset removeFromSiteSchemaAsset(String siteId, String assetId, List<LogicFeature> features, ServiceErrorList errors) {
		Session s = null;
		SchemaAsset schemaAsset = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();

			schemaAsset = removeFromSiteSchemaAsset(s, siteId, assetId, features, errors);
			
			s.getTransaction().commit();
			
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not delete glam site. " + ex);
			return schemaAsset;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return schemaAsset;
	}

	public SchemaAsset removeFromSiteSchemaAsset(Session s, String siteId, String assetId, List<LogicFeature> features, ServiceErrorList errors)
			throws HibernateException {
		
		SchemaAsset schemaAsset = null;

		int intAssetId = 0;
		try {
			intAssetId = Integer.parseInt(assetId);
			return schemaAsset;
		} catch (NumberFormatException ex) {
			logger.error("Could not parse schema id from: " + assetId);
			return schemaAsset;
		}
	}
	
}
