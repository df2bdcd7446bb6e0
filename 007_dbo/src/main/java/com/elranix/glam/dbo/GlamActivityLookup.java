/*
 * Maps glam_activity_lookup, which pairs a text activity code with its message template. The code
 * itself is the primary key, so each code has at most one template row.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The message template of a device activity code.
 */
@Entity
@Table(name = "glam_activity_lookup")
public class GlamActivityLookup implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key is a string that the application sets; no generator is declared.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "code")
    private String code;
    @Column(name = "template")
    private String template;

    public GlamActivityLookup() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

}
