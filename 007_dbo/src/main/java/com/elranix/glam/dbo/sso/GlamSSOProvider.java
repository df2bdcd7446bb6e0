/*
 * Maps one provider row with an identity key, an enum provider type and an abbreviation string.
 */
package com.elranix.glam.dbo.sso;

import com.elranix.glam.api.sso.ISSOEnums;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A single sign-on provider: its type and the abbreviation it is addressed by.
 */
@Entity
@Table(name = "glam_sso_provider")
public class GlamSSOProvider implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "provider_id")
    private Integer providerId;
    /**
     * Stored as the enum constant's name, so renaming a constant stops existing rows from mapping
     * to it.
     */
    @Column(name = "provider_type")
    @Enumerated(EnumType.STRING)
    private ISSOEnums.eSSOProvider providerType;
    /**
     * A free string, and nothing here makes abbreviations unique.
     */
    @Column(name = "provider_abbreviation")
    private String providerAbbreviation;

    public GlamSSOProvider() {
    }

    public Integer getProviderId() {
        return providerId;
    }

    public void setProviderId(Integer providerId) {
        this.providerId = providerId;
    }

    public ISSOEnums.eSSOProvider getProviderType() {
        return providerType;
    }

    public void setProviderType(ISSOEnums.eSSOProvider providerType) {
        this.providerType = providerType;
    }

    public String getProviderAbbreviation() {
        return providerAbbreviation;
    }

    public void setProviderAbbreviation(String providerAbbreviation) {
        this.providerAbbreviation = providerAbbreviation;
    }

}
