/*
 * Client calls for route points under /route/point/ on the factory base URL. findPoints GETs one
 * page, optionally filtered by description, and unwraps the pagination list only on an envelope
 * code of 200. createPoint POSTs a point and returns the server's ServiceResult without examining
 * it. Both calls send one JSON request through the session's Jersey client and decode the reply
 * string with the session's mapper.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class PointService extends BaseService {

    public PointService(GlamSession session) {
        super(session);
    }

    /**
     * The parameter order is offset then limit, the reverse of the query it builds. For example,
     * (20, 10, "Gate") requests ?limit=10&offset=20&pointDescription=Gate, and any code other than
     * 200 returns null.
     */
    public PaginationList<RoutePoint> findPoints(int offset, int limit, String filterName) throws IOException {
        PaginationList<RoutePoint> result = null;

        WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
                .path("/route")
                .path("/point/")
                .queryParam("limit", Integer.toString(limit))
                .queryParam("offset", Integer.toString(offset));

        if(filterName != null && !filterName.isEmpty()) {
            // Jersey's WebResource is immutable, so queryParam returns a new resource that must be
            // reassigned. A null or empty filter leaves the parameter out entirely.
            webResource = webResource.queryParam("pointDescription", filterName);
        }

        String body = webResource.accept(MediaType.APPLICATION_JSON).get(String.class);
        Result<PaginationList<RoutePoint>> response = m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<RoutePoint>>>() {
        });
        if (response != null && response.getResultCode() == StatusCode.OK.getStatusCode()) {
            result = response.getResult();
        }

        return result;
    }


    public ServiceResult<RoutePoint, ServiceErrorList> createPoint(RoutePoint point) throws IOException {
        ServiceResult<RoutePoint, ServiceErrorList> result = null;

        // Always sends createDomain=true along with the point in the POST body.
        WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
                .path("/route")
                .path("/point/")
                .queryParam("createDomain", Boolean.toString(true));

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, point);
        result = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<RoutePoint, ServiceErrorList>>() {});

        return result;
    }
    
}
