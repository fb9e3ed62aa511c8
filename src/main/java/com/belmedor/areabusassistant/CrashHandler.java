package com.belmedor.areabusassistant;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃处理: writes the stack trace of an uncaught exception to crash-<time>.log in the app's files
 * dir, then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	/**
	 * Created when the class loads, so every getInstance() returns the same object; init() relies
	 * on that identity to detect a repeated call.
	 */
	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;

	private Context context;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Kept only for getFilesDir() when a crash is written.
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init (a new Application in the same process) must not make this handler its
		// own previous handler.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while writing the log is caught here, so the previous handler below still
		// runs.
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable t) {
			Log.e(TAG, "could not write the crash log", t);
		}
		// Null when no handler was installed before init(); then the crash is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
		// Milliseconds keep two crashes in one second in separate files; Locale.US keeps the
		// digits ASCII.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
		File file = new File(context.getFilesDir(), "crash-" + time + ".log");
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
		} finally {
			// PrintWriter reports no write errors, so the log line below runs even if the write
			// stopped partway.
			writer.close();
		}
		Log.e(TAG, "crash written to " + file.getAbsolutePath(), ex);
	}
}
