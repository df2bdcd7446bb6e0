/*
 * REST resource under /center for exam centers: paged listing with filters, abbreviation
 * autocomplete, create, update and delete, a timezone list, file upload with parsing, storing of
 * parsed centers, and binding centers to a timetable. Each handler builds a result wrapper and
 * hands the real work to the injected DAO. It then sets the outcome status through ResultUtils.
 * The write handlers attach a ServiceErrorList to the result before doing any work, so errors
 * added by validation or by the DAO reach the client. They report success only when that list is
 * still empty. Create and update validate the incoming center before the DAO is called.
 */
package com.elranix.sog.ext.exam.service;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.exam.BindTableCenter;
import com.elranix.sog.exam.ExaminationCenter;
import com.elranix.sog.exam.UploadCenterResult;
import com.elranix.sog.exam.dbo.ExamCenter;
import com.elranix.sog.ext.exam.dao.DaoGlamExamCenter;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.ext.validator.ValidateExamCenter;
import com.elranix.sog.ext.validator.ValidateTimeTable;
import com.sun.jersey.api.core.InjectParam;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Component;

/*************************************************************************************
 * File        : ExamCenterService
 * Description : REST service for exam center
 *               this storage also holds the location information
 *************************************************************************************/
@Component
@Path("/center")
public class ExamCenterService
{
  /**
   * Used for debug traces of create, update and upload parameters, and for logging upload I/O
   * failures.
   */
  private static final Logger logger = Logger.getLogger(ExamCenterService.class);     
  
  /**
   * Single DAO through which every database and file-parsing operation in this resource passes.
   */
  @InjectParam
  DaoGlamExamCenter daoExamCenter;  

  /********************************************************************
   * all
   * displays all exam center
   * @param  : limit, maximum rows
   * @param  : offset, row offset
   * @param  : pointDescription
   * @param  : abbreviation
   * @return : result, record information of exam center 
   ********************************************************************/  
  @GET
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  public Result<PaginationList<ExaminationCenter>> all
  (
    @DefaultValue("1000") @QueryParam("limit") final int limit,
    @DefaultValue("0") @QueryParam("offset") final int offset,
    @DefaultValue("description") @QueryParam("orderon") final String orderOn,
    @DefaultValue("DESC") @QueryParam("orderby") final String orderBy,
    @DefaultValue("") @QueryParam("pointDescription") String pointDescription,
    @DefaultValue("") @QueryParam("abbreviation") String abbreviation
  )
  {
    // The pagination list is attached to the result before it is filled, so the setters called on
    // centers below show up in the returned result.
    Result<PaginationList<ExaminationCenter>> result = new Result<PaginationList<ExaminationCenter>>();
    PaginationList<ExaminationCenter> centers = new PaginationList<ExaminationCenter>();
    result.setResult(centers);

    // Echoes the requested paging back to the client; when no parameters are sent this gives limit
    // 1000 and offset 0.
    centers.setQueryOffset(offset);
    centers.setQueryRowCount(limit);
    
    // set the filter
    Criterion filter = daoExamCenter.buildFilter(pointDescription, abbreviation);
    
    // orderOn is passed as a logical order key, and the DAO returns both the requested page and
    // the total number of matching rows.
    CenterResult<ExaminationCenter> serviceResult = daoExamCenter.getAll(limit, offset, orderOn, filter);  

    // The page list and the total count are stored separately, so a client can compute the page
    // count: for example, 2500 matches with limit 1000 means 3 pages.
    centers.setList(serviceResult.getList());
    centers.setTotRowCount(serviceResult.getCount());

    // Marked ok without checking the DAO result; an empty page still returns ok.
    ResultUtils.ok(result);

    return result;
  }  
  
  /********************************************************************
   * autoCompleteDescription 
   * searches examabbreviations that match the filter query
   * @param  : limit, maximum rows
   * @param  : offset, row offset
   * @param  : filter
   * @param  : match
   * @param  : domainId
   * @param  : descend
   * @param  : isDeleted
   * @return : result, abbreviation center abreviations
   ********************************************************************/    
  @GET
  @Path("/auto/abbreviation/")
  @Produces(MediaType.APPLICATION_JSON)  
  public Result<List<String>> autoCompleteDescription(
    @DefaultValue("25") @QueryParam("limit") int limit,
    @DefaultValue("0") @QueryParam("offset") int offset,
    @DefaultValue("") @QueryParam("filter") String filter,
    @DefaultValue("") @QueryParam("match") String match,
    @DefaultValue("") @QueryParam("domainId") String domainId,   
    @DefaultValue("true") @QueryParam("descend") boolean descend,
    @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted)
  {
    // The list is attached first and filled in place below.
    Result<List<String>> result = new Result<List<String>>();
    List<String> complete = new ArrayList<String>();
    
    result.setResult(complete);
    
    // The DAO query is bounded by limit, which defaults to 25 suggestions.
    List<ExamCenter> centers = daoExamCenter.getAutoCompleteAbbr(filter, match, limit); 
    for (ExamCenter center : centers)
    {
      // Only the abbreviation string is returned, one per center in DAO order, and equal
      // abbreviations are not merged.
      complete.add(center.getCenterAbbreviation());
    }  
    
    ResultUtils.ok(result);

    return result;
  }
    
  /********************************************************************
   * create 
   * desc : creates new examCenter
   * @param  : createOh, create the objholder as well?
   * @param  : examCenter
   * @return : result, examCenter
   ********************************************************************/    
  @POST
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<ExaminationCenter, ServiceErrorList> create
  (
   @DefaultValue("true") @QueryParam("createOh") boolean createOh, 
   ExaminationCenter center
  )
  {
    // The error holder is linked to the result before validation, so the messages added later are
    // part of the response.
    ServiceResult<ExaminationCenter, ServiceErrorList> result = new ServiceResult<ExaminationCenter, ServiceErrorList>();
    ServiceErrorList errors = new ServiceErrorList(); // error holder
    result.setServiceResult(errors);

    ValidateExamCenter validate = new ValidateExamCenter();
    // Create uses the full validate rules; update uses validateUpdate instead.
    ValidationErrorList validateErrors = validate.validate(center);

    // The guard avoids building the debug string when debug logging is off.
    if (logger.isDebugEnabled())
    {
      logger.debug("Create exam center: " + center.getPointDescription() + " abbreviation: " + center.getCenterAbbreviation());
    }

    // Any validation error stops the request before the DAO is called, and the result then carries
    // no center.
    if (!validateErrors.getValidationErrorList().isEmpty())
    {
      errors.addAll(validateErrors.getValidationErrorList());
      ResultUtils.not_acceptable(result);
    }
    else
    {
      // The DAO reports failures by adding entries to errors, which is why the list is checked
      // right after the call; createOh defaults to true.
      daoExamCenter.create(center, createOh, errors);
      if (errors.isEmpty())
      {
        // On success the request's own center object is echoed back as the result.
        result.setResult(center);  
        ResultUtils.ok(result);
      }
      else
      {
        ResultUtils.not_acceptable(result);
      }
    }    
    return result;
  }

  /********************************************************************
   * update 
   * desc : update the exam center
   * @param  : updateOh, update the objholder as well?
   * @param  : examCenter
   * @return : result, examCenter
   ********************************************************************/    
  @PUT
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<ExaminationCenter, ServiceErrorList> update
  (
    @DefaultValue("true") @QueryParam("updateOh") boolean updateOh,
    ExaminationCenter center
  )
  {
    ServiceResult<ExaminationCenter, ServiceErrorList> result = new ServiceResult<ExaminationCenter, ServiceErrorList>();
    ServiceErrorList errors = new ServiceErrorList(); // error holder
    result.setServiceResult(errors);

    ValidateExamCenter validate = new ValidateExamCenter();
    // Update-specific validation rules, distinct from the ones used for create.
    ValidationErrorList validateErrors = validate.validateUpdate(center);

    if (logger.isDebugEnabled())
    {
      logger.debug("Update exam center: " + center.getPointDescription() + " abbreviation: " + center.getCenterAbbreviation());
    }

    if (!validateErrors.getValidationErrorList().isEmpty())
    {
      errors.addAll(validateErrors.getValidationErrorList());
      ResultUtils.not_acceptable(result);
    }
    else
    {
      // Same contract as create: the DAO signals failure only through the errors list; updateOh
      // defaults to true.
      daoExamCenter.update(center, updateOh, errors);
      if (errors.isEmpty())
      {
        result.setResult(center);
        ResultUtils.ok(result);
      }
      else
      {
        ResultUtils.not_acceptable(result);
      }
    }
    return result;
  } 
  
  /********************************************************************
   * delete 
   * desc : delete all examcenter entries that have point id
   *        
   * @param   : point id
   * @param  : deleteOh, delete object holder
   * @return  : result, deleted exam center
   ********************************************************************/    
  @DELETE
  @Path("/{pointId}")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<ExaminationCenter, ServiceErrorList> delete
  (
    @DefaultValue("true") @QueryParam("deleteOh") boolean deleteOh,
    @PathParam("pointId") String pointId
  )
  {
    ServiceResult<ExaminationCenter, ServiceErrorList> result = new ServiceResult<ExaminationCenter, ServiceErrorList>();    
    ServiceErrorList errors = new ServiceErrorList(); // error holder
    result.setServiceResult(errors);    
    
    // The DAO returns the deleted center, and it is put in the result only when no errors were
    // recorded; deleteOh defaults to true.
    ExaminationCenter center = daoExamCenter.delete(pointId, deleteOh, errors);    
    if (errors.isEmpty())
    {
      result.setResult(center);
      ResultUtils.ok(result);
    }
    else
    {
      ResultUtils.not_acceptable(result);
    }

    return result;
  }
  
  /******************************************************************** 
   * getSystemTimezones
   * @param  : limit, maximum rows
   * @param  : offset, row offset
   * @return : result, all timezones known to joda time
   ********************************************************************/
  @GET
  @Path("/timezones/")
  @Produces(MediaType.APPLICATION_JSON)  
  public Result<List<com.elranix.sog.exam.TimeZone>> getSystemTimezones(
    @DefaultValue("25") @QueryParam("limit") int limit,
    @DefaultValue("0") @QueryParam("offset") int offset,
    @DefaultValue("") @QueryParam("filter") String filter,
    @DefaultValue("") @QueryParam("match") String match,
    @DefaultValue("") @QueryParam("domainId") String domainId,
    @DefaultValue("true") @QueryParam("descend") boolean descend,
    @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted)
  {
    Result<List<com.elranix.sog.exam.TimeZone>> result = new Result<List<com.elranix.sog.exam.TimeZone>>();
    List<com.elranix.sog.exam.TimeZone> complete = new ArrayList<com.elranix.sog.exam.TimeZone>();
    
    result.setResult(complete);
    
    // Builds one entry for each zone ID that Joda-Time knows, in the order the ID set yields them.
    for(String id : DateTimeZone.getAvailableIDs())
    {
      // The ID is converted to a java.util.TimeZone so its display name can be read;
      // getDisplayName gives the long standard-time name in the JVM default locale.
      DateTimeZone jTimeZone = DateTimeZone.forID(id);
      com.elranix.sog.exam.TimeZone tz = new com.elranix.sog.exam.TimeZone();
      
      // The Joda-Time ID is the key the client sends back, while name is only the label shown to
      // users.
      tz.setId(id);
      tz.setName(jTimeZone.toTimeZone().getDisplayName());
      complete.add(tz);
    }

    ResultUtils.ok(result);

    return result;
  }  

  // default column map name <- -> internal column header name
  // contains necessary information for upload to CSV
  private static final String SITE_NAME = "name";
  /**
   * Column names for uploaded center files; they are also used to build the default column list.
   */
  private static final String SITE_ABBREVIATION = "abbreviation";
  private static final String SITE_LON = "longitude";
  private static final String SITE_LAT = "latitude";
  private static final String SITE_ADDRESS = "address"; 
  private static final Map<Integer, String> COLUMN_MAP =  new HashMap<Integer, String>();  
  
  // default column map for direct mapping of column index to name
  static
  {
    // Column positions in their default order: 0 name, 1 abbreviation, 2 longitude, 3 latitude, 4
    // address.
    COLUMN_MAP.put(0, SITE_NAME);
    COLUMN_MAP.put(1, SITE_ABBREVIATION);
    COLUMN_MAP.put(2, SITE_LON);
    COLUMN_MAP.put(3, SITE_LAT);
    COLUMN_MAP.put(4, SITE_ADDRESS);
  } 
  
  /******************************************************************** 
   * upload
   * desc : upload a file of exam centers to be parsed
   * @param   : uploadStream
   * @param   : fileData
   * @param   : columns, indicates which columns are present 
   * @param   : heading, does it start with a heading?
   * @param   : seperator
   * @param   : delimiter
   * @param   : preview
   * @param   : previewCount
   * @return  : returns successful response
   ********************************************************************/
  @RolesAllowed({ "GLAM_ADMIN" })
  @POST
  @Path("/upload")
  @Consumes(
  {
    // Accepts both multipart and URL-encoded forms; the file part is expected under the name
    // "file".
    MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_FORM_URLENCODED
  })
  public Response upload
  (
    @FormDataParam("file") InputStream uploadStream,
    @FormDataParam("fileData") FormDataContentDisposition fileData,
    @DefaultValue("") @FormDataParam("columns") String columns,
    @DefaultValue("true") @FormDataParam("heading") boolean heading,
    @DefaultValue(",") @FormDataParam("seperator") String seperator,
    @DefaultValue("\"") @FormDataParam("delimiter") String delimiter,
    @DefaultValue("true") @FormDataParam("preview") boolean preview,
    @DefaultValue("5") @FormDataParam("previewCount") int previewCount
  )
  {   
    // Logs the parse options the client sent, to help when an upload is parsed in an unexpected
    // way.
    if (logger.isDebugEnabled())
    {
      logger.debug("Header included: " + heading);
      logger.debug("Seperator: [" + seperator + "] enclosed character: [" + delimiter + "]");
      logger.debug("Columns: " + columns);
    }
    
    // do some defaulting
    if (GeneralUtils.isNullOrEmpty(columns))
    {
      // The default covers four columns and leaves out address, giving
      // "name,abbreviation,longitude,latitude".
      columns = SITE_NAME+","+SITE_ABBREVIATION+","+SITE_LON+","+SITE_LAT;
      logger.info("No columns specified, setting to detault: " + columns);
    }    
    
    // shows the received separator form parameter
    System.out.println("Cheese form dataparam: " + seperator);
    
    // Errors from parsing go into this list, which is attached to the result that is returned in
    // the response body.
    ServiceResult<UploadCenterResult, ServiceErrorList> result = 
      new ServiceResult<UploadCenterResult, ServiceErrorList>();
    ServiceErrorList errors = new ServiceErrorList(); // error holder
    result.setServiceResult(errors);    

    // Declared outside the try block so both remain in scope for the whole method.
    File temp = null;
    File workDir = null;
    
    try
    {
      // the upload is written to a temp file
      
      String dataDir = "";
      // A random UUID names the working directory, so concurrent uploads get separate directories.
      String directoryName = UUID.randomUUID().toString();
      if (logger.isDebugEnabled())
      {
        String ctxPath = "";

        if (dataDir != null && !dataDir.isEmpty())
        {
          ctxPath = dataDir;
        }
        logger.debug("Absoulte dataDir path: " + ctxPath);
      }

      // Creates a uniquely named file in the system temp directory with prefix "exam-" and suffix
      // "-center"; an IOException here goes to the 500 branch.
      temp = File.createTempFile("exam-", "-center");
      
      if (logger.isDebugEnabled())
      {
        logger.debug("Temp file: " + temp.getAbsolutePath() + " parent: " + temp.getParentFile());
      }

      // The working directory is a sibling of the temp file, built as the temp parent path plus
      // the separator plus the UUID.
      StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
      workingDirectory.append(File.separator);
      workingDirectory.append(directoryName);
      workDir = new File(workingDirectory.toString());

      // mkdirs also creates any missing parent directories.
      if (!workDir.exists())
      {
        workDir.mkdirs();
      }

      // Copies the upload one byte at a time until read returns -1 at end of stream; an I/O error
      // during the copy goes to the catch block.
      FileOutputStream fout = new FileOutputStream(temp);
      int valueRead = 0;
      while ((valueRead = uploadStream.read()) != -1)
      {
        fout.write(valueRead);
      }
      fout.close();      
      
      // ok we have a new file written on the server
      // do something with it!
      
      UploadCenterResult uploadResult = daoExamCenter.LoadFromFile(temp, 
        columns, heading, seperator, delimiter, preview, previewCount);    
      
      // The DAO parses the file with the given columns, heading flag, separator and enclosing
      // character; with preview on it works on the first previewCount rows (5 by default).
      result.setResult(uploadResult);
    }
    catch (IOException ex)
    {
      // An I/O failure becomes HTTP 500 with the JSON result as the body, marked internal_error.
      logger.error(ex);
      ResultUtils.internal_error(result);
      return Response.serverError().type(MediaType.APPLICATION_JSON).entity(result).build();
    }
    
    // Success is returned as HTTP 200 with the result serialized as JSON.
    ResultUtils.ok(result);
    return Response.ok(result, MediaType.APPLICATION_JSON).build();
  }
  
  /***************************************************************************
   * uploadParsed
   * desc : Uploads a list of exam centers to be stored in the db
   * @param   : centers, 
   * @return  : result, upload result
   ***************************************************************************/  
  @PUT
  @Path("/upload/parsed")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<UploadCenterResult, ServiceErrorList> uploadParsed(
    List<ExaminationCenter> centers)
  {
    ServiceResult<UploadCenterResult, ServiceErrorList> result = new ServiceResult<UploadCenterResult, ServiceErrorList>();
    // Collects the per-center problems found by the DAO while storing the list.
    ServiceErrorList errors = new ServiceErrorList();
    
    result.setServiceResult(errors);
    
    new ValidateTimeTable();
    
    // The DAO signals a failed upload by returning null; errors may hold the details.
    final UploadCenterResult uploadResult = daoExamCenter.uploadParsed(centers, errors);
    
    // A null result is reported as not_acceptable, and the error list is still returned to the
    // client.
    if (uploadResult == null)
    {
      ResultUtils.not_acceptable(result);
    }
    else
    {
      result.setResult(uploadResult);
      ResultUtils.ok(result);
    }

    return result;
  }
  
  /******************************************************************************
   * bind
   * desc : Binds ExamCenter to TimeTable
   * @param   : center
   * @return  : result, result of action (bound centers to table)
   ******************************************************************************/
  @PUT
  @Path("/bind")
  @Produces(MediaType.APPLICATION_JSON)  
  public ServiceResult<BindTableCenter, ServiceErrorList> bind(BindTableCenter center)
  {
    ServiceResult<BindTableCenter, ServiceErrorList> result = new ServiceResult<BindTableCenter, ServiceErrorList>();
    // Attached before the call so that bind failures recorded by the DAO reach the client.
    ServiceErrorList errors = new ServiceErrorList();
    
    result.setServiceResult(errors);    
    
    // The DAO returns the bound table and center data and records any problems in errors.
    BindTableCenter bindResult = daoExamCenter.bind(center, errors);
    
    // Success depends only on the error list, not on whether bindResult is null.
    if (errors.isEmpty())
    {
      result.setResult(bindResult);
      ResultUtils.ok(result);
    }
    else
    {
      ResultUtils.not_acceptable(result);
    }   
    return result;    
  }  
}
