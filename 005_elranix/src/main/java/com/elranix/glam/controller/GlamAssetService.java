/*
 * Answers asset tag lookups with fixed sample assets rather than data fetched for the given tag.
 * Each of the three GET endpoints first requires the path id to parse as a long. The first and
 * third endpoints always build a single sample asset, while the v2 endpoint picks one of three
 * asset kinds at random. The first two wrap the asset in a Result with a ResultUtils status, and
 * the details endpoint returns a raw JAX-RS Response.
 */
package com.elranix.glam.controller;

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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Path("/scan")
public class GlamAssetService {

	private final static Logger logger = LogManager.getLogger(GlamAssetService.class);
	
	@GET
    @Path("/{assetId}")
    @Produces(MediaType.APPLICATION_JSON)
	public Result<Asset> scanAsset(@PathParam("assetId") String assetId) {
		if (logger.isDebugEnabled())
			logger.debug("Request to scan for asset tagged with: " + assetId);
		
		Result<Asset> result = new Result<Asset>();
		
		long id = 0;
		
		try {
			// A non-numeric or overflowing id such as "tag-7" ends in bad_request with no asset
			// set.
			id = Long.parseLong(assetId);
		} catch (NumberFormatException ex){
			logger.error("Could not parse tag id.");
			ResultUtils.bad_request(result);
			return result;
		}
		
		Asset a = new Asset();
		// A new random UUID is made on each call, so repeated scans of one tag report different
		// asset ids.
		a.setAssetId(UUID.randomUUID().toString());
		a.setName("Cheese");
		a.setDescription("Blue");
		
		result.setResult(a);
		
		ResultUtils.ok(result);
		
		return result;
	}
	
	@GET
    @Path("/v2/{assetId}")
    @Produces(MediaType.APPLICATION_JSON)
	public Result<Asset> scanAssetV2(@PathParam("assetId") String assetId) {
		if (logger.isDebugEnabled())
			logger.debug("Request to scan for asset tagged with: " + assetId);
		
		Result<Asset> result = new Result<Asset>();
		
		long id = 0;
		
		try {
			id = Long.parseLong(assetId);
		} catch (NumberFormatException ex){
			logger.error("Could not parse tag id.");
			ResultUtils.bad_request(result);
			return result;
		}
		
		// Sample data: returns a randomly chosen kind of asset
		Random r = new Random(System.currentTimeMillis());
		
		// nextInt(100) yields 0..99, so a lock asset covers 0..33 (34 values), a fibre asset
		// 34..66 and equipment 67..99 (33 values each).
		int i = r.nextInt(100);
		
		if (i <= 33) {
			LockAsset a = new LockAsset();
			a.setAssetId(UUID.randomUUID().toString());
			a.setName("Cheese");
			a.setDescription("Blue");
			a.setLatitude(-25.2222);
			a.setLongitude(28.22222);
			
			result.setResult(a);
		} else if (i > 33 && i <= 66 ) {
				
			// The fibre sample has no id, name or description set, only two customers.
			FibreAsset a = new FibreAsset();
			
			Customer customer = new Customer();
			customer.setName("Sample Bank A");
			
			a.getCustomers().add(customer);
			
			customer = new Customer();
			customer.setName("Sample Bank B");
			
			a.getCustomers().add(customer);
			
			result.setResult(a);
		} else {
			EquipmentAsset a = new EquipmentAsset();
			a.setName("SITE - MQ132 - HP 6000");
			a.setDescription("That site's useless PC.");
			a.setMake("HP");
			a.setModel("6000-B Compaq");
			a.setType("PC");
			a.setSerial("HP-ZA-123-CAFEBABE");
			a.setServiceCode("123-445-23434");
			// lastServiced is epoch seconds, the milliseconds divided by 1000 and narrowed to int.
			a.setLastServiced((int)(Calendar.getInstance().getTime().getTime()/1000));
			
			result.setResult(a);
		}
		
		ResultUtils.ok(result);
		
		return result;
	}
	
	@GET
    @Path("/details/{assetId}")
    @Produces(MediaType.APPLICATION_JSON)
	public Response assetDetails(@PathParam("assetId") String assetId) {
		if (logger.isDebugEnabled())
			logger.debug("Request to scan for asset tagged with: " + assetId);
		
		Asset result = null;
		
		long id = 0;
		
		try {
			id = Long.parseLong(assetId);
		} catch (NumberFormatException ex){
			logger.error("Could not parse tag id.");
			// Here a bad id gives a bare HTTP 500 instead of a Result carrying bad_request.
			return Response.serverError().build();
		}
		
		LockAsset a = new LockAsset();
		a.setAssetId(UUID.randomUUID().toString());
		a.setName("Cheese");
		a.setDescription("Blue");
		a.setLatitude(-25.2222);
		a.setLongitude(28.22222);
			
		
		// The lock asset itself becomes the 200 response entity, and the result variable declared
		// above stays null.
		return Response.ok(a).build();
	}
}
