/*
 * Three GET handlers under /scan each check that the tag id in the path parses as a long, then
 * build the returned asset from fixed values and, for some kinds, a random UUID. scanAsset and
 * scanAssetV2 wrap the asset in a Result envelope whose status is set through ResultUtils, while
 * assetDetails returns a bare JAX-RS Response. The handlers share only the class logger and keep
 * no state between requests.
 */
package com.elranix.glam.service;

import com.elranix.glam.asset.Asset;
import com.elranix.glam.asset.Customer;
import com.elranix.glam.asset.EquipmentAsset;
import com.elranix.glam.asset.FibreAsset;
import com.elranix.glam.asset.LockAsset;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;

import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * When a tag is scanned a request is sent to this service to determine 
 * the type of asset represented by the tag. 
 * 
 * In essence this service acts as lookup to resolve tags to assets.
 * The assets returned are placeholder data.
 */
@Component
@Path("/scan")
public class GlamAssetService {

    private static final Logger logger = Logger.getLogger(GlamAssetService.class);

    @GET
    @Path("/{assetId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Result<Asset> scanAsset(@PathParam("assetId") String assetId) {
        if(logger.isDebugEnabled()) {
            logger.debug("Request to scan for asset tagged with: " + assetId);
        }
        
        Result<Asset> result = new Result<Asset>();
        
        long id = 0;
        
        
        try {
            // Only text that Long.parseLong accepts gets through. "12345" and "-7" pass, while
            // "12a" or a number beyond the long range ends the request with bad_request and no
            // result set.
            id = Long.parseLong(assetId);
        } catch (NumberFormatException ex) {
            logger.error("Could not parse tag id.");
            ResultUtils.bad_request(result);
            return result;
        }
        
        Asset asset = new Asset();
        // A new random UUID is made on every call, so scanning the same tag twice gives two
        // different asset ids.
        asset.setAssetId(UUID.randomUUID().toString());
        asset.setName("Cheese");
        asset.setDescription("Blue");
        
        result.setResult(asset);
        ResultUtils.ok(result);
        
        return result;
        
    }
    
    @GET
    @Path("/v2/{assetId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Result<Asset> scanAssetV2(@PathParam("assetId") String assetId) {
        if(logger.isDebugEnabled()) {
            logger.debug("Request to scan for asset tagged with: " + assetId);
        }
        
        Result<Asset> result = new Result<Asset>();
        
        long id = 0;
        try {
            id = Long.parseLong(assetId);
        } catch (NumberFormatException ex) {
            logger.error("Could not parse tag id.");
            ResultUtils.bad_request(result);
            return result;
        }
        
        // Pick one of the asset kinds at random
        Random random = new Random(System.currentTimeMillis());
        int choice = random.nextInt(100);
        
        // nextInt(100) returns 0 to 99, split three ways: 0 to 33 (34 values) gives a lock asset,
        // 34 to 66 (33 values) a fibre asset, and 67 to 99 (33 values) an equipment asset.
        if (choice <= 33) {
            LockAsset lockAsset = new LockAsset(); 
            lockAsset.setAssetId(UUID.randomUUID().toString());
            lockAsset.setName("Cheese");
            lockAsset.setDescription("Blue");
            lockAsset.setLatitude(-25.2222);
            lockAsset.setLongitude(28.22222);
            result.setResult(lockAsset);
            
        } else if (choice > 33 && choice <= 66) {
            // Only the two customers are set on the fibre asset; its id, name and description are
            // not set here.
            FibreAsset fibreAsset = new FibreAsset();
            
            Customer customer = new Customer();
            customer.setName("Northbank");
            fibreAsset.getCustomers().add(customer);
            
            customer = new Customer();
            customer.setName("Southbank");
            fibreAsset.getCustomers().add(customer);
            
            result.setResult(fibreAsset);
            
        } else {
            EquipmentAsset equipmentAsset = new EquipmentAsset();
            equipmentAsset.setName("SITE - MQ132 - HP 6000");
            equipmentAsset.setDescription("That site's useless PC.");
            equipmentAsset.setMake("HP");
            equipmentAsset.setModel("6000-B Compaq");
            equipmentAsset.setType("PC");
            equipmentAsset.setSerial("HP-ZA-123-CAFEBABE");
            equipmentAsset.setServiceCode("123-445-23434");
            // The current time in whole seconds since the epoch, narrowed to int; for example,
            // 1,700,000,000,000 ms becomes 1,700,000,000.
            equipmentAsset.setLastServiced((int)(Calendar.getInstance().getTime().getTime() / 1000L));
            
            result.setResult(equipmentAsset);
        }
        
        ResultUtils.ok(result);
        
        return result;
        
    }
    
    @GET
    @Path("/details/{assetId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response assetDetails(@PathParam("assetId") String assetId) {
        if(logger.isDebugEnabled()) {
            logger.debug("Request to scan for asset tagged with: " + assetId);
        }
        
        Asset result = null;
        
        long id = 0;
        try {
            id = Long.parseLong(assetId);
        } catch (NumberFormatException ex) {
            logger.error("Could not parse tag id.");
            return Response.serverError().build();
        }
        
        LockAsset lockAsset = new LockAsset(); 
        lockAsset.setAssetId(UUID.randomUUID().toString());
        lockAsset.setName("Cheese");
        lockAsset.setDescription("Blue");
        lockAsset.setLatitude(-25.2222);
        lockAsset.setLongitude(28.22222);
        
        return Response.ok(lockAsset).build();
    }
}
