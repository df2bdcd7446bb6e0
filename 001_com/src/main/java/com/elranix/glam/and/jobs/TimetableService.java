/*
 * Calls the remote timetable REST endpoints through the session's Jersey client and maps the JSON
 * replies with the session's Jackson mapper. findActiveTimetables fetches one page of timetables
 * in a time range and returns it only when the wrapped result code is a success. generateTimetable
 * posts a request to build one timetable and returns the parsed outcome unchecked.
 * getBatchErrorString turns a packing failure type into a readable message. The session fields
 * used come from BaseService.
 */
package com.elranix.glam.and.jobs;

import com.elranix.glam.asset.Asset;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.BaseService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.exam.BatchPackingFailure;
import com.elranix.sog.exam.BatchPackingResult;
import com.elranix.sog.exam.TimeTable;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;

public class TimetableService extends BaseService
{

    private static final Logger logger = Logger.getLogger(TimetableService.class);

    public TimetableService(GlamSession session)
    {
        super(session);
    }

    /**
     * Treats OK, ACCEPTED and CREATED result codes as success and any other code as failure;
     * result must not be null.
     */
    public boolean success(Result result)
    {
        boolean success = false;
        if ((result.getResultCode() == StatusCode.OK.getStatusCode())
                || (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode())
                || (result.getResultCode() == StatusCode.CREATED.getStatusCode()))
        {
            success = true;
        }
        return success;
    }

    /**
     * start and end are epoch seconds; the request is a GET on timetable/in/range with startTime,
     * endTime, limit and offset as query parameters.
     */
    public PaginationList<TimeTable> findActiveTimetables(int start, int end, int limit, int offset) throws IOException
    {
        System.out.println ("start: "+start+" end "+end+" limit "+limit+" offset "+offset);
        Result<PaginationList<TimeTable>> result = null;
        WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("timetable").path("in").path("range").queryParam("startTime", Integer.toString(start)).queryParam("endTime", Integer.toString(end)).queryParam("limit", Integer.toString(limit)).queryParam("offset", Integer.toString(offset));
        // The body is read as a string first so it can be logged before parsing.
        String str = webresource.type("application/json").accept("application/json").get(String.class);
        if (logger.isDebugEnabled())
        {
            logger.debug(str);
        }
        // The anonymous TypeReference subclass keeps the full generic type, so Jackson can build
        // the nested Result and PaginationList.
        result = m_Session.getMapper().readValue(str, new TypeReference<Result<PaginationList<TimeTable>>>()
        {
        });
        if (success(result))
        {
            System.out.println ("good?");
            return result.getResult();
        }
        // Non-success codes yield null rather than an exception, and callers treat that as the end
        // of paging.
        return null;
    }

    public ServiceResult<BatchPackingResult, ServiceErrorList> generateTimetable(String tableId) throws IOException
    {
        Asset asset = null;
        ServiceResult<BatchPackingResult, ServiceErrorList> result = null;
        // tableId is placed in the path as given, and the POST sends no body.
        WebResource webresource = m_Session.getClient().resource(m_Session.getUrl()).path("timetable").path("create").path(tableId);
        String str = webresource.type("application/json").accept("application/json").post(String.class);
        if (logger.isDebugEnabled())
        {
            logger.debug(str);
        }
        result = m_Session.getMapper().readValue(str, new TypeReference<ServiceResult<BatchPackingResult, ServiceErrorList>>()
        {
        });
        // No status check is made here; callers inspect the error list and the failures in the
        // result.
        return result;
    }

    public String getBatchErrorString(BatchPackingFailure failure)
    {
        String errMessage = "Unknown";
        // Each of the four known failure types maps to a fixed message, and any other type falls
        // back to Unknown. The failure type must not be null, since switching on a null enum
        // throws.
        switch (failure.getFailureType())
        {
            case NO_APS_DEFINED:
                errMessage = "No lock defined";
                break;
            case NO_OHS_DEFINED:
                errMessage = "No keyholder defined";
                break;
            case NO_PENDING_SCHEDULES:
                errMessage = "No pending schedule";
                break;
            case NO_POINT_LINKED:
                errMessage = "No examcenter defined";
                break;
            default:
                errMessage = "Unknown";
                break;
        }
        return errMessage;
    }
}
