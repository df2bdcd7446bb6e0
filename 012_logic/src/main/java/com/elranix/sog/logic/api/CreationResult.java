package com.elranix.sog.logic.api;

/**
 * The result of saving a value that may already have existed: the value, and whether it was newly
 * created or an existing one was updated.
 */
public class CreationResult<T> {

    /**
     * Immutable. Both fields are final, and because the constructor is private they are set only
     * through the two factories.
     */
    private final T value;
    private final boolean created;

    private CreationResult(T value, boolean created) {
        this.value = value;
        this.created = created;
    }

    public static <T> CreationResult<T> created(T value) {
        return new CreationResult<T>(value, true);
    }

    public static <T> CreationResult<T> updated(T value) {
        return new CreationResult<T>(value, false);
    }

    public T getValue() {
        return value;
    }

    public boolean isCreated() {
        return created;
    }
}
