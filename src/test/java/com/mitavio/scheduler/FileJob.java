package com.mitavio.scheduler;

import java.util.concurrent.atomic.AtomicInteger;

import com.mitavio.scheduler.annotation.Execute;
import com.mitavio.scheduler.annotation.Job;
import com.mitavio.scheduler.annotation.Once;

/**
 * A job for the file scheduler test: top level, as the finder skips nested classes.
 */
@Job(name = "file")
@Once
public class FileJob {
	/**
	 * Static, so runs from every instance add up. The test expects one run per copy found.
	 */
	static final AtomicInteger runs = new AtomicInteger();

	@Execute
	public void run() {
		runs.incrementAndGet();
	}
}
