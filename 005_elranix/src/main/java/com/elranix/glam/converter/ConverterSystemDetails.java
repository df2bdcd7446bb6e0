/*
 * Maps system details between the entity and the API object. Server address, port, name and unique
 * name go to the API, name, address and port go to a new entity, and an update rewrites only
 * address and port.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.SystemDetails;
import com.elranix.glam.dbo.GlamSystemDetails;

public class ConverterSystemDetails extends ConverterBase<GlamSystemDetails, SystemDetails>{
    @Override
    public SystemDetails toAPIInstance(GlamSystemDetails dbo, SystemDetails base) {
        SystemDetails api = base == null ? new SystemDetails() : base;

        api.setServerAddress(dbo.getSystemKeyIpAddress());
        
        // The port is copied only when one is stored, so a null port leaves whatever the reused
        // API object already held.
        if(dbo.getSystemKeyPort() != null)
            api.setServerPort(dbo.getSystemKeyPort());

    
        
         
            api.setName(dbo.getSystemName());
            api.setUniqueId(dbo.getSystemUniqueName());
        
        
        return api;
    }

    /**
     * Reads the server address and port, as the update and the API conversion do.
     */
    @Override
    public GlamSystemDetails toDBOInstance(SystemDetails api) {
       
        // The name is copied as well as the address and port.
        GlamSystemDetails dbo = new GlamSystemDetails();
        dbo.setSystemName(api.getName());
        dbo.setSystemKeyIpAddress(api.getServerAddress());
        dbo.setSystemKeyPort(api.getServerPort());
            
    
    
        return dbo;
    }

    @Override
    public void updateDBOIntance(SystemDetails api, GlamSystemDetails dbo) {
       
            // Both values are overwritten even when the API holds null; the stored name is left
            // untouched.
            dbo.setSystemKeyPort(api.getServerPort());
            dbo.setSystemKeyIpAddress(api.getServerAddress());
    }

}
