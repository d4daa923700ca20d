package com.ixravio.staff.manager.utils;

import com.ixravio.ion.log.Logger;

/**
 * CareAware Staff Manager exception handler class
 */

public class StaffManagerExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Captured when the singleton is first built, so getInstance() must be called before this
	 * handler is installed as the default. Otherwise it would capture and call itself.
	 */
	private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	private static final String TAG = StaffManagerExceptionHandler.class.getSimpleName();
	private static StaffManagerExceptionHandler instance;

	StaffManagerExceptionHandler() {

	}

	/**
	 * Uncaught exception handler
	 * @param t Uncaught exception thread
	 * @param e Uncaught exception
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Logger.e(TAG, "Fatal crash occurred.", e);

		if (defaultUncaughtExceptionHandler != null) {
			// Passing the crash on lets the platform's default handling still run after logging.
			defaultUncaughtExceptionHandler.uncaughtException(t, e);
		}
	}

	/**
	 * Gets the instance of StaffManagerExceptionHandler
	 * @return StaffManagerExceptionHandler
	 */
	public static StaffManagerExceptionHandler getInstance() {
		if (instance == null) {
			instance = new StaffManagerExceptionHandler();
		}
		return instance;
	}
}
