/*
 * Client calls for supervisor schedule requests under /supervisor/schedule/: a batch POST of
 * schedules, a paged GET optionally narrowed by requestId, and a PUT with no entity to purge.
 * requestSchedules and purge address the session's URL. The query prefers the factory URL and
 * falls back to the session's. findSupervisorSchedule builds on the query by taking the first of
 * up to ten matches. Replies are decoded from strings with the session's mapper into Result or
 * ServiceResult envelopes.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

/**
 * RPC Client for the ScheduleRequest Resource RPC
 */
public class ScheduleRequestService extends BaseService {

    /**
     * Construct the service
     */
    public ScheduleRequestService(GlamSession session) {
        super(session);
    }

    /**
     * Request a group #schedules be added.
     *
     * @throws IOException
     */
    public ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>> requestSchedules(List<SupervisorSchedule> schedules) throws IOException {

        // The whole list goes in one POST. The reply pairs the accepted schedules with a
        // MultiServiceErrorList of per-schedule errors, and it is returned as decoded, possibly
        // null, for the caller to inspect.
        WebResource webResource = m_Session.getClient().resource(m_Session.getUrl())
                .path("/supervisor/schedule")
                .path("/");

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, schedules);
        ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>> response =
                m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>>>() {
                });

        return response;
    }


    /**
     * Fetches the first page of ten for requestId and returns its first entry, or null when the
     * query was not accepted or matched nothing. A null requestId drops the filter, so the result
     * is then the first schedule of an unfiltered page.
     */
    public SupervisorSchedule findSupervisorSchedule(Integer requestId) throws IOException {
        SupervisorSchedule sched = null;

        List<SupervisorSchedule> schedules = findSupervisorSchedules(10, 0, requestId);
        if (schedules != null && !schedules.isEmpty()) {
            sched = schedules.get(0);
        }

        return sched;
    }

    /**
     * Query for supervisorSchedule objects
     *
     * @param limit - page size
     * @param offset - page offset
     * @param requestId - the unique idenfier for the schedule request group.
     * @throws IOException
     */
    public List<SupervisorSchedule> findSupervisorSchedules(int limit, int offset, Integer requestId) throws IOException {
        List<SupervisorSchedule> schedules = null;

        // The factory URL wins when it is non-null and non-empty; otherwise the request goes to
        // this session's own URL.
        String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty())
                ? GlamSessionFactory.getUrl() : m_Session.getUrl();

        WebResource webResource = m_Session.getClient()
                .resource(url)
                .path("/supervisor/schedule")
                .path("/")
                .queryParam("limit", Integer.toString(limit))
                .queryParam("offset", Integer.toString(offset));

        // Only a non-null requestId adds the filter. Reassignment is needed because queryParam
        // returns a new WebResource rather than changing this one.
        if (requestId != null) {
            webResource = webResource.queryParam("requestId", Integer.toString(requestId));
        }

        String body = webResource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<PaginationList<SupervisorSchedule>> response = m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<SupervisorSchedule>>>() {
        });

        // Replies accepted by the inherited success check yield the page's list; anything else
        // leaves null.
        if (response != null && success(response)) {
            schedules = response.getResult().getList();
        }

        return schedules;
    }

    /**
     * Purge all supervisor schedule objects
     *
     * @throws IOException
     */
    public Result<Boolean> purge () throws IOException {

        Result<Boolean> response = null;

        // PUTs with no entity to the session URL. The raw Result<Boolean> comes back, possibly
        // null, so callers see both the code and the flag.
        WebResource webResource = m_Session.getClient().resource(m_Session.getUrl())
                .path("/supervisor/schedule")
                .path("/purge");

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class);
        response = m_Session.getMapper().readValue(body, new TypeReference<Result<Boolean>>() {
        });

        return response;
    }
}
