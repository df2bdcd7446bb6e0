/*
 * Binds one asset rule to XML: the operation it belongs to, the asset it constrains with that
 * asset's display name, the required OPEN or CLOSED state, and a deleted flag.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Rule of an operation: the state (open or closed) one asset must be in.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AssetRule {

    /**
     * The schema type name eAssetRuleType differs from the Java name eRuleType. The constants are
     * written by name, OPEN or CLOSED, and LockRule reuses this enum for its required state.
     */
    @XmlType(name = "eAssetRuleType")
    @XmlEnum
    public enum eRuleType {
        OPEN,
        CLOSED;
    }

    /**
     * assetRuleId identifies the rule itself, operationId the operation it belongs to, and assetId
     * the asset it constrains. All are boxed, so an absent value stays null.
     */
    @XmlElement(name = "assetRuleId")
    private Integer assetRuleId;
    @XmlElement(name = "operationId")
    private Integer operationId;
    @XmlElement(name = "assetId")
    private Integer assetId;
    @XmlElement(name = "ruleAssetName")
    private String ruleAssetName;
    /**
     * Null when the element is absent, so a reader must handle a rule with no state.
     */
    @XmlElement(name = "rule")
    private eRuleType rule;
    /**
     * Boolean, so the flag can be true, false or absent (null).
     */
    @XmlElement(name = "deleted")
    private Boolean deleted;

    public Integer getAssetRuleId() {
        return assetRuleId;
    }

    public void setAssetRuleId(Integer assetRuleId) {
        this.assetRuleId = assetRuleId;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public void setOperationId(Integer operationId) {
        this.operationId = operationId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public String getRuleAssetName() {
        return ruleAssetName;
    }

    public void setRuleAssetName(String ruleAssetName) {
        this.ruleAssetName = ruleAssetName;
    }

    public eRuleType getRule() {
        return rule;
    }

    public void setRule(eRuleType rule) {
        this.rule = rule;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
