/*
 * Wraps the server's lock REST resource as blocking Java calls. Each method builds a URL under
 * /lock, sends one JSON request through the session's Jersey client, and decodes the reply string
 * with the session's Jackson mapper into a Result or ServiceResult envelope. The base URL comes
 * from GlamSessionFactory, and findLockByDescription falls back to the session's own URL when that
 * is null or empty. Lookups and the boolean or int updates unwrap the envelope and fall back to
 * null, false or the caller's value when the code is not accepted. Add, replacement and location
 * calls hand the whole ServiceResult back for the caller to inspect.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class LockService extends BaseService {

    public LockService(GlamSession session) {
        super(session);
    }

    /**
     * The RF id becomes the last path segment, so lockRfId 42 gives GET <base>/lock/find/by/rf/42.
     * Any envelope code other than exactly 200, even 202, yields null rather than an exception, so
     * null covers both an absent lock and a rejected lookup.
     */
    public DLock findLockByRf(long lockRfId) throws IOException {

        DLock lock = null;

        WebResource webResource;
        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/find/by/rf/")
            .path(Long.toString(lockRfId));

        String body = webResource.accept(MediaType.APPLICATION_JSON).get(String.class);
        // The anonymous TypeReference subclass keeps the Result<DLock> type arguments that erasure
        // would otherwise drop, so Jackson can build the generic envelope from the plain string
        // body.
        Result<DLock> response = m_Session.getMapper().readValue(body, new TypeReference<Result<DLock>>(){});

        // Jackson's readValue returns null when the body is the JSON literal null, which is why
        // the envelope is null-checked before its code is read.
        if (response != null && response.getResultCode() == 200 ) {
            lock = response.getResult();    
        }

        return lock;

    }

    /**
     * Same lookup keyed by the string id and returning Lock rather than DLock; an id of A7 gives
     * <base>/lock/find/by/id/A7.
     */
    public Lock findLockById(String lockId) throws IOException {

        Lock lock = null;

        WebResource webResource;
        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/find/by/id/")
            .path(lockId);

        String body = webResource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<Lock> response = m_Session.getMapper().readValue(body, new TypeReference<Result<Lock>>(){});

        if (response != null && response.getResultCode() == 200 ) {
            lock = response.getResult();    
        }

        return lock;

    }

    /**
     * Both identifiers travel as query parameters rather than path segments. For example, rf 5 and
     * serial 7 give /lock/find/by/rf/or/serial?lockRfId=5&lockSerialNo=7.
     */
    public DLock findLockByRfOrSerial(long rf, int serial) throws IOException {
        DLock lock = null;

        WebResource webResource;
        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/find/by/rf/or/serial")
            .queryParam("lockRfId", Long.toString(rf))
            .queryParam("lockSerialNo", Integer.toString(serial));

        String body = webResource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<DLock> response = m_Session.getMapper().readValue(body, new TypeReference<Result<DLock>>(){});

        if (response != null && response.getResultCode() == 200 ) {
            lock = response.getResult();    
        }

        return lock;
    }

    /**
     * PUTs the whole lock as JSON to /lock/. It returns true only when the reply decodes with code
     * 200 or 202 and a non-null result, and the Lock and error list the server sends back are then
     * dropped.
     */
    public boolean updateLock(Lock lock) throws IOException {

        boolean exist = false;

        WebResource webResource;
        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
                .path("/lock")
                .path("/");

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,lock);
        ServiceResult<Lock,ServiceErrorList> response = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<Lock,ServiceErrorList>>(){});

        if(response != null && 
                ( 
                    response.getResultCode() == 200  
                    || response.getResultCode() == 202
                  
                ) && 
                response.getResult() != null) {
            exist = true;
        }

        return exist;

    }

    /**
     * Sends lastChange as the lastUpdated query parameter on a PUT with no entity, and returns the
     * server's counter only when the envelope has code 200 or 202 and a non-null result. Otherwise
     * the caller's own value comes back. Called with 3, a reply of code 200 and result 4 returns
     * 4, while any other code or a null result returns 3.
     */
    public int updateLockLastChange(String lockId, int lastChange) throws IOException {
       
        int lastChangeReturned = lastChange;

        WebResource webResource;

        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
                .path("/lock")
                .path("/update/lastchange/")
                .path(lockId)
                .queryParam("lastUpdated",Integer.toString(lastChange));

        boolean exist = false;

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class);
        Result<Integer> response = m_Session.getMapper().readValue(body, new TypeReference<Result<Integer>>(){});
    
        if(response != null && ( response.getResultCode() == 200 || response.getResultCode() == 202) &&
            response.getResult() != null) {
            // The null check in the condition above is what keeps this Integer unboxing from
            // throwing NullPointerException.
            lastChangeReturned = response.getResult();
        }

        return lastChangeReturned;
        
    }
 
    /**
     * Builds /lock/update/state/<lockId> and leaves the PUT and the decoding to
     * requestUpdateState.
     */
    public boolean updateLockState(String lockId, LockState lockStatus) throws IOException {  
        boolean exist = false;

        WebResource webResource;

        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/update/state/")
            .path(lockId);

        return requestUpdateState(webResource, lockStatus);
        
    }

    /**
     * Builds exactly the same URL as updateLockState and goes through the same helper, so the two
     * calls send identical requests for the same arguments.
     */
    public boolean updateLockCommissionState(String lockId, LockState lockStatus) throws IOException {  
        boolean exist = false;

        WebResource webResource;

        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/update/state/")
            .path(lockId);

        return requestUpdateState(webResource, lockStatus);
        
    }

    /**
     * Shared PUT for both state setters, which sends lockState as the JSON body and unboxes the
     * server's Boolean. It returns false unless the envelope decodes with code 200 or 202 and a
     * non-null result, so a false from the server and a rejected call look the same to callers.
     */
    private boolean requestUpdateState(WebResource webResource, LockState lockState) throws IOException{
        boolean exist = false;

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,lockState);
        Result<Boolean> response = m_Session.getMapper().readValue(body, new TypeReference<Result<Boolean>>(){});
    
        if(response != null && ( response.getResultCode() == 200 || response.getResultCode() == 202) &&
            response.getResult() != null) {
            exist = response.getResult();
        }

        return exist;
        
    }

    /**
     * POSTs the new lock to /lock/ with keySerialNo as a query parameter, for example keySerialNo
     * 9 gives /lock/?keySerialNo=9. It returns the decoded ServiceResult as it stands, possibly
     * null, leaving code and error checks to the caller.
     */
    public ServiceResult<DLock,ServiceErrorList> addLock(DLock lock, int keySerialNo) throws IOException {

        ServiceResult<DLock,ServiceErrorList> result = null;

        WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/")
            .queryParam("keySerialNo", Integer.toString(keySerialNo));

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, lock);
        result = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});

        return result;
    }

    /**
     * PUTs the event-log entry to /lock/flag/lock/replacement/<lockId> and returns the raw
     * envelope. The latch and check variants below follow the same pattern, each with its own
     * path.
     */
    public ServiceResult<DEventLogStaticLock,ServiceErrorList> possibleLockReplacement(String lockId, DEventLogStaticLock log) throws IOException {
        ServiceResult<DEventLogStaticLock,ServiceErrorList> result = null;

        WebResource webResource;

        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/flag/lock/replacement")
            .path(lockId);

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,log);
        result = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<DEventLogStaticLock,ServiceErrorList>>(){});

        return result;
    }

    public ServiceResult<DEventLogStaticLock,ServiceErrorList> possibleLatchReplacement(String lockId, DEventLogStaticLock log) throws IOException {
        ServiceResult<DEventLogStaticLock,ServiceErrorList> result = null;

        WebResource webResource;

        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/flag/latch/replacement")
            .path(lockId);

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,log);
        result = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<DEventLogStaticLock,ServiceErrorList>>(){});

        return result;
    }

    public ServiceResult<DEventLogStaticLock,ServiceErrorList> checkReplacement(String lockId, DEventLogStaticLock log) throws IOException {
        ServiceResult<DEventLogStaticLock,ServiceErrorList> result = null;

        WebResource webResource;

        webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/check/replacement")
            .path(lockId);

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,log);
        result = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<DEventLogStaticLock,ServiceErrorList>>(){});

        return result;
    }

    /**
     * Unlike the other updates, the lock id is not in the path; the whole DLock goes in the PUT
     * body. lastChange travels as lastUpdated, so 12 gives /lock/update/location/?lastUpdated=12.
     */
    public ServiceResult<DLock, ServiceErrorList> updateLocation(DLock lock, int lastChange) throws IOException {
        ServiceResult<DLock,ServiceErrorList> result = null;

        WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
            .path("/lock")
            .path("/update/location/")
            .queryParam("lastUpdated",Integer.toString(lastChange));

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class,lock);
        result = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<DLock,ServiceErrorList>>(){});

        return result;
    }

    /**
     * Fetches the first page, using the inherited DEFAULT_LIMIT and offset 0.
     */
    public List<Lock> findLockByDescription(String description) throws IOException {
        return findLockByDescription(description, DEFAULT_LIMIT, 0);
    }

    /**
     * Returns the page's list only when the inherited success check accepts the envelope, and null
     * otherwise.
     */
    public List<Lock> findLockByDescription(String description, int limit, int offset) throws IOException {

        List<Lock> locks = null;

        // Prefers the factory-wide URL and uses this session's URL when the factory has none or an
        // empty one. The other lock calls use the factory URL without this fallback.
        String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty())
                    ? GlamSessionFactory.getUrl() : m_Session.getUrl();


        Result<PaginationList<Lock>> result = null;

        WebResource webResource;
        webResource = m_Session.getClient()
                .resource(url)
                .path("/lock")
                .path("/")
                .queryParam("description", description)
                .queryParam("limit", Integer.toString(limit))
                .queryParam("offset", Integer.toString(offset));

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);
        result = m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<Lock>>>(){});

        if(result != null && success(result)) {
            locks = result.getResult().getList();
        }
        
        return locks;
    }
    
}
