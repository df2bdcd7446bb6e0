package com.elranix.glam.services;

import com.elranix.glam.api.OtaScheduleFirmware;
import com.elranix.glam.api.OtaScheduleLink;
import com.elranix.glam.api.OtaScheduleLinkResponse;
import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.api.OtaScheduleUpdate;
import com.elranix.glam.api.OtaTransferUpdate;
import com.elranix.glam.dao.DaoAccessObjectOtaUpdateFirmware;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdate;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

/**
 * Over-the-air updates of keys: links keys to firmware on an update schedule, lists and cancels
 * those links, renews the windows of expired ones, hands a key its pending updates and records how
 * the transfers went. Each call works as the current user.
 */
public class FirmwareUpdateService extends BaseUserService {
    private static final Logger logger = LogManager.getLogger(FirmwareUpdateService.class);

    private DaoAccessObjectOtaUpdateFirmware dao() {
        return new DaoAccessObjectOtaUpdateFirmware(sessionFactory, getLastChangedBy());
    }

    /**
     * Key updates of every kind matching the filters; a filter left empty or holding an unknown
     * value is not applied.
     */
    public CenterResult<OtaScheduleLink> all(Pagination pagination, String keyId, String scheduleId, String firmwareId, String type, String state, String outcome) {
        CenterResult<GlamAccessObjectOtaUpdate> found = dao().list(pagination, keyId, scheduleId, firmwareId, type, state, outcome);
        CenterResult<OtaScheduleLink> result = new CenterResult<>();
        List<OtaScheduleLink> links = new ArrayList<>();
        if (found.getList() != null) {
            for (GlamAccessObjectOtaUpdate update : found.getList()) {
                links.add(update.toMinimalApi());
            }
        }
        result.setCount(found.getCount());
        result.setList(links);
        return result;
    }

    public OtaScheduleLinkResponse create(String systemTimezone, List<OtaScheduleFirmware> newLinks) throws GlamException {
        return dao().create(systemTimezone, newLinks);
    }

    /**
     * Cancels the update; one in progress only when force is set.
     */
    public OtaScheduleLink delete(Integer id, boolean force) throws GlamException {
        return dao().delete(id, force);
    }

    /**
     * Gives expired pending updates the next window of their schedule; returns how many there were.
     */
    public Integer evaluate(String systemTimezone) throws GlamException {
        return dao().evaluate(systemTimezone);
    }

    /**
     * The updates the key should take now, with their data decrypted for transfer.
     *
     * @throws UnknownEntityException when no key has this id
     */
    public List<OtaScheduleUpdate> downloadScheduledUpdates(String encryptionKey, String keyId) throws GlamException {
        GlamAccessObjectKey key = findKey(keyId, null);
        return dao().downloadScheduledUpdates(encryptionKey, key.getAccessObjectId());
    }

    /**
     * As downloadScheduledUpdates, for the key with this serial number.
     */
    public List<OtaScheduleUpdate> downloadScheduledUpdates(String encryptionKey, int keySerialNo) throws GlamException {
        GlamAccessObjectKey key = findKey(null, keySerialNo);
        return dao().downloadScheduledUpdates(encryptionKey, key.getAccessObjectId());
    }

    private GlamAccessObjectKey findKey(String keyId, Integer keySerialNo) throws GlamException {
        KeyDao keyDao = new KeyDao();
        keyDao.setSessionFactory(sessionFactory);
        GlamAccessObjectKey key;
        try {
            key = keyId != null ? keyDao.findKeyById(keyId) : keyDao.findKeyBySerial(keySerialNo);
        } catch (HibernateException ex) {
            logger.error("Could not look up key " + (keyId != null ? keyId : keySerialNo) + ": " + ex);
            throw new GlamException("Could not look up key", ex, "SFC_GENERAL_ERROR");
        }
        if (key == null) {
            if (keyId != null) {
                throw new UnknownEntityException("keyId", keyId, "Unknown key");
            }
            throw new UnknownEntityException("keySerialNo", keySerialNo, "Unknown key");
        }
        return key;
    }

    /**
     * Records the state a key reports for one of its updates.
     */
    public Boolean updateTransferState(OtaTransferUpdate update) throws GlamException {
        return dao().updateTransferStatus(update);
    }

    /**
     * Marks each listed update as applied (state UPDATED, outcome SUCCEEDED), each in its own
     * transaction; stops at the first id that fails.
     */
    public Boolean transferSucceeded(List<String> updateIds) throws GlamException {
        DaoAccessObjectOtaUpdateFirmware dao = dao();
        for (String updateId : updateIds) {
            OtaTransferUpdate update = new OtaTransferUpdate();
            update.setId(updateId);
            update.setState(OtaScheduleShared.eState.UPDATED.name());
            dao.updateTransferStatus(update);
        }
        return Boolean.TRUE;
    }
}
