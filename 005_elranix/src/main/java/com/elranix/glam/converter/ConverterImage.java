package com.elranix.glam.converter;

import com.elranix.glam.api.KeyImage;
import com.elranix.glam.dbo.GlamAccessObjectImage;

/**
 * Maps key display images between API and database forms: only the name and version travel; the
 * stored file, its location and checksum stay on the server.
 */
public class ConverterImage extends ConverterBase<GlamAccessObjectImage, KeyImage> {

    @Override
    public GlamAccessObjectImage toDBOInstance(KeyImage api) {
        GlamAccessObjectImage dbo = new GlamAccessObjectImage();
        updateDBOIntance(api, dbo);
        return dbo;
    }

    @Override
    public KeyImage toAPIInstance(GlamAccessObjectImage dbo, KeyImage base) {
        KeyImage api = base == null ? new KeyImage() : base;
        api.setImgName(dbo.getImgName());
        api.setImgVersion(dbo.getImgVersion());
        return api;
    }

    @Override
    public void updateDBOIntance(KeyImage api, GlamAccessObjectImage dbo) {
        dbo.setImgName(api.getImgName());
        dbo.setImgVersion(api.getImgVersion());
    }
}
