/*
 * Runs Hibernate Criteria lookups of logic features by feature type, all within the caller's
 * session. findFeaturesFor finds schema asset features reached through a site access-point asset,
 * and findSiteAssetFeatures finds features attached directly to a site asset.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class BaseFeatureWorkflow {

    public List<GlamSchemaAssetFeature> findFeaturesFor(Session s, String pointId, String lockId, LogicFeature.eLogicFeatureType featureType) {
        // Equality filters on the left-joined aliases discard rows where a join found nothing. In
        // effect the query returns only enabled features of featureType whose schema asset links
        // to a siteApAsset with this pointId and lockId.
        return s.createCriteria(GlamSchemaAssetFeature.class)
                .createAlias("glamLogicFeature", "feature", Criteria.LEFT_JOIN)
                .createCriteria("glamSchemaAsset", "schemaAsset", Criteria.LEFT_JOIN)
                .createCriteria("glamSiteApAssetCollection", "siteApAsset", Criteria.LEFT_JOIN)
                .add(Expression.eq("feature.enabled", true))
                .add(Expression.eq("feature.featureType", featureType))
                .add(Expression.eq("siteApAsset.glamSiteApAssetPK.sitePointId", pointId))
                .add(Expression.eq("siteApAsset.accessPointId", lockId))
                .list();
    }

    public List<GlamSiteApAssetFeature> findSiteAssetFeatures(Session s, String sitePointId, Integer assetId, LogicFeature.eLogicFeatureType featureType) {
        // Unlike findFeaturesFor, this query does not test the enabled flag.
        return s.createCriteria(GlamSiteApAssetFeature.class)
                .createAlias("glamLogicFeature", "feature", Criteria.LEFT_JOIN)
                .add(Expression.eq("sitePointId", sitePointId))
                .add(Expression.eq("assetId", assetId))
                .add(Expression.eq("feature.featureType", featureType))
                .list();
    }
}
