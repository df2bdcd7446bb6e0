/*
 * Pairs a created operation with the rules that were refused while creating it, for JAXB. The
 * operation marshals as one element and the refusals as failure children inside a failures
 * wrapper.
 */
package com.elranix.sog.logic.batch;

import com.elranix.sog.logic.api.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of creating an operation with its rules: the operation, and the rules that were refused.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchOperation {

    @XmlElement(name = "operation")
    private Operation operation;
    /**
     * Begins empty, and the getter hands out this same list, so failures can be appended in place;
     * setFailures swaps in whatever list it is given.
     */
    @XmlElementWrapper(name = "failures")
    @XmlElement(name = "failure")
    private List<BatchRuleFailure> failures = new ArrayList<>();

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public List<BatchRuleFailure> getFailures() {
        return failures;
    }

    public void setFailures(List<BatchRuleFailure> failures) {
        this.failures = failures;
    }
}
