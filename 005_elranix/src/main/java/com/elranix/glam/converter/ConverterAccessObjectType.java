/*
 * Builds an API FirmwareType from a stored access object type, copying id and pcb and placing the
 * stored family into type.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.FirmwareType;
import com.elranix.glam.dbo.GlamAccessObjectType;

public class ConverterAccessObjectType {
    public static FirmwareType toApi(GlamAccessObjectType dbo) {
        FirmwareType api = new FirmwareType();
        api.setId(dbo.getId());
        api.setType(dbo.getFamily());
        api.setPcb(dbo.getPcb());
        return api;
    }
}
