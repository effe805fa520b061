/*
 * Records crashes for the tracking library and then lets the earlier handler finish the crash.
 * uncaughtException turns the stack into one string and passes it to AppTracker.crashReport. Only
 * if that call throws does saveCrashToFile encrypt the record with AppEncryption and write it
 * through AppTracker.saveFileWithContent, going back to crashReport when the save reports failure.
 * The handler that was the default at construction time is called after that, so build this object
 * before installing it as the default handler.
 */
package com.apptracker.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.track.AppTracker;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    private String nameSpace;
	private Thread.UncaughtExceptionHandler defaultHandler;

    public AppExceptionHandler(Context context, String nameSpace) {
        this.context = context;
        this.nameSpace = nameSpace;
        // Captured here rather than at crash time, so the chained handler is the one that was
        // default before this object is installed; once it is installed, reading the default again
        // would return this handler itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

	private SharedPreferences getPreferences()
	{
		return this.context.getSharedPreferences(AppJSInterface.unmask(""), Context.MODE_PRIVATE);
	}

    // Walks the string from the end, XOR-ing characters alternately with 0x24 and 0x21
    public static String xorDecode(String decode)
    {
        // The mask depends only on position from the end: in a 3-char string, indices 2 and 0 use
        // 0x24 and index 1 uses 0x21, so 'a' (0x61) at index 2 becomes 0x45 'E'. Applying it twice
        // restores the input, and an empty string returns empty.
        int n = decode.length();
        char[] chars = new char[n];
        int i = n - 1;
        while (i >= 0) {
            chars[i] = (char) (decode.charAt(i) ^ 0x24);
            i--;
            // Odd lengths end on a 0x24 character at index 0, so the loop stops before reading
            // index -1.
            if (i < 0) {
                break;
            }
            chars[i] = (char) (decode.charAt(i) ^ 0x21);
            i--;
        }
        return new String(chars);
    }

    // hidden strings are kept as they are given
    public static String decodeString(String decode) {
        return decode;
    }

	private void saveCrashToFile(String stackTrace, String functionFailed)
	{
		// Seconds since the epoch, which fit the int cast while below 2,147,483,647. The same
		// number goes into the file name, so two crashes in the same second share a name.
		int timeStamp = (int)(System.currentTimeMillis() / 1000);
		String fileName = nameSpace + timeStamp + AppJSInterface.unmask("");
        // A null message from uncaughtException is appended as the text "null", and the stored
        // preference value goes last.
        String contents = timeStamp + "" + stackTrace + "" + functionFailed + "" + getStoredValue();
		AppLog.d("", AppFileEncryption.xorEncode("") + contents);

        // Stays empty if encryptAES throws, and an empty string is then what gets saved.
        String encodedText = "";
        try
        {
			encodedText = AppEncryption.encryptAES("", contents);
		}
        catch(Exception ex) {

		}

        // A false result from the save sends the record back to crashReport as a last attempt.
        if (!AppTracker.saveFileWithContent(fileName, AppJSInterface.unmask("") + nameSpace + AppFileEncryption.xorEncode(""), encodedText))
        {
            AppTracker.crashReport(this.context, stackTrace, functionFailed);
        }
	}

	private String getStoredValue()
	{
		// Returns an empty string when the key is absent, so the crash record never gets null from
		// here.
		return getPreferences().getString(AppFileEncryption.xorEncode(""), "");
	}

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Each frame is followed by the separator, the last one included, so N frames give N
        // separators.
        final StringBuilder builder = new StringBuilder();
		StackTraceElement[] stackElements = e.getStackTrace();
		int stackTraceElementCounter = 0;
		int stackArrayCount = stackElements.length;
		while (stackTraceElementCounter < stackArrayCount)
		{
			builder.append(stackElements[stackTraceElementCounter].toString());
			builder.append(AppJSInterface.unmask(""));
			stackTraceElementCounter++;
		}
        String stackTrace = builder.toString();
        // The file path runs only when crashReport throws; a normal return writes nothing to disk.
        try
        {
            AppTracker.crashReport(this.context, stackTrace, e.getMessage());
        }
        catch (Exception ex)
        {
            saveCrashToFile(stackTrace, e.getMessage());
        }

        //call original handler
        defaultHandler.uncaughtException(t, e);
    }
}
