package com.elranix.sog.logic.dao;

import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoBase;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.SiteATM;
import com.elranix.sog.logic.api.SiteATMLog;
import com.elranix.sog.logic.converter.ConverterSiteAtm;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAssetPK;
import com.elranix.sog.logic.dbo.GlamSiteCashManagement;
import com.elranix.sog.logic.dbo.GlamSiteCashManagementLog;
import com.elranix.sog.logic.dbo.GlamSiteCashManagementPK;
import com.elranix.sog.logic.validator.ValidatorSiteATM;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DaoSiteCashManagement extends DaoBase {

    private static final Logger logger = LogManager.getLogger(DaoSiteCashManagement.class);
    private static final Map<String, String> ORDER_MAP;

    /**
     * Notification ids from the lock event, compared against evt.getNotificationId().
     */
    public static final int UNLOCKING = 2;
    public static final int LOCKING = 3;
    public static final int LATE_LOCKING = 4;

    static {
        Map<String, String> temp = new HashMap<>();
        // This maps API sort names to Hibernate property paths. siteNumber is part of the
        // composite key, so it needs the key path.
        temp.put("siteNumber", "glamSiteCashManagementPK.siteNumber");
        temp.put("porId", "glamSiteCashManagementPK.porId");
        temp.put("siteName", "siteName");
        temp.put("atmName", "endpointName");

        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    /**
     * Constructor.
     *
     * @param factory Hibernate session factory.
     */
    public DaoSiteCashManagement(final SessionFactory factory) {
        sessionFactory = factory;
    }

    public Criterion buildFilter(String siteNumber, String porId, String siteName, String atmName) {

        Criterion filter = null;

        if (!GeneralUtils.isNullOrEmpty(siteNumber)) {
            try {
                // A site number that cannot be parsed is logged and ignored, so the filter is not
                // narrowed by site.
                int intSiteNumber = Integer.parseInt(siteNumber);
                filter = and(filter, Expression.eq("glamSiteCashManagementPK.siteNumber", intSiteNumber));
            } catch (NumberFormatException ex) {
                logger.error("Could not parse siteNumber: " + siteNumber);
            }
        }

        filter = eq(filter, porId, "glamSiteCashManagementPK.porId");
        filter = like(filter, siteName, "siteName");
        filter = like(filter, atmName, "endpointName");

        return filter;
    }

    /**
     * On a Hibernate error this returns an empty result, and the error is only logged.
     */
    public CenterResult<SiteATM> getSiteAtmList(int limit, int offset, String order, Criterion filter) {
        CenterResult<SiteATM> result = new CenterResult<>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            result = getSiteAtmList(s, limit, offset, order, filter);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all operation logic. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * The caller owns the session. Hibernate errors are passed up and not caught here.
     */
    public CenterResult<SiteATM> getSiteAtmList(Session s, int limit, int offset, String order, Criterion filter) throws HibernateException {


        CenterResult<SiteATM> result = new CenterResult<>();
        Criteria crit = s.createCriteria(GlamSiteCashManagement.class);

        if (filter != null) {
            crit.add(filter);
        }

        // Only the keys in ORDER_MAP can choose the sort property. Any other or null order sorts
        // by site number.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "glamSiteCashManagementPK.siteNumber";

        // The row count is taken before limit and offset are applied, so the count covers every
        // matching row, not just one page.
        Number num = (Number) crit.setProjection(Projections.rowCount()).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());

            // The projection is cleared and the result transformer reset to ROOT_ENTITY so that
            // the same criteria returns whole entities instead of the count. Without the reset,
            // setProjection would leave the criteria in projection mode.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.ROOT_ENTITY);

            Iterator<GlamSiteCashManagement> it = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list().iterator();

            GlamSiteCashManagement glamCashMan;
            while (it.hasNext()) {
                glamCashMan = it.next();
                result.getList().add(ConverterSiteAtm.fromDbo(glamCashMan));
            }
        }

        return result;
    }

    /**
     * Adds a list of information about SiteATM cash management machines.
     *
     * @param atmList object to be added.
     * @param errors Multi service errors.
     * @return list of added operations.
     */
    public List<SiteATM> addUpdateAtmList(final List<SiteATM> atmList, MultiServiceErrorList<SiteATM> errors) {
        Session s = null;
        List<SiteATM> trans = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            trans = addUpdateAtmList(s, atmList, errors);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not at atm list. " + ex.getMessage());

            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            // A failure anywhere in the batch is reported as a single error attached to an empty
            // SiteATM, and null is returned.
            InternalServerError e = new InternalServerError(ex.getMessage(), "SFC_ERROR");
            MultiServiceError<SiteATM> err = new MultiServiceError<>(new SiteATM());
            err.getErrors().add(e);
            errors.getMultiErrors().add(err);

        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        // This is null if the transaction failed.
        return trans;
    }

    /**
     * Adds a list of information about SiteATM cash management machines.
     *
     * @param s session.
     * @param atmList list of site atm list to add.
     * @param errors Multi service errors.
     * @return list of added atm lists.
     * @throws HibernateException on hibernate errors.
     */
    public List<SiteATM> addUpdateAtmList(final Session s, final List<SiteATM> atmList, MultiServiceErrorList<SiteATM> errors) throws HibernateException {
        List<SiteATM> trans = new ArrayList<>();

        ValidatorSiteATM validate = new ValidatorSiteATM();
        ValidationErrorList validateErrors;

        // The user id is read once and stamped on every row in the batch.
        String userId = SecurityUtils.getUserId();

        // An item that fails validation only adds errors and is skipped. The other items are still
        // saved.
        for (SiteATM atm : atmList) {

            validateErrors = validate.validate(atm);
            if (!validateErrors.getValidationErrorList().isEmpty()) {
                logger.warn("Validation errors on this request: " + atm.toString());
                MultiServiceError<SiteATM> err = new MultiServiceError<>(atm);
                err.getErrors().addAll(validateErrors.getValidationErrorList());
                errors.getMultiErrors().add(err);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding atm: " + atm.getAtmName() + " porId: " + atm.getPorId());
                }

                // check if this machine is already in existence on different site, if it is in same. modify it, else delete the current PK
                GlamSiteCashManagement glamSiteATM = (GlamSiteCashManagement) s.createCriteria(GlamSiteCashManagement.class).add(Expression.eq("glamSiteCashManagementPK.porId", atm.getPorId())).uniqueResult();

                if (glamSiteATM == null) {
                    // The ATM machine is not in the database. Simply add it.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating new cash management ATM.");
                    }

                    GlamSiteCashManagement newGlamSiteATM = ConverterSiteAtm.fromAPI(atm);
                    newGlamSiteATM.setIsDeleted(false);
                    newGlamSiteATM.setLastChangedBy(userId);

                    s.save(newGlamSiteATM);

                    trans.add(atm);

                } else {
                    // The site number is unchanged, so the existing row is updated in place.
                    // Because its key stays the same, no delete is needed.
                    if (glamSiteATM.getGlamSiteCashManagementPK().getSiteNumber() == atm.getSiteNumber()) {
                        // This ATM machine is still in that site.
                        if (logger.isDebugEnabled()) {
                            logger.debug("This ATM is still at the same site.");
                        }

                        ConverterSiteAtm.update(glamSiteATM, atm);
                        s.update(glamSiteATM);

                        trans.add(atm);

                    } else {
                        // This machine used to be in site A, but it is currently under site B.
                        // The old entry is removed and a new one is saved under the new site.
                        if (logger.isDebugEnabled()) {
                            logger.debug("This ATM is now at a different site!");
                        }

                        // The old row is deleted and flushed before the new one is saved, so the
                        // database sees the delete before the insert for the same porId. The clear
                        // that follows detaches every object the session holds, including those
                        // loaded or saved earlier in this loop.
                        s.delete(glamSiteATM);
                        s.flush();
                        s.clear();

                        GlamSiteCashManagement newGlamSiteATM = ConverterSiteAtm.fromAPI(atm);
                        newGlamSiteATM.setIsDeleted(false);
                        newGlamSiteATM.setLastChangedBy(userId);

                        s.save(newGlamSiteATM);
                        trans.add(atm);
                    }
                }
            }
        }

        return trans;
    }

    /**
     * Adds a list of information about SiteATM cash management machines.
     *
     * @param s session.
     * @param atmList list of site atm list to add.
     * @param errors List that validation and persistence errors are added to.
     * @return list of added atm lists.
     * @throws HibernateException on hibernate errors.
     */
    public List<SiteATM> altAddUpdateAtmList(final Session s, final List<SiteATM> atmList, ServiceErrorList errors) throws HibernateException {
        List<SiteATM> trans = new ArrayList<>();

        ValidatorSiteATM validate = new ValidatorSiteATM();
        ValidationErrorList validateErrors;

        String userId = SecurityUtils.getUserId();

        for (SiteATM atm : atmList) {

            validateErrors = validate.validate(atm);
            if (!validateErrors.getValidationErrorList().isEmpty()) {
                logger.warn("Validation errors on this request: " + atm.toString());
                errors.addAll(validateErrors.getValidationErrorList());
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding atm: " + atm.getAtmName() + " porId: " + atm.getPorId());
                }

                try {
                    GlamSiteCashManagement newGlamSiteATM = ConverterSiteAtm.fromAPI(atm);
                    newGlamSiteATM.setIsDeleted(false);
                    newGlamSiteATM.setLastChangedBy(userId);
                    // saveOrUpdate decides between insert and update using the key built from the
                    // request. Unlike addUpdateAtmList, it does not remove a row with the same
                    // porId that sits under another site.
                    s.saveOrUpdate(newGlamSiteATM);
                    trans.add(atm);
                } catch (HibernateException ex) {

                    // This rolls back the caller's whole transaction, not just this item, and the
                    // loop then stops, since the session cannot be used for the remaining items.
                    if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                        trans.clear();
                    }

                    logger.error("Could not add new site schema asset. " + ex);

                    if (ex.getCause() != null && ex.getCause() instanceof SQLException) {
                        SQLException sqlEx = (SQLException) ex.getCause();
                        // Error code 1062 is MySQL's duplicate-key error. It is reported as two
                        // uniqueness errors instead of a server error.
                        if (sqlEx.getErrorCode() == 1062) {
                            logger.error("Duplicate operation and asset rule was found!");
                            UniquenessError error = new UniquenessError();
                            error.setFieldName("assetId");
                            error.setIsRequired(true);
                            errors.add(error);

                            error = new UniquenessError();
                            error.setFieldName("operationId");
                            error.setIsRequired(true);
                            errors.add(error);
                        } else {
                            errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
                        }
                    } else {
                        errors.add(new InternalServerError(ex.getMessage(), "SFC_ERROR"));
                    }
                    break;
                }
            }
        }

        return trans;
    }

    /**
     * Gets a list of GlamSiteCashManagement using auto-completion for
     * GlamSiteCashManagement.porId column.
     *
     * @param desc The supplied text that will be used to match GlamSite
     * descriptions
     * @param match Match Style.<br><br>"ew"=Ends with Text<br>"bw"=Begins with
     * Text<br>"" (blank)=Anywhere Within Text
     * @param limit Specifies how many matches will be returned.
     * @param isDeleted Specifies whether to return only deleted entries instead of non-deleted ones.
     * @return A list of GlamsiteCashManagement that match the <code>desc</code>
     * description.
     */
    public List<GlamSiteCashManagement> getAutoAtmSerial(String desc, String match, int limit, boolean isDeleted) {
        return getAutoCashManagement(desc, match, limit, isDeleted, "glamSiteCashManagementPK.porId");
    }

    /**
     * Gets a list of GlamSiteCashManagement using auto-completion for
     * GlamSiteCashManagement.siteName column.
     *
     * @param desc The supplied text that will be used to match GlamSite
     * descriptions
     * @param match Match Style.<br><br>"ew"=Ends with Text<br>"bw"=Begins with
     * Text<br>"" (blank)=Anywhere Within Text
     * @param limit Specifies how many matches will be returned.
     * @param isDeleted Specifies whether to return only deleted entries instead of non-deleted ones.
     * @return A list of GlamsiteCashManagement that match the <code>desc</code>
     * description.
     */
    public List<GlamSiteCashManagement> getAutoSiteName(String desc, String match, int limit, boolean isDeleted) {
        return getAutoCashManagement(desc, match, limit, isDeleted, "siteName");
    }

    /**
     * Gets a list of GlamSiteCashManagement using auto-completion for
     * GlamSiteCashManagement.endpointName column.
     *
     * @param desc The supplied text that will be used to match GlamSite
     * descriptions
     * @param match Match Style.<br><br>"ew"=Ends with Text<br>"bw"=Begins with
     * Text<br>"" (blank)=Anywhere Within Text
     * @param limit Specifies how many matches will be returned.
     * @param isDeleted Specifies whether to return only deleted entries instead of non-deleted ones.
     * @return A list of GlamsiteCashManagement that match the <code>desc</code>
     * description.
     */
    public List<GlamSiteCashManagement> getAutoAtmName(String desc, String match, int limit, boolean isDeleted) {
        return getAutoCashManagement(desc, match, limit, isDeleted, "endpointName");
    }

    /**
     * Gets a list of GlamSiteCashManagement that match the <code>desc</code>
     * description.
     *
     * @param desc The supplied text that will be used to match GlamSite
     * descriptions
     * @param match Match Style.<br><br>"ew"=Ends with Text<br>"bw"=Begins with
     * Text<br>"" (blank)=Anywhere Within Text
     * @param limit Specifies how many matches will be returned.
     * @param isDeleted Specifies whether to return only deleted entries instead of non-deleted ones.
     * @return A list of GlamsiteCashManagement that match the <code>desc</code>
     * description.
     */
    public List<GlamSiteCashManagement> getAutoCashManagement(String desc, String match, int limit, boolean isDeleted, String column) {
        List<GlamSiteCashManagement> result = new ArrayList<>();
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getAutoCashManagement(s, desc, match, limit, isDeleted, column);
        } catch (HibernateException ex) {
            logger.error("Could not retrieve all glam sites. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Gets a list of GlamSiteCashManagement that match the <code>desc</code>
     * description.
     *
     * @param s session
     * @param desc The supplied text that will be used to match GlamSite
     * descriptions
     * @param match Match Style.<br><br>"ew"=Ends with Text<br>"bw"=Begins with
     * Text<br>"" (blank)=Anywhere Within Text
     * @param limit Specifies how many matches will be returned.
     * @param isDeleted Specifies whether to return only deleted entries instead of non-deleted ones.
     * @param column table column name
     * @return A list of GlamsiteCashManagement that match the <code>desc</code>
     * description.
     */
    public List<GlamSiteCashManagement> getAutoCashManagement(Session s, String desc, String match, int limit, boolean isDeleted, String column) {
        Criterion crit = null;
        // Only null or empty, "bw" and "ew" set a text condition. Any other match value adds no
        // text condition here.
        if (match == null || match.isEmpty()) {
            crit = Expression.like(column, "%" + desc + "%");
        } else if ("bw".equals(match)) {
            crit = Expression.like(column, desc + "%");
        } else if ("ew".equals(match)) {
            crit = Expression.like(column, "%" + desc);
        }

        if (!isDeleted) {
            // Rows whose isDeleted is null count as not deleted.
            crit = and(crit, or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)));
        } else {
            crit = and(crit, Expression.eq("isDeleted", true));
        }

        Order order = Order.desc(column);

        if (logger.isDebugEnabled()) {
            logger.debug("Getting locks...");
        }

        List<GlamSiteCashManagement> cashManagements = new ArrayList<>();
        Criteria mainCrit = s.createCriteria(GlamSiteCashManagement.class);
        mainCrit.add(crit);
        // Results are ordered by the matched column in descending order, then cut to limit.
        cashManagements = mainCrit.setMaxResults(limit).addOrder(order).list();

        return cashManagements;
    }

    /**
     * Logs a site lock operation in a cash management device.
     *
     * @param glamLock Lock that cash operation.
     * @param glamKey key used to unlock the cash management device
     * @param evt Notification from the cash management device (unlocking,
     * locking, late locking)
     */
    public void logCashManagement(GlamAccessPoint glamLock, GlamAccessObjectKey glamKey, DEventLogStaticLock evt) {
        Session s = null;
        List<SiteATM> trans = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            logCashManagement(s, glamLock, glamKey, evt);

            // Commit happens only after the log row is saved. Any Hibernate error rolls back and
            // is only logged, so the caller sees no failure.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not log cash management log entry. " + ex.getMessage());

            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * Logs a site lock operation in a cash management device.
     *
     * @param s session
     * @param glamLock Lock that cash operation.
     * @param glamKey key used to unlock the cash management device
     * @param evt Notification from the lock (unlocking, locking, late locking)
     */
    public void logCashManagement(Session s, GlamAccessPoint glamLock, GlamAccessObjectKey glamKey, DEventLogStaticLock evt) {

        // If the lock is linked to several site assets, only the first one returned is used.
        List<GlamSiteApAsset> lockSiteAssets = s.createCriteria(GlamSiteApAsset.class)
                .add(Expression.eq("accessPointId", glamLock.getAccessPointId()))
                .setMaxResults(1)
                .list();

        if (lockSiteAssets != null && !lockSiteAssets.isEmpty()) {
            GlamSiteApAsset lockSiteAsset = lockSiteAssets.get(0);
            // If the site has no number, nothing is logged for this event.
            if (lockSiteAsset.getGlamSite().getSiteNumber() == null) {
                logger.error("Lock " + glamLock.getAccessPointId() + " has not site number defined.");
                return;
            }

            // Cash management machines registered for the lock's site.
            List<GlamSiteCashManagement> cashManInfo = s.createCriteria(GlamSiteCashManagement.class)
                    .add(Expression.eq("glamSiteCashManagementPK.siteNumber", lockSiteAsset.getGlamSite().getSiteNumber()))
                    .list();

            if (cashManInfo != null) {
                GlamSiteCashManagement activeInfo = null;

                for (GlamSiteCashManagement cashMan : cashManInfo) {
                    // The match is made on the asset's primary serial. The alternate serial is
                    // only copied and is never used for the match.
                    if (GeneralUtils.equals(cashMan.getGlamSiteCashManagementPK().getPorId(), lockSiteAsset.getApAssetSerial())) {
                        activeInfo = cashMan;
                        break;
                    }
                }

                GlamSiteCashManagementLog glamCashLog = new GlamSiteCashManagementLog();
                // The log id is a random UUID string, so it never comes from the device.
                glamCashLog.setId(UUID.randomUUID().toString());
                glamCashLog.setAccessPointId(glamLock.getAccessPointId()); // last access point
                glamCashLog.setAssetId(lockSiteAsset.getGlamSiteApAssetPK().getAssetId()); // asset id.
                glamCashLog.setConfirmationStatus(SiteATMLog.eConfirmationStatus.UNCONFIRMED);
                glamCashLog.setSiteNumber(lockSiteAsset.getGlamSite().getSiteNumber());

                // porId is set only when the asset serial matches a machine registered for the
                // site. Otherwise the log is saved without a porId.
                if (activeInfo != null) {
                    // this is a known cash management machine.
                    glamCashLog.setPorId(lockSiteAsset.getApAssetSerial());

                    if (GeneralUtils.isNotNullOrEmpty(lockSiteAsset.getApAssetSerialAlt())) {
                        glamCashLog.setPorIdAlt(lockSiteAsset.getApAssetSerialAlt());
                    }
                }

                glamCashLog.setNotificationStatus(SiteATMLog.eNotificationStatus.PENDING);

                // Only notification ids 3 (LOCKING) and 4 (LATE_LOCKING) are recorded as CLOSED.
                // Every other id, including 2 (UNLOCKING), is recorded as OPENED.
                if (evt.getNotificationId() == LOCKING || evt.getNotificationId() == LATE_LOCKING) {
                    glamCashLog.setOperation(SiteATMLog.eOperation.CLOSED);
                } else {
                    glamCashLog.setOperation(SiteATMLog.eOperation.OPENED);
                }

                glamCashLog.setSitePointId(lockSiteAsset.getGlamSite().getSitePointId());
                glamCashLog.setTimeEventOccured(evt.getLoggedTime());
                glamCashLog.setAccessObjectId(glamKey.getAccessObjectId());
                glamCashLog.setUsrId(glamKey.getUserId());

                s.save(glamCashLog);
            } else {
                logger.warn("Unknown cash management asset.");
            }
        }
    }

    /**
     * Confirms a list of Cash management logs.
     *
     * @param logs cash management logs to be confirmed.
     * @return a list of confirmed logs.
     */
    public List<SiteATMLog> confirmCashManagement(List<SiteATMLog> logs) {

        Session s = null;
        List<SiteATMLog> atmLogs = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            atmLogs = confirmCashManagement(s, logs);

            // All confirmations commit together. On error, null is returned and none are kept.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not confirm cash management log entries. " + ex.getMessage());
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return atmLogs;
    }

    /**
     * Confirms a list of Cash management logs.
     *
     * @param s session
     * @param logs cash management logs to be confirmed.
     * @return a list of confirmed logs.
     */
    public List<SiteATMLog> confirmCashManagement(Session s, List<SiteATMLog> logs) {

        List<SiteATMLog> confirmedLogs = new ArrayList<>();

        if (logs != null && !logs.isEmpty()) {
            // The query is built once and reused for each log, with both parameters set again on
            // every pass.
            Query q = s.createQuery("UPDATE GlamSiteCashManagementLog set confirmationStatus = :confirmationStatus " + "WHERE id = :id");

            for (SiteATMLog log : logs) {
                q.setParameter("confirmationStatus", SiteATMLog.eConfirmationStatus.CONFIRMED);
                q.setParameter("id", log.getId());

                int updateCount = q.executeUpdate();

                // A log is returned as confirmed only if its id matched a row. Unknown ids are
                // silently left out.
                if (updateCount > 0) {
                    confirmedLogs.add(log);
                }
            }

        }

        return confirmedLogs;
    }

    /**
     * Builds a criterion for the usage by <code>getCashManagementLogs</code>.
     *
     * @param siteNumber Site number of the supplied cash log entries.
     * @param porId POR ID of the supplied cash management machine.
     * @param confirmationStatus Confirmation status. This should be an enum
     * from <code>SiteAtmLog</code>
     * @return criterion that matches the inputs supplied.
     */
    public Criterion buildCashLogsFilter(String siteNumber, String porId, String confirmationStatus) {
        Criterion filter = null;

        if (!GeneralUtils.isNullOrEmpty(siteNumber)) {
            try {
                // As in buildFilter, an unparsable site number adds no site condition.
                int intSiteNumber = Integer.parseInt(siteNumber);
                filter = and(filter, Expression.eq("siteNumber", intSiteNumber));
            } catch (NumberFormatException ex) {
                logger.error("Could not parse siteNumber: " + siteNumber);
            }
        }

        filter = eq(filter, porId, "porId");

        if (GeneralUtils.isNotNullOrEmpty(confirmationStatus)) {

            SiteATMLog.eConfirmationStatus enumConfirmStatus = SiteATMLog.eConfirmationStatus.UNCONFIRMED;
            try {
                enumConfirmStatus = SiteATMLog.eConfirmationStatus.fromValue(confirmationStatus);
            } catch (IllegalArgumentException ex) {
                logger.warn("Unknown confirmation enum. " + confirmationStatus);
            }
            // An unrecognised status string does not drop the condition. The filter falls back to
            // UNCONFIRMED.
            filter = and(Expression.eq("confirmationStatus", enumConfirmStatus), filter);
        }

        return filter;
    }

    /**
     * Gets a filtered list of cash management logs, newest first.
     *
     * @param limit number of logs to return.
     * @param offset offset of the result.
     * @param order unused; results are ordered by event time.
     * @param filter filter
     * @return list of matching logs.
     */
    public CenterResult<SiteATMLog> getCashManagementLogs(int limit, int offset, String order, Criterion filter) {
        CenterResult<SiteATMLog> result = new CenterResult<>();
        Session s = null;

        try {
            s = sessionFactory.openSession();
            result = getCashManagementLogs(s, limit, offset, order, filter);

        } catch (HibernateException ex) {
            logger.error("Could not retrieve all operation logic. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Gets a filtered list of cash management logs, newest first.
     *
     * @param s session.
     * @param limit number of logs to return.
     * @param offset offset of the result.
     * @param order unused; results are ordered by event time.
     * @param filter filter
     * @return list of matching logs.
     * @throws HibernateException on hibernate errors.
     */
    public CenterResult<SiteATMLog> getCashManagementLogs(Session s, int limit, int offset, String order, Criterion filter) throws HibernateException {
        CenterResult<SiteATMLog> result = new CenterResult<>();

        Criteria crit = s.createCriteria(GlamSiteCashManagementLog.class);

        if (filter != null) {
            crit.add(filter);
        }

        // Logs are always sorted newest first by event time, whatever order is passed in.
        String hibOrder = "timeEventOccured";

        Number num = (Number) crit.setProjection(Projections.rowCount()).uniqueResult();

        if (num != null) {
            int rowCount = num.intValue();
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.ROOT_ENTITY);

            Iterator<GlamSiteCashManagementLog> it = crit.addOrder(Order.desc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list().iterator();

            GlamSiteCashManagementLog glamCashMan;
            while (it.hasNext()) {
                glamCashMan = it.next();

                SiteATMLog cashLog = new SiteATMLog();
                cashLog.setId(glamCashMan.getId());
                cashLog.setUserId(glamCashMan.getUsrId());
                cashLog.setAccessObjectId(glamCashMan.getAccessObjectId());
                cashLog.setAccessPointId(glamCashMan.getAccessPointId());
                cashLog.setSitePointId(glamCashMan.getSitePointId());
                cashLog.setAssetId(glamCashMan.getAssetId());
                cashLog.setOperation(glamCashMan.getOperation());
                cashLog.setConfirmation(glamCashMan.getConfirmationStatus());
                cashLog.setEventOccured(glamCashMan.getTimeEventOccured());
                cashLog.setNotified(glamCashMan.getNotificationStatus());
                cashLog.setSiteNumber(glamCashMan.getSiteNumber());
                cashLog.setPorId(glamCashMan.getPorId());
                cashLog.setPorIdAlt(glamCashMan.getPorIdAlt());

                // The site asset is looked up by its full composite key of site point and asset
                // id.
                GlamSiteApAssetPK pk = new GlamSiteApAssetPK(glamCashMan.getSitePointId(), glamCashMan.getAssetId());
                GlamSiteApAsset glamSiteAsset = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class).add(Expression.eq("glamSiteApAssetPK", pk)).uniqueResult();

                if (glamSiteAsset == null) {
                    logger.warn("Site [" + glamCashMan.getSitePointId() + "] does not have this asset [" + glamCashMan.getAssetId() + "] anymore.");
                    // A log whose site asset no longer exists is left out. The count is lowered
                    // only for rows skipped on this page, so the count is the total minus those
                    // skipped here. For example, 50 matches with 2 skipped on the current page
                    // reports 48.
                    rowCount--;
                    continue;
                }

                // A log without a porId takes its site name from the site point instead of a cash
                // management row.
                if (GeneralUtils.isNotNullOrEmpty(glamCashMan.getPorId())) {
                    GlamSiteCashManagementPK cashPK = new GlamSiteCashManagementPK(glamCashMan.getSiteNumber(), glamCashMan.getPorId());

                    GlamSiteCashManagement cashMangement = (GlamSiteCashManagement) s.createCriteria(GlamSiteCashManagement.class).add(Expression.eq("glamSiteCashManagementPK", cashPK)).uniqueResult();

                    if (cashMangement != null) {
                        cashLog.setSiteName(cashMangement.getSiteName());
                        cashLog.setAtmName(cashMangement.getEndpointName());
                    }
                } else {
                    cashLog.setSiteName(glamSiteAsset.getGlamSite().getGlamPoint().getPointDesc());
                }

                cashLog.setGlamAssetName(glamSiteAsset.getGlamSchemaAsset().getSchasName());

                result.getList().add(cashLog);
            }

            result.setCount(rowCount);
        }

        return result;
    }
}
