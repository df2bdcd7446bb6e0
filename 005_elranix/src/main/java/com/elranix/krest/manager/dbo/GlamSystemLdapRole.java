/*
 * Maps one row of glam_system_ldap_role to an entity that Hibernate persists and JAXB writes as
 * XML through its getter/setter pairs; the key comes from the database on insert, and every other
 * column is a nullable value passed through unchanged.
 */
package com.elranix.krest.manager.dbo;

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
 * Maps a directory group to a role (table glam_system_ldap_role): a user in the group roleDN gets
 * glamRole. With includeBaseDN the full DN of the group is compared, else only its name.
 */
@Entity
@Table(name = "glam_system_ldap_role")
@XmlRootElement
public class GlamSystemLdapRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until saved; because the class does not implement IPrimaryKey, DaoTyped.saveNew assigns
     * no GUID and leaves the key to the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;

    @Column(name = "glam_role")
    private String glamRole;

    @Column(name = "glam_display_name")
    private String glamDisplayName;

    /**
     * Stored exactly as given; nothing here normalizes its case or spacing.
     */
    @Column(name = "role_dn")
    private String roleDN;

    /**
     * A Boolean that may be null: a caller that unboxes it must decide what null means, or it gets
     * a NullPointerException.
     */
    @Column(name = "include_base_dn")
    private Boolean includeBaseDN;

    public GlamSystemLdapRole() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getGlamRole() {
        return glamRole;
    }

    public void setGlamRole(String glamRole) {
        this.glamRole = glamRole;
    }

    public String getGlamDisplayName() {
        return glamDisplayName;
    }

    public void setGlamDisplayName(String glamDisplayName) {
        this.glamDisplayName = glamDisplayName;
    }

    public String getRoleDN() {
        return roleDN;
    }

    public void setRoleDN(String roleDN) {
        this.roleDN = roleDN;
    }

    public Boolean getIncludeBaseDN() {
        return includeBaseDN;
    }

    public void setIncludeBaseDN(Boolean includeBaseDN) {
        this.includeBaseDN = includeBaseDN;
    }
}
