package com.elranix.glam.services;

import com.elranix.glam.api.CertificatePairUploadResult;
import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.OtaScheduleLink;
import com.elranix.glam.api.ScheduleRenewal;
import com.elranix.glam.dao.DaoAccessObjectCertificateRenewal;
import com.elranix.glam.dao.DaoAccessObjectOtaUpdateCertificate;
import com.elranix.sog.logic.exception.GlamException;

/**
 * Stores checked certificate and key pairs for keys, encrypted, and schedules them for transfer to
 * the keys; each call works as the current user.
 */
public class CertificateUpdateService extends BaseUserService {

    /**
     * Stores the pair for the key. With a schedule id the pair is queued for the key at once on that
     * schedule; without one the renewal is only flagged as needing attention.
     */
    public CertificatePairUploadResult upload(String encryptionKey, String keyId, String scheduleId, String timezone,
            ICertificateShared.eSource source, CertificateService.CertificateValidationResult validated) throws GlamException {
        // A new DAO per call, so each one carries the user of that call.
        DaoAccessObjectCertificateRenewal dao = new DaoAccessObjectCertificateRenewal(sessionFactory, getLastChangedBy());
        // Only the certificate and key data of the validation result are passed on; the rest of it
        // is not used here.
        return dao.saveCertificateAndKey(encryptionKey, keyId, scheduleId, timezone, source,
                validated.getCertificateData(), validated.getKeyData());
    }

    /**
     * Queues the listed stored renewals on the schedule.
     */
    public Boolean scheduleRenewal(ScheduleRenewal renewal) throws GlamException {
        // Built per call for the same reason as in upload, so the renewal is recorded under the
        // caller.
        DaoAccessObjectCertificateRenewal dao = new DaoAccessObjectCertificateRenewal(sessionFactory, getLastChangedBy());
        // The schedule and the ids come from the request as they are; no check is made here.
        return dao.scheduleRenewal(renewal.getScheduleId(), renewal.getIds());
    }

    /**
     * Cancels a certificate update of a key; one in progress only when force is set.
     */
    public OtaScheduleLink delete(Integer id, boolean force) throws GlamException {
        // Certificate updates are cancelled through their own DAO, not through the firmware one.
        DaoAccessObjectOtaUpdateCertificate dao = new DaoAccessObjectOtaUpdateCertificate(sessionFactory, getLastChangedBy());
        return dao.delete(id, force);
    }
}
