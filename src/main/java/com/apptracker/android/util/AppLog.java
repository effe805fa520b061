/*
 * Routes messages to android.util.Log behind two static switches. enabled gates d, e, i, v, w,
 * printStackTrace and timeTracK. userLogEnabled, on by default, gates ue, ui and uw, which always
 * use the AppConstants.APPLOGTAGUSER tag. The prefix set by setPreText is added only by d, e, i, v
 * and w.
 */
package com.apptracker.android.util;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * This class is used for logging for the library. By default logging is turned off.
 *
 */
public class AppLog {
	private static boolean enabled = false;
	private static boolean userLogEnabled = true;
	private static String prefix = "";

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, prefix + msg);
		}
	}

	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, prefix + msg);
		}
	}

	public static void enableLog(boolean isEnabled) {
		// Writes the new setting at info level, outside the enabled check, so a call that turns
		// logging off is still visible.
		Log.i("", Triple.unmask("") + isEnabled);
		enabled = isEnabled;
	}

	public static void enableUserLog(boolean isEnabled) {
		// Independent of enabled: turning library logs off leaves these user messages on.
		userLogEnabled = isEnabled;
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, prefix + msg);
		}
	}

	public static void printStackTrace(String tag, Exception e) {
		if (enabled) {
			StringWriter sw = new StringWriter();
			// The whole trace goes out as one debug entry, without the prefix.
			e.printStackTrace(new PrintWriter(sw));
			Log.d(tag, sw.toString());
		}
	}

	/**
	 * Sets the prefix prepended to the library's log messages.
	 */
	public static void setPreText(String pre) {
		AppLog.prefix = pre;
	}

	public static void timeTracK(String tag, String msg) {
		if (enabled) {
			Date date = new Date();
			// The message is followed by the current time formatted through DateFormat, and no
			// prefix is added.
			CharSequence timeString = DateFormat.format(Triple.unmask(""), date.getTime());
			Log.v(tag, Triple.unmask("") + msg + Triple.unmask("") + timeString);
		}
	}

	public static void ue(String logThis) {
		if (userLogEnabled) {
			Log.e(AppConstants.APPLOGTAGUSER, logThis);
		}
	}

	public static void ui(String logThis) {
		if (userLogEnabled) {
			Log.i(AppConstants.APPLOGTAGUSER, logThis);
		}
	}

	public static void uw(String logThis) {
		if (userLogEnabled) {
			Log.w(AppConstants.APPLOGTAGUSER, logThis);
		}
	}

	public static void v(String tag, String msg) {
		if (enabled) {
			Log.v(tag, prefix + msg);
		}
	}

	public static void w(String tag, String msg) {
		if (enabled) {
			Log.w(tag, prefix + msg);
		}
	}
}
