/*
 * Scheduler whose jobs are created from an explicit class list; only classes carrying @Job are
 * instantiated. Status reports cover the wrappers started so far.
 */
package com.mitavio.scheduler;

import com.mitavio.scheduler.util.JobFinder;

import java.util.List;

public class SimpleScheduler extends Scheduler {
	private static JobFinder finder = new JobFinder();
	private Class[] classes;

	SimpleScheduler(Class... classes) {
		this.classes = classes;
	}

	@Override
	public List<JobStatus> getJobStatusList() {
		return getStartedJobStatusList();
	}

	@Override
	protected List<?> getJobs() throws ScheduleException {
		return finder.findJobs(classes);
	}

}
