/*
 * Reports JVM memory figures and the caller's user name through GET /system/ping, in a Result that
 * ResultUtils.ok marks as successful.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.ServerStatus;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.springframework.stereotype.Component;

@Component
@Path("/system")
public class SystemService {

	/**
	 * JAX-RS injects this for each request, and ping reads the authenticated principal from it.
	 */
	@Context
	SecurityContext security;
	
	private static String toMegabytes(long value)
	{
		// Integer division truncates, so 3,145,727 bytes is reported as "2 MB".
		return Long.toString(value / 1024 / 1024) + " MB";  
	}

	@GET
	@Path("/ping")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<ServerStatus> ping() {

		Result<ServerStatus> result = new Result<ServerStatus>();
		
		ServerStatus status = new ServerStatus();
		
		Runtime rt = Runtime.getRuntime();
		
		status.setTotalMemory(SystemService.toMegabytes(rt.totalMemory()));
		status.setMaxMemory(SystemService.toMegabytes(rt.maxMemory()));
		status.setFreeMemory(SystemService.toMegabytes(rt.freeMemory()));
		
		// When there is no authenticated principal, the name falls back to "unknown" instead of
		// failing.
		status.setUsername(security.getUserPrincipal() != null ? security.getUserPrincipal().getName(): "unknown");
		
		result.setResult(status);
		
		ResultUtils.ok(result);
		
		return result;
	}
	
}
