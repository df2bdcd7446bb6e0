/*
 * Syncs user accounts to the database in the background. handleUser only puts a user and their
 * granted authorities in a bounded queue, and a single runner thread takes items one at a time,
 * turns the authorities into app roles and passes the user to a DaoRoleManager. The session
 * factory must be set before init, because the runner captures it when created. destroy stops the
 * runner by clearing its flag and interrupting a blocked take.
 */
package com.elranix.glam.dao;

import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.spring.ldap.IUserHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.security.core.GrantedAuthority;

/**
 * By this class user account data is synced to DB.
 * Users are queued and processed by a background runner thread.
 */
public class AccountSyncHandler implements IUserHandler<SystemUser> {

	private static final Logger logger = Logger.getLogger(AccountSyncHandler.class);
	
	/**
	 * Pairs a user with the authorities they had when queued, for handoff to the runner thread.
	 */
	private final class WorkItem {
		private SystemUser user;
		private Collection<? extends GrantedAuthority> roles;

		public WorkItem(SystemUser user, Collection<? extends GrantedAuthority> roles) {
			this.user = user;
			this.roles = roles;
		}

		public SystemUser getUser() {
			return user;
		}
		public void setUser(SystemUser user) {
			this.user = user;
		}
		public Collection<? extends GrantedAuthority> getRoles() {
			return roles;
		}
		public void setRoles(Collection<? extends GrantedAuthority> roles) {
			this.roles = roles;
		}
	}

	private final BlockingQueue<WorkItem> workQueue;

	private SessionFactory sessionFactory;

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * queueSize caps how many users can wait; ArrayBlockingQueue rejects a size below 1 with
	 * IllegalArgumentException.
	 */
	public AccountSyncHandler(int queueSize) {
		workQueue = new ArrayBlockingQueue<WorkItem>(queueSize);
	}

	private AccountSyncRunner mRunner;
	
	public void init() {
		logger.info("AccountSyncRunner initializing.");
		this.mRunner = new AccountSyncRunner(getSessionFactory());
		this.mRunner.start();
	}
	
	public void destroy() {
		if (mRunner != null) {
			mRunner.exit();
			mRunner.interrupt();
		}
	}

	@Override
	public void handleUser(SystemUser user, Collection<? extends GrantedAuthority> roles) {
		if (logger.isDebugEnabled())
			logger.debug("Handle user " + user.getUserName() + " : " + user.getUserId());
		try {
			// offer does not block: when the queue is full it returns false, and this user is
			// dropped with only an error logged.
			boolean inserted = this.workQueue.offer(new WorkItem(user, roles));
			if (!inserted) {
				logger.error("Unable to insert [" + user.getUserName() + "] into sync queue");
			}
		} catch (Exception ex) {
			logger.error("Got interrupted when adding user to sync queue");
		}
	}

	private final class AccountSyncRunner extends Thread {

		private final SessionFactory sessionFactory;
		private final int msTimeout = 5 * 1000; // 5 sek
		private final int userLastUseTimeout = 300000;
		private final int liveLastUseTimeout = 4 * 3600; // hours * secondsPerHour

		public AccountSyncRunner(SessionFactory factory) {
			this.sessionFactory = factory;
		}
		
		private boolean _running = true;
		public void exit() {
			this._running = false;
		}

		@Override
		public void run() {
			// Counts interrupts since the last successful take; the fourth one in a row stops the
			// loop.
			int interruptedCount = 0;
			while (_running) {
				try {
					if (logger.isDebugEnabled())
						logger.debug("AccountSync runner doing its thing...");
					// Blocks until a user is queued. An interrupt here, including the one from
					// destroy, lands in the InterruptedException handler, after which the loop
					// checks _running again.
					WorkItem wi = AccountSyncHandler.this.workQueue.take();

					interruptedCount = 0;
					long start = System.currentTimeMillis();

					if (logger.isDebugEnabled())
						logger.debug("Start sync on user " + wi.getUser().getUserName());

					List<UserAppRole> userAppRoles = new ArrayList<UserAppRole>();
					// Update roles
					DaoRoleManager roleManager = new DaoRoleManager();
					// Fresh DAOs are wired to the runner's session factory for every item, so no
					// DAO state carries over between users.
					roleManager.setSessionFactory(this.sessionFactory);
					SystemUserDao daoSystemUser = new SystemUserDao();
					daoSystemUser.setSessionFactory(this.sessionFactory);
					roleManager.setDaoSystemUser(daoSystemUser);

					// Null roles keep whatever app roles the user already has. Otherwise they are
					// replaced by one UserAppRole per authority holding only its authority string,
					// so two authorities give a list of two roles.
					if (wi.getRoles() != null) {
						for (GrantedAuthority ga : wi.getRoles()) {
							UserAppRole role = new UserAppRole();
							role.setRole(ga.getAuthority());
							userAppRoles.add(role);
						}
						wi.user.setUserAppRole(userAppRoles);
					}

					ServiceErrorList errors = new ServiceErrorList();
					roleManager.update(wi.getUser(), errors, true, null);

					long end = System.currentTimeMillis();
					if (logger.isDebugEnabled())
						logger.debug("Processing took " + (end - start) + " ms.");
				} catch (InterruptedException ex) {
					logger.error("AccountSyncRunner got interrupted.");
					if (++interruptedCount > 3) {
						logger.error("Got interrupted a couple of times, exit account sync handler");
						this._running = false;
					}
				} catch (Exception ex) {
					// Any other failure skips this user, and the 250 ms pause keeps a persistent
					// fault from spinning the loop.
					logger.error("AccountSyncRunner caught general exception. [" + ex.getMessage() + "]");
					ex.printStackTrace();
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
