/*
 * Converts devices between the stored form and the API form in both directions, and merges API
 * changes into an existing stored device. The API's lock id corresponds to the stored access point
 * id. Both the full and the minimal API conversion fill a caller-supplied object when one is
 * given, and otherwise create one. The merge copies only some fields and never clears a stored
 * value.
 */
package com.elranix.glam.converter.iot;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.Device;

public class ConverterDevice extends ConverterBase<Device, com.elranix.glam.api.iot.Device> {
	
	/**
	 * Creates a new stored device from the API fields it maps; firmware version, bootloader
	 * version, report rate and trend rate are not read from the API, so the result keeps their
	 * defaults.
	 */
	@Override
	public Device toDBOInstance(com.elranix.glam.api.iot.Device api) {
		Device dto = new Device();
		 dto.setDeviceId(api.getDeviceId());
         dto.setDeviceName(api.getDeviceName());
         dto.setDeviceType(api.getDeviceType());
         dto.setDeviceCommunication(api.getDeviceCommunication());
         dto.setDeviceBatteryLvl(api.getDeviceBatteryLvl());
         dto.setDeviceEuId(api.getDeviceEuId());
         dto.setDeviceAppId(api.getDeviceAppId());
         dto.setDeviceAppKey(api.getDeviceAppKey());
         dto.setDeviceNetId(api.getDeviceNetId());
         dto.setDevicePac(api.getDevicePac());
         // The API lock id is stored as the access point id, and toAPIInstance maps it back the
         // same way.
         dto.setDeviceAccessPointId(api.getDeviceLockId());
         dto.setAssetId(api.getDeviceAssetId());
         dto.setDeviceLastUpdated(api.getDeviceLastUpdated());
     	dto.setDeviceCreatedOn(api.getDeviceCreatedOn());
        dto.setDeviceRegistered(api.getDeviceRegistered());	
         dto.setDeviceState(api.getState());
         dto.setDeviceCertificate(api.getCertificate());
		return dto;
	}

	/**
	 * When base is given, it is the object that gets changed and returned; otherwise a new one is
	 * made. Each mapped setter receives the stored value, null included.
	 */
	@Override
	public com.elranix.glam.api.iot.Device toAPIInstance(Device dbo, com.elranix.glam.api.iot.Device base) {
		com.elranix.glam.api.iot.Device rtn = null;
		if(base == null) {
			rtn = new com.elranix.glam.api.iot.Device();
		} else {
			rtn = base;
		}
		
		rtn.setDeviceId(dbo.getDeviceId());
        rtn.setDeviceName(dbo.getDeviceName());
        rtn.setDeviceType(dbo.getDeviceType());
        rtn.setDeviceCommunication(dbo.getDeviceCommunication());
        rtn.setDeviceBatteryLvl(dbo.getDeviceBatteryLvl());
        rtn.setDeviceEuId(dbo.getDeviceEuId());
        rtn.setDeviceAppId(dbo.getDeviceAppId());
        rtn.setDeviceAppKey(dbo.getDeviceAppKey());
        rtn.setDeviceNetId(dbo.getDeviceNetId());
        rtn.setDevicePac(dbo.getDevicePac());
        rtn.setDeviceLockId(dbo.getDeviceAccessPointId());
        rtn.setDeviceAssetId(dbo.getAssetId());
        rtn.setDeviceLastUpdated(dbo.getDeviceLastUpdated());
    	rtn.setDeviceCreatedOn(dbo.getDeviceCreatedOn());
    	rtn.setDeviceRegistered(dbo.getDeviceRegistered());
        rtn.setState(dbo.getDeviceState());
        rtn.setCertificate(dbo.getDeviceCertificate());
        // These four values come only from the stored side; toDBOInstance sets nothing from them.
        rtn.setFirmwareVersion(dbo.getDeviceFirmwareVersion());
        rtn.setBootloaderVersion(dbo.getDeviceBootloaderVersion());
        rtn.setReportRate(dbo.getDeviceReportRate());
        rtn.setTrendRate(dbo.getDeviceTrendRate());
        
		return rtn;
	}
	
	/**
	 * Works like toAPIInstance but skips the EU id, app id, app key, net id, PAC, certificate,
	 * report rate and trend rate. Any values base already holds for those fields stay as they are.
	 */
	public com.elranix.glam.api.iot.Device toMinimalAPIInstance(Device dbo, com.elranix.glam.api.iot.Device base) {
		com.elranix.glam.api.iot.Device rtn = null;
		if(base == null) {
			rtn = new com.elranix.glam.api.iot.Device();
		} else {
			rtn = base;
		}

		rtn.setDeviceId(dbo.getDeviceId());
        rtn.setDeviceName(dbo.getDeviceName());
        rtn.setDeviceType(dbo.getDeviceType());
        rtn.setDeviceBatteryLvl(dbo.getDeviceBatteryLvl());
        rtn.setDeviceLockId(dbo.getDeviceAccessPointId());
        rtn.setDeviceAssetId(dbo.getAssetId());
        rtn.setDeviceLastUpdated(dbo.getDeviceLastUpdated());
        rtn.setDeviceCreatedOn(dbo.getDeviceCreatedOn());
        rtn.setDeviceRegistered(dbo.getDeviceRegistered());
        rtn.setDeviceCommunication(dbo.getDeviceCommunication());
        rtn.setState(dbo.getDeviceState());
        rtn.setFirmwareVersion(dbo.getDeviceFirmwareVersion());
        rtn.setBootloaderVersion(dbo.getDeviceBootloaderVersion());

		return rtn;
	}

	/**
	 * Merges an API update into a stored device field by field. A non-null API value replaces the
	 * stored one, and a null API value leaves it untouched, so this path cannot clear a field.
	 * Only the name, EU id, app id, app key, net id, PAC, access point id and certificate are
	 * merged; type, state, battery level, asset id and timestamps never change here.
	 */
	@Override
	public void updateDBOIntance(com.elranix.glam.api.iot.Device api, Device dbo) {
		 // Example: a stored name "A" with an API null keeps "A"; an API "B" sets "B"; an API "A"
		 // matches, so no setter runs.
		 if (dbo.getDeviceName() == null && api.getDeviceName() != null) { dbo.setDeviceName(api.getDeviceName());  
		    } else if (dbo.getDeviceName() != null && api.getDeviceName() != null) {
		        if (!dbo.getDeviceName().equals(api.getDeviceName())) { dbo.setDeviceName(api.getDeviceName());    }
		    }

	
	 if (dbo.getDeviceEuId() == null && api.getDeviceEuId() != null) {
		 dbo.setDeviceEuId(api.getDeviceEuId());  
		    } else if (dbo.getDeviceEuId() != null && api.getDeviceEuId() != null) {
		        if (!dbo.getDeviceEuId().equals(api.getDeviceEuId())) { dbo.setDeviceEuId(api.getDeviceEuId());    }
		    }
	 if (dbo.getDeviceAppId() == null && api.getDeviceAppId() != null) {
		 dbo.setDeviceAppId(api.getDeviceAppId());  
		    } else if (dbo.getDeviceAppId() != null && api.getDeviceAppId() != null) {
		        if (!dbo.getDeviceAppId().equals(api.getDeviceAppId())) { dbo.setDeviceAppId(api.getDeviceAppId());    }
		    }
	 if (dbo.getDeviceAppKey() == null && api.getDeviceAppKey() != null) {
		 dbo.setDeviceAppKey(api.getDeviceAppKey());  
		    } else if (dbo.getDeviceAppKey() != null && api.getDeviceAppKey() != null) {
		        if (!dbo.getDeviceAppKey().equals(api.getDeviceAppKey())) { dbo.setDeviceAppKey(api.getDeviceAppKey());    }
		    }
	 if (dbo.getDeviceNetId() == null && api.getDeviceNetId() != null) {
		 dbo.setDeviceNetId(api.getDeviceNetId());  
		    } else if (dbo.getDeviceNetId() != null && api.getDeviceNetId() != null) {
		        if (!dbo.getDeviceNetId().equals(api.getDeviceNetId())) { dbo.setDeviceNetId(api.getDeviceNetId());    }
		    }
	 if (dbo.getDevicePac() == null && api.getDevicePac() != null) {
		 dbo.setDevicePac(api.getDevicePac());  
		    } else if (dbo.getDevicePac() != null && api.getDevicePac() != null) {
		        if (!dbo.getDevicePac().equals(api.getDevicePac())) { dbo.setDevicePac(api.getDevicePac());    }
		    }
	 // Checks the stored access point id against the API lock id, the same pairing the conversions
	 // use.
	 if (dbo.getDeviceAccessPointId() == null && api.getDeviceLockId() != null) {
		 dbo.setDeviceAccessPointId(api.getDeviceLockId());  
		    } else if (dbo.getDeviceAccessPointId() != null && api.getDeviceLockId() != null) {
		        if (!dbo.getDeviceAccessPointId().equals(api.getDeviceLockId())) { dbo.setDeviceAccessPointId(api.getDeviceLockId());    }
		    }
	 // The certificate follows the same rule, so sending null keeps the stored certificate.
	 if (dbo.getDeviceCertificate() == null && api.getCertificate() != null) {
		 dbo.setDeviceCertificate(api.getCertificate());  
		    } else if (dbo.getDeviceCertificate() != null && api.getCertificate() != null) {
		        if (!dbo.getDeviceCertificate().equals(api.getCertificate())) { dbo.setDeviceCertificate(api.getCertificate());    }
		    }
	}
}
