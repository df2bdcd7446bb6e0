/*
 * Exposes a JAX-RS resource under /api that turns client messages into access requests and
 * schedule queries. Each endpoint reads its input from the URI query string, a JSON body or query
 * parameters and checks the required fields. It then builds a fresh RequestUtils from the injected
 * configuration fields and calls addRequest, login or getUserSchedules on it. Failures arrive as
 * RequestException, whose type picks the reply text, and results are wrapped in Result and marked
 * through ResultUtils as ok, unauthorized or internal_error. The injected fields are the only
 * state shared between calls, and no endpoint writes to them.
 */
package com.elranix.glam.service;

import com.elranix.glam.utils.RequestException;
import com.elranix.glam.utils.RequestUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.ActiveSchedule;
import com.elranix.interlock.api.ISharedEnums;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.config.GlamConfig;
import com.sun.jersey.api.core.InjectParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path(value = "/api")

public class APIService {
    /**
     * Log4j logger for request tracing and add-request failures; JSON parse errors below are
     * logged through java.util.logging instead.
     */
    static private final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(APIService.class);
    /**
     * Compared against the lower-cased user-agent header to recognise the Android client.
     */
    private static final String USER_AGENT_ANDROID = "interlock-android";
    
    /**
     * Per-weekday string arrays injected by name; every RequestUtils built here receives all seven
     * positionally in Monday-to-Sunday order.
     */
    @InjectParam(value = "Monday")
    String[] Monday;
    @InjectParam(value = "Tuesday")
    String[] Tuesday;
    @InjectParam(value = "Wednesday")
    String[] Wednesday;
    @InjectParam(value = "Thursday")
    String[] Thursday;
    @InjectParam(value = "Friday")
    String[] Friday;
    @InjectParam(value = "Saturday")
    String[] Saturday;
    @InjectParam(value = "Sunday")
    String[] Sunday;
            
    @InjectParam(value = "LockRegex")
    String LockRegex; 
    
    /**
     * Handed to each RequestUtils together with the session factory, the durations and the weekday
     * arrays.
     */
    @InjectParam(value = "LockHandleRegex")
    String LockHandleRegex;         
            
    /**
     * Fallback duration for requests that give none or a non-positive one; apiRequest unboxes it
     * into an int, so it has to be injected.
     */
    @InjectParam(value = "DefaultDuration")
    Integer DefaultDuration;
    
    /**
     * Upper duration limit handed to RequestUtils and echoed in the DURATION error messages.
     */
    @InjectParam(value = "MaxDuration")
    Integer MaxDuration;    
    
    @InjectParam(value = "sessionFactory")
    SessionFactory sesionfactory;    
    
    @InjectParam(value = "glamConfig")
    GlamConfig glamConfig;

    /**
     * Hour windows passed to getUserSchedules by the two schedule endpoints and used nowhere else
     * in this class.
     */
    @InjectParam(value = "PreHours")
    Integer PreHours;    
    
    @InjectParam(value = "PostHours")
    Integer PostHours;    
    
    /**
     * get interlock method
     * 
     * @param userAgent the request's user-agent header
     * @return the request method
     */
    private ISharedEnums.eRequestMethod getMethod(String userAgent) {
        ISharedEnums.eRequestMethod method;
        method = ISharedEnums.eRequestMethod.UNKNOWN;
        // A missing header counts as the Android client, while a present but empty header passes
        // every branch and stays UNKNOWN.
        if (userAgent == null) {
            method = ISharedEnums.eRequestMethod.ANDROID;
        } else if (USER_AGENT_ANDROID.equals(userAgent.toLowerCase())) {
            method = ISharedEnums.eRequestMethod.ANDROID;
        } else if (userAgent.toLowerCase().contains("mobile")) {
            method = ISharedEnums.eRequestMethod.WEB_MOBILE;
        } else if (!userAgent.isEmpty()) {
            method = ISharedEnums.eRequestMethod.WEB_DESKTOP;
        }
        
        return method;
    }
    
    @GET
    @Produces("text/html")
    public String apiGet(@HeaderParam("user-agent") String userAgent, @Context UriInfo uriInfo) {
        // Parameters come from the URI query string, not from a body, and the plain-text outcome
        // is HTML-escaped before it is sent as text/html.
        String returnstring = ""; 
        
        returnstring = escapeHtml(handleIncomingData(uriInfo, getMethod(userAgent)));
        return returnstring;
    }     
    
    @POST
    @Produces("text/html")
    public String apiPost(@HeaderParam("user-agent") String userAgent, @Context UriInfo uriInfo) {
        String returnstring = "";        
        // Same flow as GET: any POST body is ignored and only the query string is read.
        returnstring = escapeHtml(handleIncomingData(uriInfo, getMethod(userAgent)));
        return returnstring;

    }
    
    /**
     * Replaces the five HTML-special characters with entities in one pass and keeps all other
     * characters; e.g. a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    /**
     * Logs in with Username and PhoneNumber from a JSON body: both present and login true gives ok
     * with "True", and malformed JSON gives internal_error with the exception text.
     */
    @Path("/login")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)    
    public Result<String> apiLogin(String Input) {
        JSONObject jsonObject;
        String Username = "";
        String PhoneNumber = "";
        
        try {
            jsonObject = new JSONObject(Input);            
            // Only the two known keys are read and all other keys are ignored; a key repeated in
            // the body is read like any other.
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {                
                String key = (String) keys.next();
                if (key.equals("Username")) {
                    Username = jsonObject.getString(key);
                } else if (key.equals("PhoneNumber")) {
                    PhoneNumber = jsonObject.getString(key);
                }
            }
            
            // A missing or empty field skips the login call and ends in the unauthorized "False"
            // reply below.
            if ((!PhoneNumber.equals(""))&&(!Username.equals(""))) {
                RequestUtils requestUtils = new RequestUtils(glamConfig, sesionfactory, DefaultDuration, MaxDuration, LockHandleRegex,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday);
                try {
                    if(requestUtils.login(Username, PhoneNumber)) {
                        Result<String> result = new Result<>();
                        result.setResult("True");
                        ResultUtils.ok(result);                    
                        return result;
                    }                    
                } catch (RequestException ex) {
                    Result<String> result = new Result<>();
                    result.setResult(ex.getMessage());
                    // A RequestException reply carries its message, unlike the plain "False"
                    // returned when login simply answers false.
                    ResultUtils.unauthorized(result);                    
                    return result;
                }                    
            }
        } catch (JSONException ex) {
           java.util.logging.Logger.getLogger(APIService.class.getName()).log(Level.SEVERE, null, ex);            
            Result<String> result = new Result<>();
            result.setResult("JSONException " + ex.getMessage());            
            ResultUtils.internal_error(result);
            return result;            
        }
        Result<String> result = new Result<>();
        result.setResult("False");
        ResultUtils.unauthorized(result);        
        return result;
    }      
    
    
    /**
     * Adds an access request from a JSON body. Username, PhoneNumber, Box, Ticket and Site are
     * required, while Locks, Date, Duration, CustomerName and AccessType are optional.
     */
    @Path("/request")
    @POST
    @Produces("application/json")    
    public Result<String> apiRequest(@HeaderParam("user-agent") String userAgent, String Input) {
        if(logger.isDebugEnabled()) {
            logger.debug("User-agent: " + userAgent);
        }
        
        JSONObject jsonObject;

        String User = "";
        String PhoneNumber = "";
        String Box = "";
        String Ticket = "";
        String Site = "";
        List<String> Locks = new ArrayList<>();
        String Date = "";
        String ReturnString = "";
        
        // Starts at the default so a body without a Duration key still passes a usable value to
        // addRequest.
        int Duration = DefaultDuration;

        String customerName = null;
        String accessType = null;

        try {
            jsonObject = new JSONObject(Input);            
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {                
                String key = (String) keys.next();
                if (key.equals("Username")) {
                    User = jsonObject.getString(key);
                } else if (key.equals("PhoneNumber")) {
                    PhoneNumber = jsonObject.getString(key);
                } else if (key.equals("Box")) {
                    Box = jsonObject.getString(key);
                } else if (key.equals("Ticket")) {
                    Ticket = jsonObject.getString(key);
                } else if (key.equals("Site")) {
                    Site = jsonObject.getString(key);
                } else if (key.equals("Locks")) {
                    JSONArray arrlocks = jsonObject.getJSONArray(key);
                    for (int i = 0; i < arrlocks.length(); i++) {
                        // Each array element is read as a string and appended in array order.
                        Locks.add(arrlocks.getString(i));
                    }
                } else if (key.equals("Date")) {
                   Date = jsonObject.getString(key);
                } else if (key.equals("Duration")) {
                  // getInt throws JSONException for a value that is not a number, which ends in
                  // internal_error; zero or a negative value such as -5 is replaced with
                  // DefaultDuration, and a value over the limit comes back from addRequest as a
                  // DURATION error.
                  Duration = jsonObject.getInt(key);
                  if(Duration <= 0) {
                      Duration = DefaultDuration;
                  }                  
                } else if (key.equals("CustomerName")) {
                    customerName = jsonObject.getString(key);
                } else if (key.equals("AccessType")) {
                    accessType = jsonObject.getString(key);
                }
                if (jsonObject.get(key) instanceof JSONObject) {
                    logger.debug("HAHAHAH");
                }
            }
            RequestUtils requestUtils = new RequestUtils(glamConfig, sesionfactory, DefaultDuration, MaxDuration, LockHandleRegex,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday);
            
            //Data Validation
            if(User.equals("") || PhoneNumber.equals("") || Ticket.equals("") || Box.equals("") || Site.equals("")) {
                logger.error("POST API Message received. Data not received.\n" + "User:" + User + "\nPhone:" + PhoneNumber + "\nTicket:" + Ticket + "\nBox:" + Box + "\nSite:" + Site);
                
                // Every missing-field case returns this one message, whichever of the five fields
                // was absent.
                ReturnString = "Message or PhoneNumber not received";
                Result<String> result = new Result<>();
                result.setResult(ReturnString);
                ResultUtils.unauthorized(result);                    

                return result;      
            }
            
            //Add request to database
            try {
                // Unlike the query-string path, this always passes a Duration, even when a Date is
                // given; the request method is derived from the user agent.
                requestUtils.addRequest(PhoneNumber, User, Box, Ticket, Site, Locks, Date, Duration, getMethod(userAgent), customerName, accessType);                
            } catch (RequestException ex) {
                // Each failure type maps to its own log line and client message; a type not listed
                // leaves the message empty, and every failure is returned as unauthorized.
                switch (ex.getType()) {
                    case USER:
                        logger.error("POST Message received. User not found.\nUser:" + User + "\nPhone:" + PhoneNumber + "\ndata:" + Input);
                        ReturnString = "User not found.\n" + User + "\n" + PhoneNumber;
                        break;
                    case BOX:
                        logger.error("POST Message received. Key not found.\nBox:" + Box + "\ndata:" + Input);
                        ReturnString = "Key not found. \n" + Box;
                        break;
                    case DATA:
                        logger.error("POST Message received. Invalid data.\ndata:" + Input);
                        ReturnString = "Invalid data. \n" + Input;
                        break;
                    case DB:
                        logger.error("POST Message received. DB Import failure.\ndata:" + Input + "\ne:" + ex.getMessage());
                        ReturnString = "DB Import failure. \n" + ex.getMessage();
                        break;
                    case LOCK:
                        logger.error("POST Message received. Lock not found." + ex.getMessage() + "\nMessage:" + "\ndata:" + Input);
                        ReturnString = ex.getMessage();
                        break;
                    case LOCKS:
                        // Lists the requested locks, each followed by a newline, so two locks give
                        // two lines in the reply.
                        String locks = "";
                        for (String Lock : Locks) {
                            locks = locks + Lock + "\n";
                        }
                        logger.error("POST Message received. No locks found.\ndata:" + Input);
                        ReturnString = "No locks found. \n" + locks;
                        break;
                    case DATE:
                        logger.error("POST Message received. Date Error.\nDate:" + Date + "\ndata:" + Input);
                        ReturnString = "Date Error. \n" + Date;
                        break;
                    case SITE:
                        logger.error("POST Message received. SITE not found.\nSite:" + Site + "\ndata:" + Input);
                        ReturnString = "Site not found. \n" + Site;
                        break;
                    case SERVER:
                        logger.error("Server Error.\n" + ex.getMessage());
                        ReturnString = ex.getMessage();
                        break;
                    case DURATION:
                        logger.error("POST Message received. nDuration Error.\nDuration" + Duration + " Max:" + MaxDuration + "\ndata:" + Input);
                        ReturnString = ex.getMessage();
                        break;
                    default:
                        break;
                }

                Result<String> result = new Result<>();
                result.setResult(ReturnString);
                ResultUtils.unauthorized(result);                    
                return result;            
                            
            }
            
        } catch (JSONException ex) {
            // Covers unparsable bodies and values of the wrong JSON type, such as a Locks value
            // that is not an array; the exception text goes back with internal_error.
            java.util.logging.Logger.getLogger(APIService.class.getName()).log(Level.SEVERE, null, ex);
            
            Result<String> result = new Result<>();
            result.setResult("JSONException " + ex.getMessage());            
            ResultUtils.internal_error(result);
            
            return result;
        }

        // Reached only when addRequest returned without throwing.
        Result<String> result = new Result<>();
        result.setResult("True");
        ResultUtils.ok(result);                    
        
        return result;           
    }       
   
    /**
     * Returns the active schedules for the Username and PhoneNumber given in a JSON body.
     */
    @Path("/active/schedules/")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)    
    public Result<List<ActiveSchedule>> postGetActiveSchedules(String Input) {
        // The result starts with an empty list, so every reply that is not ok still carries a list
        // rather than null.
        Result<List<ActiveSchedule>> result = new Result<>();
        List<ActiveSchedule> schedules = new ArrayList<>();
        result.setResult(schedules);
        
        JSONObject jsonObject;
        String Username = "";
        String PhoneNumber = "";
        
        try {
            jsonObject = new JSONObject(Input);            
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {                
                String key = (String) keys.next();
                if (key.equals("Username")) {
                    Username = jsonObject.getString(key);
                } else if (key.equals("PhoneNumber")) {
                    PhoneNumber = jsonObject.getString(key);
                }
            }
            
            if ((!PhoneNumber.equals(""))&&(!Username.equals(""))) {
                RequestUtils requestUtils = new RequestUtils(glamConfig, sesionfactory, DefaultDuration, MaxDuration, LockHandleRegex,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday);

                try {
                    
                    List<ActiveSchedule> glamSchedules 
                            = requestUtils.getUserSchedules(Username, PhoneNumber, PreHours, PostHours);                
                    result.setResult(glamSchedules);
                    ResultUtils.ok(result);                    
                    return result;
                } catch (RequestException ex) {
                    result.setResultMessage(ex.getMessage());
                    // Service code SFC_REQ_EX_USER lets a client tell a RequestException apart
                    // from the other unauthorized replies, which carry no code.
                    result.setServiceResultCode("SFC_REQ_EX_USER");
                    ResultUtils.unauthorized(result);                    
                    return result;
                }
            } else {
                // Missing credentials are marked unauthorized here and again below, returning the
                // empty list.
                ResultUtils.unauthorized(result);
            }
        } catch (JSONException ex) {
            java.util.logging.Logger.getLogger(APIService.class.getName()).log(Level.SEVERE, null, ex);            
            ResultUtils.internal_error(result);
            return result;
        }
        
        ResultUtils.unauthorized(result);        
        return result;
    }   
    
    /**
     * GET form of the schedule lookup with both values taken from query parameters; DefaultValue
     * turns absent parameters into empty strings, so the equals checks never see null.
     */
    @Path("/active/schedules/")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)    
    public Result<List<ActiveSchedule>> getActiveSchedules(
      @DefaultValue("") @QueryParam("Username") String Username
    ,@DefaultValue("") @QueryParam("PhoneNumber")  String PhoneNumber ) {
        
        Result<List<ActiveSchedule>> result = new Result<>();
        List<ActiveSchedule> schedules = new ArrayList<>();
        result.setResult(schedules);
        
        if ((!PhoneNumber.equals(""))&&(!Username.equals(""))) {
            RequestUtils requestUtils = new RequestUtils(glamConfig, sesionfactory, DefaultDuration, MaxDuration, LockHandleRegex,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday);
            try {                    
                List<ActiveSchedule> glamSchedules 
                        = requestUtils.getUserSchedules(Username, PhoneNumber, PreHours, PostHours);                

                result.setResult(glamSchedules);
                ResultUtils.ok(result);                    
                return result;
            } catch (RequestException ex) {
                result.setResultMessage(ex.getMessage());
                result.setServiceResultCode("SFC_REQ_EX_USER");
                ResultUtils.unauthorized(result);                    
                return result;
            } catch(Exception ex) {
                result.setResultMessage(ex.getMessage());
                result.setServiceResultCode("SFC_GENERAL_ERR");
                ResultUtils.internal_error(result);
                return result;
            }
        } else {
            ResultUtils.unauthorized(result);
        }
        
        ResultUtils.unauthorized(result);        
        return result;
    }    
    
    /**
     * Returns the server time as whole seconds since the Unix epoch; integer division truncates,
     * so 12,999 ms gives 12.
     */
    @Path("/ping")
    @GET
    @Produces(MediaType.APPLICATION_JSON)    
    public Result<Long> apiPing(@Context UriInfo uriInfo)
    {
       uriInfo.getRequestUri().getQuery();
       Result<Long> result = new Result<>();
       
       long epoch = System.currentTimeMillis()/1000;
               
       result.setResult(epoch);       
       ResultUtils.ok(result);
       
       return result;
    }    
    
    /**
     * Turns a query-string Duration into a positive value: surrounding spaces are trimmed, so " 30
     * " gives 30, while "0", "-4" or "abc" all give DefaultDuration.
     */
    private int parseDuration(String value) {
        try {
            int duration = Integer.parseInt(value.trim());
            return duration > 0 ? duration : DefaultDuration;
        } catch (NumberFormatException ex) {
            return DefaultDuration;
        }
    }
    
    /**
     * Shared work of the GET and POST /api endpoints: pulls fields from the query string,
     * validates the five required ones, calls addRequest and returns a plain-text message for
     * either outcome.
     */
    private String handleIncomingData(UriInfo uriInfo, ISharedEnums.eRequestMethod method) {
        
       String PhoneNumber = "";
       String User = "";
       String Ticket = "";
       String Box = "";
       String Site = "";
       List<String> Locks = new ArrayList<>();
       String Date = "";
       String Duration = "";
       
       String customerName = null;
       String accessType = null;
       
       RequestUtils requestUtils = new RequestUtils(glamConfig, sesionfactory, DefaultDuration, MaxDuration, LockHandleRegex,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday);
       
        // A request without a query string is handled as an empty one, so it ends at the
        // required-field check below.
        String query = uriInfo.getRequestUri().getQuery();
        if (query == null) {
            query = "";
        }

        String[] Variables = query.split("&");
        for (int i = 0; i < Variables.length; i++) {
            // Splitting on "=" turns Box=K1 into [Box, K1]; for Box=K1=x only K1 is kept, and a
            // bare Box is skipped by the length check.
            String[] Value = Variables[i].split("=");
            // parameters without a value are ignored
            if (Value.length < 2) {
                continue;
            }
            
            // Double quotes are stripped, so Ticket="T7" is stored as T7; a repeated parameter
            // overwrites the earlier value, and a repeated Locks replaces the whole list.
            Value[1] = Value[1].replace("\"","");
            if (Value[0].equals("PhoneNumber")) {
                PhoneNumber = Value[1];
            } else if (Value[0].equals("User")) {
                User = Value[1];
            } else if (Value[0].equals("Ticket")) {
                Ticket = Value[1];
            } else if (Value[0].equals("Box")) {
                Box = Value[1];
            } else if (Value[0].equals("Site")) {
                Site = Value[1];
            } else if (Value[0].equals("Locks")) {
               // Locks is a comma list with spaces allowed around the commas, e.g. "L1 , L2,L3"
               // gives [L1, L2, L3].
               Locks = new ArrayList<>(Arrays.asList(Value[1].split("\\s*,\\s*")));
            } else if (Value[0].equals("Date")) {
                Date = Value[1];
            } else if (Value[0].equals("Duration")) {
               Duration = Value[1];
            } else if (Value[0].equals("CustomerName")) { 
                customerName = Value[1];
            } else if (Value[0].equals("AccessType")) { 
                accessType = Value[1];
            }
        }
        
        String ReturnString = "";
        
        //Data Validation
        if(User.equals("") || PhoneNumber.equals("") || Ticket.equals("") || Box.equals("") || Site.equals("")) {
            logger.error("POST API Message received. Data not received.\n" + "User:" + User + "\nPhone:" + PhoneNumber + "\nTicket:" + Ticket + "\nBox:" + Box + "\nSite:" + Site);
            ReturnString = "Message or PhoneNumber not received";
            return ReturnString;
        }
        
        //Add request to database
        try {
            // Duration is used only when no Date is sent; with a Date the overload without a
            // duration is called, so any Duration parameter is ignored.
            if (Date.equals("")) {
                requestUtils.addRequest(PhoneNumber, User, Box, Ticket, Site, Locks, Date, parseDuration(Duration), method, customerName, accessType);
            } else {
                requestUtils.addRequest(PhoneNumber, User, Box, Ticket, Site, Locks, Date, method, customerName, accessType);
            }

            ReturnString = "Request successfully added.";
            return ReturnString;
        } catch (RequestException ex) {
            // Unlike the JSON endpoint, unlisted types reach the default branch, which logs and
            // returns the exception message; the DURATION reply shows the raw Duration text, not
            // the parsed value.
            switch (ex.getType()) {
                case DB:
                    logger.error("POST Message received. DB Import failure.\ndata:" + query + "\ne:" + ex.getMessage()); 
                    ReturnString = "DB Import failure. \n" + ex.getMessage();
                    break;                       
                case USER:
                    logger.error("POST Message received. User not found.\nUser:" + User + "\nPhone:" + PhoneNumber + "\ndata:" + query);   
                    ReturnString = "User not found.\n" + User + "\n" + PhoneNumber;
                    break;
                case BOX:
                    logger.error("POST Message received. Key not found.\nBox:" + Box + "\ndata:" + query);
                    ReturnString = "Key not found. \n" + Box;
                    break;
                case DATA:
                    logger.error("POST Message received. Invalid data.\ndata:" + query);
                    ReturnString = "Invalid data. \n" + query;
                    break;
                case LOCK:
                    logger.error("POST Message received. Lock not found." + ex.getMessage() + "\nMessage:" + "\ndata:" + query);
                    ReturnString = ex.getMessage();
                    break;
                case LOCKS:
                    String locks = ""; 
                    for (String Lock : Locks) {
                        locks = locks + Lock + "\n";
                    }
                    logger.error("POST Message received. No locks found.\ndata:" + query);
                    ReturnString = "No locks found. \n" + locks;
                    break;
                case DATE:
                    logger.error("POST Message received. Date Error.\nDate:" + Date + "\ndata:" + query);
                    ReturnString = "Date Error. \n" + Date;
                    break;
                case DURATION:
                    logger.error("POST Message received. nDuration Error.\nDuration" + Duration + " Max:" + MaxDuration + "\ndata:" + query);
                    ReturnString = "Duration Error. \nDuration:" + Duration + " Max:" + MaxDuration;
                    break;
                default:
                    logger.error("POST Message received. Request failed.\ndata:" + query + "\ne:" + ex.getMessage());
                    ReturnString = ex.getMessage();
                    break;
            }
        }
        // Reached only after a RequestException; the calling endpoint HTML-escapes this text.
        return ReturnString;
    }
}
