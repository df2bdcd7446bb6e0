/*
 * Records one refused asset rule and the reason, as a JAXB element holding the rule and a fault
 * code. Callers build instances through the named static factories, each of which fixes one fault
 * constant and hands off to a shared private builder.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.AssetRule;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A rule of an operation that was refused, and why.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchRuleFailure {

    /**
     * Exposed in the schema as eRuleFailureType, with each constant's name as its XML text; there
     * are six reasons, one for each public factory.
     */
    @XmlType(name = "eRuleFailureType")
    @XmlEnum
    public enum eFailureType {
        NO_ASSET_DEFINED,
        NO_RULE_DEFINED,
        ASSET_NOT_FOUND,
        CANNOT_ASSIGN_TO_SELF,
        ASSET_PRE_LOCK_TYPE,
        ASSET_PART_OF_OWN_GROUP;
    }

    @XmlElement(name = "rule")
    private AssetRule rule;
    @XmlElement(name = "fault")
    private eFailureType fault;

    public AssetRule getRule() {
        return rule;
    }

    public void setRule(AssetRule rule) {
        this.rule = rule;
    }

    public eFailureType getFault() {
        return fault;
    }

    public void setFault(eFailureType fault) {
        this.fault = fault;
    }

    /**
     * Sets both fields on a new instance; the rule is stored as given, with no check, so a null
     * rule gives a failure that marshals without a rule element.
     */
    private static BatchRuleFailure failure(eFailureType fault, AssetRule rule) {
        BatchRuleFailure fail = new BatchRuleFailure();
        fail.setFault(fault);
        fail.setRule(rule);
        return fail;
    }

    /**
     * For example, noAssetDefined(r) returns fault NO_ASSET_DEFINED holding r; the factories below
     * differ only in the constant they pass.
     */
    public static BatchRuleFailure noAssetDefined(AssetRule rule) {
        return failure(eFailureType.NO_ASSET_DEFINED, rule);
    }

    public static BatchRuleFailure noRuleDefined(AssetRule rule) {
        return failure(eFailureType.NO_RULE_DEFINED, rule);
    }

    public static BatchRuleFailure assetNotFound(AssetRule rule) {
        return failure(eFailureType.ASSET_NOT_FOUND, rule);
    }

    public static BatchRuleFailure cannotAssignToSelf(AssetRule rule) {
        return failure(eFailureType.CANNOT_ASSIGN_TO_SELF, rule);
    }

    public static BatchRuleFailure assetPreLockType(AssetRule rule) {
        return failure(eFailureType.ASSET_PRE_LOCK_TYPE, rule);
    }

    public static BatchRuleFailure assetPartofOwnGroup(AssetRule rule) {
        return failure(eFailureType.ASSET_PART_OF_OWN_GROUP, rule);
    }
}
