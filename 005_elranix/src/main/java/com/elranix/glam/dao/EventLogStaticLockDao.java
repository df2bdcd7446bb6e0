/*
 * Reads and writes access point event log rows (GlamAccessPointLog) through Hibernate. The
 * build*Filter methods turn request strings into Criterion objects, which callers pass to getCount
 * and getList. Those two apply the same joins to the log's access point, key, keyholder,
 * notification and asset associations, and getList also picks the sort order, pages the result,
 * and can load tag collections and historic lock names while its session is open. The write
 * methods look up, and in some cases create, a GlamNotification, then build a new log row stamped
 * with the current epoch second and save it; most of them also publish it when a message service
 * is given. getCount, getList, getNotifications and the write wrappers without a Session parameter
 * open and close their own session, while the Session overloads work inside the caller's session,
 * and only some of them begin and commit a transaction on it.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetLog;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.message.IMessageService;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.Dao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * The GlamAccessPointLog type argument ties the inherited count and list helpers, used by
 * getLogCount and getLogs, to the log entity. sessionFactory and generateGUID, used throughout,
 * are not declared here and so come from Dao.
 */
public class EventLogStaticLockDao extends Dao <GlamAccessPointLog> {

    private static final Logger logger = Logger.getLogger(EventLogStaticLockDao.class);

    /**
     * When true, getList runs its per-row loop even with no tag flag set, and fills each log's
     * alternate lock description from GlamHisAccessPoint. Set it through setUseLockHistory before
     * calling getList.
     */
    private boolean useLockHistory = false;

    //default sort order definition.
    private static final Map<String,String> STATIC_LOG_ORDER_ON;
    /**
     * Keys are the lowercased orderon values that getList accepts, and values are entity property
     * names. Both lockdescription and accesspointdescription map to accessPointDescription. Keys
     * not in the map fall back to keyLogTime in getList. The map is wrapped as unmodifiable, so
     * this shared static cannot change at run time.
     */
    static
    {
        Map<String,String> temp = new java.util.HashMap<String, String>();
        temp.put("lockdescription", "accessPointDescription");
        temp.put("accesspointdescription", "accessPointDescription");
        temp.put("keyboxno", "keyBoxNo");
        temp.put("accessobjectid", "accessObjectId");
        temp.put("accesspointid", "accessPointId");
        temp.put("keyholderid", "keyholderId");
        temp.put("keylogtime", "keyLogTime");
        STATIC_LOG_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    public EventLogStaticLockDao() {}

    public void setUseLockHistory( boolean useLockHistory ) {
        this.useLockHistory = useLockHistory;
    }

    /**
     * Builds a time window on keyLogTime in epoch seconds, then ANDs on optional exact matches for
     * the keyholder, lock and key ids. start and end must not be null because isEmpty is called on
     * them directly; an empty string means that bound was not given.
     */
    public Criterion buildFilter( String start, String end, String desc, String usrId, String lockId, String keyId )
    {
        Criterion filter = null;
        if( !start.isEmpty() && !end.isEmpty() ) {
            // These are fallback bounds, kept only when parsing fails: now to now plus one hour.
            // If start parses and end does not, start keeps the parsed value and end stays at now
            // plus 3600.
            int startTime = (int) ( Calendar.getInstance().getTimeInMillis() / 1000 );
            int endTime = (int) ( ( Calendar.getInstance().getTimeInMillis() / 1000 ) + 3600 );
            try {
                startTime = Integer.parseInt( start );
                endTime = Integer.parseInt( end );
                // Equal bounds are widened to the whole local day in the JVM time zone: any second
                // in that day becomes that day's 00:00:00 to 23:59:59, so on a normal day the two
                // bounds differ by 86399 seconds.
                if( startTime == endTime ) {// Entry is a single day
                    // Supress the time for both the start and end dates
                    Date temp = new Date( startTime * 1000L );

                    Calendar dayStart = Calendar.getInstance();
                    dayStart.setTime( temp );
                    dayStart.set( Calendar.HOUR_OF_DAY, 0 );
                    dayStart.set( Calendar.MINUTE, 0 );
                    dayStart.set( Calendar.SECOND, 0 );

                    Calendar dayEnd = Calendar.getInstance();
                    dayEnd.setTime( temp );
                    dayEnd.set( Calendar.HOUR_OF_DAY, 23 );
                    dayEnd.set( Calendar.MINUTE, 59 );
                    dayEnd.set( Calendar.SECOND, 59 );

                    if( logger.isDebugEnabled() ) {
                        logger.debug( "transDate: " + dayEnd.toString() );
                    }

                    // MILLISECOND is never reset on either calendar; dividing by 1000 here
                    // truncates it away, so both bounds land on whole seconds.
                    startTime = (int) ( dayStart.getTime().getTime() / 1000 );
                    endTime = (int) ( dayEnd.getTime().getTime() / 1000 );
                }
            }
            catch( NumberFormatException ex )
            {
                logger.warn( "Could not parse start time, setting to default." );
            }
            // SQL between is inclusive at both ends, so a log stamped exactly at endTime is
            // included.
            filter = Expression.between( "keyLogTime", startTime, endTime );
        }
        // start date is set by user, but end date is empty
        else if( !start.isEmpty() && end.isEmpty() ){
            // With only a start, the window runs from start to start + 604800 (seven days); for
            // example, start 1000 gives 1000 to 605800. If parsing fails, both bounds stay at now,
            // which matches a single second.
            int startTime = (int) ( Calendar.getInstance().getTimeInMillis() / 1000 );
            int endTime = startTime;
            try{
                startTime = Integer.parseInt( start );
                // set end time 1 week from start ( 604800 epoch seconds = 1 week )
                endTime = startTime + 604800;
            }
            catch( NumberFormatException ex ) {
                logger.warn( "Could not parse start time, setting to default." );
            }
            filter = Expression.between( "keyLogTime", startTime, endTime );
        }
        // user set an end date but start date is empty
        else if( !end.isEmpty() && start.isEmpty() ){
            // With only an end, the window runs from end − 604800 to end; for example, end 605800
            // gives 1000 to 605800. A failed parse leaves both bounds at now.
            int endTime = (int) (Calendar.getInstance().getTimeInMillis()/1000);
            int startTime = endTime;
            try{
                endTime = Integer.parseInt( end );
                // set start 1 week from end (-604800 epoch seconds = -1 week)
                startTime = endTime - 604800;
            }
            catch(NumberFormatException ex){
                logger.warn("Could not parse start time, setting to default.");
            }
            filter = Expression.between( "keyLogTime", startTime, endTime );
        }
        // by default, the start date is set to: 00:00:00 of today's date
        // and end date is: 23:59:59 of today
        else{
            // With neither bound, one instant is captured and both calendars are set from it, so
            // midnight and 23:59:59 always refer to the same local day, even if the call crosses
            // midnight.
            Date temp = Calendar.getInstance().getTime();

            Calendar dayStart = Calendar.getInstance();
            dayStart.setTime( temp );
            dayStart.set( Calendar.HOUR_OF_DAY, 0 );
            dayStart.set( Calendar.MINUTE, 0 );
            dayStart.set( Calendar.SECOND, 0 );

            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime( temp );
            dayEnd.set( Calendar.HOUR_OF_DAY, 23 );
            dayEnd.set( Calendar.MINUTE, 59 );
            dayEnd.set( Calendar.SECOND, 59 );

            if( logger.isDebugEnabled() ) {
                logger.debug( "transDate: " + dayEnd.toString() );
            }

            int startTime = (int) ( dayStart.getTime().getTime() / 1000 );
            int endTime = (int) ( dayEnd.getTime().getTime() / 1000 );

            filter = Expression.between( "keyLogTime", startTime, endTime );

            if( logger.isDebugEnabled() ) {
                logger.debug( "No timeframe specified, default to today only. "
                        + temp.toString() + " Start: " + startTime + " End: " + endTime );
            }
        }

        // Unlike start and end, the id arguments may be null. Each non-empty id adds an exact
        // match ANDed onto the time window, so the returned filter always carries a time
        // restriction.
        if( usrId != null && !usrId.isEmpty() ) {
            filter = and( filter, Expression.eq( "keyholderId", usrId ) );
        }
        if( lockId != null && !lockId.isEmpty() ) {
            filter = and( filter, Expression.eq( "accessPointId", lockId ) );
        }
        if( keyId != null && !keyId.isEmpty() ) {
            filter = and( filter, Expression.eq( "accessObjectId", keyId ) );
        }
        return filter;
    }

    /**
     * Returns null when desc is null or empty, so callers can pass it and skip the access point
     * join. Otherwise it is a LIKE on accessPointDescription with '*' turned into the SQL wildcard
     * '%', so "Gate*" becomes "Gate%". Text without '*' matches only the whole description.
     */
    public Criterion buildAccessPointFilter( String desc )
    {
        Criterion filter = null;
        if(  desc != null && !desc.isEmpty() )
        {
            desc = desc.replace( '*', '%' );
            filter = and( filter, Expression.like( "accessPointDescription", desc ) );
        }
        return filter;
    }

    /**
     * Same wildcard rule as buildAccessPointFilter, but on keyBoxNo. getCount and getList apply
     * the result to the glamAccessObjectKey join, so it filters on the key, not on the log.
     */
    public Criterion buildAccessObjFilter( String boxNo )
    {
        Criterion filter = null;
        if(  boxNo != null && !boxNo.isEmpty() )
        {
            boxNo = boxNo.replace( '*', '%' );
            filter = and( filter, Expression.like( "keyBoxNo", boxNo ) );
        }
        return filter;
    }

    /**
     * Splits a comma list into an IN restriction on notificationId. A token that fails to parse is
     * logged and dropped, so "1,x,3" gives IN (1, 3). Tokens are not trimmed, so " 3" with a
     * leading space fails to parse. Returns null for null or empty input.
     */
    public Criterion buildEventTypeFilter( String events )
    {
        Criterion filter = null;
        if( events != null && !events.isEmpty() )
        {
            String[] ids = events.split( "," );
            List<Integer> evtIds = new ArrayList<>();
            for( String id : ids )
            {
                try{
                    evtIds.add( Integer.parseInt( id ) );
                }catch(NumberFormatException ex) {
                    logger.warn( "Could not parse event type." );
                }
            }
            filter = and( filter, Expression.in( "notificationId", evtIds.toArray() ) );
        }
        return filter;
    }

    /**
     * First and last name patterns are independent; each non-empty one adds a LIKE with '*' as the
     * wildcard, and the two are ANDed. Returns null when both are absent, which lets callers skip
     * the keyholder join.
     */
    public Criterion buildKeyholderFilter( String firstName, String lastName )
    {
        Criterion filter = null;
        if( firstName != null && !firstName.isEmpty() )
        {
            firstName = firstName.replace( '*', '%' );
            filter = and( filter, Expression.like( "usrFirstname", firstName ) );
        }
        if( lastName != null && !lastName.isEmpty() )
        {
            lastName = lastName.replace( '*', '%' );
            filter = and( filter, Expression.like( "usrLastname", lastName ) );
        }
        return filter;
    }

    /**
     * LIKE on the asset's name with '*' as the wildcard. getCount and getList apply it through the
     * assetLog.glamAsset path, not to the log itself.
     */
    public Criterion buildAssetFilter( String assetName )
    {
        Criterion filter = null;
        if( assetName != null && !assetName.isEmpty() )
        {
            assetName = assetName.replace( '*', '%' );
            filter = and( filter, Expression.like( "name", assetName ) );
        }
        return filter;
    }

    /**
     * Delegates to the inherited count for the log entity, so the filter can only name the log's
     * own properties; no association joins are added here.
     */
    public int getLogCount( Criterion filter )
    {
        int count = 0;
        count = getCount( GlamAccessPointLog.class, filter );
        return count;
    }

    /**
     * Paging, ordering and the restriction are passed straight to the inherited list helper, with
     * no association joins, unlike the long getList overload below.
     */
    public List<GlamAccessPointLog> getLogs( int limit, int offset, Order order, Criterion crit )
    {
        return getList( GlamAccessPointLog.class, limit, offset, order, crit );
    }

    /**
     * Same as the overload above, with a null criterion for an unfiltered page.
     */
    public List<GlamAccessPointLog> getLogs( int limit, int offset, Order order )
    {
        return getList( GlamAccessPointLog.class, limit, offset, order, null );
    }

    /**
     * Counts logs with the same filters and joins that getList uses, so callers can size pages
     * from it. filterAccObj restricts the glamAccessPoint association, the same role that
     * accessPointFilter has in getList. Returns 0 when nothing matches, and also when Hibernate
     * throws, because the exception is only logged.
     */
    public int getCount( Criterion filter, Criterion filterAccObj,
            Criterion accessObjFilter, Criterion eventIdFilter,
            Criterion keyholderFilter, Criterion assetFilter )
    {
        if( logger.isDebugEnabled() )
            logger.debug( "getUserCount" );

        int count = 0;
        Session s = null;
        try{
            s = sessionFactory.openSession();
            Number num = null;
            Criteria main = s.createCriteria( GlamAccessPointLog.class );
            if( filter != null ) {
                main.add( filter );
            }
            // createCriteria on an association makes an inner join, so passing a filter also drops
            // logs that have no associated row. A null filter adds no join at all.
            if( filterAccObj != null ) {
                main.createCriteria( "glamAccessPoint" ).add( filterAccObj );
            }
            if( accessObjFilter != null ) {
                main.createCriteria( "glamAccessObjectKey" ).add( accessObjFilter );
            }
            if( keyholderFilter != null ) {
                main.createCriteria( "glamObjHolder" ).add( keyholderFilter );
            }
            // The notification join is always added, and as a left join, so logs with no
            // notification still count unless eventIdFilter restricts the joined notification.
            Criteria critNotification = main.createCriteria( "logNotificationId",
                                                             Criteria.LEFT_JOIN );
            if( eventIdFilter != null ) {
                critNotification.add( eventIdFilter );
            }
            if( assetFilter != null )
            {
                // The asset log association is joined first and the asset is then reached through
                // its path, so the name filter applies to the assets linked to each log.
                main.createCriteria( "assetLog" );
                main.createCriteria( "assetLog.glamAsset" ).add( assetFilter );
            }
            // The rowCount projection replaces the selected columns, so uniqueResult returns a
            // single Number; when that is null, count stays at 0.
            num = (Number)main.setProjection(Projections.rowCount()).uniqueResult();
            if( num != null ) {
                count = num.intValue();
            }
        }
        catch( HibernateException ex ) {
            logger.error( "DAO getCount error: " + ex );
        }
        finally{
            if( s != null ) {
                // clear detaches everything the session loaded before it is closed.
                s.clear();
                s.close();
            }
        }
        return count;
    }

    /**
     * Loads one page of logs with the same filters and joins as getCount. orderon must not be null
     * because it is lowercased first; orderby is handed to SortingUtils as the direction. On a
     * HibernateException the error is logged and an active transaction is rolled back. The method
     * then returns what it has: an empty list if the page query failed, or the loaded list if the
     * failure came later.
     */
    public List<GlamAccessPointLog> getList( int limit, int offset, String orderon, String orderby,
            Criterion criteria, Criterion accessPointFilter, Criterion accessObjFilter, Criterion eventIdFilter,
            Criterion keyholderFilter, Criterion assetFilter, boolean tagLock, boolean tagKeyholder, boolean tagKey )
    {
        orderon = orderon.toLowerCase();

        if( logger.isDebugEnabled() ) {
            logger.debug( "Getting list..." );
        }

        Session s = null;
        List<GlamAccessPointLog> apLogs = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            // One transaction covers the page query and the per-row history queries, and it is
            // committed only after both.
            s.beginTransaction();

            Order order = null;
            boolean orderAdded = false;
            Criteria main = s.createCriteria( GlamAccessPointLog.class );
            if( criteria != null ) {
                main.add( criteria );
            }
            if( accessPointFilter != null ) {
                // An order on lockdescription is attached to the glamAccessPoint sub-criteria only
                // when that join exists. Without the join, the order is chosen through
                // STATIC_LOG_ORDER_ON on the root instead.
                if( orderon.toLowerCase().equals( "lockdescription" ) ) {
                    order = SortingUtils.getOrderDirection( orderby, "accessPointDescription" );
                }
                if( order != null ) {
                    main.createCriteria( "glamAccessPoint" ).add( accessPointFilter ).addOrder( order );
                }
                else {
                    main.createCriteria( "glamAccessPoint" ).add( accessPointFilter );
                }
            }
            if( accessObjFilter != null ) {
                if( orderon.toLowerCase().equals( "keyboxno" ) ) {
                    order = SortingUtils.getOrderDirection( orderby, "keyBoxNo" );
                }
                // The extra orderon check stops an order already chosen for lockdescription from
                // being attached to the key join; only a keyboxno order goes on
                // glamAccessObjectKey.
                if( order != null && orderon.equals( "keyboxno" ) ) {
                    main.createCriteria( "glamAccessObjectKey" ).add( accessObjFilter ).addOrder( order );
                }
                else {
                    main.createCriteria( "glamAccessObjectKey" ).add( accessObjFilter );
                }
            }
            if( keyholderFilter != null ) {
                main.createCriteria( "glamObjHolder" ).add( keyholderFilter );
            }
            Criteria critNotification = main.createCriteria( "logNotificationId",
                                                                Criteria.LEFT_JOIN );
            if( eventIdFilter != null ) {
                critNotification.add( eventIdFilter );
            }
            if( assetFilter != null )
            {
                main.createCriteria( "assetLog" );
                main.createCriteria( "assetLog.glamAsset" ).add( assetFilter );
            }
            // When no join took the order, orderon is looked up in STATIC_LOG_ORDER_ON and applied
            // on the root. For example, "KeyHolderId" becomes "keyholderid" and sorts by
            // keyholderId, while "foo" or an empty value sorts by keyLogTime. In every path
            // exactly one order is added.
            if( order == null )
            {
                if( !orderon.isEmpty() ) {
                    if( STATIC_LOG_ORDER_ON.containsKey( orderon ) ) {
                        order = SortingUtils.getOrderDirection( orderby, STATIC_LOG_ORDER_ON.get( orderon ) );
                    }
                    else {
                        order = SortingUtils.getOrderDirection( orderby, "keyLogTime" );
                    }
                }
                else { // Default sort is by date
                    order = SortingUtils.getOrderDirection( orderby, "keyLogTime" );
                }
                main.addOrder( order );
            }
            // setFirstResult takes a row offset, not a page number: limit 25 with offset 50
            // returns rows 51 to 75.
            apLogs = main.setMaxResults( limit ).setFirstResult( offset ).list();

            // Tag data needs to be manually queried
            if( tagLock || tagKeyholder || tagKey || this.useLockHistory ) {
                if( logger.isDebugEnabled() ) {
                    logger.debug( "Retrieving tag data for lock/keyholder..." );
                }
                for( GlamAccessPointLog apLog : apLogs ) {
                    if( tagLock && apLog.getGlamAccessPoint() != null ) {
                        // This will implicitly populate the tag data
                        apLog.getGlamAccessPoint().getGlamTagCollection().size();
                    }
                    if( tagKeyholder && apLog.getGlamObjHolder() != null ) {
                        // This will implicitly populate the tag data
                        apLog.getGlamObjHolder().getGlamTagCollection().size();
                    }
                    if( tagKey && apLog.getGlamAccessObjectKey() != null ) {
                        // This will implicitly populate the tag data
                        apLog.getGlamAccessObjectKey().getGlamTagCollection().size();
                    }
                    if( this.useLockHistory && apLog.getGlamAccessPoint() != null ) {
                        if( logger.isDebugEnabled() ) {
                            logger.debug( "Find lock historic name" );
                        }
                        // Generate Date object as the values are stored in the DB as seconds since epoch
                        Date evtDate = new Date( apLog.getKeyLogTime() * 1000L );
                        // Picks the newest history row (highest hisId) whose lastChangedOn is at
                        // or before the event time, which is the lock's description as it stood
                        // then. For example, keyLogTime 1000 is compared as a Date of 1000000 ms.
                        // When no row qualifies, altApDescription is left unset.
                        List<GlamHisAccessPoint> history =s.createCriteria( GlamHisAccessPoint.class )
                                .add( Expression.eq( "accessPointId", apLog.getAccessPointId() ) )
                                .add( Expression.le( "lastChangedOn", evtDate ) )
                                .addOrder( Order.desc( "hisId" ) )
                                .setMaxResults( 1 ).list();
                        if( history != null && !history.isEmpty() ) {
                            apLog.setAltApDescription( history.get( 0 ).getAccessPointDescription() );
                        }
                    }
                }
            }

            if( logger.isDebugEnabled() ) {
                logger.debug( "Number of items: " + apLogs.size() );
            }
            s.getTransaction().commit();
        }
        catch( HibernateException ex ) {
            logger.error( "Get list caused error: " + ex );
            if( s.getTransaction() != null && s.getTransaction().isActive() ) {
                try {
                    s.getTransaction().rollback();
                }
                catch( HibernateException x ) {
                    logger.error( "Failed to rollback transaction: " + x );
                }
            }
        }
        finally{
            if( s !=null ) {
                s.close();
            }
        }
        return apLogs;
    }

    /**
     * Returns every notification type in ascending notificationId order, or an empty list if the
     * query throws.
     */
    public List<GlamNotification> getNotifications()
    {
        if( logger.isDebugEnabled() ) {
            logger.debug( "Getting list..." );
        }
        Session s = null;
        List<GlamNotification> notifications = new ArrayList<>();
        try{
            s = sessionFactory.openSession();
            Order order = Order.asc( "notificationId" );
            Criteria main = s.createCriteria( GlamNotification.class ).addOrder( order );
            notifications = main.list();
            if( logger.isDebugEnabled() ) {
                logger.debug( "Number of items: " + notifications.size() );
            }
        }
        catch( HibernateException ex ) {
            logger.error( "Get list caused error: " + ex );
            if( s.getTransaction() != null ) {
                s.getTransaction().rollback();
            }
        }
        finally{
            if( s !=null ) {
                s.close();
            }
        }
        return notifications;
    }


    /**
     * Notification ids for IoT events; handleIoTEventMessage gives these four a description when
     * it builds a missing notification.
     */
    public static final int EVT_IOT_ACTIVITY = 210;
    public static final int EVT_IOT_DEVICE_MSG_RECIEVED = 211;
    public static final int EVT_IOT_DEVICE_OFFLINE = 212;
    public static final int EVT_IOT_BATTERY_LOW = 213;
    /**
     * Asset notification ids. handleAssetEventMessage describes any id other than 201 and 202 as
     * "Asset scanned".
     */
    public static final int EVT_ASSET_SCANNED = 200;
    public static final int EVT_ASSET_DISCOVERED = 201;
    public static final int EVT_ASSET_REGISTERED = 202;
    /**
     * Notification id that logSuspendedKeyActivity finds or creates.
     */
    public static final int EVT_SUSPEND_KEY_ACTIVE = 68;

    /**
     * Handles event messaging for an IoT event.
     * - checks if GLAM notfication object representing event exists, if not, creates a new (unsaved) object.
     */
    protected GlamNotification handleIoTEventMessage( Session s, int eventId ) throws HibernateException
    {
        // uniqueResult expects at most one notification per id; more than one matching row throws
        // a HibernateException to the caller. Unlike handleAssetEventMessage, which saves what it
        // builds, this method leaves any id other than the four IoT constants without a
        // description.
        GlamNotification notification =(GlamNotification)s.createCriteria( GlamNotification.class )
           .add( Expression.eq("notificationId", eventId)).uniqueResult();
        if( notification == null ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Notification did not exist...creating it." );
            }
            notification = new GlamNotification( eventId );
            // IoT events - IS THIS ACTUALLY NEEDED? ARE THESE AS EXPECTED?
            switch( eventId ) {
                case EVT_IOT_ACTIVITY:
                    notification.setNotificationDesc( "IoT activity alarm activity." );
                    break;
                case EVT_IOT_DEVICE_MSG_RECIEVED:
                    notification.setNotificationDesc( "IoT device login." );
                    break;
                case EVT_IOT_DEVICE_OFFLINE:
                    notification.setNotificationDesc( "Device offline." );
                    break;
                case EVT_IOT_BATTERY_LOW:
                    notification.setNotificationDesc( "Battery low." );
                    break;
                default:
                    break;
            }
        }
        return notification;
    }

    /**
     * Finds the notification for eventId, or builds one and saves it in the caller's session, so
     * it joins the caller's transaction. Every id other than discovered and registered,
     * EVT_ASSET_SCANNED included, gets "Asset scanned".
     */
    protected GlamNotification handleAssetEventMessage( Session s, int eventId ) throws HibernateException {
        GlamNotification notification =(GlamNotification)s.createCriteria( GlamNotification.class )
           .add( Expression.eq("notificationId", eventId)).uniqueResult();
        if( notification == null ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Notification did not exist...creating it." );
            }
            notification = new GlamNotification( eventId );
            switch( eventId ) {
                case EVT_ASSET_DISCOVERED:
                    notification.setNotificationDesc( "Asset discovered" );
                    break;
                case EVT_ASSET_REGISTERED:
                    notification.setNotificationDesc( "Asset registered successfully" );
                    break;
                default:
                    notification.setNotificationDesc( "Asset scanned" );
                    break;
            }
            // Save the new item contained in the notification object to the database
            s.save( notification );
        }
        return notification;
    }

    /**
     * Wraps the Session overload in its own session and transaction. A null lockId is only logged
     * and opens no session. Hibernate errors are logged and rolled back, not rethrown.
     */
    public void logIoTEventMessage( String lockId, int eventId ) {
        Session s = null;
        if( lockId == null ) {
            logger.warn( "Could not log IoT activity event log as no lock object was supplied" );
        }
        else {
            try {
                s = sessionFactory.openSession();
                s.beginTransaction();
                logIoTEventMessage( s, lockId, eventId );
                s.getTransaction().commit();
            }
            catch( HibernateException ex ) {
                logger.error( "Could not log IoT activity event log: " + ex );
                if( s != null && s.getTransaction() != null && s.getTransaction().isActive() ) {
                    s.getTransaction().rollback();
                }
            }
            finally {
                if( s != null ) {
                    s.close();
                }
            }
        }
    }

    // No-op: no IoT event log entry is written
    public void logIoTEventMessage( Session s, String lockId, int eventId ) throws HibernateException
    {
    }

    /**
     * Runs the Session overload in its own session and transaction. Hibernate errors are logged
     * and rolled back, not rethrown, so the caller is never told that the write failed.
     */
    public void logAssetEventMessage( GlamAsset glamAsset, String keyholderId,
                                      GlamAccessObjectKey glamKey, int eventId, IMessageService messageService )
    {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            this.logAssetEventMessage( s, glamAsset, keyholderId, glamKey, eventId, messageService );
            s.getTransaction().commit();
        }
        catch( HibernateException ex ) {
            logger.error( "Could not create asset approval event log: " + ex );
            if( s != null && s.getTransaction() != null && s.getTransaction().isActive() ) {
                s.getTransaction().rollback();
            }
        }
        finally {
            if( s != null ) {
                s.close();
            }
        }
    }

    /**
     * Writes in the caller's session in this order: the notification (found or created), the log
     * row, an optional publish, then the GlamAssetLog link. glamAsset must not be null, since its
     * coordinates and id are read. The log has no access point and lock RF id 0; key fields are
     * set only when glamKey is given.
     */
    public void logAssetEventMessage( Session s, GlamAsset glamAsset, String keyholderId,
                                      GlamAccessObjectKey glamKey, int eventId,
                                      IMessageService messageService ) throws HibernateException
    {
        GlamNotification notification = this.handleAssetEventMessage( s, eventId );
        GlamAccessPointLog apLog = new GlamAccessPointLog( generateGUID() );
        apLog.setAccessPointId( null ); // Logs not triggered by an access point transaction
        apLog.setLockRfId( 0 );
        // Set the asset's coordinates as the log location
        apLog.setApLogLocation( glamAsset.getCoordinates() );
        apLog.setLogNotificationId( notification );
        apLog.setKeyLogTime( (int) ( Calendar.getInstance().getTimeInMillis() / 1000 ) );
        apLog.setKeyholderId( keyholderId );
        if( glamKey != null ) {
            apLog.setAccessObjectId( glamKey.getAccessObjectId() );
            apLog.setAccessObjectSerialNo( glamKey.getAccessObjSerialNo() );
        }
        s.save( apLog );

        if( messageService != null ) {
            // Publish details to any listerns
            messageService.publish( new IMessageService.GlamEventMessage( apLog ) );
        }

        // Link asset to parent event
        GlamAssetLog assetLog = new GlamAssetLog();
        assetLog.setAssetId( glamAsset.getId() );
        // The link is made after the log is saved and uses that log's identifier, which ties the
        // asset to this event.
        assetLog.setAccessPointLogId( apLog.getAccessPointLogId() );
        s.save( assetLog );
    }

    /**
     * Runs the Session overload in its own session and transaction; errors are logged and rolled
     * back, not rethrown.
     */
    public void logSuspendedKeyActivity( GlamAccessObjectKey glamKey, IMessageService messageService )
    {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            this.logSuspendedKeyActivity( s, glamKey, messageService );
            s.getTransaction().commit();
        }
        catch( HibernateException ex ) {
            logger.error( "Could not log suspended key activity log: " + ex );
            if( s != null && s.getTransaction() != null && s.getTransaction().isActive() ) {
                s.getTransaction().rollback();
            }
        }
        finally {
            if( s != null ) {
                s.close();
            }
        }
    }

    /**
     * Finds or creates the EVT_SUSPEND_KEY_ACTIVE notification inline and saves it in the caller's
     * session when missing. glamKey may be null; the log then has no keyholder, location or key
     * fields but is still saved and published.
     */
    public void logSuspendedKeyActivity( Session s, GlamAccessObjectKey glamKey,
                                         IMessageService messageService )
    {
        GlamNotification notification =(GlamNotification)s.createCriteria(
           GlamNotification.class ).add( Expression.eq("notificationId", EVT_SUSPEND_KEY_ACTIVE)).uniqueResult();
        if( notification == null ) {
            if( logger.isDebugEnabled() ) {
                logger.debug( "Notification did not exist...creating it." );
            }
            notification = new GlamNotification( EVT_SUSPEND_KEY_ACTIVE );
            notification.setNotificationDesc( "Inactive/Suspended key attempting to communicate" );
            s.save( notification );
        }
        GlamAccessPointLog apLog = new GlamAccessPointLog( generateGUID() );
        apLog.setAccessPointId( null ); // Logs not triggered by an access point transaction
        apLog.setLockRfId( 0 );
        apLog.setLogNotificationId( notification );
        apLog.setKeyLogTime( (int) ( Calendar.getInstance().getTimeInMillis() / 1000 ) );
        if (glamKey != null) {
            apLog.setKeyholderId(glamKey.getUserId());
            apLog.setApLogLocation(glamKey.getKeyLocation());
            apLog.setAccessObjectId(glamKey.getAccessObjectId());
            apLog.setAccessObjectSerialNo(glamKey.getAccessObjSerialNo());
        }
        s.save( apLog );
        if( messageService != null ) {
            // Publish details to any listerns
            messageService.publish( new IMessageService.GlamEventMessage( apLog ) );
        }
    }

    /**
     * Always creates and saves a new notification with the given id and text, without first
     * checking whether one exists. Callers do that check themselves, as logFingerprintMismatch
     * does, and the debug text assumes the check has already failed.
     */
    protected GlamNotification addEventMessage( Session s, int notificationId, String message )
        throws HibernateException
    {
        GlamNotification glamNotify = null;
        if( logger.isDebugEnabled() ) {
            logger.debug( "Could not find '" + message + "' notification...creating it!" );
        }
        glamNotify = new GlamNotification( notificationId );
        glamNotify.setNotificationDesc( message );
        s.save( glamNotify );
        return glamNotify;
    }

    /**
     * Notification id for a failed fingerprint match; it is private, so only this class logs it.
     */
    private static final int FINGERPRINT_MISMATCH = 51;
    /**
     * Runs the private overload in its own session and transaction; errors are logged and rolled
     * back, not rethrown.
     */
    public void logFingerprintMismatch( GlamAccessObjectKey glamKey, GlamObjholder glamObjHolder )
    {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            this.logFingerprintMismatch( s, glamKey, glamObjHolder );
            s.getTransaction().commit();
        }
        catch( HibernateException ex ) {
            logger.error( "Could not log fingerprint mismatch log: " + ex );
            if( s != null && s.getTransaction() != null && s.getTransaction().isActive() ) {
                s.getTransaction().rollback();
            }
        }
        finally {
            if( s != null ) {
                s.close();
            }
        }
    }

    /**
     * Writes nothing when glamKey is null. The log takes the key's id and location, and the
     * keyholder only when glamObjHolder is given. It is not published, and its access point, key
     * serial number and lock RF id are left unset.
     */
    private void logFingerprintMismatch( Session s, GlamAccessObjectKey glamKey, GlamObjholder glamObjHolder )
    {
        if( glamKey == null ) {
            return;
        }
        GlamNotification glamNotify =(GlamNotification)s.createCriteria(
          GlamNotification.class ).add(Expression.eq("notificationId", FINGERPRINT_MISMATCH)).uniqueResult();
        if( glamNotify == null ) {
            glamNotify = this.addEventMessage( s, FINGERPRINT_MISMATCH, "No fingerprint match found" );
        }
        GlamAccessPointLog apLog = new GlamAccessPointLog( generateGUID() );
        if( glamObjHolder != null ) {
            apLog.setKeyholderId( glamObjHolder.getUsrId() );
        }
        apLog.setAccessObjectId( glamKey.getAccessObjectId() );
        // Gives the same epoch-second value as the Calendar form used elsewhere, truncated to int.
        apLog.setKeyLogTime((int)(System.currentTimeMillis()/1000));
        apLog.setLogNotificationId( glamNotify );
        apLog.setApLogLocation( glamKey.getKeyLocation() );
        s.save( apLog );
    }

    /**
     * Builds an unsaved log with the notification, the key, keyholder and lock fields, and the
     * current epoch second; the caller saves it.
     */
    private GlamAccessPointLog createEventForUserKeyAndLock(GlamNotification glamNotification, String keyId,
                                                            String userId, String lockId, int keySerialNo, long lockRf) {
        GlamAccessPointLog glamLog = new GlamAccessPointLog( generateGUID() );
        glamLog.setLogNotificationId(glamNotification);
        glamLog.setAccessObjectId(keyId);
        glamLog.setKeyholderId(userId);
        glamLog.setAccessObjectSerialNo(keySerialNo);
        glamLog.setAccessPointId(lockId);
        glamLog.setLockRfId(lockRf);
        glamLog.setKeyLogTime((int)(Calendar.getInstance().getTimeInMillis()/1000));
        return glamLog;
    }

    /**
     * Like createEventForUserKeyAndLock but without lock fields; glamKey must not be null. Used by
     * logDynamicScheduleRequested and certificateRenewalRequired.
     */
    private GlamAccessPointLog createEventForUserKey(GlamNotification glamNotification, GlamAccessObjectKey glamKey) {
        GlamAccessPointLog glamLog = new GlamAccessPointLog( generateGUID() );
        glamLog.setLogNotificationId(glamNotification);
        glamLog.setAccessObjectId(glamKey.getAccessObjectId());
        glamLog.setKeyholderId(glamKey.getUserId());
        glamLog.setAccessObjectSerialNo(glamKey.getAccessObjSerialNo());
        glamLog.setKeyLogTime((int)(Calendar.getInstance().getTimeInMillis()/1000));
        return glamLog;
    }

    /**
     * Uses the caller's session but begins its own transaction on it. If the notification row is
     * missing, a warning is logged, nothing is created, and the finally block commits the
     * still-open, empty transaction. A HibernateException is rolled back and then rethrown to the
     * caller.
     */
    public void logDynamicScheduleRequested(Session s, GlamAccessObjectKey glamKey, IMessageService messageService)
    {
        try {
            s.beginTransaction();
            NotificationDao daoNotify = new NotificationDao();
            GlamNotification glamNotification = daoNotify.findDynamicScheduleRequested(s);
            if (glamNotification == null) {
                logger.warn("Could not find notification for dynamic schedule requested");
                return;
            }
            GlamAccessPointLog glamLog = this.createEventForUserKey(glamNotification, glamKey);
            s.save(glamLog);
            if (messageService != null) {
                // Publish details to any listeners
                messageService.publish(new IMessageService.GlamEventMessage(glamLog));
            }
        } catch (HibernateException ex) {
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().commit();
            }
        }
    }

    /**
     * Same transaction handling as logDynamicScheduleRequested, but the log also carries the lock
     * id and lock RF id, through saveEventForUserKeyAndLock.
     */
    public void logDynamicScheduleFound(Session s, GlamAccessObjectKey glamKey, String lockId, long apRfId,
                                        IMessageService messageService) {
        try {
            s.beginTransaction();
            NotificationDao daoNotify = new NotificationDao();
            GlamNotification glamNotification = daoNotify.findDynamicScheduleFound(s);
            if (glamNotification == null) {
                logger.warn("Could not find notification for dynamic schedule found");
                return;
            }
            saveEventForUserKeyAndLock(s, glamKey, lockId, apRfId, messageService, glamNotification);
        } catch (HibernateException ex) {
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().commit();
            }
        }
    }

    /**
     * Same transaction handling as logDynamicScheduleFound, with the notification for an inactive
     * keyholder asking for a dynamic schedule.
     */
    public void inactiveKeyholderRequestDynamic(Session s, GlamAccessObjectKey glamKey, String lockId, long apRfId,
                                                IMessageService messageService) {
        try {
            s.beginTransaction();
            NotificationDao daoNotify = new NotificationDao();
            GlamNotification glamNotification = daoNotify.inactiveKeyholderRequestDynamic(s);
            if (glamNotification == null) {
                logger.warn("Could not find notification for inactive keyholder requesting dynamic schedule");
                return;
            }
            saveEventForUserKeyAndLock(s, glamKey, lockId, apRfId, messageService, glamNotification);
        } catch (HibernateException ex) {
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().commit();
            }
        }
    }

    /**
     * Unlike the three methods above, this begins and commits nothing. The log is saved in
     * whatever transaction the caller runs on s, and exceptions pass straight to the caller. A
     * missing notification only logs a warning.
     */
    public void noDynamicScheduleFound(Session s, Transaction tx, GlamAccessObjectKey glamKey, String lockId, long apRfId,
                                       IMessageService messageService) {
        try {
            NotificationDao daoNotify = new NotificationDao();
            GlamNotification glamNotification = daoNotify.noDynamicScheduleFound(s);
            if (glamNotification == null) {
                logger.warn("Could not find notification for no dynamic schedule found");
                return;
            }
            saveEventForUserKeyAndLock(s, glamKey, lockId, apRfId, messageService, glamNotification);
        } catch (HibernateException ex) {
            throw ex;
        }
    }

    /**
     * Same caller-managed pattern as noDynamicScheduleFound, for a lock that is in lockdown.
     */
    public void cannotUseDynamicLockdown(Session s, Transaction tx, GlamAccessObjectKey glamKey, String lockId, long apRfId,
                                       IMessageService messageService) {
        try {
            NotificationDao daoNotify = new NotificationDao();
            GlamNotification glamNotification = daoNotify.cannotUseDynamicLockdown(s);
            if (glamNotification == null) {
                logger.warn("Could not find notification for dynamic schedule when lock in lockdown");
                return;
            }
            saveEventForUserKeyAndLock(s, glamKey, lockId, apRfId, messageService, glamNotification);
        } catch (HibernateException ex) {
            throw ex;
        }
    }

    /**
     * Same caller-managed pattern as noDynamicScheduleFound, for a shared lock.
     */
    public void cannotUseDynamicSharedLock(Session s, Transaction tx, GlamAccessObjectKey glamKey, String lockId, long apRfId,
                                       IMessageService messageService) {
        try {
            NotificationDao daoNotify = new NotificationDao();
            GlamNotification glamNotification = daoNotify.cannotUseDynamicSharedLock(s);
            if (glamNotification == null) {
                logger.warn("Could not find notification for dynamic schedule and shared lock");
                return;
            }
            saveEventForUserKeyAndLock(s, glamKey, lockId, apRfId, messageService, glamNotification);
        } catch (HibernateException ex) {
            throw ex;
        }
    }

    /**
     * glamKey must not be null: the key id, owner and serial number come from it, while the lock
     * id and RF id come from the caller. The log is saved before it is published.
     */
    private void saveEventForUserKeyAndLock(Session s, GlamAccessObjectKey glamKey, String lockId, long apRfId, IMessageService messageService, GlamNotification glamNotification) throws HibernateException {
        GlamAccessPointLog glamLog = createEventForUserKeyAndLock(glamNotification, glamKey.getAccessObjectId(), glamKey.getUserId(), lockId, glamKey.getAccessObjSerialNo(), apRfId);
        s.save(glamLog);
        if (messageService != null) {
            // Publish details to any listerns
            messageService.publish(new IMessageService.GlamEventMessage(glamLog));
        }
    }


    /**
     * Notification id that certificateRenewalRequired logs against a key.
     */
    public static final int EVT_CERTIFICATE_RENEWAL_REQUIRED = 226;

    /**
     * Logs against the key that a new certificate and key pair is waiting to be scheduled for
     * it. Saved in the caller's session and transaction, and not published (no message service
     * is passed). Does nothing when no key has this id.
     */
    public void certificateRenewalRequired( Session s, String keyId ) throws HibernateException
    {
        // Looks the key up by id in the caller's session; uniqueResult expects at most one key per
        // id.
        GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria( GlamAccessObjectKey.class )
            .add( Expression.eq( "accessObjectId", keyId ) ).uniqueResult();
        if( glamKey == null ) {
            logger.warn( "Could not log certificate renewal required, unknown key " + keyId );
            return;
        }
        NotificationDao daoNotify = new NotificationDao();
        // The notification comes from NotificationDao with this id and description and is then
        // used for a keyholder-and-key log with no lock fields.
        GlamNotification glamNotification = daoNotify.findOrCreate( s, EVT_CERTIFICATE_RENEWAL_REQUIRED,
            "Key certificate renewal required" );
        GlamAccessPointLog glamLog = this.createEventForUserKey( glamNotification, glamKey );
        s.save( glamLog );
    }

}
