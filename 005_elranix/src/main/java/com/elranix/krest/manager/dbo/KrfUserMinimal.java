/*
 * Maps a second, read-only view of krf_user with only the id, first name and last name. Every
 * column is marked insertable=false and updatable=false, and the class has no setters, so its
 * values come from the rows JPA loads. Equality and hashing rest on usrId.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The id and name of a user (table krf_user), for read-only joins from other rows.
 */
@Entity
@Table(name = "krf_user")
@XmlRootElement
public class KrfUserMinimal implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Because even the id column is not insertable, persisting a new KrfUserMinimal would write no
     * usr_id value.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "usr_id", insertable = false, updatable = false)
    private String usrId;

    @Column(name = "usr_firstname", insertable = false, updatable = false)
    private String usrFirstname;

    @Column(name = "usr_lastname", insertable = false, updatable = false)
    private String usrLastname;

    public KrfUserMinimal() {
    }

    public String getUsrId() {
        return usrId;
    }

    public String getUsrFirstname() {
        return usrFirstname;
    }

    public String getUsrLastname() {
        return usrLastname;
    }

    @Override
    public int hashCode() {
        return usrId != null ? usrId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfUserMinimal)) {
            return false;
        }
        KrfUserMinimal other = (KrfUserMinimal) object;
        // Two instances with null ids compare equal, as in the other entities of this package.
        return (this.usrId == null) ? other.usrId == null : this.usrId.equals(other.usrId);
    }
}
