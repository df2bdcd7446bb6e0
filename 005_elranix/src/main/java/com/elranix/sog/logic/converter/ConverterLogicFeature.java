package com.elranix.sog.logic.converter;

import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.LogicFeatureActivation;
import com.elranix.sog.logic.api.LogicFeatureMultiAccess;
import com.elranix.sog.logic.api.LogicFeatureTimeDelay;
import com.elranix.sog.logic.dbo.GlamLogicFeature;
import com.elranix.sog.logic.dbo.GlamLogicFeatureActivation;
import com.elranix.sog.logic.dbo.GlamLogicFeatureMultiAccess;
import com.elranix.sog.logic.dbo.GlamLogicFeatureTimeDelay;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteTransactionMultiAccess;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Maps the three logic feature subtypes between API and entity form; any other subtype yields null
 * in both directions.
 */
public class ConverterLogicFeature {

    /**
     * Returns an empty feature; nothing from the given row is copied.
     */
    public static LogicFeatureMultiAccess multiAccess(GlamSiteTransactionMultiAccess dbo) {
        return new LogicFeatureMultiAccess();
    }

    /**
     * Returns null for a null dbo or an unhandled subtype, since instanceof is false for null.
     */
    public static LogicFeature fromDbo(GlamLogicFeature dbo) {
        LogicFeature f = null;
        if (dbo instanceof GlamLogicFeatureTimeDelay) {
            GlamLogicFeatureTimeDelay temp = (GlamLogicFeatureTimeDelay) dbo;
            LogicFeatureTimeDelay feature = new LogicFeatureTimeDelay();
            feature.setDelaySeconds(temp.getDelaySeconds());
            feature.setGraceSeconds(temp.getGraceSeconds());
            // A null or false duress flag becomes false and the stored duress seconds are dropped,
            // so the API never shows seconds while duress is off.
            if (temp.getDuressEnabled() != null && temp.getDuressEnabled()) {
                feature.setDuressEnabled(temp.getDuressEnabled());
                feature.setDuressSeconds(temp.getDuressSeconds());
            } else {
                feature.setDuressEnabled(false);
            }
            f = feature;
        } else if (dbo instanceof GlamLogicFeatureActivation) {
            GlamLogicFeatureActivation temp = (GlamLogicFeatureActivation) dbo;
            LogicFeatureActivation feature = new LogicFeatureActivation();
            // Same rule as duress: the deactivate seconds are exposed only while auto deactivate
            // is true, but the deactivate time is always copied.
            if (temp.getAutoDeactivate() != null && temp.getAutoDeactivate()) {
                feature.setAutoDeactivate(temp.getAutoDeactivate());
                feature.setDeactivateSeconds(temp.getAutoDeactivateSeconds());
            } else {
                feature.setAutoDeactivate(false);
            }
            feature.setDeactivateTime(temp.getAutoDeactivateTime());
            f = feature;
        } else if (dbo instanceof GlamLogicFeatureMultiAccess) {
            GlamLogicFeatureMultiAccess temp = (GlamLogicFeatureMultiAccess) dbo;
            LogicFeatureMultiAccess feature = new LogicFeatureMultiAccess();
            feature.setVerificationCount(temp.getVerificationCount());
            feature.setMultiAccessType(temp.getMultiAccessType());
            feature.setVerificationTimeout(temp.getVerificationTimeout());
            f = feature;
        }
        // Common fields are set only after the subtype built an object, so an unhandled subtype
        // never reaches the dbo getters.
        if (null != f) {
            f.setId(dbo.getFeatureId());
            f.setName(dbo.getFeatureName());
            f.setEnabled(dbo.getEnabled());
            f.setTemplate(dbo.getIsTemplate());
            f.setType(dbo.getFeatureType());
            f.setSaafId(dbo.getSaafId());
        }
        return f;
    }

    /**
     * Builds a new unsaved entity of the matching subtype; returns null for an unhandled subtype,
     * and a null api also yields null.
     */
    public static GlamLogicFeature create(String userId, LogicFeature api) {
        GlamLogicFeature dbo = null;
        if (api instanceof LogicFeatureTimeDelay) {
            dbo = new GlamLogicFeatureTimeDelay();
            LogicFeatureTimeDelay td = (LogicFeatureTimeDelay) api;
            // Missing delay falls back to 1200 seconds (20 minutes) and missing grace to 300
            // seconds (5 minutes).
            if (td.getDelaySeconds() == null) {
                ((GlamLogicFeatureTimeDelay) dbo).setDelaySeconds(1200);
            } else {
                ((GlamLogicFeatureTimeDelay) dbo).setDelaySeconds(td.getDelaySeconds());
            }
            if (td.getGraceSeconds() == null) {
                ((GlamLogicFeatureTimeDelay) dbo).setGraceSeconds(300);
            } else {
                ((GlamLogicFeatureTimeDelay) dbo).setGraceSeconds(td.getGraceSeconds());
            }
            ((GlamLogicFeatureTimeDelay) dbo).setDuressEnabled(td.getDuressEnabled());
            ((GlamLogicFeatureTimeDelay) dbo).setDuressSeconds(td.getDuressSeconds());
        } else if (api instanceof LogicFeatureActivation) {
            // Activation values are copied as given, nulls included, with no defaults.
            dbo = new GlamLogicFeatureActivation();
            LogicFeatureActivation td = (LogicFeatureActivation) api;
            ((GlamLogicFeatureActivation) dbo).setAutoDeactivate(td.getAutoDeactivate());
            ((GlamLogicFeatureActivation) dbo).setAutoDeactivateSeconds(td.getDeactivateSeconds());
            ((GlamLogicFeatureActivation) dbo).setAutoDeactivateTime(td.getDeactivateTime());
        } else if (api instanceof LogicFeatureMultiAccess) {
            dbo = new GlamLogicFeatureMultiAccess();
            LogicFeatureMultiAccess td = (LogicFeatureMultiAccess) api;
            ((GlamLogicFeatureMultiAccess) dbo).setVerificationCount(td.getVerificationCount());
            ((GlamLogicFeatureMultiAccess) dbo).setVerificationTimeout(td.getVerificationTimeout());
            ((GlamLogicFeatureMultiAccess) dbo).setMultiAccessType(td.getMultiAccessType());
        }

        // A new feature is enabled and not a template unless the request says otherwise.
        if (null != dbo) {
            dbo.setEnabled(api.getEnabled() == null ? true : api.getEnabled());
            dbo.setIsTemplate(api.getTemplate() == null ? false : api.getTemplate());
            dbo.setFeatureName(api.getName());
            dbo.setLastChangedBy(userId);
        }
        return dbo;
    }

    /**
     * Beware this function requires that the correct types for parameters are used, else there may be class cast exceptions
     * 
     * @param userId
     * @param api
     * @param dbo
     */
    public static void update(String userId, LogicFeature api, GlamLogicFeature dbo) {

        // due to readability purposes the following code is structured in such that order handling everything that is about
        // the concrete class types
        // and handling of the general class

        // handling TimeDelay logic feature and especially the concrete types used for api, and dbo
        if (api instanceof LogicFeatureTimeDelay) {
            LogicFeatureTimeDelay apiTD = (LogicFeatureTimeDelay) api;
            GlamLogicFeatureTimeDelay dboTD = (GlamLogicFeatureTimeDelay) dbo;

            if (apiTD.getDelaySeconds() != null)
                dboTD.setDelaySeconds(apiTD.getDelaySeconds());

            if (apiTD.getGraceSeconds() != null)
                dboTD.setGraceSeconds(apiTD.getGraceSeconds());

            // Seconds are applied before the flag so that disabling duress below clears them even
            // when new seconds were sent in the same request.
            if (apiTD.getDuressSeconds() != null)
                dboTD.setDuressSeconds(apiTD.getDuressSeconds());

            if (apiTD.getDuressEnabled() != null) {
                if (!apiTD.getDuressEnabled()) {
                    dboTD.setDuressSeconds(null);
                } else {
                    // Enabling duress without any stored or sent seconds defaults them to 300.
                    if (dboTD.getDuressSeconds() == null) {
                        dboTD.setDuressSeconds(300);
                    }
                }
                dboTD.setDuressEnabled(apiTD.getDuressEnabled());
            }

            // handling the LogicFeatureActivation concrete api and dbo class types
        } else if (api instanceof LogicFeatureActivation) {
            LogicFeatureActivation apiFA = (LogicFeatureActivation) api;
            GlamLogicFeatureActivation dboFA = (GlamLogicFeatureActivation) dbo;

            if (apiFA.getDeactivateSeconds() != null)
                dboFA.setAutoDeactivateSeconds(apiFA.getDeactivateSeconds());

            if (apiFA.getAutoDeactivate() != null) {
                // Turning auto deactivate off clears both seconds and time, overriding seconds
                // applied just above.
                if (!apiFA.getAutoDeactivate()) {
                    dboFA.setAutoDeactivateSeconds(null);
                    dboFA.setAutoDeactivateTime(null);
                }
                dboFA.setAutoDeactivate(apiFA.getAutoDeactivate());
                // Whenever the flag is sent, the time is overwritten with the request value, so a
                // null time in that request clears it.
                dboFA.setAutoDeactivateTime(apiFA.getDeactivateTime());
            }
            // handling the LogicFeatureMultiAccess concrete class types for dbo and api
        } else if (api instanceof LogicFeatureMultiAccess) {
            LogicFeatureMultiAccess apiFA = (LogicFeatureMultiAccess) api;
            GlamLogicFeatureMultiAccess dboFA = (GlamLogicFeatureMultiAccess) dbo;

            // The multi access type is not updatable here; only count and timeout change.
            if (apiFA.getVerificationCount() != null)
                dboFA.setVerificationCount(apiFA.getVerificationCount());

            if (apiFA.getVerificationTimeout() != null)
                dboFA.setVerificationTimeout(apiFA.getVerificationTimeout());
        }

        // returning to the general type properties of the given LogicFeature
        if (api.getEnabled() != null)
            dbo.setEnabled(api.getEnabled());

        if (api.getTemplate() != null)
            dbo.setIsTemplate(api.getTemplate());

        if (api.getName() != null)
            dbo.setFeatureName(api.getName());
    }

    /**
     * Return an array of {@link LogicFeature} out of the given Collection of {@link GlamSchemaAssetFeature}. If the collection is
     * null or empty null is returned.
     * 
     * @param dboFeatures {@code Collection} of {@link GlamSchemaAssetFeature}
     * @return {@link LogicFeature}[]
     */
    public static LogicFeature[] getFeatures(Collection<GlamSchemaAssetFeature> dboFeatures) {
        // The array keeps the collection's iteration order; entries are null where a feature's
        // subtype is unhandled.
        if (dboFeatures != null && !dboFeatures.isEmpty()) {
            LogicFeature[] temp = new LogicFeature[dboFeatures.size()];
            int counter = 0;
            for (GlamSchemaAssetFeature glamFeature : dboFeatures) {
                temp[counter++] = fromDbo(glamFeature.getGlamLogicFeature());
            }
            return temp;
        }
        return null;
    }

    /**
     * Return an array of {@link LogicFeature} out of the given {@code List} of {@link GlamSiteApAssetFeature}. If the list is null
     * or empty null is returned.
     * 
     * @param dboFeatures
     * @return {@link LogicFeature}[]
     */
    public static LogicFeature[] getFeatures(List<GlamSiteApAssetFeature> dboFeatures) {
        // Same as the Collection overload; List gets its own overload so the two entity types can
        // share the name despite erasure.
        if (dboFeatures != null && !dboFeatures.isEmpty()) {
            LogicFeature[] temp = new LogicFeature[dboFeatures.size()];
            int counter = 0;
            for (GlamSiteApAssetFeature glamFeature : dboFeatures) {
                temp[counter++] = fromDbo(glamFeature.getGlamLogicFeature());
            }
            return temp;
        }
        return null;
    }

    /**
     * Checks if the given feature sets values that differ from the template feature, so that an own instance is needed.
     * 
     * @param template {@link LogicFeature} - the template feature
     * @param api {@link LogicFeature} - the feature that is instantiated with data and has references to the template
     * @return true, if a set value of the feature differs from the template feature of the same type, else false
     */
    public static boolean warrantInstance(LogicFeature template, LogicFeature api) {
        // Only fields set in api count; a null field means "inherit from the template" and never
        // warrants an instance.
        if (template != null && api != null) {
            // features of different types cannot be compared
            if (template.getClass() != api.getClass()) {
                // A different subtype returns false rather than true, so no separate instance is
                // created for it.
                return false;
            }
            // check for name changes
            if (api.getName() != null && !Objects.equals(template.getName(), api.getName())) {
                return true;
            }
            // check for enablement changes
            if (api.getEnabled() != null && !Objects.equals(template.getEnabled(), api.getEnabled())) {
                return true;
            }
            // The template flag is not compared, so changing only it never warrants an instance.
            if (template instanceof LogicFeatureTimeDelay) {
                LogicFeatureTimeDelay templateTD = (LogicFeatureTimeDelay) template;
                LogicFeatureTimeDelay apiTD = (LogicFeatureTimeDelay) api;
                // checks if there are set values that differ from the template counterpart
                if (apiTD.getDelaySeconds() != null && !Objects.equals(apiTD.getDelaySeconds(), templateTD.getDelaySeconds())) {
                    return true;
                }
                if (apiTD.getGraceSeconds() != null && !Objects.equals(apiTD.getGraceSeconds(), templateTD.getGraceSeconds())) {
                    return true;
                }
                if (apiTD.getDuressEnabled() != null && !Objects.equals(apiTD.getDuressEnabled(), templateTD.getDuressEnabled())) {
                    return true;
                }
                if (apiTD.getDuressSeconds() != null && !Objects.equals(apiTD.getDuressSeconds(), templateTD.getDuressSeconds())) {
                    return true;
                }
            } else if (template instanceof LogicFeatureActivation) {
                LogicFeatureActivation templateA = (LogicFeatureActivation) template;
                LogicFeatureActivation apiA = (LogicFeatureActivation) api;
                if (apiA.getAutoDeactivate() != null && !Objects.equals(apiA.getAutoDeactivate(), templateA.getAutoDeactivate())) {
                    return true;
                }
                if (apiA.getDeactivateSeconds() != null
                        && !Objects.equals(apiA.getDeactivateSeconds(), templateA.getDeactivateSeconds())) {
                    return true;
                }
                if (apiA.getDeactivateTime() != null && !Objects.equals(apiA.getDeactivateTime(), templateA.getDeactivateTime())) {
                    return true;
                }
            } else if (template instanceof LogicFeatureMultiAccess) {
                LogicFeatureMultiAccess templateA = (LogicFeatureMultiAccess) template;
                LogicFeatureMultiAccess apiA = (LogicFeatureMultiAccess) api;
                // checks if there are set values that differ from the template counterpart
                if (apiA.getVerificationCount() != null
                        && !Objects.equals(apiA.getVerificationCount(), templateA.getVerificationCount())) {
                    return true;
                }
                if (apiA.getVerificationTimeout() != null
                        && !Objects.equals(apiA.getVerificationTimeout(), templateA.getVerificationTimeout())) {
                    return true;
                }
                if (apiA.getMultiAccessType() != null
                        && !Objects.equals(apiA.getMultiAccessType(), templateA.getMultiAccessType())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
