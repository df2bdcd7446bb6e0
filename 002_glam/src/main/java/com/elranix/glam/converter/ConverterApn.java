package com.elranix.glam.converter;

import com.elranix.glam.api.Apn;
import com.elranix.interlock.dbo.InterlockUser;

public class ConverterApn extends ConverterBase<InterlockUser, Apn> {

    @Override
    public Apn toAPIInstance(InterlockUser dbo, Apn base) {
        Apn api = null;

        return api;
    }

    @Override
    public InterlockUser toDBOInstance(Apn api) {
        return null;
    }

    @Override
    public void updateDBOIntance(Apn api, InterlockUser dbo) {

    }
}
