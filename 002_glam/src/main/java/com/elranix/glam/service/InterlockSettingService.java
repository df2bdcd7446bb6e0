/*
 * Serves the /settings REST resource, which reads and saves the system settings through
 * DaoSystemSettings. Each call builds a new DAO on the injected SessionFactory.
 */
package com.elranix.glam.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.api.SystemSettings;
import com.elranix.interlock.dao.DaoSystemSettings;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.sun.jersey.api.core.InjectParam;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/settings")
public class InterlockSettingService {
	/**
	 * Declared for this resource.
	 */
	private static final Logger logger = Logger.getLogger(InterlockSettingService.class);

	/**
	 * Injected from the Spring bean "sessionFactory".
	 */
	@InjectParam("sessionFactory")
	SessionFactory sesionfactory;

	/**
	 * Returns the settings object from DaoSystemSettings.find, marked ok even when that result is
	 * null.
	 */
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<SystemSettings> get(){
		Result<SystemSettings> result = new Result<SystemSettings>();
		DaoSystemSettings daoSysSet = new DaoSystemSettings();
		daoSysSet.setSessionFactory(sesionfactory);
		
		SystemSettings settings = daoSysSet.find();
		
		result.setResult(settings);
		
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * Creates or updates the settings. The submitted object is echoed back, and the status is
	 * always ok. Any problems appear only in the attached ServiceErrorList, so callers must check
	 * that list to detect failure.
	 */
	@POST
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<SystemSettings,ServiceErrorList> create(SystemSettings settings){
		ServiceResult<SystemSettings,ServiceErrorList> result = new ServiceResult<SystemSettings, ServiceErrorList>();

		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		DaoSystemSettings daoSysSet = new DaoSystemSettings();
		daoSysSet.setSessionFactory(sesionfactory);

		daoSysSet.createOrUpdate(settings, errors);
		
		result.setResult(settings);
		
		ResultUtils.ok(result);
		return result;
	}

}
