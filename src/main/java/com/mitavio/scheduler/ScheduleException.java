/*
 * Checked exception for scheduling failures, built from either a message or a cause.
 */
package com.mitavio.scheduler;

public class ScheduleException extends Exception {

	private static final long serialVersionUID = 2893466203317452090L;

	public ScheduleException(String message) {
		super(message);
	}

	public ScheduleException(Throwable cause) {
		super(cause);
	}
}
