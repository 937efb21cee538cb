/*
 * Installs itself as the process's default uncaught-exception handler. For each crash it writes
 * the stack trace to a log file named with a timestamp, passes the file's path to HomeList when
 * HomeList exists, and then lets the earlier handler run. init must run before any crash, because
 * uncaughtException reads mContext, which init sets.
 */
package com.calteno.smarttorch;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception's stack trace to a file, offers it by mail (HomeList.sendemail) and
 * hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
		// The check stops a second init from storing this handler as its own predecessor, which
		// would make uncaughtException call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// getExternalFilesDir returns null when shared storage is unavailable, so the internal
			// files directory is the fallback.
			File dir = mContext.getExternalFilesDir(null);
			File file = new File(dir != null ? dir : mContext.getFilesDir(), "crash-" + System.currentTimeMillis() + ".log");
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			ex.printStackTrace(writer);
			writer.close();
			if (HomeList.isInstanciated()) {
				HomeList.instance().sendemail(file.getAbsolutePath());
			}
		} catch (Exception e) {
			// Any failure while writing is only logged, so the earlier handler below still
			// receives the exception.
			Log.e(TAG, "crash log not written", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
