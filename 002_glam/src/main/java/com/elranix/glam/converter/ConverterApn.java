/*
 * Converts APN records between the database object GlamApn and the API object Apn through
 * ConverterBase; only the API direction copies the id, while both database-side methods copy just
 * the name and APN value.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Apn;
import com.elranix.glam.dbo.GlamApn;

public class ConverterApn extends ConverterBase<GlamApn, Apn> {

    @Override
    public Apn toAPIInstance(GlamApn dbo, Apn base) {
        // Fills the caller's Apn when one is given, so any of its fields not set here keep their
        // values.
        Apn api = (base == null) ? new Apn() : base;
        api.setApnId(dbo.getApnId());
        api.setApnName(dbo.getApnName());
        api.setApn(dbo.getApn());

        return api;
    }

    @Override
    public GlamApn toDBOInstance(Apn api) {
        GlamApn dbo = new GlamApn();
        dbo.setApnName(api.getApnName());
        dbo.setApn(api.getApn());
        return dbo;
    }

    @Override
    public void updateDBOIntance(Apn api, GlamApn dbo) {
        dbo.setApnName(api.getApnName());
        dbo.setApn(api.getApn());
    }
}
