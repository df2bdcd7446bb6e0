/*
 * Converts stakeholder systems between the API Stakeholder and the stored GlamSrmStakeholder.
 * toAPIInstance copies the basic fields, and toExtendedAPIInstance builds on it by adding the tag
 * and domain through their converters when they are present. toDBOInstance normalises the service
 * URL before storing it. Updating a stored stakeholder throws UnsupportedOperationException.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholder;

/**
 * Converter for Stakeholder Object
 */
public class ConverterStakeholder extends ConverterBase<GlamSrmStakeholder, Stakeholder> {

    public ConverterStakeholder() {
    }

    @Override
    public Stakeholder toAPIInstance(GlamSrmStakeholder dbo, Stakeholder base) {
        Stakeholder api = null;
        if (base == null) {
            api = new Stakeholder();
        } else {
            api = base;
        }
        api.setShId(dbo.getShId());
        api.setShName(dbo.getShName());
        api.setShDescription(dbo.getShDescription());
        api.setShUrl(dbo.getShServiceUrl());
        api.setShConfirmation(dbo.getShShareConfirmStatus());
        api.setShStatus(dbo.getShShareSystemStatus());
        api.setShPolicy(dbo.getShSharePolicy());
        // A stored null active flag is reported as active. Only the outbound username is copied;
        // no password is set on the API object here.
        api.setShIsActive(dbo.getShIsActive() == null ? true : dbo.getShIsActive());
        api.setShUsToThemUsername(dbo.getShSysToShUsername());
        return api;
    }

    public Stakeholder toExtendedAPIInstance(GlamSrmStakeholder dbo, Stakeholder base) {
        Stakeholder api = toAPIInstance(dbo, base);
        if (dbo.getStakeholderTag() != null) {
            ConverterTag convTag = new ConverterTag();
            api.setTag(convTag.toAPIInstance(dbo.getStakeholderTag()));
        }
        if (dbo.getStakeholderDomain() != null) {
            ConverterDomain conv = new ConverterDomain();
            api.setDomain(conv.toAPIInstance(dbo.getStakeholderDomain()));
        }
        return api;
    }

    public Stakeholder toExtendedAPIInstance(GlamSrmStakeholder dbo) {
        return toExtendedAPIInstance(dbo, null);
    }

    @Override
    public GlamSrmStakeholder toDBOInstance(Stakeholder api) {
        // The API's shId is not copied onto the new stored stakeholder.
        GlamSrmStakeholder dbo = new GlamSrmStakeholder();

        dbo.setShName(api.getShName());
        if (api.getShUrl() != null) {
            String url = api.getShUrl().trim();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            if (!url.endsWith("/glamservice")) {
                url = url + "/glamservice";
            }
            dbo.setShServiceUrl(url);
        }
        
        dbo.setShDescription(api.getShDescription());
        dbo.setShSysToShUsername(api.getShUsToThemUsername());
        dbo.setShSysToShPwd(api.getShUsToThemPassword());
        dbo.setShSharePolicy(api.getShPolicy());
        dbo.setShIsActive(api.isShIsActive());

        return dbo;
    }

    @Override
    public void updateDBOIntance(Stakeholder api, GlamSrmStakeholder dbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
