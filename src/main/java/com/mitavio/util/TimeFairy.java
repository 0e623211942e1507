package com.mitavio.util;

public class TimeFairy {

	private long startTime;
	private long timeLimit;

	/**
	 * Default minimum duration is 350 ms from construction.
	 */
	public TimeFairy(){
		this(350);
	}
	
	public TimeFairy(long timeLimit) {
		// Negative limits are clamped to zero, which never sleeps.
		if (timeLimit < 0) {
			this.timeLimit = 0;
		} else {
			this.timeLimit = timeLimit;
		}

		startTime = System.currentTimeMillis();
	}

	/**
	 * if the cost time from startTime to now is less than timeLimit, it will
	 * sleep. if other thread interrupted it, it will simple print stack
	 * information
	 */
	public void sleepIfNecessary(){
		try{
			sleepIfNecessaryWithException();
		}catch(InterruptedException ex){
			ex.printStackTrace();
		}
	}
	
	public void sleepIfNecessaryWithException() throws InterruptedException{
		long currentTime = System.currentTimeMillis();
		// Sleeps only the remainder; with a 350 ms limit and 100 ms elapsed it sleeps 250 ms.
		long targetSleepTime = this.timeLimit - (currentTime - startTime);
		if(targetSleepTime > 0){
			Thread.sleep(targetSleepTime);
		}
	}
}
