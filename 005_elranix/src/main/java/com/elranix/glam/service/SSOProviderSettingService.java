/*
 * Admin REST endpoints under /sso for listing and updating SSO provider settings and the role
 * mappings attached to them. The two GET handlers follow the same path. They ask a DAO to build a
 * Hibernate Criterion from the string query filters, fetch one page by limit, offset and the
 * orderby value, and wrap it in a PaginationList that echoes the paging inputs next to the total
 * count. The two PUT handlers stamp the caller's user id from SecurityUtils as lastChangedBy
 * before writing. Each request builds a fresh DAO over the injected SessionFactory, which is the
 * only state the handlers share.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.sso.SSOProviderRole;
import com.elranix.glam.api.sso.SSOProviderSetting;
import com.elranix.glam.dao.sso.DaoSSOProviderRole;
import com.elranix.glam.dao.sso.DaoSSOProviderSetting;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.sun.jersey.api.core.InjectParam;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/sso")
public class SSOProviderSettingService {
	private static final Logger logger = Logger.getLogger(SSOProviderSettingService.class);
	/**
	 * Shared by every handler; each request constructs its own DAO from it.
	 */
	@InjectParam
	SessionFactory sessionFactory;

	/**
	 * Restricted to the GLAM_ADMIN role. With the defaults (limit 25, offset 0) a call returns the
	 * first page. The empty-string filter defaults go to buildFilter unchanged, and the DAO
	 * decides what an empty filter means.
	 */
	@RolesAllowed({ "GLAM_ADMIN" })
	@GET
	@Path("/")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<PaginationList<SSOProviderSetting>, ServiceErrorList> allProviderSettings(
			@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
			@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
			@DefaultValue("") @QueryParam("name") String name,
			@DefaultValue("") @QueryParam("type") String type,
			@DefaultValue("") @QueryParam("enabled") String enabled) {
		
		ServiceResult<PaginationList<SSOProviderSetting>, ServiceErrorList> result = new ServiceResult<PaginationList<SSOProviderSetting>, ServiceErrorList>();
		PaginationList<SSOProviderSetting> settingList = new PaginationList<SSOProviderSetting>();
		// The requested paging is echoed back so a client can compare it with the total. For
		// example, offset 25, limit 25 and a total of 60 means more rows remain after this page.
		settingList.setQueryOffset(offset);
		settingList.setQueryRowCount(limit);

		DaoSSOProviderSetting daoSetting = new DaoSSOProviderSetting(sessionFactory);
		Criterion filter = daoSetting.buildFilter(name, type, enabled);
		CenterResult<SSOProviderSetting> daoResult = daoSetting.getAll(limit, offset, orderBy, filter);
		
		settingList.setList(daoResult.getList());
		// The DAO's count is stored as the total row count, kept separate from the size of the
		// returned page.
		settingList.setTotRowCount(daoResult.getCount());
		// Always an empty error list here. A DAO failure surfaces as an exception, not as an entry
		// in this list.
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		result.setResult(settingList);
				
		return result;
	}

	/**
	 * Admin only. Writes one setting with the current user's id as lastChangedBy. The DAO's
	 * returned entity goes back as the result without any separate status being set.
	 */
	@RolesAllowed({"GLAM_ADMIN"})
	@ApiOperation(value = "Update accelerometer sensor label and any additional properties it might have")
	@PUT
	@Path("/")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<SSOProviderSetting> updateProviderSetting(SSOProviderSetting providerSettings) {
		Result<SSOProviderSetting> result = new Result<SSOProviderSetting>();
		DaoSSOProviderSetting daoSetting = new DaoSSOProviderSetting(sessionFactory);
		String lastChangedBy = SecurityUtils.getUserId();
		SSOProviderSetting updated = daoSetting.update(providerSettings, lastChangedBy);
		result.setResult(updated);
		return result;
	}
	
	/**
	 * Follows the same page-and-filter steps as allProviderSettings, but for role mappings. It
	 * filters by the psId and appRoleId strings, and an empty string is the default for each.
	 */
	@GET
	@Path("/role")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<PaginationList<SSOProviderRole>, ServiceErrorList> allProviderRoles(
			@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
			@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
			@DefaultValue("") @QueryParam("psId") String psId,
			@DefaultValue("") @QueryParam("appRoleId") String appRoleId) {
		
		ServiceResult<PaginationList<SSOProviderRole>, ServiceErrorList> result = new ServiceResult<PaginationList<SSOProviderRole>, ServiceErrorList>();
		PaginationList<SSOProviderRole> roleList = new PaginationList<SSOProviderRole>();
		roleList.setQueryOffset(offset);
		roleList.setQueryRowCount(limit);

		DaoSSOProviderRole daoSetting = new DaoSSOProviderRole(sessionFactory);
		Criterion filter = daoSetting.buildFilter(psId, appRoleId);
		CenterResult<SSOProviderRole> daoResult = daoSetting.getAll(limit, offset, orderBy, filter);
		
		roleList.setList(daoResult.getList());
		roleList.setTotRowCount(daoResult.getCount());
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		result.setResult(roleList);
				
		return result;
	}

	/**
	 * Admin only. Sends the whole list to the DAO in one updateRoles call with the current user's
	 * id. The boolean outcome is mapped to an ok or internal_error status on the Result, and no
	 * payload is set.
	 */
	@RolesAllowed({"GLAM_ADMIN"})
	@ApiOperation(value = "Update accelerometer sensor label and any additional properties it might have")
	@PUT
	@Path("/role")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<List<SSOProviderRole>> updateProviderRoles(List<SSOProviderRole> providerRoles) {
		Result<List<SSOProviderRole>> result = new Result<List<SSOProviderRole>>();
		DaoSSOProviderRole daoSetting = new DaoSSOProviderRole(sessionFactory);
		String lastChangedBy = SecurityUtils.getUserId();
		boolean success = daoSetting.updateRoles(providerRoles, lastChangedBy);		
		if (success) {
			ResultUtils.ok(result);
		} else {
			ResultUtils.internal_error(result);
		}
		return result;
	}
	
}
