/*
 * Lets any implementing type hand out its GlamLogicFeature through one getter.
 */
package com.elranix.sog.logic.dbo;

public interface IFeatureContainer {
    GlamLogicFeature getLogicFeature();
}
