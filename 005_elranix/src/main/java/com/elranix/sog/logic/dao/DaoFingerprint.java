/*
 * Stores fingerprint templates for keyholders and matches presented prints against them. Template
 * bytes pass through storeFingerprintData on the way in, and through getFingerpintData or
 * updateFingerprintData on the way out. Both directions use the configured secret and the owning
 * user id, or keep the bytes raw when no secret is set. Enrolment goes through createOrUpdate,
 * which deduplicates by an MD5 hash of the raw bytes and writes a history row for each change.
 * findByThumprint uses SourceAFIS to compare a print with the prints of the keyholder assigned to
 * a key, and bumps the success count that findByUserId sorts by; findByThumprintOnly scans every
 * stored print. Each public method without a Session argument opens, clears and closes its own
 * session around the Session overload.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.utils.EncryptionUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.glam.dbo.fingerprint.GlamFingerprint;
import com.elranix.glam.dbo.fingerprint.GlamHisFingerprint;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.Base64;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bouncycastle.crypto.DataLengthException;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.springframework.util.DigestUtils;

public class DaoFingerprint extends DaoNumericId<GlamFingerprint> {

    private static final Logger logger = LogManager.getLogger(DaoGlamSite.class);

    /**
     * Secret for template bytes; when null or empty, bytes are stored and returned unencrypted.
     * Reads decrypt with the current value, so it has to match the value the stored rows were
     * written with.
     */
    private String secret;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public DaoFingerprint() {
    }

    public DaoFingerprint(SessionFactory factory) {
        this.sessionFactory = factory;
    }

    public DaoFingerprint(SessionFactory factory, String encryptionKey) {
        this.sessionFactory = factory;
        this.secret = encryptionKey;
    }

    /**
     * Returns an empty CenterResult when Hibernate fails, so callers cannot tell an error from an
     * empty table.
     */
    public CenterResult<Fingerprint> getAll(int limit, int offset, String order, Criterion filter) {
        CenterResult<Fingerprint> result = new CenterResult<>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve fingerprints. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    public CenterResult<Fingerprint> getAll(Session s, int limit, int offset, String order, Criterion filter) {
        CenterResult<Fingerprint> result = new CenterResult<Fingerprint>();
        Criteria crit = s.createCriteria(GlamFingerprint.class);
        // The count is taken over the filtered fingerprints; limit, offset and order then
        // restrict the returned items.
        if (filter != null) {
            crit.add(filter);
        }
        // Rows skipped further down for missing data are still included in this count, so the
        // count can exceed the number of returned items.
        Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());
            // Clearing the projection and asking for distinct root entities turns the same
            // criteria, filter included, back into an entity query for the page.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            if (order != null && !order.isEmpty()) {
                crit.addOrder(Order.asc(order));
            }
            crit.setFirstResult(offset);
            crit.setMaxResults(limit);
            List<GlamFingerprint> items = crit.list();
            if (items != null) {
                for (GlamFingerprint glamFingerprint : items) {
                    Fingerprint api = new Fingerprint();
                    api.setId(glamFingerprint.getFpId());

                    if (glamFingerprint.getFpData() == null) {
                        logger.error("No data found for " + glamFingerprint.getFpId());
                        continue;
                    }
                    updateFingerprintData(api, glamFingerprint);
                    api.setUserId(glamFingerprint.getFpUserId());

                    result.getList().add(api);
                }
            }
        }
        return result;
    }

    /**
     * Counts the prints owned by the keyholder. The result is 0 both when there are none and when
     * the query fails.
     */
    public Integer getFingerprintCount(String keyholderId) {
        Session s = null;
        int count = 0;
        try {
            s = this.sessionFactory.openSession();
            Number num = (Number) s.createCriteria(GlamFingerprint.class).add(Expression.eq("fpUserId", keyholderId)).setProjection(Projections.count("fpId")).uniqueResult();
            if (num != null) {
                count = num.intValue();
            }
        } catch (HibernateException ex) {
            logger.error("Could not retrieve fingerprints. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return count;
    }

    /**
     * Returns null when the user has no prints, and also when any exception occurs.
     */
    public Fingerprint[] findByUserId(String userId, int maxResults) {
        Session s = null;
        Fingerprint[] fingerprints = null;
        try {
            s = this.sessionFactory.openSession();
            fingerprints = findByUserId(s, userId, maxResults);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve fingerprint by user id. " + ex);
        } catch (Exception ex) {
            logger.error("General exception occured when retrieving fingerprint by id. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return fingerprints;
    }

    /**
     * Fills the API object's data as Base64. It uses the raw bytes when no secret is set;
     * otherwise it uses the bytes decrypted with the secret and the row's user id.
     */
    private void updateFingerprintData(Fingerprint fingerprint, GlamFingerprint glamPrint) {
        if (glamPrint.getFpData() == null) {
            logger.error("No data found for " + glamPrint.getFpId());
            return;
        }
        if (secret == null || secret.isEmpty()) {
            fingerprint.setData(Base64.getEncoder().encodeToString(glamPrint.getFpData()));
            return;
        }
        byte[] encrypted = glamPrint.getFpData();
        byte[] decrypted = null;
        try {
            decrypted = EncryptionUtils.decrypt(encrypted, this.secret, glamPrint.getFpUserId());
        } catch (DataLengthException ex) {
            logger.error("Failed to decode fingerprint [id=" + glamPrint.getFpId() + "]");
        }
        // When decryption fails, a fixed two-byte value is encoded instead, so the data field is
        // still set.
        if (decrypted == null) {
            decrypted = new byte[]{(byte) 0xDE, (byte) 0xAD};
        }
        fingerprint.setData(Base64.getEncoder().encodeToString(decrypted));
    }

    /**
     * Returns the plain template bytes, or null when decryption throws DataLengthException. Both
     * matching loops skip null results.
     */
    public byte[] getFingerpintData(GlamFingerprint glamPrint) {
        if (secret == null || secret.isEmpty()) {
            return glamPrint.getFpData();
        }
        byte[] encrypted = glamPrint.getFpData();
        byte[] decrypted = null;
        try {
            decrypted = EncryptionUtils.decrypt(encrypted, this.secret, glamPrint.getFpUserId());
        } catch (DataLengthException ex) {
            logger.error("Failed to decode fingerprint [id=" + glamPrint.getFpId() + "]");
        }
        return decrypted;
    }

    /**
     * The user id given here must be the one stored in fpUserId, because reads decrypt with the
     * row's fpUserId.
     */
    private void storeFingerprintData(GlamFingerprint glamPrint, byte[] rawFingerprintData, String userId) {
        if (secret == null || secret.isEmpty()) {
            glamPrint.setFpData(rawFingerprintData);
            return;
        }
        byte[] encrypted = EncryptionUtils.encrypt(rawFingerprintData, this.secret, userId);
        glamPrint.setFpData(encrypted);
    }

    public Fingerprint[] findByUserId(Session s, String userId, int maxResults) {
        // Orders by highest fpSuccessMatchCount first, so with a small maxResults the prints that
        // have matched most often are returned. findByThumprint raises that count on each match.
        List<GlamFingerprint> glamFingerprints = s.createCriteria(GlamFingerprint.class)
                .add(Expression.eq("fpUserId", userId))
                .addOrder(Order.desc("fpSuccessMatchCount"))
                .setMaxResults(maxResults)
                .list();
        // No rows gives null rather than an empty array.
        if (glamFingerprints != null && glamFingerprints.size() > 0) {
            int idx = 0;
            Fingerprint[] keyholderPrints = new Fingerprint[glamFingerprints.size()];
            for (GlamFingerprint glamPrint : glamFingerprints) {
                Fingerprint keyholderPrint = new Fingerprint();
                updateFingerprintData(keyholderPrint, glamPrint);
                keyholderPrint.setId(glamPrint.getFpId());
                keyholderPrint.setUserId(glamPrint.getFpUserId());
                keyholderPrints[idx++] = keyholderPrint;
            }
            return keyholderPrints;
        }
        return null;
    }

    /**
     * Any exception, including the TransactionException for unconvertible data, is logged and an
     * empty Result is returned.
     */
    public Result<FingerprintResult> findByThumprint(int keySerial, String base64Thumbprint) {
        Result<FingerprintResult> result = new Result();
        Session s = null;
        try {
            s = this.sessionFactory.openSession();
            result = findByThumprint(s, keySerial, base64Thumbprint);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve fingerprint by print. " + ex);
        } catch (Exception ex) {
            logger.error("General exception occured when retrieving fingerprint by print. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Outcome of a key-based match: the key and its keyholder, plus the matched fingerprint, or
     * null when no stored print scored high enough.
     */
    public final static class FingerprintResult {

        private Fingerprint fingerprint;
        private GlamAccessObjectKey glamKey;
        private GlamObjholder glamObjholder;

        public FingerprintResult(GlamAccessObjectKey key, GlamObjholder keyholder) {
            this(null, key, keyholder);
        }

        public FingerprintResult(Fingerprint fingerprint, GlamAccessObjectKey key, GlamObjholder keyholder) {
            this.fingerprint = fingerprint;
            this.glamKey = key;
            this.glamObjholder = keyholder;
        }

        public Fingerprint getFingerprint() {
            return fingerprint;
        }

        public GlamAccessObjectKey getGlamKey() {
            return glamKey;
        }

        public GlamObjholder getGlamObjholder() {
            return glamObjholder;
        }

        public void setGlamObjholder(GlamObjholder glamObjholder) {
            this.glamObjholder = glamObjholder;
        }

        public void setFingerprint(Fingerprint fingerprint) {
            this.fingerprint = fingerprint;
        }

    }

    /**
     * Matches the provided thumbprint against the {@link GlamFingerprint}s of the
     * {@link GlamObjholder} assigned to the {@link GlamAccessObjectKey} with the given serial number
     *
     * @param keySerialNo
     * @param base64Thumbprint
     * @return Result holding key and keyholder, with the matched fingerprint if one was found
     */
    @SuppressWarnings("rawtypes")
    public Result<FingerprintResult> findByThumprint(Session s, int keySerialNo, String base64Thumbprint) throws Exception {
        Result<FingerprintResult> result = new Result();

        byte[] rawFingerprintData = Base64.getDecoder().decode(base64Thumbprint);
        FingerprintTemplate template = null;
        try {
            // FingerprintCompatibility.convert parses a foreign template format into a SourceAFIS
            // template. Data it rejects is reported as INVALID_FINGERPRINT_PROVIDED.
            template = FingerprintCompatibility.convert(rawFingerprintData);
        } catch (IllegalArgumentException ex) {
            logger.error("Failed to convert provided fingerprint.");
            throw new TransactionException("Invalid fingerprint data", TransactionException.eTransactionError.INVALID_FINGERPRINT_PROVIDED);
        }
        // The presented print is indexed once, so each stored candidate can be scored against it
        // with match.
        FingerprintMatcher matcher = new FingerprintMatcher();
        matcher.index(template);

        GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                .add(Expression.eq("accessObjSerialNo", keySerialNo))
                .uniqueResult();
        if (glamKey == null) {
            logger.warn("Unknown key [" + keySerialNo + "] requesting schedules by fingerprint.");
            return result;
        }
        GlamObjholder glamObjectHolder = glamKey.getObjHolder();
        // Key and keyholder are detached from the session, so the commit of the counter update
        // below cannot flush them.
        s.evict(glamKey);
        s.evict(glamObjectHolder);
        // An unknown key and a key with no keyholder both return a Result with no payload. From
        // here on the payload is set even if no print matches.
        if (glamObjectHolder == null) {
            logger.warn("Key [" + keySerialNo + "] not assigned to any keyholder");
            return result;
        }
        FingerprintResult fingerprintResult = new FingerprintResult(glamKey, glamObjectHolder);
        result.setResult(fingerprintResult);
        List<GlamFingerprint> glamFingerprints = s.createCriteria(GlamFingerprint.class).add(Expression.eq("fpUserId", glamObjectHolder.getUsrId())).list();
        GlamFingerprint glamKeyholderFingerprint = null;
        for (GlamFingerprint glamFingerprint : glamFingerprints) {
            byte[] rawFingerpintData = getFingerpintData(glamFingerprint);
            if (rawFingerpintData == null) {
                logger.error("Fingerprint data was null, possible decryption error!");
                continue;
            }
            FingerprintTemplate candidate = FingerprintCompatibility.convert(rawFingerpintData);
            double score = matcher.match(candidate);
            if (logger.isInfoEnabled()) {
                logger.info("Key [" + keySerialNo + "] Score " + score);
            }
            // The first candidate scoring above 40 is taken and the rest are not scored.
            // Candidates come in whatever order the unordered query returns.
            if (score > 40) {
                glamKeyholderFingerprint = glamFingerprint;
                break;
            }
        }
        if (glamKeyholderFingerprint != null) {
            Fingerprint fp = new Fingerprint();
            // The returned data is the presented print, not the stored template.
            fp.setData(base64Thumbprint);
            fp.setId(glamKeyholderFingerprint.getFpId());
            fp.setUserId(glamKeyholderFingerprint.getFpUserId());
            fingerprintResult.setFingerprint(fp);

            // A bulk HQL update increments the counter directly in the database, in its own
            // transaction, without loading the entity.
            Transaction transaction = s.beginTransaction();
            Query q = s.createQuery("UPDATE GlamFingerprint SET fpSuccessMatchCount = fpSuccessMatchCount + 1 WHERE fpId = :fpId");
            q.setInteger("fpId", glamKeyholderFingerprint.getFpId());
            q.executeUpdate();
            transaction.commit();
        }
        return result;
    }

    public Result<Fingerprint> findByThumprintOnly(String base64Thumbprint) {
        Result<Fingerprint> result = new Result();
        Session s = null;
        try {
            s = this.sessionFactory.openSession();
            result = findByThumprintOnly(s, base64Thumbprint);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve fingerprint by print. " + ex);
        } catch (Exception ex) {
            logger.error("General exception occured when retrieving fingerprint by print. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    public Result<Fingerprint> findByThumprintOnly(Session s, String base64Thumbprint) throws Exception {
        Result<Fingerprint> result = new Result();
        byte[] rawFingerprintData = Base64.getDecoder().decode(base64Thumbprint);
        FingerprintTemplate template = FingerprintCompatibility.convert(rawFingerprintData);
        FingerprintMatcher matcher = new FingerprintMatcher();
        matcher.index(template);
        // limit is the page size and offset is where the next page starts.
        int limit = 0;
        int offset = 0;
        boolean done = false;
        while (!done) {
            List<GlamFingerprint> glamFingerprints = s.createCriteria(GlamFingerprint.class)
                    .setFirstResult(offset)
                    .setMaxResults(limit)
                    .list();
            GlamFingerprint glamKeyholderFingerprint = null;
            for (GlamFingerprint glamFingerprint : glamFingerprints) {
                byte[] rawFingerpintData = getFingerpintData(glamFingerprint);
                if (rawFingerpintData == null) {
                    logger.error("Fingerprint data was null, possible decryption error!");
                    continue;
                }
                FingerprintTemplate candidate = FingerprintCompatibility.convert(rawFingerpintData);
                double score = matcher.match(candidate);
                if (score > 40) {
                    glamKeyholderFingerprint = glamFingerprint;
                    break;
                }
            }
            // A match ends the loop once the page bookkeeping below has run. The Result stays
            // empty if no page matched.
            if (glamKeyholderFingerprint != null) {
                Fingerprint fp = new Fingerprint();
                fp.setData(base64Thumbprint);
                fp.setId(glamKeyholderFingerprint.getFpId());
                fp.setUserId(glamKeyholderFingerprint.getFpUserId());
                result.setResult(fp);
                done = true;
            }
            // without a page size the whole table was read in one pass
            if (limit <= 0 || glamFingerprints.size() < limit) {
                done = true;
            } else {
                offset = offset + limit;
            }
        }
        return result;
    }

    /**
     * create and update behave the same: both run createOrUpdate in one transaction, and
     * createOrUpdate decides between insert and update by hash.
     */
    public Fingerprint create(Fingerprint fingerprint, String userId) throws UnknownEntityException {
        Session s = null;
        try {
            s = this.sessionFactory.openSession();
            Transaction tx = s.beginTransaction();
            fingerprint = createOrUpdate(s, fingerprint, userId);
            tx.commit();
        } catch (HibernateException ex) {
            logger.error("Could not create fingerprint. " + ex);
            throw ex;
        } finally {
            if (s != null) {
                // A transaction is still active here only when commit did not run, for example
                // after UnknownEntityException, so the partial work is rolled back.
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                s.clear();
                s.close();
            }
        }
        return fingerprint;
    }

    public Fingerprint update(Fingerprint fingerprint, String userId) throws UnknownEntityException {
        Session s = null;
        try {
            s = this.sessionFactory.openSession();
            Transaction tx = s.beginTransaction();
            fingerprint = createOrUpdate(s, fingerprint, userId);
            tx.commit();
        } catch (HibernateException ex) {
            logger.error("Could not update fingerprint. " + ex);
            throw ex;
        } finally {
            if (s != null) {
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                s.clear();
                s.close();
            }

        }
        return fingerprint;
    }

    public Fingerprint createOrUpdate(Session s, Fingerprint fingerprint, String lastChangedById) throws UnknownEntityException {
        // The user must exist as a keyholder; otherwise UnknownEntityException is thrown before
        // anything is written.
        GlamObjHolderOnly checkObjHolder = (GlamObjHolderOnly) s.createCriteria(GlamObjHolderOnly.class)
                .add(Expression.eq("usrId", fingerprint.getUserId()))
                .uniqueResult();
        if (checkObjHolder == null) {
            throw new UnknownEntityException("userId", fingerprint.getUserId(), "Unknown user specified");
        }
        s.evict(checkObjHolder);
        GlamFingerprint glamFingerprint = null;
        byte[] rawFingerprintData = Base64.getDecoder().decode(fingerprint.getData());

        // The MD5 of the raw, unencrypted bytes identifies a print. Resubmitting identical bytes
        // updates that row instead of inserting a new one, even for another user, and in that case
        // the row moves to the new user.
        String fingerprintHash = DigestUtils.md5DigestAsHex(rawFingerprintData);
        glamFingerprint = (GlamFingerprint) s.createCriteria(GlamFingerprint.class).add(Expression.eq("fpHash", fingerprintHash)).uniqueResult();

        // saving new fingerprint
        if (glamFingerprint == null) {
            glamFingerprint = new GlamFingerprint();
            glamFingerprint.setFpHash(fingerprintHash);
            glamFingerprint.setFpUserId(fingerprint.getUserId());
            glamFingerprint.setLastChangedBy(lastChangedById);
            // The enrolment schedule id is set only when a row is created; updates keep the stored
            // one.
            glamFingerprint.setEnrolSchedId(fingerprint.getEnrolmentScheduleId());

            storeFingerprintData(glamFingerprint, rawFingerprintData, fingerprint.getUserId());
            s.save(glamFingerprint);
            // Each save or update is paired with a history row built from the entity's current
            // state.
            GlamHisFingerprint hisFingerprint = GlamHisFingerprint.created(glamFingerprint);
            s.save(hisFingerprint);
            // updating exisitng fingerprint
        } else {
            glamFingerprint.setFpUserId(fingerprint.getUserId());
            glamFingerprint.setLastChangedBy(lastChangedById);
            storeFingerprintData(glamFingerprint, rawFingerprintData, fingerprint.getUserId());
            s.update(glamFingerprint);
            GlamHisFingerprint hisFingerprint = GlamHisFingerprint.updated(glamFingerprint);
            s.save(hisFingerprint);
        }
        // The id is copied back so callers learn which row now holds the print.
        fingerprint.setId(glamFingerprint.getFpId());

        return fingerprint;
    }
    
     

}
