/*
 * Owns the two executors behind background jobs. A single-thread scheduler runs JobScheduler every
 * two seconds, and a thread pool runs the jobs it dispatches through run(). The session factory
 * and engine are passed to JobScheduler when init() builds it, so they must be injected or set
 * beforehand. run() needs init() to have created the pool.
 */
package com.elranix.glam.jobs;

import com.elranix.sog.logic.rules.ICashMangementEngine;
import com.sun.jersey.api.core.InjectParam;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public class JobService {

	public static final Logger logger = LogManager.getLogger(JobService.class);

	ScheduledExecutorService scheduler;
	ExecutorService executorService;

	@InjectParam("sessionFactory")
	private SessionFactory sessionFactory;

	@InjectParam("cashManagementEngine")
	ICashMangementEngine cashManagementEngine;
	
	public JobService() {

	}

	public void init() {
		logger.info("Creating job service executors");

		scheduler = Executors.newSingleThreadScheduledExecutor();
		// With an unbounded LinkedBlockingQueue the pool never grows past its 4 core threads:
		// extra submissions wait in the queue, so the maximum of 8 and the zero keep-alive have no
		// effect.
		executorService = new ThreadPoolExecutor(4, 8, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

		// Fixed delay means each pass starts 2 seconds after the previous one ends, so polling
		// passes never overlap.
		scheduler.scheduleWithFixedDelay(new JobScheduler(sessionFactory, this, cashManagementEngine), 2, 2, TimeUnit.SECONDS);
	}

	public void destroy() {
		logger.info("Stopping job service executors");
		// The pool stops first. If a scheduler pass still runs and submits a job, submit throws
		// RejectedExecutionException, which JobScheduler's general catch logs.
		performShutdown(executorService);
		performShutdown(scheduler);
	}

	/**
	 * Each executor gets 800 ms to finish after shutdown(); after that, shutdownNow() interrupts
	 * running tasks and drops queued ones.
	 */
	private void performShutdown(ExecutorService executor) {
		// Wait a while for existing tasks to terminate
		executor.shutdown();
		try {
			if (!executor.awaitTermination(800, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow(); // Cancel currently executing tasks
			}
		} catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			executor.shutdownNow();
		}
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public ICashMangementEngine getCashManagementEngine() {
		return cashManagementEngine;
	}

	public void setCashManagementEngine(ICashMangementEngine cashManagementEngine) {
		this.cashManagementEngine = cashManagementEngine;
	}

	public void run(Runnable runnable) {
	    this.executorService.submit(runnable);
    }
}
