/*
 * A background worker that repeatedly loads all stakeholders from the database, pings each
 * stakeholder's service now and then to track its online and inactive state, and replays the
 * actions queued in that stakeholder's notification log against its service. initialize must
 * supply the SessionFactory before run; every DAO built in run shares it. Ping counters are kept
 * in a map that is local to run. Each pass reads the oldest log entries and deserializes each one
 * into an SrmAction, then executes it over a fresh GlamSession. An entry is deleted on success,
 * has its retry count lowered on a plain failure, and is rolled back when that count reaches zero.
 */
package com.elranix.glam.srm;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.srm.SrmAction;
import com.elranix.sog.srm.SrmActionDeleteStakeholder;
import com.elranix.sog.srmd.Configuration;
import com.elranix.sog.srmd.dao.ActionLogDao;
import com.elranix.sog.srmd.dao.DaoSrmActionLog;
import com.elranix.sog.srmd.dao.DaoSrmStakeholder;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;

/**
 * Meant to be handed to a thread; run loops while m_Running is true and sleeps about one second
 * between passes.
 */
public class SrmClient implements Runnable {

  private static final Logger logger = Logger.getLogger(SrmClient.class);

  public SrmClient() {
  }

  /**
   * Must be called before run, which throws NullPointerException when no factory is set.
   */
  public void initialize(SessionFactory factory) {
    m_SessionFactory = factory;
  }

  public boolean isRunning() {
    return m_Running;
  }

  public void run() {
    if (m_SessionFactory == null) {
      throw new NullPointerException();
    }

    DaoSrmStakeholder daoStakeholder = new DaoSrmStakeholder();
    daoStakeholder.setSessionFactory(m_SessionFactory);
    DaoSrmActionLog daoActionLog = new DaoSrmActionLog();
    daoActionLog.setSessionFactory(m_SessionFactory);
    ActionLogDao daoActionable = new ActionLogDao();
    daoActionable.setSessionFactory(m_SessionFactory);
    // Maps a stakeholder id to the number of passes it has been seen in; because the map is local,
    // the counts restart whenever run is entered again.
    Map<String, Integer> stakeholderTimeout = new HashMap<String, Integer>();

    // Number of passes between pings; it must be nonzero because it is used as a modulus. With a
    // value of 5, the first pass stores 0 and later passes count 1, 2 and so on, so pings happen
    // at counts 5, 10 and onward.
    int shTimeout = Configuration.getStakeholderTimeout();

    m_Halted.set(false);
    while (m_Running) {
      List<GlamSrmStakeholder> glamStakeholders = null;
      try {
        // If the query fails, the list stays null and this pass does nothing but sleep.
        glamStakeholders = daoStakeholder.list();
      } catch (HibernateException ex) {
        logger.error("Unable to retrieve stakeholders.");
      }

      if (glamStakeholders != null) {
        for (GlamSrmStakeholder stakeholder : glamStakeholders) {
          try {
            // The URL is built only to validate it; a stakeholder with a malformed URL is skipped
            // entirely, including its queued log entries.
            new URL(stakeholder.getShServiceUrl());
          } catch (MalformedURLException ex) {
            logger.error("Stakeholder: " + stakeholder.getShName() + " URL '" + stakeholder.getShServiceUrl() + "' is malformed.");
            continue;
          }

          // The first sighting only records 0, so a new stakeholder is never pinged on its first
          // pass.
          if (!stakeholderTimeout.containsKey(stakeholder.getShId())) {
            stakeholderTimeout.put(stakeholder.getShId(), 0);
          } else {
            int to = stakeholderTimeout.get(stakeholder.getShId());
            to++;

            if ((to % shTimeout) == 0) {
              // Ping the server
              boolean offline = true;
              GlamSession pingSession = null;
              try {
                pingSession = new GlamSession();
                if (logger.isDebugEnabled()) {
                  logger.debug("Creating session with username: '" + stakeholder.getShSysToShUsername() + "' password: '"
                          + "****" + "' URL: " + stakeholder.getShServiceUrl());
                }
                pingSession.initialize(stakeholder.getShSysToShUsername(), stakeholder.getShSysToShPwd(), stakeholder.getShServiceUrl());
                // A 60000 ms read timeout; since stakeholders are handled one after another, one
                // slow service can delay the whole pass by up to a minute per call.
                pingSession.setReadTimeout(60000);

                ClientSrmService client = new ClientSrmService(pingSession);
                boolean active = client.srmActive();
                offline = false;
                if (!active) {
                  // A reachable service that reports itself inactive is flagged through the action
                  // log DAO, and an active reply clears that flag.
                  daoActionable.srmStakeholderInactive(stakeholder);
                } else {
                  daoActionable.clearSrmStakeholderInactive(stakeholder);
                }

              } catch (ClientHandlerException ex) {
                logger.error("Client handler exception.\n" + ex);
              } catch (UniformInterfaceException ex) {
                logger.error(ex);
              } catch (IOException ex) {
                logger.error(ex);
              } finally {
                if (pingSession != null) {
                  pingSession.close();
                }
              }

              // Status changes only on a transition: ONLINE and unreachable becomes OFFLINE,
              // OFFLINE and reachable becomes ONLINE, and any other status is left alone. If the
              // update throws, the matching action-log call is skipped.
              if (stakeholder.getShShareSystemStatus() == IShareLockEnums.eStatus.ONLINE && offline) {
                if (logger.isDebugEnabled()) {
                  logger.debug("This SRM stakeholder seems to be offline.");
                }
                stakeholder.setShShareSystemStatus(IShareLockEnums.eStatus.OFFLINE);
                try {
                  daoStakeholder.update(stakeholder);
                  daoActionable.srmStakeholderOffline(stakeholder);
                } catch (HibernateException ex) {
                  logger.error("Could not update SRM stakeholder status.");
                }
              } else if (stakeholder.getShShareSystemStatus() == IShareLockEnums.eStatus.OFFLINE && !offline) {
                if (logger.isDebugEnabled()) {
                  logger.debug("This SRM stakeholder seems to be back online.");
                }
                stakeholder.setShShareSystemStatus(IShareLockEnums.eStatus.ONLINE);
                try {
                  daoStakeholder.update(stakeholder);
                  daoActionable.clearSrmStakeholderOffline(stakeholder);
                } catch (HibernateException ex) {
                  logger.error("Could not update SRM stakeholder status.");
                }
              }
            }
            // Stores the incremented count; it is never reset, so the modulus alone decides when
            // the next ping falls.
            stakeholderTimeout.put(stakeholder.getShId(), to);
          }

          List<GlamSrmShNotificationLog> logs = null;
          try {
            // Fetches at most m_LogLimit entries per stakeholder per pass, starting at offset 0
            // and ordered by creation date, oldest first.
            logs = daoActionLog.list(m_LogLimit, 0, Order.asc("shnlDateCreated"), stakeholder);
          } catch (HibernateException ex) {
            logger.error("Unable to retrieve stakeholder logs. " + ex);
          }
          if (logs != null) {
            for (GlamSrmShNotificationLog log : logs) {
              if (logger.isDebugEnabled()) {
                logger.debug(log.getShnlId());
              }

              try {
                // If deserializing fails with ClassNotFoundException or IOException, the entry is
                // only logged and stays in place, so it is read again next pass.
                Object obj = SrmUtils.read(log.getShnlAction());
                if (obj instanceof SrmAction) {
                  SrmAction action = (SrmAction) obj;
                  GlamSession session = new GlamSession();
                  if (logger.isDebugEnabled()) {
                    logger.debug("Creating session with username: '" + stakeholder.getShSysToShUsername() + "' password: '"
                            + "****" + "' URL: " + stakeholder.getShServiceUrl());
                  }
                  session.initialize(stakeholder.getShSysToShUsername(), stakeholder.getShSysToShPwd(), stakeholder.getShServiceUrl());
                  session.setReadTimeout(60000);

                  // These two flags sort out the outcomes. Success deletes the entry. A
                  // communication error leaves the entry and its retry count unchanged. Neither,
                  // meaning execute returned false or the 401/403 case below, goes to retry
                  // accounting.
                  boolean success = false;
                  boolean comError = false;
                  try {
                    success = action.execute(session);
                    if (success) { // Success?
                      try {
                        daoActionLog.delete(log);
                      } catch (HibernateException ex) {
                        logger.error("Unable to delete successfully executed log. " + ex);
                      }
                    }
                  } catch (ClientHandlerException ex) {
                    comError = true;
                    logger.error("Client handler exception.\n" + ex);
                  } catch (UniformInterfaceException ex) {
                    // 401 Unauthorized / 403 Forbidden
                    if ((ex.getResponse().getStatus() == 401
                            || ex.getResponse().getStatus() == 403)
                            && action instanceof SrmActionDeleteStakeholder) {
                      // A 401 or 403 while deleting a stakeholder is not treated as a
                      // communication error, so it uses up retries and can lead to a rollback.
                      logger.info("Unauthorized on deleting stakeholder.");
                    } else {
                      comError = true;
                    }
                    logger.error(ex);
                  } catch (IOException ex) {
                    comError = true;
                    logger.error(ex);
                  }

                  if (!success && !comError) {
                    if (logger.isDebugEnabled()) {
                      logger.debug("Retry count : " + action.getRetryCount());
                    }
                    // A null or -1 retry count means the entry is retried forever and never rolled
                    // back.
                    if (log.getShnlRetryCount() == null || log.getShnlRetryCount() == -1) {
                      if (logger.isDebugEnabled()) {
                        logger.debug("Infinite log entry...Duracell?");
                      }
                    } else if (log.getShnlRetryCount() != null) {
                      // With a stored count of 3, failures store 2, then 1, and the third failure
                      // reaches 0 and triggers a rollback. A stored count of 1 rolls back on the
                      // first failure. A stored count of 0 becomes -1, which later passes treat as
                      // infinite.
                      int retry = log.getShnlRetryCount() - 1;
                      if (retry == 0) {
                        if (logger.isDebugEnabled()) {
                          logger.debug("Discarding this stakeholder entry and rolling back");
                        }

                        try {
                          // If the rollback returns false or throws, the entry is neither deleted
                          // nor updated, so the next pass computes 0 again and retries the
                          // rollback.
                          success = action.rollback(session);
                          if (success) { // Success?
                            try {
                              if (logger.isDebugEnabled()) {
                                logger.debug("Rollback successfull.");
                              }
                              daoActionLog.delete(log);
                            } catch (HibernateException ex) {
                              logger.error("Unable to delete successfully executed log. " + ex);
                            }
                          }
                        } catch (ClientHandlerException ex) {
                          logger.error("Client handler exception.\n" + ex);
                        } catch (UniformInterfaceException ex) {
                          logger.error(ex);
                        } catch (IOException ex) {
                          logger.error(ex);
                        }
                      } else {
                        log.setShnlRetryCount(retry);
                        try {
                          daoActionLog.update(log);
                        } catch (HibernateException ex) {
                          logger.error("Could not update stakeholder log retry count. " + ex);
                        }
                      }
                    }
                  }
                  // Each action gets its own session, which is closed once execution and retry
                  // handling finish.
                  if (session != null) {
                    session.close();
                  }
                } else {
                  // Payloads that are not SrmAction instances are deleted so they do not sit at
                  // the front of the oldest-first page.
                  logger.error("Unknown object serialized. Deleting log entry");
                  try {
                    daoActionLog.delete(log);
                  } catch (HibernateException ex) {
                    logger.error("Unable to delete unknown log. " + ex);
                  }
                }
              } catch (ClassNotFoundException ex) {
                logger.error("Class could not be found. " + ex);
              } catch (IOException ex) {
                logger.error("IOException in creating ObjectInputStream from byte[]. " + ex);
              }
            }
          }
        }
      }

      try {
        Thread.currentThread();
        // The pause between passes; an interruption is only logged, and the loop goes on while
        // m_Running is true.
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        logger.error("SrmClient was interrupted. " + ex);
      }

    }

    // Set once the loop exits; it was cleared when run began.
    m_Halted.set(true);
  }

  private SessionFactory m_SessionFactory;
  /**
   * The loop condition for run; it starts true and isRunning reports it.
   */
  private boolean m_Running = true;
  /**
   * False while run is looping and true after it returns.
   */
  private AtomicBoolean m_Halted = new AtomicBoolean();
  /**
   * Page size for the oldest-first log query in each pass.
   */
  private int m_LogLimit = 10;
}
