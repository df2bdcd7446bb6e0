package com.elranix.sog.logic.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock states an asset's operation asks for: a list of lock rules, sent to a key as the
 * "states" of an AssetLogic (one "stateItem" per rule). It also records the operation type and an
 * optional child operation of another type, as set where the logic is built; they are not part of
 * the list sent out.
 */
public class LockOperation extends ArrayList<LockRule> {

    private static final long serialVersionUID = 1L;

    /**
     * equals and hashCode come from ArrayList, so two operations with the same rules are equal
     * whatever their type or child.
     */
    private Operation.eOperationType operation;
    private LockOperation child;

    public void setOperation(Operation.eOperationType operation) {
        this.operation = operation;
    }

    public void setChild(LockOperation child) {
        this.child = child;
    }

    /**
     * The rules of this operation: the operation itself, as it is the list of rules.
     */
    public List<LockRule> getRules() {
        return this;
    }
}
