/*
 * Serializable view of one job: its name, start time, event logs and how many times it has run.
 * Setters are package-private. getLogs returns the stored list itself, so changes to that list
 * show through.
 */
package com.mitavio.scheduler;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class JobStatus implements Serializable {
	private static final long serialVersionUID = -2254474407662630544L;
	private String jobName;
	private Date startAt;
	private List<JobLog> logs;
	private int executedTimes;

	public int getExecutedTimes() {
		return executedTimes;
	}

	void setExecutedTimes(int executedTimes) {
		this.executedTimes = executedTimes;
	}

	public String getJobName() {
		return jobName;
	}

	void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Date getStartAt() {
		return startAt;
	}

	void setStartAt(Date startAt) {
		this.startAt = startAt;
	}

	public List<JobLog> getLogs() {
		return logs;
	}

	void setLogs(List<JobLog> logs) {
		this.logs = logs;
	}

}
