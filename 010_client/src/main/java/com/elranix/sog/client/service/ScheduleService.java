/*
 * Reads and batch-creates schedules under /schedule/. The three shorter findActiveSchedules
 * overloads all feed the five-argument one. That method GETs a single page, adds only the date
 * filters that are non-null, and unwraps the list on an envelope code of 200. createSchedules
 * POSTs a list to the session's URL and returns just the per-schedule error list from the reply.
 * Date values are Integers sent as decimal strings.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.Schedule;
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

public class ScheduleService extends BaseService {

    public ScheduleService(GlamSession session) {
        super(session);
    }

    /**
     * Find active schedules for a given date, first page of 1000.
     *
     * @throws IOException
     */
    public List<Schedule> findActiveSchedules(Integer transDate) throws IOException {
        // Delegates with pageSize 1000 and offset 0. The date is passed on as activeOn, so it goes
        // out as transDate.
        return findActiveSchedules(1000, 0, transDate);
    }

    /**
     * Find active schedules for a given date.
     *
     * @param pageSize
     * @param pageOffset
     * @param transDate
     * @throws IOException
     */
    public List<Schedule> findActiveSchedules(int pageSize, int pageOffset, Integer transDate) throws IOException {
        // Passes begin and end as null, so only transDate, plus limit and offset, reach the query.
        return findActiveSchedules(pageSize, pageOffset, null, null, transDate);
    }

    /**
     * Find active schedules between a begin and an end date, first page of 1000.
     *
     * @param scheduleBeginDate
     * @param scheduleEndDate
     * @throws IOException
     */
    public List<Schedule> findActiveSchedules(Integer scheduleBeginDate, Integer scheduleEndDate) throws IOException {
        // Passes activeOn as null, so the query carries transStart and transEnd but no transDate.
        return findActiveSchedules(1000, 0, scheduleBeginDate, scheduleEndDate, null);
    }

    public List<Schedule> findActiveSchedules(int pageSize, int pageOffset, Integer scheduleBeginDate, Integer scheduleEndDate, Integer activeOn) throws IOException {

        List<Schedule> schedules = null;

        // Prefers the factory URL and falls back to the session's URL when the factory value is
        // null or empty.
        String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty())
                ? GlamSessionFactory.getUrl() : m_Session.getUrl();

        WebResource webResource = m_Session.getClient()
                .resource(url)
                .path("/schedule")
                .path("/")
                .queryParam("limit", Integer.toString(pageSize))
                .queryParam("offset", Integer.toString(pageOffset));

        // Each date filter is independent and added only when non-null. With all three null the
        // query carries just paging, for example ?limit=1000&offset=0.
        if (activeOn != null) {
            webResource = webResource.queryParam("transDate", Integer.toString(activeOn));
        }

        if (scheduleBeginDate != null) {
            webResource = webResource.queryParam("transStart", Integer.toString(scheduleBeginDate));
        }

        if (scheduleEndDate != null) {
            webResource = webResource.queryParam("transEnd", Integer.toString(scheduleEndDate));
        }

        String body = webResource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<PaginationList<Schedule>> response = m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<Schedule>>>() {
        });

        // Only an envelope code of exactly 200 unwraps the page; any other code leaves null.
        if (response != null && response.getResultCode() == 200) {
            schedules = response.getResult().getList();
        }

        return schedules;
    }


    /**
     * Perform batch creation of schedules.
     *
     * @param schedules
     * @return the faults reported by the server, or null if no result was returned
     * @throws IOException
     */
    public MultiServiceErrorList<Schedule> createSchedules(List<Schedule> schedules) throws IOException {

        MultiServiceErrorList<Schedule> faults = null;

        WebResource webResource = m_Session.getClient().resource(m_Session.getUrl())
                .path("/schedule")
                .path("/");

        // The accepted schedules in the reply are discarded, and only the MultiServiceErrorList
        // from getServiceResult is returned.
        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, schedules);
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> response = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>>>() {});

        // A null envelope is reported on standard output and makes the method return null.
        if (response != null) {
            faults = response.getServiceResult();
        } else {
            System.out.println("RESULTS NULL2");
        }

        return faults;
    }

}
