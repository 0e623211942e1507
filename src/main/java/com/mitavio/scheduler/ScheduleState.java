/*
 * Stages a JobLog can record: execution start, execution end, or a thrown exception.
 */
package com.mitavio.scheduler;

public enum ScheduleState {
	EXECUTE_BEGIN, EXECUTE_END, EXCEPTION;
}
