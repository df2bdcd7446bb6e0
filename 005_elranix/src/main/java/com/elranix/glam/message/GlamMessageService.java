package com.elranix.glam.message;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dao.iot.AlarmLogDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamFailedMessage;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSite;
import com.elranix.glam.dbo.iot.AlarmLog;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamAlarmMessage;
import com.elranix.glam.dbo.iot.GlamAlarmMessagePK;
import com.elranix.glam.dbo.iot.GlamAlarmSeverity;
import com.elranix.glam.dbo.iot.Node;
import com.rabbitmq.client.ConnectionFactory;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Service;

/**
 * Publishes messages over AMQP through a bounded queue drained by one dispatch thread; anything
 * that cannot be queued or sent is stored as a GlamFailedMessage and later replayed by a sync
 * thread.
 */
@Service
public class GlamMessageService implements IMessageService {
	private static final Logger logger = Logger.getLogger(GlamMessageService.class);	

	SessionFactory sessionFactory;    
    AmqpTemplate glamTemplate;
    private final BlockingQueue<GlamMessage> workQueue;
    private MessageDispatchRunner mRunner;
    private MessageSyncRunner mSyncRunner;

    /**
     * Topic exchange of the glam messages, the same the server's template publishes to.
     */
    private static final String EXCHANGE = "glam";

    private final class WorkItem {}
         
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
    
     public AmqpTemplate getGlamTemplate(){
        return glamTemplate;
    }
    
    public void setGlamTemplate(AmqpTemplate glamTemplate){
        this.glamTemplate = glamTemplate;
    }
    
    /**
     * The queue capacity is fixed here; once it holds size messages, publish stops queueing and
     * writes straight to the failed table instead.
     */
    public GlamMessageService(int size) {
        workQueue = new ArrayBlockingQueue<GlamMessage>(size);
    }

    /**
     * For programs without an application context (the daemons): the session factory is given
     * here and the template is built by init(String).
     */
    public GlamMessageService(int size, SessionFactory sessionFactory) {
        this(size);
        this.sessionFactory = sessionFactory;
    }

    /**
     * Connects to the broker at the AMQP URL, for example amqp://guest:guest@127.0.0.1:5672,
     * declares the topic exchange the server publishes to and starts the runners.
     */
    @Override
    public void init(String configPath) throws MessageServiceSetupException {
        if (configPath == null || configPath.trim().isEmpty()) {
            throw new MessageServiceSetupException("No message broker URL given");
        }
        try {
            ConnectionFactory rabbitFactory = new ConnectionFactory();
            rabbitFactory.setUri(configPath.trim());
            CachingConnectionFactory connectionFactory = new CachingConnectionFactory(rabbitFactory);
            new RabbitAdmin(connectionFactory).declareExchange(new TopicExchange(EXCHANGE));
            RabbitTemplate template = new RabbitTemplate(connectionFactory);
            template.setExchange(EXCHANGE);
            this.glamTemplate = template;
        } catch (URISyntaxException | GeneralSecurityException | AmqpException ex) {
            throw new MessageServiceSetupException("Could not connect to the message broker: " + ex.getMessage(), ex);
        }
        init();
    }

    /**
     * Must run after the session factory and template setters, because both runners capture those
     * references at construction.
     */
    public void init() {
        logger.info("Glam message service worker running...");
        mRunner = new MessageDispatchRunner(sessionFactory, glamTemplate);
        mRunner.start();
        mSyncRunner = new MessageSyncRunner(sessionFactory, glamTemplate);
        mSyncRunner.start();
    }
    
    /**
     * The quit message wakes the dispatch thread if it is blocked in take(); setting the flag
     * alone would leave it waiting forever. add() throws if the queue is full at this moment.
     */
    public void destroy() {
        if (mRunner != null) {
            // push some quit message on the work queue to make sure the runner thread quits
            this.workQueue.add(new GlamQuitMessage(Boolean.TRUE));
            mRunner.exit();
        }
        
        // The sync thread spends most time sleeping, so it is interrupted to leave the sleep early
        // after its flag is cleared.
        if (mSyncRunner != null) {
            mSyncRunner.exit();
            mSyncRunner.interrupt();
        }
    }    
               
    /**
     * Never blocks: offer() fails at once on a full queue, and the result then reflects only
     * whether the fallback save committed.
     */
    @Override
	public boolean publish(GlamMessage msg) {
		if (logger.isDebugEnabled()) {
			logger.debug("Request to publish to " + msg.getRoutingKey());
		}
		
		if (!workQueue.offer(msg)) {
			logger.error("Producing messages faster than consumer can handle!");
			return saveToFailedDelivery(msg);
		}
		return true;
	}

    /**
     * Writes the message into the failed table in its own transaction so the sync runner can
     * resend it later. For access point events the related entities are looked up first so the
     * stored body carries them. Returns false if any Hibernate step fails, in which case the
     * message is lost.
     */
    private boolean saveToFailedDelivery(GlamMessage glamMessage) {
            Session s = null;
            try {
                    s = sessionFactory.openSession();
                    s.beginTransaction();		
                    // complete event log here ...
				if ((glamMessage instanceof GlamEventMessage)) {
					GlamEventMessage glamEventMessage = ((GlamEventMessage) glamMessage);
					GlamAccessPointLog log = glamEventMessage.getMessage();
					if (!StringUtils.isEmpty(log.getAccessPointId()) && log.getGlamAccessPoint() == null) {
	                    GlamAccessPoint glamLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
	                            .add(Expression.eq("accessPointId", log.getAccessPointId())).uniqueResult();
	                    log.setGlamAccessPoint(glamLock);
	                }
	                if (!StringUtils.isEmpty(log.getAccessObjectId()) && log.getGlamAccessObjectKey() == null) {
	                    GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
	                            .add(Expression.eq("accessObjectId", log.getAccessObjectId())).uniqueResult();
	                    log.setGlamAccessObjectKey(glamKey);
	                }	                
	                if (!StringUtils.isEmpty(log.getKeyholderId()) && log.getGlamObjHolder() == null) {
	                    GlamObjholder glamKeyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
	                            .createAlias("glamTagCollection", "tags", CriteriaSpecification.LEFT_JOIN)
	                            .add(Expression.eq("usrId", log.getKeyholderId())).uniqueResult();
	                    log.setGlamObjHolder(glamKeyholder);
	                }
				}
                    // toBody() is taken after the lookups so the stored body includes the entities
                    // just filled in.
                    GlamFailedMessage failedMessage = new GlamFailedMessage();
                    failedMessage.setRoutingKey(glamMessage.getRoutingKey());
                    failedMessage.setMessage(glamMessage.toBody());
                            
                    s.save(failedMessage);
                    s.getTransaction().commit();
            } catch (HibernateException ex) {
                    logger.error("Oh dear...could not retrieve additional information for the event. " + ex.getMessage());
                  if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                          s.getTransaction().rollback();
                          s.clear();//Required to clear all the Entity Objects which are inside the active context
                  }
                  return false;
            } finally {
                    if (s != null) {
                            s.close();
                    }
            }
            return true;
    }
    
    /**
     * Background thread that every 15 seconds replays stored failed messages to AMQP and deletes
     * them once sent.
     */
    private final class MessageSyncRunner extends Thread {             
        private final SessionFactory sessionFactory;
        private final AmqpTemplate glamTemplate;
        /**
         * Not volatile, so the loop may see a cleared flag late; the interrupt from destroy makes
         * the sleep end sooner.
         */
        private boolean _running =  true;   
        private final AtomicBoolean checkForFailures = new AtomicBoolean(true);
        private final Object notifyMe = new Object();
        
        public MessageSyncRunner(SessionFactory sessionFactory, AmqpTemplate glamTemplate) {
            this.sessionFactory = sessionFactory;
            this.glamTemplate = glamTemplate;
        }
        
        public void exit() {
            _running = false;
            reset();            
        }

        /**
         * Sets the check flag and wakes waiters on the monitor; run() itself only polls on a timer
         * and does not wait on this monitor.
         */
        public void check() {
            synchronized (notifyMe) {
                checkForFailures.set(true);
                notifyMe.notifyAll();
            }
        }

        public void reset() {
            synchronized (notifyMe) {
                checkForFailures.set(false);
                notifyMe.notifyAll();
            }
        }        
            
        /**
         * Returns 0 when the count query yields null, so the caller then skips the resend pass.
         */
        private int countFailedMessages() throws AmqpException {
            if (logger.isDebugEnabled()) {
                logger.debug("Determine number of failed messages.");
            }

            boolean handledAll = false;
            Session s = null;
            try {
                s = sessionFactory.openSession();
                s.beginTransaction();
                Number count = (Number) s.createCriteria(GlamFailedMessage.class)
                                .setProjection(Projections.count(Projections.id().toString())).uniqueResult();
                if (count == null) {
                    logger.error("Failed to count failed messages");
                    return 0;
                }
                s.getTransaction().commit();
                return count.intValue();
            } catch (HibernateException ex) {
                logger.error("Oh dear...could count failed message(s). " + ex.getMessage());
                if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                        s.clear();//Required to clear all the Entity Objects which are inside the active context
                }
                throw ex;
            } finally {
                    if (s != null) {
                        s.close();
                    }
            }

        }        
        
        /**
         * Pages through failed messages oldest first, sends each and deletes it, all inside one
         * transaction committed at the end.
         */
        private void handleFailedMessages() throws AmqpException {
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieving failed messages.");
            }

            boolean handledAll = false;
            Session s = null;
            try {
                    // The offset stays 0 while each page is deleted, which is meant to move the
                    // next query on to rows not yet handled. A page shorter than limit (100) ends
                    // the loop.
                    int offset = 0;
                    int limit = 100;
                    boolean done = false;
                    List<GlamFailedMessage> glamFailedList;
                    int batch = 0;
                    s = sessionFactory.openSession();
                    s.beginTransaction();
                    while (!done) {
                            glamFailedList = s.createCriteria(GlamFailedMessage.class).setFirstResult(offset)
                                            .setMaxResults(limit).addOrder(Order.asc("createdOn")).list();
                            if (glamFailedList == null || glamFailedList.size() < limit) {
                                    done = true; // done with next iteration
                                    handledAll = true;
                            }

                            if (glamFailedList != null) {
                                    for (GlamFailedMessage failedMessage: glamFailedList) {
                                            MessageProperties msgProperties = new MessageProperties();
                                            Message msg = new Message(failedMessage.getMessage(), msgProperties);

                                            // send to amqp
                                            glamTemplate.send(failedMessage.getRoutingKey(), msg);

                                            // A message that has been sent but not yet committed
                                            // as deleted is sent again on the next pass if the
                                            // transaction rolls back, so receivers can see
                                            // duplicates.
                                            s.delete(failedMessage);
                                            // Post-increment means the first flush happens after
                                            // message 0, then after messages 20, 40 and so on,
                                            // which keeps the session cache small during large
                                            // replays.
                                            if (batch++ % 20  == 0) {
                                                s.flush();
                                                s.clear(); //Required to clear all the Entity Objects which are inside the active context
                                            }
                                    }
                            }
                    }
                    s.getTransaction().commit();
            } catch (HibernateException ex) {
                    logger.error("Oh dear...could not retrieve failed message(s). " + ex.getMessage());
                    if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                            s.getTransaction().rollback();
                            s.clear();//Required to clear all the Entity Objects which are inside the active context
                    }
                    throw ex;
            } finally {
                    if (s != null) {
                        s.close();
                    }
            }

        }
        
        @Override
        public void run() {
            // run around and forever until stopped by outside world
            while (_running) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Check for failed messages");
                }
                
                if (_running == false) {
                    // skip here if we are not running anymore
                    break;
                }
                // Any failure is logged and the loop carries on, so one bad pass never stops later
                // retries.
                try {
                    // if we are running handle the failed messages
                    int count = countFailedMessages();
                    if (count > 0 ) {
                        handleFailedMessages();
                    }
                } catch (AmqpException ex) {
                    logger.error("Could not re-send message. " + ex.getMessage());
                } catch (org.hibernate.HibernateException ex) {
                    logger.error("Hibernate exception when handling failed messages. " + ex.getMessage());
                } catch (Exception ex) {
                    logger.error("General exception when handling failed messages. " + ex.getMessage());
                }
                // if we bail hear we could not recover from failed publishing -> wait a bit and try again
                try {
                    // A fixed 15 second pause between passes. An interrupt only shortens the wait;
                    // the loop ends when _running is false.
                    Thread.currentThread().sleep(15000);
                } catch (InterruptedException ex) {
                    logger.warn("Got interrupted while waiting for retry.");
                }                    
            }
        }
    }

    /**
     * Single consumer of workQueue: it fills in related entities for each message, then sends it,
     * and stores it as failed if the send fails.
     */
    private final class MessageDispatchRunner extends Thread {
        private final SessionFactory sessionFactory;
        private AmqpTemplate glamTemplate;
        private boolean _running =  true;        
        
        public MessageDispatchRunner(SessionFactory sessionFactory, AmqpTemplate glamTemplate) {
            this.sessionFactory = sessionFactory;
            this.glamTemplate = glamTemplate;
        }
        
        public void exit() {
            _running = false;
        }
        
        /**
         * Stores a message whose send failed so the sync runner can retry it. A Hibernate failure
         * here is only logged and the message is dropped.
         */
        private void createFailedNotification(GlamMessage glamMessage) {
                    if (logger.isDebugEnabled()) {
                    logger.debug("Logging failed message to |" + glamMessage.routingKey + "|");
            }
            GlamFailedMessage failedMessage = new GlamFailedMessage();
            failedMessage.setRoutingKey(glamMessage.getRoutingKey());
            failedMessage.setMessage(glamMessage.toBody());
            Session s = null;
            try {
                    s = sessionFactory.openSession();
                    s.beginTransaction();		
                    s.save(failedMessage);
                    s.getTransaction().commit();
            } catch (HibernateException ex) {
                    logger.error("Oh dear...could not log failed message notification. " + ex.getMessage());
                  if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                          s.getTransaction().rollback();
                          s.clear();//Required to clear all the Entity Objects which are inside the active context
                  }
                  return;
            } finally {
                    if (s != null) {
                            s.close();
                    }
            }
        } 

        @Override
        public void run() {
            // run around and forever until stopped by outside world
            while (_running) {
                try {
                    // get work
                    GlamMessage glamMessage = workQueue.take();
                    
                    // The quit marker from destroy is never sent; it just ends the loop.
                    if (glamMessage instanceof GlamQuitMessage) {
                        // only happens during shutdown
                        _running = false;
                        break;
                    }
                    long start = System.currentTimeMillis();
                    Session s = null;
                    try {
                        // No transaction is opened here; the session is used only for lookups and
                        // is closed before sending.
                        s = sessionFactory.openSession();
                        
                        // Lookups only fill references that are still null, so data already
                        // attached by the producer is kept.
                        if (glamMessage instanceof GlamEventMessage) {
                            GlamEventMessage glamEventMessage = ((GlamEventMessage) glamMessage);
                            GlamAccessPointLog log = glamEventMessage.getMessage();
                            if (!StringUtils.isEmpty(log.getAccessPointId()) && log.getGlamAccessPoint() == null) {
                                GlamAccessPoint glamLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                                        .add(Expression.eq("accessPointId", log.getAccessPointId())).uniqueResult();
                                log.setGlamAccessPoint(glamLock);
                            }
                            if (!StringUtils.isEmpty(log.getAccessObjectId()) && log.getGlamAccessObjectKey() == null) {
                                GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                                        .add(Expression.eq("accessObjectId", log.getAccessObjectId())).uniqueResult();
                                log.setGlamAccessObjectKey(glamKey);
                            }	                
                            if (!StringUtils.isEmpty(log.getKeyholderId()) && log.getGlamObjHolder() == null) {
                                GlamObjholder glamKeyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                                        .add(Expression.eq("usrId", log.getKeyholderId())).uniqueResult();
                                log.setGlamObjHolder(glamKeyholder);
                            }
                        } else if (glamMessage instanceof GlamIoTAlarmMessage) {
                            GlamIoTAlarmMessage evtMessage = (GlamIoTAlarmMessage) glamMessage;
                            AlarmLog alarmLog = evtMessage.getMessage();

                            // fill in the related entities the alarm log does not carry yet
                            
                            if (alarmLog.getAlarmDevice() == null ) {
                                Device glamDevice  = (Device) s.createCriteria(Device.class)
                                    .add(Expression.eq("deviceId", alarmLog.getAlarmLogDeviceId())).uniqueResult();
                                alarmLog.setAlarmDevice(glamDevice);
                            }

                            if (alarmLog.getAlarmLogAlarmCategory() == IOT_Enums.eAlarmLogAlarmCategory.NODE && alarmLog.getAlarmNode() == null) {
                                Node glamNode = (Node) s.createCriteria(Node.class)
                                        .add(Expression.eq("nodeId", alarmLog.getAlarmLogNodeId())).uniqueResult();
                                alarmLog.setAlarmNode(glamNode);
                            }

                            if (!StringUtils.isEmpty(alarmLog.getAccessPointId()) && alarmLog.getGlamAccessPoint() == null) {
                                GlamAccessPoint glamLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                                        .add(Expression.eq("accessPointId", alarmLog.getAccessPointId())).uniqueResult();
                                alarmLog.setGlamAccessPoint(glamLock);
                            }

                            if (alarmLog.getAssetId() != null && alarmLog.getGlamAsset() == null) {
                                GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class)
                                        .add(Expression.eq("id", alarmLog.getAssetId())).uniqueResult();
                                alarmLog.setGlamAsset(glamAsset);
                            }

                            // Unlike the other lookups, the site is looked up whenever an id is
                            // present, even if one is already set.
                            if (!StringUtils.isEmpty(alarmLog.getAlarmLogSiteId())) {
                            	GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class)
                            			.add(Expression.eq("siteId", alarmLog.getAlarmLogSiteId())).uniqueResult();
                            	alarmLog.setGlamSite(glamSite);
                            }

                            // Turns the stored template into the final text. Only this message's
                            // template object is overwritten, and its session is closed before any
                            // flush, so the template row is left unchanged.
                            if (alarmLog.getAlarmMessageId() != null && alarmLog.getAlarmMessageType() != null) {
                                GlamAlarmMessagePK pk = new GlamAlarmMessagePK(alarmLog.getAlarmMessageType(), alarmLog.getAlarmMessageId());
                                GlamAlarmMessage glamAlarmMessage = (GlamAlarmMessage) s.createCriteria(GlamAlarmMessage.class)
                                        .add(Expression.eq("glamAlarmMessagePK",pk))
                                        .uniqueResult();

                                if (glamAlarmMessage != null) {
                                    alarmLog.setAlarmMessageTemplate(glamAlarmMessage);
                                    String parsedMessage = AlarmLogDao.parseAlarmMessage(alarmLog, glamAlarmMessage.getMessage());
                                    glamAlarmMessage.setMessage(parsedMessage);
                                    alarmLog.setAlarmMessage(parsedMessage);
                                }
                            }

                            if (alarmLog.getAlarmSeverityId() != null ) {
                                GlamAlarmSeverity glamSeverity = (GlamAlarmSeverity) s.createCriteria(GlamAlarmSeverity.class)
                                        .add(Expression.eq("severityId", alarmLog.getAlarmSeverityId())).uniqueResult();
                                alarmLog.setGlamSeverity(glamSeverity);
                            }

                        }
                    } catch (HibernateException ex) {
                            logger.error("Oh dear...could not retrieve additional information for the event. " + ex.getMessage());
                          if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                                  s.getTransaction().rollback();
                                  s.clear();//Required to clear all the Entity Objects which are inside the active context
                          }
                    } finally {
                            if (s != null) {
                                    s.close();
                            }
                    }

                    // send message out over AMQP
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Sending message to " + glamMessage.getRoutingKey());
                        }
                        
                        MessageProperties msgProperties = new MessageProperties();
                        Message msg = new Message(glamMessage.toBody(),msgProperties);
                        
                        // send to amqp
                        glamTemplate.send(glamMessage.getRoutingKey(), msg);
                    } catch (AmqpException ex) {
                        logger.error("Could not send message. " + ex.getMessage());
                        // store the message and trigger sync
                        this.createFailedNotification(glamMessage);
                        mSyncRunner.check();
                    }

                    long end = System.currentTimeMillis();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Processing took " + (end-start) + " ms.");
                    }

                } catch (InterruptedException ex) {
                    logger.error("Glam message service runner got interrupted.");
                    _running = false;
                    break; // break from infinite loop
                }
            }
        }        
    }
    
}
