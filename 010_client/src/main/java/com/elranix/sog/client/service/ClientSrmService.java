package com.elranix.sog.client.service;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.SrmKeyTransfer;
import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

/**
 * Client for the SRM resources (/srmtosrm and /srm). Every call goes to the URL of the session it
 * was made with, not to the factory URL: a session opened on a stakeholder's URL reaches that
 * stakeholder's system, a session from GlamSessionFactory reaches our own server.
 *
 * Each call returns true when the server answers with OK, ACCEPTED or CREATED.
 */
public class ClientSrmService extends BaseService {

    public ClientSrmService(GlamSession session) {
        super(session);
    }

    /**
     * Builds on m_Session.getUrl() alone, never the GlamSessionFactory URL, so one instance always
     * reaches the same system. For example root "/srm" and path "/confirm" give the session URL
     * followed by /srm/confirm.
     */
    private WebResource resource(String root) {
        return m_Session.getClient().resource(m_Session.getUrl()).path(root);
    }

    /**
     * Parses the answer as a ServiceResult of the given type only to read its status; the payload
     * is dropped. A null parse gives false. A body that does not fit the type throws IOException
     * from the mapper.
     */
    private <T> boolean succeeded(String body, TypeReference<ServiceResult<T, ServiceErrorList>> type) throws IOException {
        ServiceResult<T, ServiceErrorList> result = m_Session.getMapper().readValue(body, type);
        return result != null && success(result);
    }

    /**
     * Pings the stakeholder system; false when it answers that our stakeholder is not active (or
     * not known) there.
     */
    public boolean srmActive() throws IOException {
        // Jersey's get(String.class) throws the unchecked UniformInterfaceException for an HTTP
        // status of 300 or more. Such answers therefore never come back as false, and the same
        // holds for every call below.
        String body = resource("/srmtosrm").path("/ping")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);
        return succeeded(body, new TypeReference<ServiceResult<Date, ServiceErrorList>>(){});
    }

    /**
     * Sends our own stakeholder record to a newly added stakeholder system (PUT /srm/auto/confirm).
     */
    public boolean autoConfirmStakeholder(Stakeholder stakeholder) throws IOException {
        String body = resource("/srm").path("/auto/confirm")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class, stakeholder);
        return succeeded(body, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
    }

    /**
     * Confirms the stakeholder to the system that discovered us (PUT /srm/confirm).
     */
    public boolean confirmStakeholder(Stakeholder stakeholder) throws IOException {
        String body = resource("/srm").path("/confirm")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class, stakeholder);
        return succeeded(body, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
    }

    /**
     * Asks the stakeholder system to delete its record of us (DELETE /srmtosrm/delete).
     */
    public boolean deleteStakeholder() throws IOException {
        String body = resource("/srmtosrm").path("/delete")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).delete(String.class);
        return succeeded(body, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
    }

    /**
     * Completes the deletion of a stakeholder pending deletion (DELETE /srm/confirm/delete/{shId}).
     */
    public boolean confirmDeleteStakeholder(String shId) throws IOException {
        // shId is appended as one more path segment, e.g. "abc" gives /srm/confirm/delete/abc.
        String body = resource("/srm").path("/confirm/delete/").path(shId)
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).delete(String.class);
        return succeeded(body, new TypeReference<ServiceResult<Stakeholder, ServiceErrorList>>(){});
    }

    /**
     * Shares one of our locks with the stakeholder (POST /srmtosrm/share/lock).
     */
    public boolean addShareLock(DLock lock) throws IOException {
        String body = resource("/srmtosrm").path("/share/lock")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, lock);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Removes a shared lock from the stakeholder (DELETE /srmtosrm/share/lock/{lockId}).
     */
    public boolean deleteShareLock(String lockId) throws IOException {
        // lockId is appended as one more path segment after /share/lock/.
        String body = resource("/srmtosrm").path("/share/lock/").path(lockId)
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).delete(String.class);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Marks a lock share as confirmed (PUT /srm/share/confirm).
     */
    public boolean confirmLockShare(SrmLockOperation op) throws IOException {
        String body = resource("/srm").path("/share/confirm")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class, op);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Removes a lock share that could not be made (PUT /srm/share/failed).
     */
    public boolean failedLockShare(SrmLockOperation op) throws IOException {
        String body = resource("/srm").path("/share/failed")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class, op);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Deletes a lock share pending removal once the stakeholder removed the lock
     * (DELETE /srmtosrm/share/confirm).
     */
    public boolean confirmDeleteShareLock(SrmLockOperation op) throws IOException {
        // The operation goes in the body of a DELETE request, so the server has to read it from
        // there.
        String body = resource("/srmtosrm").path("/share/confirm")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).delete(String.class, op);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Transfers one of our locks to the stakeholder (POST /srmtosrm/share/transfer).
     */
    public boolean transferLock(DLock lock) throws IOException {
        String body = resource("/srmtosrm").path("/share/transfer")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, lock);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Takes back a lock whose transfer failed (POST /srm/transfer/rollback/{lockId}).
     */
    public boolean transferLockRollback(String lockId) throws IOException {
        // POST with no body; the lock id in the path is all the server receives.
        String body = resource("/srm").path("/transfer/rollback/").path(lockId)
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class);
        return succeeded(body, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
    }

    /**
     * Transfers one of our keys to the stakeholder (POST /srmtosrm/transfer/key).
     */
    public boolean transferKey(SrmKey key) throws IOException {
        String body = resource("/srmtosrm").path("/transfer/key")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, key);
        return succeeded(body, new TypeReference<ServiceResult<SrmKeyTransfer, ServiceErrorList>>(){});
    }

    /**
     * Completes a key transfer the stakeholder accepted (POST /srm/transfer/key/success/{keyId}).
     */
    public boolean transferKeySuccess(String keyId) throws IOException {
        // POST with no body; only the key id in the path identifies the transfer.
        String body = resource("/srm").path("/transfer/key/success/").path(keyId)
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class);
        return succeeded(body, new TypeReference<ServiceResult<Key, ServiceErrorList>>(){});
    }

    /**
     * Takes back a key whose transfer failed (POST /srm/transfer/key/rollback/{keyId}).
     */
    public boolean transferKeyRollback(String keyId) throws IOException {
        String body = resource("/srm").path("/transfer/key/rollback/").path(keyId)
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class);
        return succeeded(body, new TypeReference<ServiceResult<Key, ServiceErrorList>>(){});
    }

    /**
     * Tells a tenant that the owner changed a shared lock (POST /srmtosrm/share/lock/owner/change).
     */
    public boolean ownerLockChanged(DLock lock) throws IOException {
        String body = resource("/srmtosrm").path("/share/lock/owner/change")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, lock);
        return succeeded(body, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
    }

    /**
     * Tells the owner that a tenant changed a shared lock
     * (POST /srmtosrm/share/lock/nonowner/change).
     */
    public boolean nonOwnerLockChanged(DLock lock) throws IOException {
        String body = resource("/srmtosrm").path("/share/lock/nonowner/change")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, lock);
        return succeeded(body, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
    }

    /**
     * Sends the new details of a shared lock (PUT /srmtosrm/shared/lock/updated).
     */
    public boolean lockDetailsUpdated(DLock lock) throws IOException {
        // The segment is "shared", unlike the "share" of the other lock calls, and the server
        // route must match it exactly.
        String body = resource("/srmtosrm").path("/shared/lock/updated")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class, lock);
        return succeeded(body, new TypeReference<ServiceResult<DLock, ServiceErrorList>>(){});
    }

    /**
     * Sends the new serial of a replaced shared lock (POST /srmtosrm/share/replace/lock).
     */
    public boolean replaceLock(DLock lock) throws IOException {
        String body = resource("/srmtosrm").path("/share/replace/lock")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, lock);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Sends the new latch of a shared lock (POST /srmtosrm/share/replace/latch).
     */
    public boolean replaceLatch(DLock lock) throws IOException {
        String body = resource("/srmtosrm").path("/share/replace/latch")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, lock);
        return succeeded(body, new TypeReference<ServiceResult<SrmLockOperation, ServiceErrorList>>(){});
    }

    /**
     * Sends schedules made on a shared lock to the stakeholders it concerns
     * (POST /srmtosrm/share/owner/transaction/).
     */
    public boolean ownerShareTransaction(SrmTransaction transaction) throws IOException {
        String body = resource("/srmtosrm").path("/share/owner/transaction/")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, transaction);
        return succeeded(body, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
    }

    /**
     * Deletes schedules on a shared lock (DELETE /srmtosrm/schedule/).
     */
    public boolean deleteSchedule(SrmTransaction transaction) throws IOException {
        // Same path as updateSchedule; only the HTTP method tells the server to delete rather than
        // update. The transaction travels in the DELETE body.
        String body = resource("/srmtosrm").path("/schedule/")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).delete(String.class, transaction);
        return succeeded(body, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
    }

    /**
     * Updates schedules on a shared lock (PUT /srmtosrm/schedule/).
     */
    public boolean updateSchedule(SrmTransaction transaction) throws IOException {
        String body = resource("/srmtosrm").path("/schedule/")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).put(String.class, transaction);
        return succeeded(body, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
    }

    /**
     * Approves or declines schedules on a shared lock (POST /srmtosrm/schedule/confirm).
     */
    public boolean confirmSchedule(SrmTransaction transaction) throws IOException {
        String body = resource("/srmtosrm").path("/schedule/confirm")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, transaction);
        return succeeded(body, new TypeReference<ServiceResult<SrmTransaction, ServiceErrorList>>(){});
    }

    /**
     * Sends an event of a shared lock (POST /srmtosrm/log/).
     */
    public boolean logEvent(SrmLog log) throws IOException {
        String body = resource("/srmtosrm").path("/log/")
                .type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).post(String.class, log);
        return succeeded(body, new TypeReference<ServiceResult<SrmLog, ServiceErrorList>>(){});
    }
}
