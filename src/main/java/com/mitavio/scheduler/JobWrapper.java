package com.mitavio.scheduler;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One executable method of a job, with its timing, and the status its runs are logged in.
 */
public class JobWrapper extends PeriodicWrapper {
	private String name;
	private Runnable runnable;
	private final JobStatus status = new JobStatus();
	private final JobListener listener = new JobListener() {

		@Override
		public void onException() {
			// A failure is logged with duration 0.
			log(ScheduleState.EXCEPTION, "Job [" + name + "] failed", 0);
		}
	};

	public JobWrapper() {
		// Copy-on-write so the logs can be read while runs are still appending.
		status.setLogs(new CopyOnWriteArrayList<>());
	}

	public void setName(String name) {
		this.name = name;
		status.setJobName(name);
	}

	public Runnable getRunnable() {
		return runnable;
	}

	/**
	 * Each run of the given runnable is logged with its begin, end and duration.
	 */
	public void setRunnable(final Runnable job) {
		this.runnable = new Runnable() {

			@Override
			public void run() {
				Date begin = new Date();
				// startAt keeps the begin of the first run only.
				if (status.getStartAt() == null) {
					status.setStartAt(begin);
				}
				log(ScheduleState.EXECUTE_BEGIN, "Job [" + name + "] begins", 0);
				// If job.run throws, no END entry is written and the run count is not raised.
				job.run();
				log(ScheduleState.EXECUTE_END, "Job [" + name + "] ends", System.currentTimeMillis() - begin.getTime());
				status.setExecutedTimes(status.getExecutedTimes() + 1);
			}
		};
	}

	public JobListener getListener() {
		return listener;
	}

	public JobStatus getStatus() {
		return status;
	}

	private void log(ScheduleState state, String message, long duration) {
		JobLog log = new JobLog();
		log.setTime(new Date());
		log.setState(state);
		log.setMessage(message);
		log.setDuration(duration);
		status.getLogs().add(log);
	}
}
