package com.mitavio.scheduler;

/**
 * When a job runs: after delay ms, then every interval ms; times is 1 for once, -1 for no end.
 */
public class PeriodicWrapper {
	private long interval;
	private long delay;
	/**
	 * 0 when never set; 1 means one run, -1 means runs with no end.
	 */
	private int times;

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}
}
