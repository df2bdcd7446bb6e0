/*
 * Fetches keys whose box number matches from the key resource, a page at a time, through the
 * session's HTTP client and JSON mapper. Failure is reported as a null list rather than an
 * exception.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.Key;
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
 * Client for the key resource.
 */
public class KeyService extends BaseService {

    public KeyService(GlamSession session) {
        super(session);
    }

    /**
     * Reads the first page, at offset 0, of at most DEFAULT_LIMIT keys.
     */
    public List<Key> findKeyByBoxNo(String boxNo) throws IOException {
        return findKeyByBoxNo(boxNo, DEFAULT_LIMIT, 0);
    }

    /**
     * Lists the keys whose box number matches (GET /key/?boxNo=); null when the server does not
     * answer with success.
     */
    public List<Key> findKeyByBoxNo(String boxNo, int limit, int offset) throws IOException {

        // Stays null unless the answer is a success, so callers must check for null rather than
        // for an empty list.
        List<Key> keys = null;

        // A non-empty factory URL takes precedence; the session's own URL is used only when the
        // factory URL is null or empty.
        String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty())
                    ? GlamSessionFactory.getUrl() : m_Session.getUrl();

        // Builds .../key/?boxNo=…&limit=…&offset=…, sending limit and offset as decimal strings.
        WebResource webResource = m_Session.getClient()
                .resource(url)
                .path("/key")
                .path("/")
                .queryParam("boxNo", boxNo)
                .queryParam("limit", Integer.toString(limit))
                .queryParam("offset", Integer.toString(offset));

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);
        // The mapper reports a body it cannot parse as an IOException, which reaches the caller.
        Result<PaginationList<Key>> result = m_Session.getMapper().readValue(body, new TypeReference<Result<PaginationList<Key>>>(){});

        if (result != null && success(result)) {
            keys = result.getResult().getList();
        }

        return keys;
    }
}
