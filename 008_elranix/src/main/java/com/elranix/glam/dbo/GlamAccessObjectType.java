/*
 * Maps one row of glam_access_object_type, the family and PCB pair of a key kind, as a Hibernate
 * entity with plain getters and setters; the database generates the id and isDeleted records
 * whether the row counts as deleted.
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

/**
 * A kind of key (access object) by family and PCB, which key firmware is built for.
 */
@Entity
@Table(name = "glam_access_object_type")
public class GlamAccessObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "aoft_id")
    private Integer id;
    @Column(name = "aoft_family")
    private String family;
    @Column(name = "aoft_pcb")
    private String pcb;
    /**
     * A nullable Integer stored in aoft_type as is; this class gives its values no meaning.
     */
    @Column(name = "aoft_type")
    private Integer type;
    /**
     * A primitive boolean: a new instance starts as false, and a null in the column cannot be set
     * into it.
     */
    @Column(name = "aoft_is_deleted")
    private boolean isDeleted;

    public GlamAccessObjectType() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getPcb() {
        return pcb;
    }

    public void setPcb(String pcb) {
        this.pcb = pcb;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

}
