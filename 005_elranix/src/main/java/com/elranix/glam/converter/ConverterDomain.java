package com.elranix.glam.converter;

import com.elranix.glam.api.Domain;
import com.elranix.glam.dbo.GlamDomain;

/**
 * Maps domains between API and database forms. Only the name goes into the database form: the
 * parent is resolved and set by the caller, and ids are the database's.
 */
public class ConverterDomain extends ConverterBase<GlamDomain, Domain> {

    @Override
    public GlamDomain toDBOInstance(Domain api) {
        GlamDomain dbo = new GlamDomain();
        dbo.setDomainName(api.getDomainName());
        dbo.setIsDeleted(false);
        return dbo;
    }

    @Override
    public Domain toAPIInstance(GlamDomain dbo, Domain base) {
        Domain api = base == null ? new Domain() : base;
        api.setDomainId(dbo.getDomainId());
        api.setDomainName(dbo.getDomainName());
        api.setDomainParentId(dbo.getParentDomainId());
        return api;
    }

    @Override
    public void updateDBOIntance(Domain api, GlamDomain dbo) {
        // A null name leaves the stored name as it is.
        if (api.getDomainName() != null) {
            dbo.setDomainName(api.getDomainName());
        }
    }
}
