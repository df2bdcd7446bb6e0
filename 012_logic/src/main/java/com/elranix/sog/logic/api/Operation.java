package com.elranix.sog.logic.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Operation logic of a schema asset: its rules, and the parent/child operations it is linked to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Operation {

    @XmlType(name = "eOperationType")
    @XmlEnum
    public enum eOperationType {
        AND,
        OR;
    }

    @XmlElement(name = "operationId")
    private Integer operationId;
    @XmlElement(name = "assetId")
    private Integer assetId;
    @XmlElement(name = "assetName")
    private String assetName;
    @XmlElement(name = "operation")
    private eOperationType operation;
    /**
     * parentId is bound separately from parent; no setter copies one into the other, so they can
     * disagree.
     */
    @XmlElement(name = "parentId")
    private Integer parentId;
    /**
     * Marshalling writes parent and child in full. Linking both ways (a.child = b and b.parent =
     * a) therefore forms a cycle the marshaller rejects.
     */
    @XmlElement(name = "parent")
    private Operation parent;
    @XmlElement(name = "child")
    private Operation child;
    /**
     * Starts as an empty list, so getRules() returns null only after setRules(null).
     */
    @XmlElementWrapper(name = "rules")
    @XmlElement(name = "rule")
    private List<AssetRule> rules = new ArrayList<>();
    @XmlElement(name = "deleted")
    private Boolean deleted;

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

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public eOperationType getOperation() {
        return operation;
    }

    public void setOperation(eOperationType operation) {
        this.operation = operation;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Operation getParent() {
        return parent;
    }

    public void setParent(Operation parent) {
        this.parent = parent;
    }

    public Operation getChild() {
        return child;
    }

    public void setChild(Operation child) {
        this.child = child;
    }

    public List<AssetRule> getRules() {
        return rules;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void setRules(List<AssetRule> rules) {
        this.rules = rules;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
