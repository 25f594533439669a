/*
 * Keeps a process-wide log in two forms. add, showLog and getLastMessage keep messages in an
 * in-memory buffer, while the log methods append lines to files under appDir through a shared
 * FileReadWriter, only when the debug flag is on. createInstance must run before add or showLog,
 * because either of those lazily creates the singleton without a Context. A later createInstance
 * then skips initializeVars, so file logging stays off.
 */
package com.syridex.mobixapp.connectors;

import android.content.Context;
import android.util.Log;

import com.syridex.mobixapp.R;

import java.text.SimpleDateFormat;

public class Logger {
	private static Logger logger = null;
	/**
	 * Collects the messages given to add, one a line, for showLog.
	 */
	private static StringBuffer builder = null;
	/**
	 * Replaced on each add; stays "" until the first add.
	 */
	private static String lastMessage = "";
	static FileReadWriter frw = null;
	static boolean showDebugInfo = false;
	static String appDir = "";
	/**
	 * Default file name, relative to appDir, used by the one-argument log.
	 */
	static String logFile = "logFile.txt";

	public static SimpleDateFormat formatter = new SimpleDateFormat(
			"HH:mm:ss.SSS dd.MM.yyyy");

	private Logger() {
	}

	/**
	 * Only the first call has any effect; later calls and their contexts are ignored.
	 */
	public static void createInstance(Context context) {
		if (logger == null) {
			logger = new Logger();
			logger.initializeVars(context);
			builder = new StringBuffer();
		}
	}

	private static Logger getInstance() {
		if (logger == null) {
			logger = new Logger();
			builder = new StringBuffer();
		}
		return logger;
	}

	private static StringBuffer getBuffer() {
		getInstance();
		return builder;
	}

	/**
	 * The buffer is never trimmed, so it grows with every message for the life of the process.
	 */
	public static synchronized void add(String str) {
		lastMessage = str;
		getBuffer().append(str + "\n");
	}

	public static synchronized String showLog() {
		return getBuffer().toString();
	}

	public static synchronized String getLastMessage() {
		return lastMessage;
	}

	public static synchronized void log(Object str) {
		if (showDebugInfo) {
			try {
				getFrw().writeStringToFile(str + "\n", appDir,
						Logger.logFile, true);
			} catch (Exception e) {
				// Goes to the Android log, not to the file that just failed, so a lasting failure
				// does not recurse.
				Log.e("Logger", "Exception in Logger.log(): " + e.toString() + "\n"
						+ e.getMessage() + "\n");
			}
		}
	}

	/**
	 * A failure is reported through the one-argument log, so it ends up in logFile rather than in
	 * the named file.
	 */
	public static synchronized void log(String fileName, Object str) {
		if (showDebugInfo) {
			try {
				getFrw().writeStringToFile(str + "\n", appDir, fileName,
						true);
			} catch (Exception e) {
				log("Exception in Logger.log(): " + e.toString() + "\n"
						+ e.getMessage() + "\n");
			}
		}
	}

	/**
	 * appDir comes from a string resource and is used as a subfolder of the mobixData directory.
	 */
	void initializeVars(Context context) {
		frw = new FileReadWriter(context);
		showDebugInfo = Boolean.valueOf(context
				.getString(R.string.show_debug_info));
		appDir = context.getString(R.string.app_dir_temp);
	}

	public static FileReadWriter getFrw() {
		return frw;
	}

}
