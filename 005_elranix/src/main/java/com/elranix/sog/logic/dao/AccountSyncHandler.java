/*
 * Copies users and their granted roles into the database on a background thread. handleUser only
 * places a WorkItem on a bounded queue, so the calling thread never waits on database work. A
 * single AccountSyncRunner thread takes the items one at a time, turns each GrantedAuthority into
 * a UserAppRole and passes the user to DaoRoleManager.update. setSessionFactory must be called
 * before init, because the runner keeps the factory it was given when it was built; init starts
 * the runner and destroy stops it.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.dao.DaoRoleManager;
import com.elranix.glam.dao.SystemUserDao;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.spring.ldap.IUserHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.security.core.GrantedAuthority;

/**
 * This class is responsible for propagating user information from ldap into db for tracking.
 */
public final class AccountSyncHandler implements IUserHandler<SogSystemUser> {

  /**
   * A piece of work: a user and the roles to sync
   */
  private final class WorkItem {

    /**
     * Constructor
     * @param user
     * @param roles
     */
    public WorkItem(SogSystemUser user, Collection<? extends GrantedAuthority> roles) {
      // Stores the collection reference as given; a null roles value is allowed and means the
      // user's roles are left as they are.
      this.user = user;
      this.roles = roles;
    }

    public SogSystemUser getUser() {
      return user;
    }

    public void setUser(SogSystemUser user) {
      this.user = user;
    }

    public Collection<? extends GrantedAuthority> getRoles() {
      return roles;
    }

    public void setRoles(Collection<? extends GrantedAuthority> roles) {
      this.roles = roles;
    }

    private SogSystemUser user;
    private Collection<? extends GrantedAuthority> roles;
  }

  private SessionFactory sessionFactory;

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }

  public void setSessionFactory(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  //=====================================================================================================================
  private static final Logger logger = LogManager.getLogger(AccountSyncHandler.class);

  //=====================================================================================================================
  private final BlockingQueue<WorkItem> workQueue;

  //=====================================================================================================================
  // Constructor
  public AccountSyncHandler(int queueSize) {
    // The queue size is the most users that can wait for sync at once; ArrayBlockingQueue rejects
    // a size below 1 with IllegalArgumentException.
    this.workQueue = new ArrayBlockingQueue<>(queueSize);
  }

  //=====================================================================================================================
  // class members
  private AccountSyncRunner mRunner;

  //=====================================================================================================================
  // Runner to handle work
  private final class AccountSyncRunner extends Thread {

    //=======================================================================================================================
    private final SessionFactory sessionFactory;

    //=======================================================================================================================
    private final int msTimeout = 5000;
    private final int userLastUseTimeout = 5*60000;
    private final int liveLastUseTimeout = 4*3600;

    //=======================================================================================================================
    private boolean _running = true;

    //=======================================================================================================================
    public AccountSyncRunner(SessionFactory factory) {
      sessionFactory = factory;
    }

    //=======================================================================================================================
    public void exit() {
      _running = false;
    }

    //=======================================================================================================================
    @Override
    public void run() {
      int interruptedCount = 0;
      while(_running) {
        try {
          if (logger.isDebugEnabled()) {
            logger.debug("AccountSync runner doing its thing...");
          }

          // take blocks until a user is queued, and resetting the counter afterwards means only
          // interrupts that come back to back are counted.
          WorkItem wi = workQueue.take();
          interruptedCount = 0;
          long start = System.currentTimeMillis();
          if (logger.isDebugEnabled()) {
            logger.debug("Start sync on user " + wi.getUser().getUserName());
          }
          List<UserAppRole> userAppRoles = new ArrayList<>();
          // New DAOs are built for each item and wired to the runner's factory, so nothing is kept
          // between users.
          DaoRoleManager roleManager = new DaoRoleManager();
          roleManager.setSessionFactory(sessionFactory);
          SystemUserDao daoSystemUser = new SystemUserDao();
          daoSystemUser.setSessionFactory(sessionFactory);
          roleManager.setDaoSystemUser(daoSystemUser);
          // With null roles the user's existing role list is not replaced; an empty collection
          // replaces it with an empty list.
          if (wi.getRoles() != null) {
            for(GrantedAuthority ga : wi.getRoles()) {
              UserAppRole role = new UserAppRole();
              role.setRole(ga.getAuthority());
              userAppRoles.add(role);
            }
            wi.user.setUserAppRole(userAppRoles);
          }
          ServiceErrorList errors = new ServiceErrorList();
          roleManager.update(wi.getUser(), errors, true, null);
          long end = System.currentTimeMillis();
          if (logger.isDebugEnabled()) {
            logger.debug("Processing took " + (end - start) + " ms.");
          }
        } catch(InterruptedException ex) {
          logger.error("AccountSyncRunner got interrupted.");
          // The pre-increment stops the loop on the fourth interrupt in a row: counts 1, 2 and 3
          // keep running, and 4 > 3 ends it.
          if (++interruptedCount > 3) {
            logger.error("Got interrupted a couple of times, exit account sync handler");
            _running = false;
          }
        } catch(Exception ex) {
          logger.error("AccountSyncRunner caught general exception. [" + ex.getMessage() + "]");
          ex.printStackTrace();
          try {
            // The short pause keeps a repeating failure from spinning the loop at full speed
            // before the next take.
            Thread.sleep(250);
          } catch(InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  //===========================================================================================
  /**
   * Creates and starts the account sync runner.
   */
  public void init() {
    logger.info("AccountSyncRunner initializing.");
    // The runner captures the factory current at this moment, so a later setSessionFactory does
    // not reach it.
    mRunner = new AccountSyncRunner(getSessionFactory());
    mRunner.start();
  }

  //===========================================================================================
  public void destroy() {
    // Calling destroy before init does nothing. exit clears the flag first, so when interrupt
    // wakes take the loop sees the flag and stops at once instead of counting up to four
    // interrupts.
    if (mRunner != null) {
      mRunner.exit();
      mRunner.interrupt();
    }
  }

  //=====================================================================================================================
  @Override
  public void handleUser(SogSystemUser user, Collection<? extends GrantedAuthority> roles) {
    if (logger.isDebugEnabled()) {
      logger.debug("Handle user " + user.getUserName() + " : " + user.getUserId());
    }
    try {
      // offer does not wait: when the queue is full it returns false and this user is dropped from
      // sync, with only the log line below as a trace.
      boolean inserted = workQueue.offer(new WorkItem(user, roles));
      if (!inserted) {
        logger.error("Unable to insert [" + user.getUserName() + "] into sync queue");
      }
    }
    catch(Exception ex) {
      logger.error("Got interrupted when adding user to sync queue");
    }
  }
}
