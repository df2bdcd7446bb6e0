package com.elranix.glam.converter;

import com.elranix.glam.api.Firmware;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;

import java.util.Date;

/**
 * Maps key firmware between API and database forms. The image itself, its checksum and location
 * never travel through the API; the key family and PCB come from the firmware's key type.
 */
public class ConverterFirmware extends ConverterBase<GlamAccessObjectFirmware, Firmware> {

    @Override
    public GlamAccessObjectFirmware toDBOInstance(Firmware api) {
        GlamAccessObjectFirmware dbo = new GlamAccessObjectFirmware();
        dbo.setFirmwareId(api.getFirmwareId());
        updateDBOIntance(api, dbo);
        return dbo;
    }

    @Override
    public Firmware toAPIInstance(GlamAccessObjectFirmware dbo, Firmware base) {
        Firmware api = base == null ? new Firmware() : base;

        api.setFirmwareId(dbo.getFirmwareId());
        api.setFirmwareName(dbo.getFirmwareName());
        api.setFirmwareVersion(dbo.getFirmwareVersion());
        api.setFirmwareType(dbo.getFirmwareType());
        if (dbo.getAccessObjectType() != null) {
            api.setType(dbo.getAccessObjectType().getFamily());
            api.setPcb(dbo.getAccessObjectType().getPcb());
        }
        api.setFirmwareIsActive(dbo.isFirmwareIsActive());
        // Seconds since the epoch; unset without a release date.
        if (dbo.getFirmwareRelease() != null) {
            api.setRelease((int) (dbo.getFirmwareRelease().getTime() / 1000L));
        }

        return api;
    }

    @Override
    public void updateDBOIntance(Firmware api, GlamAccessObjectFirmware dbo) {
        // A null from the API leaves the stored value as it is.
        if (api.getFirmwareName() != null) {
            dbo.setFirmwareName(api.getFirmwareName());
        }
        if (api.getFirmwareVersion() != null) {
            dbo.setFirmwareVersion(api.getFirmwareVersion());
        }
        if (api.getFirmwareType() != null) {
            dbo.setFirmwareType(api.getFirmwareType());
        }
        if (api.getFirmwareIsActive() != null) {
            dbo.setFirmwareIsActive(api.getFirmwareIsActive());
        }
        if (api.getRelease() != null) {
            dbo.setFirmwareRelease(new Date(api.getRelease() * 1000L));
        }
    }
}
