package com.elranix.sog.logic.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Operation of an asset as sent to a key: its rules and an optional child operation.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LockOperation {

    @XmlElement(name = "operation")
    private Operation.eOperationType operation;
    @XmlElement(name = "child")
    private LockOperation child;
    @XmlElementWrapper(name = "rules")
    @XmlElement(name = "rule")
    private List<LockRule> rules = new ArrayList<>();

    public Operation.eOperationType getOperation() {
        return operation;
    }

    public void setOperation(Operation.eOperationType operation) {
        this.operation = operation;
    }

    public LockOperation getChild() {
        return child;
    }

    public void setChild(LockOperation child) {
        this.child = child;
    }

    public List<LockRule> getRules() {
        return rules;
    }

    public void setRules(List<LockRule> rules) {
        this.rules = rules;
    }
}
