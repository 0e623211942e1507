/*
 * Process-wide holder that lazily creates at most one scheduler of each kind. The first call to a
 * getter fixes that scheduler's argument; later calls return the same instance and ignore their
 * argument.
 */
package com.mitavio.scheduler;

import java.io.File;

public class SchedulerFactory {
	private static SchedulerFactory instance = new SchedulerFactory();

	private FileScheduler fileScheduler;
	private SimpleScheduler simpleScheduler;

	private SchedulerFactory() {

	}

	public static SchedulerFactory getFactory() {
		return instance;
	}

	/**
	 * synchronized, so concurrent first calls still create a single FileScheduler.
	 */
	public synchronized Scheduler getFileScheduler(File startPath) {
		if (fileScheduler == null) {
			fileScheduler = new FileScheduler(startPath);
		}
		return fileScheduler;
	}

	/**
	 * The classes given on the first call decide which jobs this scheduler ever finds.
	 */
	public synchronized Scheduler getSimpleScheduler(Class... classes) {
		if (simpleScheduler == null) {
			simpleScheduler = new SimpleScheduler(classes);
		}
		return simpleScheduler;
	}

}
