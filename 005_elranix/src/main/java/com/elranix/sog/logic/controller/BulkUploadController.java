/*
 * Exposes a JAX-RS resource under /bulkupload for bulk schedule uploads: paged listing of uploads
 * and of their per-row results, submission and preview of an uploaded schedule file, reading and
 * creating upload settings, and download of a stored file by id. The two listing endpoints run a
 * paginated query inside one database transaction through DatabaseHandler and make up to three
 * attempts with doubling sleeps between them. Submission and preview prepare their input the same
 * way: the required form fields are checked, an optional Base64 JSON override list is decoded, and
 * a BulkArgumentData builder is filled in before the file bytes and the encoded arguments go to
 * ScheduleUpload. Results are wrapped in Result objects and turned into status codes through
 * ResultUtils.
 */
package com.elranix.sog.logic.controller;

import com.elranix.glam.api.BulkOverrideList;
import com.elranix.glam.api.BulkUploadOverride;
import com.elranix.glam.api.PaginationResult;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.bulk.BulkScheduleRowResultPaginationQuery;
import com.elranix.glam.dbo.bulk.BulkScheduleUploadPaginationQuery;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUploadMinimal;
import com.elranix.glam.dbo.bulk.IUniqueUploadIdentifier;
import com.elranix.glam.utils.DateUtils;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.batch.BulkScheduleRowResult;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.sog.logic.batch.UploadSetting;
import com.elranix.sog.logic.bulk.BulkArgumentData;
import com.elranix.sog.logic.bulk.BulkSettingRepository;
import com.elranix.sog.logic.bulk.BulkUploadIdentifier;
import com.elranix.sog.logic.dao.ScheduleUpload;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.rules.ICashMangementEngine;
import com.sun.jersey.api.core.InjectParam;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.stereotype.Controller;

@Controller
@Path("/bulkupload")
public class BulkUploadController {

    private final static Logger logger = Logger.getLogger(BulkUploadController.class);

    /**
     * Injected through Jersey's InjectParam; every database-backed endpoint below builds its
     * DatabaseHandler, ScheduleUpload or BulkSettingRepository from this factory.
     */
    @InjectParam
    SessionFactory sessionFactory;

    @InjectParam("cashManagementEngine")
    ICashMangementEngine cashManagementEngine;
    
    /**
     * Static, so a single array is shared by every instance of the controller and every request;
     * the accessors below read and replace the reference itself without copying it. The columns
     * form parameter in uploadAll and uploadPreview shadows this field, so those methods read the
     * form value, not this array.
     */
    private static String[] columns;
    private static int uploadedId;
    private static int newUploadedID;

    // Getter method to retrieve the value of columns
    public static String[] getSharedArray() {
        return columns;
    }

    // Setter method to set the value of columns
    public static void setSharedArray(String[] value) {
        columns = value;
    }


    /**
     * Returns the bulk schedule uploads. The BulkScheduleUpload is a minimal
     * object that only provides the metadata on the uploaded file. The actual
     * data is not returned. To view results of the upload use the GET /result
     * API.
     *
     * @param limit
     * @param offset
     * @param orderOn
     * @param orderBy
     * @param deleted
     * @param status
     * @param type
     * @return
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_USER_ADMIN", "GLAM_SITE_REQUESTER", "GLAM_BULK_SCHEDULE_UPLOADER"})
    @GET
    @Path("/")
    @Produces("application/json")
    public Result<PaginationList<BulkScheduleUpload>> getAll(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("false") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("status") String status,
            @DefaultValue("") @QueryParam("type") String type) {
        // The result holds the same PaginationList object that is filled below, so rows added to
        // reasons later show up in the returned result.
        Result<PaginationList<BulkScheduleUpload>> result = new Result<>();
        PaginationList<BulkScheduleUpload> reasons = new PaginationList<>();
        result.setResult(reasons);

        reasons.setQueryOffset(offset);
        reasons.setQueryRowCount(limit);

        // The loop test is a post-decrement, so the body runs three times: the test passes with 3,
        // 2 and 1 and fails when it reaches 0.
        int retry = 3;
        int retryTimeout = 100;
        GlamException failure = null;
        while (retry-- > 0) {
            try {
                // transactOnce runs the anonymous transaction once per attempt, and the filter is
                // built from the raw type and status query strings, which default to empty.
                PaginationResult<GlamBulkScheduleUploadMinimal> paginationResult = DatabaseHandler.create(sessionFactory).transactOnce(new DatabaseHandler.IDatabaseTransaction<PaginationResult<GlamBulkScheduleUploadMinimal>>() {
                    @Override
                    public PaginationResult<GlamBulkScheduleUploadMinimal> execute(Session s, Transaction t) throws GlamException {
                        BulkScheduleUploadPaginationQuery.PaginationFilter paginationFilter = new BulkScheduleUploadPaginationQuery.PaginationFilter(type, status);
                        BulkScheduleUploadPaginationQuery query = new BulkScheduleUploadPaginationQuery(s, paginationFilter);
                        return query.paginate(offset, limit);
                    }
                });

                // Process paginationresult and convert to DTO 
                for (GlamBulkScheduleUploadMinimal m: paginationResult.getList()) {
                    BulkScheduleUpload tmp = new BulkScheduleUpload();
                    tmp.setId(m.getId());
                    tmp.setStatus(m.getStatus());
                    tmp.setType(m.getType());
                    // The stored creation time is converted from UTC through DateUtils before it
                    // is put into the DTO; only id, status, type and createdOn are copied.
                    tmp.setCreatedOn(DateUtils.fromUTCDate(m.getCreatedOn()));
                    reasons.getList().add(tmp);
                }
                reasons.setTotRowCount(paginationResult.getCount());

                // Clearing failure lets a success after an earlier GlamException report ok, and
                // setting retry to 0 ends the loop because the next check sees 0 > 0.
                failure = null;
                retry = 0;
            } catch (HibernateException ex){
               try {
                    Thread.currentThread().sleep(retryTimeout);
                } catch (InterruptedException ex1) {
                    logger.error("Interrupted while retrying retrieval of transaction requests");
                }
                retryTimeout *= 2;
                // Sets the total count to zero so that a failed attempt does not leave a count
                // that belongs to no list.
                reasons.setTotRowCount(0);
            } catch (GlamException e) {
                // the request is retried; after the last attempt the error is reported
                failure = e;
            } 
        }

        // Only a GlamException from the last attempt reaches this branch, because a later success
        // clears failure.
        if (failure != null) {
            logger.error("Unable to retrieve bulk schedule uploads", failure);
            ResultUtils.internal_error(result);
            return result;
        }
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Returns the row results of the bulk upload requests, filtered by upload
     * id, line number, status and fault.
     *
     * @param limit
     * @param offset
     * @param orderOn
     * @param orderBy
     * @param deleted
     * @param status
     * @param scheduleUploadId
     * @param lineNumber
     * @param fault
     * @return
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_USER_ADMIN", "GLAM_SITE_REQUESTER", "GLAM_BULK_SCHEDULE_UPLOADER"})
    @GET
    @Path("/result")
    @Produces("application/json")
    public Result<PaginationList<BulkScheduleRowResult>> getUploadRowResults(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("false") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("scheduleUploadId") String scheduleUploadId,
            @DefaultValue("") @QueryParam("lineNumber") String lineNumber,
            @DefaultValue("") @QueryParam("status") String status,
            @DefaultValue("") @QueryParam("fault") String fault
    ) {
        Result<PaginationList<BulkScheduleRowResult>> result = new Result<>();
        PaginationList<BulkScheduleRowResult> reasons = new PaginationList<>();
        result.setResult(reasons);

        reasons.setQueryOffset(offset);
        reasons.setQueryRowCount(limit);

        int retry = 3;
        int retryTimeout = 100;
        GlamException failure = null;
        while (retry-- > 0) {
            try {
                PaginationResult<BulkScheduleRowResult> paginationResult = DatabaseHandler.create(sessionFactory).transactOnce(new DatabaseHandler.IDatabaseTransaction<PaginationResult<BulkScheduleRowResult>>() {
                    @Override
                    public PaginationResult<BulkScheduleRowResult> execute(Session s, Transaction t) throws GlamException {
                        // Every filter value is passed on as the raw string from the query, with
                        // empty strings when a parameter is absent.
                        BulkScheduleRowResultPaginationQuery.PaginationFilter filter = new BulkScheduleRowResultPaginationQuery.PaginationFilter(scheduleUploadId, lineNumber, status, fault);
                        BulkScheduleRowResultPaginationQuery query = new BulkScheduleRowResultPaginationQuery(s, filter);
                        return query.paginate(offset, limit);
                    }
                });

                // returned result is already in the DTO format. Only need to copy over as a list. 
                reasons.setList(paginationResult.getList());

                reasons.setTotRowCount(paginationResult.getCount());

                // Same exit rule as in getAll: a success clears any earlier GlamException and
                // stops the loop.
                failure = null;
                retry = 0;
            } catch (HibernateException ex){
               try {
                    Thread.currentThread().sleep(retryTimeout);
                } catch (InterruptedException ex1) {
                    logger.error("Interrupted while retrying retrieval of transaction requests");
                }
                // Same doubling backoff as getAll, starting at 100 ms.
                retryTimeout *= 2;
                reasons.setTotRowCount(0);
            } catch (GlamException e) {
                // the request is retried; after the last attempt the error is reported
                failure = e;
            } 
        }

        if (failure != null) {
            logger.error("Unable to retrieve bulk schedule row results", failure);
            ResultUtils.internal_error(result);
            return result;
        }
        ResultUtils.ok(result);
        return result;
    }
    
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_USER_ADMIN", "GLAM_SITE_REQUESTER", "GLAM_BULK_SCHEDULE_UPLOADER"})
    @POST
    @Path("/uploadAll")
    @Consumes({"multipart/form-data", "application/x-www-form-urlencoded"})
    public Response uploadAll(
          @FormDataParam("schedule") File schedule,
          @FormDataParam("name") String name,
          @DefaultValue("") @FormDataParam("columns") String columns,
          @DefaultValue(",") @FormDataParam("separator") String separator,
          @DefaultValue("") @FormDataParam("type") String type,
          @DefaultValue("") @FormDataParam("start") String start,
          @DefaultValue("") @FormDataParam("end") String end,
          @DefaultValue("") @FormDataParam("deviceTypes") String deviceTypes,
          @DefaultValue("") @FormDataParam("override") String override,
          @DefaultValue("false") @FormDataParam("heading") Boolean heading
    ) {
        List<BulkScheduleUpload> uploadList = new ArrayList<BulkScheduleUpload>();
        Result<List<BulkScheduleUpload>> result = new Result<>();
        result.setResult(uploadList);
        // schedule, name and separator must be present and columns must be non-empty; otherwise
        // the request is rejected with 400 and a not-acceptable result.
        if ((schedule != null) && name != null && !StringUtils.isEmpty(columns) && separator != null) {
            // Returns null when no override was sent or when its JSON cannot be parsed, and in
            // both cases a single upload is made with the form's start and end.
            BulkOverrideList bulkOverrideList = this.getBulkUploadOverrides(override);

            String userId = SecurityUtils.getUserId();
            // One builder is reused for every override, so only start and end change between
            // submissions, while columns, deviceTypes and heading stay as set here.
            BulkArgumentData.BulkArgumentDataBuilder builder = new BulkArgumentData.BulkArgumentDataBuilder(columns);
            builder.setStart(start).setEnd(end).setDeviceTypes(deviceTypes).setHeading(heading);

            if (bulkOverrideList != null && !bulkOverrideList.isEmpty()) {
                // Sort override array
                Collections.sort(bulkOverrideList, new Comparator<BulkUploadOverride>() {
                    @Override
                    public int compare(BulkUploadOverride bulkUploadOverride, BulkUploadOverride t1) {
                        return bulkUploadOverride.getStart().compareTo(t1.getStart());
                    }
                });

                // Submit all overrides
                for (BulkUploadOverride overrideItem : bulkOverrideList) {
                    // Overwrites the start and end set from the form fields, which is why the
                    // form's own start and end are not submitted whenever overrides are present.
                    builder.setStart(overrideItem.getStart().toString())
                            .setEnd(overrideItem.getEnd().toString());
                    try {
                        BulkScheduleUpload uploadResult= createUploadRequest(schedule, builder, userId, type);
                        uploadList.add(uploadResult);
                    } catch (Exception ex) {
                        // Returns at the first failing override, so any later overrides are not
                        // submitted and the response carries an empty BulkScheduleUpload instead
                        // of the collected ids.
                        return ResultUtils.generalErrorResponse(result, new BulkScheduleUpload());
                    }
                }
            } else {
                try {
                    BulkScheduleUpload uploadResult= createUploadRequest(schedule, builder, userId, type);
                    uploadList.add(uploadResult);
                } catch (Exception ex) {
                    return ResultUtils.generalErrorResponse(result, new BulkScheduleUpload());
                }
            }
            // On success the body lists one BulkScheduleUpload per submission, each holding only
            // the id returned by ScheduleUpload.add.
            return ResultUtils.okResponse(result, uploadList);
        } else {
             return Response.status(Response.Status.BAD_REQUEST)
               .entity(ResultUtils.not_acceptable(result)).build();
        }
    }
    
    /**
     * Reads the whole uploaded file into memory and pairs its bytes with the builder's encoded
     * arguments as the upload identifier. ScheduleUpload.add stores it and returns the new id,
     * which is the only field set on the returned DTO. The local uploadedId shadows the static
     * field of the same name. Both catch blocks rethrow the exception unchanged to uploadAll.
     */
    private BulkScheduleUpload createUploadRequest(File schedule, BulkArgumentData.BulkArgumentDataBuilder builder, String userId, String type) throws IOException {
        try {
            ScheduleUpload scheduleUpload = new ScheduleUpload<>(sessionFactory);
            BulkScheduleUpload uploadResult= new BulkScheduleUpload();
            byte[] fileData = Files.readAllBytes(Paths.get(schedule.getAbsolutePath()));
            // build() is called on the builder as it stands at this moment, so in uploadAll each
            // call encodes the start and end of the override that is current.
            IUniqueUploadIdentifier identifier = new BulkUploadIdentifier(fileData, builder.build().encode());
            int uploadedId = scheduleUpload.add(identifier, userId, type);
            uploadResult.setId(uploadedId);
            return uploadResult;
        } catch (IOException ex) {
           throw ex;
        } catch (Exception ex) {
           throw ex;
        }
    }
    
    /**
     * Parses an uploaded schedule file and returns a preview of its rows
     * without submitting it. The full file is submitted with uploadAll.
     *
     * @param schedule
     * @param name
     * @param columns
     * @param separator
     * @param type
     * @param start
     * @param end
     * @param deviceTypes
     * @param override
     * @param heading
     * @return
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_USER_ADMIN", "GLAM_SITE_REQUESTER", "GLAM_BULK_SCHEDULE_UPLOADER"})
    @POST
    @Path("/preview")
    @Consumes({"multipart/form-data", "application/x-www-form-urlencoded"})
    public Response uploadPreview(
            @FormDataParam("schedule") File schedule,
            @FormDataParam("name") String name,
            @DefaultValue("") @FormDataParam("columns") String columns,
            @DefaultValue(",") @FormDataParam("separator") String separator,
            @DefaultValue("") @FormDataParam("type") String type,
            @DefaultValue("") @FormDataParam("start") String start,
            @DefaultValue("") @FormDataParam("end") String end,
            @DefaultValue("") @FormDataParam("deviceTypes") String deviceTypes,
            @DefaultValue("") @FormDataParam("override") String override,
            @DefaultValue("false") @FormDataParam("heading") Boolean heading
    ) {
        // Submit file for preview
        Result<List<Map<String, String>>> result = new Result<>();

        // Test params
        if ((schedule != null) && name != null && !StringUtils.isEmpty(columns) && separator != null) {
            // Uses the same parsing as uploadAll, but only the first override is applied, in the
            // order received, because this list is not sorted.
            BulkOverrideList bulkOverrideList = this.getBulkUploadOverrides(override);

            // a single preview for given start and end times will suffice
            String userId = SecurityUtils.getUserId();
            BulkArgumentData.BulkArgumentDataBuilder builder = new BulkArgumentData.BulkArgumentDataBuilder(columns);
            builder.setStart(start).setEnd(end).setDeviceTypes(deviceTypes).setHeading(heading);
            if (bulkOverrideList != null && !bulkOverrideList.isEmpty()) {
                // For overrides [{start 10:00}, {start 08:00}], the preview uses 10:00 here, while
                // uploadAll would submit 08:00 first.
                builder.setStart(bulkOverrideList.get(0).getStart().toString())
                        .setEnd(bulkOverrideList.get(0).getEnd().toString());
            }

            try {
                // The outer catch only handles failures that escape the inner one, which leaves
                // construction of ScheduleUpload; it answers with a general error.
                ScheduleUpload scheduleUpload = new ScheduleUpload<>(sessionFactory);
                try {
                  byte[] fileData = Files.readAllBytes(Paths.get(schedule.getAbsolutePath()));
                  IUniqueUploadIdentifier identifier = new BulkUploadIdentifier(fileData, builder.build().encode());
                  // Each preview row is a column-to-value map, returned as a list without storing
                  // an upload.
                  List<Map<String, String>> rows = scheduleUpload.preview(identifier, userId, type);
                  return ResultUtils.okResponse(result, rows);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while reading, encoding or previewing gives a 500 whose body is
                    // the exception's text, not a Result object.
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity("Exception: " + e)
                            .build();
                }
            } catch (Exception ex) {
                return ResultUtils.generalErrorResponse(result, new BulkScheduleUpload());
            }
        } else {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(ResultUtils.not_acceptable(result)).build();
        }
    }

    /**
     * The override form field is Base64 text holding a JSON BulkOverrideList. Invalid Base64 makes
     * the decoder throw IllegalArgumentException, which the IOException handler does not catch, so
     * it leaves this method. A JSON parse error is logged and yields null.
     */
    private BulkOverrideList getBulkUploadOverrides(String override) {
        BulkOverrideList bulkOverrideList = null;
        if (!StringUtils.isEmpty(override)) {
            // Override is Base64 encoded JSON. Decode the object to work
            // with the typed object, instead of JSON.
            ObjectMapper objectMapper = JsonUtils.generateMapper();
            byte[] decoded = Base64.getDecoder().decode(override);
            try {
                // Parses with the mapper configured by JsonUtils.generateMapper, so mapping of the
                // start and end values follows that configuration.
                bulkOverrideList = objectMapper.readValue(decoded, BulkOverrideList.class);
            } catch (IOException e) {
                e.printStackTrace();
                logger.error("Unable to parse override " + e);
            }
        }
        return bulkOverrideList;
    }

    @GET
    @Path("/setting")
    @Produces("application/octet-stream")
    public Response getSettings(
            @PathParam("id") int id) {
        Result<List<UploadSetting>> result = new Result<>();
        String lastChangedBy = SecurityUtils.getUserId();
        // The repository is given the caller's user id as lastChangedBy; reading the settings list
        // depends only on the repository.
        BulkSettingRepository repository = new BulkSettingRepository(sessionFactory, lastChangedBy);
        try {
            List<UploadSetting> settings = repository.getSettings();
            return ResultUtils.okResponse(result, settings);
        } catch (GlamException ex) {
            ex.printStackTrace();
            // A GlamException becomes a general error response that carries the exception.
            return ResultUtils.generalErrorResponse(result, ex);
        }
    }
	
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_USER_ADMIN", "GLAM_SITE_REQUESTER", "GLAM_BULK_SCHEDULE_UPLOADER"})
    @PUT
    @Path("/setting")
    @Produces("application/octet-stream")
    public Response createSetting(
        UploadSetting uploadSetting) {
        Result<List<UploadSetting>> result = new Result<>();
        String lastChangedBy = SecurityUtils.getUserId();
        BulkSettingRepository repository = new BulkSettingRepository(sessionFactory, lastChangedBy);
        try {

            // Only columns and type are taken from the request body, and the caller's id from
            // SecurityUtils is recorded as the one who made the change.
            UploadSetting settings = repository.create(uploadSetting.getColumns(), uploadSetting.getType(), lastChangedBy);
            return ResultUtils.okResponse(result, settings);
        } catch (GlamException ex) {
            ex.printStackTrace();
            return ResultUtils.generalErrorResponse(result, ex);
        }
    }
	
    @GET
    @Path("/download/{id}")
    @Produces("application/octet-stream")
    public Response downloadFile(@PathParam("id") int id) {
        // Rejects zero and negative ids with 400 before any database access.
        if (id <=0){
             return Response.status(Response.Status.BAD_REQUEST)
                            .entity("Id cannot be 0")
                            .build();
        } else System.out.println("ID received from frontend: "+id);
        
        try {
            ScheduleUpload scheduleUpload= new ScheduleUpload<>(sessionFactory);
            // ScheduleUpload.get returns the stored bytes for the id; a null result is answered
            // with 404 below.
            byte[] file = scheduleUpload.get(id);
            System.out.println("File received for id: "+ id);
            if (file != null) {
                // The bytes are sent unchanged as application/octet-stream.
                return Response.ok(file).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND)
                               .entity("File not found for id: " + id)
                               .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one from constructing ScheduleUpload, becomes a 500 whose
            // text ends with the exception's string, appended directly after the id.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                           .entity("Error while retrieving file for id: " + id+e)
                           .build();
        }
    }
    


    /**
     * Returns true only when schedule is non-null and exists on disk. A missing file prints a
     * message and returns false, and an exception from the check is printed and also gives false.
     */
    public boolean testFile(File schedule){
        
        try {
            if(schedule!=null && schedule.exists()) return true;
            else System.out.println("The file does not exist.");
        } catch (Exception ex) {
            System.out.println("Exception: "+ex);
        } 
        
        return false;
    }
}
