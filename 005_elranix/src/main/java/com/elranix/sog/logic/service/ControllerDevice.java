/*
 * Handles PUT on /device for callers in the GLAM_DAEMON role. The incoming DeviceSmartphone goes
 * to a DaoDeviceSmartphone built on the injected session factory, and whatever createOrUpdate
 * returns is sent back in a ServiceResult. A GlamException instead marks the result not acceptable
 * and copies the exception's code and message into it.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.DeviceSmartphone;
import com.elranix.sog.logic.dao.DaoDeviceSmartphone;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
@Path("/device")
public class ControllerDevice {

	private static final Logger logger = LoggerFactory.getLogger(ControllerDevice.class);

	@InjectParam
	SessionFactory sessionFactory;

	@Context
	SecurityContext security;
	
	@RolesAllowed({"GLAM_DAEMON"})
	@PUT
	@Path("/")
    @Produces({MediaType.APPLICATION_JSON})
	public ServiceResult<DeviceSmartphone,ServiceErrorList> create(DeviceSmartphone device) {
		
		if(logger.isDebugEnabled())
			logger.debug("Update request received...");

		ServiceResult<DeviceSmartphone, ServiceErrorList> result = new ServiceResult<DeviceSmartphone, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		// The error list is attached up front, but nothing in this method adds to it, so failures
		// show only through the result code and message.
		result.setServiceResult(errors);

		DaoDeviceSmartphone daoGenReason = new DaoDeviceSmartphone(sessionFactory);
		try {
			DeviceSmartphone updateResult = daoGenReason.createOrUpdate(device);
			result.setResult(updateResult);
			ResultUtils.ok(result);
		} catch (GlamException e)
		{
			// On this path the result entity stays unset; getSfc supplies the service result code.
			ResultUtils.not_acceptable(result);
			result.setServiceResultCode(e.getSfc());
    		result.setResultMessage(e.getMessage());
		}
		
		return result;
	}
	
}
