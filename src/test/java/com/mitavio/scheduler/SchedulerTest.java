/*
 * Runs the scheduler end to end with job classes marked by Job, a timing annotation and an Execute
 * method. Each test builds a scheduler through SchedulerFactory or SimpleScheduler, starts it,
 * watches JobStatus and JobLog, and ends with destroy. Each job counts its runs in a static
 * AtomicInteger, and tests poll that counter with waitFor instead of sleeping a fixed time.
 * Definitions lacking a timing annotation or an Execute method, or with an unparsable startAt, are
 * expected to make start fail with ScheduleException.
 */
package com.mitavio.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mitavio.scheduler.annotation.Execute;
import com.mitavio.scheduler.annotation.Job;
import com.mitavio.scheduler.annotation.Once;
import com.mitavio.scheduler.annotation.Periodic;

class SchedulerTest {

	@Job(name = "once")
	@Once
	public static class OnceJob {
		/**
		 * The counter is static and never reset, so only one test may schedule this job.
		 */
		static final AtomicInteger runs = new AtomicInteger();

		@Execute
		public void run() {
			runs.incrementAndGet();
		}
	}

	@Job(name = "periodic")
	@Periodic(interval = 20)
	public static class PeriodicJob {
		static final AtomicInteger runs = new AtomicInteger();

		@Execute
		public void run() {
			// Only the second run throws, which lets the test see an EXCEPTION log and later runs
			// reaching at least 4.
			if (runs.incrementAndGet() == 2) {
				throw new IllegalStateException("second run fails");
			}
		}
	}

	@Job(name = "untimed")
	public static class UntimedJob {
		@Execute
		public void run() {
		}
	}

	@Job(name = "idle")
	@Once
	public static class IdleJob {
		/**
		 * This method has no Execute annotation, so the job has nothing to run.
		 */
		public void run() {
		}
	}

	@Job(name = "badStart")
	@Once(startAt = "tomorrow")
	public static class BadStartJob {
		@Execute
		public void run() {
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms and fails with "timed out" after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	@Test
	void onceJobRunsOnceAndReportsItsStatus() throws Exception {
		Scheduler scheduler = SchedulerFactory.getFactory().getSimpleScheduler(OnceJob.class);
		scheduler.start();
		try {
			List<JobStatus> list = scheduler.getJobStatusList();
			assertEquals(1, list.size());
			JobStatus status = list.get(0);
			waitFor(() -> status.getExecutedTimes() == 1);
			// The pause gives a wrong second execution of a Once job time to show up in the
			// counter.
			Thread.sleep(100);
			assertEquals(1, OnceJob.runs.get());
			assertEquals("once", status.getJobName());
			assertNotNull(status.getStartAt());
			// A successful run is expected to log exactly a begin entry and then an end entry, in
			// that order.
			assertEquals(List.of(ScheduleState.EXECUTE_BEGIN, ScheduleState.EXECUTE_END),
					status.getLogs().stream().map(JobLog::getState).toList());
			assertTrue(status.getLogs().get(1).getDuration() >= 0);
		} finally {
			scheduler.destroy();
		}
	}

	@Test
	void periodicJobGoesOnAfterAThrowAndStopsOnDestroy() throws Exception {
		Scheduler scheduler = new SimpleScheduler(PeriodicJob.class);
		scheduler.start();
		JobStatus status = scheduler.getJobStatusList().get(0);
		waitFor(() -> PeriodicJob.runs.get() >= 4);
		scheduler.destroy();
		assertTrue(status.getLogs().stream().anyMatch(l -> l.getState() == ScheduleState.EXCEPTION));
		// The first pause lets any run already in flight finish. The count must then stay fixed
		// for 200 ms, which is ten 20 ms intervals.
		Thread.sleep(100);
		int runs = PeriodicJob.runs.get();
		Thread.sleep(200);
		assertEquals(runs, PeriodicJob.runs.get());
	}

	@Test
	void fileSchedulerFindsJobsInClassFilesAndJars(@TempDir Path dir) throws Exception {
		String entry = "com/mitavio/scheduler/FileJob.class";
		// The same compiled class is written once as a loose file under its package path and once
		// as a jar entry. The test expects two job statuses and the shared counter to reach 2.
		byte[] bytes = FileJob.class.getResourceAsStream("FileJob.class").readAllBytes();
		Path classFile = dir.resolve(entry);
		Files.createDirectories(classFile.getParent());
		Files.write(classFile, bytes);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("jobs.jar").toFile()))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(bytes);
		}
		Scheduler scheduler = SchedulerFactory.getFactory().getFileScheduler(dir.toFile());
		scheduler.start();
		try {
			waitFor(() -> FileJob.runs.get() == 2);
			assertEquals(2, scheduler.getJobStatusList().size());
		} finally {
			scheduler.destroy();
		}
	}

	@Test
	void badJobDefinitionsEndInScheduleException() {
		for (Class<?> job : List.of(UntimedJob.class, IdleJob.class, BadStartJob.class)) {
			// The job's class name is the failure message, so the failing definition is
			// identified.
			assertThrows(ScheduleException.class, () -> new SimpleScheduler(job).start(), job.getName());
		}
	}
}
