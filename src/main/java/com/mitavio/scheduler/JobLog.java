/*
 * Serializable record of one job event: when it happened, its message, the ScheduleState it
 * reached and a duration. Setters are package-private, so only this package fills a log; other
 * code can only read it.
 */
package com.mitavio.scheduler;

import java.io.Serializable;
import java.util.Date;

public class JobLog implements Serializable {

	private static final long serialVersionUID = 949753471758706851L;
	private Date time;
	private String message;
	private ScheduleState state;
	private long duration;

	public long getDuration() {
		return duration;
	}

	void setDuration(long duration) {
		this.duration = duration;
	}

	public Date getTime() {
		return time;
	}

	void setTime(Date time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	void setMessage(String message) {
		this.message = message;
	}

	public ScheduleState getState() {
		return state;
	}

	void setState(ScheduleState state) {
		this.state = state;
	}

}
