/*
 * Runs logcat as a child process that writes time-stamped log lines to a named file. A lazily
 * created shared instance keeps at most one such process. Start and stop are synchronized on that
 * instance, so they never interleave.
 */
package com.android.jws;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the system log to a file by running the device's logcat; one run at a time.
 */
public class LogcatFileManager {
	private static LogcatFileManager INSTANCE;
	private Process mLogcatProcess;

	private LogcatFileManager(Context context) {
	}

	public static synchronized LogcatFileManager getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new LogcatFileManager(context);
		}
		return INSTANCE;
	}

	public synchronized void startLogcatManager(String fileName) {
		// Stopping first means a second start replaces the running process instead of leaving two;
		// if exec throws, the field stays null from this stop.
		stopLogcatManager();
		try {
			mLogcatProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-f", fileName });
		} catch (IOException e) {
			Log.e(JwsManager.TAG, "startLogcatManager failed", e);
		}
	}

	public synchronized void stopLogcatManager() {
		if (mLogcatProcess != null) {
			mLogcatProcess.destroy();
			mLogcatProcess = null;
		}
	}
}
