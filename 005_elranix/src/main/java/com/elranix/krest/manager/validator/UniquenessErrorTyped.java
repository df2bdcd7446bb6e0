package com.elranix.krest.manager.validator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A UniquenessError that carries the existing object holding the value.
 */
@XmlRootElement
public class UniquenessErrorTyped<T> extends UniquenessError {

    /**
     * The existing object that already holds the taken value; null until set.
     */
    private T value;

    /**
     * The implicit super call sets the type to UNIQUENESS.
     */
    public UniquenessErrorTyped() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
