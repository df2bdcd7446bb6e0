package com.elranix.glam.controller;

import com.elranix.glam.api.Apn;
import com.elranix.glam.api.Firmware;
import com.elranix.glam.api.KeyImage;
import com.elranix.glam.api.ServerStatus;
import com.elranix.glam.api.SystemDetails;
import com.elranix.glam.converter.ConverterApn;
import com.elranix.glam.converter.ConverterFirmware;
import com.elranix.glam.converter.ConverterImage;
import com.elranix.glam.converter.ConverterSystemDetails;
import com.elranix.glam.dao.ApnDao;
import com.elranix.glam.dao.FirmwareDao;
import com.elranix.glam.dao.ImageDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectImage;
import com.elranix.glam.dbo.GlamApn;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.utils.ImageUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.validater.ValidateApn;
import com.elranix.glam.validater.ValidateSystemDetail;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.spring.security.SecurityDetailsEvent;
import com.sun.jersey.api.core.InjectParam;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.security.RolesAllowed;
import javax.servlet.ServletContext;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.kamranzafar.jtar.TarOutputStream;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.stereotype.Component;

/**
 * REST service for kSes Glam to interact with services
 * related to the system's details such as firmware, APN
 * and key images.
 */
@Component
@Path("/system")
public class GlamSystemService {

    // Logging...
    private static final org.apache.log4j.Logger logger = LogManager.getLogger(GlamSystemService.class);
    
    // System firmware signature length
    private static final short SIGNATURE_LENGTH = 16;  // bytes
    
    // Key bitmap name/icon/thumb icon sizes
    private static final short KEY_ICON_MAX_WIDTH = 25, KEY_ICON_MAX_HEIGHT = 25;
    /**
     * Compared by exact string with MANIFEST names. Only this image gets the larger logo limits
     * below.
     */
    private static final String KEY_LOGO_NAME = "logo.bmp";
    private static final short KEY_LOGO_MAX_WIDTH = 160, KEY_LOGO_MAX_HEIGHT = 128;

    // An interface to the Glam System Details storage
    @InjectParam SystemDetailDao daoSystemDetail;

    // An interface to the Glam System's APN storage
    @InjectParam ApnDao daoApn;

    // Firmware type names of the 2010 platform
    @InjectParam("key2010Versions") List key2010Versions;
    
    // Firmware type names of the 2012 platform
    @InjectParam("key2012Versions") List key2012Versions;

    // Firmware type names of the 2012 platform with bluetooth enabled
    @InjectParam("keyBT2012Versions") List keyBT2012Versions;
    
    // Root location for key image/firmware storage
    @InjectParam("dataDir") String dataDir;

    // Schedule times
    @InjectParam("scheduleStartTime") String scheduleStartTime;
    @InjectParam("scheduleEndTime") String scheduleEndTime;
    /**
     * May be unset; populateDetailsFromContext reads null as true.
     */
    @InjectParam("allowOutOfRangeRequest") Boolean allowOutOfRangeRequest;
    
    // Site access default/max values
    @InjectParam("siteDefaultAccessCount") Integer siteDefaultAccessCount;
    /**
     * These may be null and are passed to clients unchanged.
     */
    @InjectParam("siteMaxAccessCount") Integer siteMaxAccessCount;
    @InjectParam("siteAccessReasonRequired") Boolean siteAccessReasonRequired;
    @InjectParam("siteAccessCountEnabled") Boolean siteAccessCountEnabled;
    @InjectParam("siteAccessReasonEnabled") Boolean siteAccessReasonEnabled;
    
    // Security context
    @Context SecurityContext security;
    
    // Holds Spring application events capability
    @InjectParam("eventsCaster") SimpleApplicationEventMulticaster eventsCaster;
    
    // Servlet context
    @Context ServletContext ctx;
    
    // Firmware binary type index
    private static final int FIRM_TYPE_INDEX = 6;
    
    // Firmware binary types for 2010, 2012, 2012BT
    private static final byte KEY_2010_TYPE = 5, KEY_2012_TYPE = 6, KEY_BT_2012_TYPE = 7; 
    
    // Firmware manifest file properties
    private static final String FIRMWARE_FILENAME = "Filename";
    /**
     * Keys of the "Key: Value" MANIFEST lines that download writes and upload reads.
     */
    private static final String FIRMWARE_TYPE = "FirmwareType";
    private static final String FIRMWARE_MD5 = "MD5";
    private static final String FIRMWARE_VERSION = "Version";
    private static final String FIRMWARE_RELEASED = "ReleaseDate";
    private static final String FIRMWARE_AUTHOR = "Author";
    /**
     * These two keys are never read from a MANIFEST. upload adds them after screening.
     */
    private static final String FIRMWARE_MANIFEST = "Manifest";
    private static final String FIRMWARE = "Firmware";
    
    // Firmware MANIFEST file name
    private static final String FIRMWARE_MANIFEST_FILE = "MANIFEST";
    
    // Key images
    @InjectParam("keyImages") List keyImages;
    
    /**
     * Converts a long to a string in megabyte notation.
     *
     * @param value Value as long to be converted to megabytes.
     * @return String value of converted megabyte value.
     */
    private static String toMegabytes(long value) {
        // Integer division truncates. For example, 1572864 bytes gives "1 MB", and anything under
        // 1048576 bytes gives "0 MB".
        return Long.toString(value / 1024 / 1024) + " MB";
    }
    
    /**
     * Provides a way to cofirm if the service is running.
     * This call also provides some basic JVM details.
     * 
     * @return A Result object containing a ServerStatus.
     *         ResultUtils.ok set if the application server is running.
     */
    @GET
    @Path("/ping")
    @Produces("application/json")
    public Result<ServerStatus> ping() {
        Result<ServerStatus> result = new Result<ServerStatus>();
        ServerStatus status = new ServerStatus();
        Runtime rt = Runtime.getRuntime();
        status.setTotalMemory(toMegabytes(rt.totalMemory()));
        status.setMaxMemory(toMegabytes(rt.maxMemory()));
        status.setFreeMemory(toMegabytes(rt.freeMemory()));
        // Without an authenticated principal the name is "unknown" rather than null.
        status.setUsername((security.getUserPrincipal() != null) ? security.getUserPrincipal().getName() : "unknown");
        result.setResult(status);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * These values come from configuration and are set over whatever the converter filled in from
     * the stored record.
     */
    private void populateDetailsFromContext(SystemDetails systemDetails) {
        systemDetails.setScheduleStartTime(scheduleStartTime);
        systemDetails.setScheduleEndTime(scheduleEndTime);
        systemDetails.setSiteAccessCountEnabled(siteAccessCountEnabled);
        systemDetails.setSiteMaxAccessCount(siteMaxAccessCount);
        systemDetails.setSiteDefaultAccessCount(siteDefaultAccessCount);
        systemDetails.setSiteAccessReasonEnabled(siteAccessReasonEnabled);
        systemDetails.setSiteAccessReasonRequired(siteAccessReasonRequired);
        // Only this flag has a default: an unset value reads as true. The other settings are
        // passed on even when null.
        systemDetails.setAllowOutOfRangeRequest((allowOutOfRangeRequest == null) ? true : allowOutOfRangeRequest);
    }
    /**
     * Provides a way to get the system details, completed with the
     * configured schedule and site access settings.
     * 
     * @return A Result object containing a SystemDetail object; default
     *         details are returned when none are stored yet.
     *         ResultUtils.ok is always set.
     */
    @GET
    @Path("/")
    @Produces("application/json")
    public Result<SystemDetails> all() {
        Result<SystemDetails> result = new Result<SystemDetails>();
        GlamSystemDetails glamSystemDetails = daoSystemDetail.findFirstAndOnly();
        SystemDetails systemDetails = null;

        // a quick check if there are any system details first
        ConverterSystemDetails conv = new ConverterSystemDetails();
        if (glamSystemDetails != null) {
            systemDetails = conv.toAPIInstance(glamSystemDetails);
            result.setResult(systemDetails);
        }
        else {
            // No stored system details yet, return defaults
            systemDetails = new SystemDetails();
            // With no stored record the session timeout defaults to 5. update passes this field to
            // setTimeoutMinutes, so it counts minutes.
            systemDetails.setSessionTimeout(5);
            result.setResult(systemDetails);
        }
        // This runs in both branches, so configured values appear even before anything is stored.
        populateDetailsFromContext(systemDetails);
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Updates the system details object. Currently, this object
     * cannot be removed. There is currently no way to add more
     * system details objects, only a single record is kept.
     * 
     * @param systemDetails The update system details object being used to replace the
     *                      stored system details object.
     * @return A Result object.
     *         ResultUtils.updated if the system details object has been updated;
     *         ResultUtils.internal_error if there was a problem with saving the
     *         system details object; ResultUtils.not_acceptable if the system
     *         details object did not pass validation; ResultUtils.bad_request if the 
     *         system details object was not supplied.
     */
    @RolesAllowed("GLAM_USER_ADMIN")
    @PUT
    @Path("/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<SystemDetails, ServiceErrorList> update(SystemDetails systemDetails) throws IOException {        
        ServiceResult<SystemDetails, ServiceErrorList> result = new ServiceResult<SystemDetails, ServiceErrorList>();
        if (systemDetails != null) {
            result.setResult(systemDetails);
            
            // validate system details object
            ValidationErrorList validationErrors = new ValidateSystemDetail().validate(systemDetails);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterSystemDetails conv = new ConverterSystemDetails();
            GlamSystemDetails glamSystemDetails;
            // Only a request with no validation errors reaches the store. Otherwise the errors are
            // returned with not_acceptable.
            if (serviceErrorList.getServiceErrorList().isEmpty()) {                
                // check first if there are any system details already stored
                glamSystemDetails = daoSystemDetail.findFirstAndOnly();

                if (glamSystemDetails == null) {
                    // If there is nothing saved yet, then we need to insert,
                    // since we should never have an update, as the first and
                    // only record was erased intentionally or otherwise

                    // Convert the system details
                    glamSystemDetails = conv.toDBOInstance(systemDetails);
                    glamSystemDetails.setSystemId(SystemDetailDao.SYSTEM_DETAILS_ID); // force the key id to be 1

                    // Provide a unique system name for the new record
                    glamSystemDetails.setSystemUniqueName(UUID.randomUUID().toString());
                    try {
                        daoSystemDetail.add(glamSystemDetails);
                        ResultUtils.updated(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
                else {
                    // update, we found a single record earlier, even though
                    // the update might not have been a single record set...it
                    // does not really matter
                    conv.updateDBOIntance(systemDetails, glamSystemDetails);
                    try {
                        daoSystemDetail.update(glamSystemDetails);
                        ResultUtils.updated(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
                
                // Notify the security component of the session timeout
                if (eventsCaster != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Notify of session change...");
                    }
                    // The event is sent after either branch, whether or not the save succeeded,
                    // with the session timeout of the record just built. With no eventsCaster,
                    // nothing is sent.
                    SecurityDetailsEvent evt = new SecurityDetailsEvent(this);
                    evt.setTimeoutMinutes(glamSystemDetails.getSessionTimeout());
                    eventsCaster.multicastEvent(evt);
                }
            }
            else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else {
            ResultUtils.bad_request(result);
        }   
        return result;
    }
    
    /**
     * Provides a way to list all system APN objects, as well as
     * provide a way to paginate rows and apply a filter.
     * 
     * @param limit Limit to amount of results obtained at any time.
     * @param offset The current offset.
     * @param orderOn The attribute to order the results by. Defaults
     *                to 'apnName'
     * @param orderBy Ordering of results either ascending (ASC) or
     *                descending (DESC).
     * @param apnName Filter the name of the APN object.
     * @param apn Filter the actual APN.
     * @return A Result object containing a list of APN objects.
     */
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @GET
    @Path("/apn/")
    @Produces("application/json")
    public Result<PaginationList<Apn>> all(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("apnName") @QueryParam("orderon") String orderOn, @DefaultValue("ASC") @QueryParam("orderby") String orderBy, @DefaultValue("") @QueryParam("apnName") String apnName, @DefaultValue("") @QueryParam("apn") String apn) {
        // The count uses the same filter as the page, so TotRowCount is the number of matches, not
        // of all APNs.
        Result<PaginationList<Apn>> result = new Result<PaginationList<Apn>>();
        PaginationList<Apn> apnResult = new PaginationList<Apn>();
        apnResult.setQueryOffset(offset);
        apnResult.setQueryRowCount(limit);

        Criterion filterApn = daoApn.buildFilter(apnName, apn);
        int cnt = daoApn.getCount(filterApn);
        apnResult.setTotRowCount(cnt);
        List<GlamApn> apns = daoApn.getList(limit, offset, orderOn, orderBy, filterApn);
        ConverterApn conv = new ConverterApn();
        if (apns != null) {
            for (GlamApn glamApn : apns) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Key details: " + glamApn.getApn());
                }

                Apn returnApn = conv.toAPIInstance(glamApn);
                apnResult.getList().add(returnApn);
            }
        }
        result.setResult(apnResult);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Provides a way to find a specific APN object.
     * 
     * @param apnId The APN object ID to be found.
     * @return A Result object containing an APN object, otherwise
     *         null if the APN is not found (even though it should
     *         exist). 
     *         ResultUtils.ok if a specific APN object is found;
     *         ResultUtils.teapot if the APN object cannot be found.
     */
    @GET
    @Path("/apn/{apnId}")
    @Produces("application/json")
    public Result<Apn> findApn(@PathParam("apnId") String apnId) {
        Result<Apn> result = new Result<Apn>();
        if (apnId != null) {
            int intApnId = 0;
            // A non-numeric id answers bad_request and returns at once.
            try {
                intApnId = Integer.parseInt(apnId);
            }
            catch (NumberFormatException ex) {
                logger.error("Could not parse apnId.");
                ResultUtils.bad_request(result);
                return result;
            }
            GlamApn systemApn = null;
            systemApn = daoApn.findById(intApnId);
            // teapot is this service's answer for an id that is not stored.
            if (systemApn == null) {
                ResultUtils.teapot(result);
                result.setResult(null);
            }
            else {
                result.setResult(new ConverterApn().toAPIInstance(systemApn));
                ResultUtils.ok(result);
            }
        }
        return result;
    }

    /**
     * Provides a way to add an APN object.
     * 
     * @param apn The APN object to be added.
     * @return A Result object containing the added APN object, otherwise
     *         null if the APN could not be added.
     *         ResultUtils.created if the APN object is added;
     *         ResultUtils.not_acceptable if the APN object did not pass validation;
     *         ResultUtils.internal_error if an error occurs while storing the
     *         APN object.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/apn/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<Apn, ServiceErrorList> addApn(Apn apn) throws IOException {
        ServiceResult<Apn, ServiceErrorList> result = new ServiceResult<Apn, ServiceErrorList>();
        if (apn != null) {
            result.setResult(apn);
            ValidationErrorList validationErrors = new ValidateApn().validate(apn);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            GlamApn existingGlamApn = null;
            boolean addKey = false;
            try {
                // Uniqueness is checked on the APN value. A duplicate, or a lookup that finds
                // several rows, adds a UniquenessError on field "name" alongside any validation
                // errors.
                existingGlamApn = daoApn.findByName(apn.getApn());
                if (existingGlamApn == null) {
                    addKey = true;
                }
                else {
                    result.setServiceResultCode("SFC_ERR_VALIDATION");
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("name");
                    serviceErrorList.add(err);
                }
            } catch (NonUniqueResultException ex) {
                logger.error("Apn already exists.");
                result.setServiceResultCode("SFC_ERR_VALIDATION");
                UniquenessError err = new UniquenessError();
                err.setFieldName("name");
                serviceErrorList.add(err);
            } catch (HibernateException ex) {
                logger.error("Could not add new key. " + ex);
            }
            // Adds only when no error was collected and the lookup found nothing. A lookup that
            // failed leaves addKey false, so the request ends as not_acceptable, possibly with an
            // empty error list.
            if (serviceErrorList.getServiceErrorList().isEmpty() && addKey) {
                ConverterApn conv = new ConverterApn();
                GlamApn newGlamApn = conv.toDBOInstance(apn);
                try {
                    int id = daoApn.add(newGlamApn);
                    ResultUtils.created(result);
                    // The generated id is written back into the request object, which is also the
                    // returned result.
                    apn.setApnId(id);
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Provides a way to update an APN object.
     * 
     * @param apn The APN object to be updated.
     * @return A Result object containing the update APN object if
     *         ResultUtils.updated is set, otherwise the previous or
     *         current APN object.
     *         ResultUtils.updated if the APN object was updated;
     *         ResultUtils.not_acceptable if the APN object did not pass validation;
     *         ResultUtils.teapot if the APN object could not be found,
     *         ResultUtils.bad_request if the APN object is missing;
     *         ResultUtils.internal_error if an error occurs while storing the
     *         APN object.
     */
    @RolesAllowed("GLAM_ADMIN")
    @PUT
    @Path("/apn/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<Apn, ServiceErrorList> updateApn(Apn apn) throws IOException {
        ServiceResult<Apn, ServiceErrorList> result = new ServiceResult<Apn, ServiceErrorList>();
        if (apn != null) {
            result.setResult(apn);
            ValidationErrorList validationErrors = new ValidateApn().validate(apn);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterApn conv = new ConverterApn();
            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                GlamApn systemApn = null;
                // The record is found by the id carried in the body. An unknown id answers teapot
                // with the submitted object.
                systemApn = daoApn.findById(apn.getApnId());
                if (systemApn == null) {
                    ResultUtils.teapot(result);
                    result.setResult(apn);
                }
                else {
                    // Changes are copied onto the loaded record, so that record, not a new
                    // instance, is written.
                    conv.updateDBOIntance(apn, systemApn);
                    try {
                        daoApn.update(systemApn);
                        ResultUtils.updated(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
            }
            else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Provides a way to remove an APN object. 
     * 
     * @param apnId The APN object ID to be removed.
     * @return A Result object containing the removed APN object if
     *         ResultUtils.updated is set, otherwise the previous or
     *         current APN object.
     *         ResultUtils.updated if the APN object was removed;
     *         ResultUtils.teapot if the APN object could not be found,
     *         ResultUtils.bad_request if the APN object ID is missing;
     *         ResultUtils.internal_error if an error occurs while storing the
     *         APN object.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/apn/{apnId}")
    @Produces("application/json")
    @Consumes("application/json")
    public Result<Apn> deleteApn(@PathParam("apnId") String apnId) throws IOException {
        Result<Apn> result = new Result<Apn>();
        if (apnId != null) {
            int intApnId = 0;
            try {
                intApnId = Integer.parseInt(apnId);
            }
            catch (NumberFormatException ex) {
                logger.error("Could not parse apnId.");
                ResultUtils.bad_request(result);
                return result;
            }
            GlamApn systemApn = null;
            systemApn = daoApn.findById(intApnId);
            if (systemApn == null) {
                ResultUtils.teapot(result);
                result.setResult(null);
            }
            else {
                try {
                    daoApn.delete(systemApn);
                    ResultUtils.updated(result);
                    // Converted from the entity after delete, so the response shows what was
                    // removed.
                    result.setResult(new ConverterApn().toAPIInstance(systemApn));
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Provides a way to list all system firmware objects, as well as
     * provide a way to paginate rows and apply a filter.
     * 
     * @param limit Limit to amount of results obtained at any time.
     * @param offset The current offset.
     * @param orderOn The attribute to order the results by. Defaults
     *                to 'keyBoxNo'
     * @param orderBy Ordering of results either ascending (ASC) or
     *                descending (DESC).
     * @param firmwareName Filter the name of the firmware object.
     * @param firmwareType Filter the firmware type i.e. 2010, 2012,
     *                     2012BT.
     * @param firmwareIsActive Filter the firmware active state.
     * @return A Result object containing a list of firmware objects.
     *         ResultUtils.ok is set.
     */
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @GET
    @Path("/firmware/")
    @Produces("application/json")
    public Result<PaginationList<Firmware>> firmwareAll(@DefaultValue("1000") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn, @DefaultValue("ASC") @QueryParam("orderby") String orderBy, @DefaultValue("") @QueryParam("name") String firmwareName, @DefaultValue("") @QueryParam("type") String firmwareType, @DefaultValue("") @QueryParam("isActive") String firmwareIsActive) {
        Result<PaginationList<Firmware>> result = new Result<PaginationList<Firmware>>();
        PaginationList<Firmware> domainResult = new PaginationList<Firmware>();
        domainResult.setQueryOffset(offset);
        domainResult.setQueryRowCount(limit);

        // FirmwareDao is not injected. It is built per request on the session factory of the
        // injected SystemDetailDao, so all DAOs share that Hibernate setup.
        FirmwareDao daoFirmware = new FirmwareDao();
        daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());
        Criterion filter = daoFirmware.buildFilter(firmwareName, firmwareType, firmwareIsActive);
        int cnt = daoFirmware.getCount(filter);
        domainResult.setTotRowCount(cnt);
        List<GlamAccessObjectFirmware> firmware = daoFirmware.list(limit, offset, orderOn, orderBy, filter);
        ConverterFirmware conv = new ConverterFirmware();
        if (firmware != null) {
            for (GlamAccessObjectFirmware fw : firmware) {
                Firmware dm = conv.toAPIInstance(fw);
                domainResult.getList().add(dm);
            }
        }
        result.setResult(domainResult);
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Check to see if the provided firmware versions are out of
     * date or not. This API call is meant for keys to check for
     * updates.
     * 
     * @param versions A list of firmware versions, where an update
     *                is being checked for.
     * @return Result object contain the list of firmware objects
     *         but only when there are firmware not up to date,
     *         otherwise a null object is returned. ResultUtils.ok
     *         is always set.
     */
    
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @POST
    @Path("/firmware/latest")
    @Produces("application/json")
    public Result<List<Firmware>> firmwareLatestAll(List<Firmware> versions) {
        Result<List<Firmware>> result = new Result<List<Firmware>>();
        List<Firmware> failed = new ArrayList<Firmware>();
        result.setResult(null);

        FirmwareDao daoFirmware = new FirmwareDao();
        daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());
        
        if (versions != null) {
            boolean allUpToDate = true;
            for (Firmware firmware : versions) {
            }
            if (!failed.isEmpty())
                result.setResult(failed);
        }
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Check to see if the provided image versions are out of
     * date or not. This API call is meant for keys to check for
     * updates.
     * 
     * @param images A list of images, where an update
     *               is being checked for.
     * @return Result object containing true when all images are
     *         up to date and false otherwise, or null when no images
     *         are provided. ResultUtils.ok is always set.
     */
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @POST
    @Path("/image/latest")
    @Produces("application/json")
    public Result<Boolean> imageLatest(List<KeyImage> images) {
        Result<Boolean> result = new Result<Boolean>();
        result.setResult(null);

        // ImageDao is built the same way as FirmwareDao above.
        ImageDao daoImage = new ImageDao();
        daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());
        
        // A null list leaves the result null, and ok is still set.
        if (images != null) {
            boolean allUpToDate = true;
            for (KeyImage img : images) {
                GlamAccessObjectImage glamImage = daoImage.findByName(img.getImgName());
                if (glamImage != null) {
                    // An image is out of date only when a stored record with the same name has a
                    // higher version. Names unknown to the store are ignored, and the loop stops
                    // at the first outdated image.
                    if (glamImage.getImgVersion() > img.getImgVersion()) {
                        allUpToDate = false;
                        break;
                    }
                }
            }
            result.setResult(allUpToDate);                
        }
        ResultUtils.ok(result);
        return result;
    }    
    
    /**
     * Sets the default firmware to be used when a kSes Glam
     * is scheduled to undergo a firmware update. The kSes Glam
     * system may have multiple firmware versions for the same
     * key type, of which only one must be flagged as "active"
     * or "default", in order to control which firmware is
     * applicable for a particular firmware update.
     * 
     * @param firmwareId The firmware id, off which the firmware
     *                   type must be activated.
     * @return Result object. ResultUtils.ok is set when the firmware
     *         was found; ResultUtils.teapot if it could not be found;
     *         ResultUtils.bad_request if the firmwareId is missing
     *         or invalid.
     */
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_DAEMON" })
    @PUT
    @Path("/firmware/activate")
    @Produces("application/json")
    public ServiceResult<Firmware, ServiceErrorList> firmwareActivate(@DefaultValue("") @QueryParam("firmwareId") String firmwareId) {
        ServiceResult<Firmware, ServiceErrorList> result = new ServiceResult<Firmware, ServiceErrorList>();
        if (firmwareId == null && firmwareId.isEmpty()) {
            ResultUtils.bad_request(result);
        }
        else {
            int intFirmwareId = 0;
            try {
                intFirmwareId = Integer.parseInt(firmwareId);
            }
            catch (NumberFormatException ex) {
                ResultUtils.bad_request(result);
                return result;
            }
            FirmwareDao daoFirmware = new FirmwareDao();
            daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());
            GlamAccessObjectFirmware glamFirmware = daoFirmware.findById(intFirmwareId);
            if (glamFirmware != null) {
                // find any current active firmware, set it inactive and replace it
                // by default only one active firmware of the same type is allowed
                // at any one time
                List<GlamAccessObjectFirmware> active = daoFirmware.findByTypeActive(glamFirmware.getFirmwareType());
                // Every active record of this type is cleared first, the chosen one included, and
                // then the chosen one is set active. A failed update is only logged, and the
                // answer is still ok.
                if (active != null) {
                    for (GlamAccessObjectFirmware firm : active) {
                        firm.setFirmwareIsActive(false);
                        try {
                            daoFirmware.update(firm);
                        } catch (HibernateException ex) {
                            logger.error("Could not update firmware: " + ex);
                        }
                    }
                }
                glamFirmware.setFirmwareIsActive(true);
                try {
                    daoFirmware.update(glamFirmware);
                } catch (HibernateException ex) {
                    logger.error("Could not update firmware: " + ex);
                }
                ResultUtils.ok(result);
            }
            else {
                ResultUtils.teapot(result);
            }
        }
        return result;
    }
    
    /**
     * Opens up a file for reading, which can be an image or binary
     * file such as firmware, and copies it over to the provided
     * OutputStream. This method is ideal for reading a local resource.
     * 
     * @param in A valid InputStream to the file that needs to be read.
     * @param out A valid OutputStream, where the file read will be written to.
     * @param closeStreams Flag to indicate if the Input and OutputStream
     *                     should be closed when completed reading.
     * @throws IOException A general IO exception, possibly on reading or
     *                     writing to the streams
     */
    private void copyFile(InputStream in, OutputStream out, boolean closeStreams) throws IOException {
        // Copies in 1 KiB chunks until read returns -1. The streams are closed in finally, so they
        // are released on failure too, but only when closeStreams is set. Otherwise the caller
        // keeps ownership.
        try {
            int count = 0;
            byte[] buffer = new byte[1024];
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            if (closeStreams) {
                in.close();
                out.close();
            }
        }
    }
    
    /**
     * Opens up a file for reading, which can be an image or binary
     * file such as firmware, and copies it over to the provided
     * OutputStream. This method is ideal for reading a local resource.
     * In this overload, the Input and OutputStream is automatically
     * closed when the copy operation is completed.
     * 
     * @param in A valid InputStream to the file that needs to be read.
     * @param out A valid OutputStream, where the file read will be written to.
     * @throws IOException A general IO exception, possibly on reading or
     *                     writing to the streams
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // assume the call has to close the streams
        copyFile(in, out, true);
    }
    
    /**
     * Build the firmware list for download by converting a comma
     * separated string into a list of firmware types.
     * 
     * @param types Comma separated string containing the firmware
     *              types to be included in the download.
     * @return A list of Firmware types, which only include unique
     *         values and are both valid and supported.
     */
    private Firmware.eFirmwareType[] buildFirmwareList(String types) {
        Firmware.eFirmwareType[] activeFirmwareTypes;
        // An empty string selects all three types. Otherwise each comma-separated item is
        // compared, ignoring case, with each type's toString(). A repeated item is kept once, in
        // order of first appearance, and an unknown item is only logged. Items are not trimmed, so
        // a space after a comma makes an item unknown. If nothing matches, the array is empty.
        if (types.isEmpty()) {
            activeFirmwareTypes = new Firmware.eFirmwareType[] { Firmware.eFirmwareType.KEY_2010, Firmware.eFirmwareType.KEY_2012, Firmware.eFirmwareType.KEY_BT_2012 };
        }
        else {
            String[] firmwareTypes = types.split(",");
            List<Firmware.eFirmwareType> listTypes = new ArrayList<Firmware.eFirmwareType>();
            for (String firmwareType : firmwareTypes) {
                if (firmwareType.toLowerCase().equals(Firmware.eFirmwareType.KEY_2010.toString().toLowerCase())) {
                    if (!listTypes.contains(Firmware.eFirmwareType.KEY_2010))
                        listTypes.add(Firmware.eFirmwareType.KEY_2010);
                }
                else if (firmwareType.toLowerCase().equals(Firmware.eFirmwareType.KEY_2012.toString().toLowerCase())) {
                    if (!listTypes.contains(Firmware.eFirmwareType.KEY_2012))
                        listTypes.add(Firmware.eFirmwareType.KEY_2012);
                }
                else if (firmwareType.toLowerCase().equals(Firmware.eFirmwareType.KEY_BT_2012.toString().toLowerCase())) {
                    if (!listTypes.contains(Firmware.eFirmwareType.KEY_BT_2012))
                        listTypes.add(Firmware.eFirmwareType.KEY_BT_2012);
                }
                else {
                    logger.warn("Unknown firmware type: " + firmwareType);
                }
            }
            activeFirmwareTypes = listTypes.toArray(new Firmware.eFirmwareType[listTypes.size()]);
        }
        return activeFirmwareTypes;
    }
    
    /**
     * Download the specified firmware types or all active firmware types
     * if nothing is specified. This method creates an archive file, containing
     * all active firmware binaries and a corresponding manifest file, which
     * describes how the archive has been "built".
     *
     * @param types A comma separated string, containing the type of firmware
     *              that should be downloaded i.e. 2010,2012,2012BT.
     * @param name Filename that should be provided to the caller.
     * @return JAXRS Response to the caller.
     *         Response.serverError when firmware could not be archived for download.
     */
    @RolesAllowed("GLAM_ADMIN")
    @GET
    @Path("/firmware/download")
    @Consumes("application/json")
    @Produces("application/tar")
    public Response download(@DefaultValue("") @QueryParam("types") String types, @DefaultValue("") @QueryParam("name") String name) {
        String tarPath = null;
        // DefaultValue turns an absent parameter into "" rather than null, which downloads all
        // three types.
        if (types != null) {
            Firmware.eFirmwareType[] activeFirmwareTypes = buildFirmwareList(types);
            
            // if there are no types, then it is not acceptable
            if (activeFirmwareTypes.length == 0) {
                // Returns 406 when only unknown types were given.
                return Response.status(Response.Status.NOT_ACCEPTABLE).build();
            }
            
            // Get a list of firmware to download
            FirmwareDao daoFirmware = new FirmwareDao();
            daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());
            List<GlamAccessObjectFirmware> activeFirmware = new ArrayList<GlamAccessObjectFirmware>();
            for (Firmware.eFirmwareType firmwareType : activeFirmwareTypes) {
                List<GlamAccessObjectFirmware> thisTypeActive = daoFirmware.findByTypeActive(firmwareType);
                if (thisTypeActive != null && !thisTypeActive.isEmpty()) {
                    // Use the first active firmware found
                    activeFirmware.add(thisTypeActive.get(0));
                }
                else {
                    // else, try to get the first firmware of this type
                    // this is an edge case where the is no active firmware,
                    // but it might happen
                    thisTypeActive = daoFirmware.findByType(firmwareType);
                    if (thisTypeActive != null && !thisTypeActive.isEmpty()) {
                        activeFirmware.add(thisTypeActive.get(0));
                    }
                    else {
                        logger.warn("No firmware for: " + firmwareType.toString());
                    }
                }
            }
            
            File temp = null;
            List<String> filesToTar = new ArrayList<String>();
            try {
                String directoryName = UUID.randomUUID().toString();
                // resolve absolute base path
                String ctxPath = "";
                if (dataDir != null && !dataDir.isEmpty()) {
                    ctxPath = dataDir;
                }
                else {
                    ctxPath = ctx.getRealPath(ctx.getContextPath());
                }
                if (logger.isDebugEnabled())
                    logger.debug("Absoulte dataDir path: " + ctxPath);
                // The temporary file only serves to find the system temporary directory. The work
                // goes into a sibling directory named by a random UUID, so concurrent requests do
                // not share files.
                temp = File.createTempFile("firm-", "-ware");
                if (logger.isDebugEnabled())
                    logger.debug("Newly created temporary file: " + temp.getAbsolutePath() + " parent: " + temp.getParentFile());
                StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
                workingDirectory.append(File.separator);
                workingDirectory.append(directoryName);
                File dir = new File(workingDirectory.toString());
                if (!dir.exists())
                    dir.mkdirs();
                if (activeFirmware != null) {
                    // for all the active firmware types, create directories
                    // populate the directories with the actual firmware files
                    for (GlamAccessObjectFirmware fw : activeFirmware) {
                        // Each firmware gets its own directory, named after its file name with
                        // dots replaced. For example, "key.bin" becomes "key_bin", so the MANIFEST
                        // files of different firmware do not collide.
                        File firmwareDir = new File(dir + File.separator + fw.getFirmwareName().replace('.', '_'));
                        if (logger.isDebugEnabled())
                            logger.debug("Firmware director location: " + firmwareDir);
                        if (!firmwareDir.exists())
                            firmwareDir.mkdirs();
                        // Create the manifest file for this particular version of firmware
                        Properties prop = new Properties();
                        // Properties is a Hashtable and rejects null values. Each of these six
                        // fields must therefore be set on the record, or a NullPointerException is
                        // thrown.
                        prop.put(FIRMWARE_FILENAME, fw.getFirmwareName());
                        prop.put(FIRMWARE_TYPE, fw.getFirmwareType().toString());
                        prop.put(FIRMWARE_AUTHOR, fw.getFirmwareAuthor());
                        prop.put(FIRMWARE_RELEASED, fw.getFirmwareRelease().toString());
                        prop.put(FIRMWARE_VERSION, fw.getFirmwareVersion());
                        prop.put(FIRMWARE_MD5, fw.getFirmwareMD5());
                        String manifest = firmwareDir + File.separator + FIRMWARE_MANIFEST_FILE;
                        String binary = firmwareDir + File.separator + fw.getFirmwareName();
                        Writer fWriter = new FileWriter(manifest);
                        BufferedWriter bout = new BufferedWriter(fWriter);
                        try {
                            // Lines are written as "Key: Value", the format upload splits on the
                            // first colon. Key order follows the hash table, not the order of put.
                            Enumeration enumerator = prop.keys();
                            while (enumerator.hasMoreElements()) {
                                String strKey = (String) enumerator.nextElement();
                                bout.write(String.format("%s: %s", strKey, prop.get(strKey)));
                                bout.newLine();
                            }
                            if (logger.isDebugEnabled()) logger.debug("Manifest file: " + manifest);
                        }
                        finally {
                            bout.close();
                        }
                        // Write and/or copy the binary to its location
                        String firmwarePath = ctxPath + File.separator + fw.getFirmwareLocation();
                        File checkFileFirmware = new File(firmwarePath);
                        // A missing binary skips this firmware after its MANIFEST was already
                        // written. Neither file is added to the archive.
                        if (!checkFileFirmware.exists()) {
                            logger.error("Could not locate firmware file @ " + firmwarePath);
                            continue;
                        }
                        InputStream in = new FileInputStream(checkFileFirmware);
                        if (in == null) {
                            logger.error("Could not locate firmware file @ " + fw.getFirmwareLocation());
                            continue;
                        }
                        OutputStream out = new FileOutputStream(binary);
                        copyFile(in, out);
                        // MANIFEST and binary are added together, so the archive only holds
                        // complete pairs.
                        filesToTar.add(manifest);
                        filesToTar.add(binary);
                    }
                    tarPath = dir + File.separator + "firmware.tar";
                    FileOutputStream dest = new FileOutputStream(tarPath);
                    TarOutputStream tarOut = new TarOutputStream(dest);
                    for (String fileName : filesToTar) {
                        File tarFile = new File(fileName);
                        // Entry names become relative once the working directory path is removed.
                        // For example, <work>/key_bin/MANIFEST becomes "/key_bin/MANIFEST".
                        String tarRelName = fileName.replace(workingDirectory.toString(), "");
                        if (logger.isDebugEnabled())
                            logger.debug("Tar relative name: " + tarRelName);
                        tarOut.putNextEntry(new TarEntry(tarFile, tarRelName));
                        BufferedInputStream origin = new BufferedInputStream(new FileInputStream(tarFile));
                        int count;
                        byte data[] = new byte[2048];
                        while ((count = origin.read(data)) != -1) {
                            tarOut.write(data, 0, count);
                        }
                        tarOut.flush();
                        origin.close();
                    }
                    tarOut.close();
                }
            } catch (IOException ex) {
                logger.error("{}", ex);
                return Response.serverError().build();
            }
            // tarPath is not final, so it reaches the anonymous class through setPath, which
            // returns the instance for use in the same expression. The archive is read from disk
            // only when the body is written. Errors at that point are only logged, after the ok
            // status was already chosen.
            StreamingOutput output = new StreamingOutput() {

                public String path;

                public StreamingOutput setPath(String path) {
                    this.path = path;
                    return this;
                }

                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    try {
                        FileInputStream fis = new FileInputStream(path);
                        try {
                            int count = 0;
                            byte buffer[] = new byte[1024];
                            while ((count = fis.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                            }
                        } finally {
                            fis.close();
                        }
                    } catch (FileNotFoundException ex) {
                        logger.error("{}", ex);
                    } catch (IOException ex) {
                        logger.error("{}", ex);
                    }
                }
            }.setPath(tarPath);
            // name only sets the attachment file name. The archive on disk is always firmware.tar.
            String fileName = (name != null && !name.isEmpty()) ? name : "firmware.tar";
            return Response.ok(output).header("content-disposition", "attachment; filename=" + fileName).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }
    
    /**
     * Parses any TAR archived files and separates the MANIFEST files from
     * any other files, that might have been transferred in the archive.
     * 
     * @param in TAR archive input stream.
     * @param workingDir Working directory, where any files extracted from the
     *                   archive stream should be created.
     * @return A list of parsed MANIFEST files.
     * @throws IOException Any general IO errors, possibly from reading using 
     *                     the InputStream.
     */
    List<String> parseTar(InputStream in, File workingDir) throws IOException {
        // Entries are read until getNextEntry returns null. Each file entry is copied into workDir
        // under its archive name.
        TarInputStream tis = new TarInputStream(new BufferedInputStream(in));
        TarEntry entry = null;
        Map<String, String> contents = new HashMap<String, String>();
        List<String> manifests = new ArrayList<String>();
        while ((entry = tis.getNextEntry()) != null) {
            String[] dirs = entry.getName().split(File.separator);
            if (entry.isDirectory()) {
                if (logger.isDebugEnabled())
                    logger.debug("Directory at level: " + (dirs.length - 1));
                File dirStructure = new File(workingDir + File.separator + dirs[dirs.length - 1]);
                // Directory entries are checked against the working directory before anything is
                // created. An entry outside it is skipped, and the rest of the archive is still
                // read.
                if (!isInsideDirectory(workingDir, dirStructure)) {
                    logger.warn("Skipping archive directory outside the working directory: " + entry.getName());
                    continue;
                }
                dirStructure.mkdir();
            }
            else {
                File entryFile = new File(workingDir + File.separator + entry.getName());
                // The check runs before the name is recorded, so a skipped entry never reaches the
                // returned MANIFEST list either.
                if (!isInsideDirectory(workingDir, entryFile)) {
                    logger.warn("Skipping archive entry outside the working directory: " + entry.getName());
                    continue;
                }
                // Any file entry whose name contains "manifest" in any case counts, e.g.
                // "a/MANIFEST" or "Manifest.txt". The returned names are relative to the archive,
                // and callers join them to workDir themselves.
                if (entry.getName().toLowerCase().contains("manifest")) {
                    manifests.add(entry.getName());
                }
                int count;
                byte data[] = new byte[2048];
                FileOutputStream fos = new FileOutputStream(entryFile);
                BufferedOutputStream dest = new BufferedOutputStream(fos);
                while ((count = tis.read(data)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
        }
        return manifests;
    }

    /**
     * Checks whether the target file resolves to a location inside
     * the given base directory.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        // The separator is appended before the prefix test so a sibling whose name only starts
        // with the base name is rejected. For example, base "/tmp/ab" becomes "/tmp/ab/", and
        // "/tmp/abc/x" does not start with it. Canonical paths resolve ".." and symbolic links
        // first, so "x/../../y" is judged by where it really lands.
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Check the signature provided, with the default signature set
     * from within kses glam.
     * 
     * @param signature Signature byte array, containing the bytes which
     *                  describe the verions of the binary file.
     * @return true when signature contains the default set of bytes
     *         otherwise false.
     */
    private boolean signatureMatch(byte[] signature) {
        boolean match = false;
        // Only the first five bytes are compared. A file shorter than five bytes leaves zeros
        // there and so never matches. The array must hold at least five elements; upload always
        // passes SIGNATURE_LENGTH bytes.
        if (signature[0] == 0x7F && signature[1] == 'E' && signature[2] == 'A' && signature[3] == 'B' && signature[4] == 'I') {
            match = true;
        }
        return match;
    }

    /**
     * Recursively delete any contents of the filesystem starting
     * with the specific path provided. Additionally, use a default
     * recursion depth of 32.
     * 
     * @param start File/Directory, that needs to be deleted.
     * @see recursiveDelete(File, int)
     */
    public void recursiveDelete(File start) {
        // 32 is the deepest subdirectory level below start that will be entered.
        recursiveDelete(start, 0, 32);
    }

    /**
     * Recursively delete any contents of the filesystem starting
     * with the specific path provided. Additionally, use the
     * specified depth to recurse.
     * 
     * @param start File/Directory, that needs to be deleted.
     * @param maxDepth Depth level, which specifies how deep into
     *                 the filesystem, the delete should recurse.
     */
    public void recursiveDelete(File start, int maxDepth) {
        recursiveDelete(start, 0, maxDepth);
    }

    /**
     * Helper routing, almost like a proxy, which provides
     * additional recurision depth information to the internal
     * delete mechanism.
     * 
     * @param start File/Directory, that needs to be deleted.
     * @param curDepth Current depth level.
     * @param maxDepth Maximum level where recusion should end.
     * @return Returns the current depth level.
     */
    public int recursiveDelete(File start, int curDepth, int maxDepth) {
        // Each call returns its depth minus one, so curDepth is back to this level's value after
        // every child. For example, a call at depth 0 hands depth 1 to each sibling directory in
        // turn.
        if (start.isDirectory()) {
            String[] files = start.list();
            if (files != null) {
                for (String nodeName : files) {
                    File f = new File(start.getAbsoluteFile() + File.separator + nodeName);
                    if (!f.isDirectory()) {
                        f.delete();
                    }
                    else {
                        // A directory below maxDepth is left in place. File.delete fails on a
                        // non-empty directory, so every parent above it stays too.
                        if ((curDepth + 1) <= maxDepth) {
                            curDepth++;
                            curDepth = recursiveDelete(f, curDepth, maxDepth);
                            f.delete();
                        }
                        else
                            logger.warn("Recusing to deep into directories.");
                    }
                }
            }
        }
        // This also runs when start is a plain file, so a single file can be passed.
        start.delete();
        curDepth--;
        return curDepth;
    }
    
    /**
     * Uploads a firmware archive to the server. The archive holds
     * firmware binaries and MANIFEST files describing them.
     * 
     * @param uploadStream Input stream to read the uploaded binary from.
     * @param fileData File description and filename holder.
     * @return Result object. ResultUtils.ok is set.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/firmware/upload")
    @Consumes({"multipart/form-data", "application/x-www-form-urlencoded"})
    public ServiceResult<Firmware, ServiceErrorList> upload(@FormDataParam("file") InputStream uploadStream, @FormDataParam("file") FormDataContentDisposition fileData) {
        ServiceResult<Firmware, ServiceErrorList> result = new ServiceResult<Firmware, ServiceErrorList>();
        File temp = null;
        File workDir = null;
        // Steps: unpack the archive into a working directory, screen each MANIFEST and its binary,
        // then store the accepted firmware. Screening failures are only logged. ok is returned
        // unless an IOException escapes.
        try {
            String directoryName = UUID.randomUUID().toString();
            if (logger.isDebugEnabled()) {
                // print out the context path
                String ctxPath = "";
                if (dataDir != null && !dataDir.isEmpty()) {
                    ctxPath = dataDir;
                }
                else {
                    ctxPath = ctx.getRealPath(ctx.getContextPath());
                }
                logger.debug("Absoulte dataDir path: " + ctxPath);
            }
            temp = File.createTempFile("firm-", "-ware");
            if (logger.isDebugEnabled())
                logger.debug("Temp file: " + temp.getAbsolutePath() + " parent: " + temp.getParentFile());
            // Create a working directory, which will be the encapsulating
            // directory of all files transferred in the archive
            StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
            workingDirectory.append(File.separator);
            workingDirectory.append(directoryName);
            workDir = new File(workingDirectory.toString());
            if (!workDir.exists()) {
                workDir.mkdirs();
            }
           // Extract all archived entries to the working directory
            // and keep a list of MANIFEST files to be processed
            List<String> manifests = parseTar(uploadStream, workDir);
            // Store accepted firmware details into a properties object
            // this collection must be a set of firmware that passed
            // the initial upload screening
            List<Properties> accepted = new ArrayList<Properties>();
            for (String mf : manifests) {
                Properties props = new Properties();
                InputStreamReader isr = new FileReader(workDir + File.separator + mf);
                BufferedReader bufReader = new BufferedReader(isr);
                // Read the manifest firmware file line by line
                // as "key: value" pairs
                String line = null;
                while ((line = bufReader.readLine()) != null) {
                    // The limit of 2 makes only the first colon separate key from value. The time
                    // part of ReleaseDate holds colons and would otherwise be cut off.
                    String[] prop = line.split(":", 2);
                    if (prop.length >= 2) {                        
                        if (logger.isDebugEnabled())
                            logger.debug("Setting property: '" + prop[0].trim() + "' to: '" + prop[1].trim() + "'");
                        // A key that appears twice keeps its last value.
                        props.put(prop[0].trim(), prop[1].trim());
                    }
                    else
                        logger.warn("Invalid property in manifest.");
                }
                bufReader.close();
                // Check to make sure that all these details are properly
                // set before the MANIFEST can be considered for
                // firmware upload screening
                if (logger.isDebugEnabled()) {
                    logger.debug("Test: " + props.getProperty(FIRMWARE_FILENAME) + " " + 
                            props.getProperty(FIRMWARE_TYPE) + " " +
                            props.getProperty(FIRMWARE_MD5) + " " +
                            props.getProperty(FIRMWARE_VERSION)
                            );
                }
                // Filename, FirmwareType, MD5 and Version must all be present. Author and
                // ReleaseDate are optional, and Author may end up null on the record.
                if (props.getProperty(FIRMWARE_FILENAME) != null &&
                    props.getProperty(FIRMWARE_TYPE) != null &&
                    props.getProperty(FIRMWARE_MD5) != null &&
                    props.getProperty(FIRMWARE_VERSION) != null) {
                    // The binary is looked up next to its MANIFEST. For "a/b/MANIFEST" with
                    // Filename "fw.bin", every element but the last is kept, giving
                    // workDir/a/b/fw.bin.
                    String[] dirs = mf.split(File.separator);
                    String mfPath = workDir + File.separator;
                    for (int i = 0; i < (dirs.length - 1); i++) {
                        mfPath = mfPath + dirs[i] + File.separator;
                    }
                    File checkBinary = new File(mfPath + props.getProperty(FIRMWARE_FILENAME));
                    if (checkBinary.exists()) {
                        // check the signature as well and compare the binary type
                        // with the meta data in the MANIFEST
                        int sigCount = 0;
                        // Holds the first 16 bytes of the binary, used by signatureMatch and for
                        // the type byte at FIRM_TYPE_INDEX.
                        byte[] signature = new byte[SIGNATURE_LENGTH];
                        try {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            InputStream is = new FileInputStream(checkBinary);
                            try {
                                is = new DigestInputStream(is, md);
                                int count;
                                // Reading one byte at a time through the DigestInputStream feeds
                                // every byte into the MD5. At the same time, the first
                                // SIGNATURE_LENGTH bytes are copied into signature. A binary
                                // shorter than 16 bytes leaves the remaining signature bytes at
                                // zero.
                                while ((count = is.read()) != -1) {
                                    if ((sigCount + 1) <= SIGNATURE_LENGTH)
                                    {
                                        // piggyback on the loop to check the signature
                                        signature[sigCount++] = (byte) count;
                                    }
                                }
                            } finally {
                                is.close();
                            }
                            byte[] digest = md.digest();
                            StringBuilder digested = new StringBuilder();
                            // %02X turns each of the 16 digest bytes into two upper-case hex
                            // digits, with negative bytes taken as unsigned. For example, 0x0A
                            // gives "0A" and -1 gives "FF", so the string is always 32 characters.
                            // The comparison below is case-sensitive, so the MANIFEST MD5 must be
                            // written in upper case.
                            for (byte b : digest) {
                                digested.append(String.format("%02X", b));
                            }
                            if (digested.toString().equals(props.getProperty(FIRMWARE_MD5))) {
                                if (logger.isDebugEnabled()) {
                                    for (byte sigByte : signature) {
                                        System.out.print(String.format("0x%02X ", sigByte));
                                    }
                                    System.out.println("");
                                }
                                // check the signature
                                if (signatureMatch(signature)) {
                                    // check the firmware type
                                    byte binType = signature[FIRM_TYPE_INDEX];
                                    // Manifest and binary must agree. The MANIFEST FirmwareType,
                                    // lower-cased, must be in the list configured for a platform,
                                    // and the binary's byte at FIRM_TYPE_INDEX must equal that
                                    // platform's type constant. Only lower-case entries in the
                                    // configured lists can ever match.
                                    if ((key2010Versions.contains(props.getProperty(FIRMWARE_TYPE).toLowerCase()) && binType == KEY_2010_TYPE) ||
                                            (key2012Versions.contains(props.getProperty(FIRMWARE_TYPE).toLowerCase()) && binType == KEY_2012_TYPE) ||
                                            (keyBT2012Versions.contains(props.getProperty(FIRMWARE_TYPE).toLowerCase()) && binType == KEY_BT_2012_TYPE)) 
                                    {
                                        // These keys are added after parsing, so a MANIFEST line
                                        // named "Manifest" or "Firmware" is overwritten. The
                                        // storing loop below reads the binary path from FIRMWARE.
                                        props.put(FIRMWARE_MANIFEST, mf);
                                        props.put(FIRMWARE, checkBinary.toString());
                                        accepted.add(props);
                                    }
                                    else {
                                        logger.error("Firmware binary type does NOT match MANIFEST type.");
                                    }
                                }
                                else {
                                    logger.error("Firmware signature does NOT match.");
                                }
                            }
                            else {
                                logger.info("MD5 does NOT match.");
                            }
                        } catch (NoSuchAlgorithmException ex) {
                            logger.error("NO MD5 algorithm...cannot process file.");
                        } catch (IOException ex) {
                            logger.error("IO on binary MD5 check." + ex);
                        }
                    }
                    else {
                        logger.error("Binary file could not be found.");
                    }
                }
                else {
                    logger.error("MANIFEST did NOT contain required fields...");
                }
                String[] dirs = mf.split(File.separator);
           }
           FirmwareDao daoFirmware = new FirmwareDao();
           daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());
           for (Properties acceptedProperties : accepted) {
               // we need to decide here, if we have a update or a new record
               GlamAccessObjectFirmware firmware = new GlamAccessObjectFirmware();
               // The type comes from the first list that holds the lower-cased name, and the 2010
               // list is checked first. An accepted MANIFEST matched at least one list during
               // screening.
               if (key2010Versions.contains(acceptedProperties.getProperty(FIRMWARE_TYPE).toLowerCase()))
                   firmware.setFirmwareType(Firmware.eFirmwareType.KEY_2010);
               else if (key2012Versions.contains(acceptedProperties.getProperty(FIRMWARE_TYPE).toLowerCase()))
                   firmware.setFirmwareType(Firmware.eFirmwareType.KEY_2012);
               else if (keyBT2012Versions.contains(acceptedProperties.getProperty(FIRMWARE_TYPE).toLowerCase()))
                   firmware.setFirmwareType(Firmware.eFirmwareType.KEY_BT_2012);
               else
                   firmware.setFirmwareType(Firmware.eFirmwareType.UNKNOWN);
               firmware.setFirmwareVersion(acceptedProperties.getProperty(FIRMWARE_VERSION));
               // check if there is an existing firmware record and if the
               // record does indeed have a valid firmware binary
               GlamAccessObjectFirmware glamExistingFirmware = daoFirmware.findByTypeAndVersion(firmware.getFirmwareType(), firmware.getFirmwareVersion());
               // Same base path rule as the other methods: dataDir when it is set and non-empty,
               // otherwise the real path of the servlet context.
               String contextPath = "";
               if (dataDir != null && !dataDir.isEmpty()) {
                    contextPath = dataDir;
                }
                else {
                    contextPath = ctx.getRealPath(ctx.getContextPath());
                }
               // A type and version that is already stored with its binary present is skipped. A
               // record whose binary is missing keeps its id and active flag, so addOrUpdate below
               // rewrites it with the new file location. With no record, a new inactive one is
               // prepared.
               if (glamExistingFirmware != null) {
                   // check to see if there is a binary existing under the
                   // specified firmware location
                   String checkFirmPath = contextPath + File.separator + glamExistingFirmware.getFirmwareLocation();
                   if (new File(checkFirmPath).exists()) {
                      // the specified file does exits, so the update
                      // will actually create a duplicate entry
                      if (logger.isDebugEnabled())
                          logger.debug("Existing firmware exist for this type.");
                      continue;
                   }
                   else {
                      // we're fine, we should replace the existing file with
                      // a new file and fix the existing record
                      if (logger.isDebugEnabled())
                          logger.debug("Firmware not at specified location.");
                      firmware.setFirmwareId(glamExistingFirmware.getFirmwareId());
                      if (!glamExistingFirmware.isFirmwareIsActive())
                          firmware.setFirmwareIsActive(false);
                      else
                          firmware.setFirmwareIsActive(true);
                   }
               }
               else {
                   // we add a new record here, and by default it is set to
                   // false, that will later be evaluated to true, if there 
                   // isn't anything else
                   firmware.setFirmwareIsActive(false);
               }

               // check if firmware version is indeed higher and flip the
               // is active flag
               GlamAccessObjectFirmware highestVersion = daoFirmware.findHighestVersion(firmware.getFirmwareType());
               firmware.setFirmwareName(acceptedProperties.getProperty(FIRMWARE_FILENAME));
               // We use a massive date format here, with capital S's for
               // milliseconds and hours set to 24 hours and not 12
               String strDate = acceptedProperties.getProperty(FIRMWARE_RELEASED);
               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
               try {
                   // The release date is optional in the MANIFEST
                   if (strDate == null) {
                       throw new ParseException("Missing MANIFEST timestamp.", 0);
                   }
                   Date releaseDate = sdf.parse(strDate);
                   firmware.setFirmwareRelease(releaseDate);
                   if (logger.isDebugEnabled())
                       logger.debug("Setting firmware date to: " + firmware.getFirmwareRelease());
               } catch (ParseException ex) {
                   logger.warn("Could not parse MANIFEST timestamp.");
                   // Default to now
                   firmware.setFirmwareRelease(Calendar.getInstance().getTime());
               }
               firmware.setFirmwareMD5(acceptedProperties.getProperty(FIRMWARE_MD5));
               firmware.setFirmwareAuthor(acceptedProperties.getProperty(FIRMWARE_AUTHOR));
               // copyFile closes this stream and the output stream when the copy ends or fails.
               InputStream is = new FileInputStream(acceptedProperties.getProperty(FIRMWARE));
               // create a target directory to hold firmware!
               File dirFirmware = new File(contextPath + File.separator + "firmware");
               if (!dirFirmware.exists()) {
                   if (logger.isDebugEnabled())
                       logger.debug("Creating firmware directories");
                   dirFirmware.mkdirs();
               }
               // Move the file to the firmware directory
               // It is just simpler to copy the file to the target
               // specification than trying to work out if the file is
               // a "copy" or "move"
               String firmwareFile = UUID.randomUUID().toString();
               // The binary is stored under a random UUID name, so uploads with the same Filename
               // never overwrite each other. Only the relative "firmware/<uuid>" goes into the
               // record, and readers join it to the base path.
               OutputStream out = new FileOutputStream(dirFirmware + File.separator + firmwareFile);
               copyFile(is, out);
               String firmwareLocation = "firmware" + File.separator + firmwareFile;
                // Update the firmware to indicate that this is now the
                // version, as it has a higher version than existing
                // firmware
                firmware.setFirmwareLocation(firmwareLocation);
                // highestVersion was read before this record is written. It is the highest of the
                // records stored so far, including those added by earlier passes of this loop. A
                // new version above it becomes active and the old one is cleared. A version not
                // above it keeps the flag set earlier: false for a new record, the old value for a
                // reused one. With no record of this type at all, the new one becomes active.
                try {
                    // if there is an higher firmware, update the previous one
                    // and set the flag for the new one and add it
                    if (highestVersion != null) {
                        // compareToIgnoreCase compares character by character, so "1.9" ranks
                        // above "1.10" and "V2" equals "v2". Only a strictly greater version takes
                        // over the active flag.
                        if (logger.isDebugEnabled())
                            logger.debug("Compare highest version: " + highestVersion.getFirmwareVersion() + " to: " + firmware.getFirmwareVersion());
                        // Can only use String comparison at the moment
                        if (firmware.getFirmwareVersion().compareToIgnoreCase(highestVersion.getFirmwareVersion()) > 0) {
                            if (logger.isDebugEnabled())
                                logger.debug("Highest version now: " + firmware.getFirmwareVersion());
                            highestVersion.setFirmwareIsActive(false);
                            firmware.setFirmwareIsActive(true);
                            daoFirmware.update(highestVersion);
                        }
                        // no other adjustments required
                    } else {
                        firmware.setFirmwareIsActive(true);
                    }
                    daoFirmware.addOrUpdate(firmware);
                } catch (HibernateException ex) {
                    logger.error("Could not add firmware to system. " + ex);
                }
            }
            // Whatever parseTar left unread in the upload stream is written to the temporary file,
            // which is then deleted.
            OutputStream out = new FileOutputStream(temp);
            byte[] bytes = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = uploadStream.read(bytes)) != -1) {
                out.write(bytes, 0, bytesRead);
            }
            out.flush();
            out.close();
            if (temp != null) {
                if (logger.isDebugEnabled())
                    logger.debug("Deleting temporary file...");
                temp.delete();
            }
            if (workDir != null) {
                if (logger.isDebugEnabled())
                    logger.debug("Deleting temporary directory structure...");
                // Cleanup must come after the storing loop, because the accepted entries point at
                // files inside the working directory.
                recursiveDelete(workDir);
            }
        
        } catch (IOException ex) {
            logger.error("{}", ex);
            ResultUtils.internal_error(result);
            return result;
        }
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Holds the properties parsed from a MANIFEST file together
     * with the MANIFEST file name.
     */
    private final class ManifestDetails {
        /**
         * The Properties map is held by reference, so parseImageManifest can fill it after
         * building the holder.
         */
        private Properties m_Prop;
        private String m_Filename;

        public ManifestDetails(Properties m_Prop, String m_Filename) {
            this.m_Prop = m_Prop;
            this.m_Filename = m_Filename;
        }

        public String getFilename() {
            return m_Filename;
        }

        public void setFilename(String m_Filename) {
            this.m_Filename = m_Filename;
        }

        public Properties getProp() {
            return m_Prop;
        }

        public void setProp(Properties m_Prop) {
            this.m_Prop = m_Prop;
        }
    };

    /**
     * Container for details associated with an accepted image file
     * that has passed the initial upload screening. Accepted images
     * have all mended all criteria and it might be saved accordingly
     * based on its original name, which is specified by the holder.
     */
    private final class AcceptedImageFile {
        private File m_ImageFile;
        private String m_ImageName;
        private String m_ImageMD5;

        // Passing in all details post validation
        public AcceptedImageFile(File imageFile, String imageName, String imageMD5) {
            m_ImageFile = imageFile;
            m_ImageName = imageName;
            m_ImageMD5 = imageMD5;
        }

        public File getImageFile() {
            return m_ImageFile;
        }

        public String getImageName() {
            return m_ImageName;
        }
                
        public String getImageMD5() {
            return m_ImageMD5;
        }
    };

    /**
     * Parses image MANIFEST files, which must contain MD5 checksum values
     * for each respective "known" image file.
     * @param manifests List of MANIFEST files that must be parsed.
     * @param workDir Location of where additional meta data files have been extracted.
     * @return ArrayList containing only the contents of all the MANIFEST files.
     * @see parseTar
     */
    private ArrayList<ManifestDetails> parseImageManifest(List<String> manifests, File workDir) {
        ArrayList<ManifestDetails> accepted = new ArrayList<ManifestDetails>();
        for (String mf : manifests) {
            Properties props = new Properties();
            ManifestDetails mfDetails = new ManifestDetails(props, mf);
            BufferedReader bufReader = null;
            try {
                InputStreamReader isr = new FileReader(workDir + File.separator + mf);
                bufReader = new BufferedReader(isr);
                // Read the manifest image file line by line
                // as "key: value" pairs
                String line = null;
                while ((line = bufReader.readLine()) != null) {
                    // There is no split limit here. "MD5.logo.bmp: ABC" gives ["MD5.logo.bmp", "
                    // ABC"], and only the second element is kept, so a value is read only up to
                    // its first colon.
                    String[] prop = line.split(":");
                    if (prop.length >= 2) {
                        String mdName = prop[0].trim();
                        if (mdName.startsWith("MD5.")) {
                            // replace removes every "MD5." in the key, so "MD5.logo.bmp" becomes
                            // "logo.bmp". The remaining name must appear exactly in keyImages, or
                            // the line is only logged.
                            String fileName = mdName.replace("MD5.", "");
                            if (logger.isDebugEnabled())
                                logger.debug("MANIFEST contains MD5 for: " + fileName);
                            if (keyImages.contains(fileName)) {
                                if (logger.isDebugEnabled())
                                    logger.debug("Valid icon bitmap MD5.");
                                // The properties map each image file name to its expected MD5.
                                // imgUpload later enumerates these names as the files to check.
                                props.put(fileName, prop[1].trim());
                            }
                            else {
                                logger.warn("MD5 for unknown file.");
                            }
                        }
                        else {
                            logger.warn("Unkown property in MANIFEST.");
                        }
                    }
                    else
                        logger.warn("Invalid property found in MANIFEST.");
                }
            } catch (FileNotFoundException ex) {
                logger.warn("Could not find specified MANIFEST: " + mf + " skipping it.");
            } catch (IOException ex) {
                logger.warn("Could not read MANIFEST: " + mf + " skipping it.");
            } finally {
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException ex) {
                        logger.error("Could not close IOStream properly.");
                    }
                }
            }
            // A MANIFEST is kept only if at least one known image MD5 was read from it. A missing,
            // unreadable or empty MANIFEST drops out here.
            if (!props.isEmpty())
                accepted.add(mfDetails);
        }
        return accepted;
    }
    
    /**
     * Copies an accepted image file into the image directory,
     * replacing any existing file with the same name.
     * 
     * @param acceptImgFile The accepted image file, which has
     *                      passed the MANIFEST and MD5 screening.
     * @return A relative string path to the target image or null
     *         if there is a current problem with transfering the
     *         binary image file to the specified location.
     */
    private String updateImageFile(AcceptedImageFile acceptImgFile) {
        String fileLocation = null;
        String contextPath = "";
        if (dataDir != null && !dataDir.isEmpty()) {
            contextPath = dataDir;
        }
        else {
            contextPath = ctx.getRealPath(ctx.getContextPath());
        }
        File dirFirmware = new File(contextPath + File.separator + "image");
        if (!dirFirmware.exists()) {
            if (logger.isDebugEnabled())
                logger.debug("Creating image directories");
            // Need to create multiple directories, if you don't specify
            // make dirs on these, then it wouldn't have been created anyway
            dirFirmware.mkdirs();
        }
        // The target is named after the image name from the MANIFEST, so a later upload with the
        // same name replaces the file at the same path.
        String absFileLocation = dirFirmware + File.separator + acceptImgFile.getImageName();
        // Always set the new image, clean up old image
        // In this case, the old images location is the same
        // as the targeted new icons location
        File checkOld = new File(absFileLocation);
        // The old file is removed before copying. If the copy then fails, null is returned and the
        // caller leaves the record unchanged.
        if (checkOld.exists())
            checkOld.delete();
        try {
            // The returned location starts with a separator, e.g. "/image/logo.bmp" on a Unix-like
            // system. downloadImage joins it to the base path.
            InputStream is = new FileInputStream(acceptImgFile.getImageFile());
            OutputStream out = new FileOutputStream(absFileLocation);
            copyFile(is, out);
            // we need to return a relative file path here, not the absoulte we'll never know when deployed on prod/staging
            fileLocation = File.separator + "image" + File.separator + acceptImgFile.getImageName();
        } catch (FileNotFoundException ex) {
            logger.warn("Could not find input file: " + acceptImgFile.getImageFile());
        } catch (IOException ex) {
            logger.warn("General IO error creating image file: " + absFileLocation);
        }
        return fileLocation;
    }

    /**
     * List of images known to kses. This list assumes that that the images are already
     * loaded in the application and is used to check for current version/iteration of the image.
     * 
     * @param limit Pagination limit.
     * @param offset Pagination offset.
     * @param orderOn Ordering of results based on attribute name.
     * @param orderBy Ordering direction of results.
     * @param firmwareName Filters results to only include images containing this word.
     * @return List of known images for the kses Glams.<br/>
     *         ResultUtils.ok is always set. 
     * @see KeyImage
     */
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @GET
    @Path("/image/")
    @Produces("application/json")
    public Result<PaginationList<KeyImage>> imageAll(@DefaultValue("1000") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn, @DefaultValue("ASC") @QueryParam("orderby") String orderBy, @DefaultValue("") @QueryParam("name") String firmwareName) {
        Result<PaginationList<KeyImage>> result = new Result<PaginationList<KeyImage>>();
        PaginationList<KeyImage> domainResult = new PaginationList<KeyImage>();
        domainResult.setQueryOffset(offset);
        domainResult.setQueryRowCount(limit);

        ImageDao daoImage = new ImageDao();
        daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());
        int cnt = daoImage.getCount(null);
        domainResult.setTotRowCount(cnt);
        Criterion filter = daoImage.buildFilter(firmwareName);
        List<GlamAccessObjectImage> images = daoImage.list(limit, offset, orderOn, orderBy, filter);
        ConverterImage conv = new ConverterImage();
        if (images != null) {
            for (GlamAccessObjectImage imageObject : images) {
                KeyImage dm = conv.toAPIInstance(imageObject);
                domainResult.getList().add(dm);
            }
        }
        result.setResult(domainResult);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Uploads an image archive to the server. The archive holds
     * key images and a MANIFEST file with their MD5 checksums.
     * 
     * @param uploadStream Input stream to read the uploaded binary from.
     * @param fileData File description and filename holder.
     * @return Result object. ResultUtils.ok is set.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/image/upload")
    @Consumes({"multipart/form-data", "application/x-www-form-urlencoded"})
    public ServiceResult<Firmware, ServiceErrorList> imgUpload(@FormDataParam("file") InputStream uploadStream, @FormDataParam("file") FormDataContentDisposition fileData) {
        ServiceResult<Firmware, ServiceErrorList> result = new ServiceResult<Firmware, ServiceErrorList>();
        File temp = null;
        File workDir = null;
        OutputStream out = null;
        try {
            String directoryName = UUID.randomUUID().toString();
            if (logger.isDebugEnabled()) {
                String contextPath = "";
                if (dataDir != null && !dataDir.isEmpty()) {
                    contextPath = dataDir;
                }
                else {
                    contextPath = ctx.getRealPath(ctx.getContextPath());
                }
                logger.debug("Context path: " + contextPath);
            }
            temp = File.createTempFile("firm-", "-ware");
            if (logger.isDebugEnabled())
                logger.debug("Temp file: " + temp.getAbsolutePath() + " parent: " + temp.getParentFile());
            // Create a randomly named working directory next to the temporary file
            StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
            workingDirectory.append(File.separator);
            workingDirectory.append(directoryName);
            workDir = new File(workingDirectory.toString());
            if (!workDir.exists()) {
                workDir.mkdirs();
            }
            // Extract all archived entries to the working directory
            // and keep a list of MANIFEST files to be processed
            List<String> manifests = parseTar(uploadStream, workDir);
            // Keep a list of parsed MANIFEST entries
            List<ManifestDetails> accepted = parseImageManifest(manifests, workDir);
            List<AcceptedImageFile> imageFiles = new ArrayList<AcceptedImageFile>();
            //  now confirm the MD5 checksums obtained from MANIFEST
            // for all the valid images obtained from the uploaded archive
            for (ManifestDetails mfd : accepted) {
                // Since the image might be in a sub directory
                // we need to extract this path without the last element
                String[] dirs = mfd.getFilename().split(File.separator);
                // Same derivation as for firmware: every element of the MANIFEST name but the
                // last. Images are therefore resolved in the MANIFEST's own directory.
                String mfPath = workDir + File.separator;
                for (int i = 0; i < (dirs.length - 1); i++) {
                    mfPath = mfPath + dirs[i] + File.separator;
                }
                if (logger.isDebugEnabled())
                    logger.debug("MANIFEST path is: " + mfPath);
                // Property names are image file names, stored by parseImageManifest without the
                // "MD5." prefix.
                Enumeration propNames = mfd.getProp().propertyNames();
                // MD5 keys is stored in properties files as a simple string key
                while (propNames.hasMoreElements())
                {
                    // We really don't need the prefix, since we assumed it will
                    // just be images...we can change it later if required
                    String propFileName = (String) propNames.nextElement();
                    File checkBinary = new File(mfPath + propFileName);
                    if (checkBinary.exists()) {
                        if (logger.isDebugEnabled())
                            logger.debug("Image exists...going to check MD5.");
                        // check the MD5
                        try {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            InputStream is = new FileInputStream(checkBinary);
                            try {
                                is = new DigestInputStream(is, md);
                                int count = 0;
                                // By performing this read operation, we'll
                                // implicitly generate a digest
                                while ((count = is.read()) != -1);
                            } finally {
                                is.close();
                            }
                            byte[] digest = md.digest();
                            StringBuilder digested = new StringBuilder();
                            // The encoding is the same as for firmware: 32 upper-case hex digits,
                            // compared case-sensitively with the MANIFEST value.
                            for (byte b : digest) {
                                digested.append(String.format("%02X", b));
                            }
                            String ret = new String(digest);
                            if (digested.toString().equals(mfd.getProp().getProperty(propFileName))) {
                                if (logger.isDebugEnabled())
                                    logger.debug("MD5 matches!");
                                // We've got a valid binary MD5, but is the
                                // image a valid image, as specified by the
                                // dimensions
                                // Get an image from the binary checked out
                                // from the filesystem
                                BufferedImage img = ImageUtils.readImageFile(checkBinary);
                                // A null image is skipped without a log entry.
                                if (img != null) {
                                    boolean validImg = false;
                                    // Only the exact, case-sensitive name logo.bmp gets the
                                    // 160x128 limit; every other known image must fit 25x25. Both
                                    // limits require TYPE_3BYTE_BGR, a 24-bit image with bytes in
                                    // blue, green, red order.
                                    if (KEY_LOGO_NAME.equals(propFileName)) 
                                    {
                                        if (img.getWidth() <= KEY_LOGO_MAX_WIDTH && img.getHeight() <= KEY_LOGO_MAX_HEIGHT && img.getType() == BufferedImage.TYPE_3BYTE_BGR)
                                        {
                                            if (logger.isDebugEnabled())
                                                logger.debug("Image size is valid.");
                                            validImg = true;
                                        }
                                        else {
                                            logger.debug("Image size/type is not correct. Size [W:H]: [" + img.getWidth() + ":" + img.getHeight() + "]");
                                            ImageUtils.printImageType(img, logger);
                                        }
                                    }
                                    else {
                                        // Construct a collection of accepted image,
                                        // coupling the image file and its name
                                        // from the MANIFEST bundled with it
                                        if (img.getWidth() <= KEY_ICON_MAX_WIDTH && img.getHeight() <= KEY_ICON_MAX_HEIGHT && img.getType() == BufferedImage.TYPE_3BYTE_BGR)
                                        {
                                            if (logger.isDebugEnabled())
                                                logger.debug("Image size is valid.");
                                            validImg = true;
                                        }
                                        else {
                                            logger.debug("Image size/type is not correct. Size [W:H]: [" + img.getWidth() + ":" + img.getHeight() + "]");
                                            ImageUtils.printImageType(img, logger);
                                        }
                                    }
                                    if (validImg) {
                                        // The MD5 recorded is the MANIFEST value, which just
                                        // matched the file's own digest.
                                        imageFiles.add(new AcceptedImageFile(checkBinary, propFileName, mfd.getProp().getProperty(propFileName)));
                                    }
                                }
                            }
                            else {
                                if (logger.isDebugEnabled())
                                    logger.debug("MD5 does NOT match.");
                            }
                        } catch (NoSuchAlgorithmException ex) {
                            logger.error("MD5 algorithm could not be found.");
                        } catch (IOException ex) {
                            logger.error("Could not confirm file.");
                        }
                    }
                    else {
                        logger.warn("Binary file could not be found.");
                    }
                }
           }
           ImageDao daoImage = new ImageDao();
           daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());
           for (AcceptedImageFile acceptImgFile : imageFiles) {
               if (acceptImgFile.getImageFile().exists()) {
                   // We need to do some extensive checking here, on the
                   // same name, same MD5 and same version?
                   GlamAccessObjectImage glamImage = null;
                   glamImage = daoImage.findByName(acceptImgFile.getImageName());
                   if (glamImage != null) {
                       // if there is a record, then we can update the image on the filesystem
                       // and set its version and MD5 checksum
                       // first check the MD5s?
                       if (!acceptImgFile.getImageMD5().equals(glamImage.getImgMD5())) {
                           // A different MD5 replaces the file and raises the version by one, e.g.
                           // 3 becomes 4. A matching MD5 leaves the record alone, so uploading the
                           // same image again does not raise the version. imageLatest compares
                           // these versions.
                           String fileLocation = updateImageFile(acceptImgFile);
                            if (fileLocation != null) {
                                // Update the database
                                glamImage.setImgVersion(glamImage.getImgVersion() + 1);
                                glamImage.setImgMD5(acceptImgFile.getImageMD5());
                                glamImage.setImgLocation(fileLocation);
                                try {
                                    daoImage.update(glamImage);
                                }
                                catch (HibernateException ex) {
                                    logger.error("Could not update image: " + acceptImgFile.getImageName());
                                }
                            }
                       }
                       else {
                           logger.info("Image MD5 matches, no update required.");
                       }
                   }
                   else {
                       // no image record, we can add it here
                        String fileLocation = updateImageFile(acceptImgFile);
                        // The record is written only after the file copy returned a location.
                        if (fileLocation != null) {
                            glamImage = new GlamAccessObjectImage();
                            glamImage.setImgVersion(1);
                            glamImage.setImgMD5(acceptImgFile.getImageMD5());
                            glamImage.setImgName(acceptImgFile.getImageName());
                            glamImage.setImgLocation(fileLocation);
                            try {
                                daoImage.add(glamImage);
                            }
                            catch (HibernateException ex) {
                                logger.error("Could not add image: " + acceptImgFile.getImageName());
                            }
                        }
                   }
               }
           }
            // If we got this far then store the actual archive was well
            out = new FileOutputStream(temp);
            byte[] bytes = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = uploadStream.read(bytes)) != -1) {
                out.write(bytes, 0, bytesRead);
            }
            out.flush();
            out.close();
            if (temp != null) {
                if (logger.isDebugEnabled())
                    logger.debug("Deleting temporary file.");
                temp.delete();
            }
            if (workDir != null) {
                if (logger.isDebugEnabled())
                    logger.debug("Deleting temporary directory structure.");
                // This must stay after the storing loop: AcceptedImageFile holds files inside
                // workDir, and updateImageFile copies from them.
                recursiveDelete(workDir);
            }
        
        } catch (IOException ex) {
            logger.error("{}", ex);
            ResultUtils.internal_error(result);
            return result;
        }
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Download a package of all images which are known to the
     * kses system. This method creates an archive file, containing
     * all images found in the kses system and a corresponding manifest file, which
     * describes how the archive has been "built".
     *
     * @param names Must be present; all known images are downloaded.
     * @param fileName Filename that should be provided to the caller.
     * @return JAXRS Response to the caller.
     *         Response.serverError when the images could not be prepared for download.
     */
    @RolesAllowed("GLAM_ADMIN")
    @GET
    @Path("/image/download")
    @Consumes("application/json")
    @Produces("application/tar")
    public Response downloadImage(@DefaultValue("") @QueryParam("names") String names, @DefaultValue("") @QueryParam("fileName") String fileName) {
        String tarPath = null;
        if (names != null) {
            ImageDao daoImage = new ImageDao();
            daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());            
            List<GlamAccessObjectImage> activeImages = daoImage.findAllImages();
            
            // Get a list of images to download
            List<File> filesToTar = new ArrayList<File>();
            if (activeImages != null && !activeImages.isEmpty()) {
                File temp = null;
                String directoryName = UUID.randomUUID().toString();
                if (logger.isDebugEnabled()) {
                    String ctxPath = "";
                    // resolve absolute base path
                    if (dataDir != null && !dataDir.isEmpty()) {
                        ctxPath = dataDir;
                    }
                    else {
                        ctxPath = ctx.getRealPath(ctx.getContextPath());
                    }
                    logger.debug("Absoulte dataDir path: " + ctxPath);
                }
                StringBuilder workingDirectory = null;
                try {
                    temp = File.createTempFile("ima-", "-ges");
                    if (logger.isDebugEnabled())
                        logger.debug("Newly created temporary file: " + temp.getAbsolutePath() + " parent: " + temp.getParentFile());
                    workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
                    workingDirectory.append(File.separator);
                    workingDirectory.append(directoryName);
                    File dir = new File(workingDirectory.toString());
                    if (!dir.exists())
                        dir.mkdirs();
                }
                catch (IOException ex) {
                    logger.warn("Could not create temprary folder structure. " + ex);
                    return Response.serverError().build();
                }
                // The image MANIFEST is written at the top of the working directory.
                String manifest = workingDirectory + File.separator + "MANIFEST";
                BufferedWriter bout = null;
                try {
                    if (logger.isDebugEnabled())
                        logger.debug("MANIFEST file absolute path: " + manifest);
                    Writer fWriter = new FileWriter(manifest);
                    bout = new BufferedWriter(fWriter);
                    String ctxPath = "";
                    if (dataDir != null && !dataDir.isEmpty()) {
                        ctxPath = dataDir;
                    }
                    else {
                        ctxPath = ctx.getRealPath(ctx.getContextPath());
                    }
                    for (GlamAccessObjectImage img : activeImages) {
                        String fileFullPath = ctxPath + File.separator + img.getImgLocation();
                        if (logger.isDebugEnabled())
                            logger.debug("Check if image file exists @ " + fileFullPath);
                        File checkExists = new File(fileFullPath);
                        // An image whose file is missing is left out of both the MANIFEST and the
                        // archive.
                        if (checkExists.exists()) {
                            // These lines follow the format imgUpload reads. "MD5.<name>: <hash>"
                            // is used there, while the "Version." lines are logged as unknown and
                            // ignored.
                            bout.write(String.format("MD5.%s: %s", img.getImgName(), img.getImgMD5()));
                            bout.newLine();
                            bout.write(String.format("Version.%s: %s", img.getImgName(), img.getImgVersion()));
                            bout.newLine();
                            filesToTar.add(checkExists);
                        }
                        else {
                            logger.warn("Image file could not be found @ " + fileFullPath);
                        }
                    }
                    filesToTar.add(new File(manifest));
                } catch (IOException ex) {
                    logger.error("Unable to create MANIFEST file @ " + manifest + ". " + ex);
                    return Response.serverError().build();
                }
                finally {
                    if (bout != null) {
                        try {
                            bout.close();
                        }
                        catch (IOException ex) {
                            logger.error("Could no close MANIFEST file @ " + manifest + ". " + ex);
                        }
                    }
                }
                try {
                    tarPath = workingDirectory + File.separator + "images.tar";
                    FileOutputStream dest = new FileOutputStream(tarPath);
                    TarOutputStream tarOut = new TarOutputStream(dest);
                    for (File tarFile : filesToTar) {
                        // Entries are stored flat under the file name alone, with the MANIFEST
                        // last. upload resolves names in the MANIFEST's directory, so this archive
                        // can be uploaded again.
                        String tarRelName = tarFile.getName();
                        if (logger.isDebugEnabled())
                            logger.debug("Tar relative name: " + tarRelName);
                        tarOut.putNextEntry(new TarEntry(tarFile, tarRelName));
                        BufferedInputStream origin = new BufferedInputStream(new FileInputStream(tarFile));
                        int count;
                        byte data[] = new byte[2048];
                        while ((count = origin.read(data)) != -1) {
                            tarOut.write(data, 0, count);
                        }
                        tarOut.flush();
                        origin.close();
                    }
                    tarOut.close();
                } catch (IOException ex) {
                    logger.error("Could not create TAR archive @ " + tarPath);
                }
            }
            // tarPath is still null only when no images are stored, which gives 404.
            if (tarPath == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            StreamingOutput output = new StreamingOutput() {

                public String path;

                public StreamingOutput setPath(String path) {
                    this.path = path;
                    return this;
                }

                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    try {
                        FileInputStream fis = new FileInputStream(path);
                        try {
                            int count = 0;
                            byte buffer[] = new byte[1024];
                            while ((count = fis.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                            }
                        } finally {
                            fis.close();
                        }
                    } catch (FileNotFoundException ex) {
                        logger.error("{}", ex);
                    } catch (IOException ex) {
                        logger.error("{}", ex);
                    }
                }
            }.setPath(tarPath);
            // fileName only sets the attachment name; the archive on disk is always images.tar.
            String attachFileName = (fileName != null && !fileName.isEmpty()) ? fileName : "images.tar";
            return Response.ok(output).header("content-disposition", "attachment; filename=" + attachFileName).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }
}
