package com.elranix.glam.dbo;

/**
 * An entity with a numeric id, a name and a description, as carried by the API's Describable.
 */
public interface IDescribableEntity {

    /**
     * Boxed Integer, so implementations can report a missing key as null.
     */
    Integer getPrimaryKey();

    void setPrimaryKey(Integer primaryKey);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);
}
