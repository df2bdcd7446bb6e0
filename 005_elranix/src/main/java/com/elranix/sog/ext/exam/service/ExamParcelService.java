/*
 * Serves two REST endpoints under /parcel: a paged listing of parcels for the calling user, and a
 * confirmation that a single parcel has been collected. Both endpoints create a fresh DaoParcel on
 * each call and give it the session factory of the injected schedule DAO, so the parcel queries
 * run against that same factory. The listing asks the schedule DAO to build Hibernate criteria for
 * center, subject and schedule status. It asks DaoParcel for a collection-state criterion and then
 * hands all four, with paging and the order column, to DaoParcel.getAll.
 */
package com.elranix.sog.ext.exam.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.exam.ParcelInfo;
import com.elranix.sog.ext.exam.dao.DaoGlamExamSchedule;
import com.elranix.sog.ext.exam.dao.DaoParcel;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.sun.jersey.api.core.InjectParam;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/parcel")
public class ExamParcelService {
	// common fields
	private static final Logger logger = Logger
			.getLogger(ExamParcelService.class);
	/**
	 * Injected schedule DAO; it builds the center, subject and schedule criteria and is the source
	 * of the session factory for every DaoParcel made here.
	 */
	@InjectParam
	DaoGlamExamSchedule daoGlamExamSchedule;

	@GET
	@Path("/for/oh")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<ParcelInfo>> all(
			@DefaultValue("10000") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("description") @QueryParam("orderon") String orderOn,
			@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
			@DefaultValue("") @QueryParam("tableId") String tableId,
			@DefaultValue("") @QueryParam("subjectName") String subjectName,
			@DefaultValue("") @QueryParam("subjectAbbreviation") String subjectAbbreviation,
			@DefaultValue("") @QueryParam("pointId") String pointId,			
			@DefaultValue("") @QueryParam("centerName") String centerName,
			@DefaultValue("") @QueryParam("centerAbbreviation") String centerAbbreviation,
			@DefaultValue("false") @QueryParam("collected")String collected,
			@DefaultValue("") @QueryParam("status") String status) {
		// The current user's id goes to getAll together with the filters.
		String userId=SecurityUtils.getUserId();
		Result<PaginationList<ParcelInfo>> result = new Result<PaginationList<ParcelInfo>>();
		PaginationList<ParcelInfo> parcels = new PaginationList<ParcelInfo>();
		result.setResult(parcels);
		// Offset and row count echo the request; the list and total row count are filled in only
		// after the DAO query returns.
		parcels.setQueryOffset(offset);
		parcels.setQueryRowCount(limit);
		Criterion filterCenter = daoGlamExamSchedule.filterCenter(pointId, centerName,
				centerAbbreviation);
		Criterion filterSubject = daoGlamExamSchedule.filterSubject(tableId, subjectName,
				subjectAbbreviation);
		Criterion filterSched = daoGlamExamSchedule.filterSchedule(status);
		DaoParcel daoParcel=new DaoParcel();
		// The session factory is set before filterParcelLock and getAll are called on this new
		// instance.
		daoParcel.setSessionFactory(daoGlamExamSchedule.getSessionFactory());
		// The collected flag arrives as the raw query string, "false" when omitted, and is handed
		// to the DAO as is.
		Criterion filterParcelLock = daoParcel.filterParcelLock(collected);
		
		CenterResult<ParcelInfo> serviceResult = daoParcel.getAll(limit,
				offset, orderOn,userId, filterCenter, filterSubject,filterSched,filterParcelLock);
		parcels.setList(serviceResult.getList());
		parcels.setTotRowCount(serviceResult.getCount());
		ResultUtils.ok(result);
		return result;
	}
	/**
	 * Confirm a parcel colection
	 * 
	 * @param centersubject the parcel to confirm
	 */
	@PUT
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<ParcelInfo, ServiceErrorList> confirmParcel(ParcelInfo centersubject){
		ServiceResult<ParcelInfo,ServiceErrorList> result=new ServiceResult<ParcelInfo,ServiceErrorList>();
		ServiceErrorList errors=new ServiceErrorList();
		result.setServiceResult(errors);
		// A missing body yields bad request with an empty error list and no DAO call.
		if (centersubject==null){
			ResultUtils.bad_request(result);
			return result;
		}
		//delegate to DAO
		DaoParcel daoParcel=new DaoParcel();
		daoParcel.setSessionFactory(daoGlamExamSchedule.getSessionFactory());
		ParcelInfo assigned=daoParcel.confirmCollection(centersubject, errors);
		result.setResult(assigned);
		// The status depends only on whether the DAO added errors; the returned parcel is set on
		// the result in both cases.
		if (errors.isEmpty())
			ResultUtils.ok(result);
		else
			ResultUtils.not_acceptable(result);
		return result;
	}
}
