/*
 * Serves REST endpoints under /examschedule that list center/subject schedule entries and schedule
 * locks, and that assign, deassign or link subjects to centers. The listings build Hibernate
 * criteria through the injected DAO. The main listing pages in the DAO, while the lock listing
 * gets the full filtered set and cuts the page out here. Each write endpoint follows one pattern:
 * it attaches an error list to the result, answers bad request on a missing body, delegates to the
 * DAO, and returns ok or not acceptable depending on whether the DAO reported errors. The
 * single-link endpoint wraps its link in a one-element list and reuses the batch link method.
 */
package com.elranix.sog.ext.exam.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.exam.CenterSubject;
import com.elranix.sog.exam.ExamScheduleLock;
import com.elranix.sog.exam.SubjectCenterLink;
import com.elranix.sog.ext.exam.dao.DaoGlamExamSchedule;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.ext.exam.service.temp.Scancode;
import com.sun.jersey.api.core.InjectParam;

import java.util.ArrayList;
import java.util.List;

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
@Path("/examschedule")
public class ExamScheduleService {
	// common fields
	private static final Logger logger = Logger
			.getLogger(ExamScheduleService.class);
	/**
	 * Injected DAO that backs every endpoint here, both for building criteria and for running the
	 * queries and updates.
	 */
	@InjectParam
	DaoGlamExamSchedule daoGlamExamSchedule;
	/**
	 * Barcode configuration injected under the name "examBarcode"; both link endpoints pass it to
	 * the DAO, and its regex and group settings are logged at debug level.
	 */
	@InjectParam("examBarcode") Scancode scanCode;

	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<CenterSubject>> all(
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
			@DefaultValue("") @QueryParam("status") String status) {
		Result<PaginationList<CenterSubject>> result = new Result<PaginationList<CenterSubject>>();
		PaginationList<CenterSubject> centerSubjects = new PaginationList<CenterSubject>();
		result.setResult(centerSubjects);
		centerSubjects.setQueryOffset(offset);
		centerSubjects.setQueryRowCount(limit);
		// Empty defaults are passed straight to the filter builders, which decide how empty values
		// affect the criteria.
		Criterion filterCenter = daoGlamExamSchedule.filterCenter(pointId, centerName,
				centerAbbreviation);
		Criterion filterSubject = daoGlamExamSchedule.filterSubject(tableId, subjectName,
				subjectAbbreviation);
		Criterion filterSched = daoGlamExamSchedule.filterSchedule(status);
		// Limit, offset and order column go to the DAO here, so the list comes back already paged
		// and the count is the DAO's total.
		CenterResult<CenterSubject> serviceResult = daoGlamExamSchedule.getAll(limit,
				offset, orderOn, filterCenter, filterSubject,filterSched);
		centerSubjects.setList(serviceResult.getList());
		centerSubjects.setTotRowCount(serviceResult.getCount());
		ResultUtils.ok(result);
		return result;
	}
	/**
	 * Assigns the given subjects to their centers.
	 * 
	 * @param centersubject the subject/center pairs to assign
	 */
	@PUT
	@Path("/assign/sub/center/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<List<CenterSubject>, ServiceErrorList> assignSubToCenter(List<CenterSubject> centersubject){
		ServiceResult<List<CenterSubject>,ServiceErrorList> result=new ServiceResult<List<CenterSubject>,ServiceErrorList>();
		ServiceErrorList errors=new ServiceErrorList();
		result.setServiceResult(errors);
		// A missing body yields bad request with an empty error list and no DAO call.
		if (centersubject==null){
			ResultUtils.bad_request(result);
			return result;
		}
		//delegate to DAO
		List<CenterSubject> assigned=daoGlamExamSchedule.assignSubToCenter(centersubject, errors);
		result.setResult(assigned);
		if (errors.isEmpty())
			ResultUtils.ok(result);
		else
			ResultUtils.not_acceptable(result);
		return result;
	}
	/**
	 * Removes the assignment of the given subjects from their centers.
	 * 
	 * @param centersubject the subject/center pairs to deassign
	 */
	@PUT
	@Path("/deassign/sub/center/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<List<CenterSubject>, ServiceErrorList> deAssignSubToCenter(List<CenterSubject> centersubject){
		ServiceResult<List<CenterSubject>,ServiceErrorList> result=new ServiceResult<List<CenterSubject>,ServiceErrorList>();
		ServiceErrorList errors=new ServiceErrorList();
		result.setServiceResult(errors);
		if (centersubject==null){
			ResultUtils.bad_request(result);
			return result;
		}
		//delegate to DAO
		List<CenterSubject> assigned=daoGlamExamSchedule.deAssignSubToCenter(centersubject, errors);
		result.setResult(assigned);
		if (errors.isEmpty())
			ResultUtils.ok(result);
		else
			ResultUtils.not_acceptable(result);
		return result;
	}
	
	@GET
	@Path("/ap")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<ExamScheduleLock>> getScheduleLocks(
			@DefaultValue("25") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("pointDesc") @QueryParam("orderon") String orderOn,
			@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
			@DefaultValue("") @QueryParam("tableId") String tableId,
			@DefaultValue("") @QueryParam("subjectName") String subjectName,
			@DefaultValue("") @QueryParam("subjectAbbreviation") String subjectAbbreviation,
			@DefaultValue("") @QueryParam("pointId") String pointId,			
			@DefaultValue("") @QueryParam("centerName") String centerName,
			@DefaultValue("") @QueryParam("centerAbbreviation") String centerAbbreviation,
			@DefaultValue("") @QueryParam("examSchedId") String examSchedId,
			@DefaultValue("true") @QueryParam("previewName") boolean previewApName) {
		Result<PaginationList<ExamScheduleLock>> result = new Result<PaginationList<ExamScheduleLock>>();
		PaginationList<ExamScheduleLock> scheduleLocks = new PaginationList<ExamScheduleLock>();
		result.setResult(scheduleLocks);
		scheduleLocks.setQueryOffset(offset);
		scheduleLocks.setQueryRowCount(limit);
		// only pointId, tableId and examSchedId are used for filtering
		Criterion filterScheduleLocks = daoGlamExamSchedule.filterExamScheduleLocks(pointId,tableId,examSchedId);
		// The DAO takes no limit, offset or ordering and returns the whole filtered set, so the
		// requested page of it is cut here; the set stays in the DAO's order.
		CenterResult<ExamScheduleLock> locks = daoGlamExamSchedule.getExamScheduleLocks(filterScheduleLocks,previewApName);
		List<ExamScheduleLock> allLocks = locks.getList();
		// Both ends are clamped to the list. For example, with 30 locks, offset 25 and limit 25,
		// from is 25 and the page holds min(25, 5) = 5 items. With offset 40, from clamps to 30
		// and the page is empty. A negative offset starts at 0, and a negative limit gives an
		// empty page.
		int from = Math.max(0, Math.min(offset, allLocks.size()));
		scheduleLocks.setList(allLocks.subList(from, from + Math.max(0, Math.min(limit, allLocks.size() - from))));
		// The total row count is the DAO's count for the whole filtered set, not the size of the
		// page.
		scheduleLocks.setTotRowCount(locks.getCount());
		ResultUtils.ok(result);
		return result;
	}
	/**
	 * Links n subjects to centers.
	 * 
	 * @param centersubject the subject/center links to create
	 */
	@PUT
	@Path("/link/n/subject/to/center/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<List<CenterSubject>, ServiceErrorList> linkNSubjectToCenter(List<SubjectCenterLink> centersubject){
		ServiceResult<List<CenterSubject>,ServiceErrorList> result=new ServiceResult<List<CenterSubject>,ServiceErrorList>();
		ServiceErrorList errors=new ServiceErrorList();
		result.setServiceResult(errors);
		if (centersubject==null){
			ResultUtils.bad_request(result);
			return result;
		}
		//delegate to DAO
		List<CenterSubject> assigned=daoGlamExamSchedule.linkCentersToSubjets(centersubject,scanCode, errors);
		result.setResult(assigned);
		if (errors.isEmpty())
			ResultUtils.ok(result);
		else
			ResultUtils.not_acceptable(result);
		return result;
	}
	
	/**
	 * Links the given subject to the specified center. 
	 * 
	 * @param centersubject the subject/center link to create
	 */
	@PUT
	@Path("/link/subject/to/center/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<CenterSubject, ServiceErrorList> linkSubjectToCenter(SubjectCenterLink centersubject){
		ServiceResult<CenterSubject,ServiceErrorList> result=new ServiceResult<CenterSubject,ServiceErrorList>();
		ServiceErrorList errors=new ServiceErrorList();
		result.setServiceResult(errors);
		if (centersubject==null){
			ResultUtils.bad_request(result);
			return result;
		}
		// The single link is wrapped in a one-element list so the batch DAO method handles it.
		List<SubjectCenterLink> fakeList=new ArrayList<SubjectCenterLink>();
		fakeList.add(centersubject);
		// The guard skips building the debug strings when debug logging is off.
		if (logger.isDebugEnabled()){
			logger.debug("Regex: ["+scanCode.getRegex()+"]");
			logger.debug("Session group: "+scanCode.getGroupSession());
			logger.debug("School group: "+scanCode.getGroupCentrum());
			
		}
		//delegate to DAO
		List<CenterSubject> assigned=daoGlamExamSchedule.linkCentersToSubjets(fakeList,scanCode, errors);
		// Only the first returned entry is exposed; if the DAO returns null or an empty list the
		// result stays unset, and the status is still chosen from the errors alone.
		if (assigned!=null&&!assigned.isEmpty())
			result.setResult(assigned.get(0));
		if (errors.isEmpty())
			ResultUtils.ok(result);
		else
			ResultUtils.not_acceptable(result);
		return result;
	}
}
