/*
 * Turns a job object into schedulable wrappers. Timing comes from @Periodic or @Once on the class,
 * with @Periodic checked first. Each public @Execute method then gets its own wrapper, which
 * shares the job's name and timing. Its runnable invokes the method on the job, so every wrapper
 * runs against the same job instance.
 */
package com.mitavio.scheduler.util;

import com.mitavio.scheduler.JobWrapper;
import com.mitavio.scheduler.PeriodicWrapper;
import com.mitavio.scheduler.ScheduleException;
import com.mitavio.scheduler.annotation.Execute;
import com.mitavio.scheduler.annotation.Job;
import com.mitavio.scheduler.annotation.Once;
import com.mitavio.scheduler.annotation.Periodic;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public class JobParser {
	/**
	 * Shared parser that reads startAt values as local date-times.
	 */
	private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static List<JobWrapper> parse(final Object job) throws ScheduleException {
		if (job == null)
			throw new ScheduleException("Null job");

		List<JobWrapper> wrappers = new LinkedList<>();
		Class<? extends Object> clazz = job.getClass();
		// The job's class must carry @Job. Otherwise getAnnotation returns null and name() throws
		// NullPointerException.
		final String name = clazz.getAnnotation(Job.class).name();
		PeriodicWrapper repeat;
		try {
			repeat = parseRepeat(clazz);

			if (repeat == null)
				throw new ScheduleException("No @Repeat nor @Once defined in job " + "[" + name + "]");
		} catch (ParseException e1) {
			throw new ScheduleException(
					"Invalid \"startAt\" value in job " + "[" + name + "], should be like \"yyyy-MM-dd HH:mm:ss\"");
		}
		// getMethods lists public methods, inherited ones included, so a private @Execute method
		// is never run.
		Method[] methods = clazz.getMethods();
		int count = 0;
		for (final Method m : methods) {
			if (m.isAnnotationPresent(Execute.class)) {
				final JobWrapper wrapper = new JobWrapper();
				wrapper.setName(name);
				wrapper.setInterval(repeat.getInterval());
				wrapper.setTimes(repeat.getTimes());
				wrapper.setDelay(repeat.getDelay());
				wrapper.setRunnable(new Runnable() {

					@Override
					public void run() {
						// Catching here keeps a periodic task alive, because scheduleAtFixedRate
						// stops repeating once a run throws. A method that needs arguments fails
						// inside invoke and lands in this catch.
						try {
							m.invoke(job);
						} catch (Exception e) {
							e.printStackTrace();
							wrapper.getListener().onException();
						}
					}
				});
				wrappers.add(wrapper);
				count++;
			}
		}
		if (count == 0)
			throw new ScheduleException("No executable method in job " + "[" + name + "]");
		return wrappers;
	}

	/**
	 * Returns null when neither annotation is present. The times value is -1 for repeating and 1
	 * for single runs, matching what Scheduler.start checks.
	 */
	private static PeriodicWrapper parseRepeat(Class<?> clazz) throws ParseException {
		if (clazz.isAnnotationPresent(Periodic.class)) {
			Periodic r = clazz.getAnnotation(Periodic.class);
			PeriodicWrapper wrapper = new PeriodicWrapper();
			wrapper.setInterval(r.interval());
			if ("".equals(r.startAt())) {
				wrapper.setDelay(0L);
			} else {
				// Delay in milliseconds from now: a startAt 5 seconds ahead gives about 5000. A
				// time already past gives a negative delay.
				wrapper.setDelay(FORMAT.parse(r.startAt()).getTime() - System.currentTimeMillis());
			}
			wrapper.setTimes(-1);
			return wrapper;
		}
		if (clazz.isAnnotationPresent(Once.class)) {
			Once o = clazz.getAnnotation(Once.class);
			PeriodicWrapper wrapper = new PeriodicWrapper();
			wrapper.setTimes(1);
			if ("".equals(o.startAt())) {
				wrapper.setDelay(0L);
			} else {
				wrapper.setDelay(FORMAT.parse(o.startAt()).getTime() - System.currentTimeMillis());
			}
			return wrapper;
		}
		return null;

	}

}
