package com.elranix.sog.logic.dao;

import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.KeyAssignment;
import com.elranix.sog.logic.converter.ConverterKeyAssignment;
import com.elranix.sog.logic.dbo.GlamKeyAssignment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class DaoKeyAssignment extends DaoNumericId<GlamKeyAssignment> {
    private static final Logger logger = Logger.getLogger(DaoKeyAssignment.class);


    public DaoKeyAssignment() {

    }

    public DaoKeyAssignment(SessionFactory factory) {
        this.sessionFactory = factory;
    }

public int getCount(Criterion crit, Criterion filterObjholder, Criterion filterKey) {
    int count = 0;
    Session s = null;
    try {
        s = sessionFactory.openSession();
        Number num = null;

        //Count using the same criteria as the select, just using projection
        Criteria critMain = s.createCriteria(GlamKeyAssignment.class);
        if (crit != null) {
            critMain.add(crit);
        }
        if (filterObjholder != null) {
            critMain.createCriteria("keyholderBase")
                    .add(filterObjholder);
        }
        if (filterKey != null) {
            critMain.createCriteria("keyMinimal")
                    .add(filterKey);
        }

        num = (Number) critMain.setProjection(Projections.countDistinct(Projections.id().toString()))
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

    public Criterion buildKeyAssignmentFilter(String state, String action,
                                         String reasonId, String comment) {

        Criterion filter = null;
        if ((comment != null) && (!comment.isEmpty())) {
            comment = comment.replace('*', '%');
            filter = and(filter, Expression.like("reasonComment", comment));
        }
        if ((state != null) && (!state.isEmpty())) {
            state = state.replace('*', '%');
            filter = and(filter, Expression.like("gkaState", state));
        }
        if ((action != null) && (!action.isEmpty())) {
            action = action.replace('*', '%');
            filter = and(filter, Expression.like("gkaAction", action));
        }
        if ((reasonId != null) && (!reasonId.isEmpty())) {
            filter = and(filter, Expression.eq("reasonId", reasonId));
        }

        return filter;
    }

    public Criterion buildKeyholderFilter(String firstName, String lastName, String userId) {

        Criterion filter = null;
        if ((firstName != null) && (!firstName.isEmpty())) {
            firstName = firstName.replace('*', '%');
            filter = and(filter, Expression.like("usrFirstname", firstName));
        }
        if ((lastName != null) && (!lastName.isEmpty())) {
            lastName = lastName.replace('*', '%');
            filter = and(filter, Expression.like("usrLastname", lastName));
        }
        if ((userId != null) && (!userId.isEmpty())) {
            filter = and(filter, Expression.eq("usrId", userId));
        }
        return filter;
    }

    public Criterion buildKeyFilter(String keyId, String boxNo) {

        Criterion filter = null;
        if ((keyId != null) && (!keyId.isEmpty())) {
            filter = and(filter, Expression.eq("accessObjectId", keyId));
        }
        if ((boxNo != null) && (!boxNo.isEmpty())) {
            filter = and(filter, Expression.like("keyBoxNo", boxNo));
        }
        return filter;
    }

    @SuppressWarnings(value = "unchecked")
    public List<KeyAssignment> getAll(int limit, int offset,
                                      String orderon, String orderBy,
                                      Criterion filterKeyAssignment,
                                      Criterion filterHolder,
                                      Criterion filterKey) {

        List<KeyAssignment> result = new ArrayList<KeyAssignment>();
        List<GlamKeyAssignment> glamKeyAsses = new ArrayList<GlamKeyAssignment>();
        Session s = null;
        Order order = null;
        try {
            s = sessionFactory.openSession();

            Criteria critMain = s.createCriteria(GlamKeyAssignment.class);
            if (filterHolder != null) {
                critMain.createCriteria("keyholderBase").add(filterHolder);
            }
            if (filterKey != null) {
                critMain.createCriteria("keyMinimal").add(filterKey);
            }
            if (filterKeyAssignment != null) {
                critMain.add(filterKeyAssignment);
            }

            if ((orderon != null) && (!orderon.isEmpty())) {
                order = "desc".equalsIgnoreCase(orderBy) ? Order.desc(orderon) : Order.asc(orderon);
                critMain.addOrder(order);
            }
            critMain.addOrder(Order.asc("gkaId"));

            glamKeyAsses = (List<GlamKeyAssignment>) critMain.setMaxResults(limit).setFirstResult(offset).list();
            if (glamKeyAsses != null) {
                ConverterKeyAssignment converter = new ConverterKeyAssignment();
                for (GlamKeyAssignment glamKeyAss : glamKeyAsses) {
                    KeyAssignment sysKeyAss = converter.fromDbo(glamKeyAss);
                    result.add(sysKeyAss);
                }
            }

        } catch (HibernateException ex) {
            logger.error("Get key assignments caused error: " + ex);
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;

    }

    public CenterResult<KeyAssignment> getAll(Session s) {
        CenterResult<KeyAssignment> result = new CenterResult<KeyAssignment>();
        ConverterKeyholder converter = new ConverterKeyholder();
        List<GlamKeyAssignment> keyAssignments = null;
        Criteria crit = s.createCriteria(GlamKeyAssignment.class);
        Number num = null;

        num = (Number)crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if (num != null) {
            result.setCount(num.intValue());

            //Change Projection to null, to return all values
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            keyAssignments = (List<GlamKeyAssignment>)crit.list();

            if (keyAssignments != null) {
            for (GlamKeyAssignment gka : keyAssignments) {
                KeyAssignment keyAss = ConverterKeyAssignment.fromDbo(gka);
                result.getList().add(keyAss);
            }
            }
        }

        return result;
    }

    public void create(KeyAssignment keyAssignment, ServiceErrorList errors) {

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            keyAssignment = create(s, keyAssignment, errors);
            s.getTransaction().commit();
            System.out.println("keyAssignment after create: " + keyAssignment);

        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not add new generic keyAssignment. " + ex);
            errors.add(new InternalServerError("Could not add key assignment.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    public KeyAssignment create(Session s, KeyAssignment keyAssignment, ServiceErrorList errors) throws HibernateException {
        Date now = Calendar.getInstance().getTime();
        GlamKeyAssignment glamKeyAssignment = ConverterKeyAssignment.toDbo(keyAssignment);
        glamKeyAssignment.setLastChangedOn(now);
        s.save(glamKeyAssignment);
        keyAssignment.setId(glamKeyAssignment.getGkaId());
        return keyAssignment;
    }

    public KeyAssignment requestAssignment(String keyId, String KeyHolderId, int reasonId, String comment, ServiceErrorList errors) {

        Session s = null;
        KeyAssignment ka = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            ka = requestAssignment(s, keyId, KeyHolderId, reasonId, comment, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not create assignment approval request. " + ex);
            errors.add(new InternalServerError("Could not create assignment approval request.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return ka;
    }

    public KeyAssignment requestAssignment(Session s, String keyId, String KeyHolderId, int reasonId, String comment, ServiceErrorList errors) throws HibernateException {
        String userId = SecurityUtils.getUserId();
        Date now = Calendar.getInstance().getTime();
        GlamKeyAssignment glamKeyAssignment = new GlamKeyAssignment();
        glamKeyAssignment.setGkaKeyId(keyId);
        glamKeyAssignment.setGkaKeyholderId(KeyHolderId);
        glamKeyAssignment.setReasonId(reasonId);
        glamKeyAssignment.setReasonComment(comment);
        glamKeyAssignment.setGkaRequestedBy(userId);
        glamKeyAssignment.setGkaRequestedOn(now);
        glamKeyAssignment.setLastChangedOn(now);
        glamKeyAssignment.setGkaState("PENDING");
        glamKeyAssignment.setGkaAction("ASSIGN");
        s.save(glamKeyAssignment);
        return ConverterKeyAssignment.fromDbo(glamKeyAssignment);
    }

    public KeyAssignment requestUnassignment(String keyId, String KeyHolderId, int reasonId, String comment, ServiceErrorList errors) {

        Session s = null;
        KeyAssignment ka = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            ka = requestUnassignment(s, keyId, KeyHolderId, reasonId, comment, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not create assignment approval request. " + ex);
            errors.add(new InternalServerError("Could not create unassignment approval request.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return ka;
    }

    public KeyAssignment requestUnassignment(Session s, String keyId, String KeyHolderId, int reasonId, String comment, ServiceErrorList errors) throws HibernateException {
        String userId = SecurityUtils.getUserId();
        Date now = Calendar.getInstance().getTime();
        GlamKeyAssignment glamKeyAssignment = new GlamKeyAssignment();
        glamKeyAssignment.setGkaKeyId(keyId);
        glamKeyAssignment.setGkaKeyholderId(KeyHolderId);
        glamKeyAssignment.setReasonId(reasonId);
        glamKeyAssignment.setReasonComment(comment);
        glamKeyAssignment.setGkaRequestedBy(userId);
        glamKeyAssignment.setGkaRequestedOn(now);
        glamKeyAssignment.setLastChangedOn(now);
        glamKeyAssignment.setGkaState("PENDING");
        glamKeyAssignment.setGkaAction("UNASSIGN");
        s.save(glamKeyAssignment);
        return ConverterKeyAssignment.fromDbo(glamKeyAssignment);
    }

    public void approve(KeyAssignment gka, ServiceErrorList errors) {
        String userId = SecurityUtils.getUserId();
        Date now = Calendar.getInstance().getTime();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            gka.setState("APPROVED");
            if (gka.getHandledBy() != null) {
                gka.getHandledBy().setUserId(userId);
            } else {
                SystemUser handledUser = new SystemUser();
                handledUser.setUserId(userId);
                gka.setHandledBy(handledUser);
            }

            gka.setHandledOn(now);

            this.update(s, gka, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not create assignment approval request. " + ex);
            errors.add(new InternalServerError("Could not approve key assignment.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    public void cancel(KeyAssignment gka, ServiceErrorList errors) {
        String userId = SecurityUtils.getUserId();
        Date now = Calendar.getInstance().getTime();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (gka.getHandledBy() != null) {
                gka.getHandledBy().setUserId(userId);
            } else {
                SystemUser handledUser = new SystemUser();
                handledUser.setUserId(userId);
                gka.setHandledBy(handledUser);
            }
            this.cancel(s, gka, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not create assignment approval request. " + ex);
            errors.add(new InternalServerError("Could not cancel key assignment.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    public void decline(KeyAssignment gka, ServiceErrorList errors) {
        String userId = SecurityUtils.getUserId();
        Date now = Calendar.getInstance().getTime();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            gka.setState("DECLINED");
            if (gka.getHandledBy() != null) {
                gka.getHandledBy().setUserId(userId);
            } else {
                SystemUser handledUser = new SystemUser();
                handledUser.setUserId(userId);
                gka.setHandledBy(handledUser);
            }

            gka.setHandledOn(now);

            this.update(s, gka, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not create assignment approval request. " + ex);
            errors.add(new InternalServerError("Could not decline key assignment.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    public void update(KeyAssignment gka, ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            this.update(s, gka, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not create assignment approval request. " + ex);
            errors.add(new InternalServerError("Could not update key assignment.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    public void update(Session s, KeyAssignment gka, ServiceErrorList errors) throws HibernateException {
       Criteria critFil = s.createCriteria(GlamKeyAssignment.class);
       critFil.add(Expression.eq("gkaId", gka.getId()));
       GlamKeyAssignment glamKeyAssignment = (GlamKeyAssignment) critFil.uniqueResult();
       
       if (glamKeyAssignment != null) {
           //Update Keyholder
           if (gka.getKeyholder() != null) {
               glamKeyAssignment.setGkaKeyholderId(gka.getKeyholder().getUserId());
           }
           
           //Update Key
           if (gka.getKey() != null) {
               glamKeyAssignment.setGkaKeyId(gka.getKey().getKeyId());
           }
           
           // Reason
           if (gka.getReason() != null) {
               glamKeyAssignment.setReasonId(gka.getReason().getId());
           }
           
           // State
           if (gka.getState() != null) {
               glamKeyAssignment.setGkaState(gka.getState());
           }
           
           // Actions
           if (gka.getAction() != null) {
               glamKeyAssignment.setGkaAction(gka.getAction());
           }
           
           // RequestedBy
           if (gka.getRequestedBy() != null) {
               glamKeyAssignment.setGkaRequestedBy(gka.getRequestedBy().getUserId());
           }
           
           // RequestedOn
           if (gka.getRequestedOn() != null) {
               glamKeyAssignment.setGkaRequestedOn(gka.getRequestedOn());
           }
           
           
           // HandledBy
           if (gka.getHandledBy() != null) {
               glamKeyAssignment.setGkaHandledBy(gka.getHandledBy().getUserId());
           }
           
           // HandledOn
           if (gka.getHandledOn() != null) {
               glamKeyAssignment.setGkaHandledOn(gka.getHandledOn());
           }
           
           //lastChangedOn
           if (gka.getLastChangedOn() != null) {
               glamKeyAssignment.setLastChangedOn(gka.getLastChangedOn());
           }
           
           if (gka.getAcknowledgedOn() != null) {
               glamKeyAssignment.setAcknowledgedOn(gka.getAcknowledgedOn());
           }
           
           glamKeyAssignment.setReasonComment(gka.getComment());

           s.save(glamKeyAssignment);
       } else {
                logger.warn("Key Assignment does not exist: " + gka.getId());
                EntityNotFoundError enf = new EntityNotFoundError("gkaId", gka.getId().toString());
                errors.add(enf);
       }
                     

    }
    
   public void cancel(Session s, KeyAssignment gka, ServiceErrorList errors) throws HibernateException {
       Date now = Calendar.getInstance().getTime();
       Criteria critFil = s.createCriteria(GlamKeyAssignment.class);
       critFil.add(Expression.eq("gkaId", gka.getId()));
       GlamKeyAssignment glamKeyAssignment = (GlamKeyAssignment) critFil.uniqueResult();
       
       if (glamKeyAssignment != null) {
                   
           // State
           if (gka.getState() != null) {
               glamKeyAssignment.setGkaState("CANCELLED");
           }
                    
           // RequestedOn
           if (gka.getRequestedOn() != null) {
               glamKeyAssignment.setGkaRequestedOn(gka.getRequestedOn());
           }
           
           
           // HandledBy
           if (gka.getHandledBy() != null) {
               glamKeyAssignment.setGkaHandledBy(gka.getHandledBy().getUserId());
           }
           
           // HandledOn
           if (gka.getHandledOn() != null) {
               glamKeyAssignment.setGkaHandledOn(now);
           }
           
           //lastChangedOn
           if (gka.getLastChangedOn() != null) {
               glamKeyAssignment.setLastChangedOn(now);
           }

           s.save(glamKeyAssignment);
       } else {
                logger.warn("Key Assignment does not exist. Not able to cancel: " + gka.getId());
                EntityNotFoundError enf = new EntityNotFoundError("gkaId", gka.getId().toString());
                errors.add(enf);
       }
                     

    }

    public GlamKeyAssignment findKeyAssignmentById(int id) throws HibernateException {
        Criterion c = Expression.eq("gkaId", id);
        return findKeyBy(c);
    }
    
    public GlamKeyAssignment findPending() throws HibernateException {
        Criterion c = Expression.eq("gkaState", "PENDING");
        return findKeyBy(c);
    }

    public GlamKeyAssignment findKeyBy(Criterion crit) throws HibernateException, NonUniqueResultException {
        return findBy(GlamKeyAssignment.class, crit);
    }
    
    public void delete(int kaId,ServiceErrorList errors) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            delete(s, kaId, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not delete key Assignment. " + ex);
            errors.add(new InternalServerError("Could not delete key assignment.", "SFC_ERR_DB"));
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    public void delete(Session s, int kaId, ServiceErrorList errors) throws HibernateException {
        GlamKeyAssignment gka = (GlamKeyAssignment) s.createCriteria(GlamKeyAssignment.class)
                .add(Expression.eq("gkaId", kaId)).uniqueResult();

        if(gka == null) {
            EntityNotFoundError enf = new EntityNotFoundError("gkaId", Integer.toString(kaId));
            errors.add(enf);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Delete Key Assignment with id: " + kaId);
        }
        s.delete(gka);
        s.flush();
        s.clear();
    }
 
    public boolean checkIfPending(String keyId, String keyHolderId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Check if key assignment request is pending. KeyId: " + keyId + " KeyHolderId: " + keyHolderId);
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            Number num = null;

            //Count pending requests for this key and keyholder
            Criteria critMain = s.createCriteria(GlamKeyAssignment.class).add(Expression.eq("gkaKeyId", keyId)).add(Expression.eq("gkaKeyholderId", keyHolderId)).add(Expression.eq("gkaState", "PENDING"));
            num = (Number) critMain.setProjection(Projections.countDistinct(Projections.id().toString()))
                    .uniqueResult();

            if ((num != null) && num.intValue() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Key assignment request is pending. returning true");
                }
                return true;
            } else {
                return false;
            }

        } catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
            return false;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

}
