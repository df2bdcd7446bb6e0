/*
 * Builds Hibernate Criterion filters from string request parameters and runs them against
 * GlamObjholder keyholder records. It also performs the keyholder writes: adding, updating,
 * deleting, converting to a system user and flagging a password change. The build methods refer to
 * join aliases such as "accessobject", "supervisor", "domain", "tag", "schedule" and
 * "stakeholder". getCount and getKeyholders create each alias with a left join only when the
 * matching filter argument is non-null, so each filter must go in its matching slot. Several write
 * operations come in pairs: one opens its own session and transaction and delegates to a
 * Session-taking variant, which joins the caller's transaction and lets HibernateException
 * propagate. Adding, updating, deleting and password-change requests also record a
 * GlamHisObjholder history row in the same session.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.Domain;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.api.Tag;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderHistory;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamObjholderUnsafePointPK;
import com.elranix.glam.dbo.GlamSystemPasswordPolicy;
import com.elranix.glam.dbo.GlamSystemUserOnly;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagObjectHolder;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.hibernate.ExpressionUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.spring.security.PasswordHash;
import com.elranix.spring.security.PasswordHashDetails;

import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.RuleResult;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;

/**
 * GlamObjholder is the entity type handed to the base Dao, whose sessionFactory, add, update,
 * and() and getCount(Class, Criterion) are used below without being declared in this class.
 */
public class KeyholderDao extends Dao<GlamObjholder> {

    private static final Logger logger = LogManager.getLogger(KeyholderDao.class);

    public KeyholderDao() {
    }

    /**
     * Returns null when no condition is added, and callers such as getCount then skip the
     * restriction. firstName, lastName and isKeyAssigned are read without a null check, so callers
     * must pass empty strings for them when unused. The other parameters may be null.
     */
    public Criterion buildFilter(
            String activeOnly,
            String firstName,
            String lastName,
            String isKeyAssigned,
            String userId,
            String isOwner,
            String contactCell,
            String contactEmail,
            String contactWork,
            String userName) {

        // Starts as null, and each non-empty parameter ANDs one more condition onto it through the
        // inherited and().
        Criterion filter = null;

        if (userId != null && !userId.isEmpty()) {
            // userId may name several ids, which FilterUtils.getStringIdRange turns into an array
            // matched with IN on usrId.
            String[] ids = FilterUtils.getStringIdRange(userId);
            filter = and(filter, Expression.in("usrId", ids));
        }

        // The comparison ignores case. "false" selects rows whose active flag is false or null.
        // Any other non-empty value selects active keyholders only, so "no" or "0" also means
        // active.
        if (activeOnly != null && !activeOnly.isEmpty()) {
            if (activeOnly.toLowerCase().equals("false")) {
                Criterion inactive
                        = Expression.disjunction()
                        .add(Expression.eq("objholderActive", false))
                        .add(Expression.isNull("objholderActive"));
                filter = and(filter, inactive);
            } else {
                filter = and(filter, Expression.eq("objholderActive", true));
            }
        }

        if (!firstName.isEmpty()) {
            // A '*' typed by the user becomes the SQL LIKE wildcard '%'. For example, "Jo*"
            // becomes "Jo%" and matches any first name starting with Jo.
            firstName = firstName.replace('*', '%');
            filter = and(filter, Expression.like("usrFirstname", firstName));
        }

        if (!lastName.isEmpty()) {
            lastName = lastName.replace('*', '%');
            filter = and(filter, Expression.like("usrLastname", lastName));
        }

        // Only "true" and "false" (any case) have an effect. "true" keeps keyholders whose
        // glamAccessObjects collection has at least one entry, and "false" keeps those with none.
        // Any other value adds nothing.
        if (!isKeyAssigned.isEmpty()) {
            if (isKeyAssigned.toLowerCase().equals("true")) {
                filter = and(filter, Expression.isNotEmpty("glamAccessObjects"));
            } else if (isKeyAssigned.toLowerCase().equals("false")) {
                filter = and(filter, Expression.isEmpty("glamAccessObjects"));
            }
        }

        // Null is handled the other way round from activeOnly. "false" matches only an explicit
        // false, while any other non-empty value also counts a null owner flag as owner.
        if (isOwner != null && !isOwner.isEmpty()) {
            if (isOwner.toLowerCase().equals("false")) {
                filter = and(filter, Expression.eq("objholderIsOwner", false));
            } else {
                Criterion owner
                        = Expression.disjunction()
                        .add(Expression.eq("objholderIsOwner", true))
                        .add(Expression.isNull("objholderIsOwner"));
                filter = and(filter, owner);
            }
        }

        // The three contact fields and the user name use the same '*'-to-'%' wildcard rule as the
        // names, but unlike firstName and lastName they accept null.
        if (contactCell != null && !contactCell.isEmpty()) {
            contactCell = contactCell.replace('*', '%');
            filter = and(filter, Expression.like("usrContactCellNo", contactCell));
        }

        if (contactEmail != null && !contactEmail.isEmpty()) {
            contactEmail = contactEmail.replace('*', '%');
            filter = and(filter, Expression.like("usrContactEmail", contactEmail));
        }

        if (contactWork != null && !contactWork.isEmpty()) {
            contactWork = contactWork.replace('*', '%');
            filter = and(filter, Expression.like("usrContactWorkNo", contactWork));
        }

        if (userName != null && !userName.isEmpty()) {
            userName = userName.replace('*', '%');
            filter = and(filter, Expression.like("usrUsername", userName));
        }

        return filter;
    }

    /**
     * Conditions name the "accessobject" alias, which getCount and getKeyholders create only when
     * this Criterion is passed as their filterAccessObj argument. Returns null when both
     * parameters are empty.
     */
    public Criterion buildAccessObjFilter(
            String isKeyAssigned,
            String boxNo) {
        Criterion filter = null;

        if (isKeyAssigned != null && !isKeyAssigned.isEmpty()) {
            // The alias comes from a left join, so "false" keeps keyholders with no access object
            // at all, or with any access object whose userId is null. Any other non-empty value
            // keeps only joined rows whose access object has a userId.
            if (isKeyAssigned.toLowerCase().equals("false")) {
                // Is not assigned
                filter = and(filter, Expression.isNull("accessobject.userId"));
            } else {
                filter = and(filter, Expression.isNotNull("accessobject.userId"));
            }

        }

        if (boxNo != null && !boxNo.isEmpty()) {
            boxNo = boxNo.replace('*', '%');
            // Box numbers follow the same '*' wildcard rule; for example, "A1*" becomes "A1%".
            filter = and(filter, Expression.like("accessobject.keyBoxNo", boxNo));
        }

        return filter;
    }

    /**
     * Acts only when domained is true. domainId wins over notDomainId when both are given, and
     * null or empty lists leave the result null. The "domain" alias exists only when this
     * Criterion is passed as domainFilter to getCount or getKeyholders.
     */
    public Criterion buildDomainFilter(
            boolean domained,
            ArrayList<Integer> domainId,
            ArrayList<Integer> notDomainId) {

        Criterion filter = null;

        if (domained) {
            if (domainId != null && !domainId.isEmpty()) {
                Integer[] ids = domainId.toArray(new Integer[domainId.size()]);
                if (ids != null) {
                    // Keeps joined rows whose domain id is in the list. The distinct handling in
                    // getCount and getKeyholders collapses a keyholder in two listed domains back
                    // to one result.
                    filter = and(filter, Expression.in("domain.glamDomainObjholderPK.domainId", ids));
                }
            } else if (notDomainId != null && !notDomainId.isEmpty()) {
                Integer[] ids = notDomainId.toArray(new Integer[notDomainId.size()]);
                if (ids != null) {
                    // The subquery lists every user id in any excluded domain. It is needed
                    // because the left join yields one row per membership. Without it, a keyholder
                    // in domains 1 and 5, with 1 excluded, would still pass through its domain-5
                    // row.
                    DetachedCriteria detach = DetachedCriteria.forClass(GlamDomainObjholder.class)
                            .add(Expression.in("glamDomainObjholderPK.domainId", ids))
                            .setProjection(Projections.property("glamDomainObjholderPK.usrId"));

                    // A row survives when its domain is outside the list and its user is not in
                    // the subquery, or when the keyholder has no domain membership. With exclusion
                    // [1], a keyholder only in domain 5 and one with no domains remain, while one
                    // in domains 1 and 5 is dropped.
                    Criterion inverse
                            = Expression.conjunction()
                            .add(ExpressionUtils.notIn("domain.glamDomainObjholderPK.domainId", ids))
                            .add(Property.forName("domain.glamDomainObjholderPK.usrId").notIn(detach));
                    inverse = Expression.disjunction().add(inverse).add(Expression.isEmpty("glamDomainObjholderCollection"));
                    filter = and(filter, inverse);
                }
            }
        }

        return filter;
    }

    /**
     * Acts only when grouped is true. groupId takes precedence, with isSupervisor refining it.
     * Without groupId, only the first non-empty of notGroupId, isSupervisor and supervisorId
     * applies, in that order. Supervisor conditions rely on the "supervisor" alias that getCount
     * and getKeyholders create when this Criterion is passed as groupFilter.
     */
    public Criterion buildGroupFilter(
            boolean grouped,
            String groupId,
            String notGroupId,
            String isSupervisor,
            String supervisorId) {

        Criterion filter = null;

        if (grouped) {
            if (groupId != null && !groupId.isEmpty()) {
                logger.debug("Parsing groupId: '" + groupId + "'");
                // The literal "null" (any case) selects keyholders with no group instead of being
                // parsed as ids.
                if (groupId.toLowerCase().equals("null")) {
                    filter = and(filter, Expression.isNull("objHolderGroup.groupId"));
                } else {
                    // A null array from FilterUtils.getIntegerIdRange leaves the filter unchanged.
                    Integer[] ids = FilterUtils.getIntegerIdRange(groupId);
                    if (ids != null) {

                        // With isSupervisor "true", the match is on the groups a keyholder
                        // supervises, not the group they belong to. Any other non-empty value
                        // keeps members of the listed groups whose glamSupervisors collection is
                        // empty.
                        if (isSupervisor != null && !isSupervisor.isEmpty()) {
                            if (isSupervisor.toLowerCase().equals("true")) {
                                filter = and(filter, Expression.in("supervisor.glamKeyholderGroupSupervisorPK.groupId", ids));
                            } else {
                                // Members of the groups who are not supervisors
                                filter = and(filter, Expression.in("objHolderGroup.groupId", ids));
                                filter = and(filter, Expression.isEmpty("glamSupervisors"));
                            }
                        } else {
                            filter = and(filter, Expression.in("objHolderGroup.groupId", ids));
                        }
                    }
                }
            } else if (notGroupId != null && !notGroupId.isEmpty()) {
                Integer[] ids = FilterUtils.getIntegerIdRange(notGroupId);
                if (ids != null) {
                    // Inverse on groupId, keyholders without a group included
                    Criterion inv
                            = Expression.disjunction()
                            .add(Expression.not(Expression.in("objHolderGroup.groupId", ids)))
                            .add(Expression.isNull("objHolderGroup.groupId"));
                    filter = and(filter, inv);
                }
            } else if (isSupervisor != null && !isSupervisor.isEmpty()) {
                // This branch is reached only with no groupId or notGroupId. "false" (any case)
                // keeps keyholders who supervise no group, and any other value keeps those who
                // supervise at least one.
                if (isSupervisor.toLowerCase().equals("false")) {
                    filter = and(filter, Expression.isEmpty("glamSupervisors"));
                } else {
                    filter = and(filter, Expression.isNotEmpty("glamSupervisors"));
                }
            } else if (supervisorId != null && !supervisorId.isEmpty()) {
                // The subquery turns the given supervisor user ids into the ids of the groups they
                // supervise. The outer condition then keeps keyholders whose own group is one of
                // those.
                String[] supIds = FilterUtils.getStringIdRange(supervisorId);

                DetachedCriteria detach = DetachedCriteria.forClass(GlamKeyholderGroupSupervisor.class)
                        .add(Expression.in("glamKeyholderGroupSupervisorPK.usrId", supIds))
                        .setProjection(Projections.property("glamKeyholderGroupSupervisorPK.groupId"));

                filter = and(filter, Property.forName("objHolderGroup.groupId").in(detach));
            }
        }

        return filter;
    }

    /**
     * Same shape as buildDomainFilter, applied to the "tag" alias that getCount and getKeyholders
     * create from glamTagCollection when this Criterion is passed as filterTag. tagId wins over
     * notTagId, and tagged false returns null.
     */
    public Criterion buildTagFilter(
            boolean tagged,
            String tagId,
            String notTagId) {

        Criterion filter = null;

        if (tagged) {
            if (tagId != null && !tagId.isEmpty()) {
                Integer[] ids = null;
                ids = FilterUtils.getIntegerIdRange(tagId);
                if (ids != null) {
                    // filter is still null here, so the IN condition is assigned directly rather
                    // than combined.
                    filter = Expression.in("tag.tagId", ids);
                }
            } else if (notTagId != null && !notTagId.isEmpty()) {
                Integer[] ids = null;
                ids = FilterUtils.getIntegerIdRange(notTagId);
                if (ids != null) {
                    // The subquery collects every user linked to an excluded tag. A keyholder with
                    // both an excluded and an allowed tag is therefore dropped, even though its
                    // allowed-tag row passes the notIn test. Keyholders with no tags are kept
                    // through the isEmpty branch.
                    DetachedCriteria detach = DetachedCriteria.forClass(GlamTagObjectHolder.class)
                            .add(Expression.in("tagObjectHolderId.tagId", ids))
                            .setProjection(Projections.property("tagObjectHolderId.usrId"));

                    Criterion inverse
                            = Expression.conjunction()
                            .add(ExpressionUtils.notIn("tag.tagId", ids))
                            .add(Property.forName("usrId").notIn(detach));
                    inverse = Expression.disjunction().add(inverse).add(Expression.isEmpty("glamTagCollection"));
                    filter = and(filter, inverse);
                }
            }
        }
        return filter;
    }

    /**
     * Works like the tag and domain filters, but compares one transaction id by equality rather
     * than a list. The target is the "schedule" alias created from
     * glamTransactionScheduleCollection when this Criterion is passed as filterTransaction.
     */
    public Criterion buildTransactionFilter(
            boolean tranFilterEnabled,
            String transactionId,
            String notTransactionId) {
        Criterion filter = null;

        if (tranFilterEnabled) {
            if (transactionId != null && !transactionId.isEmpty()) {
                filter = Expression.eq("schedule.glamTransactionSchedulePK.transactionId", transactionId);
            } else if (notTransactionId != null && !notTransactionId.isEmpty()) {
                // Excludes any keyholder with a schedule entry for notTransactionId. Keyholders
                // scheduled only for other transactions, or not scheduled at all, are kept.
                DetachedCriteria detach = DetachedCriteria.forClass(GlamTransactionSchedule.class)
                        .add(Expression.eq("glamTransactionSchedulePK.transactionId", notTransactionId))
                        .setProjection(Projections.property("glamTransactionSchedulePK.userId"));

                Criterion inverse
                        = Expression.conjunction()
                        .add(Expression.ne("schedule.glamTransactionSchedulePK.transactionId", notTransactionId))
                        .add(Property.forName("usrId").notIn(detach));
                inverse = Expression.disjunction().add(inverse).add(Expression.isEmpty("glamTransactionScheduleCollection"));
                filter = and(filter, inverse);
            }
        }

        return filter;
    }

    /**
     * Matches keyholders linked to any of the given stakeholder ids, through the "stakeholder"
     * alias created when this Criterion is passed as filterStakeholder.
     */
    public Criterion filterStakeholder(
            String stakeholderId
    ) {
        Criterion filter = null;

        if (stakeholderId != null && !stakeholderId.isEmpty()) {
            String[] ids = null;
            ids = FilterUtils.getStringIdRange(stakeholderId);
            // The disjunction is created on the first id. An empty id array therefore leaves it
            // null and the method returns null, which means no stakeholder restriction rather than
            // a filter that matches nothing.
            Disjunction dis = null;
            if (ids != null) {
                for (String id : ids) {
                    if (dis == null) {
                        dis = Expression.disjunction();
                    }

                    dis.add(Expression.eq("stakeholder.glamSrmStakeholderObjholderPK.glamSrmShId", id));
                }
                if (dis != null) {
                    filter = dis;
                }
            }
        }

        return filter;
    }

    /**
     * Passes only the class and one Criterion to the base Dao's count. Filters that use the join
     * aliases belong in the seven-argument getCount below, which creates those aliases.
     */
    public int getKeyholderCount(Criterion filter) {
        int count = 0;

        count = getCount(GlamObjholder.class, filter);

        return count;
    }

    /**
     * The argument order differs from getKeyholders: here domainFilter comes before
     * filterAccessObj. The method opens and closes its own session. On a HibernateException it
     * logs and returns 0, so a failed count looks the same as an empty result.
     */
    public int getCount(Criterion crit, Criterion domainFilter, Criterion filterAccessObj, Criterion groupFilter, Criterion filterTag, Criterion filterTransaction, Criterion filterStakeholder) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUserCount");
        }

        int count = 0;
        Session s = null;

        try {
            s = sessionFactory.openSession();
            Number num = null;
            Criteria mainCrit = s.createCriteria(GlamObjholder.class);

            if (crit != null) {
                mainCrit.add(crit);
            }

            // Each alias is created only when its filter is present, because a left join on a
            // collection repeats the keyholder once per element. With no join filters, the query
            // stays on the keyholder table alone.
            if (filterAccessObj != null) {
                mainCrit.createAlias("glamAccessObjects", "accessobject", CriteriaSpecification.LEFT_JOIN).add(filterAccessObj);

            }

            if (groupFilter != null) {
                mainCrit.createAlias("glamSupervisors", "supervisor", CriteriaSpecification.LEFT_JOIN).add(groupFilter);
            }

            if (domainFilter != null) {
                mainCrit.createAlias("glamDomainObjholderCollection", "domain", CriteriaSpecification.LEFT_JOIN).add(domainFilter);
            }

            if (filterTag != null) {
                mainCrit.createAlias("glamTagCollection", "tag", CriteriaSpecification.LEFT_JOIN).add(filterTag);
            }

            if (filterTransaction != null) {
                mainCrit.createAlias("glamTransactionScheduleCollection", "schedule", CriteriaSpecification.LEFT_JOIN).add(filterTransaction);
            }

            if (filterStakeholder != null) {
                mainCrit.createAlias("glamSrmStakeholderObjholderCollection", "stakeholder", CriteriaSpecification.LEFT_JOIN).add(filterStakeholder);
            }

            ProjectionList projections = Projections.projectionList();

            // The count is distinct because of those repeated rows. For example, a keyholder with
            // three tags that all match filterTag appears three times in the join but is counted
            // once.
            projections.add(Projections.countDistinct(Projections.id().toString()));

            num = (Number) mainCrit
                    .setProjection(projections)
                    .uniqueResult();

            if (num != null) {
                count = num.intValue();
            }
        } catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return count;
    }

    /**
     * Returns one page of keyholders using the same join aliases as getCount, with lazy
     * collections touched so they stay readable after the session closes. On a HibernateException
     * the error is logged and the list is returned as it stood, which is empty when the failure
     * came before the query finished.
     */
    public List<GlamObjholder> getKeyholders(
            int limit,
            int offset,
            boolean domained,
            Order order,
            Criterion filter,
            Criterion filterAccessObj,
            Criterion domainFilter,
            Criterion groupFilter,
            Criterion filterTag,
            Criterion filterTransaction,
            Criterion filterStakeholder) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting keyholders...");
        }

        Session s = null;
        List<GlamObjholder> keyholders = new ArrayList<GlamObjholder>();

        try {
            s = sessionFactory.openSession();

            Criteria critMain = s.createCriteria(GlamObjholder.class);

            if (filter != null) {
                critMain.add(filter);
            }

            // Records whether any join was added; only then can a keyholder appear more than once
            // among the raw rows.
            boolean useDistinct = false;

            if (filterAccessObj != null) {
                critMain.createAlias("glamAccessObjects", "accessobject", CriteriaSpecification.LEFT_JOIN).add(filterAccessObj);
                useDistinct = true;
            }

            if (groupFilter != null) {
                critMain.createAlias("glamSupervisors", "supervisor", CriteriaSpecification.LEFT_JOIN).add(groupFilter);
                useDistinct = true;
            }

            if (domainFilter != null) {
                critMain.createAlias("glamDomainObjholderCollection", "domain", CriteriaSpecification.LEFT_JOIN).add(domainFilter);
                useDistinct = true;
            }

            if (filterTag != null) {
                critMain.createAlias("glamTagCollection", "tag", CriteriaSpecification.LEFT_JOIN).add(filterTag);
                useDistinct = true;
            }

            if (filterTransaction != null) {
                critMain.createAlias("glamTransactionScheduleCollection", "schedule", CriteriaSpecification.LEFT_JOIN).add(filterTransaction);
                useDistinct = true;
            }

            if (filterStakeholder != null) {
                critMain.createAlias("glamSrmStakeholderObjholderCollection", "stakeholder", CriteriaSpecification.LEFT_JOIN).add(filterStakeholder);
                useDistinct = true;
            }

            if (useDistinct) {
                // Paging is applied to the distinct ids rather than the joined rows, so limit 10
                // yields ten different keyholders even when each matches through several joined
                // rows. The entities are then loaded in a second query with the same order,
                // because the first query returns only ids.
                critMain.setProjection(Projections.distinct(Projections.id()));

                List<String> usrIds
                        = critMain
                        .setMaxResults(limit)
                        .setFirstResult(offset)
                        .addOrder(order)
                        .list();

                if (usrIds.size() > 0) {
                    // Skipping the second query for an empty page keeps an empty IN list out of
                    // the SQL and leaves keyholders as the empty list created above.
                    Criteria crit = s.createCriteria(GlamObjholder.class);
                    keyholders
                            = (List<GlamObjholder>) crit
                            .add(Expression.in("usrId", usrIds))
                            .addOrder(order)
                            .list();
                }
            } else {
                // Without joins, every row is a distinct keyholder, so paging runs directly on the
                // entities.
                keyholders
                        = (List<GlamObjholder>) critMain
                        .setMaxResults(limit)
                        .setFirstResult(offset)
                        .addOrder(order)
                        .list();
            }

            if (keyholders != null) {
                // Fill in the derived values while the session is open
                int size = 0;
                // This loop runs per keyholder, so a page of 25 costs 25 extra row-count queries.
                // Calling size() forces the tag, domain and access-object collections to load now,
                // before finally closes the session they would be fetched through.
                for (GlamObjholder glamHolder : keyholders) {
                    // Load the tag collection
                    size = glamHolder.getGlamTagCollection().size();

                    // Set the unsafe points count
                    Number num = null;

                    // unsafeCount is not read from the keyholder row. It is computed from the
                    // GlamObjholderUnsafePoint rows whose key names this keyholder; for example,
                    // three unsafe access points give 3. When the projection returns null, the
                    // count keeps its previous value.
                    Criteria critUnsafeCount = s.createCriteria(GlamObjholderUnsafePoint.class);
                    Criterion c = Expression.eq("glamObjholderUnsafePointPK.hupUserId", glamHolder.getUsrId());
                    critUnsafeCount.add(c);

                    num = (Number) critUnsafeCount.setProjection(Projections.rowCount()).uniqueResult();
                    if (num != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Unsafe access points for this keyholder: " + num.intValue());
                        }
                        glamHolder.setUnsafeCount(num.intValue());
                    }

                    // The domain collection is loaded only when the caller asked for domained
                    // results.
                    if (domained) {
                        int domainSize = glamHolder.getGlamDomainObjholderCollection().size();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Keyholder: " + glamHolder.getFullName() + " is in " + domainSize + " domains.");
                        }
                    }

                    int aoSize = glamHolder.getGlamAccessObjects().size();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Keyholder has : " + aoSize + " assigned.");
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Number of keyholders: " + keyholders.size());
            }
        } catch (HibernateException ex) {
            logger.error("Unable to retrieve keyholders. " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return keyholders;
    }

    /*
     * Errors are caught so that null is returned instead.
     */
    public GlamObjholder findKeyholderBy(Criterion crit) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting keyholder by...");
        }

        // A null criterion is rejected before any session is opened, and the NullPointerException
        // is not caught by the handlers below.
        if (crit == null) {
            throw new NullPointerException("Criterion CANNOT be NULL.");
        }

        Session s = null;

        GlamObjholder objHolder = null;
        Criteria c = null;

        try {
            s = sessionFactory.openSession();
            c = s.createCriteria(GlamObjholder.class);
            objHolder = (GlamObjholder) c.add(crit).uniqueResult();
        } catch (NonUniqueObjectException ex) {
            logger.error("Multiple instances for this criterion." + ex);
            // Retrieve first result from the list...
            objHolder = (GlamObjholder) c.setMaxResults(1).setFirstResult(0).list().get(0);
        } catch (HibernateException ex) {
            logger.error("Get keyholder caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return objHolder;
    }

    /**
     * Variant for callers that already hold a session. It neither opens, commits nor closes that
     * session, and it rethrows every HibernateException so the caller's transaction handling sees
     * the failure.
     */
    public GlamObjholder findKeyholderBy(Criterion crit, Session s) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting keys...");
        }

        if (crit == null) {
            throw new NullPointerException("Criterion CANNOT be NULL.");
        }

        GlamObjholder objHolder = null;
        Criteria c = null;

        try {
            c = s.createCriteria(GlamObjholder.class);
            objHolder = (GlamObjholder) c.add(crit).uniqueResult();
        } catch (NonUniqueObjectException ex) {
            logger.error("Multiple instances for this criterion." + ex);
            // Retrieve first result from the list...
            objHolder = (GlamObjholder) c.setMaxResults(1).setFirstResult(0).list().get(0);
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            throw ex;
        }

        return objHolder;
    }

    /**
     * Looks up by the usrId key and returns null when no keyholder has this id or the lookup
     * fails.
     */
    public GlamObjholder findKeyholderById(String id) {
        Criterion c = Expression.eq("usrId", id);
        return findKeyholderBy(c);
    }

    /**
     * Uses the caller's session, so failures propagate instead of returning null.
     */
    public GlamObjholder findKeyholderById(String id, Session s) {
        Criterion c = Expression.eq("usrId", id);
        return findKeyholderBy(c, s);
    }

    /**
     * Same lookup as findKeyholderById, but the criteria also left-joins glamAccessObjects under
     * the "accessobject" alias in the same query.
     */
    public GlamObjholder findKeyholderWithKeysById(String id) {
        Criterion crit = Expression.eq("usrId", id);

        if (logger.isDebugEnabled()) {
            logger.debug("Getting keys...");
        }

        Session s = null;

        GlamObjholder objHolder = null;
        Criteria c = null;

        try {
            s = sessionFactory.openSession();
            c = s.createCriteria(GlamObjholder.class);
            objHolder = (GlamObjholder) c.add(crit).createAlias("glamAccessObjects", "accessobject", CriteriaSpecification.LEFT_JOIN).uniqueResult();
        } catch (NonUniqueObjectException ex) {
            logger.error("Multiple instances for this criterion." + ex);
            // Retrieve first result from the list...
            objHolder = (GlamObjholder) c.setMaxResults(1).setFirstResult(0).createAlias("glamAccessObjects", "accessobject", CriteriaSpecification.LEFT_JOIN).list().get(0);

        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return objHolder;
    }

    /**
     * Exact, whole-value match on first name through findKeyholderBy, so its null-on-error
     * behaviour applies.
     */
    public GlamObjholder findKeyholderByName(String name) {
        Criterion c = Expression.eq("usrFirstname", name);
        return findKeyholderBy(c);
    }

    public GlamObjholder findKeyholderBySurname(String surname) {
        Criterion c = Expression.eq("usrLastname", surname);
        return findKeyholderBy(c);
    }

    /**
     * Deletes a keyholder in one transaction and returns the loaded entity, or null when no
     * keyholder has userId. Without a GlamSystemUserOnly row for the same id, the whole entity is
     * deleted. With one, only the keyholder part and its GLAM_KEYHOLDER role are removed. Any
     * HibernateException rolls everything back and is rethrown.
     */
    public GlamObjholder deleteUser(String userId, String lastChangedBy) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }

        Session s = null;

        GlamObjholder entity = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamObjholder sysObjHolder;
            sysObjHolder = (GlamObjholder) s
                    .createCriteria(GlamObjholder.class)
                    .add(Expression.eq("usrId", userId))
                    .uniqueResult();

            if (sysObjHolder != null) {
                GlamSystemUserOnly checkSysUser;
                checkSysUser = (GlamSystemUserOnly) s
                        .createCriteria(GlamSystemUserOnly.class)
                        .add(Expression.eq("usrId", userId))
                        .uniqueResult();

                // No system-user row was found: after unassigning keys and writing history, the
                // entity itself is deleted.
                if (checkSysUser == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No object holder found, this was only a system user...deleting system user.");
                    }

                    // Retrieve AccessObj that belongs to objholder
                    KeyDao daoKey = new KeyDao();
                    // KeyDao reads through the same session, so the key updates below join this
                    // transaction.
                    List<GlamAccessObject> aos = daoKey.findKeyByUserId(sysObjHolder.getUsrId(), s);

                    if (aos != null) {
                        int batch = 0;
                        // Clearing both objHolder and userId leaves no key pointing at the removed
                        // keyholder. batch is tested before it is incremented, so the session is
                        // flushed and cleared after the 1st, 21st, 41st update and so on. The
                        // final flush below writes the remainder.
                        for (GlamAccessObject ao : aos) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Access object found. Removing keyholder details from it.");
                            }
                            ao.setLastChangedBy(lastChangedBy);
                            ao.setLastChangedOn(java.util.Calendar.getInstance().getTime());
                            ao.setObjHolder(null);
                            ao.setUserId(null);
                            s.update(ao);
                            if ((batch++) % 20 == 0) {
                                s.flush();
                                s.clear();
                            }
                        }
                        s.flush();
                        s.clear();
                    }

                    DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();

                    // History is built from the entity before deletion, so the DELETED record
                    // still carries the keyholder's data.
                    GlamHisObjholder hisOh = daoHisObj.fromObjHolder(
                            sysObjHolder,
                            lastChangedBy
                    );
                    // isSupervisor is written as false on this history row, as in addKeyholder and
                    // updateWithHistory.
                    hisOh.setIsSupervisor(false);
                    hisOh.setHisAction("DELETED");

                    daoHisObj.add(hisOh, s);

                    s.flush();
                    s.clear();

                    // The key updates were already flushed, so no key refers to this keyholder by
                    // the time it is deleted.
                    s.delete(sysObjHolder);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Keyholder is a system user as well.");
                    }

                    // Retrieve AccessObj that belongs to objholder
                    KeyDao daoKey = new KeyDao();
                    List<GlamAccessObject> aos = daoKey.findKeyByUserId(sysObjHolder.getUsrId(), s);

                    if (aos != null) {
                        int batch = 0;
                        for (GlamAccessObject ao : aos) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Access object found. Removing keyholder details from it.");
                            }
                            ao.setLastChangedBy(lastChangedBy);
                            ao.setLastChangedOn(java.util.Calendar.getInstance().getTime());
                            ao.setObjHolder(null);
                            ao.setUserId(null);
                            s.update(ao);
                            if ((batch++) % 20 == 0) {
                                s.flush();
                                s.clear();
                            }
                        }
                        s.flush();
                        s.clear();
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Object holder found, only deleteing system user.");
                    }

                    DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();

                    GlamHisObjholder hisOh = daoHisObj.fromObjHolder(
                            sysObjHolder,
                            lastChangedBy
                    );
                    hisOh.setIsSupervisor(false);
                    hisOh.setHisAction("DELETED");

                    daoHisObj.add(hisOh, s);

                    s.flush();
                    s.clear();

                    // The system user keeps its own record, so only the keyholder part is removed,
                    // by HQL on GlamObjHolderOnly. executeUpdate runs that statement straight
                    // against the database.
                    Query qUpdateAP = s.createQuery("DELETE FROM  GlamObjHolderOnly WHERE usrId = :usrId");
                    qUpdateAP.setString("usrId", userId);

                    logger.info("Executing HQL...");
                    qUpdateAP.executeUpdate();

                    // de-assign the GLAM_KEYHOLDER role from this user
                    ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
                    // Looks up the GLAM_KEYHOLDER role id with the same fixed application id that
                    // handleObjholderRole uses. The delete below therefore targets the row that
                    // handleObjholderRole adds.
                    String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_KEYHOLDER", s);

                    UserApplicationDao daoUserApp = new UserApplicationDao();
                    KrfUserApplication userApp = new KrfUserApplication("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId, appRoleId);

                    daoUserApp.deleteWithHistory(s, userApp, lastChangedBy);
                }

                // When no keyholder was found, entity stays null and the transaction is still
                // committed with nothing changed.
                entity = sysObjHolder;
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Deletion of keyholder failed. " + ex);

            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return entity;
    }

    /**
     * Converts each listed keyholder in one shared transaction. Found keyholders gain a
     * GlamSystemUserOnly row and the GLAM_NOC application role, and are added to the success list.
     * Unknown ids get an EntityNotFoundError while the loop continues. A HibernateException rolls
     * back every conversion, including those already listed as successful, and is rethrown.
     */
    public ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>> convertToSystemUser(
            List<Keyholder> keyholders,
            String lastChangedBy
    ) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }

        ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>> result
                = new ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>>();

        List<Keyholder> success = new ArrayList<Keyholder>();
        MultiServiceErrorList<Keyholder> errors = new MultiServiceErrorList<Keyholder>();
        result.setResult(success);
        result.setServiceResult(errors);

        Session s = null;

        GlamObjholder entity = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            int buc = 0;

            for (Keyholder keyholder : keyholders) {

                GlamObjholder sysObjHolder;
                sysObjHolder = (GlamObjholder) s
                        .createCriteria(GlamObjholder.class)
                        .add(Expression.eq("usrId", keyholder.getUserId()))
                        .uniqueResult();

                if (sysObjHolder != null) {
                    // Clearing detaches the keyholder just loaded, so the new GlamSystemUserOnly,
                    // which carries the same id, is the only object attached under that id.
                    s.clear();

                    GlamSystemUserOnly sysUser = new GlamSystemUserOnly(sysObjHolder.getUsrId());
                    s.saveOrUpdate(sysUser);

                    success.add(keyholder);

                    // Also add the GLAM_NOC role to the user
                    ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
                    String appNOCRoleId = daoAppRole.findOrCreateRoleId("GLAM_NOC", s);

                    // Add role to krf tables....
                    KrfUserApplicationPK pk
                            = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", sysObjHolder.getUsrId(), appNOCRoleId);
                    KrfUserApplication addUserRole = new KrfUserApplication(pk);

                    UserApplicationDao daoUserApp = new UserApplicationDao();
                    daoUserApp.setSessionFactory(sessionFactory);
                    daoUserApp.saveOrUpdateWithHistory(s, addUserRole, lastChangedBy);

                    // Flushes and clears after the 1st, 21st, 41st converted keyholder and so on.
                    // Unknown keyholders do not advance the counter.
                    if (buc++ % 20 == 0) {
                        s.flush();
                        s.clear();
                    }
                } else {
                    MultiServiceError<Keyholder> error = new MultiServiceError<Keyholder>(keyholder);
                    error.getErrors().add(new EntityNotFoundError("user"));
                    errors.getMultiErrors().add(error);
                }
            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Converting keyholder to system user caused an error: " + ex);

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }

            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Returns up to limit keyholders matching crit, in the given order and with no offset. A
     * non-empty groupIds further limits the match to keyholders in those groups; for example, [2,
     * 7] adds groupId = 2 OR groupId = 7. Errors are logged and yield an empty list.
     */
    public List<GlamObjholder> getAutoCompleteKeyholder(
            Criterion crit,
            Order order,
            int limit,
            List<Integer> groupIds
    ) {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting keyholders...");
        }

        Session s = null;
        List<GlamObjholder> keyholders = new ArrayList<GlamObjholder>();

        try {
            s = sessionFactory.openSession();
            Criteria critMain = s.createCriteria(GlamObjholder.class);
            critMain.add(crit);

            boolean useDistinct = false;

            // Restrict to the given groups
            if (groupIds != null && !groupIds.isEmpty()) {

                Disjunction dis = null;

                for (Integer groupId : groupIds) {
                    if (dis == null) {
                        dis = Expression.disjunction();
                    }

                    dis.add(Expression.eq("objHolderGroup.groupId", groupId));
                }

                if (dis != null) {
                    critMain.add(dis);
                }
            }

            if (useDistinct) {
                critMain.setProjection(Projections.distinct(Projections.id()));

                List<String> usrIds
                        = critMain
                        .setMaxResults(limit)
                        .addOrder(order)
                        .list();

                if (usrIds.size() > 0) {
                    Criteria critObjHolderId = s.createCriteria(GlamObjholder.class);
                    keyholders
                            = (List<GlamObjholder>) critObjHolderId
                            .add(Expression.in("usrId", usrIds))
                            .list();
                }
            } else {
                keyholders
                        = (List<GlamObjholder>) critMain
                        .setMaxResults(limit)
                        .addOrder(order)
                        .list();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Number of keyholders: " + keyholders.size());
            }
        } catch (HibernateException ex) {
            logger.error("Could not autocomplete. " + ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return keyholders;
    }

    /**
     * Returns the supervisor rows keyed by this user id, one per supervised group. The list is
     * empty when the user supervises nothing or the query fails.
     */
    public List<GlamKeyholderGroupSupervisor> getSupervisorGroups(String userId) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting keyholders...");
        }

        Session s = null;
        List<GlamKeyholderGroupSupervisor> supGroups = new ArrayList<GlamKeyholderGroupSupervisor>();

        try {
            s = sessionFactory.openSession();

            Criteria critMain = s.createCriteria(GlamKeyholderGroupSupervisor.class);

            critMain.add(Expression.eq("glamKeyholderGroupSupervisorPK.usrId", userId));

            supGroups = (List<GlamKeyholderGroupSupervisor>) critMain.list();

            if (logger.isDebugEnabled()) {
                logger.debug("Number of keyholders: " + supGroups.size());
            }
        } catch (HibernateException ex) {
            logger.error("Could not return supervisor groups.");
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return supGroups;
    }

    /**
     * Deletes the unsafe-point row matching both key parts of pk, then passes its access point to
     * ActionLogDao.clearUnsafeLockAction in the same transaction. Returns the row found, or null.
     * A failure is logged and rolled back but not rethrown, and the return value may still be the
     * found row, so it does not prove the delete committed.
     */
    public GlamObjholderUnsafePoint handleUnsafeEntry(GlamObjholderUnsafePointPK pk) {

        if (logger.isDebugEnabled()) {
            logger.debug("Finding unsafe entry points...");
        }

        Session s = null;
        GlamObjholderUnsafePoint unsafePoint = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            Criteria critMain = s.createCriteria(GlamObjholderUnsafePoint.class);

            critMain.add(
                    Expression.conjunction()
                    .add(Expression.eq("glamObjholderUnsafePointPK.hupAccesPointId", pk.getHupAccesPointId()))
                    .add(Expression.eq("glamObjholderUnsafePointPK.hupUserId", pk.getHupUserId()))
            );

            // The access point and keyholder ids together form the key, so at most one row can
            // match.
            unsafePoint = (GlamObjholderUnsafePoint) critMain.uniqueResult();
            if (unsafePoint != null) {
                s.delete(unsafePoint);

                ActionLogDao daoActionLog = new ActionLogDao();
                daoActionLog.clearUnsafeLockAction(unsafePoint.getGlamAccessPoint(), s);
            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not find unsafe entry for this lock against this keyholder.");

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return unsafePoint;
    }

    /**
     * Wraps the Session variant in its own transaction. Any HibernateException is rolled back and
     * null is returned.
     */
    public GlamObjholder findByIdWithApCount(String id) {
        Session s = null;
        GlamObjholder holder = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            holder = findByIdWithApCount(id, s);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could find specified keyholder.");

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return holder;
    }

    /**
     * Loads the keyholder by usrId and fills its unsafeCount from its GlamObjholderUnsafePoint
     * rows, the same calculation getKeyholders does per keyholder. Returns null when no keyholder
     * matches, and rethrows errors to the caller's transaction.
     */
    public GlamObjholder findByIdWithApCount(String id, Session s) {
        GlamObjholder holder = null;

        try {
            Criterion c = Expression.eq("usrId", id);
            Criteria crit = null;

            crit = s.createCriteria(GlamObjholder.class);

            holder = (GlamObjholder) crit.add(c).uniqueResult();

            if (holder != null) {

                // Set the unsafe points count
                Number num = null;

                Criteria critUnsafeCount = s.createCriteria(GlamObjholderUnsafePoint.class);
                c = Expression.eq("glamObjholderUnsafePointPK.hupUserId", holder.getUsrId());
                critUnsafeCount.add(c);

                num = (Number) critUnsafeCount.setProjection(Projections.rowCount()).uniqueResult();
                if (num != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unsafe access points for this keyholder: " + num.intValue());
                    }
                    holder.setUnsafeCount(num.intValue());
                }
            }
        } catch (HibernateException ex) {
            throw ex;
        }

        return holder;
    }

    /**
     * Checks only a new password, so a null getNewPassword() passes without loading the policy.
     * Otherwise the system policy becomes a validator, and the check passes when no validator is
     * produced. Returns false when any rule fails, after adding one error per message; a password
     * failing a length rule and a digit rule adds two errors.
     */
    public boolean checkAgainstPolicy(Keyholder keyholder, ServiceErrorList errors) {
        boolean valid = true;

        // No new password means there is nothing to check
        boolean passwordValid = false;
        if (keyholder.getNewPassword() == null) {
            return true;
        }

        DaoSystemPasswordPolicy daoPasswordPolicy = new DaoSystemPasswordPolicy(getSessionFactory());
        GlamSystemPasswordPolicy policyDetails = daoPasswordPolicy.getGlamSystemPolicy();

        PasswordValidator pwdValidator = daoPasswordPolicy.createPasswordValidator(
                policyDetails
        );

        if (pwdValidator != null) {
            PasswordData pwdData = new PasswordData(new Password(keyholder.getNewPassword()));

            RuleResult ruleResult = pwdValidator.validate(pwdData);
            passwordValid = ruleResult.isValid();

            if (!passwordValid) {
                StringBuilder errorMsg = new StringBuilder();

                // Each message becomes its own InvalidOperationError, so callers can report every
                // failed rule.
                for (String msg : pwdValidator.getMessages(ruleResult)) {
                    errorMsg.append(msg);

                    InvalidOperationError err = new InvalidOperationError(
                            "SFC_INVALID_REQUEST",
                            "SFC_PASSWORD_POLICY_MISMATCH",
                            msg
                    );

                    errors.add(err);

                    if (logger.isInfoEnabled()) {
                        logger.info("Password policy check failed:");
                        logger.info(msg);
                    }
                }

                valid = false;
            }
        } else {
            // Skip this check
            passwordValid = true;
        }

        return valid;
    }

    /**
     * Creates the keyholder, its history row, login roles, tag links and domain memberships in one
     * transaction, and writes the generated id back into the DTO. Password hashing happens before
     * the session opens. A HibernateException rolls back all of it and is rethrown.
     */
    public void addKeyholder(Keyholder keyholder) throws HibernateException {

        ConverterKeyholder conv = new ConverterKeyholder();
        GlamObjholder glamKeyholder = conv.toDBOInstance(keyholder);

        if (logger.isDebugEnabled()) {
            logger.debug("Password is valid...updating it!");
        }

        if (keyholder.getNewPassword() != null) {
            try {
                // Hash the MD5 of the password with a new salt
                String md5Password = GeneralUtils.MD5Hash(keyholder.getNewPassword());

                Random random = new Random();
                // An iteration count already on the entity is kept. Otherwise one is picked in
                // 1000..4999, since nextInt(4000) gives 0..3999; for example, 250 gives 1250. The
                // count is stored with the salt and hash because recomputing the hash needs the
                // same count.
                int iterations = glamKeyholder.getUsrIteration() == null
                        ? random.nextInt(4000) + 1000
                        : glamKeyholder.getUsrIteration().intValue();

                PasswordHashDetails newPasswordDetails = PasswordHash.createHash(iterations, md5Password);
                glamKeyholder.resetPassword(newPasswordDetails.getSalt(), newPasswordDetails.getHash());
                glamKeyholder.setUsrIteration(iterations);
            } catch (NoSuchAlgorithmException ex) {
                logger.error("Could not update user hash details: " + ex);
            } catch (InvalidKeySpecException ex) {
                logger.error("Could not update user hash details: " + ex);
            }
        }

        Session s = null;
        try {
            s = sessionFactory.openSession();
            // Start transaction here...
            s.beginTransaction();

            // A group id of 0 means no group, and an id with no stored group is ignored rather
            // than failing the add.
            if (keyholder.getGroupId() != 0) {
                ObjectHolderGroupDao daoObjGroup = new ObjectHolderGroupDao();
                GlamKeyholderGroup glamGroup = daoObjGroup.findById(keyholder.getGroupId(), s);

                if (glamGroup != null) {
                    glamKeyholder.setGroup(glamGroup);
                }
            }

            String usrId = null;
            // The acting user from SecurityUtils is recorded as last changer on the entity, its
            // history row and the role, tag and domain rows added below.
            String lastId = SecurityUtils.getUserId();

            glamKeyholder.setLastChangedBy(lastId);
            glamKeyholder.setLastChangedOn(java.util.Calendar.getInstance().getTime());
            // New keyholders are stored active, with an active user flag and marked as owner,
            // whatever the DTO held.
            glamKeyholder.setObjholderActive(true);
            glamKeyholder.setUsrIsActive(true);
            glamKeyholder.setObjholderIsOwner(true);

            // add returns the generated id, which the history row, the DTO and the follow-up steps
            // depend on.
            usrId = add(glamKeyholder, s);

            DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();

            GlamHisObjholder hisOh = daoHisObj.fromObjHolder(
                    glamKeyholder,
                    lastId
            );
            hisOh.setIsSupervisor(false);
            hisOh.setHisAction("ADDED");
            daoHisObj.add(hisOh, s);

            keyholder.setUserId(usrId); // Set the generated userId

            // A user must be assigned the ROLE_USER and GLAM roles to log in
            if (usrId != null) {
                // All three steps use this session, so they commit or roll back together with the
                // keyholder row.
                handleObjholderRole(
                        s,
                        usrId,
                        lastId
                );

                handleObjHolderTags(
                        s,
                        keyholder,
                        usrId,
                        lastId
                );

                handleDomains(
                        s,
                        keyholder,
                        usrId,
                        lastId
                );
            }

            // Commit transaction here....
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not add the keyholder. " + ex);

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }

            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Standalone form. On a HibernateException it rolls back and returns normally without logging.
     */
    public void handleObjholderRole(
            String userId,
            String lastChangedBy) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            handleObjholderRole(s, userId, lastChangedBy);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Gives the user the base ROLE_USER role and the GLAM_KEYHOLDER application role, under the
     * fixed application id also used by deleteUser and convertToSystemUser. The system-user branch
     * of deleteUser removes only the GLAM_KEYHOLDER row.
     */
    public void handleObjholderRole(
            Session s,
            String userId,
            String lastChangedBy) throws HibernateException {
        try {
            // Need to add a role that allows a user
            // the ability to log in.
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER", s);

            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            KrfUserRole baseUserRole = new KrfUserRole(roleId, userId);
            // The base role is added without a history record, while the application role below
            // goes through addWithHistory.
            daoBaseUserRole.add(baseUserRole, s);

            // Assign the GLAM_KEYHOLDER application role to the user
            ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
            String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_KEYHOLDER", s);

            UserApplicationDao daoUserApp = new UserApplicationDao();
            KrfUserApplication userApp = new KrfUserApplication("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId, appRoleId);
            daoUserApp.addWithHistory(s, userApp, lastChangedBy);
        } catch (HibernateException ex) {
            logger.error("Could not assign the keyholder the 'GLAM_KEYHOLDER' role. " + ex);
            throw ex;
        }
    }

    /**
     * Standalone form that logs, rolls back and returns normally on a HibernateException.
     */
    public void handleObjHolderTags(
            Keyholder keyholder,
            String userId,
            String lastChangedBy) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            handleObjHolderTags(s, keyholder, userId, lastChangedBy);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not add tags to keyholder. " + ex);

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Links each DTO tag to the user and copies the stored tag's name, colour and description into
     * it, so the caller's DTO reflects stored data. Tag ids with no stored tag are removed from
     * the DTO's own collection through the iterator.
     */
    public void handleObjHolderTags(
            Session s,
            Keyholder keyholder,
            String userId,
            String lastChangedBy) throws HibernateException {
        try {
            if (keyholder.getTags() != null) {
                TagDao daoTag = new TagDao();
                Iterator it = keyholder.getTags().iterator();

                while (it.hasNext()) {
                    Tag tag = (Tag) it.next();

                    GlamTag glamTag = daoTag.findById(tag.getTagId(), s);
                    if (glamTag != null) {
                        try {
                            daoTag.add(
                                    s,
                                    glamTag.getTagId(),
                                    userId,
                                    lastChangedBy);

                            // Copy the stored tag details into the DTO
                            tag.setTagColour(glamTag.getTagColour());
                            tag.setTagDescription(glamTag.getTagDescription());
                            tag.setTagName(glamTag.getTagName());
                        } catch (HibernateException ex) {
                            logger.error("Could not add tag: " + tag.getTagId() + " to object holder: " + userId + " " + ex);
                        }
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info("Unknown tag while trying to add keyholder. " + tag.getTagId());
                        }

                        it.remove();
                    }
                }
            }
        } catch (HibernateException ex) {
            logger.error("Could not add tags to keyholder. " + ex);
            throw ex;
        }
    }

    /**
     * Standalone form that logs, rolls back and returns normally on a HibernateException.
     */
    public void handleDomains(
            Keyholder keyholder,
            String userId,
            String lastChangedBy) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            handleDomains(s, keyholder, userId, lastChangedBy);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not add domains to keyholder. " + ex);

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Adds the user to each listed domain that exists, writing a membership row keyed by domain id
     * and user id plus a history row from DomainDao.created. It also copies the stored domain name
     * into the DTO. Unknown domain ids are skipped but, unlike unknown tags, stay in the DTO's
     * list. A null or empty list does nothing.
     */
    public void handleDomains(
            Session s,
            Keyholder keyholder,
            String userId,
            String lastChangedBy) throws HibernateException {
        if (keyholder.getDomains() != null && !keyholder.getDomains().isEmpty()) {
            try {
                // We need to make the keyholder part of these specified domains....
                DomainDao daoDomain = new DomainDao();

                for (Domain domain : keyholder.getDomains()) {
                    GlamDomain glamDomain = daoDomain.findById(domain.getDomainId(), s);

                    if (glamDomain != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Keyholder being added to: " + glamDomain.getDomainName());
                        }

                        GlamDomainObjholderPK pk
                                = new GlamDomainObjholderPK(glamDomain.getDomainId(), userId);

                        GlamDomainObjholder objHolderDomain
                                = new GlamDomainObjholder(pk);
                        // The membership row is written before its history row, which
                        // DomainDao.created builds from it.
                        s.saveOrUpdate(objHolderDomain);

                        GlamDomainObjholderHistory history
                                = daoDomain.created(
                                        objHolderDomain,
                                        lastChangedBy
                                );
                        s.save(history);

                        domain.setDomainName(glamDomain.getDomainName());
                    }
                }
            } catch (HibernateException ex) {
                logger.error("Could not add domains to keyholder. " + ex);
                throw ex;
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Keyholder creation - Not part of any domain.");
            }
        }
    }

    /**
     * Own-transaction form. On a HibernateException it rolls back and rethrows, unlike the role,
     * tag and domain wrappers.
     */
    public void updateWithHistory(GlamObjholder objHolder, String userId) throws HibernateException {

        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            updateWithHistory(s, objHolder, userId);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }

            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Stamps the entity with the acting userId and the current time before update, so the UPDATED
     * history row copied from it carries the same audit values.
     */
    public void updateWithHistory(Session s, GlamObjholder objHolder, String userId) throws HibernateException {
        objHolder.setLastChangedBy(userId);
        objHolder.setLastChangedOn(java.util.Calendar.getInstance().getTime());
        update(objHolder, s);

        DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();

        GlamHisObjholder hisOh = daoHisObj.fromObjHolder(
                objHolder,
                userId
        );
        hisOh.setIsSupervisor(false);
        hisOh.setHisAction("UPDATED");

        daoHisObj.add(hisOh, s);
    }

    /**
     * Runs the Session variant in its own transaction. A HibernateException is logged and rolled
     * back, and the method returns false.
     */
    public boolean requestPasswordChange(GlamObjholder user, ServiceErrorList errors) {
        Session s = null;

        boolean sysUser = false;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            sysUser = requestPasswordChange(s, user, errors);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not request password change for user. " + ex);

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return sysUser;
    }

    /**
     * Marks the user as needing a password change, with a fresh token from generateGUID, and
     * updates it. It then records a PASSWORD_CHANGE_REQUESTED history row. A null user changes
     * nothing. The acting user from SecurityUtils, not the target user, is stored as last changer.
     */
    public boolean requestPasswordChange(Session session, GlamObjholder glamSysUser, ServiceErrorList errors)
            throws HibernateException {
        boolean sysUser = false;

        if (glamSysUser != null) {
            String userId = SecurityUtils.getUserId();
            int timenow = (int) (java.util.Calendar.getInstance().getTimeInMillis() / 1000);

            glamSysUser.setPasswordChangeRequired(true);
            glamSysUser.setPasswordChangeToken(generateGUID());
            glamSysUser.setLastChangedBy(userId);
            glamSysUser.setLastChangedOn(java.util.Calendar.getInstance().getTime());

            session.update(glamSysUser);

            GlamObjholder glamObjHolder;
            // The keyholder is read back by id in the same session and evicted before being copied
            // into history, so it does not stay attached once the history row is built.
            glamObjHolder = (GlamObjholder) session
                    .createCriteria(GlamObjholder.class)
                    .add(Expression.eq("usrId", glamSysUser.getUsrId()))
                    .uniqueResult();

            if (glamObjHolder != null) {
                session.evict(glamObjHolder);
                DaoHistoryObjholder his = new DaoHistoryObjholder();
                GlamHisObjholder hisGlamObjholder = his.fromObjHolder(
                        glamObjHolder,
                        userId
                );

                hisGlamObjholder.setHisAction("PASSWORD_CHANGE_REQUESTED");
                // The history row is saved directly on the session rather than through
                // DaoHistoryObjholder.add.
                session.save(hisGlamObjholder);
            }
        }

        return sysUser;
    }
}
