/*
 * Base for schedulers that turn job objects into timed tasks. Subclasses supply the jobs through
 * getJobs. start passes each job through JobParser, which yields one wrapper per @Execute method.
 * Each wrapper gets its own single-thread executor. Both lists are kept so destroy can stop every
 * executor and the status list can report every started wrapper.
 */
package com.mitavio.scheduler;

import com.mitavio.scheduler.util.JobParser;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class Scheduler {
	/**
	 * One executor per started wrapper, not per job; destroy walks this list.
	 */
	private List<ExecutorService> executors = new LinkedList<>();
	private List<JobWrapper> startedWrappers = new LinkedList<>();

	protected Scheduler() {

	}

	public void start() throws ScheduleException {
		for (Object job : getJobs()) {
			List<JobWrapper> wrappers = JobParser.parse(job);
			for (JobWrapper w : wrappers) {
				// A separate thread for each wrapper, so a slow method does not delay the others.
				ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
				executors.add(executor);
				startedWrappers.add(w);
				// times 1 means one run after the delay, and -1 means a repeat every interval
				// milliseconds. Any other value still gets an executor and a status entry but is
				// never scheduled. A negative delay from a past startAt runs at once.
				if (w.getTimes() == 1) {
					executor.schedule(w.getRunnable(), w.getDelay(), TimeUnit.MILLISECONDS);
				} else if (w.getTimes() == -1) {
					executor.scheduleAtFixedRate(w.getRunnable(), w.getDelay(), w.getInterval(), TimeUnit.MILLISECONDS);
				}

			}
		}
	}

	public void destroy() {
		for (ExecutorService e : executors) {
			// shutdownNow interrupts running tasks and drops pending runs. The lists are not
			// cleared, so a later start adds to them.
			e.shutdownNow();
		}
	}

	public abstract List<JobStatus> getJobStatusList();

	/**
	 * The statuses of the jobs this scheduler has started.
	 */
	protected List<JobStatus> getStartedJobStatusList() {
		// Built fresh on each call, in start order, one entry per wrapper, so a job with two
		// @Execute methods appears twice.
		List<JobStatus> list = new LinkedList<>();
		for (JobWrapper w : startedWrappers) {
			list.add(w.getStatus());
		}
		return list;
	}

	protected abstract List<?> getJobs() throws ScheduleException;
}
