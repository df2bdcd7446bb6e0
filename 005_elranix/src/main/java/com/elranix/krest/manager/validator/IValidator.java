package com.elranix.krest.manager.validator;

/**
 * Checks an input object; the returned list is empty when it is valid.
 */
public interface IValidator<T> {

    /**
     * An empty result means obj passed; each entry is one failed check.
     */
    ValidationErrorList validate(T obj);
}
