/*
 * Callback that JobParser's runnable calls after invoking an @Execute method throws.
 */
package com.mitavio.scheduler;

public interface JobListener {
	void onException();
}
