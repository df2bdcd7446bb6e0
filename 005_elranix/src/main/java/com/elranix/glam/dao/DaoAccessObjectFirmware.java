/*
 * Stores firmware images per access object type and version, encrypting each image with a
 * caller-supplied key and the record's firmware id, and decrypts them with the matching secret.
 * Uploads find or create the record in the caller's session without opening a transaction. Delete
 * and prefer each run in their own transaction, rolling it back on any exception before rethrowing
 * it. Every write stamps the user id given at construction.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dao.iot.dto.FirmwareHeader;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.handler.EncryptionHandler;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoAccessObjectFirmware extends DaoNumericId<GlamAccessObjectFirmware> {

    private static final Logger logger = LoggerFactory.getLogger(DaoAccessObjectFirmware.class);

    /**
     * User id recorded as the last changer on every record this instance creates, updates or
     * deletes.
     */
    private final String lastChangedBy;
    private final EncryptionHandler encryptionHandler;

    public DaoAccessObjectFirmware(String userId) {
        this.encryptionHandler = new EncryptionHandler();
        this.lastChangedBy = userId;
    }

    /**
     * Reverses the encryption done in uploadFirmware; the secret must match the upload key, and
     * the record's firmware id is passed again because encryption also used it.
     */
    public byte[] decrypt(String secret, GlamAccessObjectFirmware glamAccessObjectFirmware) {
        return encryptionHandler.decrypt(secret, glamAccessObjectFirmware.getFirmwareId(), glamAccessObjectFirmware.getFirmwareImage());
    }

    /**
     * Creates or refreshes the record for one type and version. An existing match keeps its
     * release date and id, and only its checksum, image and changer are replaced. The caller owns
     * the transaction, since this method only saves and updates in the given session. More than
     * one matching row makes Hibernate's uniqueResult throw.
     */
    public GlamAccessObjectFirmware uploadFirmware(Session session, String encryptionKey, FirmwareHeader header, File tempFile, Integer accessObjectTypeId, String version) throws IOException {
        GlamAccessObjectFirmware glamDeviceFirmware = (GlamAccessObjectFirmware) session.createCriteria(GlamAccessObjectFirmware.class)
                .add(Expression.eq("firmwareTypeId", accessObjectTypeId))
                .add(Expression.eq("firmwareVersion", version))
                .uniqueResult();

        // A new record is saved with an empty image first, so the encrypt call below reads the
        // firmware id from a record already in the session.
        if (glamDeviceFirmware == null) {
            glamDeviceFirmware = new GlamAccessObjectFirmware();
            glamDeviceFirmware.setFirmwareVersion(version);
            glamDeviceFirmware.setFirmwareTypeId(accessObjectTypeId);
            // The release time comes from a UTC calendar and is set only when the record is first
            // created.
            Calendar c = DateUtils.getUTCCalendar();
            glamDeviceFirmware.setFirmwareRelease(c.getTime());
            glamDeviceFirmware.setFirmwareImage(null);
            glamDeviceFirmware.setLastChangedBy(lastChangedBy);
            session.save(glamDeviceFirmware);
        }
        // The checksum is stored as eight lowercase hex digits, zero padded; a CRC32 of 255
        // becomes "000000ff". Without a CRC the field is left empty.
        glamDeviceFirmware.setFirmwareMD5(header.getCrc32() != null ? String.format("%08x", header.getCrc32()) : null);
        // The whole temporary file is read into memory before encryption.
        byte[] firmwareImage = Files.readAllBytes(tempFile.toPath());
        glamDeviceFirmware.setFirmwareImage(encryptionHandler.encrypt(encryptionKey, glamDeviceFirmware.getFirmwareId(), firmwareImage));
        glamDeviceFirmware.setLastChangedBy(lastChangedBy);
        session.update(glamDeviceFirmware);
        return glamDeviceFirmware;
    }

    /**
     * Shared by delete and prefer. A missing id becomes EntityNotFoundException, which inside
     * their try blocks leads to rollback.
     */
    private GlamAccessObjectFirmware findById(Session session, Integer firmwareId) throws EntityNotFoundException {
        GlamAccessObjectFirmware glamAccessObjectFirmware = findBy(GlamAccessObjectFirmware.class,
                Expression.eq("firmwareId", firmwareId), session);
        if (glamAccessObjectFirmware == null) {
            throw EntityNotFoundException.build("id", firmwareId.toString());
        }
        return glamAccessObjectFirmware;
    }

    /**
     * Stamps the changer and updates the record before deleting it, all in one transaction.
     * Returns true only after commit; otherwise the exception propagates after rollback.
     */
    public boolean delete(Session session, Integer firmwareId) throws GlamException {
        Transaction tx = null;
        try {
            tx = session.beginTransaction();

            GlamAccessObjectFirmware glamAccessObjectFirmware = findById(session, firmwareId);
            glamAccessObjectFirmware.setLastChangedBy(lastChangedBy);
            session.update(glamAccessObjectFirmware);
            session.delete(glamAccessObjectFirmware);

            tx.commit();

        } catch (Exception ex) {
            // tx stays null when beginTransaction itself fails, so there is nothing to roll back.
            if (tx != null) {
                tx.rollback();
            }
            throw ex;
        }
        return true;
    }

    /**
     * Makes the given firmware the only active one for its type, returning true after commit.
     */
    public boolean prefer(Session session, Integer firmwareId) throws GlamException {
        Transaction tx = null;
        try {
            tx = session.beginTransaction();

            GlamAccessObjectFirmware glamAccessObjectFirmware = findById(session, firmwareId);

            // deactivate every firmware of the same type before activating the chosen one
            Query q = session.createQuery("UPDATE GlamAccessObjectFirmware set firmwareIsActive = false WHERE firmwareTypeId = :firmwareTypeId");
            // The bulk update also clears the chosen record, which is set back to active below;
            // reversing these steps would leave the type with no active firmware.
            q.setParameter("firmwareTypeId", glamAccessObjectFirmware.getFirmwareTypeId());
            q.executeUpdate();

            glamAccessObjectFirmware.setLastChangedBy(lastChangedBy);
            glamAccessObjectFirmware.setFirmwareIsActive(true);

            session.update(glamAccessObjectFirmware);

            tx.commit();

        } catch (Exception ex) {
            if (tx != null) {
                tx.rollback();
            }
            throw ex;
        }
        return true;
    }
}
