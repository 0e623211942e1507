package com.mitavio.util;

import java.util.Date;

/**
 * A lock file was left behind by a run that did not exit cleanly.
 */
public class AbnormalExitException extends Exception {

	private static final long serialVersionUID = -3376049236108724871L;

	/**
	 * @param lastTime when the left-over lock file was last written
	 */
	public AbnormalExitException(Date lastTime) {
		// Date's toString shows the time in the default time zone.
		super("Abnormal exit detected, lock file left at " + lastTime);
	}
}
