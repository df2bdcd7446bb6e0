/*
 * Turns a keyholder's access request into stored request rows, reads back that keyholder's
 * schedules, and offers static query helpers over the SMS tables. addRequest looks the user up,
 * takes the first key found for the box, picks the site's locks, works out a start and end time,
 * then writes one request row and one access-point row per lock. The request moves from BUSY to
 * UNHANDLED only after all its access points exist. getUserSchedules fetches schedules over REST
 * through findActiveSchedules and marks each one with lock-log and expiry flags. The second
 * addRequest overload hands free-text times to GetDate, which relies on the weekday alias arrays
 * and duration limits set in the constructor.
 */
package com.elranix.glam.utils;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Schedule;
import com.elranix.interlock.ActiveSchedule;
import com.elranix.interlock.api.ISharedEnums;
import com.elranix.interlock.dao.DaoBase;
import com.elranix.interlock.dao.RequestAPDao;
import com.elranix.interlock.dao.RequestDao;
import com.elranix.interlock.dao.SmsIncomingDao;
import com.elranix.interlock.dao.SmsOutgoingDao;
import com.elranix.interlock.dao.SmsStatusDao;
import com.elranix.interlock.dbo.InterlockRequest;
import com.elranix.interlock.dbo.InterlockRequestAccessPoint;
import com.elranix.interlock.dbo.InterlockSmsIncoming;
import com.elranix.interlock.dbo.InterlockSmsOutgoing;
import com.elranix.interlock.dbo.InterlockSmsStatus;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

/**
 * Fields are set only in the constructor; each method builds its own DAOs and, where it needs one,
 * its own GlamSession.
 */
@Component
public class RequestUtils {

    private static final Logger logger = Logger.getLogger(GlamSessionUtils.class);

    /**
     * Aliases for each weekday; GetDate uppercases both sides and checks whether the day token
     * contains an alias, so alias TU would match the token TUESDAY.
     */
    String[] Monday;
    String[] Tuesday;
    String[] Wednesday;
    String[] Thursday;
    String[] Friday;
    String[] Saturday;
    String[] Sunday;
    /**
     * Regex searched with find, not a full match, in each lock description; a lock that matches
     * must be asked for by name, and a lock that does not match is a site-lock candidate.
     */
    String LockHandleRegex;
    /**
     * Hours added to a start time when the caller gives no duration; the constructor overwrites
     * this initial value.
     */
    int DefaultDuration = 1;
    /**
     * Upper bound in hours for a requested duration; larger values are clamped, not rejected, and
     * the constructor overwrites the initial 24.
     */
    int MaxDuration = 24;

    /**
     * Hibernate factory handed to every DAO and to the keyholder lookup.
     */
    SessionFactory sesionfactory;
    GlamConfig glamConfig;

    private static final int EIGHT_HOURS = 8 * 60 * 60;

    /**
     * Stores the configuration as given; the day arrays must be non-null because GetDate reads
     * their lengths.
     */
    public RequestUtils(GlamConfig glamConfig, SessionFactory sesionfactory, int DefaultDuration, int MaxDuration, String LockHandleRegex, String[] Monday, String[] Tuesday, String[] Wednesday, String[] Thursday, String[] Friday, String[] Saturday, String[] Sunday) {
        this.glamConfig = glamConfig;
        this.sesionfactory = sesionfactory;
        this.DefaultDuration = DefaultDuration;
        this.LockHandleRegex = LockHandleRegex;
        this.Monday = Monday;
        this.Tuesday = Tuesday;
        this.Wednesday = Wednesday;
        this.Thursday = Thursday;
        this.Friday = Friday;
        this.Saturday = Saturday;
        this.Sunday = Sunday;
        this.MaxDuration = MaxDuration;
    }

    /**
     * Returns true when a keyholder matches the name and phone number, otherwise throws a USER
     * RequestException, so it never returns false; the session is closed in the finally block
     * either way.
     */
    public boolean login(String User, String PhoneNumber) throws RequestException {
        GlamSession glamsession = new GlamSession();
        glamsession.initialize(glamConfig);
        try {
        InterlockUser user = GlamSessionUtils.findKeyholderByUsername(User, PhoneNumber, sesionfactory, glamsession);
        if (user == null) {
            throw new RequestException(RequestException.Type.USER, "User not found");

        }
        return true;
        } finally {
            glamsession.close();
        }
    }

    /**
     * Creates a request that starts at an explicit yyyy-MM-dd HH:mm time, or now when Date is
     * empty, and lasts Duration hours, clamped to MaxDuration. Checks run in a fixed order
     * (fields, user, box key, site locks, requested locks, date), and the first failure throws a
     * RequestException of the matching type before anything is written.
     */
    public boolean addRequest(String PhoneNumber, String User, String Box, String Ticket, String Site, List<String> Locks, String Date, int Duration, ISharedEnums.eRequestMethod method, String customerName, String accessType) throws RequestException {
        GlamSession glamsession = new GlamSession();
        glamsession.initialize(glamConfig);
        try {
        // Empty strings are rejected here; these four arguments and Date must not be null, since
        // equals is called on them.
        if (User.equals("") || Box.equals("") || Ticket.equals("") || Site.equals("") ) {
            throw new RequestException(RequestException.Type.DATA, "Invalid data");
        }
        InterlockUser user = GlamSessionUtils.findKeyholderByUsername(User, PhoneNumber, sesionfactory, glamsession);
        if (user == null) {
            throw new RequestException(RequestException.Type.USER, "User not found");

        }
        // Only the first key found for the box is stored on the request.
        List<Key> keys = GlamSessionUtils.findKeyByBox(Box, glamsession);
        if (keys == null || keys.size() <= 0) {
            throw new RequestException(RequestException.Type.BOX, "Key not found");
        }
        //Prepare the locks to be used
       List<Lock> validLocks = new ArrayList<>();
        Pattern HandlePattern = Pattern.compile(LockHandleRegex);
        // Candidate locks are those the lookup returns for the site text with a trailing asterisk;
        // a null or empty result means an unknown site.
        List<Lock> locks = GlamSessionUtils.findLockByDesc(Site + "*", glamsession);
        if (locks == null || locks.size() <= 0) {
            throw new RequestException(RequestException.Type.SITE, "Site not found: " + Site);
        }
//Find all site locks and following locks
        boolean SiteFound = false;
        // A lock whose description matches LockHandleRegex is kept if it contains one of the names
        // still left in Locks; the first lock that does not match is kept as the site lock, and
        // later non-matching locks are ignored. Example: descriptions 'S gate' (no match) and 'S
        // H1' (assume it matches) with Locks [H1, H2] keep both locks and leave [H2].
        for (Lock lock : locks) {
            if (HandlePattern.matcher(lock.getLockDescription()).find()) {
                for (int i = 0; i < Locks.size(); i++) {
                    if (lock.getLockDescription().contains(Locks.get(i))) {
                        validLocks.add(lock);
                        // Removing the name stops it from matching a second lock and shrinks the
                        // caller's own list, so what remains afterwards is exactly the names no
                        // lock supplied; callers must pass a modifiable list.
                        Locks.remove(i);
                        break;
                    }
                }
            } else if (SiteFound == false) {
                //the first site lock
                validLocks.add(lock);
                SiteFound = true;

            }
        }
//chk if we're missing any locks
        if (Locks.size() > 0) {
            // Builds a space-prefixed list of the missing names, so [H2, H3] becomes ' H2 H3'.
            String temp = "";
            for (int i = 0; i < Locks.size(); i++) {
                temp = temp + " " + Locks.get(i);
            }
            throw new RequestException(RequestException.Type.LOCK, "Lock not found: " + temp);
        }

        // Reached when every site lock matched the regex and none was requested, so neither a site
        // lock nor a named lock was kept.
        if (validLocks.size() <= 0) {
            throw new RequestException(RequestException.Type.LOCKS, "No locks found");
        }
        // Durations above the limit are clamped; smaller values, zero and negative ones included,
        // pass unchanged.
        if (Duration > MaxDuration) {
            Duration = MaxDuration;
        }
// verify the date
        Calendar[] dates = new Calendar[2];
        if (!Date.equals("")) {
            // A parse failure becomes a DATE RequestException; the end is start plus Duration
            // hours, so 08:30 with Duration 3 ends at 11:30.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date date = fmt.parse(Date);
                Calendar now = Calendar.getInstance();
                now.setTime(date);
                // Milliseconds are cleared; seconds are already zero because the format has no
                // seconds field.
                now.set(Calendar.MILLISECOND, 0);
                dates[0] = (Calendar) now.clone();
                now.add(Calendar.HOUR_OF_DAY, Duration);
                dates[1] = (Calendar) now.clone();
            } catch (ParseException ex) {
                throw new RequestException(RequestException.Type.DATE, "Date Error " + Date);
            }
        } else {
            // With no date the window starts at the current instant, seconds and milliseconds
            // included.
            Calendar now = Calendar.getInstance();
            dates[0] = (Calendar) now.clone();
            now.add(Calendar.HOUR_OF_DAY, Duration);
            dates[1] = (Calendar) now.clone();
        }
        try {

            RequestDao daoRequest = new RequestDao();
            daoRequest.setSessionFactory(sesionfactory);

            RequestAPDao daoRequestAP = new RequestAPDao();
            daoRequestAP.setSessionFactory(sesionfactory);

            InterlockRequest request = new InterlockRequest();
            // The request is saved as BUSY first, so it is not in its final state while its access
            // points are still being inserted.
            request.setRequestProcessed(ISharedEnums.eProcessState.BUSY);
            request.setRequestUserId(user.getUserId());
            request.setRequestKeyBox(Box);
            request.setRequestKeyId(keys.get(0).getKeyId());
            // Tickets over 63 characters are cut to their first 62.
            if (Ticket.length()>63){
                logger.warn("Ticket is longer than allowed...cutting down to size!");
                Ticket = Ticket.substring(0, 62);
            }
            request.setRequestTicket(Ticket);
            request.setRequestMethod(method);
            request.setRequestCustomerName(customerName);
            request.setRequestAccessType(accessType);
            request.setRequestStartDate(dates[0].getTime());
            request.setRequestEndDate(dates[1].getTime());
            // The id returned by add links every access-point row to this request.
            int id = daoRequest.add(request);
//create the request APs
            for (int i = 0; i < validLocks.size(); i++) {
                InterlockRequestAccessPoint ap = new InterlockRequestAccessPoint();
                Lock validLock = validLocks.get(i);
                ap.setApId(validLock.getLockId());
                ap.setRequestId(id);
                String desc = validLock.getLockDescription();
                // Descriptions over 64 characters are cut to their first 63.
                if (desc.length()>64){
                    desc = validLock.getLockDescription().substring(0, 63);
                }
                ap.setApDescription(desc);
                daoRequestAP.add(ap);

            }

            // Switched to UNHANDLED only after every access point was added; if any insert throws,
            // the catch below runs and the stored row keeps its BUSY state.
            request.setRequestProcessed(ISharedEnums.eProcessState.UNHANDLED);
            daoRequest.update(request);
        } catch (Exception e) {
            // Any persistence error from the DAOs is reported as a DB RequestException that
            // carries the underlying message.
            throw new RequestException(RequestException.Type.DB, "DB Import failure " + e.getMessage());
        }
        return true;
        } finally {
            glamsession.close();
        }
    }

    /**
     * Same flow as the Duration overload, but the time is a short free-text form parsed by
     * GetDate, which also applies the duration; an empty Date1 means now for DefaultDuration
     * hours. Any form GetDate cannot use, such as a same-day time before the current hour, becomes
     * a DATE RequestException.
     */
    public boolean addRequest(String PhoneNumber, String User, String Box, String Ticket, String Site, List<String> Locks, String Date1, ISharedEnums.eRequestMethod method, String customerName, String accessType) throws RequestException {
        GlamSession glamsession = new GlamSession();
        glamsession.initialize(glamConfig);
        try {
        if (User.equals("") || Box.equals("") || Ticket.equals("") || Site.equals("") ) {
            throw new RequestException(RequestException.Type.DATA, "Invalid data");
        }
        InterlockUser user = GlamSessionUtils.findKeyholderByUsername(User, PhoneNumber, sesionfactory, glamsession);
        if (user == null) {
            throw new RequestException(RequestException.Type.USER, "User not found");

        }
        List<Key> keys = GlamSessionUtils.findKeyByBox(Box, glamsession);
        if (keys == null || keys.size() <= 0) {
            throw new RequestException(RequestException.Type.BOX, "Key not found");
        }
        //Prepare the locks to be used
        List<Lock> validLocks = new ArrayList<>();
        Pattern HandlePattern = Pattern.compile(LockHandleRegex);
        List<Lock> locks = GlamSessionUtils.findLockByDesc(Site + "*", glamsession);
        if (locks == null || locks.size() <= 0) {
            throw new RequestException(RequestException.Type.SITE, "Site not found: " + Site);
        }
//Find all site locks and following locks
        boolean SiteFound = false;
        for (Lock lock : locks) {
            if (HandlePattern.matcher(lock.getLockDescription()).find()) {
                for (int i = 0; i < Locks.size(); i++) {
                    if (lock.getLockDescription().contains(Locks.get(i))) {
                        validLocks.add(lock);
                        Locks.remove(i);
                        break;
                    }
                }
            } else if (SiteFound == false) {
                //the first site lock
                validLocks.add(lock);
                SiteFound = true;

            }
        }
//chk if we're missing any locks
        if (Locks.size() > 0) {
            String temp = "";
            for (int i = 0; i < Locks.size(); i++) {
                temp = temp + " " + Locks.get(i);
            }
            throw new RequestException(RequestException.Type.LOCK, "Lock not found: " + temp);
        }

        if (validLocks.size() <= 0) {
            throw new RequestException(RequestException.Type.LOCKS, "No locks found");
        }

// verify the date
        Calendar[] dates = new Calendar[2];
        if (!Date1.equals("")) {
            // GetDate returns null for input it cannot use; a non-null result always holds both a
            // start and an end.
            dates = GetDate(Date1);
            if(dates==null ||dates.length!=2){
                throw new RequestException(RequestException.Type.DATE, "Date Error " + Date1);
            }
            
            String temp = dates[0].getTime().toString();
            System.out.println(temp);
            temp = dates[1].getTime().toString();
            System.out.println(temp);
        } else {
            Calendar now = Calendar.getInstance();
            dates[0] = (Calendar) now.clone();
            now.add(Calendar.HOUR_OF_DAY, DefaultDuration);
            dates[1] = (Calendar) now.clone();
        }
        try {

            RequestDao daoRequest = new RequestDao();
            daoRequest.setSessionFactory(sesionfactory);

            RequestAPDao daoRequestAP = new RequestAPDao();
            daoRequestAP.setSessionFactory(sesionfactory);

            InterlockRequest request = new InterlockRequest();
            request.setRequestProcessed(ISharedEnums.eProcessState.BUSY);
            request.setRequestUserId(user.getUserId());
            request.setRequestKeyBox(Box);
            request.setRequestKeyId(keys.get(0).getKeyId());
            if (Ticket.length()>63){
                logger.warn("Ticket is longer than allowed...cutting down to size!");
                Ticket = Ticket.substring(0, 62);
            }
            request.setRequestTicket(Ticket);
            request.setRequestMethod(method);
            request.setRequestCustomerName(customerName);
            request.setRequestAccessType(accessType);
            request.setRequestStartDate(dates[0].getTime());
            request.setRequestEndDate(dates[1].getTime());
            int id = daoRequest.add(request);
            System.out.println("=============ID:==========" + id);
//create the request APs
            for (int i = 0; i < validLocks.size(); i++) {
                InterlockRequestAccessPoint ap = new InterlockRequestAccessPoint();
                Lock validLock = validLocks.get(i);
                ap.setApId(validLock.getLockId());
                ap.setRequestId(id);
                String desc = validLock.getLockDescription();
                if (desc.length()>64){
                    desc = validLock.getLockDescription().substring(0, 63);
                }
               
                ap.setApDescription(desc);
                daoRequestAP.add(ap);

            }

            request.setRequestProcessed(ISharedEnums.eProcessState.UNHANDLED);
            daoRequest.update(request);
        } catch (Exception e) {
            throw new RequestException(RequestException.Type.DB, "DB Import failure " + e.getMessage());
        }
        return true;
        } finally {
            glamsession.close();
        }
    }

    
    
    public List<Schedule> findActiveSchedules(GlamSession session, int limit, int offset, String keyholderId, Integer transStart, Integer transEnd) throws IOException {
		List<Schedule> schedules = null;
	    // A non-empty URL configured on GlamSessionFactory takes precedence over the session's own
	    // URL.
	    String url = (GlamSession.GlamSessionFactory.getUrl()==null||GlamSession.GlamSessionFactory.getUrl().isEmpty())?session.getUrl():GlamSession.GlamSessionFactory.getUrl();
	    
		// Builds a GET on <base>/schedule/ with paging parameters; userId is always sent, and the
		// transaction bounds are added only when given, as seconds values.
		WebResource webresource = session.getClient().resource(url).path("/schedule").path("/")
	    	.queryParam("limit", Integer.toString(limit))
	    	.queryParam("offset", Integer.toString(offset));

		webresource = webresource.queryParam("userId", keyholderId);
		if (transStart != null) {
			webresource = webresource.queryParam("transStart", Integer.toString(transStart));
		}
		if (transEnd != null) {
	    	webresource = webresource.queryParam("transEnd", Integer.toString(transEnd));
		}

	    // readValue maps the JSON body into the Result wrapper; its IOException propagates to the
	    // caller.
	    String str = webresource.accept("application/json").get(String.class);
	    Result<PaginationList<Schedule>> rr = session.getMapper().readValue(str, new TypeReference<Result<PaginationList<Schedule>>>() {});
	    // A null result or any code other than 200 leaves the return value null rather than an
	    // empty list.
	    if ((rr != null) && (rr.getResultCode() == 200)) {
	    	schedules = rr.getResult().getList();
	    }

	    return schedules;

    }
    
    /**
     * Lists the keyholder's schedules fetched with transStart and transEnd set to a window from
     * preHours before now to postHours after it, as ActiveSchedule objects with lock-log and
     * expiry flags. An unknown user closes the session and throws a USER RequestException; an
     * IOException is logged, and the schedules built so far are returned.
     */
    public List<ActiveSchedule> getUserSchedules(String User, String PhoneNumber, int preHours, int postHours) throws RequestException{
        List<ActiveSchedule> schedules = new ArrayList();
        GlamSession glamsession = new GlamSession();
        glamsession.initialize(glamConfig);
        InterlockUser user = GlamSessionUtils.findKeyholderByUsername(User, PhoneNumber, sesionfactory, glamsession);
        if (user == null) {
        	glamsession.close();
            throw new RequestException(RequestException.Type.USER, "User not found");
        }

        // nowSecs = number of seconds since 1970
        int nowSecs = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
        
        // Window bounds are in epoch seconds, so preHours 2 and postHours 4 give now minus 7200 up
        // to now plus 14400.
        Integer start = nowSecs - (60 * 60 * preHours);
        Integer end = nowSecs + (60 * 60 * postHours);
        
        try {

            // Only the first 1000 schedules, at offset 0, are requested; further pages are not
            // fetched.
            List<Schedule> activeSchedules = findActiveSchedules(glamsession, 1000, 0, user.getUserId(), start, end);
            // A null or empty answer leaves the result list empty.
            if ((activeSchedules != null) && (!activeSchedules.isEmpty())) {

                StaticLockLogService s = new StaticLockLogService(glamsession);
                for (Schedule sched:activeSchedules){
                    ActiveSchedule activeSched = new ActiveSchedule();
                    activeSched.setTransactionId(sched.getTransId());
                    activeSched.setApId(sched.getLockId());
                    activeSched.setStart(sched.getTranStart());
                    activeSched.setEnd(sched.getTransEnd());
                    activeSched.setDescription(sched.getLockDescription());
                    activeSched.setLockState(sched.getLockState());
                    // Fetches log entries for this lock with the fixed arguments shown; lastAtLock
                    // is set when a returned entry's keyholder id equals this user's id.
                    List<EventLogStaticLock> logEntries = s.getLogEntries(1, 0, sched.getLockId(),null ,  0, null, "2");
                    if (logEntries !=null && !logEntries.isEmpty()){
                        for (EventLogStaticLock elog:logEntries){
                            if (elog.getKeyholderId()!=null && elog.getKeyholderId().equals(user.getUserId())){
                                activeSched.setLastAtLock(true);
                            }
                        }
                    }
                    
                    // A schedule whose end is earlier than the current second is flagged expired;
                    // one ending in this very second is not.
                    if (nowSecs>sched.getTransEnd()){
                        activeSched.setExpired(true);
                    }
                    
                                
                    schedules.add(activeSched);
                        
                }
            }        

        } catch (IOException ex) {
                    // A fetch failure is only logged; the method still closes the session and
                    // returns the list.
                    logger.error("Unable to retrieve schedules: " + ex);
        }
        glamsession.close();
        return schedules;
    }
    
    /**
     * Returns up to 1000 SMS status rows in ascending statusId order, with no filter.
     */
    public static  List<InterlockSmsStatus> getSmsStatus(SessionFactory sesionfactory){
        SmsStatusDao daoStatus = new SmsStatusDao();
        daoStatus.setSessionFactory(sesionfactory); 
        List<InterlockSmsStatus> statuses = null;
        statuses = daoStatus.getList(InterlockSmsStatus.class, 1000, 0, Order.asc("statusId"), null);
        return statuses;
    }
    
    /**
     * Returns incoming SMS rows, highest siId first, paged by limit and offset and filtered by
     * every non-empty argument combined with AND. All string arguments must be non-null, and an
     * empty string means no filter for that field.
     */
    public static  List<InterlockSmsIncoming> getIncomingSMS(int limit, int offset, SessionFactory sesionfactory,  String from, String message, String datestart, String dateend,String status){
        SmsIncomingDao daoSI = new SmsIncomingDao();
        daoSI.setSessionFactory(sesionfactory);
        
        List<InterlockSmsIncoming> messages = null;
        Criterion crit = null;
        Criterion fromcrit = null;
        Criterion messagecrit = null;
        Criterion startcrit = null;
        Criterion endcrit = null;
        Criterion statuscrit = null;
        
        if(!from.equals("")){
            // The value is wrapped in % on both sides for a substring LIKE; any % or _ inside it
            // also acts as a wildcard.
            fromcrit = Restrictions.like("siMessageFrom", "%" + from + "%"); 
            crit = Restrictions.conjunction().add(fromcrit);
        }
        
        if(!message.equals("")){
            messagecrit = Restrictions.like("siMessage", "%" + message + "%"); 
            // Each new filter is ANDed with whatever criterion already exists, so the conjunctions
            // nest but keep plain AND meaning.
            if(crit==null)
                crit = Restrictions.conjunction().add(messagecrit);
            else
                crit = Restrictions.conjunction().add(crit).add(messagecrit); 
        }
        
        if(!datestart.equals("")){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // datestart in yyyy-MM-dd becomes midnight at the start of that day, and rows
                // received at or after it match.
                Date date = formatter.parse(datestart);
                startcrit = Restrictions.ge("siDateReceived", date);
                if(crit==null)
                    crit = Restrictions.conjunction().add(startcrit);
                else
                    crit = Restrictions.conjunction().add(crit).add(startcrit); 
            } catch (ParseException e) {
                // An unparseable date only prints a stack trace; the filter is skipped and the
                // query runs without it.
                e.printStackTrace();
            }  
        }
        
         if(!dateend.equals("")){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(formatter.parse(dateend)); 
                // One day is added so the whole end day counts: dateend D keeps rows received up
                // to and including midnight at the start of D+1.
                c.add(Calendar.DATE, 1);  
                Date date = c.getTime();

                endcrit = Restrictions.le("siDateReceived", date);
                
                if(crit==null)
                    crit = Restrictions.conjunction().add(endcrit);
                else
                    crit = Restrictions.conjunction().add(crit).add(endcrit);
                 
                
            } catch (ParseException e) {
                e.printStackTrace();
            }  
        }
        if(!status.equals("")){
            
            // The DAO's in helper gets the current criterion, the status text and the INTEGER type
            // for statusId; the criterion it returns is the one used for the query.
            crit = daoSI.in(crit, status,"statusId", DaoBase.InType.INTEGER);
           
            
        }
        
        // A null crit, meaning no filters, is passed straight to getList.
        messages = daoSI.getList(InterlockSmsIncoming.class, limit, offset,Order.desc("siId"), crit);
        return messages;
    }
    
     /**
      * Mirror of getIncomingSMS for outgoing rows: the to text filters soMessageTo, the dates
      * filter soDateSent, and results come highest soId first.
      */
     public static  List<InterlockSmsOutgoing> getOutgoingSMS(int limit, int offset, SessionFactory sesionfactory,  String to, String message, String datestart, String dateend,String status){
        SmsOutgoingDao daoSO = new SmsOutgoingDao();
        daoSO.setSessionFactory(sesionfactory);
        
        List<InterlockSmsOutgoing> messages = null;
        Criterion crit = null;
        Criterion fromcrit = null;
        Criterion messagecrit = null;
        Criterion startcrit = null;
        Criterion endcrit = null;
        
        if(!to.equals("")){
            fromcrit = Restrictions.like("soMessageTo", "%" + to + "%"); 
            crit = Restrictions.conjunction().add(fromcrit);
        }
        
        if(!message.equals("")){
            messagecrit = Restrictions.like("soMessage", "%" + message + "%"); 
            if(crit==null)
                crit = Restrictions.conjunction().add(messagecrit);
            else
                crit = Restrictions.conjunction().add(crit).add(messagecrit); 
        }
        
        if(!datestart.equals("")){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = formatter.parse(datestart);
                startcrit = Restrictions.ge("soDateSent", date);
                if(crit==null)
                    crit = Restrictions.conjunction().add(startcrit);
                else
                    crit = Restrictions.conjunction().add(crit).add(startcrit); 
            } catch (ParseException e) {
                e.printStackTrace();
            }  
        }
        
         if(!dateend.equals("")){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(formatter.parse(dateend)); 
                c.add(Calendar.DATE, 1);  
                Date date = c.getTime();

                // As with incoming messages, dateend D covers everything sent up to midnight at
                // the start of D+1.
                endcrit = Restrictions.le("soDateSent", date);
                
                if(crit==null)
                    crit = Restrictions.conjunction().add(endcrit);
                else
                    crit = Restrictions.conjunction().add(crit).add(endcrit); 
                
            } catch (ParseException e) {
                e.printStackTrace();
            }  
        }
         if(!status.equals("")){
            
            crit = daoSO.in(crit, status,"statusId", DaoBase.InType.INTEGER);
           
            
        }
         
        messages = daoSO.getList(InterlockSmsOutgoing.class, limit, offset,Order.desc("soId"), crit);
        return messages;
    }   
    /**
     * Parses a short time expression into a start and an end Calendar, trying eight forms in
     * order: hours only; HH:mm; hour and hours; HH:mm and hours; day and hour; day and HH:mm; day,
     * hour and hours; day, HH:mm and hours. Forms without a duration use DefaultDuration,
     * durations are clamped to MaxDuration, and forms without a day refer to today. Returns null
     * when nothing matches, a number does not parse, a same-day time lies before the current hour,
     * or the day word matches no alias.
     */
    private Calendar[] GetDate(String inDate) {
        boolean dateFound = false;

        List<String[]> Week = new ArrayList<>();
        // Index 0 is Sunday, so the index plus one equals Calendar.DAY_OF_WEEK (SUNDAY = 1 through
        // SATURDAY = 7).
        Week.add(Sunday);
        Week.add(Monday);
        Week.add(Tuesday);
        Week.add(Wednesday);
        Week.add(Thursday);
        Week.add(Friday);
        Week.add(Saturday);

        Calendar[] returndates = new Calendar[2];
        Calendar now = Calendar.getInstance();
        // Seconds and milliseconds are cleared so that returned times fall on whole minutes; forms
        // that give only an hour also clear the minute.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        int day = 0;

        // The patterns are anchored and tried from top to bottom, and only the first one that
        // matches is used.
        Pattern pattern0 = Pattern.compile("^\\d+$"); // 9
        Pattern pattern1 = Pattern.compile("^\\d+[:]\\d+$"); //9:00
        Pattern pattern2 = Pattern.compile("^\\d+[ ]\\d+$"); //9 9
        Pattern pattern3 = Pattern.compile("^\\d+[:]\\d+[ ]\\d+$"); //9:00 9
        Pattern pattern4 = Pattern.compile("^[A-z]+[ ]\\d+$"); //Tu 9
        Pattern pattern5 = Pattern.compile("^[A-z]+[ ]\\d+[:]\\d+$"); //Tu 9:00
        Pattern pattern6 = Pattern.compile("^[A-z]+[ ]\\d+[ ]\\d+$"); //Tu 9 9
        Pattern pattern7 = Pattern.compile("^[A-z]+[ ]\\d+[:]\\d+[ ]\\d+$"); //Tu 9:00 9
        
        if (pattern0.matcher(inDate).find()) {
            //Chk 9 only
            try {
                System.out.println("9");
                // Example: '5' at 10:17 gives 10:17 to 15:17; a number too large for int throws
                // NumberFormatException and yields null.
                int duration = Integer.parseInt(inDate);
                if (duration > MaxDuration) {
                    duration = MaxDuration;
                }
                returndates[0] = (Calendar) now.clone();
                now.add(Calendar.HOUR_OF_DAY, duration);
                returndates[1] = (Calendar) now.clone();
                return returndates;
            } catch (NumberFormatException e) {
                return null;
            }
        }else if (pattern1.matcher(inDate).find()) {
//9:00
            System.out.println("9:00");
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                cal.setTime(sdf.parse(inDate));

                // Only the hour is compared, so at 10:40 the input 10:15 is accepted with a start
                // of 10:15 today, while 09:59 is rejected. SimpleDateFormat is lenient by default,
                // so out-of-range parts roll over before the hour and minute are read.
                if (cal.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                    return null;
                } else {
                    now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    
                    returndates[0] = (Calendar) now.clone();
                    now.add(Calendar.HOUR_OF_DAY, DefaultDuration);
                    returndates[1] = (Calendar) now.clone();
                    return returndates;
                }
            } catch (ParseException ex) {
                return null;
            }
        } else if (pattern2.matcher(inDate).find()) {
//9 9
            System.out.println("9-9");
            String[] parts = inDate.split(" ");
            try {
                // Example: '14 3' at 10:40 gives 14:00 to 17:00; an hour below the current hour
                // yields null.
                now.set(Calendar.MINUTE, 0);
                int hour = Integer.parseInt(parts[0]);
                int duration = Integer.parseInt(parts[1]);
                if (duration > MaxDuration) {
                    duration = MaxDuration;
                }
                if (hour < now.get(Calendar.HOUR_OF_DAY)) {
                    return null;
                } else {
                    // Calendar is lenient by default, so an hour above 23 rolls into the next day;
                    // 26 becomes 02:00 tomorrow.
                    now.set(Calendar.HOUR_OF_DAY, hour);
                    returndates[0] = (Calendar) now.clone();
                    now.add(Calendar.HOUR_OF_DAY, duration);
                    returndates[1] = (Calendar) now.clone();
                    return returndates;
                }
            } catch (NumberFormatException ex) {
                return null;
            }
        } else if (pattern3.matcher(inDate).find()) {
//9:00 9
            System.out.println("9:00-9");
            String[] parts = inDate.split(" ");
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                cal.setTime(sdf.parse(parts[0]));
                int duration = Integer.parseInt(parts[1]);
                if (duration > MaxDuration) {
                    duration = MaxDuration;
                }
                // As with HH:mm alone, only hours are compared; '14:30 2' at 10:40 gives 14:30 to
                // 16:30.
                if (cal.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                    return null;
                } else {
                    now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    returndates[0] = (Calendar) now.clone();
                    now.add(Calendar.HOUR_OF_DAY, duration);
                    returndates[1] = (Calendar) now.clone();
                    return returndates;
                }
            } catch (ParseException ex) {
                return null;
            }
        }else if (pattern4.matcher(inDate).find()) {
//Tu 9
            System.out.println("Tu_9");
            String[] parts = inDate.split(" ");
            try {
                now.set(Calendar.MINUTE, 0);
                day = 0;
                // Scans Sunday to Saturday and stops at the first alias contained in the
                // uppercased day token, so when a token holds aliases of two days, the first day
                // in that order wins.
                for (day = 0; day < Week.size(); day++) {
                    for (int i = 0; i < Week.get(day).length; i++) {
                        if (parts[0].toUpperCase().contains(Week.get(day)[i].toUpperCase())) {
                            dateFound = true;
                            // Turns the list index into a DAY_OF_WEEK value; both breaks skip the
                            // outer loop's own increment, so the value stays as set.
                            day = day + 1;
                            break;
                        }
                    }
                    if (dateFound) {
                        break;
                    }
                }
                if (dateFound) {

                    int weekday = now.get(Calendar.DAY_OF_WEEK);

                    int hour = Integer.parseInt(parts[1]);
                    if (weekday != day) {
// add appropriate number of days to req date
                        int days = (7 - weekday + day) % 7;
                        now.add(Calendar.DAY_OF_YEAR, days);
                    } else if (hour <= now.get(Calendar.HOUR_OF_DAY)) {
                        now.add(Calendar.DAY_OF_YEAR, 7);
                    }
                    // The hour is set after the day shift, on the minute already zeroed above.
                    now.set(Calendar.HOUR_OF_DAY, hour);

                    returndates[0] = (Calendar) now.clone();
                    now.add(Calendar.HOUR_OF_DAY, DefaultDuration);
                    returndates[1] = (Calendar) now.clone();
                    return returndates;

                } else {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }else if (pattern5.matcher(inDate).find()) {
//Tu 9:00
            System.out.println("Tu_9:00");
            String[] parts = inDate.split(" ");
            try {
                day = 0;
                for (day = 0; day < Week.size(); day++) {
                    for (int i = 0; i < Week.get(day).length; i++) {
                        if (parts[0].toUpperCase().contains(Week.get(day)[i].toUpperCase())) {
                            dateFound = true;
                            day = day + 1;
                            break;
                        }
                    }
                    if (dateFound) {
                        break;
                    }
                }
                if (dateFound) {

                    int weekday = now.get(Calendar.DAY_OF_WEEK);

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    cal.setTime(sdf.parse(parts[1]));

                    // On the same weekday, an earlier hour, or the same hour with an earlier
                    // minute, moves the start to next week; the same hour with the same or a later
                    // minute stays today.
                    if (weekday != day) {
                        // add appropriate number of days to req date
                        int days = (7 - weekday + day) % 7;
                        now.add(Calendar.DAY_OF_YEAR, days);
                    } else if (cal.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                        if (cal.get(Calendar.MINUTE) < now.get(Calendar.MINUTE)) {
                            now.add(Calendar.DAY_OF_YEAR, 7);
                        }
                    } else if (cal.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                        now.add(Calendar.DAY_OF_YEAR, 7);
                    }

                    now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));

                    returndates[0] = (Calendar) now.clone();
                    now.add(Calendar.HOUR_OF_DAY, DefaultDuration);
                    returndates[1] = (Calendar) now.clone();
                    return returndates;

                } else {
                    return null;
                }
            } catch (ParseException e) {
                return null;
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (pattern6.matcher(inDate).find()) {
//Tu 9 9
            System.out.println("Tu_9_9");
            String[] parts = inDate.split(" ");
            try {
                now.set(Calendar.MINUTE, 0);
                day = 0;
                for (day = 0; day < Week.size(); day++) {
                    for (int i = 0; i < Week.get(day).length; i++) {
                        if (parts[0].toUpperCase().contains(Week.get(day)[i].toUpperCase())) {
                            dateFound = true;
                            day = day + 1;
                            break;
                        }
                    }
                    if (dateFound) {
                        break;
                    }
                }
                if (dateFound) {

                    int weekday = now.get(Calendar.DAY_OF_WEEK);

                    // Example: 'Mo 8 4' on a Wednesday at 10:40 gives days ahead (7 - 4 + 2) % 7 =
                    // 5, so next Monday from 08:00 to 12:00.
                    int hour = Integer.parseInt(parts[1]);
                    int duration = Integer.parseInt(parts[2]);
                    if (duration > MaxDuration) {
                        duration = MaxDuration;
                    }

                    if (weekday != day) {
                        // add appropriate number of days to req date
                        int days = (7 - weekday + day) % 7;
                        now.add(Calendar.DAY_OF_YEAR, days);
                    } else if (hour <= now.get(Calendar.HOUR_OF_DAY)) {
                        now.add(Calendar.DAY_OF_YEAR, 7);
                    }
                    now.set(Calendar.HOUR_OF_DAY, hour);

                    returndates[0] = (Calendar) now.clone();
                    now.add(Calendar.HOUR_OF_DAY, duration);
                    returndates[1] = (Calendar) now.clone();
                    return returndates;

                } else {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (pattern7.matcher(inDate).find()) {
//Tu 9:00 9
            System.out.println("Tu_9:00_9");
            String[] parts = inDate.split(" ");
            try {
                day = 0;
                for (day = 0; day < Week.size(); day++) {
                    for (int i = 0; i < Week.get(day).length; i++) {
                        if (parts[0].toUpperCase().contains(Week.get(day)[i].toUpperCase())) {
                            dateFound = true;
                            day = day + 1;
                            break;
                        }
                    }
                    if (dateFound) {
                        break;
                    }
                }
                if (dateFound) {

                    int weekday = now.get(Calendar.DAY_OF_WEEK);

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    cal.setTime(sdf.parse(parts[1]));

                    // Combines the day-and-HH:mm rules with an explicit duration; with MaxDuration
                    // 24, 'Fr 07:30 30' ends 24 hours after its start.
                    int duration = Integer.parseInt(parts[2]);
                    if (duration > MaxDuration) {
                        duration = MaxDuration;
                    }

                    if (weekday != day) {
                        // add appropriate number of days to req date
                        int days = (7 - weekday + day) % 7;
                        now.add(Calendar.DAY_OF_YEAR, days);
                    } else if (cal.get(Calendar.HOUR_OF_DAY) == now.get(Calendar.HOUR_OF_DAY)) {
                        if (cal.get(Calendar.MINUTE) < now.get(Calendar.MINUTE)) {
                            now.add(Calendar.DAY_OF_YEAR, 7);
                        }
                    } else if (cal.get(Calendar.HOUR_OF_DAY) < now.get(Calendar.HOUR_OF_DAY)) {
                        now.add(Calendar.DAY_OF_YEAR, 7);
                    }

                    now.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    now.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));

                    returndates[0] = (Calendar) now.clone();
                    now.add(Calendar.HOUR_OF_DAY, duration);
                    returndates[1] = (Calendar) now.clone();
                    return returndates;

                } else {
                    return null;
                }
            } catch (ParseException e) {
                return null;
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            // Any other shape, such as doubled spaces or a day word alone, yields null.
            return null;
        }
    }
}
