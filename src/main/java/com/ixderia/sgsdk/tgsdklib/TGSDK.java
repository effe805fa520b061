/*
 * Runs one lazily created instance behind static methods that start an ad and analytics SDK, send
 * counter events, forward ad calls and user login or register requests, and pass activity
 * lifecycle calls to the ad service. Initialization follows a fixed order: guard against a repeat
 * or concurrent call, store the app and channel ids in the shared sdkConfig map, let setupContext
 * capture the context, main-thread handler, device id, locale and manifest flags and create the ad
 * service, then let checkBestSite start the site speed test and the heartbeat. Most public entry
 * points return early while initFailed is set, and the lifecycle hooks act only when initialized
 * is set. Every request sent here reports to the one shared counterListener, and user requests
 * park the caller's callback in serviceCallbacks, keyed by the request.
 */
package com.ixderia.sgsdk.tgsdklib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.ixderia.sgsdk.tgsdklib.counter.CounterQueue;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.request.BaseRequest;
import com.ixderia.sgsdk.tgsdklib.request.CounterRequest;
import com.ixderia.sgsdk.tgsdklib.request.InitRequest;
import com.ixderia.sgsdk.tgsdklib.request.PartnerBindRequest;
import com.ixderia.sgsdk.tgsdklib.request.PartnerLoginRequest;
import com.ixderia.sgsdk.tgsdklib.request.PartnerRegisterRequest;
import com.ixderia.sgsdk.tgsdklib.request.PlatformLoginRequest;
import com.ixderia.sgsdk.tgsdklib.request.PlatformRegisterRequest;
import com.ixderia.sgsdk.tgsdklib.event.CounterEvent;
import com.ixderia.sgsdk.tgsdklib.event.EventDispatcher;
import com.ixderia.sgsdk.tgsdklib.event.InitEvent;
import com.ixderia.sgsdk.tgsdklib.event.InitFailedEvent;
import com.ixderia.sgsdk.tgsdklib.event.PaymentEvent;
import com.ixderia.sgsdk.tgsdklib.event.TimerEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

@SuppressWarnings({"unused", "deprecation"})
public class TGSDK {
	public final static String LOG_TAG = "TGSDK";
	
	// Set from the initialize argument, or in the deprecated initSDK taken from the "appid" entry
	// of sdkConfig when the argument is empty.
	public 	String						appID = null;
	public 	String						publisherID = null;
	public 	String						channelID = null;
	// Filled by setupContext from ANDROID_ID, read through Settings.System.
	public	String						udid = null;
	// PaymentCounter sends this as the user id and uses an empty string while it is null.
	public	String						tgid = null;
	// Loaded from the preferences key that saveUserRegisterDate writes; it is an empty string when
	// nothing has been saved.
	public  String                      userRegisterDate = null;
	// Turned on by manifest TGSDK_DEBUGENV "yes", by any non-empty TGSDK_FORCEADSDK, or by
	// setDebugModel; setupContext only ever sets it to true.
	public 	boolean						debugEnv = false;
	public  boolean						enableLog = false;
	// Stays null unless the resources configuration reports a locale.
	public	Locale						location = null;
	
	// isWIFI, preloadAdOnlyWIFI and the preference helpers use this without a null check, so an
	// initialize call must have stored it first.
	Context									context = null;
	// Created by setupContext; the counter and ad forwarders call it without a null check, so they
	// rely on setupContext having run.
	TGSDKAD									adService = null;
	// String store for appid, channelid, publisherid, hosts, debugForceADSDK, heartbeatInterval
	// and whatever the config loader adds; a missing key reads as null.
	private Map<String, String>				sdkConfig = new HashMap<String, String>();	
	
	// The user request methods put the caller's callback here before sending, so result handling
	// can find the callback from the request object.
	Map<BaseRequest, TGSDKServiceResultCallBack>	serviceCallbacks = new HashMap<BaseRequest, TGSDKServiceResultCallBack>();
	
	// The lifecycle hooks forward only while this is true, and an init call made while it is true
	// reports success at once.
	boolean									initialized = false;
	// Set when an init attempt really starts; any later init call returns without calling its
	// callback.
	boolean									initializing = false;
    // Set by initialize when arguments or manifest data are invalid, and cleared when a valid
    // attempt starts; most public methods log and return while it is true.
    private boolean							initFailed = false;
	// Created only when null by startHeartbeat; onPause cancels it and sets it to null so onResume
	// can start a new one.
	private Timer							heartbeatTimer = null;
	// Same lifecycle as heartbeatTimer, managed by startSessionTimer and onPause.
	private Timer							sessionTimer = null;

    // Sent as bundle_id with every counter; it stays an empty string when the package name is
    // null.
    private String bundleId = "";

    // Bound to the main looper by setupContext; runAtUIThread posts through it.
    private Handler mainHandler = null;
    
	//! sigleton 
    private static TGSDK instance = null;
    // Synchronized so that concurrent first calls still create exactly one instance.
    public static synchronized TGSDK getInstance(){
	    if (instance==null)
	    	instance = new TGSDK();
	    return instance;
    }
    
    // setup basic component
    private static void setupContext(Context ctx)
    {
    	// Each setup call replaces the stored context with the one passed in.
    	getInstance().context = ctx;
    	
        if (getInstance().mainHandler == null) {
            // Only the first setup creates the handler; later calls keep the existing one.
            getInstance().mainHandler = new Handler(ctx.getMainLooper()); //setup main thread handler
        }

        if (ctx.getApplicationContext().getPackageName() == null) {
            Log.w(TGSDK.LOG_TAG, "Could not get package name");
        } else {
            getInstance().bundleId = ctx.getApplicationContext().getPackageName();
        }

        getInstance().udid = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
        // Reads the same preferences file that saveTgid, loadTgid and saveUserRegisterDate use.
        getInstance().userRegisterDate = getInstance().context.getSharedPreferences("com.ixderia.tgsdk", Context.MODE_PRIVATE).getString("userRegisterDate",  "");

        Resources resources = ctx.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                // The previous locale is kept when the configuration reports none.
                if (configuration.locale != null)
                    getInstance().location = configuration.locale;
            }
        }
        // Any exception while reading manifest meta-data is swallowed; flags read so far stay set
        // and the ad service below is still created.
        try {
            Context g_ctx =  ctx.getApplicationContext();
            ApplicationInfo appinfo = g_ctx.getPackageManager().getApplicationInfo(g_ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (appinfo != null) {
                Bundle bundle = appinfo.metaData;
                if (bundle != null) {
                    String debugEnv = bundle.getString("TGSDK_DEBUGENV");
                    // Compared without regard to case, so "YES" or "Yes" also switch the flag on.
                    if (debugEnv != null && debugEnv.equalsIgnoreCase("yes")) {
                        getInstance().debugEnv = true;
                    }

                    String enableLog = bundle.getString("TGSDK_ENABLELOG");
                    if (enableLog != null && enableLog.equalsIgnoreCase("yes")) {
                        getInstance().enableLog = true;
                    }

                    String testServer = bundle.getString("TGSDK_TESTSERVER");
                    if (testServer != null && testServer.equalsIgnoreCase("yes")) {
                        // Overwrites the two host keys in sdkConfig with the values set in
                        // enableTestServer.
                        enableTestServer();
                    }

                    String forceADSDK = bundle.getString("TGSDK_FORCEADSDK");
                    // Any non-empty value forces debug mode and is stored under debugForceADSDK.
                    if (forceADSDK != null && forceADSDK.length() > 0) {
                        getInstance().debugEnv = true;
                        setSDKConfig("debugForceADSDK", forceADSDK);
                    }
                }
            }
        } catch (Exception e) {

        }

    	// Runs last, after the flags and config entries above are in place.
    	getInstance().adService = TGSDKAD.setup(ctx);
    }

    private static void loadConfig(Context ctx, String configFileName){
        // A named file is tried first; a parser, SAX or IO failure is printed and the default
        // loader runs instead, so a broken name still leaves a config loaded.
        if(configFileName != null && configFileName.length() != 0) {
            try {
                TGSDKUtil.loadConfigPlist(ctx, configFileName);
            }catch (ParserConfigurationException e){
                e.printStackTrace();
                TGSDKUtil.loadConfigPlist(ctx);
            }catch (SAXException e){
                e.printStackTrace();
                TGSDKUtil.loadConfigPlist(ctx);
            }catch (IOException e){
                e.printStackTrace();
                TGSDKUtil.loadConfigPlist(ctx);
            }
        } else
            TGSDKUtil.loadConfigPlist(ctx);
    }
	
	//测速，选择最快的站点
    private static void checkBestSite(TGSDKServiceResultCallBack callback){
    	// The speed test reports to a BestSiteCallback that wraps the caller's callback, and the
    	// heartbeat starts at once without waiting for it; startHeartbeat does nothing unless
    	// heartbeatInterval is already configured.
    	TGSDKUtil.testBestSite(false,new BestSiteCallback(callback));
    	getInstance().startHeartbeat();
    }

	public static String getSDKConfig(String key){
        // Returns null for a key that was never set.
        return getInstance().sdkConfig.get(key);
	}
	
	public static void setSDKConfig(String key, String value){
		// Each write is logged and replaces any earlier value for the key.
		TGSDKUtil.debug("TGSDKConfig[ " + key + " ] = " + value);
		getInstance().sdkConfig.put(key, value);
	}
	
	// Three outcomes: already initialized calls onSuccess(null, null), an attempt in progress
	// returns with no callback, and otherwise the setup runs with these ids.
	@Deprecated
	public static synchronized void initSDK(Context ctx, String appid, String pid, String channelid, boolean debugEnv, String cfgname, TGSDKServiceResultCallBack callback)	{
		if (getInstance().initialized) {
			TGSDKUtil.warning("[Waring] TGSDK has init do not try again.");
			if (callback != null) {
				callback.onSuccess(null, null);
			}
			return;
		}
		
		if (getInstance().initializing) {
			TGSDKUtil.warning("[Waring] TGSDK is initing...wait please.");
			return;
		}
		
		getInstance().initializing = true;
		
		setupContext(ctx);
        loadConfig(ctx, cfgname);

    	// A non-empty argument wins and is written to sdkConfig; otherwise the field takes the
    	// value read from the loaded config file.
    	if(appid != null && appid.length() > 0) {
    		getInstance().appID = appid;
    		setSDKConfig("appid", appid);
    	} else { 
    		getInstance().appID = getSDKConfig("appid");
    		appid = getSDKConfig("appid");
    	}
    	if(pid != null && pid.length() > 0)	{
    		getInstance().publisherID = pid;
    		setSDKConfig("publisherid", pid);
    	} else {
    		getInstance().publisherID = getSDKConfig("publisherid");
    		pid = getSDKConfig("publisherid");
    	}
    	if(channelid != null && channelid.length() > 0){
    		getInstance().channelID = channelid;
    		setSDKConfig("channelid", channelid);
    	}	else {
    		getInstance().channelID = getSDKConfig("channelid");
    		channelid = getSDKConfig("channelid");
    	}
    	
    	// The callback is handed on and is only reached through the best-site result.
    	checkBestSite(callback);
	}

	// Same guards as the other initSDK; ids come only from the default config file.
	@Deprecated
	public static synchronized void initSDK(Context context, TGSDKServiceResultCallBack callback) {
		if (getInstance().initialized) {
			TGSDKUtil.warning("[Waring] TGSDK has init do not try again.");
			if (callback != null) {
				callback.onSuccess(null, null);
			}
			return;
		}
		
		if (getInstance().initializing) {
			TGSDKUtil.warning("[Waring] TGSDK is initing...wait please.");
			return;
		}
		
		getInstance().initializing = true;
		setupContext(context);
        loadConfig(context, null);
        checkBestSite(callback);
	}

	// Same guards; ids come from the named config file, or from the default one if that fails to
	// load.
	@Deprecated
	public static synchronized void initSDK(Context context,String configFileName, TGSDKServiceResultCallBack callback) {
		if (getInstance().initialized) {
			TGSDKUtil.warning("[Waring] TGSDK has init do not try again.");
			if (callback != null) {
				callback.onSuccess(null, null);
			}
			return;
		}
		
		if (getInstance().initializing) {
			TGSDKUtil.warning("[Waring] TGSDK is initing...wait please.");
			return;
		}
		
		getInstance().initializing = true;
		setupContext(context);
        loadConfig(context, configFileName);
        checkBestSite(callback);
		
	}

	// reads TGSDK_APPID and TGSDK_CHANNELID from the manifest meta-data
	public static synchronized void initialize(Context context, TGSDKServiceResultCallBack callback) {
		// The application context is used for the package lookup, but the caller's context is what
		// gets passed on.
		Context ctx = context.getApplicationContext();
		PackageManager pm = ctx.getPackageManager();
		String appid;// 游戏AppId
		String channelID;

		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData; // 获取metaData
			
			// Missing meta-data counts as a missing app id, so the attempt fails with the same
			// message.
			if(metaData == null)
			{
				getInstance().initFailed = true;
				if(callback != null)
					callback.onFailure(null, "TGSDK_APPID not found in AndroidManifest");
				return;
			}
			appid = metaData.getString("TGSDK_APPID");
			// Read as an int with default 10035 and turned into a string: meta-data 20001 gives
			// "20001", and a missing key gives "10035"; a value stored as a string rather than an
			// integer also yields the default.
			channelID = String.valueOf(metaData.getInt("TGSDK_CHANNELID", 10035));
			if (appid == null || appid.length() == 0) {
				getInstance().initFailed = true;
				if(callback != null)
					callback.onFailure(null, "TGSDK_APPID not found in AndroidManifest");
				return;
            }
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			getInstance().initFailed = true;
			if(callback != null)
				callback.onFailure(null, e.getLocalizedMessage());
			return;
		}

		initialize(context, appid, channelID, callback);

	}

	public static synchronized void initialize(Context context, String appid, TGSDKServiceResultCallBack callback) {
		// Callers that have no channel get the default "10035", the same default the manifest path
		// uses.
		String channelID = "10035";
		initialize(context, appid, channelID, callback);
	}

	// Checks run in order: already initialized reports success, an attempt in progress returns
	// silently, then null context, empty appid or empty channelID set initFailed and return
	// without calling the callback.
	public static synchronized void initialize(Context context, String appid, String channelID, TGSDKServiceResultCallBack callback) {

		TGSDK client = TGSDK.getInstance();
        if (client.initialized) {
            TGSDKUtil.warning("[Waring] TGSDK has init do not try again.");
            if (callback != null) {
                callback.onSuccess(null, null);
            }
			return;
        }

        if (client.initializing) {
            TGSDKUtil.warning("[Waring] TGSDK is initing...wait please.");
			return;
		}

        if (context == null) {
        	Log.e(TGSDK.LOG_TAG, "Your context is null,TGSDK could not init!!!");
            client.initFailed = true;
			return;
        } 
        
        // The context is stored even when a later argument check fails.
        client.context = context;
        
        if(appid != null && appid.length() != 0) {
        	client.appID = appid;
        	setSDKConfig("appid", appid);
        } else {
        	Log.e(TGSDK.LOG_TAG, "Your appid is null or empty, TGSDK could not init!!!");
            client.initFailed = true;
			return;
        }

        if(channelID != null && channelID.length() != 0){
        	client.channelID = channelID;
        	setSDKConfig("channelid", channelID);
		} else {
			Log.e(TGSDK.LOG_TAG, "Your channelid is null or empty, TGSDK could not init!!!");
            client.initFailed = true;
			return;
		}

        // publisherid is the same as channelid
        client.publisherID = channelID;
        setSDKConfig("publisherid", channelID);

        // Set only once appid and channelid pass, so a call with bad arguments blocks no later
        // call; an earlier failed attempt stops blocking the gated entry points.
        client.initializing = true;
        client.initFailed = false;
        // setupContext must run before checkBestSite, because the heartbeat and later calls need
        // the context, the handler and the ad service.
        setupContext(context);
        checkBestSite(callback);
    }
	
    /*
	 * @MethodName :isWIFI
	 * @Description:return type :2:无网络 0:数据流量，1：WiFi
	 */
	public static int isWIFI() {
		// Wi-Fi is checked first, so a device with both Wi-Fi and mobile up reports 1; a network
		// that is only connecting already counts as connected.
		int result = 2;
		Context cx= getInstance().context;
		ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if (cm == null) // 无网络
			result = 2;
		else {
			NetworkInfo networkinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkinfo != null && networkinfo.isConnectedOrConnecting()) // wifi
				result = 1;
			else // 数据流量
			{
				networkinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
					result = 0;
				} else // 无网络
					result = 2;
			}
		}
		return result;
	}
	
	// An empty map goes in, so only country_id and bundle_id are sent.
	public static synchronized void SendCounter(String eventname, boolean immediate) {
		HashMap<String, String> params = new HashMap<String, String>();
		SendCounter(eventname, params, immediate);
	}
	
	public static synchronized void SendCounter(String eventname) {
		// Defaults to sending immediately.
		SendCounter(eventname, true);
	}
	
	public static synchronized void SendCounter(String eventname, HashMap<String, String> params) {
		SendCounter(eventname, params, true);
	}
	
	// Keys are added to the caller's JSONObject itself; a null params becomes a fresh object. The
	// request goes out before the event is dispatched to local listeners.
	public static synchronized void SendCounter(String eventname, JSONObject params, boolean immediate) {
		if (getInstance().initFailed) {
				Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
				return;
		}  
		if (params == null){
			params = new JSONObject();
		}
		// country_id is added only when the ad service reports one.
		String country_id = TGSDK.getInstance().adService.getCountryId();
		if(country_id != null){
			try {
				params.put("country_id", country_id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// The marker name is matched without regard to case; such an event goes to the server as
		// "payment" and is dispatched as a PaymentEvent instead of a CounterEvent.
		boolean isPayment = eventname.equalsIgnoreCase("__tgsdk_payment__");
		if(isPayment)
			eventname = "payment";
		try {
			params.put("bundle_id", getInstance().bundleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//参数准备就绪,开始向服务器发送数据
		
		CounterRequest request = new CounterRequest(eventname,params);
		request.listener = getInstance().counterListener;
		// The static counterSeq is shared with the other overload and checkCounter; it is read and
		// then incremented, so the first request sent gets 1.
		request.seq = counterSeq++;
		request.immediate = immediate;
		request.send();
		
		//end counter
		
		//产生事件提供给其他监听者
		if (isPayment) {
			// parser the value
			PaymentEvent pe = new PaymentEvent();
			
			try {
				// JSONObject.get throws when a key is absent, so a missing payment field skips
				// dispatching the PaymentEvent, although the counter request was already sent.
				pe.paymentMethod = String.valueOf(params.get("paymentMethod"));
				pe.productId = String.valueOf(params.get("productId"));
				pe.paymentAmount = String.valueOf(params.get("paymentAmount"));
				pe.transactionId = String.valueOf(params.get("transactionId"));
				pe.goodsAmount = String.valueOf(params.get("goodsAmount"));
				pe.currency = String.valueOf(params.get("currency"));
				pe.quantity = String.valueOf(params.get("quantity"));
				EventDispatcher.getInstance().dispatch(pe);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			CounterEvent ce = new CounterEvent(eventname, params);
			EventDispatcher.getInstance().dispatch(ce);
		}
		//end event
	}
	
	// Same flow as the JSONObject variant, but the caller's HashMap is what gets mutated and sent.
	public static synchronized void SendCounter(String eventname, HashMap<String, String> params, boolean immediate) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}  
		if (params == null){
			params = new HashMap<String, String>();
		}
		String country_id = TGSDK.getInstance().adService.getCountryId();
		if(country_id != null){
			params.put("country_id", country_id);		
		}
		boolean isPayment = eventname.equalsIgnoreCase("__tgsdk_payment__");
		if(isPayment)
			eventname = "payment";
		params.put("bundle_id", getInstance().bundleId);
		//参数准备就绪,开始向服务器发送数据
		
		CounterRequest request = new CounterRequest(eventname,params);
		request.listener = getInstance().counterListener;
		request.seq = counterSeq++;
		request.immediate = immediate;
		request.send();
		
		//end counter
		
		//产生事件提供给其他监听者
		if (isPayment) {
			// parser the value
			PaymentEvent pe = new PaymentEvent();
			// HashMap.get returns null for a missing field, so the event is still dispatched with
			// that field set to null.
			pe.paymentMethod = params.get("paymentMethod");
			pe.productId = params.get("productId");
			pe.paymentAmount = params.get("paymentAmount");
			pe.transactionId = params.get("transactionId");
			pe.goodsAmount = params.get("goodsAmount");
			pe.currency = params.get("currency");
			pe.quantity = params.get("quantity");

			EventDispatcher.getInstance().dispatch(pe);
		} else {
			CounterEvent ce = new CounterEvent(eventname, params);
			EventDispatcher.getInstance().dispatch(ce);
		}
		//end event
	}

	// Builds the payment map and sends it under the payment marker with immediate delivery; it
	// carries every key the PaymentEvent reads.
	public static synchronized void PaymentCounter(String productId, String paymentMethod, String transactionId, String currency, float unitPrice,
			int quantity, float paymentAmount , int goodsAmount) {
		String userId = getInstance().tgid;
		if(userId==null)
			userId = "";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("paymentMethod", 		paymentMethod);
		params.put("productId", 			productId);
		// Numbers become strings through String.valueOf, e.g. paymentAmount 4.5f gives "4.5" and
		// quantity 3 gives "3".
		params.put("paymentAmount", 		String.valueOf(paymentAmount));
		params.put("transactionId", 		transactionId);
		params.put("unitPrice", 			String.valueOf(unitPrice));
		params.put("transactionStatus", 	"0");
		params.put("quantity", 				String.valueOf(quantity));
		params.put("currency", 				currency);
		params.put("userid", 				userId);
		params.put("goodsAmount", 			String.valueOf(goodsAmount));
		SendCounter("__tgsdk_payment__", params);
	}

	// resend a pending counter request, if any
	public static synchronized void checkCounter() {
		// The requeued request gets a fresh sequence number and the shared listener, and keeps its
		// stored immediate flag.
		CounterRequest request = CounterQueue.getInstance().nextCounter();
		if (request != null) {
			request.seq = counterSeq++;
			request.listener = getInstance().counterListener;
			request.send();
		}
	}

	// Like the other ad forwarders below, this only logs and returns while initFailed is set.
	public static void showAdScene(String scene) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		getInstance().adService.reportADPreShow(scene);
	}

	public static boolean couldShowAd(String scene) {
		return couldShowAd(scene, null);
	}

	public static boolean couldShowAd(String scene, String menu) {
		// Reports false when the SDK failed to initialize, so callers never try to show an ad in
		// that state.
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return false;
		}
		return getInstance().adService.couldShow(scene, menu);
	}
	
	public static void reportAdRejected(String scene) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		getInstance().adService.reportADRejected(scene);
	}
	
	// Daemon timer that fires at once and then every 300000 ms (5 × 60 × 1000); a second call
	// while one is running changes nothing.
	final void startSessionTimer(){
		if(sessionTimer == null){
			sessionTimer = new Timer(true);
			int sessionInterval = 5 * 60 * 1000; //5 min
			sessionTimer.schedule(new SessionTimerTask(TGSDK.this), 0, sessionInterval);
		}
	}
	//! 	ADSDK
	public static void setRewardVideoADListener(ITGRewardVideoADListener listener){
		getInstance().adService.setRewardVideoADListener(listener);
	}
	
	public static void setADListener(ITGADListener listener){
		getInstance().adService.setADListener(listener);
	}
	
	public static void setADMonitorListener(ITGADMonitorListener listener){
		getInstance().adService.setMonitorListener(listener);
	}
	
	public static synchronized void preloadAd(){
		preloadAd(null);
	}

	public static synchronized void preloadAd(ITGPreloadListener listener) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		// Posts the preload through mainHandler, so it runs on the main thread after this call
		// returns.
		getInstance().runAtUIThread(new PreloadAdAction(listener));
	}
	
	public static synchronized void preloadAdOnlyWIFI(){
		preloadAdOnlyWIFI(null);
	}

	public static synchronized void preloadAdOnlyWIFI(ITGPreloadListener listener) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}

		// Preloads when no ConnectivityManager exists, when Wi-Fi is up, or when mobile is also
		// down; it refuses only when mobile is up without Wi-Fi.
		Context cx= getInstance().context;
		ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Activity.CONNECTIVITY_SERVICE);
		if (cm == null){ //无网络
			preloadAd(listener);
		} else {
			NetworkInfo networkinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkinfo != null && networkinfo.isConnectedOrConnecting()){
				//wifi
				preloadAd(listener);
			}
			else //数据流量
			{
				networkinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
					// A null listener makes the refusal silent.
					if (listener != null)
						listener.onPreloadFailed("","NOWIFI");
				} else {
					preloadAd(listener);
				}
			}
		}
	}
	
	public static void enableTestServer() {
		// Only overwrites two sdkConfig entries, so a call after setup still changes the hosts for
		// later reads.
		setSDKConfig("tgPublicHost", "publichost.example");
		setSDKConfig("tgSocialHost", "socialhost.example");
	}
	
	//debug merhod
	public static synchronized void setDebugModel(boolean debug){
    	// The values are applied even after init has started, with only a warning; since the
    	// manifest flags can only switch debug on, setDebugModel(false) before init can still end
    	// up true.
    	TGSDK client = getInstance();
        if (client.initializing || client.initialized){
        	Log.w(LOG_TAG, "You must to call setDebugModel before call TGSDK init method!");
        }
        client.debugEnv = debug;
        client.enableLog = debug;
    }	
		
	// Returns null when the SDK failed to initialize.
	public static String getCPImagePath(String adid) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return null;
		}
		return getInstance().adService.getCPImagePath(adid);
	}
	
	public static void showCPView(String adid) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		getInstance().adService.showCPView(adid);
	}
	
	public static void reportCPClick(String adid) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		getInstance().adService.reportCPClick(adid);
	}
	
	public static void reportCPClose(String adid) {
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		}
		getInstance().adService.reportCPClose(adid);
	}
	
	
	
	// The ShowAdAction is queued on the activity's UI thread, so the ad starts after this method
	// returns.
	public static synchronized void showAd(final Activity ctx, String scene, String menufrom){
		if (getInstance().initFailed) {
			Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
			return;
		} 
		ctx.runOnUiThread(new ShowAdAction(ctx, scene, menufrom));
	}
	
	// Passes menufrom in the scene position and null as the menu.
	public static synchronized void showAd(final Activity ctx, String menufrom) {
		showAd(ctx, menufrom, null);
	}
	
	// This hook and the others below forward only once initialized is set.
	public static synchronized void onActivityResult(Activity activity,
			int requestCode, int resultCode, Intent data) {
		if (getInstance().initialized) {
			getInstance().adService.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public static synchronized void onDestroy(Activity activity) {
		if (getInstance().initialized) {
			getInstance().adService.onDestroy(activity);
		}
	}

	// Both timers are cancelled and set to null, so the next onResume creates new ones instead of
	// finding stale instances.
	public static synchronized void onPause(Activity activity) {
		if (getInstance().initialized) {
			getInstance().adService.onPause(activity);
			if(getInstance().sessionTimer != null){
				getInstance().sessionTimer.cancel();
				getInstance().sessionTimer = null;
			}
			if(getInstance().heartbeatTimer != null) {
				getInstance().heartbeatTimer.cancel();
				getInstance().heartbeatTimer = null;
			}
		}
	}

	public static synchronized void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if (getInstance().initialized) {
			getInstance().adService.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
		}
	}
	
	// Order: an immediate "session" counter, then the ad service, then restart of the session
	// timer and the heartbeat.
	public static synchronized void onResume(Activity activity) {
		if (getInstance().initialized) {
			SendCounter("session");
			getInstance().adService.onResume(activity);
			getInstance().startSessionTimer();
			getInstance().startHeartbeat();
		}
	}

	public static synchronized void onStart(Activity activity) {
		if (getInstance().initialized) {
			getInstance().adService.onStart(activity);
		}
	}

	public static synchronized void onStop(Activity activity) {
		if (getInstance().initialized) {
			getInstance().adService.onStop(activity);
		}
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public void runAtUIThread(Runnable r)
	{
	    // mainHandler is null until setupContext has run.
	    mainHandler.post(r);
	}
	
    //! Data Counter
    private static int counterSeq = 1;
    // One listener bound to this instance handles the results of every counter, init and user
    // request sent here.
    BaseRequest.Listener counterListener = new RequestResultHandler(this);
    
    private void startHeartbeat(){
        // The interval is in seconds: "30" schedules every 30000 ms with a first run at once; a
        // missing, empty, unparseable or zero value starts no timer.
        String strInterval = getSDKConfig("heartbeatInterval");
        if (strInterval == null || strInterval.length() == 0)
            return ;

        int heartbeatInterval = 0;
        try{
            heartbeatInterval = Integer.parseInt(strInterval);
        }catch (NumberFormatException e){

        }

        if (heartbeatInterval == 0)
            return ;

        if (heartbeatTimer == null){
            heartbeatTimer = new Timer(true);
            heartbeatTimer.schedule(new HeartbeatTimerTask(TGSDK.this), 0, heartbeatInterval * 1000);
        }
    }

    void saveTgid(String id) {
        // A null id is ignored; commit writes synchronously to the preferences file.
        if (id != null) {
            context.getSharedPreferences("com.ixderia.tgsdk", Context.MODE_PRIVATE).edit().putString("tgid", id).commit();
        }
    }

    String loadTgid() {
        // Returns an empty string when no tgid has been saved.
        return context.getSharedPreferences("com.ixderia.tgsdk", Context.MODE_PRIVATE).getString("tgid", "");
    }

    void saveUserRegisterDate(String date) {
        // A null or empty date leaves any stored date in place.
        if (date != null && date.length() > 0) {
            context.getSharedPreferences("com.ixderia.tgsdk", Context.MODE_PRIVATE).edit().putString("userRegisterDate", date).commit();
        }
    }

    // The dispatch helpers below are package-private, so only code in this package raises these
    // events.
    void dispatchInitEvent() {
        InitEvent event = new InitEvent();
        EventDispatcher.getInstance().dispatch(event);
    }

    void dispatchInitFailedEvent() {
        InitFailedEvent event = new InitFailedEvent();
        EventDispatcher.getInstance().dispatch(event);
    }

    void dispatchTimerEvent() {
        TimerEvent event = new TimerEvent();
        EventDispatcher.getInstance().dispatch(event);
    }

    void sendInitRequest() {
        // The init request reports to the shared counterListener like every other request.
        InitRequest request = new InitRequest();
        request.listener = counterListener;
        request.send();
    }

    void sendHeartbeat() {
        // Heartbeats are counters sent with immediate set to false.
        SendCounter("heartbeat", false);
    }
    
    //! partner login
    @Deprecated
    public static synchronized void userPartnerLogin(String userId, String token, Object extra, TGSDKServiceResultCallBack callback)
    {
    	// Like the other user request methods below, it returns while initFailed is set without
    	// calling the callback; otherwise it stores the callback under the request before sending,
    	// so the entry exists when a result arrives.
    	if (getInstance().initFailed) {
    		Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
    		return;
    	}
    	
    	PartnerLoginRequest request = new PartnerLoginRequest();
    	request.userId = userId;
    	request.token = token;
    	request.listener = getInstance().counterListener;
    	request.extra = extra;
    	
    	getInstance().serviceCallbacks.put(request, callback);
    	
    	request.send();
    }
    
    //! partner bind
    public static synchronized void userPartnerBind(String userId, String token, Object extra, TGSDKServiceResultCallBack callback)
    {
    	// Same flow as the partner login, using a PartnerBindRequest.
    	if (getInstance().initFailed) {
    		Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
    		return;
    	}
    	
    	PartnerBindRequest request = new PartnerBindRequest();
    	request.userId = userId;
    	request.token = token;
    	request.listener = getInstance().counterListener;
    	request.extra = extra;
    	
    	getInstance().serviceCallbacks.put(request, callback);
    	
    	request.send();
    }
    
    // Same flow, using a PartnerRegisterRequest.
    @Deprecated
    public static synchronized void userPartnerRegister(String userId, String token, Object extra, TGSDKServiceResultCallBack callback)
    {
    
        if (getInstance().initFailed) {
            Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        PartnerRegisterRequest request = new PartnerRegisterRequest();
        request.userId = userId;
        request.token = token;
        request.listener = getInstance().counterListener;
        request.extra = extra;

        getInstance().serviceCallbacks.put(request, callback);

        request.send();
    }
    
 
    // Same flow, using a PlatformLoginRequest.
    public static synchronized void userPlatformLogin(String userId, String token, Object extra, TGSDKServiceResultCallBack callback)
    {
        if (getInstance().initFailed) {
            Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        PlatformLoginRequest request = new PlatformLoginRequest();
        request.userId = userId;
        request.token = token;
        request.listener = getInstance().counterListener;
        request.extra = extra;

        getInstance().serviceCallbacks.put(request, callback);

        request.send();
    }


    // Same flow, using a PlatformRegisterRequest.
    public static synchronized void userPlatformRegister(String userId, String token, Object extra, TGSDKServiceResultCallBack callback)
    {
        if (getInstance().initFailed) {
            Log.e(TGSDK.LOG_TAG, "Your activity or appid or channelid is invalid, TGSDK could not init!!!");
            return;
        }

        PlatformRegisterRequest request = new PlatformRegisterRequest();
        request.userId = userId;
        request.token = token;
        request.listener = getInstance().counterListener;
        request.extra = extra;

        getInstance().serviceCallbacks.put(request, callback);

        request.send();
    }
    
}
