/*
 * Maps glam_access_point_user_type, whose ids are generated by the database on insert. The row is
 * serialisable to XML through JAXB. IDescribableEntity's primary-key methods read and write the
 * same id field as getId and setId, so shared code can handle it like the other describable
 * lookups.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A lock type defined by the users, with a name and a description.
 */
@Entity
@Table(name = "glam_access_point_user_type")
@XmlRootElement
public class GlamAccessPointUserType implements Serializable, IDescribableEntity {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY means the id stays null until the row is inserted and the database assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "user_type_id")
    private Integer id;
    @Column(name = "name")
    private String name;
    @Column(name = "description")
    private String description;

    public GlamAccessPointUserType() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the same field as getId.
     */
    @Override
    public Integer getPrimaryKey() {
        return id;
    }

    /**
     * Writes the same field as setId; setting it on a new object bypasses the generated id.
     */
    @Override
    public void setPrimaryKey(Integer primaryKey) {
        this.id = primaryKey;
    }

}
