package com.elranix.sog.client.service;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for the event logs of static locks (/elstaticlock), newest first.
 */
public class StaticLockLogService extends BaseService {

    public StaticLockLogService(GlamSession session) {
        super(session);
    }

    /**
     * Lists log entries (GET /elstaticlock/). Each filter is left out of the query when null or
     * empty, the start time when 0 or less.
     *
     * @param accessPointId id of the lock
     * @param usrId id of the key holder
     * @param start earliest log time, epoch seconds
     * @param end latest log time, epoch seconds
     * @param eventId notification id(s) of the events
     * @return the entries, or null when the server does not answer with success
     */
    public List<EventLogStaticLock> getLogEntries(int limit, int offset, String accessPointId, String usrId,
            int start, Integer end, String eventId) throws IOException {

        List<EventLogStaticLock> entries = null;

        // Same URL choice as KeyService: the factory URL when set and non-empty, otherwise the
        // session's.
        String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty())
                    ? GlamSessionFactory.getUrl() : m_Session.getUrl();

        // limit and offset are always sent; only the filters below are optional.
        WebResource webResource = m_Session.getClient()
                .resource(url)
                .path("/elstaticlock")
                .path("/")
                .queryParam("limit", Integer.toString(limit))
                .queryParam("offset", Integer.toString(offset));

        if (accessPointId != null && !accessPointId.isEmpty())
            webResource = webResource.queryParam("accessPointId", accessPointId);
        if (usrId != null && !usrId.isEmpty())
            webResource = webResource.queryParam("usrId", usrId);
        // start is a primitive int, so 0 or less stands for no lower bound.
        if (start > 0)
            webResource = webResource.queryParam("start", Integer.toString(start));
        // end is left out only when null; an end of 0 is still sent as end=0 and bounds the
        // results.
        if (end != null)
            webResource = webResource.queryParam("end", end.toString());
        // All event ids travel in one query value, so the caller joins them in a form the server
        // accepts.
        if (eventId != null && !eventId.isEmpty())
            webResource = webResource.queryParam("eventId", eventId);

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<PaginationList<EventLogStaticLock>> result = m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<EventLogStaticLock>>>(){});

        // Null on a missing or unsuccessful result, which keeps it distinct from an empty page.
        if (result != null && success(result)) {
            entries = result.getResult().getList();
        }

        return entries;
    }
}
