package com.elranix.krest.manager.dbo;

/**
 * An entity with a string primary key that the DAO assigns (a GUID) when the entity is added.
 */
public interface IPrimaryKey {

    /**
     * DaoTyped.saveNew calls this with a new GUID before saving, replacing any id already set.
     */
    void setId(String id);
}
