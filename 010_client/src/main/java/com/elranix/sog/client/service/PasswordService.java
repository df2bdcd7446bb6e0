package com.elranix.sog.client.service;

import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

/**
 * RPC Client for the Password Resource RPC
 */
public class PasswordService extends BaseService {

    /**
     * Construct the service
     */
    public PasswordService(GlamSession session) {
        super(session);
    }

    /**
     * Ask the server to check all passwords.
     *
     * @return true if the server answered with OK, CREATED or ACCEPTED
     * @throws IOException
     */
    public boolean checkPasswords() throws IOException {
        ServiceResult<Boolean, ServiceErrorList> result = null;

        // Uses the session URL, not the factory URL that the lock and point services use.
        WebResource webResource = m_Session.getClient().resource(m_Session.getUrl())
                .path("/pwdpolicy/check/passwords");

        String body = webResource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class);
        result = m_Session.getMapper().readValue(body, new TypeReference<ServiceResult<Boolean, ServiceErrorList>>() {});

        // Any of 200, 201 or 202 counts as success; the Boolean in the result is not read, so a
        // false answer with an OK code still returns true.
        return result != null && (
                result.getResultCode() == StatusCode.CREATED.getStatusCode() ||
                result.getResultCode() == StatusCode.OK.getStatusCode() ||
                result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()
        );
    }
}
