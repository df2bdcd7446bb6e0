/*
 * Reads and updates alarm severity rows through Hibernate sessions opened from the sessionFactory
 * field inherited from DaoNumericId. updateColourSchema looks up the rows whose severityId is 6
 * and 4 and copies the alarm and warning colours from SystemDetails into them when they differ,
 * recording who changed them. Both changes go in one transaction that is committed once or rolled
 * back on HibernateException. getSeverityList loads every row in its own transaction. Each public
 * method opens its own session and clears and closes it in finally.
 */
package com.elranix.glam.dao.iot;

import com.google.common.base.Objects;
import com.elranix.glam.api.SystemDetails;
import com.elranix.glam.dbo.iot.GlamAlarmSeverity;
import com.elranix.krest.dao.DaoNumericId;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class GlamAlarmSeverityDao extends DaoNumericId<GlamAlarmSeverity> {
    private final static Logger logger = Logger.getLogger(GlamAlarmSeverityDao.class);

    public GlamAlarmSeverityDao() { }

    /**
     * Assigns the inherited sessionFactory field, which both public methods open their sessions
     * from.
     */
    public GlamAlarmSeverityDao(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * uniqueResult gives null when no row has this severityId, which callers check before use; it
     * throws a HibernateException if more than one row matches.
     */
    private GlamAlarmSeverity findBySeverity(Session s, Short severity) {
        return (GlamAlarmSeverity) s.createCriteria(GlamAlarmSeverity.class)
                .add(Expression.eq("severityId", severity)).uniqueResult();
    }

    public void updateColourSchema(SystemDetails systemDetails, String lastChangedBy) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            final GlamAlarmSeverity critical = findBySeverity(s, (short)6);
            // The row is left alone when it is missing, when no colour is supplied, or when the
            // stored colour already equals the new one, so an unchanged colour keeps its old
            // lastChangedBy.
            if (critical != null && systemDetails.getIotAlarmColour() != null &&
                    !Objects.equal(systemDetails.getIotAlarmColour(), critical.getSeverityColour())) {
                critical.setSeverityColour(systemDetails.getIotAlarmColour());
                critical.setLastChangedBy(lastChangedBy);
                s.update(critical);
            }
            final GlamAlarmSeverity warning = findBySeverity(s, (short)4);
            if (warning != null && systemDetails.getIotWarningColour() != null &&
                    !Objects.equal(systemDetails.getIotWarningColour(), warning.getSeverityColour())) {
                warning.setSeverityColour(systemDetails.getIotWarningColour());
                warning.setLastChangedBy(lastChangedBy);
                s.update(warning);
            }
            // One commit covers both rows, so if the second lookup throws, the change to the first
            // row is rolled back too.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            // The exception is logged and not rethrown, so callers get no sign that the update
            // failed.
            logger.error("Could not update severity schema. " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
        } finally { if (s != null) { s.clear(); s.close();}}
    }

    public List<GlamAlarmSeverity> getSeverityList() {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            // The criteria has no restriction, so this loads every severity row.
            final List<GlamAlarmSeverity> items = s.createCriteria(GlamAlarmSeverity.class).list();
            s.getTransaction().commit();
            return items;
        } catch (HibernateException ex) {
            logger.error("Could not update severity schema. " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
        } finally { if (s != null) { s.clear(); s.close();}}
        // Reached only after a HibernateException, so callers get null rather than an empty list.
        return null;
    }
}
