/*
 * Scheduler whose jobs are @Job classes found by scanning the directory tree under startPath for
 * class and jar files. Status reports cover the wrappers started so far.
 */
package com.mitavio.scheduler;

import com.mitavio.scheduler.util.JobFinder;

import java.io.File;
import java.util.List;

public class FileScheduler extends Scheduler {
	private static JobFinder finder = new JobFinder();
	private File startPath;

	FileScheduler(File startPath) {
		this.startPath = startPath;
	}

	@Override
	public List<JobStatus> getJobStatusList() {
		return getStartedJobStatusList();
	}

	@Override
	protected List<?> getJobs() throws ScheduleException {
		return finder.findJobs(startPath);
	}

}
