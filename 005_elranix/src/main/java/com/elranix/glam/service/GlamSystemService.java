/*
 * Serves a JAX-RS resource under /system. It reads and writes the single system-details record,
 * manages mobile APN records, and moves firmware and key images in and out as tar archives. Each
 * request method builds a Result or ServiceResult envelope and converts between database objects
 * and API objects with converter classes. Persistence goes through DAOs, and those built per call
 * borrow the session factory of the injected system-details DAO. Uploads are unpacked by parseTar
 * into a randomly named directory beside the JVM temporary files, checked against MANIFEST
 * entries, then copied under the data directory and recorded. Downloads collect files into a tar
 * in a similar directory and stream it back.
 */
package com.elranix.glam.service;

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
import com.elranix.glam.dao.DaoScheduleOptionGroup;
import com.elranix.glam.dao.FirmwareDao;
import com.elranix.glam.dao.ImageDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.iot.GlamAlarmSeverityDao;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectImage;
import com.elranix.glam.dbo.GlamApn;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.iot.GlamAlarmSeverity;
import com.elranix.glam.utils.BuildInfo;
import com.elranix.glam.utils.BuildInfoService;
import com.elranix.glam.utils.ImageUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateApn;
import com.elranix.glam.validater.ValidateSystemDetail;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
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

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.kamranzafar.jtar.TarOutputStream;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as a component and Jersey serves it at the /system root. Most fields are
 * configuration values injected through InjectParam, plus two per-request contexts injected
 * through Context. No method stores request data in a field. Every method works on locals, so all
 * per-call state lives in DAOs, streams and temporary directories created inside the call.
 */
@Component
@Path("/system")
/**
 * The "system" service contains system details, versions, firmware, firmware uploads,
 * APN information and key images.
 */
public class GlamSystemService {

    /**
     * One class-wide log4j logger. It is also reached from the anonymous StreamingOutput classes,
     * which write their copy errors here instead of throwing them.
     */
    private static final Logger logger = Logger.getLogger(GlamSystemService.class);

    /**
     * Number of leading bytes of an uploaded firmware binary captured during the MD5 pass.
     * signatureMatch reads indexes 0 to 4 and the type check reads FIRM_TYPE_INDEX 6, so this must
     * stay at least 7. When a binary is shorter, the bytes past its end stay 0.
     */
    private static final short SIGNATURE_LENGTH = 16;

    /**
     * Inclusive limits for every accepted image whose name is not KEY_LOGO_NAME. For example, a 25
     * by 25 icon passes and a 26 by 10 icon is rejected in imgUpload.
     */
    private static final short KEY_ICON_MAX_WIDTH = 25;
    private static final short KEY_ICON_MAX_HEIGHT = 25;

    /**
     * The one image name held to the larger logo limits. The match is exact and case-sensitive, so
     * "Logo.bmp" would be held to the icon limits instead. A logo of 160 by 128 passes, while 161
     * by 128 fails.
     */
    private static final String KEY_LOGO_NAME = "logo.bmp";
    private static final short KEY_LOGO_MAX_WIDTH = 160;
    private static final short KEY_LOGO_MAX_HEIGHT = 128;

    /**
     * Besides serving all() and update(), this DAO supplies the Hibernate session factory for
     * every FirmwareDao, ImageDao, GlamAlarmSeverityDao and DaoScheduleOptionGroup built per call.
     * It must therefore be injected before any endpoint runs.
     */
    @InjectParam
    SystemDetailDao daoSystemDetail;

    /**
     * Injected DAO for APN rows. It is used directly by the APN endpoints and by update() to check
     * the default APN id.
     */
    @InjectParam
    ApnDao daoApn;

    /**
     * Firmware type names accepted in a MANIFEST, one list per key family. upload lower-cases the
     * manifest FirmwareType before calling contains, so only lower-case entries in these lists can
     * ever match.
     */
    @InjectParam("key2010Versions")
    List key2010Versions;

    @InjectParam("key2012Versions")
    List key2012Versions;

    @InjectParam("keyBT2012Versions")
    List keyBT2012Versions;

    /**
     * Base directory for stored firmware and image files. When it is null or empty, every method
     * falls back to the servlet real path of the context path. Stored locations are relative to
     * whichever base is in effect, so changing it moves where existing rows point.
     */
    @InjectParam("dataDir")
    String dataDir;

    /**
     * The injected flags from here down to notificationEnabled, together with systemMode, are
     * copied onto outgoing SystemDetails by updateConfigProperties. They describe the deployment
     * and are never written to the database by this class.
     */
    @InjectParam("iotEnabled")
    Boolean iotEnabled;
    
    @InjectParam("assetTrackingEnabled")
    Boolean assetTrackingEnabled;
    
    /**
     * Besides being reported, a value equal to "static" in any letter case makes update() force
     * sysAllowNoCoordinates to true on the stored record.
     */
    @InjectParam("systemMode")
    String systemMode;
    
    @InjectParam("validateNormal")
    Boolean validateNormal;
    
    @InjectParam("validateBTLockController")
    Boolean validateBT;
    
    @InjectParam("onlyAllowSupervisorSchedule")
    Boolean onlyAllowSupervisorSchedule;

    @InjectParam("fingerprintEnabled")
    Boolean fingerprintEnabled;
    
    @InjectParam("notificationEnabled")
    Boolean notificationEnabled;
    
    /**
     * Request-scoped security context. It is read only by ping, to report the caller's principal
     * name.
     */
    @Context SecurityContext security;
    /**
     * Servlet context whose real path replaces dataDir when that is unset. It is also used for
     * debug logging of the effective path.
     */
    @Context ServletContext ctx;

    /**
     * Offset, within the captured signature bytes, of the byte compared against the three
     * KEY_*_TYPE constants. That byte must agree with the family the manifest FirmwareType belongs
     * to.
     */
    private static final int FIRM_TYPE_INDEX = 6;
    private static final byte KEY_2010_TYPE = (byte)0x05;
    private static final byte KEY_2012_TYPE = (byte)0x06;
    private static final byte KEY_BT_2012_TYPE = (byte)0x07;

    /**
     * Keys used in firmware MANIFEST files, both those written by download and those parsed by
     * upload. Filename, FirmwareType, MD5 and Version are required on upload, while ReleaseDate
     * and Author are optional. Manifest and Firmware are added by upload itself to remember the
     * manifest entry and the extracted binary path.
     */
    private static final String FIRMWARE_FILENAME = "Filename";
    private static final String FIRMWARE_TYPE = "FirmwareType";
    private static final String FIRMWARE_MD5 = "MD5";
    private static final String FIRMWARE_VERSION = "Version";
    private static final String FIRMWARE_RELEASED = "ReleaseDate";
    private static final String FIRMWARE_AUTHOR = "Author";
    private static final String FIRMWARE_MANIFEST = "Manifest";
    private static final String FIRMWARE = "Firmware";
    
    /**
     * Name of the manifest file written into each firmware folder and at the root of the image
     * archive.
     */
    private static final String FIRMWARE_MANIFEST_FILE = "MANIFEST";

    /**
     * Image file names allowed in an image upload. parseImageManifest keeps an MD5 line only when
     * the name after "MD5." appears in this list exactly.
     */
    @InjectParam("keyImages")
    List keyImages;
    
    /**
     * Compares dotted versions segment by segment, padding the shorter one with "0" segments. Each
     * segment pair is compared as numbers when both parse as longs. "1.10" against "1.9" gives 10
     * versus 9, so the result is positive. "2.0" against "2" pads to "2.0", so the result is 0.
     * Both arguments must be non-null, because trim is called on them directly.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for(int i = 0; i < Math.max(pa.length, pb.length); ++i){
            String sa = (i < pa.length) ? pa[i].trim() : "0";
            String sb = (i < pb.length) ? pb[i].trim() : "0";
            int cmp;
            try{
                // If either segment is not a plain long, the pair falls back to case-insensitive
                // text order. "1.a" against "1.B" therefore compares "a" with "B" and returns
                // negative. An empty segment, as in "1..2", also takes this path.
                cmp = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
            } catch(NumberFormatException ex){
                cmp = sa.compareToIgnoreCase(sb);
            }
            if(cmp != 0) return cmp;
        }
        return 0;
    }

    /**
     * Integer division truncates toward zero. 1,572,864 bytes becomes "1 MB", and anything under
     * 1,048,576 becomes "0 MB".
     */
    private static String toMegabytes(long value) {
        return Long.toString(value / 1024 / 1024) + " MB";
    }

    /**
     * Reports JVM heap figures in whole megabytes, plus the caller's name. totalMemory is the heap
     * currently reserved, maxMemory the ceiling the heap may grow to, and freeMemory the unused
     * part of the reserved heap. The result code is always ok.
     */
    @GET
    @Path("/ping")
    @Produces({ "application/json" })
    public Result<ServerStatus> ping(){

        Result<ServerStatus> result = new Result<>();

        ServerStatus status = new ServerStatus();

        Runtime rt = Runtime.getRuntime();

        status.setTotalMemory( toMegabytes(rt.totalMemory()) );
        status.setMaxMemory( toMegabytes(rt.maxMemory()) );
        status.setFreeMemory( toMegabytes(rt.freeMemory()) );

        // Unauthenticated calls have no principal and get the literal name "unknown".
        status.setUsername( (security.getUserPrincipal() != null) ? 
                security.getUserPrincipal().getName() : "unknown" );

        result.setResult(status);
        ResultUtils.ok(result);

        return result;

    }

    /**
     * Overlays the injected deployment flags and the running build version onto the given DTO,
     * mutating it in place. all() and update() call it last, after anything has been persisted, so
     * these values reach the response without being stored. A new BuildInfoService is built on
     * every call.
     */
    private void updateConfigProperties(SystemDetails systemDetails){

        systemDetails.setIotEnabled(iotEnabled);
        systemDetails.setAssetTrackingEnabled(assetTrackingEnabled);
        systemDetails.setSystemMode(systemMode);
        systemDetails.setValidateNormalKeys(validateNormal);
        systemDetails.setValidateBTControllerKeys(validateBT);
        systemDetails.setOnlyAllowSupervisorSchedule(onlyAllowSupervisorSchedule);
        systemDetails.setFingerprintEnabled(fingerprintEnabled);
        systemDetails.setNotificationEnabled(notificationEnabled);

        BuildInfoService buildInfoService = new BuildInfoService();
        BuildInfo buildInfo = buildInfoService.getBuildInformation();

        systemDetails.setVersion(buildInfo.getVersion());

    }

    @GET
    @Path("/")
    @Produces({ "application/json" })
    /**
     * Gets all system information. If the system has not been configured an empty
     * object is returned.
     * @return Json representations of the current system details and settings.
     * @pathparam No additional parameters are required.
     */
    public Result<SystemDetails> all(){
        
        // Will contain the SystemDetails result.
        Result<SystemDetails> result = new Result<SystemDetails>();
        
        // Get the system details from the DB if any exist.
        GlamSystemDetails glamSystemDetails = 
                daoSystemDetail.findFirstAndOnly();
        
        // Converter object.
        ConverterSystemDetails conv = new ConverterSystemDetails();
        
        //  Check if system details have been set.
        if( glamSystemDetails != null ){
            // Yes, they have.
            
            // Convert the DBO system details to a DTO.
            SystemDetails systemDetails = 
                    conv.toAPIInstance(glamSystemDetails);
            
            // Get user making the change.
            String lastChangedBy = SecurityUtils.getUserId();
            
            // DAO object.
            GlamAlarmSeverityDao daoAlarmSeverity = 
                    new GlamAlarmSeverityDao(daoSystemDetail.getSessionFactory());
       
            // Fetch alarm and warning colour schema.
            List<GlamAlarmSeverity> items = daoAlarmSeverity.getSeverityList();
            
            // Ensure we have something to save.
            if( items != null ){
                // Save all values.
                for(GlamAlarmSeverity severity : items){
                    // Colours from the severity rows override whatever the converter placed in the
                    // DTO. Only ids 4 and 6 are used, and any other id is logged and ignored. The
                    // DTO then goes to updateColourSchema under the current user's id, so this GET
                    // also writes the colour rows, creating them when absent.
                    switch(severity.getSeverityId()){

                        // Warning severity.
                        case 4 : {
                            systemDetails.setIotWarningColour(severity.getSeverityColour());
                        } break;

                        // Alarm severity.
                        case 6 : {
                            systemDetails.setIotAlarmColour(severity.getSeverityColour());
                        } break;

                        default : {
                            logger.error("We do not support this severity level");
                        }
                    }
                }
            }
            
            // Update the values (or write them if the do not already exist).
            daoAlarmSeverity.updateColourSchema(systemDetails, lastChangedBy);

            // Get the usage display names.
            DaoScheduleOptionGroup daoScheduleOption = 
                    new DaoScheduleOptionGroup(daoSystemDetail.getSessionFactory());
            // The stored schedule field A and B identifiers are resolved to display names through
            // the schedule option groups. The results are copied into the DTO as the DAO returns
            // them.
            systemDetails.setSchedFieldAColumnName(daoScheduleOption.getFieldGroupName(systemDetails.getSchedFieldA()));
            systemDetails.setSchedFieldBColumnName(daoScheduleOption.getFieldGroupName(systemDetails.getSchedFieldB()));

            // Update the version info etc.
            updateConfigProperties(systemDetails);
            
            // Set all system details.
            result.setResult(systemDetails);
        }
        else {
            
            // No, set result to a blank Json object.
            SystemDetails systemDetails = new SystemDetails();
            
            // Set all system details.
            result.setResult(systemDetails);
        }
        
        // Set success result code.
        ResultUtils.ok(result);
        
        // The code is ok in both branches. When no record exists, the blank object is returned
        // without updateConfigProperties, so it carries no version and no deployment flags.
        return result;
        
    }

    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/")
    @Produces({ "application/json" })
    @Consumes({ "application/json" })
    /**
     * Adds or updates the system details to the database. A newly added system is
     * given a generated unique name.
     * @param systemDetails Json representation of the systemDetails that need to be
     * persisted.
     * @pathparam Not required.
     * @return Json representation of the system details that has been added or updated.
     */    
    public ServiceResult<SystemDetails, ServiceErrorList> update(SystemDetails systemDetails) throws IOException {
        
        // Will contain the SystemDetails result.
        ServiceResult<SystemDetails, ServiceErrorList> result = 
                new ServiceResult<SystemDetails, ServiceErrorList>();

        // Check the object is present.
        if(systemDetails != null){
            
            // Set result to input object.
            result.setResult(systemDetails);
            
            // Do any other validation do needed.
            ValidationErrorList validationErrors = 
                    (new ValidateSystemDetail()).validate(systemDetails);
            
            // Combine all validation errors.
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            
            // Only validator errors go into this list. Unlike addApn, there is no uniqueness check
            // here, so an empty list means the body may be saved.
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            // Get user making the change.
            String lastChangedBy = SecurityUtils.getUserId();
            
            // Converter object.
            ConverterSystemDetails conv = new ConverterSystemDetails();

            // We can only add/update if we have no errors.
            if(serviceErrorList.getServiceErrorList().isEmpty()){

                // Get the systems details, but do not change it's ID.
                GlamSystemDetails glamSystemDetails = 
                        daoSystemDetail.findFirstAndOnly();
                
                // Used only on the update branch, to confirm that a requested default APN id
                // exists before it is stored.
                GlamApn checkApn;

                // The first save converts the whole DTO. It fixes the id at 1, matching the single
                // row that findFirstAndOnly expects, and generates a random UUID as the unique
                // name. The update branch never sets that name again.
                if(glamSystemDetails == null){
                    
                    glamSystemDetails = conv.toDBOInstance(systemDetails);
                    
                    glamSystemDetails.setSystemId(1);
                    glamSystemDetails.setLastChangedBy(lastChangedBy);
                    glamSystemDetails.setSystemUniqueName(UUID.randomUUID().toString());
                    
                    // Example: a systemMode of "Static" lower-cases to "static" and forces the
                    // flag on. Any other value, or null, leaves the flag as the converter set it.
                    if(systemMode != null && systemMode.toLowerCase().equals("static")){
                        glamSystemDetails.setSysAllowNoCoordinates(true);
                    }

                    // Try to persist the details to the DB.
                    try {

                        // Colours are written before the system row. Both writes sit in one try
                        // block, so a HibernateException from either one makes the result
                        // internal_error.
                        GlamAlarmSeverityDao daoAlarmSeverity = 
                                new GlamAlarmSeverityDao(daoSystemDetail.getSessionFactory());

                        // Update/create the alarm and warning colour identifiers.
                        daoAlarmSeverity.updateColourSchema(systemDetails, lastChangedBy);
                        
                        // Add the new system.
                        daoSystemDetail.add(glamSystemDetails);
                        // A first-time insert also reports the updated code rather than created.
                        ResultUtils.updated(result);
                    }
                    catch( HibernateException ex ){
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }

                }
                else {
                    
                    // Apply the received details to the stored system details.
                    conv.updateDBOIntance(systemDetails, glamSystemDetails);
                    
                    // Records the current user as the last editor, read again from SecurityUtils
                    // rather than from the lastChangedBy local.
                    glamSystemDetails.setLastChangedBy( SecurityUtils.getUserId() );
                    
                    if(systemMode != null && systemMode.toLowerCase().equals("static")){
                        glamSystemDetails.setSysAllowNoCoordinates(true);
                    }
                    
                    // Update the DB.
                    try{

                        GlamAlarmSeverityDao daoAlarmSeverity = 
                                new GlamAlarmSeverityDao(daoSystemDetail.getSessionFactory());

                        // Update/create the alarm and warning colour identifiers.
                        daoAlarmSeverity.updateColourSchema(systemDetails, lastChangedBy);
                        
                        // A null default APN clears the stored reference. A non-null id is stored
                        // only when an APN row with that id exists. When none exists, this block
                        // leaves the field as the converter left it.
                        if(systemDetails.getDefaultApnId() == null){
                            glamSystemDetails.setDefaultApnId(null);
                        }
                        else {
                            // The DTO's boxed id is narrowed with intValue, because findById takes
                            // an int.
                            checkApn = daoApn.findById(systemDetails.getDefaultApnId().intValue());
                            if(checkApn != null){
                                glamSystemDetails.setDefaultApnId(checkApn.getApnId());
                            }
                        }
                        
                        // The update and the colour write above share one try block. A failure in
                        // either one marks the result internal_error, but the response still
                        // carries the submitted details.
                        daoSystemDetail.update(glamSystemDetails);
                        ResultUtils.updated(result);
                    }
                    catch( HibernateException ex){
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }

                }

                // Update the configuration properties.
                updateConfigProperties(systemDetails);
                
            }
            else {
                // The submitted object stays in the result, alongside the combined validation
                // errors, so the client can see what was rejected.
                ResultUtils.not_acceptable(result);
                // Add all validation errors.
                result.setServiceResult(serviceErrorList);
            }

        }
        else {
            // A missing body gives bad_request with no result set.
            ResultUtils.bad_request(result);
        }
        
        return result;
        
    }
    
    @GET
    @Path("/apn/")
    @Produces({ "application/json" })
    /**
     * Lists all defined mobile APNs.
     * @param limit int the maximum number of items to return in the list.
     * @param offset int indicating the start position of the next list.
     * @param orderon String represents the column to order on.
     * @param orderby String indicates the order (ASC or DESC) for the order on value.
     * @pathparam apnName String represents the value to search for in the APN name column.
     * @pathparam apn String represents the value to search for in the APN column.
     * @return Json representation of the list of APNs with the offset, row count and
     * total number of APNs available (as per the filter criteria).
     */
    public Result<PaginationList<Apn> > all( 
        @DefaultValue("25") @QueryParam("limit") int limit,
        @DefaultValue("0") @QueryParam("offset") int offset,
        @DefaultValue("apnName") @QueryParam("orderon") String orderOn,
        @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
        @DefaultValue("") @QueryParam("apnName") String apnName,        
        @DefaultValue("") @QueryParam("apn") String apn
        ){
        
        // The offset and limit are echoed into the envelope. totRowCount comes from getCount on
        // the same filter, so it counts every match rather than only the returned page. For
        // example, 60 matches with limit 25 report a total of 60.
        Result<PaginationList<Apn> > result = new Result<PaginationList<Apn> >();
        PaginationList<Apn> apnResult = new PaginationList();

        apnResult.setQueryOffset(offset);
        apnResult.setQueryRowCount(limit);

        // Both search values default to empty strings and are passed to buildFilter unchanged. The
        // same Criterion instance is then used for both the count and the list query.
        Criterion filterApn = daoApn.buildFilter(apnName, apn);

        int cnt = daoApn.getCount(filterApn);

        apnResult.setTotRowCount(cnt);
            
        // Get the APNs as a DBO entities.
        List<GlamApn> apns = daoApn.getList(limit, offset, orderOn, orderBy, filterApn);

        // APN converter object.
        ConverterApn conv = new ConverterApn();
        
        // Convert each DTO to JSON.
        if(apns != null){
            for(GlamApn glamApn : apns){
                // The debug line is guarded so the APN string is built only when debug logging is
                // on.
                if(logger.isDebugEnabled()) logger.debug("Key details: " + glamApn.getApn());
                
                // Add the APN.
                Apn returnApn = conv.toAPIInstance(glamApn);
                apnResult.getList().add(returnApn);
            }
        }
        
        result.setResult(apnResult);
        // The code is ok even when the DAO returns null or an empty list. In that case the page is
        // simply empty.
        ResultUtils.ok(result);
        
        return result;
        
    }
    
    /**
     * Finds one APN by the numeric id in the path. Text that is not a number gives bad_request and
     * returns at once. An unknown id sets the teapot code with a null result. A match is converted
     * and returned with ok. If apnId were null, the result would go back with no code set.
     */
    @GET
    @Path("/apn/{apnId}")
    @Produces({ "application/json" })
    public Result<Apn> findApn(@PathParam("apnId") String apnId){
        
        Result<Apn> result = new Result<>();
        
        if(apnId != null){
         
            int intApnId = 0;
            try{
                intApnId = Integer.parseInt(apnId);
            } catch(NumberFormatException ex){
                logger.error("Could not parse apnId.");
                ResultUtils.bad_request(result);
                return result;
            }

            GlamApn systemApn = null;

            systemApn = daoApn.findById(intApnId);

            if(systemApn == null){
                // The "not found" case is signalled through ResultUtils.teapot, and the null
                // result makes that explicit.
                ResultUtils.teapot(result);
                result.setResult(null);
            }
            else{

                ((Result)result).setResult( new ConverterApn().toAPIInstance(systemApn) );
                ResultUtils.ok(result);
            }
            
        }

        return result;
        
    }
    
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/apn/")
    @Produces({ "application/json" })
    @Consumes({ "application/json" })
    /**
     * Adds a new mobile APN.
     * @param apn json representation of a mobile APN.
     * @return Json representation of the APN that has been added, with the APN ID added.
     */
    public ServiceResult<Apn, ServiceErrorList> addApn( Apn apn )
            throws IOException {
        
        // The flow is to validate, check that the APN string is not already stored, and only then
        // insert. The submitted object is both the echoed result and, on success, the carrier of
        // the new id.
        ServiceResult<Apn, ServiceErrorList> result = 
                new ServiceResult<>();

        if(apn != null){

            result.setResult(apn);
            
            ValidationErrorList validationErrors = 
                    (new ValidateApn()).validate(apn);
            
            // Combine all validation errors.
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            // We will check this and insert it into the DB (if valid).
            GlamApn existingGlamApn = null;
            
            // Flag that detects if we should attempt to add the APN.
            boolean addKey = false;

            /*
             * Check if this APN already exists in the DB. We only attempt to add a new
             * APN if it is unique. If it exists in the system we fail fast by returning
             * an error.
             */
            try{
                // Lookup is by the APN string, not the display name. A null result is the only
                // path that sets addKey. If more than one row already matches, Hibernate's
                // NonUniqueResultException is treated the same as a duplicate.
                existingGlamApn = daoApn.findByName(apn.getApn());

                if( existingGlamApn == null ){

                    // We can add this APN.
                    addKey = true;
                }
                else{

                    // This APN already exists in the DB. Set the result code as a validation
                    // error and add a "not a unique value" error.
                    result.setServiceResultCode("SFC_ERR_VALIDATION");

                    // The duplicate is reported as a UniquenessError on the field "name", and the
                    // code is set to SFC_ERR_VALIDATION. ResultUtils.not_acceptable is then
                    // applied in the else branch below.
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("name");

                    serviceErrorList.add(err);
                }
            }
            catch( NonUniqueResultException ex ){
                logger.error("Apn already exists.");

                // This APN already exists in the DB. Set the result code as a validation
                // error and add a "not a unique value" error.
                result.setServiceResultCode("SFC_ERR_VALIDATION");

                UniquenessError err = new UniquenessError();
                err.setFieldName("name");

                serviceErrorList.add(err);

            }
            catch( HibernateException ex ){
                // A general Hibernate failure adds no error and leaves addKey false. The request
                // therefore ends as not_acceptable with an empty error list.
                logger.error("Could not add new key. " + ex);
            }

            // We can only add if we have no errors.
            if(serviceErrorList.getServiceErrorList().isEmpty() && addKey){
                
                ConverterApn conv = new ConverterApn();

                // The DTO is converted to a fresh database object. Its id comes from daoApn.add,
                // not from the request.
                GlamApn newGlamApn = conv.toDBOInstance(apn);

                try {
                    newGlamApn.setLastChangedBy( SecurityUtils.getUserId() );
                    // The id returned by add is copied onto the submitted DTO after the created
                    // code is set, so the response body carries the new APN id.
                    int id = daoApn.add(newGlamApn);
                    ResultUtils.created(result);
                    
                    apn.setApnId(id);
                    
                }
                catch( HibernateException ex ){
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
                
            }
            else {
                // This branch is reached for validation errors, a duplicate APN, or a failed
                // lookup. All three report not_acceptable along with whatever errors were
                // collected.
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }

        }
        else {
            ResultUtils.bad_request(result);
        }

        return result;

    }


    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/apn/")
    @Produces({ "application/json" })
    @Consumes({ "application/json" })
    /**
     * Updates exiting mobile APN.
     * @param apn json representation of a mobile APN, including the APN ID.
     * @return Json representation of the APN that has been updated.
     */
    public ServiceResult<Apn, ServiceErrorList> updateApn( Apn apn )
            throws IOException {
        
        ServiceResult<Apn, ServiceErrorList> result = 
                new ServiceResult<>();

        if(apn != null){

            // The request body is echoed as the result in every outcome, including when no stored
            // APN matches.
            result.setResult(apn);
            
            ValidationErrorList validationErrors = 
                    (new ValidateApn()).validate(apn);
            
            // Combine all validation errors.
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            // Converter object.
            ConverterApn conv = new ConverterApn();
            
            // We can only add/update if we have no errors.
            if(serviceErrorList.getServiceErrorList().isEmpty()){

                // Find the existing APN in the DB.
                GlamApn systemApn = null;

                // The id comes from the body, not the path. Validation runs before the lookup, so
                // an invalid body never reaches the database.
                systemApn = daoApn.findById(apn.getApnId());

                if(systemApn == null){
                    // An unknown id is reported through teapot, with the submitted APN echoed back
                    // unchanged.
                    ResultUtils.teapot(result);
                    result.setResult(apn);
                }
                else{

                    // Update the previously saved APN with the new parameters.
                    conv.updateDBOIntance(apn, systemApn);
                    
                    // Update the DB.
                    try{
                        // The last editor is stamped on the loaded row after the converter has
                        // copied the new values onto it, and just before it is saved.
                        systemApn.setLastChangedBy( SecurityUtils.getUserId() );
                        
                        daoApn.update(systemApn);
                        ResultUtils.updated(result);
                    }
                    catch( HibernateException ex){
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

    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/apn/{apnId}")
    @Produces({ "application/json" })
    @Consumes({ "application/json" })
    /**
     * Deletes the specified APN configuration.
     * @param apnId String represetnation of the APN ID to delete.
     * @return Json representation of the APN that has been deleted.
     */
    public Result<Apn> deleteApn( @PathParam("apnId") String apnId )
            throws IOException {
        
        Result<Apn> result = 
                new Result<>();

        if(apnId != null){
         
            // Same parsing rule as findApn: text that is not a number returns bad_request at once.
            int intApnId = 0;
            try{
                intApnId = Integer.parseInt(apnId);
            } catch(NumberFormatException ex){
                logger.error("Could not parse apnId.");
                ResultUtils.bad_request(result);
                return result;
            }
            
            GlamApn systemApn = null;

            systemApn = daoApn.findById(intApnId);

            if(systemApn == null){
                ResultUtils.teapot(result);
                result.setResult(null);
            }
            else{

                // Update the DB.
                try{
                    // The editor is stamped and saved before the row is deleted. The deleted
                    // entity is then converted for the response, so the client receives the record
                    // as it stood before removal, under the updated code.
                    systemApn.setLastChangedBy( SecurityUtils.getUserId() );
                    daoApn.update(systemApn);
                    daoApn.delete(systemApn);
                    ResultUtils.updated(result);
                    ((Result)result).setResult( new ConverterApn().toAPIInstance(systemApn) );
                }
                catch( HibernateException ex){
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

    @GET
    @Path("/firmware/")
    @Produces({ "application/json" })
    /**
     * Lists all firmware.
     * @param limit int the maximum number of items to return in the list.
     * @param offset int indicating the start position of the next list.
     * @param orderon String represents the column to order on.
     * @param orderby String indicates the order (ASC or DESC) for the order on value.
     * @pathparam name String represents the firmware name to search for.
     * @pathparam type String represents the firmware type to search for.
     * @pathparam isActive String represents the active state to search for.
     * @return Json representation of the list of firmware with the offset, row count and
     * total number of firmware available (as per the filter criteria).
     */
    public Result<PaginationList<Firmware> > firmwareAll( 
        @DefaultValue("1000") @QueryParam("limit") int limit,
        @DefaultValue("0") @QueryParam("offset") int offset,
        @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn,
        @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
        @DefaultValue("") @QueryParam("name") String firmwareName,        
        @DefaultValue("") @QueryParam("type") String firmwareType,        
        @DefaultValue("") @QueryParam("isActive") String firmwareIsActive        
        ){
        
        // Default paging returns up to 1000 rows ordered on "keyBoxNo". The order column and
        // direction are passed to the DAO unchanged.
        Result<PaginationList<Firmware> > result = new Result<PaginationList<Firmware> >();
        PaginationList<Firmware> firmwareResult = new PaginationList();

        firmwareResult.setQueryOffset(offset);
        firmwareResult.setQueryRowCount(limit);
        
        // Each call builds its own FirmwareDao and gives it the shared session factory before any
        // query runs.
        FirmwareDao daoFirmware = new FirmwareDao();
        daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());

        // The name, type and active-state filters all arrive as strings, defaulting to empty. The
        // resulting Criterion feeds both the total count and the page query.
        Criterion filter = daoFirmware.buildFilter(firmwareName, firmwareType, firmwareIsActive);

        int cnt = daoFirmware.getCount(filter);
        firmwareResult.setTotRowCount(cnt);
                
        // Get the domains based on searcn parameters.
        List<GlamAccessObjectFirmware> firmware = 
                daoFirmware.list(limit, offset, orderOn, orderBy, filter);

        // Domain converter object.
        ConverterFirmware conv = new ConverterFirmware();
        
        // Convert each DTO to JSON.
        if(firmware != null){
            for(GlamAccessObjectFirmware fw : firmware){
                // Add the domain.
                Firmware dm = conv.toAPIInstance(fw);
                firmwareResult.getList().add(dm);
            }
        }
        
        result.setResult(firmwareResult);
        ResultUtils.ok(result);
        
        return result;
        
    }

    /**
     * Takes the firmware versions a client reports and returns only the entries whose version
     * differs from the first active firmware of the same type. Each returned entry is rewritten to
     * carry the active version and an active flag. The result is null when the input is null,
     * empty, or fully up to date. The code is always ok.
     */
    @POST
    @Path("/firmware/latest")
    @Produces({ "application/json" })
    public Result<List<Firmware> > firmwareLatestAll( 
        List<Firmware> verions
        ){
        
        Result<List<Firmware> > result = new Result<List<Firmware> >();

        // Hold the latest firmware that differs.        
        List<Firmware> failed = new ArrayList<>();
        
        result.setResult(null);
        
        FirmwareDao daoFirmware = new FirmwareDao();
        daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());

        if(verions != null){
    
            boolean allUpToDate = true;
            
            // Compare each received firmware version with the active one.
            for(Firmware firmware : verions){

                // Types with no active firmware are skipped without adding to the result. When
                // several rows are active for a type, only the first one returned is compared.
                List<GlamAccessObjectFirmware> activeFirmware = daoFirmware.findByTypeActive(firmware.getFirmwareType()); 
                if( (activeFirmware != null) && !activeFirmware.isEmpty() ){
                    
                    if(logger.isDebugEnabled()) logger.debug("System active firmware for " + firmware.getFirmwareType().toString() + " being compared.");

                    if(logger.isDebugEnabled()) logger.debug("Version (received): " + firmware.getFirmwareVersion() + " compared to: " + activeFirmware.get(0).getFirmwareVersion());

                    GlamAccessObjectFirmware latest = activeFirmware.get(0);
                    
                    // This is a trimmed, case-insensitive text comparison, not compareVersions, so
                    // any difference counts, older or newer. " 1.2.0 " matches "1.2.0", but "1.2"
                    // does not match "1.2.0" and is returned with "1.2.0".
                    if(!latest.getFirmwareVersion().trim().toLowerCase().equals(firmware.getFirmwareVersion().trim().toLowerCase())){
                        if(logger.isDebugEnabled()) logger.debug("Firmware does NOT match!.");
                        allUpToDate = false;
                        // The caller's own object is modified in place and reused in the response
                        // list.
                        firmware.setFirmwareVersion(latest.getFirmwareVersion());
                        firmware.setFirmwareIsActive(true);
                        
                        failed.add(firmware);
                        
                    }
                    
                }
                
            }

            if(!failed.isEmpty()){
                result.setResult(failed);
            }
        
        }

        ResultUtils.ok(result);
        
        return result;
        
    }

    /**
     * Returns TRUE when no stored image with the same name has a higher version than the one the
     * client reports. Names that are not stored are ignored. The loop stops at the first newer
     * stored image. Example: the client sends logo.bmp at version 2 and the stored version is 3,
     * so the result is FALSE. A null input leaves the result null.
     */
    @POST
    @Path("/image/latest")
    @Produces({ "application/json" })
    public Result<Boolean> imageLatest( 
        List<KeyImage> images
        ){
        
        Result<Boolean> result = new Result<Boolean>();

        result.setResult(null);
        
        ImageDao daoImage = new ImageDao();
        daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());

        if(images != null){
    
            boolean allUpToDate = true;
            
            // Check each received image against the stored version.
            for(KeyImage img : images){

                GlamAccessObjectImage glamImage = daoImage.findByName(img.getImgName());
                
                if( (glamImage != null) && 
                    (glamImage.getImgVersion() > img.getImgVersion()) ){
                    
                    allUpToDate = false;
                    break;
                    
                }
                
            }
            
            result.setResult(allUpToDate);
        
        }

        ResultUtils.ok(result);
        
        return result;
        
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_DAEMON"})
    @PUT
    @Path("/firmware/activate")
    @Produces({ "application/json" })
    /**
     * Activates the give firmware (based on the firmwareId).
     * @param fimwareId String representation of the firmware ID to activate.
     * @returns String representation of the result code indicating if firmware was activated.
     */
    public ServiceResult<Firmware, ServiceErrorList> firmwareActivate(
        @DefaultValue("") @QueryParam("firmwareId") String firmwareId
        ){

        ServiceResult<Firmware, ServiceErrorList> result = new ServiceResult<>();
        
        // An absent firmwareId defaults to the empty string and is rejected here, as is an
        // explicit null.
        if( (firmwareId == null) || firmwareId.isEmpty() ){ 
            ResultUtils.bad_request(result);
            return result;
        }

        int intFirmwareId = 0;
        try{
            intFirmwareId = Integer.parseInt(firmwareId);
        } catch(NumberFormatException ex){
            ResultUtils.bad_request(result);
            return result;
        }
        
        FirmwareDao daoFirmware = new FirmwareDao();
        daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());

        GlamAccessObjectFirmware glamFirmware = daoFirmware.findById(intFirmwareId);
        if(glamFirmware != null){
        
            // Every currently active firmware of the same type is switched off and saved one at a
            // time before the target is switched on. If the target was already active, it is in
            // this list and ends active again.
            List<GlamAccessObjectFirmware> active = daoFirmware.findByTypeActive(glamFirmware.getFirmwareType()); 
            if(active != null){
                for(GlamAccessObjectFirmware firm : active){
                    firm.setFirmwareIsActive(false);
                    try{
                        daoFirmware.update(firm);
                    } catch(HibernateException ex){
                        // A failed save is logged and the loop continues. Neither this nor a
                        // failure on the target changes the ok code set afterwards.
                        logger.error("Could not update firmware: " + ex);
                    }
                }
            }
            
            glamFirmware.setFirmwareIsActive(true);
            try{
                daoFirmware.update(glamFirmware);
            } catch(HibernateException ex){
                logger.error("Could not update firmware: " + ex);
            }
            
            ResultUtils.ok(result);
            
        }
        else {
            // An unknown firmware id is reported through teapot.
            ResultUtils.teapot(result);
        }
        
        return result;
        
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. When closeStreams is true, the input and
     * then the output are closed in a finally block, so both are closed even when a read or write
     * throws.
     */
    private void copyFile( InputStream in, OutputStream out, boolean closeStreams ) throws IOException {
        try{
            int count = 0;
            byte[] moveFirmware = new byte[1024];
            while((count = in.read(moveFirmware)) != -1){
                out.write(moveFirmware, 0, count);
            }
        } finally {
            if(closeStreams){
                in.close();
                out.close();
            }
        }
        
    }

    /**
     * Every caller in this class uses this form, so both streams are always closed after the copy.
     */
    private void copyFile( InputStream in, OutputStream out ) throws IOException {
        copyFile(in, out, true);
    }

    /**
     * Turns a comma-separated list of type names into enum values. An empty string gives all three
     * key types. Otherwise each piece is matched case-insensitively against the enum's toString,
     * duplicates are dropped, and unknown pieces are logged. Pieces are not trimmed.
     * "key_2012,KEY_2012,foo" gives [KEY_2012], while " key_2010" with a leading space matches
     * nothing. The types argument must be non-null.
     */
    private Firmware.eFirmwareType[] buildFirmwareList(String types){
        
        Firmware.eFirmwareType[] activeFirmwareTypes;
        
        if( types.isEmpty() ){
            activeFirmwareTypes = new Firmware.eFirmwareType[] { 
                Firmware.eFirmwareType.KEY_2010,
                Firmware.eFirmwareType.KEY_2012, 
                Firmware.eFirmwareType.KEY_BT_2012 
            };
        }
        else {
            
            String[] firmwareTypes = types.split(",");
            
            List<Firmware.eFirmwareType> listTypes = new ArrayList<>();
            
            for(String firmwareType : firmwareTypes){
             
                if( firmwareType.toLowerCase().equals( Firmware.eFirmwareType.KEY_2010.toString().toLowerCase() ) ){
                    if(!listTypes.contains(Firmware.eFirmwareType.KEY_2010 )) listTypes.add(Firmware.eFirmwareType.KEY_2010);
                }
                else
                    if( firmwareType.toLowerCase().equals( Firmware.eFirmwareType.KEY_2012.toString().toLowerCase() ) ){
                        if(!listTypes.contains(Firmware.eFirmwareType.KEY_2012 )) listTypes.add(Firmware.eFirmwareType.KEY_2012);
                    }
                    else 
                        if( firmwareType.toLowerCase().equals( Firmware.eFirmwareType.KEY_BT_2012.toString().toLowerCase() ) ){
                            if(!listTypes.contains(Firmware.eFirmwareType.KEY_BT_2012 )) listTypes.add(Firmware.eFirmwareType.KEY_BT_2012);
                        }
                        else {
                            logger.warn("Unknown firmware type: " + firmwareType);
                        }
                
            }
            
            // The order follows first appearance in the input. The array may be empty when nothing
            // matched, and download treats that case as NOT_ACCEPTABLE.
            activeFirmwareTypes = listTypes.toArray(new Firmware.eFirmwareType[listTypes.size()]);
            
        }

        return activeFirmwareTypes;
        
    }
    
    @RolesAllowed({"GLAM_ADMIN"})
    @GET
    @Path("/firmware/download")
    @Consumes({ "application/json" })
    @Produces({ "application/tar" })
    /**
     * Download active firmware as a combined Tar archive.
     * @param types String represntation of the types to include.
     * @pathparam Not required.
     * @returns The compiled tar.
     */
    public Response download( 
        @DefaultValue("") @QueryParam("types") String types,
        @DefaultValue("") @QueryParam("name")  String name
            
        ) {
        
        String tarPath = null;
        
        if( types != null ){
            
            Firmware.eFirmwareType[] activeFirmwareTypes =
                    buildFirmwareList(types);
            
            if(activeFirmwareTypes.length == 0){
                return Response.status(Response.Status.NOT_ACCEPTABLE).build();
            }

            FirmwareDao daoFirmware = new FirmwareDao();
            daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());

            List<GlamAccessObjectFirmware> activeFirmware = new ArrayList<>();
            List<GlamAccessObjectFirmware> thisTypeActive;
            
            for(Firmware.eFirmwareType firmwareType : activeFirmwareTypes){
                // For each requested type, the first active firmware is preferred. Failing that,
                // the first firmware of that type as the DAO returns it is used. A type with
                // neither is only logged, so the archive can hold fewer folders than the types
                // requested.
                thisTypeActive = daoFirmware.findByTypeActive(firmwareType);

                if( (thisTypeActive == null) || (thisTypeActive.isEmpty())){
                    
                    thisTypeActive = daoFirmware.findByType(firmwareType);
                    
                    if( (thisTypeActive == null) || (thisTypeActive.isEmpty())){
                        logger.warn("No firmware for: " + firmwareType.toString());
                    }
                    else {
                        activeFirmware.add(thisTypeActive.get(0));
                    }
                }
                else {
                    activeFirmware.add(thisTypeActive.get(0));
                }
            }
            
            File temp = null;
            List<String> filesToTar = new ArrayList<>();
            try {
            
                String directoryName = UUID.randomUUID().toString();

                String ctxPath = "";

                if( (dataDir != null) && !dataDir.isEmpty() ){
                    ctxPath = dataDir;
                }
                else {
                    ctxPath = ctx.getRealPath(ctx.getContextPath());
                }

                if(logger.isDebugEnabled()) logger.debug("Absoulte dataDir path: "+ctxPath);

                // The temporary file is created only to learn the JVM temporary directory and is
                // deleted at once. The working directory is then a random UUID folder inside it,
                // so concurrent downloads do not collide.
                temp = File.createTempFile("firm-", "-ware");
            
                if(logger.isDebugEnabled()) logger.debug("Newly created temporary file: "+temp.getAbsolutePath()+" parent: " + temp.getParentFile());
                
                StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
                temp.delete();
                workingDirectory.append(File.separator);
                workingDirectory.append(directoryName);
                
                File dir = new File(workingDirectory.toString());
                
                // Create if it does not exist.
                if(!dir.exists()){
                    dir.mkdirs();
                }

                if(activeFirmware != null){
                    for(GlamAccessObjectFirmware fw : activeFirmware){
                        
                        // Each firmware gets its own folder, named after its file name with dots
                        // replaced by underscores. For example, "key.bin" becomes "key_bin". The
                        // folder holds MANIFEST and the binary under its original name.
                        File firmwareDir = new File(dir + File.separator + fw.getFirmwareName().replace('.', '_') );
                        
                        if(logger.isDebugEnabled()) logger.debug("Firmware director location: "+firmwareDir);
                        
                        if(!firmwareDir.exists()){
                            firmwareDir.mkdirs();
                        }

                        // Author is added only when present, because Properties, being a
                        // Hashtable, rejects null values with a NullPointerException. The other
                        // values are put unconditionally.
                        Properties prop = new Properties();
                        prop.put(FIRMWARE_FILENAME, fw.getFirmwareName());
                        prop.put(FIRMWARE_TYPE, fw.getFirmwareType().toString());
                        if(fw.getFirmwareAuthor() != null){
                            prop.put(FIRMWARE_AUTHOR, fw.getFirmwareAuthor());
                        }
                        prop.put(FIRMWARE_RELEASED, fw.getFirmwareRelease().toString());
                        prop.put(FIRMWARE_VERSION, fw.getFirmwareVersion());
                        prop.put(FIRMWARE_MD5, fw.getFirmwareMD5());
                        
                        String manifest = firmwareDir + File.separator + FIRMWARE_MANIFEST_FILE;
                        String binary = firmwareDir + File.separator + fw.getFirmwareName();
                        
                        Writer fWriter = new FileWriter(manifest);
                        BufferedWriter bout = new BufferedWriter(fWriter);

                        try{
                            
                            // Properties keys come out in hash order, so the manifest lines have
                            // no fixed order. Each line is written as "Key: value", which upload
                            // reads back by splitting at the first colon.
                            Enumeration enumerator = prop.keys();
                            while(enumerator.hasMoreElements()){
                                String strKey = (String)enumerator.nextElement();
                                bout.write(String.format( "%s: %s", strKey, prop.get(strKey) ));
                                bout.newLine();
                            }
                            
                            if(logger.isDebugEnabled()) logger.debug("Manifest file: " + manifest);
                        }
                        finally{
                            bout.close();
                        }
                        
                        // Stored locations are relative to the same base that upload used, either
                        // dataDir or the context real path. When the binary is missing, continue
                        // runs before either path is added to filesToTar. Neither the manifest
                        // just written nor the binary then enters the archive.
                        String firmwarePath = ctxPath + File.separator + fw.getFirmwareLocation();

                        File checkFileFirmware = new File(firmwarePath);
                        if(!checkFileFirmware.exists()){
                            logger.error("Could not locate firmware file @ " + firmwarePath);
                            continue;
                        }

                        InputStream in = new FileInputStream(checkFileFirmware);
                        if(in == null){
                            logger.error("Could not locate firmware file @ " + fw.getFirmwareLocation());
                            continue;
                        }
                        
                        OutputStream out = new FileOutputStream(binary);
                        // copyFile closes both streams, so nothing stays open across iterations.
                        copyFile(in, out);
                        
                        // Add the manifest and binary to the tar file.
                        filesToTar.add(manifest);
                        filesToTar.add(binary);
                        
                    }
                    
                    // The tar is written inside the working directory itself. That lets the
                    // cleanup wrapper remove everything by deleting the tar's parent folder.
                    tarPath = dir + File.separator + "firmware.tar";
                    
                    FileOutputStream dest = 
                            new FileOutputStream(tarPath);
                    TarOutputStream tarOut = new TarOutputStream(dest);
                    
                    for(String fileName : filesToTar){
                        File tarFile = new File(fileName);
                        // Entry names are made relative by removing the working-directory prefix.
                        // ".../<uuid>/key_bin/MANIFEST" becomes "/key_bin/MANIFEST", keeping the
                        // leading separator.
                        String tarRelName = fileName.replace(workingDirectory.toString(), "");
                        if(logger.isDebugEnabled()) logger.debug("Tar relative name: " + tarRelName);

                        // jtar's TarEntry built from a File takes its size and modification data
                        // from that file. Exactly that many bytes are then written for it before
                        // the next entry.
                        tarOut.putNextEntry(new TarEntry(tarFile, tarRelName));
                        BufferedInputStream origin = new BufferedInputStream(new FileInputStream(tarFile));
                        int count;
                        byte data[] = new byte[2048];

                        while((count = origin.read(data)) != -1) {
                            tarOut.write(data, 0, count);
                        }

                        tarOut.flush();

                        origin.close();
                    }

                    tarOut.close();
                    
                }
                
            } catch( IOException ex ){
                // Any IO failure while building the folders or the archive ends the request with a
                // server error. No partial archive is sent.
                logger.error(ex);
                return Response.serverError().build();
            }
            
            // Stream to copy the file from output to the servlet stream.
            StreamingOutput output = new StreamingOutput() {
                
                // The anonymous class receives the archive path through setPath and keeps it in a
                // field. Its write copies the file to the response in 1024-byte chunks. Errors are
                // logged rather than thrown, so a failure leaves the response short without an
                // error status.
                public String path;
                
                public StreamingOutput setPath(String path){
                    this.path = path;
                    return this;
                }
                
                public void write(OutputStream output) 
                        throws IOException, WebApplicationException {

                    try {
                        FileInputStream fis = new FileInputStream(path);
                        try{
                            int count = 0;
                            byte[] moveFirmware = new byte[1024];
                            while((count = fis.read(moveFirmware)) != -1){
                                output.write(moveFirmware, 0, count);
                            }                        
                        }
                        finally{
                            fis.close();
                        }
                        
                    } catch( FileNotFoundException ex ){
                        logger.error(ex);
                    } catch( IOException ex ){
                        logger.error(ex);
                    }

                }
            }.setPath(tarPath);


            // This wrapper streams through the first output and then deletes the whole working
            // directory, the tar's parent, in a finally block. Cleanup therefore runs after the
            // client has been sent the bytes, or after the copy fails.
            final StreamingOutput tarOutput = output;
            final File tarDir = (tarPath != null) ? new File(tarPath).getParentFile() : null;
            output = new StreamingOutput() {
                public void write(OutputStream out) 
                        throws IOException, WebApplicationException {
                    try {
                        tarOutput.write(out);
                    } finally {
                        if(tarDir != null) recursiveDelete(tarDir);
                    }
                }
            };

            String fileName;
            
            // The name parameter only sets the attachment file name in the Content-Disposition
            // header, defaulting to firmware.tar. It never affects which files are included.
            if( (name != null ) && !name.isEmpty() ){
                fileName = name;
            }
            else {
                fileName = "firmware.tar";
            }
            
            return Response.ok(output).
                header("content-disposition","attachment; filename=" + fileName).
                build();
        }        
        
        return Response.status(Response.Status.BAD_REQUEST).build();
        
    }

    List<String> parseTar( InputStream in, File workingDir ) throws IOException {

        // Extracts every entry of the uploaded tar under workingDir. It returns, as named in the
        // archive, the entries whose names contain "manifest" in any letter case. The caller's
        // stream is consumed here, so callers that read it again afterwards only get what the tar
        // reader left unread.
        TarInputStream tis = new TarInputStream(new BufferedInputStream(in));
        TarEntry entry = null;
        
        Map<String, String> properties = new HashMap<>();
        
        List<String> manifests = new ArrayList<>();

        while((entry = tis.getNextEntry()) != null) {

            // Names are split on the platform separator. For a directory entry such as "a/b/",
            // only the last component is created, with mkdir, directly under workingDir, giving
            // workingDir/b.
            String[] dirs = entry.getName().split(File.separator);

            if(entry.isDirectory()){
                if(logger.isDebugEnabled()) logger.debug("Directory at level: "+(dirs.length - 1));
                File dirStructure = new File(workingDir + File.separator + dirs[dirs.length - 1]);
                dirStructure.mkdir();
                continue;
            }
            
            File entryFile = new File(workingDir + File.separator + entry.getName());
            // File entries are resolved against workingDir and must stay inside it after
            // canonicalization. An entry named "../x" resolves above workingDir and is skipped
            // with a warning instead of being written.
            if(!isWithin(workingDir, entryFile)){
                logger.warn("Skipping tar entry outside the working directory: " + entry.getName());
                continue;
            }
            
            // Save manifest and any other entry.
            if(entry.getName().toLowerCase().contains("manifest")){
                manifests.add(entry.getName());
            }
            
            int count;
            byte data[] = new byte[2048];
            
            // write the files in tar       
            FileOutputStream fos = new FileOutputStream(entryFile);
            BufferedOutputStream dest = new BufferedOutputStream(fos);
            
            // jtar's read returns -1 at the end of the current entry, so this loop copies exactly
            // one entry's bytes before getNextEntry moves on.
            while((count = tis.read(data)) != -1) {
                dest.write(data, 0, count);
            }
            
            dest.flush();
            dest.close();

        }
        
        return manifests;
        
    }

    /**
     * Canonical paths resolve "." and ".." and follow symbolic links, so the test applies to the
     * real location. Appending the separator keeps "/tmp/abc" from matching "/tmp/abcd/x". A
     * target equal to base itself also fails.
     */
    private static boolean isWithin( File base, File target ) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }
    
    /**
     * Compares the first five captured bytes against fixed constant values and reports a match
     * only when all five agree. The array must hold at least five bytes. upload always passes the
     * 16-byte buffer, whose unread tail stays 0.
     */
    private boolean signatureMatch( byte[] signature ){

        boolean match = false;
        
        if(    ((signature[0]) == 0x7F) &&
            
               ((signature[1]) == 0x45) &&
            
               ((signature[2]) == 0x41) &&
            
               ((signature[3]) == 0x42) &&
            
               ((signature[4]) == 0x49) ){
        
            match = true;
            
        }
        
        return match;
        
    }
    
    public void recursiveDelete( File start ){
        // Uses a maximum depth of 32 levels below the starting directory.
        recursiveDelete(start, 0, 32);
    }

    public void recursiveDelete( File start, int maxDepth ){
        recursiveDelete(start, 0, maxDepth);
    }
    
    /**
     * Deletes plain files, descends into subdirectories while curDepth+1 <= maxDepth, then deletes
     * the directory itself. A plain file as start is simply deleted. The return value is
     * curDepth-1 and the caller stores it back. Starting at 0, a child is entered with 1, returns
     * 0, and its siblings again see depth 0. Directories past the limit are logged and left
     * behind. File.delete then returns false for their non-empty parents, without throwing.
     */
    public int recursiveDelete( File start, int curDepth, int maxDepth ){
        
        String[] files;
        
        if(start.isDirectory()){
            if( (files = start.list()) != null){

                for(String nodeName : files){
                    File f = new File(start.getAbsoluteFile()+File.separator+nodeName);

                    if(f.isDirectory()){
                        
                        if( curDepth+1 <= maxDepth ){    
                            curDepth = recursiveDelete(f, ++curDepth, maxDepth);
                            f.delete();
                        } else {
                            logger.warn("Recusing to deep into directories.");
                        }
                        
                    }
                    else {
                        f.delete();
                    }
                }
                
            }
        }
        
        start.delete();
        
        return --curDepth;
        
    }
    
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/firmware/upload")
    @Consumes({ "multipart/form-data", "application/x-www-form-urlencoded" })
    /**
     * Upload a Tar file containing one or more firmware upgrade binaries and MANIFEST
     * files. Each MANIFEST should contain the mandatory fields:
     * <ul><li>Filename.</li><li>FirmwareType.</li><li>MD5.</li><li>Version.</li></ul> 
     * @param MANIFEST according to documentation.
     * @pathparam Not required.
     * @returns Result code of the upload.
     */
    public ServiceResult<Firmware, ServiceErrorList> upload(
        @FormDataParam("file") InputStream uploadStream,
        @FormDataParam("file") FormDataContentDisposition fileData
        ) {
        
        ServiceResult<Firmware, ServiceErrorList> result = new ServiceResult<>();
        
        File temp = null;
        File workDir =  null;
        
        try {
            
            // The random UUID names this upload's private working directory, so concurrent uploads
            // extract into separate folders.
            String directoryName = UUID.randomUUID().toString();

            // The base path is worked out here only for the debug message. The real destination is
            // computed again for each accepted firmware further down.
            if(logger.isDebugEnabled()){
            
                String ctxPath = "";

                if( (dataDir != null) && !dataDir.isEmpty() ){
                    ctxPath = dataDir;
                }
                else {
                    ctxPath = ctx.getRealPath(ctx.getContextPath());
                }

                logger.debug("Absoulte dataDir path: "+ctxPath);
            }
            
            // Target directory for the files.
            temp = File.createTempFile("firm-", "-ware");
            
            if(logger.isDebugEnabled()) logger.debug("Temp file: "+temp.getAbsolutePath()+" parent: " + temp.getParentFile());
            
            // Unlike download, the temporary file is kept. It later receives whatever the upload
            // stream still yields and is then deleted.
            StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
            workingDirectory.append(File.separator);
            workingDirectory.append(directoryName);
            
            workDir = new File(workingDirectory.toString());
            
            // Create if it does not exist.
            if(!workDir.exists()){
                workDir.mkdirs();
            }

            // The tar is extracted before any manifest is read, so manifests and binaries are
            // checked from disk. Only manifest entry names come back.
            List<String> manifests = parseTar(uploadStream, workDir);            

            List<Properties> accepted = new ArrayList<>();
            
            for(String mf : manifests){

                Properties props = new Properties();
                
                InputStreamReader isr = new FileReader(workDir + File.separator + mf);
                BufferedReader bufReader = new BufferedReader(isr);
                String line = null;

                while((line = bufReader.readLine()) != null) {
                    // The limit of 2 splits only at the first colon, so values may contain colons.
                    // "MD5: AB:CD" gives the key "MD5" and the value "AB:CD". Lines without a
                    // colon are logged and skipped, and a repeated key keeps its last value.
                    String[] prop = line.split(":", 2);
                    if(prop.length >= 2){
                        if(logger.isDebugEnabled()) logger.debug("Setting property: '"+prop[0].trim()+"' to: '" + prop[1].trim()+"'");
                        props.put(prop[0].trim(), prop[1].trim());
                    }
                    else{
                        logger.warn("Invalid property in manifest.");
                    }
                }
                
                bufReader.close();

                if(logger.isDebugEnabled()) logger.debug("Test: " + props.getProperty(FIRMWARE_FILENAME) + " " + props.getProperty(FIRMWARE_TYPE) + " " + props.getProperty(FIRMWARE_MD5) + " " + props.getProperty(FIRMWARE_VERSION));
                
                // A manifest lacking any of Filename, FirmwareType, MD5 or Version is logged and
                // rejected as a whole. Its binary is never examined.
                if( (props.getProperty(FIRMWARE_FILENAME) == null) ||
                    (props.getProperty(FIRMWARE_TYPE) == null) ||
                    (props.getProperty(FIRMWARE_MD5) == null) ||
                    (props.getProperty(FIRMWARE_VERSION) == null) ){
                    logger.error("MANIFEST did NOT contain required fields...");
                } else {
                    // The binary must sit in the same folder as its manifest. The manifest
                    // "fw1/MANIFEST" with Filename "a.bin" points to workDir/fw1/a.bin.
                    String[] dirs = mf.split(File.separator);
                    String mfPath = workDir + File.separator;
                            
                    for(int i=0; i<dirs.length - 1; ++i){
                        mfPath += dirs[i] + File.separator;
                    }
                    File checkBinary = new File(mfPath + props.getProperty(FIRMWARE_FILENAME));
                    if(checkBinary.exists()){

                        // A single pass both feeds the MD5 digest and records the first
                        // SIGNATURE_LENGTH bytes. Reading one byte at a time through
                        // DigestInputStream updates the digest with every byte read.
                        int sigCount = 0;
                        byte[] signature = new byte[SIGNATURE_LENGTH];
                        
                        try {
                            // Create MessageDigest object for MD5
                            MessageDigest md = MessageDigest.getInstance("MD5");

                            // Create FileInputStream object for source file
                            InputStream is = new FileInputStream(checkBinary);

                            /*
                             * By using DigestInputStream we do not need to create a buffer.
                             * We pass the message digest object to it and we can read from
                             * the stream as we would normally.
                             */
                            try{
                                
                                is = new DigestInputStream( is, md );
                                
                                int count;

                                // read() returns 0 to 255, or -1 at the end. The cast to byte
                                // keeps the same bit pattern for the signature comparisons.
                                while((count = is.read()) != -1) {
                                    if(sigCount+1 <= SIGNATURE_LENGTH){
                                        signature[sigCount++] = (byte)count;
                                    }
                                }
                            
                            } finally {
                                is.close();
                            }
                            
                            // Ready the digest.
                            byte[] digest = md.digest();

                            // Output the digest as a formatted hex String.
                            StringBuilder digested = new StringBuilder();

                            // The digest is formatted as 32 upper-case hex digits. The comparison
                            // below uses String.equals, so a manifest MD5 written in lower case
                            // never matches.
                            for( byte b : digest ){
                                digested.append( String.format( "%02X", b ) );
                            }

                            if(digested.toString().equals(props.getProperty(FIRMWARE_MD5))){
                                
                                // With debug logging on, the captured signature bytes are printed
                                // to standard output rather than to the logger.
                                if(logger.isDebugEnabled()){
                                    for( byte sigByte : signature ){
                                        System.out.print( String.format( "0x%02X ", sigByte ) );
                                    }
                                    System.out.println("");
                                }
                                
                                if(signatureMatch(signature)){
                                    
                                    // Only after the fixed bytes match is the type byte read. It
                                    // decides which key family the binary belongs to.
                                    byte binType = signature[FIRM_TYPE_INDEX];
                                    
                                    // The manifest type, lower-cased, must be listed for a family,
                                    // and the binary's type byte must equal that family's
                                    // constant. If the type is in key2012Versions and the byte
                                    // equals KEY_2012_TYPE, the binary is accepted. The same type
                                    // with the byte KEY_2010_TYPE is rejected.
                                    if( (key2010Versions.contains(props.getProperty(FIRMWARE_TYPE).toLowerCase()) && (binType == KEY_2010_TYPE)) ||
                                        (key2012Versions.contains(props.getProperty(FIRMWARE_TYPE).toLowerCase()) && (binType == KEY_2012_TYPE)) ||
                                        (keyBT2012Versions.contains(props.getProperty(FIRMWARE_TYPE).toLowerCase()) && (binType == KEY_BT_2012_TYPE)) ){

                                        // The manifest entry name and the absolute path of the
                                        // extracted binary are kept in the same Properties object,
                                        // so the persistence loop can find the file later.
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
                        }
                        catch( NoSuchAlgorithmException ex ){
                            logger.error("NO MD5 algorithm...cannot process file.");
                        }
                        catch( IOException ex ){
                            logger.error("IO on binary MD5 check." + ex);
                        }
                                
                    }
                    else {
                        logger.error("Binary file could not be found.");
                    }
                }
                
                String[] dirs = mf.split(File.separator);
                
            }
            
            // And persist to DB. Start the DAO and check if the firmware exist in the system.
            FirmwareDao daoFirmware = new FirmwareDao();
            daoFirmware.setSessionFactory(daoSystemDetail.getSessionFactory());
            
            for(Properties acceptedProperties : accepted){
                
                GlamAccessObjectFirmware firmware = new GlamAccessObjectFirmware();
                
                // The type string is mapped again in the order 2010, 2012, BT. A string listed in
                // more than one family takes the first. Acceptance already required membership in
                // one list, so accepted entries always map to a known type.
                if(key2010Versions.contains(acceptedProperties.getProperty(FIRMWARE_TYPE).toLowerCase())){
                    firmware.setFirmwareType(Firmware.eFirmwareType.KEY_2010);
                }
                else
                    if(key2012Versions.contains(acceptedProperties.getProperty(FIRMWARE_TYPE).toLowerCase())){
                        firmware.setFirmwareType(Firmware.eFirmwareType.KEY_2012);
                    }
                    else
                        if(keyBT2012Versions.contains(acceptedProperties.getProperty(FIRMWARE_TYPE).toLowerCase())){
                            firmware.setFirmwareType(Firmware.eFirmwareType.KEY_BT_2012);
                        } else {
                            firmware.setFirmwareType(Firmware.eFirmwareType.UNKNOWN);
                        }
                
                firmware.setFirmwareVersion(acceptedProperties.getProperty(FIRMWARE_VERSION));
                
                // And we also search for this type and version. If the version exist, we only overwrite the file (if the
                // file does NOT exist on the system).
                GlamAccessObjectFirmware glamExistingFirmware = daoFirmware.findByTypeAndVersion(firmware.getFirmwareType(), firmware.getFirmwareVersion());
                
                String contextPath = "";

                if( (dataDir != null) && !dataDir.isEmpty() ){
                    contextPath = dataDir;
                }
                else {
                    contextPath = ctx.getRealPath(ctx.getContextPath());
                }
                
                // When the same type and version are already stored and its file still exists,
                // this entry is skipped entirely. When the stored file is missing, the row's id
                // and active flag are reused and the new binary is stored for it. A version that
                // is not stored yet starts inactive.
                if(glamExistingFirmware != null){
                    
                    // Check if a file exists. If it does not we override it, however, if it does we skip this operation.
                    String checkFirmPath = contextPath + File.separator + glamExistingFirmware.getFirmwareLocation();
                    if(!(new File(checkFirmPath)).exists()){
                        if(logger.isDebugEnabled()) logger.debug("Firmware not at specified location.");
                        firmware.setFirmwareId(glamExistingFirmware.getFirmwareId());
                        if(!glamExistingFirmware.isFirmwareIsActive()){
                            firmware.setFirmwareIsActive(false);
                        }
                        else {
                            firmware.setFirmwareIsActive(true);
                        }
                    }
                    else{
                        if(logger.isDebugEnabled()) logger.debug("Existing firmware exist for this type.");
                        continue;
                    }
                }
                else{
                    firmware.setFirmwareIsActive(false);
                }
                
                // The highest stored version is read before this entry is saved. The comparison
                // below is therefore against what existed before this upload row.
                GlamAccessObjectFirmware highestVersion = daoFirmware.findHighestVersion(firmware.getFirmwareType());
                    
                // And now continue (and populate the DBO)
                firmware.setFirmwareName(acceptedProperties.getProperty(FIRMWARE_FILENAME));

                String strDate = acceptedProperties.getProperty(FIRMWARE_RELEASED);
                // ReleaseDate must follow this pattern with a fractional-second field. A missing
                // value is parsed as an empty string, which throws ParseException, so the current
                // time is used instead.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                try {
                    firmware.setFirmwareRelease(sdf.parse(strDate == null ? "" : strDate));
                    if(logger.isDebugEnabled()) logger.debug("Setting firmware date to: " + firmware.getFirmwareRelease());
                } catch (ParseException ex) {
                    logger.warn("Could not parse MANIFEST timestamp.");
                    firmware.setFirmwareRelease(Calendar.getInstance().getTime());
                }
                firmware.setFirmwareMD5(acceptedProperties.getProperty(FIRMWARE_MD5));
                firmware.setFirmwareAuthor(acceptedProperties.getProperty(FIRMWARE_AUTHOR));

                // Next we move the binary/firmware file to the correct directory.
                InputStream is = new FileInputStream(acceptedProperties.getProperty(FIRMWARE));
                
                // Firmware binaries are kept under a "firmware" folder of the base path, created
                // on first use.
                File dirFirmware = new File(contextPath + File.separator + "firmware");

                // Ensure the firmware directory exist.
                if(!dirFirmware.exists()){
                    if(logger.isDebugEnabled()) logger.debug("Creating firmware directories");
                    dirFirmware.mkdirs();
                }

                // Each stored binary gets a new random UUID file name, so uploads never overwrite
                // each other's files. The row records the path relative to the base, which
                // download later joins with the base again.
                String firmwareFile = UUID.randomUUID().toString();
                OutputStream out = new FileOutputStream(dirFirmware + File.separator + firmwareFile );

                copyFile(is, out);

                String firmwareLocation = "firmware" + File.separator + firmwareFile;
                
                firmware.setFirmwareLocation(firmwareLocation);

                try{
                    
                    // A strictly higher version, according to compareVersions, takes over: the
                    // previous highest is switched off and the new one switched on. An equal or
                    // lower version keeps the flag set earlier. When no version of this type
                    // exists, the upload is made active. With highest "1.9", a new "1.10" becomes
                    // active, while "1.2" stays inactive.
                    if(highestVersion != null){ // There are existing versions.
                        if(logger.isDebugEnabled()) logger.debug("Compare highest version: "+ highestVersion.getFirmwareVersion() + " to: " + firmware.getFirmwareVersion());
                        // Version in form x.y.z compared to a.b.c component by component
                        if(compareVersions(firmware.getFirmwareVersion(), highestVersion.getFirmwareVersion()) > 0){
                            if(logger.isDebugEnabled()) logger.debug("Highest version now: "+ firmware.getFirmwareVersion());
                            highestVersion.setFirmwareIsActive(false);
                            firmware.setFirmwareIsActive(true);
                            daoFirmware.update(highestVersion);
                        }
                    } else {
                        firmware.setFirmwareIsActive(true);
                    }
                    
                    // Whether this inserts or updates depends on the id set from an existing row.
                    // A failure is only logged, after the binary has already been copied into
                    // place.
                    daoFirmware.addOrUpdate(firmware);
                } catch(HibernateException ex){
                    logger.error("Could not add firmware to system. " + ex);
                }

            }
            
            // Copies whatever the upload stream still yields into the temporary file, which is
            // then deleted.
            OutputStream out = null;

            int read = 0;
            byte[] bytes = new byte[1024];

            out = new FileOutputStream(temp);
            while ((read = uploadStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();
            out.close();
            
            // If we have no errors...
            if(temp != null){
                if(logger.isDebugEnabled()) logger.debug("Deleting temporary file...");
                // And delete if we have no errors.
                temp.delete();
            }

            // The working directory and all extracted files are removed only on this success path.
            // An IOException returns internal_error before reaching this point.
            if(workDir != null){
                if(logger.isDebugEnabled()) logger.debug("Deleting temporary directory structure...");
                recursiveDelete(workDir);
            }
            
        } catch( IOException ex ){
            logger.error(ex);
            ResultUtils.internal_error(result);
            return result;
        }
        
        // The code is ok even if every manifest was rejected, because individual rejections are
        // only logged.
        ResultUtils.ok(result);
        
        return result;
        
    }

    /**
     * Pairs the Properties parsed from one image manifest with that manifest's entry name in the
     * archive. The properties map image file names to their expected MD5. The name is used to find
     * the folder holding the images.
     */
    private final class ManifestDetails {
        
        private Properties m_Prop;
        private String m_Filename;
        
        public ManifestDetails(Properties props, String fileName){
            m_Prop = props;
            m_Filename = fileName;
        }
        
        public String getFilename(){
            return m_Filename;
        }
        
        public void setFilename(String filename){
            m_Filename = filename;
        }
        
        public Properties getProp(){
            return m_Prop;
        }
        
        public void setProp(Properties props){
            m_Prop = props;
        }
        
    };
    
    /**
     * An extracted image that passed both the MD5 check and the size and type check, together with
     * its name and expected MD5. imgUpload compares it with the stored row, and updateImageFile
     * copies it into place.
     */
    private final class AcceptedImageFile {
        
        private File m_ImageFile;
        private String m_ImageName;
        private String m_ImageMD5;
        
        public AcceptedImageFile(File imageFile, String imageName, String imageMD5){
            m_ImageFile = imageFile;
            m_ImageName = imageName;
            m_ImageMD5 = imageMD5;
        }
        
        public File getImageFile(){
            return m_ImageFile;
        }

        public String getImageName(){
            return m_ImageName;
        }
        
        public String getImageMD5(){
            return m_ImageMD5;
        }
        
    };

    /**
     * Reads each manifest for lines of the form "MD5.<name>: <hex>" and keeps only the names
     * listed in keyImages. "MD5.logo.bmp: AB12" stores logo.bmp=AB12. Other keys, including the
     * "Version." lines written by downloadImage, are logged and ignored, so a downloaded archive
     * can be uploaded again. Unreadable manifests are logged and skipped.
     */
    private ArrayList<ManifestDetails> parseImageManifest(List<String> manifests, File workDir){
        
        ArrayList<ManifestDetails> accepted = new ArrayList<>();
        
        for(String mf : manifests){

            Properties props = new Properties();
            ManifestDetails mfDetails = new ManifestDetails(props, mf);

            BufferedReader bufReader = null;
            
            try{

                InputStreamReader isr = new FileReader(workDir + File.separator + mf);
                bufReader = new BufferedReader(isr);
                String line = null;

                while((line = bufReader.readLine()) != null) {
                    // Without a limit the line splits at every colon. Only the text between the
                    // first and second colon becomes the MD5 value.
                    String[] prop = line.split(":");
                    if(prop.length >= 2){
                        String mdName = prop[0].trim();
                        if(mdName.startsWith("MD5.")){
                            String fileName = mdName.replace("MD5.", "");
                            if(logger.isDebugEnabled()) logger.debug("MANIFEST contains MD5 for: " + fileName);
                            if(keyImages.contains(fileName)){
                                if(logger.isDebugEnabled()) logger.debug("Valid icon bitmap MD5.");
                                props.put(fileName, prop[1].trim());
                            }
                            else{
                                logger.warn("MD5 for unknown file.");
                            }
                        }
                        else{
                            logger.warn("Unkown property in MANIFEST.");
                        }
                    }
                    else{
                        logger.warn("Invalid property found in MANIFEST.");
                    }
                } // While reading file.

            }
            catch( FileNotFoundException ex){
                logger.warn("Could not find specified MANIFEST: " + mf + " skipping it.");
            }
            catch( IOException ex ){
                logger.warn("Could not read MANIFEST: " + mf + " skipping it.");
            }
            finally{
                
                if(bufReader != null){
                    try{
                        bufReader.close();
                    } catch( IOException ex ){
                        logger.error("Could not close IOStream properly.");
                    }
                }
                
            }
            
            // props was handed to mfDetails before being filled, so mfDetails already holds the
            // parsed entries. Manifests that yielded no listed image are left out.
            if(!props.isEmpty()){
                accepted.add(mfDetails);
            }            
                        
        }       
        
        return accepted;
        
    } 
    
    /**
     * Copies an accepted image to <base>/image/<imageName>, deleting any earlier file of that name
     * first. It returns the location "/image/<imageName>" with a leading separator, or null when
     * the copy failed. Because names come from keyImages, each listed image has exactly one stored
     * file that later uploads replace.
     */
    private String updateImageFile(AcceptedImageFile acceptImgFile){
        
        String fileLocation = null;
        
        // We can copy it and add to the list.
        String contextPath = "";

        if( (dataDir != null) && !dataDir.isEmpty() ){
            contextPath = dataDir;
        }
        else {
            contextPath = ctx.getRealPath(ctx.getContextPath());
        }

        File dirFirmware = new File(contextPath + File.separator + "image");

        // Ensure the image directory exist.
        if(!dirFirmware.exists()){
            if(logger.isDebugEnabled()) logger.debug("Creating image directories");
            dirFirmware.mkdirs();
        }

        String absFileLocation = dirFirmware + File.separator + acceptImgFile.getImageName();
        
        File checkOld = new File(absFileLocation);
        if(checkOld.exists()){
            // The old file is removed before the copy. If the copy then fails, the null return
            // stops the caller from changing the database row.
            checkOld.delete();
        }

        try{
            InputStream is = new FileInputStream(acceptImgFile.getImageFile());
            OutputStream out = new FileOutputStream( absFileLocation );
            copyFile(is, out);
            fileLocation = File.separator + "image" + File.separator + acceptImgFile.getImageName();
        }
        catch( FileNotFoundException ex ){
            logger.warn("Could not find input file: " + acceptImgFile.getImageFile());
        }
        catch( IOException ex ){
            logger.warn("General IO error creating image file: " + absFileLocation);
        }

        return fileLocation;
        
    }
    
    @GET
    @Path("/image/")
    @Produces({ "application/json" })
    /**
     * Lists all system info images.
     * @param limit int the maximum number of items to return in the list.
     * @param offset int indicating the start position of the next list.
     * @param orderon String represents the column to order on. 
     * @param orderby String indicates the order (ASC or DESC) for the order on value.
     * @pathparam name String represents the value of image file name to search for.
     * @return Json representation of the list of system info images with the offset,
     * row count and total number of images available.
     */
    public Result<PaginationList<KeyImage> > imageAll( 
        @DefaultValue("1000") @QueryParam("limit") int limit,
        @DefaultValue("0") @QueryParam("offset") int offset,
        @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn,
        @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
        @DefaultValue("") @QueryParam("name") String firmwareName      
        ){
        
        Result<PaginationList<KeyImage> > result = new Result<PaginationList<KeyImage> >();
        PaginationList<KeyImage> imageResult = new PaginationList();

        imageResult.setQueryOffset(offset);
        imageResult.setQueryRowCount(limit);
        
        ImageDao daoImage = new ImageDao();
        daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());

        // The total is counted with a null filter, so totRowCount reports every stored image
        // regardless of the name filter. The filter applies only to the page query below.
        int cnt = daoImage.getCount(null);
        imageResult.setTotRowCount(cnt);
                
        Criterion filter = daoImage.buildFilter(firmwareName);
        
        // Get the domains based on searcn parameters.
        List<GlamAccessObjectImage> images = 
                daoImage.list(limit, offset, orderOn, orderBy, filter);

        // Domain converter object.
        ConverterImage conv = new ConverterImage();
        
        // Convert each DTO to JSON.
        if(images != null){
            for(GlamAccessObjectImage imangeObject : images){
                // Add the domain.
                KeyImage dm = conv.toAPIInstance(imangeObject);
                imageResult.getList().add(dm);
            }
        }
        
        result.setResult(imageResult);
        ResultUtils.ok(result);
        
        return result;
        
    }

    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/image/upload")
    @Consumes({ "multipart/form-data", "application/x-www-form-urlencoded" })
    /**
     * Upload a Tar file containing one or more system info image binaries and MANIFEST
     * files. Each MANIFEST should contain the MD5 of each image. 
     * @param MANIFEST according to documentation.
     * @pathparam Not required.
     * @returns Result code of the upload.
     */
    public ServiceResult<Firmware, ServiceErrorList> imgUpload(
        @FormDataParam("file") InputStream uploadStream,
        @FormDataParam("file") FormDataContentDisposition fileData
        ) {
        
        ServiceResult<Firmware, ServiceErrorList> result = new ServiceResult<>();
        
        File temp = null;
        File workDir =  null;
        
        try {
            
            // Same working-directory scheme as upload, so concurrent image uploads extract into
            // separate folders.
            String directoryName = UUID.randomUUID().toString();

            if(logger.isDebugEnabled()){
            
                String contextPath = "";

                if( (dataDir != null) && !dataDir.isEmpty() ){
                    contextPath = dataDir;
                }
                else {
                    contextPath = ctx.getRealPath(ctx.getContextPath());
                }
                
                logger.debug("Context path: "+contextPath);
            }
            
            // Target directory for the files.
            temp = File.createTempFile("firm-", "-ware");
            
            if(logger.isDebugEnabled()) logger.debug("Temp file: "+temp.getAbsolutePath()+" parent: " + temp.getParentFile());
            
            StringBuilder workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
            workingDirectory.append(File.separator);
            workingDirectory.append(directoryName);
            
            workDir = new File(workingDirectory.toString());
            
            // Create if it does not exist.
            if(!workDir.exists()){
                workDir.mkdirs();
            }

            // Extract all files into the correct places.
            List<String> manifests = parseTar(uploadStream, workDir);            

            // Parse all manifests for information and validate
            List<ManifestDetails> accepted = parseImageManifest(manifests, workDir);
            
            // This list will store the details of available files. We can then check each file
            // against existing data and copy it as it does not match.
            List<AcceptedImageFile> imageFiles = new ArrayList<>();
            
            // For every single manifest check if the MD5 matches what is expected (note the manifest will
            // list file that are not related or leave out others).
            for(ManifestDetails mfd : accepted){
                
                // Images are looked for in the folder of their manifest, with the same
                // prefix-building as firmware upload. "set1/MANIFEST" points to workDir/set1/.
                String[] dirs = mfd.getFilename().split(File.separator);
                String mfPath = workDir + File.separator;
                        
                for(int i=0; i<dirs.length - 1; ++i){
                    mfPath += dirs[i] + File.separator;
                }
                
                if(logger.isDebugEnabled()) logger.debug("MANIFEST path is: " + mfPath);
                
                // Check all the files in the manifest (that we are interested in) 
                Enumeration propNames = mfd.getProp().propertyNames();
                // Each property name is an image file name that survived the keyImages filter. Its
                // value is the expected MD5.
                while(propNames.hasMoreElements()){
                    
                    String propFileName = (String)propNames.nextElement();
                    
                    File checkBinary = new File(mfPath + propFileName);
                    if(checkBinary.exists()){

                        if(logger.isDebugEnabled()) logger.debug("Image exists...going to check MD5.");

                        try{

                            MessageDigest md = MessageDigest.getInstance("MD5");
                            InputStream is = new FileInputStream(checkBinary);
                            try{
                                is = new DigestInputStream( is, md );
                                int count = 0;
                                // This loop only drives the DigestInputStream. The bytes
                                // themselves are not kept.
                                while((count = is.read()) != -1) {}
                            } finally {
                                is.close();
                            }

                            // Ready the digest.
                            byte[] digest = md.digest();

                            // Output the digest as a formatted hex String.
                            StringBuilder digested = new StringBuilder();
                            for( byte b : digest ){
                                digested.append( String.format( "%02X", b ) );
                            }

                            String digestMD5 = new String(digest);

                            // The upper-case hex digest must equal the manifest value exactly.
                            // Images whose checksum does not match are only logged at debug level.
                            if(digested.toString().equals(mfd.getProp().getProperty(propFileName))){
                                if(logger.isDebugEnabled()) logger.debug("MD5 matches!");

                                // Read the image (the result may be null).
                                BufferedImage img = ImageUtils.readImageFile(checkBinary);
                                // A file that ImageUtils cannot read as an image yields null and
                                // is skipped without any log entry here.
                                if(img != null){
                                    boolean validImg = false;
                                    // logo.bmp is held to 160 by 128 and every other listed name
                                    // to 25 by 25. Both must also be BufferedImage.TYPE_3BYTE_BGR.
                                    // A 24 by 24 three-byte BGR icon passes. A 160 by 128 image of
                                    // another pixel type fails and is logged.
                                    if(KEY_LOGO_NAME.equals(propFileName)){ // Checking this image.

                                        if( (img.getWidth() <= KEY_LOGO_MAX_WIDTH) &&
                                                (img.getHeight() <= KEY_LOGO_MAX_HEIGHT) &&
                                                (img.getType() == BufferedImage.TYPE_3BYTE_BGR) ){

                                            if(logger.isDebugEnabled()) logger.debug("Image size is valid.");
                                            validImg = true;

                                        } else {
                                            logger.debug("Image size/type is not correct. Size [W:H]: [" + img.getWidth() + ":" + img.getHeight() + "]");
                                            ImageUtils.printImageType(img, logger);
                                        }

                                    } else { // Must be the icon bitmap.

                                        if( (img.getWidth() <= KEY_ICON_MAX_WIDTH) &&
                                                (img.getHeight() <= KEY_ICON_MAX_HEIGHT) &&
                                                (img.getType() == BufferedImage.TYPE_3BYTE_BGR) ){

                                            if(logger.isDebugEnabled()) logger.debug("Image size is valid.");
                                            validImg = true;

                                        } else {
                                            logger.debug("Image size/type is not correct. Size [W:H]: [" + img.getWidth() + ":" + img.getHeight() + "]");
                                            ImageUtils.printImageType(img, logger);
                                        }

                                    }

                                    if(validImg){
                                        imageFiles.add(new AcceptedImageFile(checkBinary, propFileName, mfd.getProp().getProperty(propFileName)));
                                    }
                                }

                            }
                            else {
                                if(logger.isDebugEnabled()) logger.debug("MD5 does NOT match.");
                            }

                        } catch( NoSuchAlgorithmException ex){
                            logger.error("MD5 algorithm could not be found.");
                        } catch( IOException ex ){
                            logger.error("Could not confirm file.");
                        }

                    } else {
                        logger.warn("Binary file could not be found.");
                    }

                }
            }
            
            // Update images. For each of the icons (or logos) we check if the name/MD5 exists. If it
            // does not we update it. 
            ImageDao daoImage = new ImageDao();
            daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());

            // Check all the accepted image files.
            for(AcceptedImageFile acceptImgFile : imageFiles){

                // Existence is checked again before touching the database, since time has passed
                // since validation.
                if(acceptImgFile.getImageFile().exists()){
            
                    GlamAccessObjectImage glamImage = null;
                    glamImage = daoImage.findByName(acceptImgFile.getImageName());

                    // We can create a new image.
                    if(glamImage == null){

                        String fileLocation = updateImageFile(acceptImgFile);
                        
                        if(fileLocation != null){

                            // And update the database.
                            glamImage = new GlamAccessObjectImage();
                            // A newly seen image starts at version 1. The row is added only after
                            // the file has been copied successfully.
                            glamImage.setImgVersion(1);
                            glamImage.setImgMD5(acceptImgFile.getImageMD5());
                            glamImage.setImgName(acceptImgFile.getImageName());
                            glamImage.setImgLocation(fileLocation);

                            try{
                                daoImage.add(glamImage);
                            } catch(HibernateException ex){
                                logger.error("Could not add image: " + acceptImgFile.getImageName());
                            }
                        
                        }

                    }
                    else { // Image already exists.

                        // When the MD5 is unchanged, nothing is written. When it differs, the file
                        // is replaced and the version goes up by one, for example from 2 to 3.
                        // That stored version is what imageLatest compares against client
                        // versions.
                        if(acceptImgFile.getImageMD5().equals(glamImage.getImgMD5())){
                            logger.info("Image MD5 matches, no update required.");
                        } else {
                            
                            String fileLocation = updateImageFile(acceptImgFile);
                            if(fileLocation != null){
                                glamImage.setImgVersion(glamImage.getImgVersion() + 1);
                                glamImage.setImgMD5(acceptImgFile.getImageMD5());
                                glamImage.setImgLocation(fileLocation);

                                try{
                                    daoImage.update(glamImage);
                                } catch(HibernateException ex){
                                    logger.error("Could not update image: " + acceptImgFile.getImageName());
                                }
                            
                            }
                            
                        }
                        
                    }
                    
                } // Image file exists.
                
            } // All image files.
            
            // As in upload, the remaining stream bytes go into the temporary file, which is then
            // deleted along with the working directory.
            OutputStream out = null;

            int read = 0;
            byte[] bytes = new byte[1024];

            out = new FileOutputStream(temp);
            while ((read = uploadStream.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();
            out.close();
            
            // If we have no errors...
            if(temp != null){
                if(logger.isDebugEnabled()) logger.debug("Deleting temporary file.");
                // And delete if we have no errors.
                temp.delete();
            }

            if(workDir != null){
                if(logger.isDebugEnabled()) logger.debug("Deleting temporary directory structure.");
                recursiveDelete(workDir);
            }
            
        } catch( IOException ex ){
            logger.error(ex);
            ResultUtils.internal_error(result);
            return result;
        }
        
        // The code is ok even when no image was accepted. Rejections are only logged.
        ResultUtils.ok(result);
        
        return result;
        
    }

    @RolesAllowed({"GLAM_ADMIN"})
    @GET
    @Path("/image/download")
    @Consumes({ "application/json" })
    @Produces({ "application/tar" })
    /**
     * Download all system info images as a combined Tar archive.
     * @param names String that must be present; all images are included.
     * @pathparam Not required.
     * @returns The compiled tar.
     */
    public Response downloadImage( 
        @DefaultValue("") @QueryParam("names") String names,
        @DefaultValue("") @QueryParam("fileName")  String fileName
            
        ) {
        
        String tarPath = null;
        
        // names must be non-null, but its content is never read. Every stored image is always
        // considered.
        if( names != null ){
            
            ImageDao daoImage = new ImageDao();
            daoImage.setSessionFactory(daoSystemDetail.getSessionFactory());

            List<GlamAccessObjectImage> activeImages = daoImage.findAllImages();
            
            List<File> filesToTar = new ArrayList<>();
            
            // With no stored images, tarPath stays null, and the request ends as NOT_FOUND below.
            if( (activeImages != null) && !activeImages.isEmpty()){
            
                File temp = null;
                String directoryName = UUID.randomUUID().toString();

                if(logger.isDebugEnabled()){

                    String ctxPath = "";

                    if( (dataDir != null) && !dataDir.isEmpty() ){
                        ctxPath = dataDir;
                    }
                    else {
                        ctxPath = ctx.getRealPath(ctx.getContextPath());
                    }

                    logger.debug("Absoulte dataDir path: "+ctxPath);

                }

                StringBuilder workingDirectory = null;

                try {
                    
                    // The temporary file only reveals the JVM temporary directory. The archive is
                    // built in a random UUID folder under it.
                    temp = File.createTempFile("ima-", "-ges");

                    if(logger.isDebugEnabled()) logger.debug("Newly created temporary file: "+temp.getAbsolutePath()+" parent: " + temp.getParentFile());

                    workingDirectory = new StringBuilder(temp.getParentFile().getAbsolutePath());
                    workingDirectory.append(File.separator);
                    workingDirectory.append(directoryName);

                    File dir = new File(workingDirectory.toString());

                    // Create if it does not exist.
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    
                } catch( IOException ex ){
                    logger.warn("Could not create temprary folder structure. " + ex);
                    return Response.serverError().build();
                }

                // A single MANIFEST is written at the archive root. For each image whose file
                // exists, it holds a line such as "MD5.logo.bmp: <hex>" and another such as
                // "Version.logo.bmp: 3". Images whose file is missing are left out of both the
                // manifest and the archive.
                String manifest = workingDirectory + File.separator + FIRMWARE_MANIFEST_FILE;
                BufferedWriter bout = null;
                
                try {
                    
                    if(logger.isDebugEnabled()) logger.debug("MANIFEST file absolute path: " + manifest);
                    
                    Writer fWriter = new FileWriter(manifest);
                    bout = new BufferedWriter(fWriter);

                    String ctxPath = "";

                    if( (dataDir != null) && !dataDir.isEmpty() ){
                        ctxPath = dataDir;
                    }
                    else {
                        ctxPath = ctx.getRealPath(ctx.getContextPath());
                    }

                    for(GlamAccessObjectImage img : activeImages){
                    
                        String fileFullPath = ctxPath + File.separator + img.getImgLocation();
                        
                        if(logger.isDebugEnabled()) logger.debug("Check if image file exists @ " + fileFullPath);
                        
                        File checkExists = new File(fileFullPath);
                        if(checkExists.exists()){
                            bout.write(String.format("MD5.%s: %s", img.getImgName(), img.getImgMD5()));
                            bout.newLine();
                            bout.write(String.format("Version.%s: %s", img.getImgName(), img.getImgVersion()));
                            bout.newLine();
                            filesToTar.add(checkExists);
                        }
                        else{
                            logger.warn("Image file could not be found @ " + fileFullPath);
                        }

                    }
                    
                    // The manifest is appended last, so it is the final entry in the tar.
                    filesToTar.add(new File(manifest));
                    
                } catch( IOException ex ){
                    logger.error("Unable to create MANIFEST file @ " + manifest + ". " + ex);
                    return Response.serverError().build();
                }
                finally{
                    if(bout != null){
                        try {
                            bout.close();
                        } catch( IOException ex ){
                            logger.error("Could no close MANIFEST file @ " + manifest + ". " + ex);
                        }
                    }
                }

                try{
                    
                    // The tar sits inside the working directory, beside the manifest.
                    tarPath = workingDirectory + File.separator + "images.tar";

                    FileOutputStream dest = 
                            new FileOutputStream(tarPath);
                    TarOutputStream tarOut = new TarOutputStream(dest);

                    for(File tarFile : filesToTar){
                        
                        // Entries take only the bare file name, so the archive is flat. This
                        // matches what imgUpload expects, with images in the same folder as their
                        // MANIFEST.
                        String tarRelName = tarFile.getName();
                        if(logger.isDebugEnabled()) logger.debug("Tar relative name: " + tarRelName);

                        tarOut.putNextEntry(new TarEntry(tarFile, tarRelName));
                        BufferedInputStream origin = new BufferedInputStream(new FileInputStream(tarFile));
                        int count;
                        byte data[] = new byte[2048];

                        while((count = origin.read(data)) != -1) {
                            tarOut.write(data, 0, count);
                        }

                        tarOut.flush();

                        origin.close();
                    }

                    tarOut.close();
                    
                } catch( IOException ex ){
                    // A failure while writing the archive is only logged. tarPath is already set,
                    // so the response still streams whatever reached the file.
                    logger.error("Could not create TAR archive @ " + tarPath);
                }

            }
            // Reached when there were no stored images to pack, because tarPath was never
            // assigned.
            if (tarPath == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            
            // Stream to copy the file from output to the servlet stream.
            StreamingOutput output = new StreamingOutput() {
                
                // Same pattern as in download: setPath passes the archive path into the anonymous
                // stream, and write copies it in 1024-byte chunks, logging instead of throwing on
                // errors.
                public String path;
                
                public StreamingOutput setPath(String path){
                    this.path = path;
                    return this;
                }
                
                public void write(OutputStream output) 
                        throws IOException, WebApplicationException {

                    try {
                        FileInputStream fis = new FileInputStream(path);
                        try{
                            int count = 0;
                            byte[] moveFirmware = new byte[1024];
                            while((count = fis.read(moveFirmware)) != -1){
                                output.write(moveFirmware, 0, count);
                            }                        
                        }
                        finally{
                            fis.close();
                        }
                        
                    } catch( FileNotFoundException ex ){
                        logger.error(ex);
                    } catch( IOException ex ){
                        logger.error(ex);
                    }

                }
            }.setPath(tarPath);


            String attachFileName;
            
            // fileName only sets the attachment name in the Content-Disposition header, defaulting
            // to images.tar.
            if( (fileName != null ) && !fileName.isEmpty() ){
                attachFileName = fileName;
            }
            else {
                attachFileName = "images.tar";
            }
            
            return Response.ok(output).
                header("content-disposition","attachment; filename=" + attachFileName).
                build();
        }        
        
        return Response.status(Response.Status.BAD_REQUEST).build();
        
    }

}
