/*
 * Holds the fixed values the SDK shares: URL pieces, file-name prefixes and record separators for
 * stored and crash data, time limits, connection status codes, lists of allowed values, and the
 * result texts reported for ad modules. The String and int fields are compile-time constants,
 * which Java copies into every class that reads them, so a changed value only takes effect once
 * those classes are recompiled. The array fields are not constants: they are filled when this
 * class is first loaded, by calling decoder methods on other classes, and an exception thrown
 * there would stop this class from initialising.
 */
package com.apptracker.android.util;

import com.apptracker.android.nativead.ATNativeAdCollection;

public class AppConstants {
    public static final String SDK_LEVEL = "1";

    public static final String URL_SCHEME = "https://";

    public static final String INSTALL_PREFIX = "";
    public static final String INSTALL_URL = "install";

    public static final String MODULE_PREFIX = "";
    /**
     * This path already carries a query string, so any further parameter appended to it has to be
     * joined with "&" rather than "?".
     */
    public static final String MODULE_URL = "appmodule?json=1";

    public static final String CRASH_PREFIX = "";
    public static final String CRASH_URL = "crash";

    public static final String EVENT_PREFIX = "";
    public static final String EVENT_URL = "";

    public static final String RE_PREFIX = "";
    public static final String RE_URL = "";

    //DOMAIN LIST
    public static final String[] DOMAINS = {ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString("")};

    //CRASH REPORTING
    public static final String ACTIONFILENAME = "ActionData_";
    public static final String CRASHFILENAME = "CrashData_";

    //CACHE DAYS in 3 days it will expired
    public static final int CACHE_EXPIRY = 259200; // stored in sec

    //For file ignoring 21days
    public static final int FILE_IGNORE_TIME = 1814400; // stored in sec

    //FILE STORE
    public static final String STOREPATH = "/AppData/";
    public static final String STOREFILENAME = "AppData_";

    public static final int MAX_CACHED_VIDEO = 10;

    /**
     * If these separators are passed to String.split, "+" is a regular-expression metacharacter,
     * so they must be quoted first (for example with Pattern.quote) or the split will not match
     * the literal text.
     */
    public static final String WDATASEPARATOR = "=;+;=";
    public static final String CRASHDATASEPERATOR = "+=+=+=+=";
    public static final String DATASEPERATOR = ":";

    public static final String CLOSEKEYWORD = "afclose";

    public static final String SDK_VERSION = "7";

    public static final String APPLOGTAG = "";
    public static final String APPLOGTAGUSER = "AppTracker";

    public static final int MAX_TRY = 1;

    public static final int TIMEOUT_MODULE_LOAD = 10000;
    public static final int TIMEOUT_MODULE_CLICK = 15000;
    public static final int TIMEOUT_CONNECTION = 3000;
    public static final int TIMEOUT_SOCKET = 5000;

    /**
     * Status codes run from 0 to 4 with 0 as the only success value, so any code above zero is
     * some kind of failure.
     */
    public static final int CONN_STATUS_SUCCESS = 0;
    public static final int CONN_STATUS_ERROR1 = 1;
    public static final int CONN_STATUS_ERROR2 = 2;
    public static final int CONN_STATUS_ERROR3 = 3;
    public static final int CONN_STATUS_ERROR4 = 4;

    public static final int DEFAULT_TIMER = 60;

    public static final String KEY = "";
    public static final int JELLY_BEAN_4_2 = 17; // api level

    /**
     * Fifteen entries, resolved once at class load by alternating calls to the two decoders, so
     * the order of the calls fixes the order of the entries.
     */
    public static final String[] ALLOWED_FRAMEWORKS = {ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString(""),
            ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString(""),
            ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString(""),
            ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString(""), ATNativeAdCollection.decodeString(""),
            AppExceptionHandler.decodeString(""), ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString(""),
            ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString(""), ATNativeAdCollection.decodeString("")};
    /**
     * Five entries, filled at class load the same way as the list above.
     */
    public static final String[] ALLOWED_AGE_RANGE = {AppExceptionHandler.decodeString(""),
            ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString(""),
            ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString("")};
    /**
     * Two entries, filled at class load.
     */
    public static final String[] ALLOWED_GENDER = {ATNativeAdCollection.decodeString(""), AppExceptionHandler.decodeString("")};

    public static final String MODULE_DOWNLOAD_OK = "ad download ok";
    public static final String MODULE_RESPONSE_ERROR = "error";
    /**
     * This text is identical to MODULE_ERROR_DATA, so a caller comparing message strings gets the
     * same result for both.
     */
    public static final String MODULE_DOWNLOAD_FAILED = "data error";
    public static final String MODULE_ERROR_DATA = "data error";
    public static final String MODULE_ERROR_NETWORK = "network error";
    public static final String MODULE_ERROR_NOT_AVAILABLE = "ad not ready";
    public static final String MODULE_ERROR_UNAVAILABLE = "ad unavailable";
    public static final String MODULE_ERROR_NO_STORAGE = "storage error";
    public static final String MODULE_ERROR_VIDEO = "video error";
    public static final String MODULE_ERROR_TIMEOUT = "connection timeout";
    public static final String MODULE_WELCOME = "welcome";
    public static final String MODULE_ERROR_NO_FILL = "no fill";
}
