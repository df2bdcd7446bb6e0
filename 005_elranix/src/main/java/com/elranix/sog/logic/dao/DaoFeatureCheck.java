/*
 * Works out the time-delay settings for a lock. It reads the TIME_DELAY feature defined on the
 * layout and then lets a site asset feature override it. getTimeDelayFeature fetches both feature
 * lists through BaseFeatureWorkflow and builds a FeatureDelayDetails from the first usable layout
 * feature. It then passes that object to overrideDetails, which copies in each non-null value from
 * the first usable site feature. A null result means no delay applies: there is no layout feature,
 * none is usable, or the site feature is explicitly disabled.
 */
package com.elranix.sog.logic.dao;

import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLogicFeatureTimeDelay;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.workflow.BaseFeatureWorkflow;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class DaoFeatureCheck {

    private static final Logger logger = LogManager.getLogger(DaoFeatureCheck.class);

    /**
     * Mutable holder of the resolved delay values. The Integer fields stay null when the source
     * feature leaves them unset, and duressEnabled defaults to false.
     */
    public static final class FeatureDelayDetails {
        private Integer timeDelay;
        private Integer timeDelayGrace;
        private boolean duressEnabled;
        private Integer duressDelay;

        public Integer getTimeDelay() {
            return timeDelay;
        }

        public void setTimeDelay(Integer timeDelay) {
            this.timeDelay = timeDelay;
        }

        public Integer getTimeDelayGrace() {
            return timeDelayGrace;
        }

        public void setTimeDelayGrace(Integer timeDelayGrace) {
            this.timeDelayGrace = timeDelayGrace;
        }

        public boolean isDuressEnabled() {
            return duressEnabled;
        }
        public void setDuressEnabled(boolean duressEnabled) {
            this.duressEnabled = duressEnabled;
        }
        public Integer getDuressDelay() {
            return duressDelay;
        }
        public void setDuressDelay(Integer duressDelay) {
            this.duressDelay = duressDelay;
        }

        @Override
        public String toString() {
            return  "FeatureDelayDetails{" +
                    "timeDelay=" + timeDelay +
                    ", timeDelayGrace=" + timeDelayGrace  +
                    ", duressEnabled=" + duressEnabled  +
                    ", duressDelay=" + duressDelay  +
                    '}';
        }
    }

    /**
     * Overrides FeatureDelayDetails with any values defined in GlamSiteApAssetFeature
     */
    private FeatureDelayDetails overrideDetails(FeatureDelayDetails details, List<GlamSiteApAssetFeature> lockActivationFeatures) {
        // Only the first entry that is a TIME_DELAY feature backed by a GlamLogicFeatureTimeDelay
        // is applied, because the method returns inside the loop and later entries are never read.
        // Entries failing either check are skipped. If no entry is left, details comes back
        // unchanged.
        for(GlamSiteApAssetFeature siteAssetFeature : lockActivationFeatures) {
            if(siteAssetFeature.getGlamLogicFeature() == null || siteAssetFeature.getGlamLogicFeature().getFeatureType() != LogicFeature.eLogicFeatureType.TIME_DELAY){
                continue;
            }
            if(!(siteAssetFeature.getLogicFeature() instanceof GlamLogicFeatureTimeDelay)){
                logger.error("Feature is not of type GlamLogicFeatureActivation");
                continue;
            }
            GlamLogicFeatureTimeDelay overrideFeature = (GlamLogicFeatureTimeDelay) siteAssetFeature.getLogicFeature();
            // An explicit false disables the delay entirely and the caller gets null. A null
            // enabled flag does not count as disabled.
            if(overrideFeature.getEnabled() != null && !overrideFeature.getEnabled()) {
                logger.info("Schema feature disabled");
                return null;
            }
            // Only non-null fields replace layout values. For example, a layout delay of 30 and
            // grace of 10, overridden with delay 60 and grace null, gives delay 60 and grace 10.
            if(overrideFeature.getDelaySeconds() != null) {
                details.setTimeDelay(overrideFeature.getDelaySeconds());
            }
            if(overrideFeature.getGraceSeconds() != null) {
                details.setTimeDelayGrace(overrideFeature.getGraceSeconds());
            }
            if(overrideFeature.getDuressEnabled() != null) {
                details.setDuressEnabled(overrideFeature.getDuressEnabled());
            }
            if(overrideFeature.getDuressSeconds() != null) {
                details.setDuressDelay(overrideFeature.getDuressSeconds());
            }
            return details;

        }
        return details;
    }

    private FeatureDelayDetails fromLayoutFeatures(List<GlamSchemaAssetFeature> layoutFeatures) {
        // Builds the base values from the first TIME_DELAY feature whose logic feature is a
        // GlamLogicFeatureTimeDelay. Returns null if no entry qualifies.
        for(GlamSchemaAssetFeature layoutFeature : layoutFeatures) {
            if(layoutFeature.getGlamLogicFeature() == null || layoutFeature.getGlamLogicFeature().getFeatureType() != LogicFeature.eLogicFeatureType.TIME_DELAY){
                continue;
            }
            if(!(layoutFeature.getLogicFeature() instanceof GlamLogicFeatureTimeDelay)){
                logger.error("Feature is not of type GlamLogicFeatureActivation");
                continue;
            }
            GlamLogicFeatureTimeDelay schemaFeature = (GlamLogicFeatureTimeDelay) layoutFeature.getLogicFeature();
            FeatureDelayDetails details = new FeatureDelayDetails();
            details.setTimeDelay(schemaFeature.getDelaySeconds());
            details.setTimeDelayGrace(schemaFeature.getGraceSeconds());
                // Duress is the only field given a default: a null flag becomes false, while null
                // delays are copied as null.
                details.setDuressEnabled(schemaFeature.getDuressEnabled() == null ? false : schemaFeature.getDuressEnabled());
            details.setDuressDelay(schemaFeature.getDuressSeconds());
            return details;
        }
        return null;
    }

    public FeatureDelayDetails getTimeDelayFeature(Session s, String sitePointId, String lockId, Integer assetId) {
        BaseFeatureWorkflow featureFlow = new BaseFeatureWorkflow();
        List<GlamSchemaAssetFeature> layoutFeatures = featureFlow.findFeaturesFor(s, sitePointId, lockId, LogicFeature.eLogicFeatureType.TIME_DELAY);
        // Without a layout feature there is nothing to override, so the site asset lookup is
        // skipped.
        if(layoutFeatures == null || layoutFeatures.isEmpty()) {
            return null;
        }

        List<GlamSiteApAssetFeature> lockActivationFeatures = featureFlow.findSiteAssetFeatures(s, sitePointId, assetId, LogicFeature.eLogicFeatureType.TIME_DELAY);
        FeatureDelayDetails details = fromLayoutFeatures(layoutFeatures);
        if(details == null) {
            logger.warn("Feature time delay was null, returning null");
            return null;
        }
        // The override can replace details with null when the site feature is disabled. With no
        // site features, the layout values are returned as they are.
        if(lockActivationFeatures != null && !lockActivationFeatures.isEmpty()) {
            details = overrideDetails(details, lockActivationFeatures);
            return details;
        }
        return details;

    }


}
