/*
 * Collects the locks that a keyholder can currently reach through active latch-replacement site
 * transactions, and returns them as API lock objects. findSchedules opens a session, fetches the
 * matching transactions with findSiteTransaction, and passes each one to validTransaction. Every
 * call gets the same locks map, which findSchedules then converts into DLock objects. If no
 * transactions match, the result is an empty list.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class MaintenanceWorkflow extends BaseWorkflow {

    /**
     * Matches rows for the user that are LATCH_REPLACEMENT, not deleted, not suspended, and either
     * span the current time or have a null start or end. Results are sorted newest start first.
     */
    protected List<GlamSiteTransaction> findSiteTransaction(Session s, String keyholderId) {

        Criteria crit = s.createCriteria(GlamSiteTransaction.class).createAlias("sitePointId", "site");

        // Current time in seconds, matched against the transaction time window.
        Date date = Calendar.getInstance().getTime();
        // Converts milliseconds to whole seconds to match the int columns, so 1,700,000,000,500 ms
        // becomes 1,700,000,000.
        long intDate = date.getTime() / 1000;

        Criterion tds = Expression.le("transactionDateStart", (int) intDate);
        Criterion tde = Expression.ge("transactionDateEnd", (int) intDate);

        Criterion td = Expression.and(tds, tde);
        Criterion nullalbeTime = Expression.disjunction().add(Expression.isNull("transactionDateStart"))
                .add(Expression.isNull("transactionDateEnd"));
        // If either bound is null, the row passes whatever the other bound holds.
        td = Expression.disjunction().add(td).add(nullalbeTime);

        Criterion critLockDown = Expression.eq("isDeleted", false);
        Criterion critSuspended = Expression.eq("isSuspended", false);
        Criterion cTransSched = Expression.conjunction().add(Expression.eq("userId", keyholderId))
                .add(Expression.eq("transactionOperation", SiteTransaction.eOperationType.LATCH_REPLACEMENT))
                .add(td)
                .add(critLockDown)
                .add(critSuspended);
        crit.add(cTransSched);

        // setFirstResult(0) skips no rows and no maximum is set, so every match is returned.
        return crit.addOrder(Order.desc("transactionDateStart"))
                .setFirstResult(0).list();
    }

    /**
     * Hands the transaction and the shared locks map to DaoSiteTransaction.normalSiteAccess. The
     * returned true is ignored by findSchedules.
     */
    protected boolean validTransaction(Session s, HashMap<String, GlamAccessPoint> locks,
            GlamSiteTransaction siteTransaction) throws GlamException {

        // A fresh set is created on each call and is not kept after it returns.
        HashSet<String> maintenanceAssets = new HashSet<>();
        DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);
        daoSiteTrans.normalSiteAccess(s, siteTransaction, siteTransaction.getSitePointId(),  locks, maintenanceAssets, null );

        return true;
    }

    public MaintenanceWorkflow(SessionFactory sessionFactory, IMessageService messageService) {
        super(sessionFactory, messageService);
    }

    public List<DLock> findSchedules(String userId) throws GlamException {

        List<DLock> maintenanceSchedules = new ArrayList<>();
        DatabaseHandler handler = DatabaseHandler.create(sessionFactory);
        // Results go into the list declared outside the lambda, because the lambda's Boolean is
        // not returned to the caller.
        handler.session(s -> {

            List<GlamSiteTransaction> transactions = findSiteTransaction(s, userId);
            if (transactions == null || transactions.isEmpty()) {
                return Boolean.FALSE;
            }

            // One map serves all transactions, so access points with the same key appear only
            // once.
            HashMap<String, GlamAccessPoint> locks = new HashMap<>();
            for (GlamSiteTransaction siteTransaction : transactions) {
                validTransaction(s, locks, siteTransaction);
            }

            ConvertDLock converter = new ConvertDLock();
            // Output order follows HashMap iteration, not the transaction sort order.
            for (GlamAccessPoint glamLock : locks.values()) {
                DLock lock = converter.toAPI(glamLock);
                maintenanceSchedules.add(lock);
            }
            return Boolean.TRUE;
        });
        return maintenanceSchedules;
    }
}
