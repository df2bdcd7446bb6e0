package com.elranix.sog.ext.exam.dao;

import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.exam.ExaminationCenter;
import com.elranix.sog.exam.ParcelInfo;
import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.exam.dbo.ExamCenter;
import com.elranix.sog.exam.dbo.ExamSchedule;
import com.elranix.sog.exam.dbo.ExamTimetable;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLock;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLockPK;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleObjholder;
import com.elranix.sog.exam.dbo.GlamHisExtExamScheduleAp;
import com.elranix.sog.ext.exam.converter.ConverterExamSchedule;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/*************************************************************************************
 * File        : DaoParcel
 * Description : Exam parcel data access object
 *************************************************************************************/
public class DaoParcel extends DaoNumericId<ExamSchedule>
{
  private static final Logger logger = Logger.getLogger(DaoParcel.class);

  /**********************************************************************
   * orderMap
   * Logical order by to hibernate criteria order by
   **********************************************************************/ 
  private static final Map<String, String> ORDER_MAP;
  
  /**
   * Maps the logical sort keys callers may send to criteria alias paths. The short and long forms
   * ("sub"/"subject", "abb"/"abbreviation") point to the same path. The map is wrapped
   * unmodifiable so it cannot change after class load.
   */
  static
  {
    Map<String, String> temp = new HashMap<String, String>();    
    temp.put("subject", "timetable.tableSubject");
    temp.put("sub", "timetable.tableSubject");
    temp.put("abbreviation", "timetable.tableAbbreviation");
    temp.put("abb", "timetable.tableAbbreviation");
    ORDER_MAP = Collections.unmodifiableMap(temp);
  }
  
  /***************************************************************
   * filterParcelLock
   * desc : set lock filter
   *        set filter on parcelLock if collected value has value
   * @param  collected : true or false, 
   *                     depending on the state of the bag
   * @return lock criterion 
   **************************************************************/    
  public Criterion filterParcelLock(String collected)
  {
    // Stays null when collected is null or empty, meaning no lock filter at all; getAll skips null
    // criteria.
    Criterion crit = null;
    
    if (collected != null && !collected.isEmpty())
    {
      // Case-insensitive, so "TRUE" matches too. Any other non-empty value, for example "yes",
      // selects the not-collected branch.
      if (collected.toLowerCase().equals("true"))
      {
        // eq bagCollected true
        crit = Expression.eq("lock.bagCollected", true);
      }
      else
      {
        // eq bagCollected false or bagCollected is null
        // a bag without a collected value is treated as not collected
        crit = Expression.or(Expression.eq("lock.bagCollected", false), Expression.isNull("lock.bagCollected"));
      }
    }
    return crit;
  }  
  
  /******************************************************************************************
   * getAll
   * get all exam parcel information
   * @param : limit of records
   * @param : offset of first record
   * @param : order, logical order key
   * @param : object holder id to filter on
   * @param : filter on exam center
   * @param : filter on timetable
   * @param : filter on schedule
   * @param : filter on parcellock switch
   *****************************************************************************************/  
  public CenterResult<ParcelInfo> getAll(int limit, int offset, String order, String ohId, 
                                      Criterion critCenter, Criterion critTimetable, Criterion critSched, Criterion critParcel)
  {
    // Starts as a fresh CenterResult, so a failed query still returns a non-null result.
    CenterResult<ParcelInfo> result = new CenterResult<ParcelInfo>();     
    Session s = null;

    try
    {
      s = sessionFactory.openSession();
      s.beginTransaction();

      result = getAll(s, limit, offset, order, ohId, critCenter, critTimetable, critSched, critParcel);
      s.getTransaction().commit();
    }
    catch (HibernateException ex)
    {
      // Rollback only while the transaction is still active. The HibernateException is logged and
      // not rethrown, so the caller gets the empty result instead.
      if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
      {
        s.getTransaction().rollback();
      }
      logger.error("Could not retrieve parcel information. " + ex);
    }
    finally
    {
      if (s != null)
      {
        // Detaches everything loaded in this session before closing it.
        s.clear();
        s.close();
      }
    }
    return result;
  }
  
  /***************************************************
   * getAll
   * gets all parcel information
   * @param  : session, current session 
   * @param  : order, current order
   * @return : result, parcel information 
   ***************************************************/ 
  public CenterResult<ParcelInfo> getAll(Session s, int limit, int offset, String order, String ohId, 
                                   Criterion critCenter, Criterion critTimetable, Criterion critSched, Criterion critParcel)
  {
    // The caller owns the session and transaction; nothing is committed or closed here.
    CenterResult<ParcelInfo> result = new CenterResult<ParcelInfo>();    
    
    Criteria crit = s.createCriteria(GlamExtExamScheduleObjholder.class);
    // Only rows of the given object holder are ever returned, whatever other filters are passed.
    crit = crit.add(Expression.eq("schedObjholderId.objHolderId", ohId));
    
    // Each alias is created before the criterion that may reference it. Passed-in criteria must
    // use the aliases examSchedule, center, point, lock and timetable. Left joins keep rows whose
    // joined entity is missing.
    crit = crit.createAlias("examSchedule", "examSchedule", Criteria.LEFT_JOIN);
    if (critSched != null)
    {
      crit = crit.add(critSched);
    }
    
    crit = crit.createAlias("examSchedule.examCenter", "center", Criteria.LEFT_JOIN);
    crit = crit.createAlias("center.glamPoint", "point", Criteria.LEFT_JOIN);
    if (critCenter != null)
    {
      crit = crit.add(critCenter);
    }
    
    // Joining the lock collection can yield one row per lock, so a schedule with several locks
    // appears (and is counted) once per lock.
    crit = crit.createAlias("examSchedule.glamExtExamScheduleLockCollection", "lock", Criteria.LEFT_JOIN);
    if (critParcel != null)
    {
      crit = crit.add(critParcel);
    }
    
    crit = crit.createAlias("examSchedule.examTimetable", "timetable", Criteria.LEFT_JOIN);
    if (critTimetable != null)
    {
      crit = crit.add(critTimetable);
    }
    
    // first get the count 
    Number num = (Number)crit.setProjection(Projections.count("schedObjholderId.objHolderId")).uniqueResult();
    // The count runs on the same criteria before paging, so it covers all matching rows regardless
    // of limit and offset. If it comes back null, no list is fetched and the result stays empty.
    if (num != null)
    {
      result.setCount(num.intValue());
      
      // ok we have a count, now to the user defined sorting
      crit.setProjection(null);
      
      // each row is returned as a map of alias to entity,
      // so all joined information can be put into one model
      crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
      
      // set the order
      String hibOrder = ORDER_MAP.containsKey(order)? ORDER_MAP.get(order) : "point.pointDesc";
      
      // Unknown or null order keys fall back to point.pointDesc, and sorting is always ascending.
      // The offset rows are skipped and at most limit rows returned; for example limit 25, offset
      // 50 gives rows 51 to 75.
      List<HashMap> glamExamSchedules = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
      
      new ConverterExamSchedule();
      
      for (HashMap h : glamExamSchedules)
      {
        ParcelInfo parcelInfo = new ParcelInfo();
        for (final Object key : h.keySet())
        {
          System.out.println(key);
          
          // Left-joined entities that were not found come back as null values and are skipped. The
          // ParcelInfo then lacks those fields.
          if (h.get(key) == null)
          {
            continue;
          }
          
          if (key.equals("lock"))
          {
            GlamExtExamScheduleLock examLock = (GlamExtExamScheduleLock)h.get(key);            
            // A lock row is expected to always carry an access point; it is dereferenced without a
            // check.
            parcelInfo.setApId(examLock.getGlamAccessPoint().getAccessPointId());
            parcelInfo.setApDescription(examLock.getGlamAccessPoint().getAccessPointDescription());
            
            parcelInfo.setBagCollected(examLock.getBagCollected());
            if (examLock.getBagCollectedOn() != null)
            {
              // Milliseconds are turned into whole epoch seconds held in an int, e.g.
              // 1,500,000,000,123 ms becomes 1,500,000,000.
              parcelInfo.setBagCollectedOn((int)(examLock.getBagCollectedOn().getTime() / 1000L));
            }
          }
          else if (key.equals("center"))
          {
            ExamCenter examCenter = (ExamCenter)h.get(key);
            
            ExaminationCenter center = new ExaminationCenter();
            center.setPointId(examCenter.getPointId());
            center.setCenterAbbreviation(examCenter.getCenterAbbreviation());
            // The point description comes through the center's point, not from the "point" alias
            // entry, which has no branch here.
            center.setPointDescription(examCenter.getGlamPoint().getPointDesc());
            
            parcelInfo.setCenter(center);
          }
          else if (key.equals("timetable"))
          {
            ExamTimetable examTimetable = (ExamTimetable)h.get(key);            
            TimeTable tt = new TimeTable();
            
            tt.setTableId(examTimetable.getTableId());
            tt.setSubject(examTimetable.getTableSubject());
            tt.setAbbreviation(examTimetable.getTableAbbreviation());
            
            parcelInfo.setTimetable(tt);
          }
          else if (key.equals("examSchedule"))
          {
            ExamSchedule examSchedule = (ExamSchedule)h.get(key);   
            parcelInfo.setExamSchedId(examSchedule.getExamSchedId());
          }
        }
        result.getList().add(parcelInfo);
        System.out.println("newline");
      }
    }
    return result;    
  } 
  
  /****************************************************
   * confirmCollection 
   * updated lock table 
   * @param : parcel, parcel id and ap access point id
   * @param : errors listservice
   ****************************************************/
  public ParcelInfo confirmCollection(ParcelInfo parcel, ServiceErrorList errors)
  {
    Session s = null;
    // Stays null if the update throws, so callers see null on failure.
    ParcelInfo confirmResult = null;
    
    try
    {
      s = sessionFactory.openSession();
      s.beginTransaction();

      confirmResult = confirmCollection(s, parcel, errors);       
     
      s.getTransaction().commit();
    }
    catch (HibernateException ex)
    {
      if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
      {
        s.getTransaction().rollback();
      }
      logger.error("Could not confirm parcel. " + ex);
    }
    finally
    {
      if (s != null)
      {
        s.clear();
        s.close();
      }
    }
    
    return confirmResult;
  }
  
  /**********************************************************
   * confirmCollection
   * confirmed collection of bag, update examSchedLock
   * @param  : s, the current session 
   * @param  : parcel, exam schedule id and access point id
   * @param  : errors
   * @return : returns the given parcel
   **********************************************************/  
  public ParcelInfo confirmCollection(Session s, ParcelInfo parcel, ServiceErrorList errors)
    throws HibernateException
  {
    // The current user is recorded both on the lock and in the history row.
    String userId = SecurityUtils.getUserId();    

    // A lock is identified by the pair of exam schedule id and access point id.
    GlamExtExamScheduleLockPK pk = new GlamExtExamScheduleLockPK(parcel.getExamSchedId(), parcel.getApId());

    GlamExtExamScheduleLock glamExamLock = (GlamExtExamScheduleLock)s.createCriteria(GlamExtExamScheduleLock.class)
      .add(Expression.eq("examSchedLockId", pk))
      .uniqueResult();
    
    // When no lock matches, nothing is written and no error is added; the parcel is still returned
    // unchanged.
    if (glamExamLock != null)
    {
      //exam schedule exist and can be updated
      glamExamLock.setBagCollected(Boolean.TRUE);
      // Collection time is the server's current time, not a value from the request.
      glamExamLock.setBagCollectedOn(Calendar.getInstance().getTime());
      glamExamLock.setBagCollectedBy(userId);      
      s.update(glamExamLock);
      
      // set this schedule lock for history
      GlamHisExtExamScheduleAp his = GlamHisExtExamScheduleAp.updated(glamExamLock, glamExamLock.getExamSchedule().getHisId(), userId);
      s.save(his);      
    }    
    // The given parcel is returned as passed in; the updated lock values are not copied into it.
    return parcel;
  }
}
