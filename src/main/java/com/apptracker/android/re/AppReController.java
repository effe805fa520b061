/*
 * Schedules and posts re-engagement notifications. loadReEngagement starts an AppRequest.AppReTask
 * with this controller and a stored app key. setResults parses a JSON response into a ReConfig.
 * reEngagementInitialized then sets the next alarm from that config and, when a stored boolean
 * flag is set, posts a notification. If no config is loaded, it schedules a retry alarm instead.
 * The results and config fields, plus counters in SharedPreferences, are the shared state, and
 * both fields must be set before an alarm or notification can follow.
 */
package com.apptracker.android.re;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The AppReController manages re-engagement notifications.
 * 
 *  It schedules an alarm, using AlarmManager, from the loaded re-engagement configuration, and backs off when no configuration is available.
 *  <p>
 *  When due, a notification built from the configuration's title and content is posted through the Android NotificationManager.  
 */
public class AppReController {
	
	protected Context context;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	/**
	 * results keeps the last non-null response. config is null whenever the last setResults call
	 * got null or JSON that could not be parsed.
	 */
	private JSONObject results;
	private ReConfig config;
	
	static int reengagementCount = 0;
	
	/**
	 * Keeps the last request task so that loadReEngagement can skip starting a second one while
	 * this one is pending or running.
	 */
	private AppRequest.AppReTask task = null;

	public AppReController(final Context context) {
		this.context = context;
	}
	
	//Alarm for the re-engagement notification	
	private void scheduleAlarm() {
		
		AppLog.i("", AppEncryption.unmask(""));
		
		SharedPreferences appPrefs = context.getSharedPreferences(AppJSInterface.unmask(""), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = appPrefs.edit();
		
		// The start delay is in seconds. A negative value means no alarm is set.
		int timer = config.reengagementstart;
				
		final Intent intent = new Intent(context, AppReEngagement.class);
		// Request code 0 with the same receiver intent matches the PendingIntent built in
		// scheduleBackoff. FLAG_UPDATE_CURRENT reuses it, so the cancel below also removes a retry
		// alarm set earlier.
		pendingIntent =  PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		Calendar cal = Calendar.getInstance();
	    long now = System.currentTimeMillis();
	    
		try {
			alarmManager = (AlarmManager) context.getSystemService(AppEncryption.unmask(""));
			
			alarmManager.cancel(pendingIntent);
			    
			if(timer >= 0){
	            AppLog.d("", AppJSInterface.unmask("") + cal.getTimeInMillis() + AppEncryption.unmask("") + now);

				
	            AppLog.d("", AppJSInterface.unmask(""));
	            // The trigger time is the current wall clock plus the delay. A start of 3600 gives
	            // now plus 3,600,000 ms. The 1000L keeps the multiplication in long arithmetic, so
	            // large second counts do not overflow int.
	            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (timer * 1000L), pendingIntent);
	            editor.putLong(AppEncryption.unmask(""), timer);
	            editor.commit();

			} else {
	            AppLog.d("", AppJSInterface.unmask(""));
			}
		} catch (Exception e) {
            AppLog.e("", AppEncryption.unmask("") + e.getMessage());
            AppLog.printStackTrace("", e);
		}
	}
	
	/**
	 * This is the retry path when no configuration is loaded. It reads a try counter stored as a
	 * string, picks a delay, writes the counter back, and sets a wake-up alarm through the same
	 * PendingIntent as scheduleAlarm.
	 */
	private void scheduleBackoff(){
		SharedPreferences appPrefs = context.getSharedPreferences(AppJSInterface.unmask(""), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = appPrefs.edit();
	       	    
	    //check number of tries
	    String stringTries = appPrefs.getString(AppEncryption.unmask(""), AppJSInterface.unmask(""));
	    long tries = Integer.valueOf(stringTries);
	    long now = System.currentTimeMillis();
	    // The default delay is 10 seconds. The branches below keep it unless the hard-backoff case
	    // replaces it.
	    long timer = 10000;
	   
	   //after a given number of tries we wait X seconds
	    if(tries > 25){
	        long hardBackoffSeconds = appPrefs.getLong(AppEncryption.unmask(""), 0); 
	            
	            AppLog.i("", AppJSInterface.unmask("") + hardBackoffSeconds + AppEncryption.unmask(""));
	            AppLog.i("", AppJSInterface.unmask("") + tries);

	            timer = 1000 * hardBackoffSeconds;
	            //reset tries
	            editor.putString(AppEncryption.unmask(""), AppJSInterface.unmask(""));
	            editor.commit();
	        
	    }else{
	        //every fifth try uses the short backoff
	        if((tries % 5 == 0) && tries > 0){
	            timer = 10000; 
	            AppLog.i("", AppEncryption.unmask("") + tries);
	                                               
	            editor.putString(AppJSInterface.unmask(""), "" + (tries +1));
	            editor.commit();
	            
	        }else{
	                AppLog.i("", AppEncryption.unmask("") + tries);
	                
	                editor.putString(AppJSInterface.unmask(""), "" + (tries + 1));
	                editor.commit();
	            }
	    }
		
		alarmManager = (AlarmManager) context.getSystemService(AppEncryption.unmask(""));
		final Intent intent = new Intent(context, AppReEngagement.class);
		pendingIntent =  PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		try {
			// The trigger is the clock read at entry plus the chosen delay. A failure to set the
			// alarm is only logged.
			alarmManager.set(AlarmManager.RTC_WAKEUP, now + timer, pendingIntent);
		} catch (Exception e) {
            AppLog.printStackTrace("", e);
		}
		
	}
	
	private void showNotification(  ) {
		//launch notification
		//don't show if configuration is null or response is null
		if(results == null || config == null){
			// With no parsed configuration, a retry alarm is scheduled instead of a notification.
			scheduleBackoff();
			return;
		}
		
		SharedPreferences appPrefs = context.getSharedPreferences(AppEncryption.unmask(""), Context.MODE_PRIVATE);
	       	    
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(AppJSInterface.unmask(""));
	    
	    String contentText;
	    
		int iconDrawableId = -1;
		CharSequence contentTitle = null;
		CharSequence tickerMessage = null;
		
		Class<?> mainClass = null;

		// find the first launcher activity of this package that can be loaded
		try {
		    PackageManager pm = context.getPackageManager();
		    Intent queryIntent = new Intent(AppEncryption.unmask(""), null);
		    queryIntent.addCategory(AppJSInterface.unmask(""));
		    queryIntent.setPackage(context.getPackageName());
		    // Lists activities in this app's own package that match the action and category set
		    // above. The first one whose class loads becomes the notification target.
		    List<ResolveInfo> apps = pm.queryIntentActivities(queryIntent, 0);
		    
		    Iterator<ResolveInfo> appsIter = apps.iterator();
		    while(appsIter.hasNext()){
		        try{
		            ResolveInfo info = appsIter.next();
		            
		            // Class.forName throws for a name it cannot load. The empty catch below skips
		            // that entry, and the loop goes on to the next.
		            mainClass = Class.forName(info.activityInfo.name); //if not there its an error
		            
		            if(mainClass != null){
		            	String className = info.activityInfo.name;
		                AppLog.d("", AppEncryption.unmask("") + className);
		                break;
		            }
		        }catch(Exception e){
		        
		        }
		    }
		}catch(Exception e){
			
		}
		
		// without a launcher activity the notification has nothing to open
		if (mainClass == null) {
			return;
		}

		Intent notificationIntent = new Intent(context, mainClass);

		// NEW_TASK is needed because the activity is launched from a notification, outside any
		// activity task.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		
		//get application info based upon package name
		
		try {
			// If this lookup fails, iconDrawableId stays -1 and is passed on unchanged.
			iconDrawableId = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
		} catch (Exception e) {
            AppLog.e("", AppJSInterface.unmask("") + e.getMessage());
		}
		
		
        AppLog.d("", AppEncryption.unmask("") + iconDrawableId);
		
		try{
		    contentTitle = config.title;
		    tickerMessage = config.title;
		    contentText = config.content;
		}catch(Exception ie){
		    return;
		}
		
		// Passing null RemoteViews sends postNotification down its title-and-text path rather than
		// the custom-view path.
		postNotification(context, iconDrawableId, tickerMessage, contentTitle, contentText, notificationManager, contentIntent, null);
	}

	  /**
	   * Builds and posts the notification under the fixed id 800, so a newer one replaces an
	   * earlier one still showing. It returns true after posting and counting, and false on any
	   * exception. The finally block releases the shared wake lock every time, whether or not
	   * posting succeeds.
	   */
	  @SuppressWarnings("deprecation")
	  private boolean postNotification(Context context, int icon, CharSequence tickerText, CharSequence contentTitle, 
	      CharSequence contentText, final NotificationManager notificationMgr, PendingIntent pendingIntent, 
	      RemoteViews contentView) { 
	      
	      AppLog.d("", AppJSInterface.unmask(""));
	      
	      long when = System.currentTimeMillis();
	      
	      Notification notification = null; 
	      
	      try{
		      notification = new Notification(icon, tickerText, when); 

		      //flags
		     	notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		     	
		     	// With a custom view, the view and the intent are set directly on the Notification
		     	// fields.
		     	if(contentView != null){
		     		notification.contentIntent = pendingIntent; 
		     		notification.contentView = contentView; 
		     	}else{
		     	    // Before Honeycomb, content is set by invoking a method looked up by name
		     	    // through reflection. From Honeycomb on, a Notification.Builder result
		     	    // replaces the object constructed above.
		     	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		                AppLog.d("", AppEncryption.unmask(""));

		     	   	    try {
		     	            notification.getClass().getMethod(AppJSInterface.unmask(""), Context.class, 
		     	                CharSequence.class, CharSequence.class, PendingIntent.class).invoke(
		     	                notification, context, contentTitle, contentText, pendingIntent);
		     	        } catch (NoSuchMethodException nsme) {
		     	            AppLog.printStackTrace("", nsme);
		     	        } catch (IllegalAccessException iae) {
		     	            AppLog.printStackTrace("", iae);
		     	        } catch (IllegalArgumentException iae) {
		                    AppLog.printStackTrace("", iae);
		     	        } catch (InvocationTargetException ite) {
		                    AppLog.printStackTrace("", ite);
		     	        }
		     	    }else{
		                AppLog.d("", AppEncryption.unmask(""));

		     	    	Notification.Builder builder = new Notification.Builder(context);
		     	    	
			     	    builder.setWhen(when);
			     	    builder.setTicker(tickerText);
			     	    builder.setSmallIcon(icon);
			     	    builder.setContentIntent(pendingIntent);
			     	    builder.setContentTitle(contentTitle);
			     	    builder.setContentText(contentText);
			     	    builder.setAutoCancel(true);
			     	    	
			            // getNotification is the builder call covered by the deprecation
			            // suppression above.
			            notification = builder.getNotification();
		     	    }
		     	}
		     	 
		     	notificationMgr.notify(800, notification);
		     	
		     	// The count goes up only after notify returns without throwing.
		     	incrementShownCount();
	        	return true;
	      }catch(Exception e){
	    	  return false;
	      }finally{
	    	  AppWakeLock.release();
	      }
	  } 
	
	/**
	 * Reads a config object and a content object from the response: an integer start delay from
	 * the first, and title and content strings from the second. A null argument, or any missing
	 * key or wrong type, ends in null, because the exceptions are caught inside the try.
	 */
	public static ReConfig fromJSONObject(JSONObject jsonObject){
		if(jsonObject != null){
			try{
				JSONObject configObject = jsonObject.getJSONObject("");
				JSONObject contentObject = jsonObject.getJSONObject(AppJSInterface.unmask(""));
				
				if(configObject != null && contentObject != null){
					ReConfig config = new ReConfig();
					
					config.reengagementstart = configObject.getInt(AppEncryption.unmask(""));

					config.title = contentObject.getString(AppJSInterface.unmask(""));
					config.content = contentObject.getString(AppEncryption.unmask(""));
					
					AppLog.i("", AppJSInterface.unmask("") + config.reengagementstart + AppEncryption.unmask("") + config.title + AppJSInterface.unmask("") + config.content);
					
					return config;
				}
			}catch(Exception e){}
		}
		
		return null;
	}

	
	/**
	 * Reads an int count (default 0), adds one, and commits. This is a read-modify-write with no
	 * locking.
	 */
	private void incrementShownCount(){
	    AppLog.i("", AppEncryption.unmask(""));
	    
		SharedPreferences appPrefs = context.getSharedPreferences(AppJSInterface.unmask(""), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = appPrefs.edit();
		int shownCount = appPrefs.getInt(AppEncryption.unmask(""), 0);
		
		//increment shown count
		editor.putInt(AppJSInterface.unmask(""), shownCount + 1);
		editor.commit();
	}
	
	/**
	 * Starts a new task when none exists or the previous one has FINISHED. A PENDING or RUNNING
	 * task is left alone and only logged.
	 */
	public void loadReEngagement(){
		//only launch task if one is currently not running.
		
		boolean createTask = true;
		
		//Only create the task if no one else is running
		if(task != null){
			AppLog.i("", AppEncryption.unmask("") + task.getStatus());
			if(task.getStatus() == AsyncTask.Status.FINISHED){
				createTask = true;
			}else{
				createTask = false;
			}
		}
		
		if(createTask){
		    SharedPreferences appPrefs = context.getSharedPreferences(AppJSInterface.unmask(""), Context.MODE_PRIVATE);
			// The app key is read from preferences. If none is stored, an empty string is passed
			// to the task.
			String appKey = appPrefs.getString(AppEncryption.unmask(""), "");

			task = new AppRequest.AppReTask(this, context, appKey);
			task.execute("");
		}else{
		    AppLog.i("", AppJSInterface.unmask(""));
		}
	}
	
	/**
	 * Two independent steps. First, the next alarm is scheduled when a configuration is loaded.
	 * Then, if a stored boolean flag is true, the flag is cleared and showNotification runs, which
	 * either posts or falls back to scheduleBackoff. Because the flag is cleared before showing, a
	 * failed post is not retried from this flag.
	 */
	public void reEngagementInitialized(){
		//check that the configuration is not null and if so then schedule the alarm
		if(results != null && config != null){
			scheduleAlarm(); //schedule alarm from configuration response
		}
		
		SharedPreferences appPrefs = context.getSharedPreferences(AppEncryption.unmask(""), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = appPrefs.edit();
	       	    
	    boolean show = appPrefs.getBoolean(AppJSInterface.unmask(""), false);
	    
	    if(show){
	    	editor.putBoolean(AppEncryption.unmask(""), false);
	    	editor.commit();
	    	
	    	showNotification();
	    }
	}
	
	/**
	 * A null result clears config but keeps the previous results. Callers that require both fields
	 * therefore still see no configuration.
	 */
	public void setResults(final JSONObject result){
		if(result != null){
			results = result;
			
			SharedPreferences appPrefs = context.getSharedPreferences(AppJSInterface.unmask(""), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = appPrefs.edit();
		    
			config = fromJSONObject(results);
		}else{
			config = null;
		}
	}
	
	/**
	 * Parsed configuration: a start delay in seconds for scheduleAlarm, plus the notification
	 * title (also used as the ticker text) and body.
	 */
	public static class ReConfig{
		public int reengagementstart;
		public String title;
		public String content;
	}
}
