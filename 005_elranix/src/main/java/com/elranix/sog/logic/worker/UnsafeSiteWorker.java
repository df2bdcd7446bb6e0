/*
 * Buffers site check requests from monitor in a bounded queue, and a background thread moves them
 * into a pending list holding one entry per access point. Every five seconds the thread finds
 * entries whose added time plus the expect-close delay has passed, has the site DAO check the safe
 * status for their keyholder and key, and drops them. init starts the thread and destroy asks it
 * to stop; the session factory and message service are read when the thread starts running.
 */
package com.elranix.sog.logic.worker;

import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.dao.DaoGlamSite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

/**
 * A worker that checks the safe status of monitored sites once
 * their expected close time has passed.
 */
public class UnsafeSiteWorker implements IUnsafeSiteService {
    private static final Logger logger = Logger.getLogger(UnsafeSiteWorker.class);
    private final BlockingQueue<CheckUnsafeSite> workQueue;
    /**
     * Delay in minutes after a request's added time before its site is checked; the default 5
     * becomes 300 seconds through getExpectCloseInSeconds.
     */
    private Integer expectCloseIn = 5;  // Minutes by default 
	
    SessionFactory sessionFactory; 
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	IMessageService messageService;    
	public IMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(IMessageService messageService) {
		this.messageService = messageService;
	}

	public Integer getExpectCloseIn() {
		return expectCloseIn;
	}
	
	public int getExpectCloseInSeconds() {
		return expectCloseIn * 60;
	}

	public void setExpectCloseIn(Integer expectCloseIn) {
		this.expectCloseIn = expectCloseIn;
	}

    private SiteCheckWorker runner;
	
	
	/**
	 * The size is the queue capacity; once it is full, monitor drops further requests.
	 */
	public UnsafeSiteWorker(int size) {
		workQueue = new ArrayBlockingQueue<CheckUnsafeSite>(size); 
	}
	
	public void init() {
		logger.info("Starting unsafe site worker");
        runner = new SiteCheckWorker();
        runner.start();
	}
	
	public void destroy() {
		logger.info("Destoy unsafe site worker");
		// Only clears the run flag, so the thread stops after finishing its current pass and
		// sleep, and this call does not wait for it.
		if (null!=runner)
			runner.exit();
	}
	
	
	@Override
	public void monitor(CheckUnsafeSite item) {
		// offer does not block, so a caller never waits on a full queue; the request is logged and
		// lost instead.
		if (!workQueue.offer(item)) {
			logger.error("Adding sites to watch faster than we can handle");
		}		
	}

	
	
	// Implementation of the worker that takes items off the work queue 
	// and checks the sites once their expected close time has passed.
    private final class SiteCheckWorker extends Thread {
        private boolean _running = true;
    	private final AtomicBoolean checkForFailures = new AtomicBoolean(true);
    	/**
    	 * Pending checks not yet due; since equality uses only the access point id, it holds at
    	 * most one entry per access point.
    	 */
    	private final List<CheckUnsafeSite> knownLockList = 
    		Collections.synchronizedList(new ArrayList<CheckUnsafeSite>());
    	
        public void exit() {
        	_running = false;
        }
        
        @Override
        public void run() {
        	DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);
        	daoGlamSite.setUseSiteAllowTime(false);
        	daoGlamSite.setMessageService(messageService);
        	
            while(_running) {
            	synchronized (knownLockList) {
    	        	// Now pull events off the work queue 
    	            while (!workQueue.isEmpty()) {
    	                try {
    	                	CheckUnsafeSite check = workQueue.take();
    	                	// A repeat request for a pending access point is dropped, so the first
    	                	// request's added time still decides when the check runs.
    	                	if (!knownLockList.contains(check)) {
    	                		logger.info(new StringBuilder("Adding ").append(
    	                				check.getAccessPointId()).toString());
    	                		knownLockList.add(check);
    	                	}
    	                } catch (InterruptedException ex) {
    	                	logger.error(
    	                			new StringBuilder(
    	                				"Could interrupted while taking new unsafe check from queue. ")
    	                					.append(ex.getMessage()).toString());
    	                } catch (Exception ex) {
    	                	logger.error(
    	                			new StringBuilder(
    	                				"General exception when taking new unsafe site work item from queue. ")
    	                					.append(ex.getMessage()).toString());
    	                }
    	            }
            	}
	    		
            	Iterator<CheckUnsafeSite> it = knownLockList.iterator();
				while (it.hasNext()) {
	    			CheckUnsafeSite item = it.next();
	    			int now = (int)(System.currentTimeMillis()/1000);
	    			
	    			// Example: added at 1000 with the 5 minute default, the check runs on the
	    			// first pass where now exceeds 1300.
	    			if (now>item.getUnixAddedOn()+getExpectCloseInSeconds()) {
	    				logger.info(new StringBuilder("Time has passed check unsafe status for lock ")
	    					.append(item.getAccessPointId()).toString());
	    				try {
	    					daoGlamSite.checkSiteSafeStatus(item.getKeyholderId(), item.getKeyId());
	    				} catch (RuntimeException ex) {
	    					logger.error(new StringBuilder("Failed to check unsafe status for lock ")
	    						.append(item.getAccessPointId()).toString(), ex);
	    				}
	    				// Removed whether the check succeeded or threw, so each pending entry is
	    				// checked at most once.
	    				it.remove();
	    			}
				}
				
	            try {
	            	// With this interval a due check can run up to about five seconds late.
	            	Thread.sleep(5000);
	            } catch (InterruptedException e) {
	            	logger.error("Got interrupted while sleeping...exit");
	            	_running = false;
	            }
            }	
        }
    }		
}
