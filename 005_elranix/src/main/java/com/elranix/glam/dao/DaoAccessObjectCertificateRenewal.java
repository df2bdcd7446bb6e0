/*
 * Stores uploaded certificate and key material for an access object as encrypted renewal records
 * and links them to over-the-air update schedules. saveCertificateAndKey runs in one transaction:
 * it checks the key and the optional schedule, creates a certificate record and a key record that
 * points to it as parent, then either schedules the pair or logs that a renewal is required.
 * buildRenewalCriteria selects system-sourced renewals still in RECEIVED state with no linked
 * update schedule; renewalAttentionRequired counts them and getOutstandingRenewal lists them.
 * scheduleRenewal attaches existing renewal records to a schedule by saving one update-certificate
 * row per record.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.CertificatePairUploadResult;
import com.elranix.glam.api.CertificateUploadResult;
import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.converter.FingerprintHasher;
import com.elranix.glam.dbo.GlamAccessObjectCertificateRenewal;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateCertificate;
import com.elranix.glam.handler.EncryptionHandler;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

public class DaoAccessObjectCertificateRenewal extends DaoNumericId<GlamAccessObjectOtaSchedule> {
  private static final Logger logger = LogManager.getLogger(DaoAccessObjectCertificateRenewal.class);

  private final EncryptionHandler encryptionHandler = new EncryptionHandler();

  /**
   * lastChangedById is stamped on every renewal and update row this DAO creates, and is handed on
   * to the schedule and update-certificate DAOs it builds.
   */
  public DaoAccessObjectCertificateRenewal(
      SessionFactory sessionFactory, String lastChangedById) {
    this.sessionFactory = sessionFactory;
    setLastChangedById(lastChangedById);
  }

  /**
   * The record's id goes into decryption along with the secret, matching the id that create passed
   * in when it encrypted the data.
   */
  public byte[] decrypt(String secret, GlamAccessObjectCertificateRenewal glamItem) {
    return encryptionHandler.decrypt(secret, glamItem.getId(), glamItem.getData());
  }

  /**
   * The record is saved before its data is set because encryption takes the generated id as an
   * input; the checksum is taken over the plain fileData, then the encrypted bytes are written
   * with a second update. New records start in RECEIVED state with a UTC creation time, and
   * parentId is null for a certificate and the certificate's id for its key.
   */
  private GlamAccessObjectCertificateRenewal create(
      Session session,
      String encryptionKey,
      String keyId,
      byte[] fileData,
      ICertificateShared.eType type,
      ICertificateShared.eSource source,
      Integer parentId)
      throws IOException {
    GlamAccessObjectCertificateRenewal glamAccessObjectCertificateRenewal =
        new GlamAccessObjectCertificateRenewal();
    glamAccessObjectCertificateRenewal.setAccessObjectId(keyId);
    glamAccessObjectCertificateRenewal.setLastChangedBy(getLastChangedById());
    glamAccessObjectCertificateRenewal.setType(type);
    glamAccessObjectCertificateRenewal.setParentId(parentId);
    glamAccessObjectCertificateRenewal.setState(ICertificateShared.eState.RECEIVED);
    glamAccessObjectCertificateRenewal.setSource(source);
    glamAccessObjectCertificateRenewal.setCreatedOn(DateUtils.getUTCCalendar().getTime());
    session.save(glamAccessObjectCertificateRenewal);
    glamAccessObjectCertificateRenewal.setCheckSum(FingerprintHasher.calculateHash(fileData));
    glamAccessObjectCertificateRenewal.setData(encryptionHandler.encrypt(encryptionKey, glamAccessObjectCertificateRenewal.getId(), fileData));
    session.update(glamAccessObjectCertificateRenewal);
    return glamAccessObjectCertificateRenewal;
  }

  public CertificatePairUploadResult saveCertificateAndKey(
      String encryptionKey,
      String keyId,
      String scheduleId,
      String timezone,
      ICertificateShared.eSource source,
      byte[] certificateData,
      byte[] keyData)
      throws GlamException {

    DatabaseHandler handler = new DatabaseHandler(sessionFactory);
    DaoAccessObjectOtaUpdateCertificate daoAccessObjectOtaUpdateCertificate =
        new DaoAccessObjectOtaUpdateCertificate(sessionFactory, getLastChangedById());

    return handler.transactOnce(
        (session, tx) -> {

          // verify keyId correctness
          KeyDao keyDao = new KeyDao();
          GlamAccessObjectKey glamKey = keyDao.findKeyById(keyId, session);
          if (glamKey == null) {
            throw EntityNotFoundException.build("keyId", keyId);
          }

          DaoAccessObjectOtaSchedule daoAccessObjectOtaSchedule =
              new DaoAccessObjectOtaSchedule(
                  sessionFactory,
                  getLastChangedById());

          // Example: a null scheduleId makes parseInt throw, so the lookup yields null and the
          // pair is stored without a schedule; "abc" also yields null but is not empty, so the
          // check below throws EntityNotFoundException.
          GlamAccessObjectOtaSchedule glamAccessObjectOtaSchedule = daoAccessObjectOtaSchedule.findByScheduleId(session, scheduleId);
          if(!StringUtils.isEmpty(scheduleId) && glamAccessObjectOtaSchedule == null) {
            throw EntityNotFoundException.build("scheduleId", scheduleId);
          }

          try {
            GlamAccessObjectCertificateRenewal glamCertificateRenewal =
                create(
                    session,
                    encryptionKey,
                    keyId,
                    certificateData,
                    ICertificateShared.eType.CERTIFICATE,
                    source,
                    null);

            // Passing the certificate record's id as parentId ties the two halves of the pair
            // together.
            GlamAccessObjectCertificateRenewal glamKeyRenewal =
                create(
                    session,
                    encryptionKey,
                    keyId,
                    keyData,
                    ICertificateShared.eType.KEY,
                    source,
                    glamCertificateRenewal.getId());

            // With a schedule the pair is queued for update at once; without one, an event-log
            // entry and an action-log entry mark the key as needing a certificate renewal.
            if(glamAccessObjectOtaSchedule != null) {
             daoAccessObjectOtaUpdateCertificate.scheduleCertificateAndKey(session, timezone, glamAccessObjectOtaSchedule.getId(), keyId, glamCertificateRenewal.getId(), glamKeyRenewal.getId());
            } else {
              EventLogStaticLockDao eventLogStaticLockDao = new EventLogStaticLockDao();
              eventLogStaticLockDao.certificateRenewalRequired(session, keyId);

              ActionLogDao daoActionLog = new ActionLogDao();
              daoActionLog.logSwopRequiredActionLog(session, keyId);
            }

            return CertificatePairUploadResult.build(
                new CertificateUploadResult(glamCertificateRenewal.getId()),
                new CertificateUploadResult(glamKeyRenewal.getId()));
          } catch (IOException ex) {
            // An IOException from hashing or encryption surfaces to the caller as a GlamException
            // with code SCF_FAIL_SAVE_PAIR.
            ex.printStackTrace();
            logger.error("Could not save certificates. " + ex.getMessage());
            throw new GlamException(
                "Could not save certificate pair", "SCF_FAIL_SAVE_PAIR");
          }
        });
  }

  /**
   * Matches renewals for keyId that are RECEIVED and came from SYSTEM; the isNull test on the
   * joined update id then keeps only those with no update-certificate row at all.
   */
  protected Criteria buildRenewalCriteria(Session s, String keyId) {
    Criteria crit = s.createCriteria(GlamAccessObjectCertificateRenewal.class);

    Criterion c =
        Expression.conjunction()
            .add(Expression.eq("accessObjectId", keyId))
            .add(Expression.eq("state", ICertificateShared.eState.RECEIVED))
            .add(Expression.eq("source", ICertificateShared.eSource.SYSTEM));

    crit.add(c);
    // 1 = left outer join, so renewals without any update schedule are kept
    crit.createCriteria("glamAccessObjectOtaUpdateCertificateList", "updateSchedule", 1);
    crit.add(Expression.isNull("updateSchedule.id"));

    return crit;
  }

  public boolean renewalAttentionRequired(Session s, String keyId) {
    Criteria crit = buildRenewalCriteria(s, keyId);
    // The row count comes back as a Number; a null result counts as no attention needed.
    Number num = (Number) crit.setProjection(Projections.rowCount()).uniqueResult();
    return num != null && num.intValue() > 0;
  }

  public List<GlamAccessObjectCertificateRenewal> getOutstandingRenewal(Session s, String keyId) {
    Criteria crit = buildRenewalCriteria(s, keyId);
    return crit.list();
  }

  /**
   * Runs the session overload in its own transaction and returns TRUE once it completes, including
   * when the schedule is missing and nothing was written.
   */
  public boolean scheduleRenewal(Integer scheduleId, List<Integer> ids)
      throws GlamException {

    DatabaseHandler handler = new DatabaseHandler(sessionFactory);
    return handler.transactOnce(
        (session, tx) -> {
          scheduleRenewal(session, scheduleId, ids);
          return Boolean.TRUE;
        });
  }

  /**
   * A missing schedule ends the call with a warning before any row is written; ids that match no
   * renewal record are skipped.
   */
  public void scheduleRenewal(Session s, Integer scheduleId, List<Integer> ids) {

    DaoAccessObjectOtaSchedule daoAccessObjectOtaSchedule =
        new DaoAccessObjectOtaSchedule(
            sessionFactory,
            getLastChangedById());

    GlamAccessObjectOtaSchedule schedule =
        daoAccessObjectOtaSchedule.findByScheduleId(s, scheduleId);

    if (schedule == null) {
      logger.warn("Could not find schedule for " + scheduleId);
      return;
    }
    ActionLogDao actionLogDao = new ActionLogDao();
    EventLogStaticLockDao eventLogStaticLockDao = new EventLogStaticLockDao();

    for (Integer id : ids) {
      GlamAccessObjectCertificateRenewal glamAccessObjectCertificateRenewal = (GlamAccessObjectCertificateRenewal) s.createCriteria(GlamAccessObjectCertificateRenewal.class).add(
          Expression.eq("id", id)).uniqueResult();

      if (glamAccessObjectCertificateRenewal == null) {
        continue;
      }

      // The renewal type picks the update type (KEY to KEY, CA to CA, CERTIFICATE to CERTIFICATE);
      // for any other type the error is logged and the continue inside the switch moves to the
      // next id with nothing saved.
      OtaScheduleShared.eUpdateType updateType = OtaScheduleShared.eUpdateType.CERTIFICATE;
      switch (glamAccessObjectCertificateRenewal.getType()) {
        case KEY:
          updateType = OtaScheduleShared.eUpdateType.KEY;
          break;
        case CA:
          updateType = OtaScheduleShared.eUpdateType.CA;
          break;
        case CERTIFICATE:
          updateType = OtaScheduleShared.eUpdateType.CERTIFICATE;
          break;

        default:
          logger.error("Unknown type " + updateType);
          continue;
      }

      GlamAccessObjectOtaUpdateCertificate glamUpdate =
          GlamAccessObjectOtaUpdateCertificate.create(
              glamAccessObjectCertificateRenewal.getAccessObjectId(),
              updateType,
              scheduleId, glamAccessObjectCertificateRenewal.getId(), getLastChangedById());

      // Renewal logs are evaluated once per processed record, so an access object reached through
      // several ids is evaluated several times.
      s.save(glamUpdate);

      // log renewal actions for the access object
      actionLogDao.evaluateRenewalLogs(s, glamAccessObjectCertificateRenewal.getAccessObjectId());
    }
  }
}
