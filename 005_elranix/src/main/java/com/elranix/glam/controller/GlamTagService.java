/*
 * Exposes tag management as a JSON REST resource under /tag. It offers listing and name
 * autocomplete, create, update and delete of tags limited to GLAM_ADMIN, and PUT endpoints that
 * attach or detach a tag from the objects named by lockId, keyId, usrId, apId, aoId and schedule
 * entries, either singly or in bulk. Each handler builds a Result or ServiceResult, hands
 * persistence and linking rules to the injected TagDao, and sets the response status through
 * ResultUtils. ConverterTag maps tags between API and database forms, and writes stamp the acting
 * user from SecurityUtils together with the current time.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.Schedule;
import com.elranix.glam.api.Tag;
import com.elranix.glam.api.Tagging;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.TagDao;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateSchedule;
import com.elranix.glam.validater.ValidateTag;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Component;

/**
 * Jersey routes each request to this Spring component, so the single TagDao below is shared by
 * every handler; the handlers keep no per-request state in fields.
 */
@Component
@Path("/tag")
public class GlamTagService {

	final static private Logger logger = LogManager.getLogger(GlamTagService.class);

	/**
	 * Supplied through Jersey's InjectParam and used by every endpoint for lookups, counts, writes
	 * and the tag-linking operations.
	 */
	@InjectParam
	TagDao daoTag;

	/**
	 * Returns one page of tags plus the total number of matches. For example, the defaults
	 * limit=1000 and offset=0 request the first 1000 rows, and totRowCount still reports the full
	 * match count.
	 */
	@GET
	@Path("/")
	@Produces("application/json")
	public Result<PaginationList<Tag>> all(
			@DefaultValue("1000") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn,
			@DefaultValue("ASC") @QueryParam("orderby") String orderBy,
			@DefaultValue("") @QueryParam("name") String tagName,
			@DefaultValue("") @QueryParam("description") String tagDesc)
	{
		// The status is set to ok only at the end, after the page has been filled in.
		Result<PaginationList<Tag>> result = new Result<PaginationList<Tag>>();
		
		PaginationList<Tag> tagList = new PaginationList<Tag>();
		tagList.setQueryOffset(offset);
		tagList.setQueryRowCount(limit);
        
        // The same filter object drives both the count and the page query, so totRowCount and the
        // listed rows describe the same name/description match set.
        Criterion filter = daoTag.buildTagFilter(tagName, tagDesc);
        int cnt = daoTag.getCount(GlamTag.class, filter);
        tagList.setTotRowCount(cnt);		

        // Rows are always sorted by tagName ascending, and limit and offset are passed straight to
        // the DAO as page size and start row.
        List<GlamTag> tags = daoTag.getList(GlamTag.class, limit, offset, Order.asc("tagName"), filter);
		ConverterTag conv = new ConverterTag();
		// A null list from the DAO leaves an empty page with the count already set, and the
		// response is still ok.
		if (tags != null)
		{
			for (GlamTag tag: tags)
			{
				if (logger.isDebugEnabled())
					logger.debug("Domain details: " + tag.getTagName());
				
				Tag t = conv.toAPIInstance(tag);
				
				tagList.getList().add(t);
			}
		}
		
		result.setResult(tagList);
		ResultUtils.ok(result);
		
		return result;
	}

	/**
	 * Creates a tag. The reply echoes the request object, with the generated id filled in on
	 * success. It returns created, not_acceptable with the validation errors, bad_request for a
	 * missing body, or internal_error on a Hibernate failure.
	 */
	@RolesAllowed("GLAM_ADMIN")
	@POST
	@Path("/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> addTag(Tag tag) throws
			IOException {

		boolean add = true;

		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		// A null body means the JSON payload was absent, so nothing is validated or stored.
		if (tag != null) {
			result.setResult(tag);
			// ValidateTag errors are copied into a ServiceErrorList because that is the error type
			// the ServiceResult carries back to the caller.
			ValidationErrorList validationErrors = new ValidateTag().validate(tag);
			ServiceErrorList serviceErrorList = new ServiceErrorList();
			serviceErrorList.addAll(validationErrors.getValidationErrorList());
			// Any validation error skips the insert completely, so no partial tag is ever stored.
			if (serviceErrorList.getServiceErrorList().isEmpty() && add) {
				ConverterTag conv = new ConverterTag();
				GlamTag glamTag = conv.toDBOInstance(tag);
				
				try {
					// The audit fields are set on the database object after conversion and before
					// the insert, so they are stored in the same write.
					glamTag.setLastChangedBy(SecurityUtils.getUserId());
					glamTag.setLastChangedOn(Calendar.getInstance().getTime());
					
					// The DAO returns the new row's id. The response already holds this same tag
					// object, so assigning the id afterwards is enough for the client to see it.
					int id = daoTag.add(glamTag);
					ResultUtils.created(result);
					
					// this is needed to return the tag Id
					tag.setTagId(id);
				} catch (HibernateException ex) {
					logger.error("Could not add the tag. " + ex);
					// The request tag stays as the result even on failure; only the status marks
					// the error.
					ResultUtils.internal_error(result);
				}
			} else {
				// not_acceptable is paired with the error list so the client gets the reasons
				// along with the status.
				ResultUtils.not_acceptable(result);
				result.setServiceResult(serviceErrorList);
			}
		} else
			ResultUtils.bad_request(result);

		return result;
	}
	
	/**
	 * Updates an existing tag chosen by the tagId in the body. It looks the row up first and
	 * validates only after finding it, then copies the request onto the loaded entity and saves
	 * it.
	 */
	@RolesAllowed("GLAM_ADMIN")
	@PUT
	@Path("/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> updateTag(Tag tag) throws
			IOException {

		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		if (tag != null) {
			GlamTag existingTag = null;
			try {
				// A Hibernate failure during lookup returns at once with internal_error, before
				// any validation runs.
				existingTag = daoTag.findById(tag.getTagId());
			} catch (HibernateException ex) {
				logger.error("Could not return domain details. " + ex);
				ResultUtils.internal_error(result);
				return result;
			}
			
			// An unknown id answers with teapot and echoes the request. For example, tagId 42 with
			// no row produces teapot, not not_acceptable, even if the body would also fail
			// validation.
			if (existingTag == null) {
				if (logger.isDebugEnabled())
					logger.debug("Could not find specified tag...");
				
				ResultUtils.teapot(result);
				result.setResult(tag);
			} else {
				// From here on the response carries the request tag whether the update succeeds or
				// not.
				result.setResult(tag);
				ValidationErrorList validationErrors = new ValidateTag().validate(tag);
				ServiceErrorList serviceErrorList = new ServiceErrorList();
				serviceErrorList.addAll(validationErrors.getValidationErrorList());
				ConverterTag conv = new ConverterTag();
				if (serviceErrorList.getServiceErrorList().isEmpty()) {
					// The request fields are applied onto the loaded entity instead of building a
					// new one, so fields the converter leaves untouched keep their stored values.
					conv.updateDBOIntance(tag, existingTag);

					try {
						// The audit stamp is applied after copying the request fields, so the
						// request cannot overwrite the recorded user or time.
						existingTag.setLastChangedBy(SecurityUtils.getUserId());
						existingTag.setLastChangedOn(Calendar.getInstance().getTime());
						
						daoTag.update(existingTag);
						ResultUtils.updated(result);
					} catch (HibernateException ex) {
						logger.error("Could not add the keyholder. " + ex);
						ResultUtils.internal_error(result);
					}
				} else {
					ResultUtils.not_acceptable(result);
					result.setServiceResult(serviceErrorList);
				}
			}
		} else
			ResultUtils.bad_request(result);

		return result;
	}

	/**
	 * Deletes the tag whose numeric id appears in the path and returns its last state. A
	 * non-numeric id yields bad_request, and a Hibernate failure while saving or deleting yields
	 * internal_error with a null result.
	 */
	@RolesAllowed("GLAM_ADMIN")
	@DELETE
	@Path("/{tagId}")
	@Produces("application/json")
	@Consumes("application/json")
	public Result<Tag> deleteLockById(
			@PathParam("tagId") String tagId) throws IOException {

		Result<Tag> result = new Result<Tag>();
		
		// Integer.parseInt rejects text such as "12a" or an empty segment, and both end in
		// bad_request before the DAO is called.
		int intTagId = 0;
		try
		{
			intTagId = Integer.parseInt(tagId);
		}
		catch (NumberFormatException ex)
		{
			logger.error("Invalid domain id received.");
			ResultUtils.bad_request(result);
			return result;
		}

		// This lookup sits outside the try block, so a HibernateException thrown here leaves the
		// method instead of becoming internal_error.
		GlamTag glamTag = daoTag.findById(intTagId);
		if (glamTag != null) {
			try {
				glamTag.setLastChangedBy(SecurityUtils.getUserId());
				glamTag.setLastChangedOn(Calendar.getInstance().getTime());
				
				// store the modification details before deleting
				daoTag.update(glamTag);
				
				// The audit update has to come before the delete; done the other way round, it
				// would target a row that no longer exists.
				daoTag.delete(glamTag);
				// The entity is still in memory after the delete, so it is converted for the
				// response through the two-argument toAPIInstance with null as the second
				// argument.
				result.setResult(new ConverterTag().toAPIInstance(glamTag, null));
				ResultUtils.ok(result);
			} catch (HibernateException ex) {
				logger.error("Could not delete domain. " + ex);
				result.setResult(null);
				ResultUtils.internal_error(result);
			}
		}
		return result;
	}	
	
	/**
	 * Links a tag to the object named by lockId for the current user. Both query parameters are
	 * required, and only tagId must be an integer. The DAO's outcome enum decides the status.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/apply/ap/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> applyTagLock(
			@QueryParam("tagId") String tagId, @QueryParam("lockId") String lockId) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		// A missing tagId or lockId query parameter skips the DAO entirely and returns
		// bad_request.
		if (tagId != null && lockId != null) {
			int intTagId = 0;
			try
			{
				// Only the tag id is parsed; lockId goes to the DAO as text, unchecked here.
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			// The acting user is passed so the DAO can record who made the change.
			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.applyTagLock(intTagId, lockId, SecurityUtils.getUserId());
			// TAG_NOT_FOUND and ASSIGNEE_OBJECT_NOT_FOUND share the teapot response with a null
			// result, GENERAL_FAILURE maps to internal_error, and SUCCESS maps to updated.
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}
	
	/**
	 * Mirrors applyTagLock, but calls removeTagLock on the DAO. The parameter checks, id parsing
	 * and mapping from outcome to status are the same.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/remove/ap/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> removeTagLock(
			@QueryParam("tagId") String tagId, @QueryParam("lockId") String lockId) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && lockId != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			// The DAO's removal reports its outcome with the same enum type as the apply path, so
			// the switch below maps it the same way.
			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.removeTagLock(intTagId, lockId, SecurityUtils.getUserId());
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}
	
	/**
	 * Bulk version of the lock linking: each Tagging pairs a tagId with an apId, and the DAO
	 * processes the whole list for the current user.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/apply/aps/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<List<Tagging>, ServiceErrorList> addTagsToAps(
			List<Tagging> tags) throws IOException {
		ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<List<Tagging>, ServiceErrorList>();
		
		if (tags != null) {
			if (logger.isDebugEnabled())
			{
				for (Tagging tag: tags)
				{
					logger.debug("Tag: " + tag.getTagId() + " " + tag.getApId());
				}
			}

			// The DAO's ServiceResult replaces the local one, so its result list and error list
			// are what the client receives; only the status is set here.
			result = daoTag.applyTagAps(tags, SecurityUtils.getUserId());
			// not_acceptable is used only when nothing was applied and errors exist. A mix, such
			// as 2 applied and 1 rejected, is reported as updated with both lists. Both lists are
			// dereferenced, so the DAO must return them non-null.
			if (result.getResult().isEmpty() && !result.getServiceResult().isEmpty())
				ResultUtils.not_acceptable(result);
			else
				ResultUtils.updated(result);
		} else  ResultUtils.bad_request(result);

		return result;
	}
	
	/**
	 * Bulk removal matching addTagsToAps. The DAO result is passed through and judged by the same
	 * empty-result and errors rule.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/remove/aps/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<List<Tagging>, ServiceErrorList> removeTagsFromAps(
			List<Tagging> tags) throws IOException {
		ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<List<Tagging>, ServiceErrorList>();
		
		if (tags != null) {
			if (logger.isDebugEnabled())
			{
				for (Tagging tag: tags)
				{
					logger.debug("Tag: " + tag.getTagId() + " " + tag.getApId());
				}
			}

			// The local result object is discarded and replaced by whatever the DAO builds.
			result = daoTag.removeTagFromAps(tags, SecurityUtils.getUserId());
			if (result.getResult().isEmpty() && !result.getServiceResult().isEmpty())
				ResultUtils.not_acceptable(result);
			else
				ResultUtils.updated(result);
		} else  ResultUtils.bad_request(result);

		return result;
	}
	
	/**
	 * Links a tag to the object named by keyId. Required parameters, parsing and the mapping from
	 * outcome enum to status match applyTagLock.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/apply/ao/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> applyTagKey(
			@QueryParam("tagId") String tagId, @QueryParam("keyId") String keyId) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && keyId != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			// keyId is passed through as a string, and the current user is recorded by the DAO
			// call.
			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.applyTagKey(intTagId, keyId, SecurityUtils.getUserId());
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}	
	
	/**
	 * Removes a tag from the object named by keyId, following the same checks and status mapping
	 * as applyTagKey.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/remove/ao/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> removeTagKey(
			@QueryParam("tagId") String tagId, @QueryParam("keyId") String keyId) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && keyId != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			// Uses the lock-named outcome enum here as well, so the same four cases apply.
			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.removeTagKey(intTagId, keyId, SecurityUtils.getUserId());
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}	
	
	/**
	 * Bulk linking of tags to aoId targets. The debug loop only runs when debug logging is
	 * enabled, and it writes each pair through logger.info.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/apply/aos/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<List<Tagging>, ServiceErrorList> addTagsToAos(
			List<Tagging> tags) throws IOException {
		ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<List<Tagging>, ServiceErrorList>();
		
		if (tags != null) {
			if (logger.isDebugEnabled())
			{
				for (Tagging tag: tags)
				{
					logger.info("Tag: " + tag.getTagId() + " " + tag.getAoId());
				}
			}

			// As with the apId bulk calls, the DAO's ServiceResult becomes the response and only
			// the status is chosen here.
			result = daoTag.applyTagAos(tags, SecurityUtils.getUserId());
			if (result.getResult().isEmpty() && !result.getServiceResult().isEmpty())
				ResultUtils.not_acceptable(result);
			else
				ResultUtils.updated(result);
		} else  ResultUtils.bad_request(result);

		return result;
	}
	
	/**
	 * Bulk removal counterpart of addTagsToAos, with the same status rule: not_acceptable only
	 * when nothing succeeded and errors were reported.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/remove/aos/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<List<Tagging>, ServiceErrorList> removeTagsFromAos(
			List<Tagging> tags) throws IOException {
		ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<List<Tagging>, ServiceErrorList>();
		
		if (tags != null) {
			if (logger.isDebugEnabled())
			{
				for (Tagging tag: tags)
				{
					logger.info("Tag: " + tag.getTagId() + " " + tag.getAoId());
				}
			}

			// The DAO's ServiceResult replaces the local one.
			result = daoTag.removeTagFromAos(tags, SecurityUtils.getUserId());
			if (result.getResult().isEmpty() && !result.getServiceResult().isEmpty())
				ResultUtils.not_acceptable(result);
			else
				ResultUtils.updated(result);
		} else  ResultUtils.bad_request(result);

		return result;
	}
	
	/**
	 * Links a tag to the holder named by usrId. The acting user from SecurityUtils is passed
	 * separately from the target usrId.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/apply/oh/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> applyTagHolder(
			@QueryParam("tagId") String tagId, @QueryParam("usrId") String usrId) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && usrId != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			// usrId is the holder being tagged, while SecurityUtils.getUserId() identifies who
			// made the change.
			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.applyTagHolder(intTagId, usrId, SecurityUtils.getUserId());
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}	
	
	/**
	 * Removes a tag from the holder named by usrId, with the same validation and status mapping as
	 * applyTagHolder.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/remove/oh/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> removeTagHolder(
			@QueryParam("tagId") String tagId, @QueryParam("usrId") String usrId) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && usrId != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			// The outcome is mapped exactly as in the other single-link endpoints.
			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.removeTagHolder(intTagId, usrId, SecurityUtils.getUserId());
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}	
	
	/**
	 * Bulk linking of tags to holders. Unlike the lock and key bulk calls, it is limited to the
	 * GLAM_ADMIN and GLAM_NOC roles.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
	@PUT
	@Path("/apply/ohs/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<List<Tagging>, ServiceErrorList> addTagsToUsers(
			List<Tagging> tags) throws IOException {
		ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<List<Tagging>, ServiceErrorList>();
		
		if (tags != null) {
			if (logger.isDebugEnabled())
			{
				for (Tagging tag: tags)
				{
					logger.debug("Tag: " + tag.getTagId() + " " + tag.getUsrId());
				}
			}

			// The DAO builds the full response body; this method only decides between
			// not_acceptable and updated.
			result = daoTag.applyTagHolders(tags, SecurityUtils.getUserId());
			if (result.getResult().isEmpty() && !result.getServiceResult().isEmpty())
				ResultUtils.not_acceptable(result);
			else
				ResultUtils.updated(result);
		} else  ResultUtils.bad_request(result);

		return result;
	}
	
	/**
	 * Bulk holder removal with the same reduced role set as addTagsToUsers.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
	@PUT
	@Path("/remove/ohs/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<List<Tagging>, ServiceErrorList> removeTagsFromUsers(
			List<Tagging> tags) throws IOException {
		ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<List<Tagging>, ServiceErrorList>();
		
		if (tags != null) {
			if (logger.isDebugEnabled())
			{
				for (Tagging tag: tags)
				{
					logger.debug("Tag: " + tag.getTagId() + " " + tag.getUsrId());
				}
			}

			// The DAO's result replaces the local ServiceResult, and the same rule as the other
			// bulk calls sets the status.
			result = daoTag.removeTagFromHolders(tags, SecurityUtils.getUserId());
			if (result.getResult().isEmpty() && !result.getServiceResult().isEmpty())
				ResultUtils.not_acceptable(result);
			else
				ResultUtils.updated(result);
		} else  ResultUtils.bad_request(result);

		return result;
	}
        
        /**
         * Returns tag names for autocomplete, driven by filter, match and limit passed to the DAO,
         * as a plain list of strings.
         */
        @GET
	@Path("/auto/name/")
	@Produces("application/json")
	public Result<List<String>> autoCompleteName(
			@DefaultValue("25") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("") @QueryParam("filter") String filter,
			@DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        
        Result<List<String>> result = new Result<List<String>>();
        
        // The status is set to ok before the query, so the response is already marked successful
        // when the list is filled.
        ResultUtils.ok(result);
        
        List<GlamTag> glamTags = daoTag.getAutoCompleteTag(filter, match, limit);
        
        List<String> tagNames = new ArrayList<>();
        // The list is attached before it is filled; the response holds the same reference, so
        // names added below appear in it.
        result.setResult(tagNames);
        
        // Names come back in the DAO's order, and the loop expects the DAO to return a list rather
        // than null.
        for (GlamTag glamTag: glamTags)
        {
            tagNames.add(glamTag.getTagName());
        }
        
        return result;
    }
        
        
	// single-schedule variant of applyTagSchedules
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
	@PUT
	@Path("/apply/schedulel/old/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> applyTagSchedule(
			@QueryParam("tagId") String tagId, @QueryParam("lockId") String lockId, @QueryParam("keyId") String keyId, @QueryParam("transId") String transId) throws IOException {
		
		// All four query parameters are required. Unlike the lock, key and holder calls,
		// applyTagSchdeule receives no acting-user id.
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && lockId != null && keyId != null && transId != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			// lockId, keyId and transId are forwarded as strings in that order, and the outcome
			// enum is mapped as in the other single-link endpoints.
			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.applyTagSchdeule(intTagId, lockId, keyId, transId);
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}
        
        
        
        /**
         * Applies one tag to several schedules. It validates every entry first and applies none if
         * any entry fails. It then applies them in order and combines the per-entry outcomes into
         * a single status.
         */
        @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
	@PUT
	@Path("/apply/schedule/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> applyTagSchedules(
			@QueryParam("tagId") String tagId, List<Schedule> schedules) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && schedules != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

                        // Errors from all entries are collected before any write, so a bad third
                        // entry blocks the first two as well.
                        ServiceErrorList serviceErrorList = new ServiceErrorList();
                        ValidateSchedule schedValidator = new ValidateSchedule();
                        for (Schedule sched : schedules)
                        {
                            // Each schedule is checked with ValidateSchedule.validateDelete, the
                            // same check used by removeTagSchedule.
                            serviceErrorList.addAll(schedValidator.validateDelete(sched).getValidationErrorList());
                        }
                        
                        if (serviceErrorList.getServiceErrorList().isEmpty())
                        {

                            // These flags track the outcomes across the loop. The status inside
                            // the loop is overwritten on each pass, and the block after the loop
                            // decides the final value.
                            boolean success = false;
                            boolean tagNotFound = false;
                            boolean generalFailure = false;
                            for (Schedule sched : schedules)
                            {                        
                                TagDao.eApplyTagLockResult tagApplyResult =  daoTag.applyTagSchdeule(intTagId, sched.getLockId(), sched.getObjHolderId(), sched.getTransId());
                                // TAG_NOT_FOUND has no break, so it falls into the
                                // ASSIGNEE_OBJECT_NOT_FOUND branch and also sets teapot with a
                                // null result.
                                switch (tagApplyResult) {
                                case TAG_NOT_FOUND:
                                    tagNotFound = true;
                                    success = false;
                                case ASSIGNEE_OBJECT_NOT_FOUND:
                                    ResultUtils.teapot(result);
                                    result.setResult(null);
                                    break;
                                case GENERAL_FAILURE:
                                    generalFailure = true;
                                    ResultUtils.internal_error(result);
                                    break;
                                case SUCCESS:
                                    success = true;
                                    ResultUtils.updated(result);
                                }
                                // A missing tag ends the loop at once. Later schedules are never
                                // attempted, and success stays false.
                                if (tagNotFound)
                                {
                                    ResultUtils.teapot(result);
                                    break;
                                }
                            }
                            // Only the two pure cases are rewritten. For example, entry 1 SUCCESS
                            // and entry 2 GENERAL_FAILURE sets both flags, so neither branch runs
                            // and internal_error from entry 2 stays. With entry 1 GENERAL_FAILURE
                            // and entry 2 TAG_NOT_FOUND, internal_error replaces teapot. An empty
                            // list sets no status at all.
                            if (success && !generalFailure)
                                ResultUtils.updated(result);
                            else if (!success && generalFailure)
                                ResultUtils.internal_error(result);
                        }
                        else
                        {
                            // Validation errors go back with not_acceptable, and no DAO call is
                            // made.
                            ResultUtils.not_acceptable(result);
                            result.setServiceResult(serviceErrorList);
                        }
		} else ResultUtils.bad_request(result);

		
		return result;
	}
	
	// single-schedule variant of removeTagSchedule
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
	@PUT
	@Path("/remove/schedule/old/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> removeTagScheduleOld(
			@QueryParam("tagId") String tagId, @QueryParam("lockId") String lockId, @QueryParam("keyId") String keyId, @QueryParam("transId") String transId) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && lockId != null && keyId != null && transId != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

			TagDao.eApplyTagLockResult tagApplyResult =  daoTag.removeTagSchdeule(intTagId, lockId, keyId, transId);
			switch (tagApplyResult) {
			case TAG_NOT_FOUND:
			case ASSIGNEE_OBJECT_NOT_FOUND:
				ResultUtils.teapot(result);
				result.setResult(null);
				break;
			case GENERAL_FAILURE:
				ResultUtils.internal_error(result);
				break;
			case SUCCESS:
				ResultUtils.updated(result);
			}
		} else ResultUtils.bad_request(result);

		
		return result;
	}
	
	/**
	 * Removes one tag from several schedules, using the same validate-all-first loop and status
	 * combination as applyTagSchedules.
	 */
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
	@PUT
	@Path("/remove/schedule/")
	@Produces("application/json")
	@Consumes("application/json")
	public ServiceResult<Tag, ServiceErrorList> removeTagSchedule(
			@QueryParam("tagId") String tagId, List<Schedule> schedules) throws IOException {
		
		ServiceResult<Tag, ServiceErrorList> result = new ServiceResult<Tag, ServiceErrorList>();
		
		if (tagId != null && schedules != null) {
			int intTagId = 0;
			try
			{
				intTagId = Integer.parseInt(tagId);
			}
			catch (NumberFormatException ex)
			{
				logger.error("Invalid domain id received.");
				ResultUtils.bad_request(result);
				return result;
			}

                        // Every schedule is validated before any removal, so one invalid entry
                        // blocks the whole batch.
                        ServiceErrorList serviceErrorList = new ServiceErrorList();
                        ValidateSchedule schedValidator = new ValidateSchedule();
                        for (Schedule sched : schedules)
                        {
                            serviceErrorList.addAll(schedValidator.validateDelete(sched).getValidationErrorList());
                        }
                        
                        if (serviceErrorList.getServiceErrorList().isEmpty())
                        {

                            // The flags work as in applyTagSchedules: the loop stops on
                            // TAG_NOT_FOUND, and ASSIGNEE_OBJECT_NOT_FOUND sets teapot but lets
                            // the loop continue.
                            boolean success = false;
                            boolean tagNotFound = false;
                            boolean generalFailure = false;
                            for (Schedule sched : schedules)
                            {                        
                                // The schedule's objHolderId is passed in the key position of
                                // removeTagSchdeule.
                                TagDao.eApplyTagLockResult tagApplyResult =  daoTag.removeTagSchdeule(intTagId, sched.getLockId(), sched.getObjHolderId(), sched.getTransId());
                                switch (tagApplyResult) {
                                case TAG_NOT_FOUND:
                                    tagNotFound = true;
                                    success = false;
                                case ASSIGNEE_OBJECT_NOT_FOUND:
                                    ResultUtils.teapot(result);
                                    result.setResult(null);
                                    break;
                                case GENERAL_FAILURE:
                                    generalFailure = true;
                                    ResultUtils.internal_error(result);
                                    break;
                                case SUCCESS:
                                    success = true;
                                    ResultUtils.updated(result);
                                }
                                if (tagNotFound)
                                {
                                    ResultUtils.teapot(result);
                                    break;
                                }
                            }
                            // Mixed outcomes keep the status left by the last entry processed, and
                            // an empty list sets none.
                            if (success && !generalFailure)
                                ResultUtils.updated(result);
                            else if (!success && generalFailure)
                                ResultUtils.internal_error(result);
                        }
                        else
                        {
                            ResultUtils.not_acceptable(result);
                            result.setServiceResult(serviceErrorList);
                        }
		} else ResultUtils.bad_request(result);

		
		return result;
	}
}
