/*
 * Builds a single JSON object describing the device, the app and the current network.
 * appDeviceParamaters is the entry point: it takes the screen size from getCommonWidthHeight,
 * which chains isTablet, getNavigationBarHeight and getScreenWidthHeight, looks up an advertising
 * identifier through reflection, then adds time zone, carrier, connection type (using
 * getMobileNetworkType), app version, locale, settings read from AppTracker and whether either of
 * two packages is installed. Each group of fields sits in its own try block, so a failure drops
 * only that group's keys and the object is still returned. JSON keys and many values come from the
 * two string decoders.
 */
package com.apptracker.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.track.AppTracker;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDeviceParamaters {

    /**
     * The AppTracker values (ad orientation, age range, gender, framework) are read at the moment
     * of the call, so the result reflects whatever AppTracker holds then.
     */
    public static JSONObject appDeviceParamaters(final Context context) {
        JSONObject jObj = new JSONObject();
        // If the service lookup yields null, the carrier block below throws a
        // NullPointerException, catches it and leaves out only the carrier keys.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(AppJSInterface.decodeString(""));
        int[] widthAndHeight = getCommonWidthHeight(context);
        int width = widthAndHeight[0];
        int height = widthAndHeight[1];
        // Swaps the two sides to match the ad orientation: with orientation 1, a 1080 by 1920
        // screen becomes width 1920 and height 1080; with orientation 2, a wider-than-tall screen
        // is turned so that width is the smaller side.
        if ((AppTracker.getAdOrientation() == 2 && width > height) ||
                (AppTracker.getAdOrientation() == 1 && width < height)) {
            width = widthAndHeight[1];
            height = widthAndHeight[0];
        }
        String advertisingId = "";
        String isTrackingEnabled = "";
        try {
            try {
                // Loading the class by name avoids any compile-time link to it; if it is absent,
                // the ClassNotFoundException goes to the catch below, which falls back to a secure
                // setting.
                Method getMethodGms = Class.forName(decodeStringXor("")).getDeclaredMethod(AppJSInterface.decodeString(""), Context.class);
                Integer gpsResultCode = (Integer) getMethodGms.invoke(null, context);
                if (gpsResultCode != 0) { // ConnectionResult.SUCCESS = 0
                    // On a non-zero result, a secure setting is used instead and the tracking flag
                    // stays empty.
                    advertisingId = Settings.Secure.getString(context.getContentResolver(), AppJSInterface.decodeString(""));
                    isTrackingEnabled = "";
                } else {
                    Class adInfoClass = Class.forName(decodeStringXor(""));
                    Method getAdInfoMethod = adInfoClass.getDeclaredMethod(AppJSInterface.decodeString(""), Context.class);
                    Object adInfo = getAdInfoMethod.invoke(null, context);
                    Method getId = adInfo.getClass().getMethod(decodeStringXor(""), new Class[0]);
                    Method isLimitAdTrackingEnabled =  adInfo.getClass().getMethod(AppJSInterface.decodeString(""), new Class[0]);
                    advertisingId = (String) getId.invoke(adInfo);
                    // The flag is empty when the reflected boolean call returns true and the
                    // decoded string otherwise; a null result would fail on unboxing and be
                    // handled by the catch below.
                    isTrackingEnabled = (Boolean) isLimitAdTrackingEnabled.invoke(adInfo) ? "" : decodeStringXor("");
                }
            }  catch (Exception e) {
                advertisingId = Settings.Secure.getString(context.getContentResolver(),
                        AppJSInterface.decodeString(""));
                AppLog.e(AppConstants.APPLOGTAG, decodeStringXor("") + e.getMessage());
                AppLog.printStackTrace(AppConstants.APPLOGTAG, e);
            } finally {
                // The finally block runs after both branches and after the catch, so an identifier
                // that is still null or empty at that point is replaced from a second secure
                // setting, which may itself be null.
                if (advertisingId == null || advertisingId.isEmpty() || advertisingId.length() == 0)
                    advertisingId = Settings.Secure.getString(context.getContentResolver(), decodeStringXor(""));
            }
            // These puts share one try block: if any of them throws, the later keys, such as width
            // and height, are left out of the object.
            jObj.put(AppJSInterface.decodeString(""), advertisingId);
            jObj.put(decodeStringXor(""), Build.VERSION.RELEASE);
            jObj.put(AppJSInterface.decodeString(""), decodeStringXor(""));
            // getLocalIpAddress can return null, and putting null into an org.json object removes
            // the key rather than storing a null value.
            jObj.put(AppJSInterface.decodeString(""), getLocalIpAddress());
            TimeZone timeZone = TimeZone.getDefault();
            // The offset is in milliseconds and includes daylight saving at the current instant;
            // for example, UTC+2 gives "7200000".
            int offsetFromUtc = timeZone.getOffset(new Date().getTime());
            jObj.put(decodeStringXor(""), offsetFromUtc + "");
            // Whole seconds since the epoch, truncated and sent as a string; for example, 5,999 ms
            // gives "5".
            jObj.put(AppJSInterface.decodeString(""),
                    (int) (System.currentTimeMillis()/1000) + "");
            jObj.put(decodeStringXor(""), width + "");
            jObj.put(AppJSInterface.decodeString(""), height + "");
        } catch (Exception e) {
            AppLog.e(AppConstants.APPLOGTAG, decodeStringXor("") + e.getMessage());
            AppLog.printStackTrace(AppConstants.APPLOGTAG, e);
        }
        try {
            AppLog.d(AppConstants.APPLOGTAG, AppJSInterface.decodeString(""));
            jObj.put(decodeStringXor(""), telephonyManager.getNetworkCountryIso());
            jObj.put(AppJSInterface.decodeString(""), telephonyManager.getNetworkOperator());
            jObj.put(decodeStringXor(""), telephonyManager.getNetworkOperatorName());
        } catch (Exception e) {
            AppLog.e(AppConstants.APPLOGTAG, AppJSInterface.decodeString("") + e.getMessage());
            AppLog.printStackTrace(AppConstants.APPLOGTAG, e);
        }
        try {
            // These two keys are always sent with empty values.
            jObj.put(decodeStringXor(""), "");
            jObj.put(AppJSInterface.decodeString(""), "");
        } catch (Exception e) {
            AppLog.e(AppConstants.APPLOGTAG, decodeStringXor("") + e.getMessage());
        }
        try {
            jObj.put(AppJSInterface.decodeString(""), Build.MANUFACTURER);
            jObj.put(decodeStringXor(""), Build.MODEL);
        } catch (Exception e) {
            AppLog.e(AppConstants.APPLOGTAG, AppJSInterface.decodeString("") + e.getMessage());
        }
        String networkType = "";
        // Without this permission the connection-type key is never added, while the network-type
        // key at the end is still added as an empty string.
        if (context.checkCallingOrSelfPermission(decodeStringXor("")) == PackageManager.PERMISSION_GRANTED) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(AppJSInterface.decodeString(""));
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean m = mobile != null ? mobile.getState() == NetworkInfo.State.CONNECTED || mobile.getState() == NetworkInfo.State.CONNECTING : false;
                boolean w = wifi != null ? wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING : false;
                String cType = "";
                // Wi-Fi wins when both are connected or connecting, and the mobile subtype is only
                // worked out in the mobile branch, so networkType stays empty on Wi-Fi.
                if (w) {
                    cType = decodeStringXor("");
                } else if (m) {
                    cType = AppJSInterface.decodeString("");
                    networkType = getMobileNetworkType(mobile);
                }
                jObj.put(decodeStringXor(""), cType);
            } catch (Exception e) {
                AppLog.e(AppConstants.APPLOGTAG, AppJSInterface.decodeString("") + e.getMessage());
            }
        }
        try {
            // A missing package info is swallowed silently, and a null versionName removes the
            // key.
            String appversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            jObj.put(decodeStringXor(""), appversion);
            jObj.put(AppJSInterface.decodeString(""), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {}
        try {

            SharedPreferences preferences = context.getSharedPreferences(decodeStringXor(""), Context.MODE_PRIVATE);
            // An empty string is sent when no value has been stored under the key.
            jObj.put(AppJSInterface.decodeString(""), preferences.getString(decodeStringXor(""),""));
        } catch (Exception e) {}
        try {
            jObj.put(AppJSInterface.decodeString(""), context.getPackageName());
        } catch (Exception e) {}
        try {
            jObj.put(decodeStringXor(""), Locale.getDefault().toString());
        } catch (Exception e) {}
        try {
            jObj.put(AppJSInterface.decodeString(""), isTrackingEnabled);
        } catch (JSONException e){}
        try {
            jObj.put(decodeStringXor(""), networkType);
        } catch (JSONException e){}
        try {
            jObj.put(AppJSInterface.decodeString(""), AppTracker.getAgeRange());
        } catch (Exception e) {

        }
        try {
            jObj.put(decodeStringXor(""), AppTracker.getGender());
        } catch (Exception e) {

        }
        try {
            jObj.put(AppJSInterface.decodeString(""), AppTracker.getFramework());
        } catch (Exception e) {
        }
        try {
            // Sends an empty value when either package is installed and the decoded string when
            // neither is.
            jObj.put(decodeStringXor(""), (hasKnownPackage(context)) ? "" : AppJSInterface.decodeString(""));
        } catch (Exception e) {
        }
        AppLog.d(AppConstants.APPLOGTAG, decodeStringXor("") + jObj.toString());
        return jObj;
    }

    /**
     * Returns the first non-loopback address in the order the interfaces and addresses are listed,
     * which can be IPv4 or IPv6 and can be a link-local address; it returns null on a
     * SocketException or when only loopback addresses exist.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()){
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            AppLog.printStackTrace(AppConstants.APPLOGTAG, ex);
        }
        return null;
    }

    /**
     * Groups the radio subtype into three labels; cases with no body fall through, so 1xRTT shares
     * the first label with CDMA. Any subtype not listed, such as NETWORK_TYPE_UNKNOWN or
     * NETWORK_TYPE_NR, leaves the result empty.
     */
    private static String getMobileNetworkType(NetworkInfo info) {
        String networkType = "";
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:

            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:

            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = decodeStringXor("");
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkType = AppJSInterface.decodeString("");
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = decodeStringXor("");
                break;

            default:
                break;
        }
        return networkType;
    }

    /**
     * Each loop pass handles up to two characters from the end: the last one is XORed with 'G' and
     * the one before it with '2', alternating toward the start. For length 3 the masks are G, 2,
     * G; for length 4 they are 2, G, 2, G. An empty input returns an empty string, and because XOR
     * undoes itself, applying the method twice gives back the input.
     */
    public static String decodeStringXor(String key) {
        char[] ch = key.toCharArray();
        char[] buffer = new char[ch.length];
        for(int i = ch.length-1; i >= 0; i--) {
            buffer[i]= (char)(ch[i] ^ 'G');
            // Stops when the 'G' step has just reached index 0 (odd lengths), so the pre-decrement
            // below never reaches -1.
            if(i == 0)
                break;
            // The pre-decrement moves to the next character down before indexing, and the loop's
            // own i-- then steps past it, so each pass covers two positions.
            buffer[--i] = (char)(ch[i] ^ '2');
        }
        return new String(buffer);
    }

    // hidden strings are kept as they are given
    public static String decode(String key) {
        return key;
    }

    /**
     * Returns true if either package is installed; a name that decodes to null or empty counts as
     * not installed.
     */
    private static boolean hasKnownPackage(Context context) {
        String firstPackage = AppJSInterface.decodeString("");
        String secondPackage = decodeStringXor("");

        return isPackageInstalled(context, firstPackage) || isPackageInstalled(context, secondPackage);
    }

    /**
     * Returns 0 on anything that is not a tablet; on a tablet it returns the larger of the two bar
     * heights, for example 56 for resources of 48 and 56 pixels.
     */
    public static int getBiggerNaviBarHeight(Context context) {
        int diff = 0;
        if (isTablet(context)) {
            int width = getNavigationBarHeight(context, 1);
            int height = getNavigationBarHeight(context, 2);
            diff = height > width ? height : width;
        }
        return diff;
    }

    /**
     * Only the width is reduced, and only on tablets: for example, 1280 by 800 with a 56-pixel bar
     * gives 1224 by 800.
     */
    public static int[] getCommonWidthHeight(Context context) {
        int[] widthHeight;
        int nHeight = getBiggerNaviBarHeight(context);
        if (nHeight > 0) {
            widthHeight = getScreenWidthHeight(context);
            widthHeight[0] = widthHeight[0] - nHeight;
        } else
            widthHeight = getScreenWidthHeight(context);
        return widthHeight;
    }

    /**
     * getIdentifier returns 0 when no such resource exists, which gives a height of 0; an
     * orientation of 1 picks one resource name and any other value picks the other.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {
        Resources resources =  context.getResources();
        int id = resources.getIdentifier(
                orientation == 1 ?
                        AppJSInterface.decodeString("") :
                        decodeStringXor(""),
                AppJSInterface.decodeString(""),
                decodeStringXor(""));
        return id > 0 ?
                resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Returns a new array on every call, so callers such as getCommonWidthHeight can change it in
     * place.
     */
    public static int[] getScreenWidthHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(AppJSInterface.decodeString("")))
                .getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels,
            metrics.heightPixels};
    }
    
    /**
     * A null or empty name returns false without querying the package manager;
     * NameNotFoundException also gives false, while any other exception reaches the caller.
     */
    public static boolean isPackageInstalled(Context ctx, String pkg){
        boolean rv;
        try {
            if(pkg == null || "".equals(pkg))
                rv = false;
            else {
                ctx.getPackageManager().getPackageInfo(pkg, 0);
                rv = true;
            }
        } catch(PackageManager.NameNotFoundException e) {
            rv = false;
        }
        return rv;
    }

    /**
     * Masks out the screen-size bits of screenLayout, so both LARGE and XLARGE configurations
     * count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
