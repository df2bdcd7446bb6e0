/*
 * Manages examination timetables through Hibernate and turns them into lock access schedules, live
 * progress views and bulk uploads. Most public operations come in pairs: a wrapper opens its own
 * session, and for writes a transaction, then calls the overload that takes a Session and finally
 * clears and closes the session. Query methods take a Criterion from one of the buildFilter
 * methods and return one page plus a total count. generate turns a timetable's exam schedules into
 * one transaction per center point, with a schedule per lock and object holder, and clear removes
 * those links again. The live views replay key log events in time order to derive open and close
 * states, and the upload methods parse CSV rows or pre-parsed tables, updating timetables matched
 * by abbreviation or creating new ones.
 */
package com.elranix.sog.ext.exam.dao;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.dao.DaoHistoryAccessPoint;
import com.elranix.glam.dao.DaoHistoryTransaction;
import com.elranix.glam.dao.DaoHistoryTransactionGroup;
import com.elranix.glam.dao.DaoHistoryTransactionSchedule;
import com.elranix.glam.dao.MobilePointDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAoSchedule;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamHisTransaction;
import com.elranix.glam.dbo.GlamHisTransactionGroup;
import com.elranix.glam.dbo.GlamHisTransactionSchedule;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionGroup;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.TimeZoneUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.sog.exam.BatchPackingFailure;
import com.elranix.sog.exam.BatchPackingResult;
import com.elranix.sog.exam.CenterSubject;
import com.elranix.sog.exam.SealSubject;
import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.exam.UploadTableFailure;
import com.elranix.sog.exam.UploadTableResult;
import com.elranix.sog.exam.dbo.ExamCenter;
import com.elranix.sog.exam.dbo.ExamSchedule;
import com.elranix.sog.exam.dbo.ExamTimetable;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLock;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLockOnly;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLockPK;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleObjholder;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleObjholderOnly;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleObjholderPK;
import com.elranix.sog.exam.dbo.GlamHisExtExamCenter;
import com.elranix.sog.exam.dbo.GlamHisExtExamSchedule;
import com.elranix.sog.exam.dbo.GlamHisExtExamScheduleAp;
import com.elranix.sog.exam.dbo.GlamHisExtExamScheduleOh;
import com.elranix.sog.exam.dbo.GlamHisExtExamTimetable;
import com.elranix.sog.ext.exam.converter.ConverterTimeTable;
import com.elranix.sog.ext.exam.converter.ConverterTimespanTimeTable;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.ext.exam.service.temp.ActiveTransaction;
import com.elranix.sog.ext.exam.service.temp.Info;
import com.elranix.sog.ext.exam.service.temp.LiveResult;
import com.elranix.sog.ext.exam.service.temp.ScheduleProgress;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

/**
 * Custom data access object for Glam Extension Examination Timetables.
 * 
 */
public class DaoGlamExamTimeTable extends Dao<ExamTimetable> {

	private static final Logger logger = Logger.getLogger(DaoGlamExamTimeTable.class);
	
	/**
	 * Maps the order keys a caller may pass to entity property names. getAll and getUsingTimespan
	 * look the key up and fall back to tableSubject for any key not in the map, including null.
	 */
	private static final Map<String, String> ORDER_MAP;

	// Key log notification ids.
	private static final int EVT_SUCCESS_OPEN = 2;
	/**
	 * Notification ids matched against logNotificationId.notificationId of GlamAccessPointLog
	 * rows. The live views use them both in criteria and as switch case labels, so each one must
	 * stay a compile-time constant.
	 */
	private static final int EVT_SUCCESS_CLOSING = 3;
	private static final int EVT_LATE_LOCKING = 4;
	private static final int EVT_FAIL_OPEN_CLOSED = 5;
	private static final int EVT_FAIL_CLOSING_OPEN = 6;
	private static final int EVT_FAIL_OPEN_UNKNOWN = 7;
	private static final int EVT_FAIL_CLOSING_UNKNOWN = 8;
	private static final int EVT_FAIL_CLOSING_RF_RECHECK = 15;
	private static final int EVT_COMMS_ERROR = 22;
	private static final int EVT_KEY_LOGIN = 24;
	private static final int EVT_COMMS_INIT_ERROR = 25;
	private static final int EVT_GPS_OPEN_SIGNAL = 31;
	private static final int EVT_GPS_OPEN_LOCATION = 33;
	private static final int EVT_TIME_OPEN_INVALID = 35;
	private static final int EVT_GPS_CLOSING_SIGNAL = 32;
	private static final int EVT_GPS_CLOSING_LOCATION = 34;
	private static final int EVT_TIME_CLOSING_INVALID = 36;
	private static final int EVT_UNSAFE_DETECTED = 58;

	/**
	 * Error codes for InvalidOperationError: SFC_GENERAL_ERROR is passed as the first argument and
	 * the more specific code, where there is one, as the second, as seal and generate do.
	 */
	private static final String SFC_GENERAL_ERROR = "SFC_GENERAL_ERROR";
	private static final String SFC_INVALID_TIME = "SFC_INVALID_TIME";
	private static final String SFC_NOT_LINKED = "SFC_NOT_LINKED";
	private static final String SFC_NO_OBJHOLDER_FOUND = "SFC_NO_OBJHOLDER_FOUND";
	private static final String SFC_NO_PENDING_SCHEDULES = "SFC_NO_PENDING_SCHEDULES";

	// Upload column names.
	private static final String TABLE_NAME = "name";
	/**
	 * Upload column names. They are the keys of the column map built by defaultColumns, the names
	 * accepted in the columns argument of LoadFromFile, and the keys of each parsed row's value
	 * map.
	 */
	private static final String TABLE_ABBREVIATION = "abbreviation";
	private static final String TABLE_START = "start";
	private static final String TABLE_END = "end";
	private static final String TABLE_START_TIME = "startTime";
	private static final String TABLE_START_DATE = "startDate";
	private static final String TABLE_DURATION = "duration";

	static {
		// Add additional accepted order field names here.
		final Map<String, String> temp = new HashMap<String, String>();
		// A short and a long alias point to the same property, so ordering by "sub" or by
		// "subject" both sort on tableSubject.
		temp.put("subject"             , "tableSubject"      );
		temp.put("sub"                 , "tableSubject"      );
		temp.put("abbreviation"        , "tableAbbreviation" );
		temp.put("abb"                 , "tableAbbreviation" );
		temp.put("start"               , "tableStartTime"    );
		temp.put("tableStartTime"      , "tableStartTime"    );
		temp.put("tableEndTime"        , "tableEndTime"      );
		temp.put("end"                 , "tableEndTime"      );
		// Wrapped read-only because the map is shared static state read by every query.
		ORDER_MAP = Collections.unmodifiableMap(temp);
	}
	
	/**
	 * Builds the criterion for getAll from optional text and time arguments. Each condition that
	 * is present is ANDed with the others; a null result means no argument produced a condition,
	 * and callers then add no restriction at all.
	 */
	public Criterion buildFilter(
			String subject, String abbreviation, boolean unScheduled, 
			String startTime, String endTime) {
		Criterion filter = null;
		if (subject != null && !subject.isEmpty()) {
			// '*' is the user's wildcard and becomes the SQL LIKE '%', so "MAT*" matches every
			// subject starting with MAT. Other LIKE characters such as '_' pass through unchanged.
			subject = subject.replace('*', '%');
			filter = and(filter, Expression.like("tableSubject", subject));
		}
		if (abbreviation != null && !abbreviation.isEmpty()) {
			abbreviation = abbreviation.replace('*', '%');
			filter = and(filter, Expression.like("tableAbbreviation", abbreviation));
		}
		// Unscheduled mode ignores both time arguments and keeps only rows that lack a start time,
		// an end time, or both.
		if (unScheduled) {
		  final Disjunction dis = Expression.disjunction();
		  dis.add(Expression.isNull("tableStartTime"));
		  dis.add(Expression.isNull("tableEndTime"));
      filter = and(filter, dis);
		} else {
      Integer intStartTime = null;
      Integer intEndTime = null;
		  // A bad number in startTime throws before endTime is parsed, so both bounds stay null
		  // and no time condition is added at all. A bad endTime alone still leaves the start-only
		  // branch in effect.
		  try {
  		  if (startTime != null && !startTime.isEmpty())
  		    intStartTime = Integer.parseInt(startTime);
  		  if (endTime != null && !endTime.isEmpty() )
  		    intEndTime = Integer.parseInt(endTime);
      } catch (NumberFormatException ex) {
        logger.error("Could not parse start/end time.");
      }
      // With both bounds a row passes if any one of four range tests holds. For the window
      // 100-200: 120-180 lies inside it (first test), 50-150 starts before and is still running at
      // 100 (second), 150-250 starts at or after 100 and ends at or after 200 (third), and 50-250
      // spans the whole window (fourth).
      if (intStartTime != null && intEndTime != null) {
        final Disjunction dis = Expression.disjunction();
        Conjunction con;
        con = Expression.conjunction();
        con.add(Expression.ge("tableStartTime", intStartTime));
        con.add(Expression.le("tableEndTime", intEndTime));
        dis.add(con);
        
        // Start in window.
        con = Expression.conjunction();
        con.add(Expression.le("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intStartTime));
        dis.add(con);
        
        con = Expression.conjunction();
        con.add(Expression.ge("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intEndTime));
        dis.add(con);
        
        // Covering the whole window
        con = Expression.conjunction();
        con.add(Expression.le("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intEndTime));
        dis.add(con);
        
        filter = and(filter, dis);
      } else if (intStartTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.ge("tableStartTime", intStartTime));
        
        final Conjunction con = Expression.conjunction();
        con.add(Expression.le("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intStartTime));
        dis.add(con);
        
        filter = and(filter, dis);
      } else if (intEndTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.le("tableEndTime", intEndTime));
        filter = and(filter, dis);
      }
		}
		return filter;
	}
	
	/**
	 * Opens a short-lived session for the Session overload. On HibernateException the error is
	 * only logged and the fresh CenterResult created before the call is returned, so callers get
	 * an empty page instead of an exception.
	 */
	public CenterResult<TimeTable> getAll(int limit, int offset, String order, Criterion filter) {
		CenterResult<TimeTable> result = new CenterResult<TimeTable>();
		Session s = null;
		try {
			s = sessionFactory.openSession();
			result = getAll(s, limit, offset, order, filter);
		} catch (HibernateException ex) {
			logger.error("Could not retrieve all examination centers. " + ex);
		} finally {
			if (s != null) {
				// Clearing before closing drops every entity loaded for the page, so nothing stays
				// attached once the call returns.
				s.clear();
				s.close();
			}
		}
		return result;
	}
	
	/**
	 * Runs the same criteria twice: first as a distinct id count to get the total, then, with the
	 * projection removed, as one page of entities ordered ascending by the mapped field and
	 * converted to TimeTable. The count covers every matching row while the list holds at most
	 * limit rows starting at offset.
	 */
	public CenterResult<TimeTable> getAll(Session s, int limit, int offset, String order, Criterion filter) {
	  final CenterResult<TimeTable> result = new CenterResult<TimeTable>();
		Criteria crit = s.createCriteria(ExamTimetable.class);
    if (filter != null)
      crit = crit.add(filter);
    // uniqueResult returns null only when there is no result row; in that case the whole page is
    // skipped and the result stays empty.
    Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
				 .uniqueResult();
    if (num != null) {
	    result.setCount(num.intValue());
	    // The projection must be reset to null before listing, otherwise the same criteria would
	    // keep returning the count instead of entities.
	    crit.setProjection(null);
	    
	    // DISTINCT_ROOT_ENTITY folds repeated root rows into one entity. Hibernate applies it in
	    // memory on the rows already fetched.
	    crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
	    // Example: "abb" sorts by tableAbbreviation, while "foo" or null sorts by tableSubject.
	    String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "tableSubject";
	    // Paging is applied in the database: limit 20 with offset 40 returns rows 41 to 60 of the
	    // ordered set.
	    final List<ExamTimetable> glamTimeTables = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
	    if (glamTimeTables != null) {
	      final ConverterTimeTable conv = new ConverterTimeTable();
	      for (ExamTimetable timetable : glamTimeTables) {
	        result.getList().add(conv.toTimeTable(timetable));
	      }
	    }
    }
    return result;
	}
	
  /**
   * Builds exactly the same criterion as buildFilter from the same arguments, condition for
   * condition, including the wildcard conversion, the unscheduled mode and the four-way overlap
   * test.
   */
  public Criterion buildFilterTimespan(
      String subject, String abbreviation, boolean unScheduled, 
      String startTime, String endTime) {
    Criterion filter = null;
    if (subject != null && !subject.isEmpty()) {
      subject = subject.replace('*', '%');
      filter = and(filter, Expression.like("tableSubject", subject));
    }
    if (abbreviation != null && !abbreviation.isEmpty()) {
      abbreviation = abbreviation.replace('*', '%');
      filter = and(filter, Expression.like("tableAbbreviation", abbreviation));
    }
    if (unScheduled) {
      final Disjunction dis = Expression.disjunction();
      dis.add(Expression.isNull("tableStartTime"));
      dis.add(Expression.isNull("tableEndTime"));
      filter = and(filter, dis);
    } else {
      Integer intStartTime = null;
      Integer intEndTime = null;
      try {
        if (startTime != null && !startTime.isEmpty())
          intStartTime = Integer.parseInt(startTime);
        if (endTime != null && !endTime.isEmpty() )
          intEndTime = Integer.parseInt(endTime);
      } catch (NumberFormatException ex) {
        logger.error("Could not parse start/end time.");
      }
      if (intStartTime != null && intEndTime != null) {
        final Disjunction dis = Expression.disjunction();
        Conjunction con;
        con = Expression.conjunction();
        con.add(Expression.ge("tableStartTime", intStartTime));
        con.add(Expression.le("tableEndTime", intEndTime));
        dis.add(con);
        
        // Start in window.
        con = Expression.conjunction();
        con.add(Expression.le("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intStartTime));
        dis.add(con);
        
        con = Expression.conjunction();
        con.add(Expression.ge("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intEndTime));
        dis.add(con);
        
        // Covering the whole window
        con = Expression.conjunction();
        con.add(Expression.le("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intEndTime));
        dis.add(con);
        
        filter = and(filter, dis);
      } else if (intStartTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.ge("tableStartTime", intStartTime));
        
        final Conjunction con = Expression.conjunction();
        con.add(Expression.le("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intStartTime));
        dis.add(con);
        
        filter = and(filter, dis);
      } else if (intEndTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.le("tableEndTime", intEndTime));
        filter = and(filter, dis);
      }
    }
    return filter;
  }
  
  /**
   * Same as buildFilter except when both times are given: then a row passes if its start or its
   * end lies in the window, both edges inclusive, or if it spans the whole window.
   */
  public Criterion buildFilterInRange(
      String subject, String abbreviation, boolean unScheduled, 
      String startTime, String endTime) {
    Criterion filter = null;
    if (subject != null && !subject.isEmpty()) {
      subject = subject.replace('*', '%');
      filter = and(filter, Expression.like("tableSubject", subject));
    }
    if (abbreviation != null && !abbreviation.isEmpty()) {
      abbreviation = abbreviation.replace('*', '%');
      filter = and(filter, Expression.like("tableAbbreviation", abbreviation));
    }
    if (unScheduled) {
      final Disjunction dis = Expression.disjunction();
      dis.add(Expression.isNull("tableStartTime"));
      dis.add(Expression.isNull("tableEndTime"));
      filter = and(filter, dis);
    } else {
      Integer intStartTime = null;
      Integer intEndTime = null;
      try {
        if (startTime != null && !startTime.isEmpty())
          intStartTime = Integer.parseInt(startTime);
        if (endTime != null && !endTime.isEmpty() )
          intEndTime = Integer.parseInt(endTime);
      } catch (NumberFormatException ex) {
        logger.error("Could not parse start/end time.");
      }
      if (intStartTime != null && intEndTime != null) {
        // between is inclusive at both ends. For the window 100-200: 150-300 passes through its
        // start, 50-120 through its end, 50-250 by covering the window, and 210-300 matches none
        // of the three.
        Criterion tds = Expression.between("tableStartTime", intStartTime, intEndTime);
        Criterion tde = Expression.between("tableEndTime"  , intStartTime, intEndTime);
        Criterion td = Expression.or(tds, tde);
        Criterion tdsStartInBetween = Expression.le("tableStartTime", intStartTime.intValue());
        Criterion tdeStartInBetween = Expression.ge("tableEndTime", intEndTime.intValue());
        Criterion tdStartInBetween = Expression.and(tdsStartInBetween, tdeStartInBetween);
        td = Expression.or(td, tdStartInBetween);
        filter = and(filter, td);
      } else if (intStartTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.ge("tableStartTime", intStartTime));
        
        final Conjunction con = Expression.conjunction();
        con.add(Expression.le("tableStartTime", intStartTime));
        con.add(Expression.ge("tableEndTime", intStartTime));
        dis.add(con);
        
        filter = and(filter, dis);
      } else if (intEndTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.le("tableEndTime", intEndTime));
        filter = and(filter, dis);
      }
    }
    return filter;
  }
	
  /**
   * Session wrapper for the history-based listing; like getAll it logs a HibernateException and
   * returns an empty result rather than throwing.
   */
  public CenterResult<TimeTable> getUsingTimespan(int limit, int offset, String order, Criterion filter) {
    CenterResult<TimeTable> result = new CenterResult<TimeTable>();
    Session s = null;
    try {
      s = sessionFactory.openSession();
      result = getUsingTimespan(s, limit, offset, order, filter);
    } catch (HibernateException ex) {
      logger.error("Could not retrieve all examination centers. " + ex);
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
    return result;
  }
  
  /**
   * Lists timetable history rows instead of live timetables, counted and paged the same way as
   * getAll, and converts each with ConverterTimespanTimeTable.
   */
  public CenterResult<TimeTable> getUsingTimespan(Session s, int limit, int offset, String order, Criterion filter) {
    final CenterResult<TimeTable> result = new CenterResult<TimeTable>();
    
    Criteria crit = s.createCriteria(GlamHisExtExamTimetable.class);
    // Only history rows whose hisAction is GENERATED are counted and listed; the caller's filter
    // is ANDed on top of that.
    crit.add(Expression.eq("hisAction", "GENERATED"));
    if (filter != null)
      crit = crit.add(filter);
    Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
          .uniqueResult();
    if (num != null) {
      result.setCount(num.intValue());
      crit.setProjection(null);
      
      crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
      String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "tableSubject";
      final List<GlamHisExtExamTimetable> glamTimeTables = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
      if (glamTimeTables != null) {
        final ConverterTimespanTimeTable conv = new ConverterTimespanTimeTable();
        for (GlamHisExtExamTimetable timetable : glamTimeTables) {
          if (logger.isDebugEnabled())
            logger.debug("Abbreviation was: " + timetable.getTableAbbreviation());
          
          // For each timetable row the related schedule, center, lock and object-holder history is
          // looked up only to be written to the log. None of it changes the converted TimeTable,
          // which comes from the history row alone. Each row costs one schedule query plus three
          // queries per schedule.
          List<GlamHisExtExamSchedule> hisTableScheds = s.createCriteria(GlamHisExtExamSchedule.class)
            .add(Expression.eq("timetableHisId", timetable.getHisId()))
            .list();
          if (hisTableScheds != null && !hisTableScheds.isEmpty()) {
            for (GlamHisExtExamSchedule hisExamSched : hisTableScheds) {
              // uniqueResult throws a HibernateException when more than one row matches; the
              // wrapper then logs it and returns an empty result.
              GlamHisExtExamCenter hisExamCenter = (GlamHisExtExamCenter) s.createCriteria(GlamHisExtExamCenter.class)
                .add(Expression.eq("hisId", hisExamSched.getExamCenterHisId()))
                .uniqueResult();
              
              if (hisExamCenter == null)
                logger.error("O boy...this is awkward!!");
              else if (logger.isDebugEnabled())
                logger.debug("Exam center abbreviation was: " + hisExamCenter.getCenterAbbreviation());
              
              List<GlamHisExtExamScheduleAp> listTableLocks = s.createCriteria(GlamHisExtExamScheduleAp.class)
                .add(Expression.eq("examScheduleHisId", hisExamSched.getHisId()))
                .list();
              if (listTableLocks != null && !listTableLocks.isEmpty()) {
                for (GlamHisExtExamScheduleAp timeTableAp : listTableLocks) {
                  if (logger.isDebugEnabled())
                    logger.debug("Lock: " + timeTableAp.getAccessPointId());
                }
              }
              List<GlamHisExtExamScheduleOh> listTableHolders = s.createCriteria(GlamHisExtExamScheduleOh.class)
                .add(Expression.eq("examScheduleHisId", hisExamSched.getHisId()))
                .list();
              if (listTableHolders != null && !listTableHolders.isEmpty()) {
                for (GlamHisExtExamScheduleOh timeTableOh : listTableHolders) {
                  if (logger.isDebugEnabled())
                    logger.debug("Oh: " + timeTableOh.getObjholderId());
                }
              }
            }
          }
          result.getList().add(conv.toTimeTable(timetable));
        }
      }
    }
    return result;
  }
	
	/**
	 * Same shape as buildFilter, but the time tests run on transactionDateStart and
	 * transactionDateEnd, and unscheduled mode checks those two fields for null.
	 */
	public Criterion buildFilterSchedules(
			String subject, String abbreviation, boolean unScheduled, 
			String startTime, String endTime) {
		Criterion filter = null;
		if (subject != null && !subject.isEmpty()) {
			subject = subject.replace('*', '%');
			filter = and(filter, Expression.like("tableSubject", subject));
		}
		if (abbreviation != null && !abbreviation.isEmpty()) {
			abbreviation = abbreviation.replace('*', '%');
			filter = and(filter, Expression.like("tableAbbreviation", abbreviation));
		}
		if (unScheduled) {
		  final Disjunction dis = Expression.disjunction();
		  dis.add(Expression.isNull("transactionDateStart"));
		  dis.add(Expression.isNull("transactionDateEnd"));
      filter = and(filter, dis);
		} else {
      Integer intStartTime = null;
      Integer intEndTime = null;
		  try {
  		  if (startTime != null && !startTime.isEmpty())
  		    intStartTime = Integer.parseInt(startTime);
  		  if (endTime != null && !endTime.isEmpty() )
  		    intEndTime = Integer.parseInt(endTime);
      } catch (NumberFormatException ex) {
        logger.error("Could not parse start/end time.");
      }
      // Three range tests with both bounds. For the window 100-200: 120-180 lies inside, 50-150 is
      // still running at 100, and 150-250 starts inside the window and ends at or after 200. A row
      // 50-250 also passes, through the second test.
      if (intStartTime != null && intEndTime != null) {
        final Disjunction dis = Expression.disjunction();
        Conjunction con;
        con = Expression.conjunction();
        con.add(Expression.ge("transactionDateStart", intStartTime));
        con.add(Expression.le("transactionDateEnd", intEndTime));
        dis.add(con);
        
        // Start in window.
        con = Expression.conjunction();
        con.add(Expression.le("transactionDateStart", intStartTime));
        con.add(Expression.ge("transactionDateEnd", intStartTime));
        dis.add(con);
        
        // End in window
        con = Expression.conjunction();
        con.add(Expression.ge("transactionDateStart", intStartTime));
        con.add(Expression.le("transactionDateStart", intEndTime));
        con.add(Expression.ge("transactionDateEnd", intEndTime));
        dis.add(con);
        
        filter = and(filter, dis);
      } else if (intStartTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.ge("transactionDateStart", intStartTime));
        
        final Conjunction con = Expression.conjunction();
        con.add(Expression.le("transactionDateStart", intStartTime));
        con.add(Expression.ge("transactionDateEnd", intStartTime));
        dis.add(con);
        
        filter = and(filter, dis);
      } else if (intEndTime != null) {
        final Disjunction dis = Expression.disjunction();
        dis.add(Expression.le("transactionDateEnd", intEndTime));
        filter = and(filter, dis);
      }
		}
		return filter;
	}
	
	/**
	 * Despite its name this wrapper calls getUsingSchedulesNew, so the useHistory flag takes
	 * effect and the Session overload of the same name is not the one run here.
	 */
	public CenterResult<ActiveTransaction> getUsingSchedules(int limit, int offset, Integer pit, String order, Criterion filter, boolean useHistory) {
		CenterResult<ActiveTransaction> result = new CenterResult<ActiveTransaction>();
		Session s = null;
		try {
			s = sessionFactory.openSession();
			result = getUsingSchedulesNew(s, limit, offset, pit, order, filter, useHistory);
		} catch (HibernateException ex) {
			logger.error("Could not retrieve all examination centers. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return result;
	}
	
	/**
	 * Groups GlamTransaction rows by start, end and group id and builds one ActiveTransaction per
	 * group in the page, with one Info per lock and object holder. Each question about a holder
	 * (key login, open, open failures, GPS, close, close failures, late locking) is answered by
	 * its own log query restricted to that holder and, for most of them, to the start-end window.
	 */
	public CenterResult<ActiveTransaction> getUsingSchedules(Session s, int limit, int offset, Integer pit, String order, Criterion filter) {
	  final CenterResult<ActiveTransaction> result = new CenterResult<ActiveTransaction>();
	  Criteria crit = s.createCriteria(GlamTransaction.class);
	  if (filter != null) {
	    logger.warn("adding filter==============");
	    crit = crit.add(filter);
	  }
	  ProjectionList projs = Projections.projectionList().add(
	      Projections.countDistinct(Projections.id().toString())
	      ).add(Projections.groupProperty("transactionDateStart")
      ).add(Projections.groupProperty("transactionDateEnd")
    ).add(Projections.groupProperty("transactionGroupId"));
	  int counter=0;
	  final List<Object> nums = crit.setProjection(projs).list();
	  if (nums != null) {
	    int total = 0;
	    for (Object obj : nums) {
	      if (obj instanceof Number) {
	        Number num = (Number) obj;
	        total += num != null ? num.intValue() : 0;
	      }
	    }
	    final int tolerance = 300;
	    result.setCount(total);
	    // The second projection keeps only the three grouping columns under aliases, and
	    // ALIAS_TO_ENTITY_MAP returns each group as a map keyed by start, end and groupId.
	    crit.setProjection(Projections.projectionList()
	        .add(Projections.groupProperty("transactionDateStart").as("start")
	      ).add(Projections.groupProperty("transactionDateEnd").as("end")
	      ).add(Projections.groupProperty("transactionGroupId").as("groupId")));
	    crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
	    String hibOrder = "transactionDateStart";
	    final List<Map<String, Object>> activeScheduleList = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
	    if (activeScheduleList != null) {
	      @SuppressWarnings("unused")
        final ConverterTimespanTimeTable conv = new ConverterTimespanTimeTable();
	      for (Map<String, Object> mapObject : activeScheduleList) {
	        if (logger.isDebugEnabled())
	          logger.debug("Start time for grouped subjects was: [" + mapObject.get("groupId") + "] : " + mapObject.get("start") + "-" + mapObject.get("end"));
	        // Unboxing requires every group to have non-null start and end values; a group with a
	        // null date throws NullPointerException here.
	        int startTime = (Integer) mapObject.get("start");
	        int endTime = (Integer) mapObject.get("end");
	        ActiveTransaction activeTrans = new ActiveTransaction();
	        activeTrans.setStart(startTime);
	        activeTrans.setEnd(endTime);
	        activeTrans.setGroupId((String) mapObject.get("groupId"));
	        GlamTransactionGroup transGroup = (GlamTransactionGroup) s.createCriteria(GlamTransactionGroup.class)
	          .add(Expression.eq("transGroupId", activeTrans.getGroupId()))
	          .uniqueResult();
	        if (transGroup != null) 
	          activeTrans.setGroupName(transGroup.getTransGroupName());
	        // Reloads the full transactions of this group by matching all three grouped values, so
	        // each group can hold transactions for several points.
	        List<GlamTransaction> activeTransactions = s.createCriteria(GlamTransaction.class)
	          .add(Expression.eq("transactionDateStart", mapObject.get("start")))
	          .add(Expression.eq("transactionDateEnd", mapObject.get("end")))
	          .add(Expression.eq("transactionGroupId", mapObject.get("groupId")))
	          .list();
	        // Now get the subject
	        if (activeTransactions != null && !activeTransactions.isEmpty()) {
  	        for (GlamTransaction glamTransaction : activeTransactions) {
    	        int graceStart = 0;
    	        int graceEnd = 0;
    	        counter++;
    	        logger.debug(glamTransaction.getTransactionDescription() + " last changed: " + glamTransaction.getLastChangedOn());
    	        GlamPoint transPoint = glamTransaction.getGlamPoint();
    	        String abbreviation = "UNK";
    	        if (transPoint != null) { 
    	          ExamCenter examCenter = (ExamCenter) s.createCriteria(ExamCenter.class)
    	            .add(Expression.eq("pointId", transPoint.getPointId()))
    	            .uniqueResult();
    	          logger.debug("Transaction's examination center: " + examCenter.getCenterAbbreviation());
    	          // Grace periods are multiplied by 60 to get seconds, so a grace of 15 becomes
    	          // 900 and is compared with log times in epoch seconds.
    	          graceStart = transPoint.getGracePeriodStart() * 60;
    	          graceEnd = transPoint.getGracePeriodEnd() * 60;
    	          abbreviation = examCenter.getCenterAbbreviation();
    	        }
    	        String subjectAbbreviation = "";
    	        // generate names the transaction group after the timetable subject, so the first
    	        // timetable with that subject supplies the subject abbreviation; with no match it
    	        // stays empty.
    	        List<ExamTimetable> timeTables = s.createCriteria(ExamTimetable.class)
    	          .add(Expression.eq("tableSubject", glamTransaction.getTransactionGroup().getTransGroupName()))
    	          .list();
    	        if (timeTables != null && !timeTables.isEmpty())
    	          subjectAbbreviation = timeTables.get(0).getTableAbbreviation();
              for (GlamTransactionSchedule glamSchedule :  glamTransaction.getGlamTransactionScheduleCollection()) {
                Info info = new Info();
                activeTrans.add(info);
                info.setApId(glamSchedule.getGlamAccessPoint().getAccessPointId());
                info.setOhId(glamSchedule.getObjHolder().getUsrId());
                info.setApRfId(glamSchedule.getGlamAccessPoint().getAccessPointRfId());
                info.setApDescription(subjectAbbreviation + "_" + abbreviation);
                // Takes the latest key login at or before the window start; any such event,
                // however old it is, counts as logged in.
                List<GlamAccessPointLog> logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.le("keyLogTime", startTime))
                  .add(Expression.eq("logNotificationId.notificationId", EVT_KEY_LOGIN))
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.desc("keyLogTime"))
                  .setMaxResults(1)
                  .list();
                if (logs != null && !logs.isEmpty()) {
                  if (logger.isDebugEnabled())
                    logger.debug("This keyholder switched on the key.");
                  info.setKeyLoggedIn(true);
                } else {
                  if (logger.isDebugEnabled()) 
                    logger.debug("This keyholder did not even switch on the key!");
                  info.setKeyLoggedIn(false);
                }
                logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.ge("keyLogTime", startTime))
                  .add(Expression.le("keyLogTime", endTime))
                  .add(Expression.eq("logNotificationId.notificationId", Integer.valueOf(EVT_SUCCESS_OPEN)))
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.desc("keyLogTime"))
                  .setMaxResults(1)
                  .list();
                info.setOpened(Info.eOpenedState.DID_NOT_OPEN);
                if (logs != null && !logs.isEmpty()) {
                  if (logger.isDebugEnabled())
                    logger.debug("This keyholder has opened the lock.");
                  GlamAccessPointLog evtOpen = logs.get(0);
                  // Example: start 36000 and graceStart 900 give a limit of 36900, so an open at
                  // 36800 is OPENED_BEFORE_EXAM_STARTED and one at 37000 is
                  // OPENED_AFTER_EXAM_STARTED. Only the latest open in the window is examined.
                  if (evtOpen.getKeyLogTime() < startTime + graceStart)
                    info.setOpened(Info.eOpenedState.OPENED_BEFORE_EXAM_STARTED);
                  else
                    info.setOpened(Info.eOpenedState.OPENED_AFTER_EXAM_STARTED);
                } else {
                  if (logger.isDebugEnabled())
                    logger.debug("This keyholder has not yet opened the lock!");
                }
                Disjunction dis = Expression.disjunction();
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_FAIL_OPEN_CLOSED));
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_FAIL_OPEN_UNKNOWN));
                logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.ge("keyLogTime", startTime))
                  .add(Expression.le("keyLogTime", endTime))
                  .add(dis)
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.desc("keyLogTime"))
                  .setMaxResults(1)
                  .list();
                if (logs != null && !logs.isEmpty()) {
                  if (logger.isDebugEnabled())
                    logger.debug("Problem opening seal!");
                  info.setOpeningProblems(true);
                } else {
                  if (logger.isDebugEnabled())
                    logger.debug("No problem opening seal.");
                  info.setOpeningProblems(false);
                }
                // Reads up to four of the latest GPS events at opening. The first event seen sets
                // NOT_IN_LOCATION or NO_SIGNAL and any later one moves the state to ALL, even if
                // it repeats the same kind.
                dis = Expression.disjunction();
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_GPS_OPEN_SIGNAL));
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_GPS_OPEN_LOCATION));
                logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.ge("keyLogTime", startTime))
                  .add(Expression.le("keyLogTime", endTime))
                  .add(dis)
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.desc("keyLogTime"))
                  .setMaxResults(4)
                  .list();
                info.setGpsOpening(Info.eGpsProblems.GPS_GOOD);
                if (logs != null && !logs.isEmpty()) {
                  if (logger.isDebugEnabled())
                    logger.debug("Problem opening seal!");
                  for (GlamAccessPointLog log : logs) {
                    if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_OPEN_LOCATION) {
                      if (info.getGpsOpening() == Info.eGpsProblems.GPS_GOOD)
                        info.setGpsOpening(Info.eGpsProblems.NOT_IN_LOCATION);
                      else
                        info.setGpsOpening(Info.eGpsProblems.ALL);
                    } else if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_OPEN_SIGNAL) {
                        if (info.getGpsOpening() == Info.eGpsProblems.GPS_GOOD)
                          info.setGpsOpening(Info.eGpsProblems.NO_SIGNAL);
                        else
                          info.setGpsOpening(Info.eGpsProblems.ALL);
                      }
                  }
                } else {
                  if (logger.isDebugEnabled())
                    logger.debug("No problem opening seal.");
                  info.setGpsOpening(Info.eGpsProblems.GPS_GOOD);
                }

                // Check GPS problems in closing.
                dis = Expression.disjunction();
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_GPS_CLOSING_SIGNAL));
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_GPS_CLOSING_LOCATION));
                logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.ge("keyLogTime", startTime))
                  .add(Expression.le("keyLogTime", endTime))
                  .add(dis)
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.desc("keyLogTime"))
                  .setMaxResults(4)
                  .list();
                info.setGpsClosing(Info.eGpsProblems.GPS_GOOD);
                if (logs != null && !logs.isEmpty()) {
                  if (logger.isDebugEnabled())
                    logger.debug("Problem opening seal!");
                  for (GlamAccessPointLog log : logs) {
                    if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_CLOSING_LOCATION) {
                      if (info.getGpsClosing() == Info.eGpsProblems.GPS_GOOD)
                        info.setGpsClosing(Info.eGpsProblems.NOT_IN_LOCATION);
                      else
                        info.setGpsClosing(Info.eGpsProblems.ALL);
                    } else if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_CLOSING_SIGNAL) {
                        if (info.getGpsClosing() == Info.eGpsProblems.GPS_GOOD)
                          info.setGpsClosing(Info.eGpsProblems.NO_SIGNAL);
                        else
                          info.setGpsClosing(Info.eGpsProblems.ALL);
                      }
                  }
                } else {
                  if (logger.isDebugEnabled())
                    logger.debug("No problem opening seal.");
                  info.setGpsClosing(Info.eGpsProblems.GPS_GOOD);
                }
                boolean closed = false;
                logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.ge("keyLogTime", startTime))
                  .add(Expression.le("keyLogTime", endTime))
                  .add(Expression.eq("logNotificationId.notificationId", Integer.valueOf(EVT_SUCCESS_CLOSING)))
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.desc("keyLogTime"))
                  .setMaxResults(1)
                  .list();
                info.setClosed(Info.eClosedState.DID_NOT_CLOSE);
                if (logs != null && !logs.isEmpty()) {
                  if (logger.isDebugEnabled())
                    logger.debug("This keyholder did close the lock in time.");
                  GlamAccessPointLog evtOpen = logs.get(0);
                  // Example: end 46800 with graceEnd 900 gives 45900, so a close at 45000 is
                  // CLOSED_BEFORE_EXAM_END and one at 46000 is CLOSED_IN_EXAM_GRACE.
                  if (evtOpen.getKeyLogTime() < endTime - graceEnd)
                    info.setClosed(Info.eClosedState.CLOSED_BEFORE_EXAM_END);
                  else
                    info.setClosed(Info.eClosedState.CLOSED_IN_EXAM_GRACE);
                  closed = true;
                } else {
                  if (logger.isDebugEnabled()) 
                    logger.debug("This keyholder has did not close the lock in time!");
                }
                dis = Expression.disjunction();
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_FAIL_CLOSING_OPEN));
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_FAIL_CLOSING_UNKNOWN));
                dis.add(Expression.eq("logNotificationId.notificationId", EVT_FAIL_CLOSING_RF_RECHECK));
                logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.ge("keyLogTime", startTime))
                  .add(Expression.le("keyLogTime", endTime))
                  .add(dis)
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.desc("keyLogTime"))
                  .setMaxResults(1)
                  .list();
                if (logs != null && !logs.isEmpty()) {
                  if (logger.isDebugEnabled())
                    logger.debug("There were problems closing the seal!");
                  info.setClosingProblems(true);
                } else {
                  if (logger.isDebugEnabled())
                    logger.debug("No problems closing seal.");
                  info.setClosingProblems(false);
                }
                // Only when no successful close was found in the window does it search for a
                // late-locking event at or after the end, with no upper bound on the time.
                if (!closed) {
                  logs = s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.ge("keyLogTime", endTime))
                    .add(Expression.eq("logNotificationId.notificationId", Integer.valueOf(EVT_LATE_LOCKING)))
                    .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                    .addOrder(Order.desc("keyLogTime"))
                    .setMaxResults(1)
                    .list();
                  if (logs != null && !logs.isEmpty()) {
                    if (logger.isDebugEnabled())
                      logger.debug("This keyholder did late close.");
                    info.setClosed(Info.eClosedState.CLOSED_LATE);
                  } else {
                    if (logger.isDebugEnabled())
                      logger.debug("This keyholder has did not even try to close the lock afterwards!");
                    info.setClosed(Info.eClosedState.DID_NOT_CLOSE);
                  }
                }
              }
	          }
	        }
          // Every group is added to the page even when no transactions were found for it, in which
          // case it carries no Info entries.
          result.getList().add(activeTrans);
	      }
	    }
	  }
    logger.debug("Final count: " + counter);
	  return result;
	}

  /**
   * Builds "subject_center" with a numeric suffix from the second seal on. Example: MATH and C01
   * give MATH_C01 for count 0 and MATH_C01_2 for count 2.
   */
  private void setSealDescription(Info info, String subjectAbbreviation, String abbreviation, int count) {
    StringBuffer builder = new StringBuffer();
    builder.append(subjectAbbreviation);
    builder.append("_");
    builder.append(abbreviation);
    if (count > 0) {
      builder.append("_");
      builder.append(count);
    }
    info.setApDescription(builder.toString());
  }
	
  /**
   * Lists one page of transaction groups, each grouped by start, end and group id, and for every
   * lock and object holder in it derives an Info by replaying that holder's key log events oldest
   * first. With useHistory the lock name is taken from access point history as it stood when the
   * transaction last changed; otherwise it is generated from the subject and center abbreviations.
   */
  public CenterResult<ActiveTransaction> getUsingSchedulesNew(Session s, int limit, int offset, Integer pit, String order, Criterion filter, boolean useHistory) {
    final CenterResult<ActiveTransaction> result = new CenterResult<ActiveTransaction>();
    Criteria crit = s.createCriteria(GlamTransaction.class);
    if (filter != null) {
      crit = crit.add(filter);
    }
    final int TOLERANCE_WARNING = 300;
    int tolerance = TOLERANCE_WARNING;
    int hours = 4;
    // Logs are read up to 4 hours, 14400 seconds, past the window end, so late locking and other
    // events after the end are still replayed.
    int loggedAfterSeconds = 3600 * hours;
    
    int TOLERANCE_COMMS_ERROR = 900;
    int commsErrorTolerance = TOLERANCE_COMMS_ERROR;
    
    ProjectionList projs = Projections.projectionList().add(
        Projections.countDistinct(Projections.id().toString())
        ).add(Projections.groupProperty("transactionDateStart")
      ).add(Projections.groupProperty("transactionDateEnd")
    ).add(Projections.groupProperty("transactionGroupId"));
    int counter=0;
    final List<Object> nums = crit.setProjection(projs).list();
    if (nums != null) {
      // The total is the number of groups, one per distinct start, end and group id, not the
      // number of transactions or locks.
      int total = nums.size();
      result.setCount(total);
      crit.setProjection(Projections.projectionList()
          .add(Projections.groupProperty("transactionDateStart").as("start")
        ).add(Projections.groupProperty("transactionDateEnd").as("end")
        ).add(Projections.groupProperty("transactionGroupId").as("groupId")));
      crit.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
      String hibOrder = "transactionDateStart";
      // The group page is ordered by start time; limit and offset apply to groups, not to the Info
      // rows inside them.
      final List<Map<String, Object>> activeScheduleList = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit).setFirstResult(offset).list();
      if (activeScheduleList != null) {
          @SuppressWarnings("unused")
        final ConverterTimespanTimeTable conv = new ConverterTimespanTimeTable();
        for (Map<String, Object> mapObject : activeScheduleList) {
          if (logger.isDebugEnabled())
            logger.debug("Start time for grouped subjects was: [" + mapObject.get("groupId") + "] : " + mapObject.get("start") + "-" + mapObject.get("end"));
          int startTime = (Integer) mapObject.get("start");
          int endTime = (Integer) mapObject.get("end");
          ActiveTransaction activeTrans = new ActiveTransaction();
          activeTrans.setStart(startTime);
          activeTrans.setEnd(endTime);
          activeTrans.setGroupId((String) mapObject.get("groupId"));
          GlamTransactionGroup transGroup = (GlamTransactionGroup) s.createCriteria(GlamTransactionGroup.class)
            .add(Expression.eq("transGroupId", activeTrans.getGroupId()))
            .uniqueResult();
          if (transGroup != null) 
            activeTrans.setGroupName(transGroup.getTransGroupName());
          List<GlamTransaction> activeTransactions = s.createCriteria(GlamTransaction.class)
            .add(Expression.eq("transactionDateStart", mapObject.get("start")))
            .add(Expression.eq("transactionDateEnd", mapObject.get("end")))
            .add(Expression.eq("transactionGroupId", mapObject.get("groupId")))
            .list();
          // Now get the subject
          if (activeTransactions != null && !activeTransactions.isEmpty()) {
            for (GlamTransaction glamTransaction : activeTransactions) {
              int graceStart = 0;
              int graceEnd = 0;
              counter++;
              logger.debug(glamTransaction.getTransactionDescription() + " last changed: " + glamTransaction.getLastChangedOn());
              GlamPoint transPoint = glamTransaction.getGlamPoint();
              String abbreviation = "UNK";
              // A point with no matching exam center keeps the abbreviation "UNK" and zero grace
              // periods, so every time comparison below uses the raw window edges.
              if (transPoint != null) { 
                ExamCenter examCenter = (ExamCenter) s.createCriteria(ExamCenter.class)
                  .add(Expression.eq("pointId", transPoint.getPointId()))
                  .uniqueResult();
                if (examCenter != null) {
                  logger.debug("Transaction's examination center: " + examCenter.getCenterAbbreviation());
                  graceStart = transPoint.getGracePeriodStart() * 60;
                  graceEnd = transPoint.getGracePeriodEnd() * 60;
                  abbreviation = examCenter.getCenterAbbreviation();
                }
              }
              String subjectAbbreviation = "";
              List<ExamTimetable> timeTables = s.createCriteria(ExamTimetable.class)
                .add(Expression.eq("tableSubject", glamTransaction.getTransactionGroup().getTransGroupName()))
                .list();
              if (timeTables != null && !timeTables.isEmpty())
                subjectAbbreviation = timeTables.get(0).getTableAbbreviation();
              
              // examStartTime is used for the key login test; the other comparisons below compute
              // startTime + graceStart inline, which is the same value.
              int examStartTime = startTime + graceStart;
              int examEndTime = endTime - graceEnd;
              
              // Counts generated names across all schedule rows of this transaction. With two
              // locks and two holders the four rows get no suffix, _1, _2 and _3 in iteration
              // order; rows named from history do not advance it.
              int lockCount = 0;
              for (GlamTransactionSchedule glamSchedule :  glamTransaction.getGlamTransactionScheduleCollection()) {
                Info info = new Info();
                activeTrans.add(info);
                info.setApId(glamSchedule.getGlamAccessPoint().getAccessPointId());
                info.setOhId(glamSchedule.getObjHolder().getUsrId());
                info.setApRfId(glamSchedule.getGlamAccessPoint().getAccessPointRfId());
                info.setOhFullName(glamSchedule.getObjHolder().getFullName());
                // Takes the newest access point history row (highest hisId) changed no later than
                // the transaction, giving the lock's name as it was when the transaction last
                // changed. Only when no such row exists is a name generated.
                if (useHistory) {
                  List<GlamHisAccessPoint> hisAp = s.createCriteria(GlamHisAccessPoint.class)
                    .add(Expression.eq("accessPointId", glamSchedule.getGlamAccessPoint().getAccessPointId()))
                    .add(Expression.le("lastChangedOn", glamTransaction.getLastChangedOn()))
                    .addOrder(Order.desc("hisId"))
                    .setMaxResults(1)
                    .list();
                  if (hisAp != null && !hisAp.isEmpty()) {
                    if (logger.isDebugEnabled())
                      logger.debug("Historic lock name: " + hisAp.get(0).getAccessPointDescription());
                    info.setApDescription(hisAp.get(0).getAccessPointDescription());    
                  } else {
                    setSealDescription(info, subjectAbbreviation, abbreviation, lockCount);
                    lockCount++;
                  }                  
                } else {
                  setSealDescription(info, subjectAbbreviation, abbreviation, lockCount);
                  lockCount++;
                }
                // All of this holder's events from the window start to 4 hours after its end,
                // oldest first, come from one query. The switch below replays them in that order,
                // so a later event overwrites the state set by an earlier one.
                List<GlamAccessPointLog> logs = s.createCriteria(GlamAccessPointLog.class)
                  .add(Expression.ge("keyLogTime", startTime))
                  .add(Expression.le("keyLogTime", endTime + loggedAfterSeconds))
                  .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
                  .addOrder(Order.asc("keyLogTime"))
                  .list();
                // Every flag starts from its no-event value, so a holder with no logs reports
                // DID_NOT_OPEN, DID_NOT_CLOSE, good GPS and no problems.
                info.setKeyLoggedIn(false);
                info.setKeyLoggedInAfter(false);
                info.setClosed(Info.eClosedState.DID_NOT_CLOSE);
                info.setOpened(Info.eOpenedState.DID_NOT_OPEN);
                info.setGpsClosing(Info.eGpsProblems.GPS_GOOD);
                info.setGpsOpening(Info.eGpsProblems.GPS_GOOD);
                info.setOpeningProblems(false);
                info.setClosingProblems(false);
                info.setHastyClosing(false);
                
                boolean closed = false;
                if (logs != null && !logs.isEmpty()) {
                  for (GlamAccessPointLog log : logs) {
                    int notId = log.getLogNotificationId().getNotificationId().intValue();
                    switch (notId)
                    {
                      case EVT_COMMS_ERROR: 
                      case EVT_FAIL_CLOSING_RF_RECHECK:
                        // Log rows are selected by key holder, so this check keeps only events at
                        // this schedule's lock; a holder with several locks sees each lock's own
                        // events.
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          // Example: start 36000, graceStart 900 and tolerance 900 give 37800, so
                          // a comms error at 37000 marks a possible open while one at 40000 marks
                          // a possible close and a hasty closing.
                          if ((log.getKeyLogTime() >= startTime) && (log.getKeyLogTime() <= startTime + graceStart + commsErrorTolerance)) {
                            info.setOpened(Info.eOpenedState.POSSIBLE_OPEN);
                          } else if (log.getKeyLogTime() >= startTime) {
                            info.setClosed(Info.eClosedState.POSSIBLE_CLOSE);
                            info.setHastyClosing(true);
                          }
                        }
                        break;
                      
                      case EVT_SUCCESS_OPEN:
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          if (log.getKeyLogTime() > startTime + graceStart)
                            info.setOpened(Info.eOpenedState.OPENED_AFTER_EXAM_STARTED);
                          else
                            info.setOpened(Info.eOpenedState.OPENED_BEFORE_EXAM_STARTED);
                          // openedTime keeps the first successful open, while the opened state
                          // follows the last one replayed.
                          if (info.getOpenedTime() == null)
                            info.setOpenedTime(log.getKeyLogTime());
                        }
                        break;
                        
                      case EVT_SUCCESS_CLOSING:
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          closed = true;
                          if (log.getKeyLogTime() < endTime - graceEnd)
                            info.setClosed(Info.eClosedState.CLOSED_BEFORE_EXAM_END);
                          else
                            info.setClosed(Info.eClosedState.CLOSED_IN_EXAM_GRACE);
                          // closedTime and the closed state both follow the last successful close
                          // replayed, and a later late-locking event can still replace the state.
                          info.setClosedTime(log.getKeyLogTime());
                        }
                        break;
                      case EVT_LATE_LOCKING:
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          info.setClosed(Info.eClosedState.CLOSED_LATE);
                        }
                        break;
                      case EVT_FAIL_OPEN_CLOSED:
                      case EVT_FAIL_OPEN_UNKNOWN:
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          info.setOpeningProblems(true);
                        }
                        break;
                      case EVT_FAIL_CLOSING_OPEN:
                      case EVT_FAIL_CLOSING_UNKNOWN:
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          info.setClosingProblems(true);
                        }
                        break;
                      // Key logins are not tied to a lock, so any login by the holder counts. With
                      // start 36000 and grace 900: a login at 36500 sets keyLoggedIn and one at
                      // 37000 sets keyLoggedInAfter; one at exactly 36900 sets only keyLoggedIn
                      // because the first test wins.
                      case EVT_KEY_LOGIN:
                        if ((log.getKeyLogTime() >= startTime) && (log.getKeyLogTime() <= examStartTime))
                          info.setKeyLoggedIn(true);
                        else if (log.getKeyLogTime() >= examStartTime)
                          info.setKeyLoggedInAfter(true);
                        break;
                      case EVT_COMMS_INIT_ERROR:
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          // An init error inside the opening grace counts as an opening problem;
                          // one at any other time, including before the start, counts as a closing
                          // problem.
                          if ((log.getKeyLogTime() >= startTime) && (log.getKeyLogTime() <= startTime + graceStart)) {
                            info.setOpeningProblems(true);
                          } else {
                            info.setClosingProblems(true);
                          }
                        }
                        break;
                      case EVT_GPS_OPEN_LOCATION:
                      case EVT_GPS_OPEN_SIGNAL:
                        // GPS events are not filtered by lock. The first kind seen sets
                        // NOT_IN_LOCATION or NO_SIGNAL and any second event moves the state to
                        // ALL.
                        if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_OPEN_LOCATION) {
                          if (info.getGpsOpening() == Info.eGpsProblems.GPS_GOOD)
                            info.setGpsOpening(Info.eGpsProblems.NOT_IN_LOCATION);
                          else
                            info.setGpsOpening(Info.eGpsProblems.ALL);
                        } else if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_OPEN_SIGNAL) {
                          if (info.getGpsOpening() == Info.eGpsProblems.GPS_GOOD)
                            info.setGpsOpening(Info.eGpsProblems.NO_SIGNAL);
                          else
                            info.setGpsOpening(Info.eGpsProblems.ALL);
                        }
                        break;
                        // Check GPS problems in closing.  
                      case EVT_GPS_CLOSING_LOCATION:
                      case EVT_GPS_CLOSING_SIGNAL:
                        if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_CLOSING_LOCATION) {
                          if (info.getGpsClosing() == Info.eGpsProblems.GPS_GOOD)
                            info.setGpsClosing(Info.eGpsProblems.NOT_IN_LOCATION);
                          else
                            info.setGpsClosing(Info.eGpsProblems.ALL);
                        } else if (log.getLogNotificationId().getNotificationId().intValue() == EVT_GPS_CLOSING_SIGNAL) {
                          if (info.getGpsClosing() == Info.eGpsProblems.GPS_GOOD)
                            info.setGpsClosing(Info.eGpsProblems.NO_SIGNAL);
                          else
                            info.setGpsClosing(Info.eGpsProblems.ALL);
                        }
                        break;
                      case EVT_UNSAFE_DETECTED:
                        if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                          info.setFlaggedUnsafe(true);
                        }
                        break;
                      default:
                        // Unknown notifications that we do not care about
                        break;
                    }
                  }     
                } else {
                  if (logger.isDebugEnabled())
                    logger.debug("This keyholder has not yet opened the lock!");
                }
              }
            }
          }
          // Each group is added once, after every transaction and schedule in it has been
          // processed.
          result.getList().add(activeTrans);
        }
      }
    } 
    logger.debug("Final count: " + counter);
    return result;
  }
  
  /**
   * Runs inside a transaction that is committed after reading. On HibernateException it only logs
   * and returns an empty LiveResult, without rolling back.
   */
  public LiveResult getGroupLiveView(
      String groupId, int limit, int offset, Integer pit, String order, 
      String subject, String abbreviation, String center, String centerAbbreviation, 
      String expectedState, String keyUpdatedStatus, boolean useHistory) {
    LiveResult result = new LiveResult();
    Session s = null;
    try {
      s = sessionFactory.openSession();
      s.beginTransaction();
      result = getGroupLiveView(s, groupId, limit, offset, pit, order, subject, abbreviation, center, centerAbbreviation, expectedState, keyUpdatedStatus, useHistory);
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      logger.error("Could not retrieve all examination centers. " + ex);
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
    return result;
  }
  
  /**
   * Parses a comma-separated list of level names into an array. Blank and unknown entries are
   * skipped with an error log: "GRACE,,WARN,bogus" gives [GRACE, WARN], and an input with no valid
   * entry gives null, the same as empty input.
   */
  public ScheduleProgress.eExpectedStateLevel[] parseExpectedStateFilter(String expectedState) {
    ScheduleProgress.eExpectedStateLevel expStates[] = null;
    if (GeneralUtils.isNullOrEmpty(expectedState))
      return expStates;
    
    String filteredStates[] = expectedState.split(",");
    if (filteredStates != null && filteredStates.length > 0) {
      final List<ScheduleProgress.eExpectedStateLevel> lvls = new ArrayList<ScheduleProgress.eExpectedStateLevel>();
      for (String filter : filteredStates) {
        if (!GeneralUtils.isNullOrEmpty(filter)) {
          try {
            // valueOf is case-sensitive, so "grace" is rejected while "GRACE" is accepted.
            ScheduleProgress.eExpectedStateLevel expLevel = ScheduleProgress.eExpectedStateLevel.valueOf(filter);
            lvls.add(expLevel);
          } catch (IllegalArgumentException ex) {
            logger.error("parseExpectedStateFilter Value: " + filter + " does NOT have valid enum.");
          }
        }
      }
      if (!lvls.isEmpty()) {
        expStates = lvls.toArray(new ScheduleProgress.eExpectedStateLevel[lvls.size()]);
      }
    }
    return expStates;
  }
  
  /**
   * Case-insensitive mapping of "updated", "sync" and "pending"; null, empty or any other text
   * gives ALL.
   */
  public ScheduleProgress.eKeyUpdateStatus parseKeyUpdateStatus(String value) {
    ScheduleProgress.eKeyUpdateStatus parsedValue = ScheduleProgress.eKeyUpdateStatus.ALL;
    if (value == null || value.isEmpty())
      return parsedValue;
    
    if (value.toLowerCase().equals("updated"))
      parsedValue = ScheduleProgress.eKeyUpdateStatus.UPDATED;
    else if (value.toLowerCase().equals("sync"))
      parsedValue = ScheduleProgress.eKeyUpdateStatus.SYNC;
    else if (value.toLowerCase().equals("pending"))
      parsedValue = ScheduleProgress.eKeyUpdateStatus.PENDING;
    return parsedValue;
  }
  
  /**
   * Builds the live progress for one transaction group: one ScheduleProgress per lock and holder,
   * with key sync counts, the state expected at the current time, and the actual state replayed
   * from key logs. All transactions are loaded and filtered in memory, and the result's totals
   * cover the whole group while its list holds one filtered page.
   */
  public LiveResult getGroupLiveView(Session s, String groupId, int limit, int offset, Integer pit, String order, 
      String subject, String filterSubjectAbbreviation, 
      String center, String centerAbbreviation, 
      String expectedState, String keyUpdatedStatus, boolean useHistory) {
    LiveResult result = new LiveResult();
    PaginationList<ScheduleProgress> results = new PaginationList<ScheduleProgress>();
    results.setQueryOffset(offset);
    results.setQueryRowCount(limit);
    result.setResults(results);
    Criteria crit = s.createCriteria(GlamTransaction.class);
    crit = crit.add(Expression.eq("transactionGroupId", groupId));
    
    // Current time in epoch seconds, the same unit as transaction times and keyLogTime.
    int nowSeconds = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);
    int warnSeconds = 900;
    int errorSeconds = 300;
    
    ScheduleProgress.eExpectedStateLevel[] expectedStates = parseExpectedStateFilter(expectedState);
    ScheduleProgress.eKeyUpdateStatus enumKeyUpdatedStatus = parseKeyUpdateStatus(keyUpdatedStatus);
    int counter=0;
    int returnOffset = 0;
    // The count only decides whether to continue; a null count skips the whole body and leaves an
    // empty page with a total of 0.
    Number count = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
    if (count != null) {
      count.intValue();
      final int TOLERANCE_WARNING = 300;
      int tolerance = TOLERANCE_WARNING;
      int hours = 4;
      int loggedAfterSeconds = 3600 * hours;
      
      int TOLERANCE_COMMS_ERROR = 900;
      int commsErrorTolerance = TOLERANCE_COMMS_ERROR;
      
      crit.setProjection(null);
      
      crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
      String hibOrder = "transactionDateStart";
      // Loads every transaction of the group with no database paging; paging and filtering happen
      // in memory further down, so counts and totals cover the whole group.
      final List<GlamTransaction> activeScheduleList = crit.addOrder(Order.asc(hibOrder)).list();
      if (activeScheduleList != null) {
          @SuppressWarnings("unused")
        final ConverterTimespanTimeTable conv = new ConverterTimespanTimeTable();
        for (GlamTransaction glamTransaction : activeScheduleList) {
          if (logger.isDebugEnabled())
            logger.debug("Start time for grouped subjects was: [" + 
                glamTransaction.getTransactionGroupId() + "] : " + 
                glamTransaction.getTransactionDateStart() + "-" + 
                glamTransaction.getTransactionDateEnd());
          int startTime = glamTransaction.getTransactionDateStart();
          int endTime = glamTransaction.getTransactionDateEnd();
          ActiveTransaction activeTrans = new ActiveTransaction();
          activeTrans.setStart(startTime);
          activeTrans.setEnd(endTime);
          activeTrans.setGroupId(glamTransaction.getTransactionGroupId());
          GlamTransactionGroup transGroup = (GlamTransactionGroup) s.createCriteria(GlamTransactionGroup.class)
            .add(Expression.eq("transGroupId", activeTrans.getGroupId()))
            .uniqueResult();
          if (transGroup != null) 
            activeTrans.setGroupName(transGroup.getTransGroupName());
          int graceStart = 0;
          int graceEnd = 0;
          logger.debug(glamTransaction.getTransactionDescription() + " last changed: " + glamTransaction.getLastChangedOn());
          GlamPoint transPoint = glamTransaction.getGlamPoint();
          String abbreviation = "UNK";
          // Without a point, or with a point but no exam center, grace stays 0 and the
          // abbreviation "UNK".
          if (transPoint != null) { 
            ExamCenter examCenter = (ExamCenter) s.createCriteria(ExamCenter.class)
              .add(Expression.eq("pointId", transPoint.getPointId()))
              .uniqueResult();
            if (examCenter != null) {
              if (logger.isDebugEnabled())
                logger.debug("Transaction's examination center: " + examCenter.getCenterAbbreviation());
              graceStart = transPoint.getGracePeriodStart() * 60;
              graceEnd = transPoint.getGracePeriodEnd() * 60;
              abbreviation = examCenter.getCenterAbbreviation();
            } else {
              if (logger.isDebugEnabled())
                logger.debug("No exam center found for this point.");
            }
          }
          String subjectAbbreviation = "";
          List<ExamTimetable> timeTables = s.createCriteria(ExamTimetable.class)
            .add(Expression.eq("tableSubject", glamTransaction.getTransactionGroup().getTransGroupName()))
            .list();
          if (timeTables != null && !timeTables.isEmpty())
            subjectAbbreviation = timeTables.get(0).getTableAbbreviation();

          // For transactions written by generate, the stored start was moved back by the start
          // grace, so adding graceStart here gives back the timetable start time.
          int examStartTime = startTime + graceStart;
          int examEndTime = endTime - graceEnd;
          
          int lockCount = 0;
          for (GlamTransactionSchedule glamSchedule :  glamTransaction.getGlamTransactionScheduleCollection()) {
            ScheduleProgress progress = new ScheduleProgress();
            progress.setStart(startTime);
            progress.setEnd(endTime);
            counter += 1;
            progress.setApId(glamSchedule.getGlamAccessPoint().getAccessPointId());
            progress.setOhId(glamSchedule.getObjHolder().getUsrId());
            progress.setApRfId(glamSchedule.getGlamAccessPoint().getAccessPointRfId());
            progress.setOhFullName(glamSchedule.getObjHolder().getFullName());
            // The history lookup matches getUsingSchedulesNew, but without history the live
            // description of the access point is used instead of a generated name.
            if (useHistory) {
              List<GlamHisAccessPoint> hisAp = s.createCriteria(GlamHisAccessPoint.class)
                .add(Expression.eq("accessPointId", glamSchedule.getGlamAccessPoint().getAccessPointId()))
                .add(Expression.le("lastChangedOn", glamTransaction.getLastChangedOn()))
                .addOrder(Order.desc("hisId"))
                .setMaxResults(1)
                .list();
              if (hisAp != null && !hisAp.isEmpty()) {
                if (logger.isDebugEnabled())
                  logger.debug("Historic lock name: " + hisAp.get(0).getAccessPointDescription());
                progress.setApDescription(hisAp.get(0).getAccessPointDescription());    
              } else {
                progress.setApDescription(glamSchedule.getGlamAccessPoint().getAccessPointDescription());
                lockCount++;
              }                  
            } else {
              progress.setApDescription(glamSchedule.getGlamAccessPoint().getAccessPointDescription());
              lockCount++;
            }
            // For each key assigned to the holder, its access-object schedules for this lock and
            // transaction are compared by hash: a match counts as updated, a difference as out of
            // sync. Example: two keys, one current and one stale, give keyAssigned 2, keyUpdated 1
            // and keyOutSync 1.
            List<GlamAccessObjectKey> objholderKeys = s.createCriteria(GlamAccessObjectKey.class)
                .add(Expression.eq("userId", glamSchedule.getGlamTransactionSchedulePK().getUserId()))
                .list();
            if (objholderKeys != null && !objholderKeys.isEmpty()) {
              int schedCount = 0;
              int totalKeyCount = 0;
              int outSyncCount = 0;
                // Look for the schedules related to each key.
                for (GlamAccessObjectKey glamKey : objholderKeys) {
                  List<GlamAoSchedule> keySchedules = s.createCriteria(GlamAoSchedule.class)
                      .add(Expression.eq("userId", glamSchedule.getGlamTransactionSchedulePK().getUserId()))
                      .add(Expression.eq("accessObjectId", glamKey.getAccessObjectId()))
                      .list();
                  if (keySchedules != null && !keySchedules.isEmpty()) {
                    for (GlamAoSchedule aoSched : keySchedules) {
                      if (GeneralUtils.equals(aoSched.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId()) &&
                          GeneralUtils.equals(aoSched.getTransactionId(), glamSchedule.getGlamTransactionSchedulePK().getTransactionId())) {
                        // The hash covers the transaction and whether the point requires a
                        // location, so switching that flag alone marks every key out of sync.
                        String hash = GeneralUtils.generateTransactionHash(glamSchedule.getGlamTransaction(), transPoint != null && transPoint.isLocationRequired());
                        if (GeneralUtils.equals(hash, aoSched.getTransactionDiff())) {
                          schedCount++;
                        } else {
                          outSyncCount++;
                        }
                      } else if (GeneralUtils.isNotNullOrEmpty(aoSched.getTransactionId())) {
                        if (logger.isDebugEnabled())
                          logger.debug("This is a late locking schedule...");
                        progress.setLateLockingSchedule(true);
                      }
                    }
                  }
                  totalKeyCount++;
                }
                if (logger.isDebugEnabled())
                  logger.debug("Key confirmed schedule status. Confirmed " + schedCount + " out of " + totalKeyCount);
                progress.setKeyUpdated(schedCount);
                progress.setKeyAssigned(totalKeyCount);
                progress.setKeyOutSync(outSyncCount);
            } else {
              progress.setKeyAssigned(0);
              progress.setKeyUpdated(0);
              progress.setKeyOutSync(0);
            }
              
            // The warning and error marks sit 25% and 10% of the start grace before the exam
            // start. With graceStart 900 and examStartTime 36900 they are 36675 and 36810;
            // multiplying before dividing keeps 900*25/100 at exactly 225.
            int warnStartTime = examStartTime - (graceStart * 25/100);
            int errorStartTime = examStartTime - (graceStart * 10/100);
            int warnEndTime = endTime - (graceStart * 25/100);
            int errorEndTime = endTime - (graceStart * 10/100);
            // Example with transaction start 36000 and grace 900: now 35000 leaves the expected
            // state unset, 36500 gives OPEN/GRACE, 36700 OPEN/WARN, and 36850 or any time up to
            // examEndTime OPEN/CRITICAL through the in-exam branch.
            if (nowSeconds < glamTransaction.getTransactionDateStart().intValue()) {
              // Not started yet, nothing expected.
              if (logger.isDebugEnabled())
                logger.debug("Do not expect anything as things have not started yet.");
            } else if (nowSeconds >= startTime && nowSeconds < warnStartTime) {
              // Still all good.
              if (logger.isDebugEnabled())
                logger.debug("We are in the grace period of opening...still fine.");
              progress.setExpectedState(ScheduleProgress.eExpectedState.OPEN);
              progress.setExpectOpened(ScheduleProgress.eExpectedStateLevel.GRACE);
            } else if (nowSeconds >= warnStartTime && nowSeconds < errorStartTime) {
              // Getting worried, busy starting.
              if (logger.isDebugEnabled())
                logger.debug("We are warning time");
              progress.setExpectedState(ScheduleProgress.eExpectedState.OPEN);
              progress.setExpectOpened(ScheduleProgress.eExpectedStateLevel.WARN);
            } else if (nowSeconds >= errorStartTime && nowSeconds < startTime) {
              // Busy starting.
              if (logger.isDebugEnabled())
                logger.debug("We are criticial time to open");
              progress.setExpectedState(ScheduleProgress.eExpectedState.OPEN);
              progress.setExpectOpened(ScheduleProgress.eExpectedStateLevel.CRITICAL);
            } else if (nowSeconds >= glamTransaction.getTransactionDateStart().intValue() && nowSeconds < examEndTime) {
              if (logger.isDebugEnabled())
                logger.debug("We are now busy with exam, expect lock to be open."); 
              progress.setExpectedState(ScheduleProgress.eExpectedState.OPEN);
              progress.setExpectOpened(ScheduleProgress.eExpectedStateLevel.CRITICAL);
            } else if (nowSeconds >= examEndTime && nowSeconds < warnEndTime) {
              if (logger.isDebugEnabled())
                logger.debug("Should be busy locking in grace"); 
              progress.setExpectedState(ScheduleProgress.eExpectedState.CLOSED);
              progress.setExpectClosed(ScheduleProgress.eExpectedStateLevel.GRACE); 
            } else if (nowSeconds >= warnEndTime && nowSeconds < errorEndTime) {
              if (logger.isDebugEnabled())
                logger.debug("Warning 15 minutes left to lock"); 
              progress.setExpectedState(ScheduleProgress.eExpectedState.CLOSED);
              progress.setExpectClosed(ScheduleProgress.eExpectedStateLevel.WARN); 
            } else if (nowSeconds >= errorEndTime && nowSeconds <= endTime) {
              if (logger.isDebugEnabled())
                logger.debug("Warning 15 minutes left to lock"); 
              progress.setExpectedState(ScheduleProgress.eExpectedState.CLOSED);
              progress.setExpectClosed(ScheduleProgress.eExpectedStateLevel.CRITICAL); 
            } else {
              if (logger.isDebugEnabled())
                logger.debug("Way past allowed time, should be locked by now!"); 
              progress.setExpectedState(ScheduleProgress.eExpectedState.CLOSED);
              progress.setExpectClosed(ScheduleProgress.eExpectedStateLevel.CRITICAL); 
            }
            // Same log replay as in getUsingSchedulesNew, but only comms, open, close and
            // late-locking events change the progress; all other ids fall out of the switch
            // unchanged.
            List<GlamAccessPointLog> logs = s.createCriteria(GlamAccessPointLog.class)
              .add(Expression.ge("keyLogTime", startTime))
              .add(Expression.le("keyLogTime", endTime + loggedAfterSeconds))
              .add(Expression.eq("keyholderId", glamSchedule.getObjHolder().getUsrId()))
              .addOrder(Order.asc("keyLogTime"))
              .list();
            progress.setClosed(ScheduleProgress.eClosedState.DID_NOT_CLOSE);
            progress.setOpened(ScheduleProgress.eOpenedState.DID_NOT_OPEN);
            boolean closed = false;
            if (logs != null && !logs.isEmpty()) {
              for (GlamAccessPointLog log : logs) {
                int notId = log.getLogNotificationId().getNotificationId().intValue();
                switch (notId)
                {
                  case EVT_COMMS_ERROR: 
                  case EVT_FAIL_CLOSING_RF_RECHECK:
                    if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                      if ((log.getKeyLogTime() >= startTime) && (log.getKeyLogTime() <= startTime + graceStart + commsErrorTolerance)) {
                        progress.setOpened(ScheduleProgress.eOpenedState.POSSIBLE_OPEN);
                      } else if (log.getKeyLogTime() >= startTime) {
                        progress.setClosed(ScheduleProgress.eClosedState.POSSIBLE_CLOSE);
                      }
                    }
                    break;
                  
                  case EVT_SUCCESS_OPEN:
                    if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                      if (log.getKeyLogTime() > startTime + graceStart)
                        progress.setOpened(ScheduleProgress.eOpenedState.OPENED_AFTER_EXAM_STARTED);
                      else
                        progress.setOpened(ScheduleProgress.eOpenedState.OPENED_BEFORE_EXAM_STARTED);
                      if (progress.getOpenedTime() == null)
                        progress.setOpenedTime(log.getKeyLogTime());
                    }
                    break;
                    
                  case EVT_SUCCESS_CLOSING:
                    if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                      closed = true;
                      if (log.getKeyLogTime() < endTime - graceEnd)
                        progress.setClosed(ScheduleProgress.eClosedState.CLOSED_BEFORE_EXAM_END);
                      else
                        progress.setClosed(ScheduleProgress.eClosedState.CLOSED_IN_EXAM_GRACE);
                      progress.setClosedTime(log.getKeyLogTime());
                    }
                    break;
                  case EVT_LATE_LOCKING:
                    if (GeneralUtils.equals(log.getAccessPointId(), glamSchedule.getGlamTransactionSchedulePK().getAccessPointId())) {
                      progress.setClosed(ScheduleProgress.eClosedState.CLOSED_LATE);
                    }
                    break;
                }
              }     
            } else {
              if (logger.isDebugEnabled())
                logger.debug("This keyholder has not yet opened the lock!");
            }
            // Expected and current counts are tallied for every schedule of the group, before
            // filtering and paging.
            if (progress.getExpectedState() == ScheduleProgress.eExpectedState.OPEN) {
              result.incExpectedOpenCount();
              if (progress.getOpened() != ScheduleProgress.eOpenedState.DID_NOT_OPEN) 
                result.incCurrentOpenCount();
            } else if (progress.getExpectedState() == ScheduleProgress.eExpectedState.CLOSED) {
              result.incExpectedClosedCount();
              if (progress.getClosed() != ScheduleProgress.eClosedState.DID_NOT_CLOSE) 
                result.incCurrentClosedCount();
            } 
            
            // returnOffset counts filtered rows skipped so far; once it reaches offset, rows are
            // added until the page holds limit. Example: offset 10 and limit 5 skip the first 10
            // passing rows and add the next 5; later passing rows only advance returnOffset, and
            // every rejected row lowers counter.
            if (returnOffset == offset && results.getList().size() < limit) {
              if (progress.passFilter(subject, filterSubjectAbbreviation, center, centerAbbreviation, expectedStates, enumKeyUpdatedStatus))
                results.getList().add(progress);
              else 
                counter -= 1;
            } else {
              if (progress.passFilter(subject, filterSubjectAbbreviation, center, centerAbbreviation, expectedStates, enumKeyUpdatedStatus))
                returnOffset += 1;
              else 
                counter -= 1;
            }
          }
        }
      }
    }
    // counter ends as the number of rows that pass the filter across the whole group, which
    // becomes the total row count.
    results.setTotRowCount(counter);
    if (logger.isDebugEnabled())
      logger.debug("Final count: " + counter);
    return result;
  }
	
	/**
	 * A HibernateException rolls back and adds a general error. Uniqueness failures from the
	 * Session overload come back in errors while the transaction still commits, with nothing
	 * saved.
	 */
	public void create(TimeTable timetable, ServiceErrorList errors) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			create(s, timetable, errors);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not add new examination center. " + ex);
			errors.add(new InvalidOperationError(SFC_GENERAL_ERROR, "Could not create timetable."));
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
	
	/**
	 * Rejects a duplicate subject, then a duplicate abbreviation, each with a UniquenessError
	 * naming the field and returning at once; otherwise assigns a new GUID and saves a history row
	 * and the timetable.
	 */
	public void create(Session s, TimeTable timetable, ServiceErrorList errors) throws HibernateException {
		new MobilePointDao();
		ConverterTimeTable conv = new ConverterTimeTable();
		Number num = (Number) s.createCriteria(ExamTimetable.class)
			.add(Expression.eq("tableSubject", timetable.getSubject()))
			.setProjection(Projections.count(Projections.id().toString()))
			.uniqueResult();
	  if (num != null && num.intValue() > 0) {
	  	UniquenessError uq = new UniquenessError();
	  	uq.setFieldName("subject");
	  	errors.add(uq);
	  	return;
	  }
    num = (Number) s.createCriteria(ExamTimetable.class)
      .add(Expression.eq("tableAbbreviation", timetable.getAbbreviation()))
      .setProjection(Projections.count(Projections.id().toString()))
      .uniqueResult();
    if (num != null && num.intValue() > 0) {
      UniquenessError uq = new UniquenessError();
      uq.setFieldName("abbreviation");
      errors.add(uq);
      return;
    }
    final String id = generateGUID();
    timetable.setTableId(id);
  	ExamTimetable glamTimeTable = conv.toExamTimeTable(timetable);
  	glamTimeTable.setLastChangedBy(SecurityUtils.getUserId());
  	// The history row is saved first so its generated id can be stored on the timetable before the
  	// timetable itself is saved.
  	GlamHisExtExamTimetable hisTimetable = GlamHisExtExamTimetable.added(glamTimeTable);
  	final Long hisId = (Long) s.save(hisTimetable);
  	glamTimeTable.setHisId(hisId);
  	s.save(glamTimeTable);
	}
	
	/**
	 * Unlike create, a HibernateException here is only logged after the rollback; errors gets no
	 * entry.
	 */
	public void update(TimeTable timetable, ServiceErrorList errors) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			update(s, timetable, errors);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not add new examination center. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
	
	/**
	 * Checks uniqueness against every other timetable, then updates only a timetable that is not
	 * part of a generated group, recording a history row first.
	 */
	public void update(Session s, TimeTable timetable, ServiceErrorList errors) throws HibernateException {
		ConverterTimeTable conv = new ConverterTimeTable();
    Conjunction con = Expression.conjunction();
    // A null subject or abbreviation skips that check. The ne on tableId excludes the row being
    // updated, so keeping its own subject or abbreviation is allowed.
    if (timetable.getSubject() != null) {
      con.add(Expression.eq("tableSubject", timetable.getSubject()));
      con.add(Expression.ne("tableId", timetable.getTableId()));
      Number num = (Number) s.createCriteria(ExamTimetable.class)
        .add(con)
        .setProjection(Projections.count(Projections.id().toString()))
        .uniqueResult();
      if (num != null && num.intValue() > 0) {
          UniquenessError uq = new UniquenessError();
          uq.setFieldName("subject");
          errors.add(uq);
          return;
      }
    }
    if (timetable.getAbbreviation() != null) {
      con = Expression.conjunction();
      con.add(Expression.eq("tableAbbreviation", timetable.getAbbreviation()));
      con.add(Expression.ne("tableId", timetable.getTableId()));
      Number num = (Number) s.createCriteria(ExamTimetable.class)
        .add(con)
        .setProjection(Projections.count(Projections.id().toString()))
        .uniqueResult();
      if (num != null && num.intValue() > 0) {
        UniquenessError uq = new UniquenessError();
          uq.setFieldName("abbreviation");
          errors.add(uq);
          return;
      }
    }
		if (logger.isDebugEnabled())
			logger.debug("Find table id: " + timetable.getTableId());
		ExamTimetable glamTimeTable = (ExamTimetable) s.createCriteria(ExamTimetable.class)
			.add(Expression.eq("tableId", timetable.getTableId()))
			.uniqueResult();
		if (glamTimeTable != null) {
		  // Check that table no longer linked to any active transaction group
			if (glamTimeTable.getTableGroupId() == null) {
				if (logger.isDebugEnabled())
					logger.debug("Timetable not in active schedule...updating.");
				conv.updateExamTimeTable(glamTimeTable, timetable);
				String id = SecurityUtils.getUserId();
				glamTimeTable.setLastChangedBy(id);
		    GlamHisExtExamTimetable hisTimetable = GlamHisExtExamTimetable.updated(glamTimeTable);
		    final Long hisId = (Long) s.save(hisTimetable);
		    glamTimeTable.setHisId(hisId);
				s.update(glamTimeTable);
			} else {
				if (logger.isInfoEnabled())
					logger.info("Time table in active schedule...cannot update now.");
				InvalidOperationError error = new InvalidOperationError("SFC_TIMETABLE_BUSY", "Timetable in active schedule.");
				errors.add(error);
			}
		} else {
			EntityNotFoundError err = new EntityNotFoundError("timetable");
			errors.add(err);
		}
	}
	
	/**
	 * Returns the deleted timetable converted, or null when it was not found or a
	 * HibernateException rolled everything back.
	 */
	public TimeTable delete(String tableId, ServiceErrorList errors) {
	  Session s = null;
	  TimeTable timeTable = null;
	  try {
	    s = sessionFactory.openSession();
	    s.beginTransaction();
	    timeTable = delete(s, tableId, errors);
	    s.getTransaction().commit();
	  } catch (HibernateException ex) {
	    if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
	      s.getTransaction().rollback();
	    }
	    logger.error("Could not add new examination center. " + ex);
	  } finally {
	    if (s != null) {
	      s.clear();
	      s.close();
	    }
	  }
	  return timeTable;
	}
	
	/**
	 * Writes a "deleted" history row from the timetable before deleting it, then converts the
	 * entity, still held in memory, for the return value.
	 */
	public TimeTable delete(Session s, String tableId, ServiceErrorList errors) throws HibernateException {
	  final String userId = SecurityUtils.getUserId();
	  TimeTable timeTable = null;
	  final ExamTimetable examTable = (ExamTimetable) s.createCriteria(ExamTimetable.class)
	    .add(Expression.eq("tableId", tableId))
	    .uniqueResult();
	  final ConverterTimeTable conv = new ConverterTimeTable();
	  if (examTable != null) {
	  	examTable.setLastChangedBy(userId);
	  	examTable.setLastChangedOn(Calendar.getInstance().getTime());
	  	GlamHisExtExamTimetable hisTable = GlamHisExtExamTimetable.deleted(examTable);
	  	s.save(hisTable);
	  	s.delete(examTable);
	  	timeTable = conv.toTimeTable(examTable);
	  }
	  return timeTable;
	}
	
	/**
	 * Same session handling as the other writes; returns null on HibernateException or on any
	 * validation failure.
	 */
	public SealSubject seal(SealSubject seal, ServiceErrorList errors, Boolean preSealChange) {
	  Session s = null;
	  SealSubject sealSubject = null;
	  try {
	    s = sessionFactory.openSession();
	    s.beginTransaction();
	    sealSubject = seal(s, seal, errors, preSealChange);
	    s.getTransaction().commit();
	  } catch (HibernateException ex) {
	    if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
	      s.getTransaction().rollback();
	    }
	    logger.error("Could not add new examination center. " + ex);
	  } finally {
	    if (s != null) {
	      s.clear();
	      s.close();
	    }
	  }
	  return sealSubject;
	}
	
  /**
   * Links one lock (seal) to the exam schedule of a timetable and center. It validates the
   * timetable, its times, the center, the link between them and the lock, then the object holders,
   * in that order, stopping with an error and null at the first failure. A lock already linked to
   * another schedule is moved here, and the schedule becomes READY with history rows written.
   */
  public SealSubject seal(Session s, SealSubject seal, ServiceErrorList errors, Boolean preSealChange) throws HibernateException {
    final String userId = SecurityUtils.getUserId();
    SealSubject sealSubject = null;
    final ExamTimetable examTable = (ExamTimetable) s.createCriteria(ExamTimetable.class)
      .add(Expression.eq("tableId", seal.getTableId()))
      .uniqueResult();
    final ConverterTimeTable conv = new ConverterTimeTable();
    if (examTable == null) {
      logger.error("Specified timetable not found: " + seal.getTableId());
      EntityNotFoundError err = new EntityNotFoundError ("tableId", seal.getTableId());
      errors.add(err);
      return null;
    }
    if (examTable.getTableStartTime() == null || examTable.getTableEndTime() == null) {
      logger.error("Invalid start/end time for this timetable.");
      errors.add(new InvalidOperationError(SFC_GENERAL_ERROR, SFC_INVALID_TIME, "Invalid start/end time."));
      return null;
    } 
    
    // Find all the requires...
    final ExamCenter glamExamCenter = (ExamCenter) s.createCriteria(ExamCenter.class)
      .add(Expression.eq("pointId", seal.getPointId()))
      .uniqueResult();
    if (glamExamCenter == null) {
      logger.error("Specified examination center not found: " + seal.getPointId());
      EntityNotFoundError err = new EntityNotFoundError("pointId", seal.getPointId());
      errors.add(err);
      return null;
    }
    Conjunction con = Expression.conjunction();
    con.add(Expression.eq("centerPointId", seal.getPointId()));
    con.add(Expression.eq("timetableTableId", seal.getTableId()));
    // Find subject/exam center.
    final ExamSchedule glamExamSched = (ExamSchedule) s.createCriteria(ExamSchedule.class)
      .add(con)
      .uniqueResult();
    if (glamExamSched == null) {
      logger.error("Subject and/or center not linked " + seal.getPointId());
      errors.add(new InvalidOperationError(SFC_GENERAL_ERROR, SFC_NOT_LINKED, "Center and subject not linked."));
      return null;
    }
    GlamAccessPoint glamAp = null;
    // Find access point.
    if (seal.getRfId() != null) {
      glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
        .add(Expression.eq("accessPointRfId", seal.getRfId()))
        .uniqueResult();
    } else {
      glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
        .add(Expression.eq("accessPointId", seal.getApId()))
        .uniqueResult();
    }
    if (glamAp == null) {
      logger.error("Specified access point not found: " + seal.getApId());
      EntityNotFoundError err = new EntityNotFoundError("apId", seal.getApId());
      errors.add(err);
      return null;
    }
    final List<String> validOhIds = new ArrayList<String>();
    // Explicit holders are checked one by one: each unknown id adds an error and is removed from
    // the caller's own collection, while each known id is linked to the schedule at once.
    if (seal.getOhs() != null) {
      Iterator<String> itOhIds = seal.getOhs().iterator();
      while (itOhIds.hasNext()) {
        String id = itOhIds.next();
        GlamObjHolderOnly glamOh = (GlamObjHolderOnly) s.createCriteria(GlamObjHolderOnly.class)
          .add(Expression.eq("usrId", id))
          .uniqueResult();
        if (glamOh == null) {
          logger.error("Object holder not found: " + id);
          EntityNotFoundError err = new EntityNotFoundError("ohId", id);
          errors.add(err);
          itOhIds.remove();
          continue;
        }
        validOhIds.add(id);
        final GlamExtExamScheduleObjholderPK pk = new GlamExtExamScheduleObjholderPK(glamExamSched.getExamSchedId(), id);
        final GlamExtExamScheduleObjholder glamExtOh = new GlamExtExamScheduleObjholder(pk);
        s.saveOrUpdate(glamExtOh);
      }
      // Returns null with no lock linked when the collection ends empty, either because it was
      // passed empty or because every id was unknown.
      if (seal.getOhs().isEmpty())
        return null;
    } else {
      // Check that point is valid.
      if (glamExamCenter.getGlamPoint() == null || glamExamCenter.getGlamPoint().getGlamDomain() == null) {
        logger.error("Point not linked to examination center and it is required!");
        EntityNotFoundError err = new EntityNotFoundError("pointId", seal.getPointId());
        errors.add(err);        
        return null;
      }
      final GlamPoint glamPoint = glamExamCenter.getGlamPoint();
      final GlamDomain glamDomain = glamPoint.getGlamDomain();
      final List<GlamDomainObjholder> domainOhs = s.createCriteria(GlamDomainObjholder.class)
        .add(Expression.eq("glamDomainObjholderPK.domainId", glamDomain.getDomainId()))
        .list();
      if (domainOhs != null) {
        for (GlamDomainObjholder domainOh : domainOhs) {
          validOhIds.add(domainOh.getGlamDomainObjholderPK().getUsrId());
        }
      }
      if (validOhIds.isEmpty()) {
        logger.error("No object holder(s) found at point: " + seal.getPointId());
        errors.add(new InvalidOperationError(SFC_GENERAL_ERROR, SFC_NO_OBJHOLDER_FOUND, "No object holder(s) found at point."));
        return null;
      }
    }
    
    // A lock belongs to one exam schedule at a time: its links to any other schedule are deleted.
    // If that other schedule held this as its only lock (a count of 1 or less), it returns to
    // PENDING with its comment cleared.
    Conjunction dis = Expression.conjunction();
    dis.add(Expression.eq("examSchedLockId.accessPointId", glamAp.getAccessPointId()));
    dis.add(Expression.ne("examSchedLockId.examSchedId", glamExamSched.getExamSchedId()));
    final List<GlamExtExamScheduleLock> prevExamSchedLock = 
      s.createCriteria(GlamExtExamScheduleLock.class)
      .add(dis)
      .list();
    if (prevExamSchedLock != null) {
      logger.debug("Number of linked locks: " + prevExamSchedLock.size());
      Number examSchedApCnt;
      for (GlamExtExamScheduleLock prevExamAp : prevExamSchedLock) {
        examSchedApCnt = (Number) s.createCriteria(GlamExtExamScheduleLock.class)
          .add(Expression.eq("examSchedLockId.examSchedId", prevExamAp.getExamSchedLockId().getExamSchedId()))
          .setProjection(Projections.count("examSchedLockId.accessPointId"))
          .uniqueResult();
        if (examSchedApCnt == null || examSchedApCnt.intValue() <= 1) {
          prevExamAp.getExamSchedule().setSchedStatus(CenterSubject.eExamScheduleState.PENDING);
          prevExamAp.getExamSchedule().setSchedComment(null);
          s.update(prevExamAp.getExamSchedule());
        }
        s.delete(prevExamAp);
      }    
    }
    // The new link uses the schedule and lock ids as its key, so sealing the same lock twice saves
    // or updates the same row.
    final GlamExtExamScheduleLockPK pk = new GlamExtExamScheduleLockPK(glamExamSched.getExamSchedId(), glamAp.getAccessPointId());
    final GlamExtExamScheduleLock glamExtAp = new GlamExtExamScheduleLock(pk);
    glamExtAp.setLastChangedBy(userId);
    s.saveOrUpdate(glamExtAp);
    if (GeneralUtils.isNotNullOrEmpty(seal.getComment()))
      glamExamSched.setSchedComment(seal.getComment());
    glamExamSched.setSchedStatus(CenterSubject.eExamScheduleState.READY);
    final String id = SecurityUtils.getUserId();
    glamExamSched.setLastChangedBy(id);
    final DaoGlamExamCenter daoExamCenter = new DaoGlamExamCenter();
    // Deal with history logging...
    daoExamCenter.syncHistoryData(s, glamExamCenter, examTable, errors, id);
    // The schedule's history row is saved before the lock history, which needs its generated id.
    final GlamHisExtExamSchedule hisGlamExamSched = GlamHisExtExamSchedule.updated(glamExamSched, glamExamCenter.getHisId(), examTable.getHisId());
    final Long hisId = (Long) s.save(hisGlamExamSched);
    glamExamSched.setHisId(hisId);
    
    // Add a new access point (seal) to the history of this schedule
    final GlamHisExtExamScheduleAp hisGlamExtAp = new GlamHisExtExamScheduleAp();
    hisGlamExtAp.setExamScheduleHisId(hisId);
    hisGlamExtAp.setAccessPointId(glamAp.getAccessPointId());
    hisGlamExtAp.setHisAction("ADDED");
    hisGlamExtAp.setLastChangedBy(userId);
    s.save(hisGlamExtAp);
    s.update(glamExamSched);
    
    // With preSealChange the lock is renamed "subject_center" plus a suffix. The count includes
    // the lock just linked: a first lock gets no suffix and a third gets _2, for example
    // MATH_C01_2.
    if (preSealChange != null && preSealChange) {
      String lockCount = "";
      Number cnt = (Number) s.createCriteria(GlamExtExamScheduleLock.class)
        .add(Expression.eq("examSchedLockId.examSchedId", glamExamSched.getExamSchedId()))
        .setProjection(Projections.count("examSchedLockId.examSchedId"))
        .uniqueResult();
      if (cnt != null && cnt.intValue() > 1)
        lockCount = "_" + (cnt.intValue()-1);
      String abbreviation = glamExamSched.getExamTimetable().getTableAbbreviation() + "_"
        + glamExamSched.getExamCenter().getCenterAbbreviation() 
        + lockCount;
      // A bulk HQL update bypasses the session cache, so the same value is also set on the loaded
      // glamAp before its history snapshot is taken.
      Query updateApDesc = s.createQuery("UPDATE GlamAccessPoint set accessPointDescription=:accessPointDescription WHERE accessPointId=:accessPointId");
      updateApDesc.setString("accessPointId", glamAp.getAccessPointId());
      updateApDesc.setString("accessPointDescription", abbreviation);
      updateApDesc.executeUpdate();
      glamAp.setAccessPointDescription(abbreviation);
      DaoHistoryAccessPoint hisAp = new DaoHistoryAccessPoint();
      GlamHisAccessPoint hisDaoLock = hisAp.fromAccessPoint(glamAp, SecurityUtils.getUserId());
      hisDaoLock.setHisAction("UPDATED");
      s.save(hisDaoLock);
    }
    // Returns the caller's own object, now carrying the exam schedule id.
    sealSubject = seal;
    sealSubject.setExamSchedId(glamExamSched.getExamSchedId());
    return sealSubject;
  }
  
  /**
   * On HibernateException the rollback discards the work and a fresh, empty BatchPackingResult is
   * returned.
   */
  public BatchPackingResult generate(String tableId, ServiceErrorList errors) {
    Session s = null;
    BatchPackingResult packingResult = new BatchPackingResult();
    try {
      s = sessionFactory.openSession();
      s.beginTransaction();
      packingResult = generate(s, tableId, errors);
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
        s.getTransaction().rollback();
      }
      ex.printStackTrace();
      logger.error("Could not generate schedules packed. " + ex);
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
    return packingResult;
  }
  
  /**
   * Widens the transaction window by the point's grace periods, given in minutes. Example: start
   * 36000 with a start grace of 15 becomes 35100; a grace of 0 or less leaves that edge unchanged.
   */
  private void setTransactionGracePeriod(GlamPoint glamPoint, GlamTransaction glamTrans) {
    if (glamPoint.getGracePeriodStart() > 0) {
      Integer start = glamTrans.getTransactionDateStart();
      if (start != null) {
        start = start - (glamPoint.getGracePeriodStart() * 60);
      }
      glamTrans.setTransactionDateStart(start);
    }
    if (glamPoint.getGracePeriodEnd() > 0) {
      Integer end = glamTrans.getTransactionDateEnd();
      if (end != null) {
        end = end + (glamPoint.getGracePeriodEnd() * 60);
      }
      glamTrans.setTransactionDateEnd(end);
    }
  }
  
  /**
   * Copies the timetable times onto the transaction, converting them through the center's timezone
   * when one is set. Seconds are widened to long before multiplying by 1000 so large epoch values
   * do not overflow, and the converted milliseconds are divided back to seconds.
   */
  private void setTransactionTime(GlamTransaction glamTrans, ExamCenter examCenter, ExamTimetable glamTimeTable) {
    if (examCenter.getCenterTimezone() != null && !examCenter.getCenterTimezone().isEmpty()) {
      if (logger.isDebugEnabled())
        logger.debug("Timezone is defined using it.");
      
      long start = TimeZoneUtils.convertToTimezone(examCenter.getCenterTimezone(), ((long) glamTimeTable.getTableStartTime().intValue())*1000l);
      long end = TimeZoneUtils.convertToTimezone(examCenter.getCenterTimezone(), ((long) glamTimeTable.getTableEndTime().intValue())*1000l);
      glamTrans.setTransactionDateStart((int) (start/1000l));
      glamTrans.setTransactionDateEnd((int) (end/1000l));
    } else {
      if (logger.isDebugEnabled())
        logger.debug("No timezone defined for this center using default.");
      glamTrans.setTransactionDateStart(glamTimeTable.getTableStartTime());
      glamTrans.setTransactionDateEnd(glamTimeTable.getTableEndTime());  
    }
  }
  
  /**
   * Uses the point of the schedule's own exam center.
   */
  private void handleExamScheduleHistory(Session s, ExamTimetable glamTimeTable, ExamSchedule examSced, ServiceErrorList errors, String userId) throws HibernateException {
    handleExamScheduleHistory(s, examSced.getExamCenter().getGlamPoint(), glamTimeTable, examSced, errors, userId);
  }
  
  /**
   * Writes an "updated" history row for the schedule, first creating the center's history row when
   * it has none yet.
   */
  private void handleExamScheduleHistory(Session s, GlamPoint glamPoint, ExamTimetable glamTimeTable, ExamSchedule examSced, ServiceErrorList errors, String userId) throws HibernateException {
    Long hisIdExamCenter = examSced.getExamCenter().getHisId();
    if (hisIdExamCenter == null) {
      if (logger.isDebugEnabled())
        logger.debug("Exam center does not have a history instance...creating one.");
      final DaoGlamExamCenter daoExamCenter = new DaoGlamExamCenter();
      hisIdExamCenter = daoExamCenter.createHistory(s, glamPoint, examSced.getExamCenter(), errors, userId);
    }
    GlamHisExtExamSchedule his = GlamHisExtExamSchedule.updated(examSced, hisIdExamCenter, glamTimeTable.getHisId());
    s.save(his);
  }

  /**
   * Turns each exam schedule of a timetable into access schedules. The timetable's transaction
   * group is reused or created, then for each schedule one transaction per group and point is
   * reused or created, and a transaction schedule is written for every object holder and lock.
   * Schedules without locks or holders are marked invalid and reported as failures without
   * stopping the rest, and the result counts schedules handled, schedules that succeeded, and
   * seals.
   */
  public BatchPackingResult generate(Session s, String tableId, ServiceErrorList errors) throws HibernateException {
    final BatchPackingResult packingResult = new BatchPackingResult();
    int totalSchedulesHandled = 0;
    int totalSchedulesSuccess = 0;
    int totalSealsScheduled = 0;

    final ExamTimetable glamTimeTable = (ExamTimetable) s.createCriteria(ExamTimetable.class)
      .add(Expression.eq("tableId", tableId))
      .uniqueResult();
    if (glamTimeTable == null) {
      logger.error("Specified timetable could not be found.");
      EntityNotFoundError err = new EntityNotFoundError("tableId", tableId);
      errors.add(err);
      return packingResult;
    } 
    // Without both times no transaction window can be computed, so nothing is generated.
    if (glamTimeTable.getTableStartTime() == null || glamTimeTable.getTableEndTime() == null) {
      logger.error("Invalid start/end time for this timetable.");
      errors.add(new InvalidOperationError(SFC_GENERAL_ERROR, SFC_INVALID_TIME, "Invalid start/end time."));
      return packingResult;
    } 
    // With an empty list the loop runs zero times and the result reports zero schedules without an
    // error.
    final List<ExamSchedule> pendingSchedules = s.createCriteria(ExamSchedule.class)
      .add(Expression.eq("timetableTableId", tableId))
      .list();
    if (pendingSchedules == null) {
      logger.warn("No pending schedules found.");
      errors.add(new InvalidOperationError(
          SFC_GENERAL_ERROR, SFC_NO_PENDING_SCHEDULES, "No pending schedules found for this timetable/subject."));
      packingResult.getFailures().add(BatchPackingFailure.noPendingSchedules(tableId));
      return packingResult;
    } 

    // The HQL update is prepared once and rebound for every lock.
    final Query updateApDesc = s.createQuery("UPDATE GlamAccessPoint set accessPointDescription=:accessPointDescription WHERE accessPointId=:accessPointId");
    int batch = 0;
    final String userId = SecurityUtils.getUserId();
    final DaoHistoryTransactionGroup daoHisTransGroup = new DaoHistoryTransactionGroup();
    GlamTransactionGroup glamGroup = null;
    if (glamTimeTable.getTableGroupId() != null) {
      glamGroup = (GlamTransactionGroup) s.createCriteria(GlamTransactionGroup.class)
        .add(Expression.eq("transGroupId", glamTimeTable.getTableGroupId()))
        .uniqueResult();
    }
    // With no stored group, or when the stored id matches no group, a new group named after the
    // timetable subject is created, stored on the timetable and recorded in history.
    if (glamGroup == null) {
      glamTimeTable.setLastChangedBy(userId);
      final String groupId = generateGUID();
      glamGroup = new GlamTransactionGroup(groupId);
      glamGroup.setTransGroupName(glamTimeTable.getTableSubject());
      s.save(glamGroup);
      GlamHisTransactionGroup hisGlamGroup = daoHisTransGroup.added(glamGroup, userId);
      s.save(hisGlamGroup);
      glamTimeTable.setTableGroupId(glamGroup.getTransGroupId());
      if (logger.isDebugEnabled())
        logger.debug("Timetable does not know of a previous generated instance, creating one now.");
      GlamHisExtExamTimetable hisTimetable = GlamHisExtExamTimetable.generated(glamTimeTable);
      final Long hisId = (Long) s.save(hisTimetable);
      glamTimeTable.setHisId(hisId);
      s.update(glamTimeTable);
    }
    if (glamTimeTable.getHisId() != null && logger.isDebugEnabled()) 
      logger.debug("Already have history for this generated instance in time.");
    final DaoHistoryAccessPoint hisAp = new DaoHistoryAccessPoint();
    final DaoHistoryTransaction daoHisTrans = new DaoHistoryTransaction();
    final DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
    if (logger.isDebugEnabled())
      logger.debug("Group id: " + glamGroup.getTransGroupId());

    // Prepared once and run for each object holder linked below.
    final Query queryKeysPending = s.createQuery("UPDATE GlamAccessObjectKey SET keyTransactionDownloadStatus='PENDING' WHERE userId = :userId");
    for (final ExamSchedule examSced : pendingSchedules) {
      Date now = Calendar.getInstance().getTime();
      totalSchedulesHandled++;
      if (logger.isDebugEnabled())
        logger.debug("Exam schedule: " + examSced.getExamSchedId());
      GlamPoint glamPoint = examSced.getExamCenter().getGlamPoint();
      
      Collection<GlamExtExamScheduleLockOnly> extExamSchedAp = s.createCriteria(GlamExtExamScheduleLockOnly.class)
        .add(Expression.eq("examSchedLockId.examSchedId", examSced.getExamSchedId()))
        .list();
      
      examSced.setLastChangedBy(userId);
      // A schedule with no locks is marked INVALID_AP and gets a history row; it is flushed and
      // cleared like a success so the next schedule starts from an empty session.
      if (extExamSchedAp == null || extExamSchedAp.isEmpty()) {
        examSced.setSchedStatus(CenterSubject.eExamScheduleState.INVALID_AP);
        s.update(examSced);
        ServiceError se = new InvalidOperationError(
            SFC_GENERAL_ERROR, BatchPackingFailure.eFailureType.NO_APS_DEFINED.toString(), "No access point packed for this center.");
        logger.warn("No access points defined/scanned for this schedule entry.");
        errors.add(se);
        packingResult.getFailures().add(BatchPackingFailure.noAccessPointsDefined(examSced.getExamSchedId(), examSced.getCenterPointId(), glamPoint != null ? glamPoint.getPointDesc() : null));
        handleExamScheduleHistory(s, glamTimeTable, examSced, errors, userId);
        // Flush must come before clear, because clear discards changes not yet written; clearing
        // after each schedule keeps the session cache from growing over a long list.
        s.flush();
        s.clear();
        continue;
      }
      // This check comes after the lock check, so a schedule without locks is reported as such
      // even when its point is missing.
      if (glamPoint == null || glamPoint.getGlamDomain() == null) {
        // This path neither changes the schedule status nor writes history; it only reports the
        // missing point.
        logger.warn("Point not defined correctly. [" + examSced.getExamCenter().getPointId() + "]");
        errors.add(new EntityNotFoundError("pointId", examSced.getExamCenter().getPointId()));
        packingResult.getFailures().add(BatchPackingFailure.noPointDefined(examSced.getExamCenter().getPointId()));
        continue;
      }
      GlamTransaction glamTrans = null;
      // One transaction exists per group and point, so schedules of centers on the same point
      // share it. uniqueResult throws a HibernateException when two transactions match.
      Conjunction con = Expression.conjunction();
      con.add(Expression.eq("transactionGroupId", glamGroup.getTransGroupId()));
      con.add(Expression.eq("pointId", glamPoint.getPointId()));
      glamTrans = (GlamTransaction) s.createCriteria(GlamTransaction.class)
        .add(con)
        .uniqueResult();
      
      if (glamTrans == null) {
        if (logger.isDebugEnabled())
          logger.debug("Creating new transaction.");
        String transId = generateGUID();
        glamTrans = new GlamTransaction(transId);
        glamTrans.setTransactionIsOwner(Boolean.TRUE);
        // Times are rewritten on reuse as well, so regenerating after the timetable changes moves
        // the window.
        setTransactionTime(glamTrans, examSced.getExamCenter(), glamTimeTable);
        setTransactionGracePeriod(glamPoint, glamTrans);
        glamTrans.setTransactionJobCard(examSced.getSchedComment());
        glamTrans.setTransactionDescription(glamPoint.getPointDesc());
        glamTrans.setTransactionGroupId(glamGroup.getTransGroupId());
        glamTrans.setPointId(glamPoint.getPointId());
        glamTrans.setLastChangedBy(userId);
        glamTrans.setLastChangedOn(now);
        s.save(glamTrans);
        GlamHisTransaction hisGlamTrans = daoHisTrans.added(glamTrans, userId);
        s.save(hisGlamTrans);
      } else {
        if (logger.isDebugEnabled())
          logger.debug("Using existing transaction.");
        setTransactionTime(glamTrans, examSced.getExamCenter(), glamTimeTable);
        setTransactionGracePeriod(glamPoint, glamTrans);
        glamTrans.setTransactionJobCard(examSced.getSchedComment());
        glamTrans.setLastChangedBy(userId);
        glamTrans.setLastChangedOn(now);
        s.update(glamTrans);
        GlamHisTransaction hisGlamTrans = daoHisTrans.updated(glamTrans, userId);
        s.save(hisGlamTrans);
        // Detaches the point so later changes or flushes do not carry it along with this
        // transaction.
        s.evict(glamTrans.getGlamPoint());
      }
      if (logger.isDebugEnabled())
        logger.debug("Transaction used: " + glamTrans.getTransactionId());
      
      List<String> objectHolders = new ArrayList<String>();
      boolean linkObjHolders = false;
      Collection<GlamExtExamScheduleObjholderOnly> extExamSchedOh = s.createCriteria(GlamExtExamScheduleObjholderOnly.class)
        .add(Expression.eq("schedObjholderId.examSchedId", examSced.getExamSchedId()))
        .list();
      
      // Holders linked to the schedule take precedence; only when there are none are all holders
      // of the point's domain used.
      if (extExamSchedOh != null && !extExamSchedOh.isEmpty()) {
        if (logger.isDebugEnabled())
          logger.debug("Use defined object holders.");
        for (GlamExtExamScheduleObjholderOnly glamExtOh : extExamSchedOh) {
          objectHolders.add(glamExtOh.getGlamObjholder().getUsrId());
        }
      } else {
        // Use exam center object holders
        if (logger.isDebugEnabled())
          logger.debug("Use exam center object holders.");
        final Collection<GlamDomainObjholder> domainOhs = s.createCriteria(GlamDomainObjholder.class)
          .add(Expression.eq("glamDomainObjholderPK.domainId", glamPoint.getGlamDomain().getDomainId()))
          .list();
        if (domainOhs != null && !domainOhs.isEmpty()) {
          for (GlamDomainObjholder glamExtOh : domainOhs) {
            objectHolders.add(glamExtOh.getGlamObjholder().getUsrId());
          }
        }
        linkObjHolders = true;
      }
      // With no holders the schedule is marked INVALID_OH, reported, written to history and
      // flushed, and the loop moves on.
      if (objectHolders.isEmpty()) {
        logger.error("No object holders defined. Updating exam schedule status."); 
        examSced.setSchedStatus(CenterSubject.eExamScheduleState.INVALID_OH);
        s.update(examSced);
        ServiceError se = new InvalidOperationError(
            SFC_GENERAL_ERROR, BatchPackingFailure.eFailureType.NO_OHS_DEFINED.toString(), "No object holders defined at this center.");
        errors.add(se);
        packingResult.getFailures().add(BatchPackingFailure.noObjholdersDefined(examSced.getExamSchedId(), examSced.getCenterPointId(), glamPoint.getPointDesc()));
        handleExamScheduleHistory(s, glamPoint, glamTimeTable, examSced, errors, userId);
        s.flush();
        s.clear();
        continue;
      } 
      
      // Add new history if we do not have it yet for this exam center
      Long hisIdExamCenter = examSced.getExamCenter().getHisId();
      if (hisIdExamCenter == null) {
        if (logger.isDebugEnabled())
          logger.debug("Exam center: " + examSced.getExamCenter().getCenterAbbreviation() + " does not have a history instance...creating one.");
        final DaoGlamExamCenter daoExamCenter = new DaoGlamExamCenter();
        hisIdExamCenter = daoExamCenter.createHistory(s, glamPoint, examSced.getExamCenter(), errors, userId);
      }
      
      // Add exam schedule history for this exam table with a reference to this exam center
      Number hisSchedule = (Number) s.createCriteria(GlamHisExtExamSchedule.class)
        .add(Expression.eq("timetableHisId", glamTimeTable.getHisId()))
        .add(Expression.eq("examCenterHisId", hisIdExamCenter))
        .setProjection(Projections.count(Projections.id().toString()))
        .uniqueResult();
      GlamHisExtExamSchedule hisExamSchedule = null;
      Long hisIdExamSchedule = null;
      if (hisSchedule != null && hisSchedule.intValue() > 0) {
        if (logger.isDebugEnabled())
          logger.debug("Updating exam schedule...");  
        hisExamSchedule = GlamHisExtExamSchedule.updated(examSced, hisIdExamCenter, glamTimeTable.getHisId());
        hisIdExamSchedule = (Long) s.save(hisExamSchedule);
      } else {
        if (logger.isDebugEnabled())
          logger.debug("Adding 'CREATED' history instance.");  
        hisExamSchedule = GlamHisExtExamSchedule.added(examSced, hisIdExamCenter, glamTimeTable.getHisId());
        hisIdExamSchedule = (Long) s.save(hisExamSchedule);
      }
      
      // The schedule points to the history row just written, so later history links to this
      // schedule reference it.
      examSced.setSchedStatus(CenterSubject.eExamScheduleState.CREATED);
      examSced.setHisId(hisIdExamSchedule);
      s.update(examSced);
      
      // Counts locks per schedule, not per holder.
      totalSealsScheduled += extExamSchedAp.size();
      
      // Every holder gets one transaction schedule per lock, so 3 holders and 2 locks write 6
      // schedules while the seal count grows by 2.
      for (String ohId : objectHolders) {
        int cnt = 0;
        for (GlamExtExamScheduleLockOnly schedAp : extExamSchedAp) {
          if (logger.isDebugEnabled())
            logger.debug("LockOnly: " + schedAp.getGlamAccessPoint().getAccessPointDescription());
          
          GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(
              schedAp.getGlamAccessPoint().getAccessPointId(), 
              ohId, 
              glamTrans.getTransactionId());
          GlamTransactionSchedule glamSched = new GlamTransactionSchedule(pk);
          glamSched.setTransSchedIsOwner(true);
          glamSched.setIsSuspended(false);
          glamSched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.APPROVED);
          glamSched.setTransactionOperation(IShareLockEnums.eScheduleOperation.ACCESS);
          glamSched.setLastChangedBy(userId);
          glamSched.setLastChangedOn(now);
          s.saveOrUpdate(glamSched);
          // Lock names follow the loop position: the first lock is "subject_center" and the second
          // gets "_1". cnt restarts for each holder, so every holder writes the same names onto
          // the same locks.
          String abbreviation = examSced.getExamTimetable().getTableAbbreviation() + "_"
             + examSced.getExamCenter().getCenterAbbreviation();
          if (cnt >= 1) {
            abbreviation += "_" + cnt;
          }
          // The bulk update bypasses the session cache, so the name is also set on the loaded
          // access point before its history snapshot is taken.
          updateApDesc.setString("accessPointId", schedAp.getGlamAccessPoint().getAccessPointId());
          updateApDesc.setString("accessPointDescription", abbreviation);
          updateApDesc.executeUpdate();
          GlamHisTransactionSchedule hisGlamSched = daoHisSched.added(glamSched, userId);
          s.save(hisGlamSched);
          
          schedAp.getGlamAccessPoint().setAccessPointDescription(abbreviation);
          GlamHisAccessPoint hisDaoLock = hisAp.fromAccessPoint(schedAp.getGlamAccessPoint(), userId);
          hisDaoLock.setHisAction("UPDATED");
          hisDaoLock.setLastChangedOn(now);
          s.save(hisDaoLock);
          
          // Add to history
          GlamHisExtExamScheduleAp hisExamSchedAp = GlamHisExtExamScheduleAp.added(schedAp, hisIdExamSchedule, userId);
          s.save(hisExamSchedAp);
          cnt++;
        } 
        
        // Link the object holder to the extended exam schedule
        final GlamExtExamScheduleObjholderPK ohExtPk = new GlamExtExamScheduleObjholderPK(examSced.getExamSchedId(), ohId);
        final GlamExtExamScheduleObjholder ohExt = new GlamExtExamScheduleObjholder(ohExtPk);
        s.saveOrUpdate(ohExt);
        
        GlamHisExtExamScheduleOh hisExamSchedOh = GlamHisExtExamScheduleOh.added(ohId, hisIdExamSchedule, userId);
        s.save(hisExamSchedOh);
        // Mark the object holder's keys as pending download.
        queryKeysPending.setString("userId", ohId);
        queryKeysPending.executeUpdate();
      }
      s.flush();
      s.clear();
      totalSchedulesSuccess++;
    }
    // Handled counts every schedule in the list, including failures; success counts only schedules
    // that reached the end of the loop.
    packingResult.setTotalExamSchedules(totalSchedulesHandled);
    packingResult.setSuccessExamSchedules(totalSchedulesSuccess);
    packingResult.setNumSuccessLocks(totalSealsScheduled);
    return packingResult;
  }
  
  /**
   * Same session handling as generate; a HibernateException rolls back and returns an empty
   * result.
   */
  public BatchPackingResult clear(String tableId, ServiceErrorList errors) {
    Session s = null;
    BatchPackingResult packingResult = new BatchPackingResult();
    try {
      s = sessionFactory.openSession();
      s.beginTransaction();
      packingResult = clear(s, tableId, errors);
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
        s.getTransaction().rollback();
      }
      logger.error("Could not generate schedules packed. " + ex);
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
    return packingResult;
  }
  
  /**
   * Undoes the packing for every schedule of a timetable: deletes its lock and object-holder
   * links, returns it to PENDING with no comment, and flushes and clears per schedule. The
   * timetable then loses its group, times and history id, and a "cleared" history row is written.
   */
  public BatchPackingResult clear(Session s, String tableId, ServiceErrorList errors) throws HibernateException {
    BatchPackingResult packingResult = new BatchPackingResult();
    int totalSchedulesHandled = 0;
    int totalSchedulesSuccess = 0;
    int totalSealsScheduled = 0;

    final ExamTimetable glamTimeTable = (ExamTimetable) s.createCriteria(ExamTimetable.class)
      .add(Expression.eq("tableId", tableId))
      .uniqueResult();
    if (glamTimeTable == null) {
      logger.error("Specified timetable could not be found.");
      EntityNotFoundError err = new EntityNotFoundError("tableId", tableId);
      errors.add(err);
      return packingResult;
    } 
    final List<ExamSchedule> pendingSchedules = s.createCriteria(ExamSchedule.class)
      .add(Expression.eq("timetableTableId", tableId))
      .list();
    if (pendingSchedules == null) {
      logger.warn("No pending schedules found.");
      errors.add(new InvalidOperationError(
          SFC_GENERAL_ERROR, SFC_NO_PENDING_SCHEDULES, "No pending schedules found for this timetable/subject."));
      packingResult.getFailures().add(BatchPackingFailure.noPendingSchedules(tableId));
      return packingResult;
    } 
    
    final String userId = SecurityUtils.getUserId();
    int batch = 0;
    for (final ExamSchedule examSced : pendingSchedules) {
      totalSchedulesHandled++;
      if (logger.isDebugEnabled())
        logger.debug("Exam schedule: " + examSced.getExamSchedId());
      Collection<GlamExtExamScheduleLockOnly> extExamSchedAp = s.createCriteria(GlamExtExamScheduleLockOnly.class)
        .add(Expression.eq("examSchedLockId.examSchedId", examSced.getExamSchedId()))
        .list();
      if (extExamSchedAp != null && !extExamSchedAp.isEmpty()) {
        for (GlamExtExamScheduleLockOnly extSchedAp : extExamSchedAp) {
          s.delete(extSchedAp);
          batch++;
        }
      }
      Collection<GlamExtExamScheduleObjholderOnly> extExamSchedOh = s.createCriteria(GlamExtExamScheduleObjholderOnly.class)
          .add(Expression.eq("schedObjholderId.examSchedId", examSced.getExamSchedId()))
          .list();
      if (extExamSchedOh != null && !extExamSchedOh.isEmpty()) {
        for (GlamExtExamScheduleObjholderOnly glamExtOh : extExamSchedOh) {
          s.delete(glamExtOh);
          batch++;
        }
      }
      examSced.setSchedStatus(CenterSubject.eExamScheduleState.PENDING);
      examSced.setLastChangedBy(userId);
      examSced.setSchedComment(null);
      s.update(examSced);
      s.flush();
      s.clear();
      totalSchedulesSuccess++;
    }
    // With its times cleared, seal and generate refuse this timetable until new times are set, and
    // with no group id update accepts edits again.
    glamTimeTable.setTableGroupId(null);
    glamTimeTable.setTableStartTime(null);
    glamTimeTable.setTableEndTime(null);
    glamTimeTable.setHisId(null);
    glamTimeTable.setLastChangedBy(userId);
    s.update(glamTimeTable);
    final GlamHisExtExamTimetable hisTimetable = GlamHisExtExamTimetable.cleared(glamTimeTable);
    s.save(hisTimetable);
    packingResult.setTotalExamSchedules(totalSchedulesHandled);
    packingResult.setSuccessExamSchedules(totalSchedulesSuccess);
    packingResult.setNumSuccessLocks(totalSealsScheduled);
    return packingResult;
  }
	
	/**
	 * Returns the column names flagged as required, in the map's iteration order.
	 */
	private List<String> buildRequiredList(Map<String, Boolean> COLUMN_MAP) {
    List<String> reqList = new ArrayList<String>();
    for (String key : COLUMN_MAP.keySet()) {
    	if (COLUMN_MAP.get(key)) {
    		reqList.add(key);
    	}
    }
	  return reqList;
	}
	
	/**
	 * Checks that every required column appears among the mapped columns. A missing start or end
	 * is accepted when both startTime and startDate are mapped:
	 * "abbreviation,startDate,startTime,duration" passes, while "abbreviation,startDate" fails.
	 */
	private boolean requiredColumnsPresent(Map<String, Boolean> expectedColumns, Map<Integer, String> columns) {
		boolean reqColumnsPresent = true;
		System.out.println("Required check start");
		for (String column: expectedColumns.keySet()) {
			System.out.println(column);
			if (expectedColumns.get(column)) {
				boolean found = false;
				for (Integer index : columns.keySet()) {
					if (GeneralUtils.equals(column, columns.get(index))) {
						found = true;
						break;
					}	
				}
				if (!found) {
					// Allow either a standard start/end time or a combination of date and time and duration.
					if (GeneralUtils.equals(TABLE_START, column) || GeneralUtils.equals(TABLE_END, column)) {
						System.out.println("start not found!...checking other bits and pieces");
						Collection<String> values = columns.values();
						if (!(values.contains(TABLE_START_TIME) && values.contains(TABLE_START_DATE))) {
							reqColumnsPresent = false;
							break;
						}
					} else {
						reqColumnsPresent = false;
						break;
					}
				}
			}
		}
		System.out.println("Required check end");
		return reqColumnsPresent;
	}
	
	/**
	 * Maps column positions to names. With a column list, each known name keeps its position and
	 * unknown names use up a position: "name,x,start" gives {0: name, 2: start}. Without a list,
	 * the required names are numbered from 0 in the map's iteration order.
	 */
	private Map<Integer, String> populate(Map<String, Boolean> expectedColumns, String columns) {
		final Map<Integer, String> mapping = new HashMap<Integer, String>();
		if (columns != null && !columns.isEmpty()) {
  		String[] colItems = columns.split(",");
  		int colIdx =0;
  		for (String colItem : colItems) {
  			System.out.println("Column item: '" + colItem + "'");
  			if (expectedColumns.containsKey(colItem)) {
  				System.out.println("put " + colItem);
  				mapping.put(colIdx, colItem);
  			}
  			colIdx++;
  		}			
		} else {
			int idx=0;
			for (String key : expectedColumns.keySet()) {
				if (expectedColumns.get(key)) {
					mapping.put(idx++, key);
				}
			}		
		}
		return mapping;
	}
	
	/**
	 * Registers each known upload column with its required flag: abbreviation, start and end are
	 * required and the rest optional.
	 */
	private void defaultColumns(Map<String, Boolean> columns) {
		columns.put(TABLE_NAME        , false);
		columns.put(TABLE_ABBREVIATION, true );
    columns.put(TABLE_START       , true );
    columns.put(TABLE_END         , true );
    columns.put(TABLE_START_TIME  , false);
    columns.put(TABLE_START_DATE  , false);
		columns.put(TABLE_DURATION    , false);
	}
	
	/**
	 * FileNotFoundException and IOException are not caught here and reach the caller, while the
	 * session is still closed in finally. A HibernateException rolls back and leaves the result
	 * null.
	 */
	public UploadTableResult LoadFromFile(File temp, String columns, boolean heading, String seperator, String enclosed, boolean preview, int previewCount, 
	    String pattern, String dateOnlyPattern, String timeOnlyPattern, Integer minAbbreviationLength) 
		  throws HibernateException, FileNotFoundException, IOException {
	  Session s = null;
	  UploadTableResult result = null;
    try {
      s = sessionFactory.openSession();
      s.beginTransaction();
      result = LoadFromFile(s, temp, columns, heading, seperator, enclosed, preview, previewCount, pattern, dateOnlyPattern, timeOnlyPattern, minAbbreviationLength);
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
        s.getTransaction().rollback();
      }
      logger.error("Could not load examination center(s) from file. " + ex);
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
	  return result;
	}
	
  /**
   * Turns uniqueness errors on subject or abbreviation into the matching upload failures; any
   * other kind of error adds no failure.
   */
  private void handleCreationErrors(TimeTable table, UploadTableResult result, ServiceErrorList errors) {
    UniquenessError uniqueError;
    for (ServiceError error : errors) {
      if (error.getErrorType() == ServiceError.eServiceErrorType.UNIQUENESS) {
        uniqueError = (UniquenessError) error;
        if (uniqueError.getFieldName().equals("subject")) {
          result.getFailures().add(UploadTableFailure.duplicateSubject(table));
        } else if (uniqueError.getFieldName().equals("abbreviation")) {
          result.getFailures().add(UploadTableFailure.duplicateAbbreviation(table));
        }
      }
    }
  }
  
  /**
   * Pairs a parsed TimeTable with whether it may be saved.
   */
  private final class ExamSiteCreated {
    private TimeTable timeTable;
    private boolean valid;
    public ExamSiteCreated(TimeTable table, boolean valid) {
      this.timeTable = table;
      this.valid = valid;
    }
  }
  
  /**
   * Reads start and end first as epoch-second integers and, if either fails, parses both with the
   * date-and-time pattern. Outside preview a failure of both attempts records an invalid-time
   * failure and returns false; in preview it still returns true, and any time that failed to parse
   * is set to 0.
   */
  private boolean calculateStartEndTime(Map<String, String> valueMap, UploadTableResult result, 
      boolean preview, SimpleDateFormat formatDateAndTime, TimeTable table) {
    boolean timeParsed = true;
    int startTime = 0;
    int endTime = 0;
    try {
      // Try to parse the number directly
      startTime = Integer.parseInt(valueMap.get(TABLE_START));
      endTime = Integer.parseInt(valueMap.get(TABLE_END));
    } catch (NumberFormatException ex) {
      logger.warn("Could not parse start time to integer: " + valueMap.get(TABLE_START) + " or parse integer to end time: " + valueMap.get(TABLE_END));
      // Could be that we are dealing with a date
      try {
        Date dateStart = formatDateAndTime.parse(valueMap.get(TABLE_START));
        Date dateEnd = formatDateAndTime.parse(valueMap.get(TABLE_END));
        if (logger.isDebugEnabled()) {
          logger.debug("Start: " + dateStart);
          logger.debug("End: " + dateEnd);
        }
        startTime = (int) (dateStart.getTime()/1000l);
        endTime = (int) (dateEnd.getTime()/1000l);
      } catch (ParseException ex1) {
        logger.warn("Could not parse string start time eiter: " + ex1.getMessage());
        // In preview mode no failure is recorded.
        if (!preview) {
          result.getFailures().add(UploadTableFailure.invalidTime(table));
          timeParsed = false;
        }
      }
    }
    table.setStart(startTime);
    table.setEnd(endTime);
    return timeParsed;
  }
  
  /**
   * Combines a start date, a start time and a duration in hours into epoch seconds. Only the hour
   * and minute are taken from the time, and a missing or unparseable duration falls back to 3
   * hours.
   */
  private boolean fromStartDateDuration(Map<String, String> valueMap, UploadTableResult result, 
      boolean preview, SimpleDateFormat formatDateOnly, SimpleDateFormat formatTimeOnly, TimeTable table) {
    boolean timeParsed = true;
    try {
      final Date startDate = formatDateOnly.parse(valueMap.get(TABLE_START_DATE));
      String padTime = valueMap.get(TABLE_START_TIME);
      // Pads a three-character time such as "930" to "0930" so a four-digit pattern can read it.
      if (padTime.length() <= 3)
        padTime = "0" + padTime;
      final Date startTime = formatTimeOnly.parse(padTime);
      final Calendar calStart = Calendar.getInstance();
      calStart.setTime(startDate);
      final Calendar calTime = Calendar.getInstance();
      calTime.setTime(startTime);
      // time and calStart are the same Calendar, so the hour and minute set next are part of the
      // start that is read back.
      final Calendar time = calStart;
      calStart.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
      calStart.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
      table.setStart((int) (time.getTimeInMillis()/1000l));
      float duration = 3.0f;
      if (valueMap.containsKey(TABLE_DURATION)) {
        try {
          duration = Float.parseFloat(valueMap.get(TABLE_DURATION));
        } catch (NumberFormatException ex) {
          logger.error("Could not parse duration: " + valueMap.get(TABLE_DURATION));
        }
      }
      // Example: a start of 36000 and a duration of 1.5 give an end of 36000 + 5400 = 41400.
      table.setEnd(table.getStart() + (int)(duration*3600.0f));
    } catch (ParseException ex1) {
      logger.warn("Could not parse string start time eiter: " + ex1.getMessage());
      // In preview mode no failure is recorded.
      if (!preview) {
        timeParsed = false;
        result.getFailures().add(UploadTableFailure.invalidTime(table));
      }
    }
    return timeParsed;
  }
  
  /**
   * A missing abbreviation marks the row invalid, and the time parse below can only keep or clear
   * that validity, so a row with no abbreviation stays invalid.
   */
  private ExamSiteCreated populateTimetable(Map<String, String> valueMap, UploadTableResult result, boolean preview, 
      SimpleDateFormat formatDateAndTime, SimpleDateFormat formatDateOnly, SimpleDateFormat formatTimeOnly, Integer minAbbreviationLength) {
    boolean success = true;
    final TimeTable table = new TimeTable();
    if (GeneralUtils.isNullOrEmpty(valueMap.get(TABLE_ABBREVIATION))) {
      success = false;
      if (!preview) 
        result.getFailures().add(UploadTableFailure.invalidAbbreviation(table));
    }
    // The abbreviation is still set, padded as needed, even when it was missing, so the preview
    // shows the row.
    checkSetAbbreviation(table, valueMap.get(TABLE_ABBREVIATION), minAbbreviationLength);
    // A missing name defaults to "Session " plus the abbreviation.
    if (GeneralUtils.isNullOrEmpty(valueMap.get(TABLE_NAME))) {
      table.setSubject("Session " + table.getAbbreviation());
    } else {
      table.setSubject(valueMap.get(TABLE_NAME));
    }
    if (valueMap.containsKey(TABLE_START)) {
      // The time parse is called before the && so it always runs and records its own failure, even
      // when the abbreviation has already made the row invalid.
      success = calculateStartEndTime(valueMap, result, preview, formatDateAndTime, table) && success;
    } else {
      success = fromStartDateDuration(valueMap, result, preview, formatDateOnly, formatTimeOnly, table) && success;
    }
    return new ExamSiteCreated(table, success);
  }
  
  /**
   * Writes a "deleted" history row for every exam schedule of the timetable, reading them in pages
   * of 1000, then clears the timetable's group id and bulk-deletes the schedules.
   */
  private void flushPreviousLinkedCenters(Session s, ExamTimetable examTimetable) throws HibernateException {
    List<ExamSchedule> previous = null;
    int limit = 1000;
    int offset = 0;
    int batch = 0;
    boolean done = false;
    while (!done) {
      previous = s.createCriteria(ExamSchedule.class)
        .add(Expression.eq("timetableTableId", examTimetable.getTableId()))
        .setMaxResults(limit)
        .setFirstResult(offset)
        .list();
      if (previous != null && !previous.isEmpty()) {
        for (ExamSchedule prevSched : previous) {
          GlamHisExtExamSchedule his = GlamHisExtExamSchedule.deleted(prevSched, prevSched.getExamCenter().getHisId(), examTimetable.getHisId());
          s.save(his);
          // The post-increment flushes and clears on the 1st, 21st, 41st and later rows, which
          // keeps the session small while history rows accumulate.
          if (batch++ % 20 == 0) {
            s.flush();
            s.clear();
          }
        }
        // The paging decision is made once per page, after all its rows are handled.
        if (previous.size() < limit) {
          done = true;
        } else {
          // The rows are not deleted while paging, so moving the offset by a full page reaches the
          // next batch.
          offset += limit;
        }
      } else {
        done = true;
      }
    }
    examTimetable.setTableGroupId(null);
    // The bulk delete runs after every history row is written, so paging above never sees a
    // shrinking result.
    Query q = s.createQuery("DELETE FROM ExamSchedule WHERE timetableTableId=:timetableTableId");
    q.setParameter("timetableTableId", examTimetable.getTableId());
    q.executeUpdate();
  }
  
	/**
	 * Reads a CSV file row by row and upserts one timetable per valid row by abbreviation, or in
	 * preview returns up to previewCount parsed rows as preview entries without saving. A missing
	 * required column stops before the file is opened and returns the list of required column
	 * names.
	 */
	public UploadTableResult LoadFromFile(Session s, File temp, String columns, boolean heading, String seperator, String enclosed, boolean preview, int previewCount, 
	    String pattern, String dateOnlyPattern, String timeOnlyPattern, Integer minAbbreviationLength) 
	    throws HibernateException, FileNotFoundException, IOException {
	  if (logger.isDebugEnabled())
	    logger.debug("Starting to load from file.");
		final UploadTableResult result = new UploadTableResult();
		Map<Integer, String> COLUMN_MAP = new HashMap<Integer, String>();
		final Map<String, Boolean> defaultColumnMap = new HashMap<String, Boolean>();
		defaultColumns(defaultColumnMap);
		COLUMN_MAP = populate(defaultColumnMap, columns);
		if (!requiredColumnsPresent(defaultColumnMap, COLUMN_MAP)) {
			logger.warn("Required columns not present...");
			List<String> reqColumns = buildRequiredList(defaultColumnMap);
			result.setReqColumns(reqColumns);
			return result;
		}
		// An empty separator or quote falls back to ',' and '"'; only the first character of a
		// longer string is used.
		final char charSeperator = seperator.isEmpty() ? ',' : seperator.charAt(0);
		final char charQuote = enclosed.isEmpty() ? '"' : enclosed.charAt(0);
		if (logger.isDebugEnabled())
			logger.debug("Char seperator: '" + charSeperator + "' char enclosed: '" + charQuote + "'");
	  CSVReader reader = new CSVReader(new FileReader(temp), charSeperator, charQuote);
	  String line = null;
	  int counter = 0;
	  int uploadTotal = 0;
	  int uploadSuccess = 0;
	  int uploadFailed = 0;
	  int previewed = 0;
    final String userId = SecurityUtils.getUserId();
	  final SimpleDateFormat formatDateAndTime = new SimpleDateFormat(pattern);
	  final SimpleDateFormat formatDateOnly = new SimpleDateFormat(dateOnlyPattern);
	  final SimpleDateFormat formatTimeOnly = new SimpleDateFormat(timeOnlyPattern);
	  String[] splitColumns;
	  while ((splitColumns = reader.readNext()) != null) {
	    // With a heading, only the very first row is skipped and counter advances just once.
	    if (heading && counter++ == 0)
	    	continue;
	    uploadTotal++;
	    int colIndex = 0;
	    final Map<String, String> valueMap = new HashMap<String, String>();
	    for (String column : splitColumns) {
	    	if (COLUMN_MAP.containsKey(colIndex)) {
	    		// Only mapped positions are kept; the enclose string is removed from the value and
	    		// surrounding spaces trimmed.
	    		valueMap.put(COLUMN_MAP.get(colIndex), column.replace(enclosed, "").trim());
	    	}
	    	colIndex++;
	    }
	    final ExamSiteCreated populated = populateTimetable(valueMap, result, preview, formatDateAndTime, formatDateOnly, formatTimeOnly, minAbbreviationLength);
	    final TimeTable timeTable = populated.timeTable;
	    // Each saved row is flushed and cleared on its own, so the rows end up in one transaction
	    // that the wrapper commits.
	    if (!preview) {
	      if (populated.valid) {
    	      final ConverterTimeTable conv = new ConverterTimeTable();
    	    	List<ExamTimetable> glamTimetables = s.createCriteria(ExamTimetable.class)
    	      	.add(Expression.eq("tableAbbreviation", timeTable.getAbbreviation()))
    	      .list();
    	    	if (glamTimetables != null && !glamTimetables.isEmpty()) {
    	        handleExistingTimetables(s, timeTable, conv, glamTimetables, userId);
    	        uploadSuccess++;
    	      } else {
              ServiceErrorList errors = new ServiceErrorList();
    	        create(s, timeTable, errors);
              if (errors.isEmpty()) {
                uploadSuccess++;
              } else {
                logger.error("Could not create timetable for " + timeTable.getSubject() + " " + timeTable.getAbbreviation());
                handleCreationErrors(timeTable, result, errors);
                uploadFailed++;  
              }
    	      } 
  	      s.flush();
  	      s.clear();
	      } else {
	        uploadFailed++;
	      }
	    } else {
	      // previewCount 5 adds rows one to five and stops at the sixth.
	      if (previewed++ >= previewCount)
	        break;
        if (logger.isDebugEnabled())
            logger.debug("Adding preview...");
	      result.setIsPreview(true);
	      result.getFailures().add(UploadTableFailure.preview(timeTable));
	    }
	  }
	  reader.close();
	  result.setUploadTotal(uploadTotal);
	  result.setUploadFailed(uploadFailed);
	  result.setUploadSuccess(uploadSuccess);
	  if (logger.isDebugEnabled())
	    logger.debug("Done loading from file.");
	  return result;
	}
	
  /**
   * Returns up to limit timetables whose abbreviation matches, ordered descending. With a blank
   * match the text may appear anywhere: "12" becomes "%12%".
   */
  @SuppressWarnings("unchecked")
  public List<ExamTimetable> getAutoCompleteAbbr(String abbreviation, String match, int limit) {
    Criterion crit = null;
    if (match != null && !match.isEmpty()) {
      // "bw" builds a starts-with pattern and "ew" an ends-with pattern. Any other non-empty
      // match leaves the criterion null, and then no criterion is added.
      if ("bw".equals(match))
        crit = Expression.like("tableAbbreviation", abbreviation+"%");
      else if ("ew".equals(match))
        crit = Expression.like("tableAbbreviation", "%"+abbreviation);
    } else {
      crit = Expression.like("tableAbbreviation", "%"+abbreviation+"%");
    }
    Order order = Order.desc("tableAbbreviation");
    if (logger.isDebugEnabled())
      logger.debug("Getting tableAbbreviation...");
    Session s = null;
    List<ExamTimetable> timetables = new ArrayList<ExamTimetable>();
    try {
      s = sessionFactory.openSession();
      Criteria mainCrit = s.createCriteria(ExamTimetable.class);
      if (crit != null)
        mainCrit.add(crit);
      timetables = mainCrit.setMaxResults(limit).addOrder(order).list();
      if (logger.isDebugEnabled())
        logger.debug("Number of ExamTimetable: " + timetables.size());
    } catch (HibernateException ex) {
      logger.error("Get ExamTimetable abbreviation caused error: " + ex);
    } finally {
      if (s != null) {
        s.close();
      }
    }
    return timetables;
  }
  
  /**
   * Same matching as getAutoCompleteAbbr, applied to tableSubject; the abbreviation parameter
   * carries the subject text.
   */
  @SuppressWarnings("unchecked")
  public List<ExamTimetable> getAutoCompleteSubject(String abbreviation, String match, int limit) {
    Criterion crit = null;
    if (match != null && !match.isEmpty()) {
      if ("bw".equals(match))
        crit = Expression.like("tableSubject", abbreviation+"%");
      else if ("ew".equals(match))
        crit = Expression.like("tableSubject", "%"+abbreviation);
    } else {
      crit = Expression.like("tableSubject", "%"+abbreviation+"%");
    }
    Order order = Order.desc("tableSubject");
    if (logger.isDebugEnabled())
      logger.debug("Getting tableSubject...");
    Session s = null;
    List<ExamTimetable> timetables = new ArrayList<ExamTimetable>();
    try {
      s = sessionFactory.openSession();
      Criteria mainCrit = s.createCriteria(ExamTimetable.class);
      if (crit != null)
        mainCrit.add(crit);
      timetables = mainCrit.setMaxResults(limit).addOrder(order).list();
      if (logger.isDebugEnabled())
        logger.debug("Number of ExamTimetable: " + timetables.size());
    } catch (HibernateException ex) {
      logger.error("Get ExamTimetable abbreviation caused error: " + ex);
    } finally {
      if (s != null) {
        s.close();
      }
    }
    return timetables;
  }
  
	/**
	 * Returns null when a HibernateException rolls the upload back.
	 */
	public UploadTableResult uploadParsed(List<TimeTable> tables, Integer minAbbreviationLength) {
		Session s = null;
		UploadTableResult result = null; 
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			result = uploadParsed(s, tables, minAbbreviationLength);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not upload pre-parsed examination timetables. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}	
		return result;
	}
  
  /**
   * Upserts by abbreviation: the first matching timetable takes the uploaded values and a new
   * history row, and every further match is deleted. If the first one had already ended before
   * this update, its exam schedules are flushed as well.
   */
  protected void handleExistingTimetables(Session s, TimeTable tt, ConverterTimeTable conv, List<ExamTimetable> glamTimetables, String userId) throws HibernateException {
    int count = 0;
    for (ExamTimetable examTimetable : glamTimetables) {
      Integer oldEndDate = examTimetable.getTableEndTime();
      // Only the first timetable is kept, the rest are duplicates.
      if (count++ > 0) {
        if (logger.isDebugEnabled())
          logger.warn("Exam timetable with duplicate abbreviation, deleting: " + examTimetable.getTableId());
        ServiceErrorList errors = new ServiceErrorList();
        delete(s, examTimetable.getTableId(), errors);
        continue;
      }
      conv.updateExamTimeTable(examTimetable, tt);
      examTimetable.setLastChangedBy(userId);
      GlamHisExtExamTimetable hisTimetable = GlamHisExtExamTimetable.updated(examTimetable);
      final Long hisId = (Long) s.save(hisTimetable);
      examTimetable.setHisId(hisId);
      s.update(examTimetable);
      final int now = (int) (System.currentTimeMillis()/1000l);
      // Example: an old end of 1000 with now at 2000 counts as expired and removes the linked
      // centers; a null old end never does.
      if (oldEndDate != null && (oldEndDate.intValue() <= now)) {
        if (logger.isDebugEnabled())
          logger.debug("Timetable has expired we can remove previous locks linked to it.");
        flushPreviousLinkedCenters(s, examTimetable); 
      }
    }
      
  }
  
  /**
   * Left-pads the abbreviation with zeros up to the minimum length: "7" with a minimum of 3
   * becomes "007", while a value already long enough, or a null minimum, is kept as is.
   */
  protected void checkSetAbbreviation(TimeTable table, String value, Integer minAbbreviationLength) {
    if  (minAbbreviationLength != null) {
      String temp = value;
      if (temp.length() < minAbbreviationLength.intValue()) {
        // Left pad with zeros up to the minimum length.
        int padding = minAbbreviationLength.intValue() - temp.length();
        for (int i=0; i<padding; i++) {
          temp = "0" + temp;
        }
        table.setAbbreviation(temp);
      } else {
        table.setAbbreviation(value);  
      }
    } else {
      table.setAbbreviation(value);
    }
  }
  
	/**
	 * Validates each pre-parsed table, requiring start and end and then an abbreviation, then
	 * upserts it by abbreviation like LoadFromFile. Rows that fail validation count only as
	 * failed, not in the total: three tables with one missing its start give a total of 2 and
	 * failed 1.
	 */
	public UploadTableResult uploadParsed(Session s, List<TimeTable> tables, Integer minAbbreviationLength) throws HibernateException {
		final UploadTableResult result = new UploadTableResult();
		if (tables != null) {
  		final String userId = SecurityUtils.getUserId();
  		int uploadTotal = 0;
  		int uploadSuccess = 0;
  		int uploadFailed = 0;
  		for (TimeTable tt : tables) {
  		    if (tt.getStart() == null || tt.getEnd() == null) {
  		      uploadFailed++;
  		      result.getFailures().add(UploadTableFailure.invalidTime(tt));
  		      continue;
          }
  		    if (GeneralUtils.isNullOrEmpty(tt.getAbbreviation())) {
                uploadFailed++;
                result.getFailures().add(UploadTableFailure.invalidAbbreviation(tt));
                continue;
  		    }
  		    checkSetAbbreviation(tt, tt.getAbbreviation(), minAbbreviationLength);
            if (GeneralUtils.isNullOrEmpty(tt.getSubject())) {
                tt.setSubject("Session " + tt.getAbbreviation());
              }
  		    uploadTotal++;
    			final ConverterTimeTable conv = new ConverterTimeTable();
    			List<ExamTimetable> glamTimetables = s.createCriteria(ExamTimetable.class)
    			.add(Expression.eq("tableAbbreviation", tt.getAbbreviation()))
    			.list();
    			if (glamTimetables != null && !glamTimetables.isEmpty()) {
    				handleExistingTimetables(s, tt, conv, glamTimetables, userId);
    				uploadSuccess++;
    			} else {
    			  ServiceErrorList errors = new ServiceErrorList();
    				create(s, tt, errors);
    				if (errors.isEmpty()) {
      				uploadSuccess++;
    				} else {
    				  logger.error("Could not create timetable for " + tt.getSubject() + " " + tt.getAbbreviation());
    				  handleCreationErrors(tt, result, errors);
    				  uploadFailed++;
    				}
    			} 
  	      // Each table is flushed and cleared on its own, but they all commit together in the
  	      // wrapper's transaction.
  	      s.flush();
  	      s.clear();
  			}	
  		result.setUploadTotal(uploadTotal);
  		result.setUploadFailed(uploadFailed);
  		result.setUploadSuccess(uploadSuccess);
		}
		return result;
	}
}
