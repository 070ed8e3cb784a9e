package ie.tordenor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.ServerUtilities;

/**
 * Entry point for the push, tag and location features. State is kept in static fields and
 * preferences, so it is shared by every instance.
 */
public class ElementWave {
	private static long startTime = 0;
	private static long stopTime = 0;
	private static long totalTime = 0;
	private static String TAG = "ElementWave class";
	public static IntentFilter customFilter = null;
	public static BroadcastReceiver customReceiver = null;
	private static BroadcastReceiver registeredReceiver = null;

	// main constructor, to be called from the main activity's onCreate
	public ElementWave(Activity activity, String gcmProjectNumber, String app_id, String user_id) {

		// This is read before the flag is reset to false below, so allowMultipleInstances affects
		// only the next construction.
		boolean multipleFlag = ElementWavePrefs.getBooleanPreference(activity, "MULTIPLE_INSTANCES");

		if (!multipleFlag) {
			// Activity was brought to front from an existing task: finish this instance
			if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				boolean test = ElementWavePrefs.getBooleanPreference(activity, "TEST_MODE");
				if (test)
					Log.d(TAG, "Resuming main activity... ");
				activity.finish();
				return;
			}

			// Only a duplicate launcher start (ACTION_MAIN) is finished here; other actions on top
			// of the task carry on.
			if (!activity.isTaskRoot()) {
				Log.w(TAG, "This activity is not task root");
				// a second launcher instance on top of an existing task is finished
				Intent intent = activity.getIntent();
				String intentAction = intent.getAction();
				if (intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
					activity.finish();
					return;
				}
			}
		}

		// Every construction resets these flags to false. Settings such as
		// setCustomBroadcastReceiver must be made after it.
		ElementWavePrefs.setPreference(activity, "project_number", gcmProjectNumber);
		ElementWavePrefs.setPreference(activity, "APP_ID", app_id);
		ElementWavePrefs.setPreference(activity, "USER_ID", user_id);
		ElementWavePrefs.setPreference(activity, "TEST_MODE", false);
		ElementWavePrefs.setPreference(activity, "MULTIPLE_INSTANCES", false);
		ElementWavePrefs.setPreference(activity, "CUSTOM_NOTIFICATION", false);
		ElementWavePrefs.setPreference(activity, "CUSTOM_BR", false);
		//Take action intent for custom BR
		String takeAction = activity.getPackageName() + ".TAKE_ACTION";
		// For package com.meldetec this stores "com.meldetec.TAKE_ACTION". The GCM service uses it as
		// the action broadcast when a notification is tapped.
		ElementWavePrefs.setPreference(activity, "TAKE_ACTION", takeAction);
		

		ServerUtilities.activity = activity;
		ElementWavePrefs.PROJECT_NUMBER = gcmProjectNumber;
		boolean test = ElementWavePrefs.getBooleanPreference(activity, "TEST_MODE");

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(activity);
		// GCMRegistrar returns an empty string when the app is unregistered. The new id arrives
		// later in ElementWaveGcmService.onRegistered.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			if (test)
				Log.d(TAG, "Atempting to register within GCM...");
			GCMRegistrar.register(activity, ElementWavePrefs.PROJECT_NUMBER);

		}

		// This loads AsyncTask on the calling main thread, so its static handler binds to the main
		// looper before any background thread uses it.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// LOCATION_DISABLED is not reset above, so a choice made through disableLocation persists
		// across launches.
		final boolean locFlag = ElementWavePrefs.getBooleanPreference(activity, "LOCATION_DISABLED");
		if (!locFlag) {
			if (test)
				Log.d(TAG, "Creating location service...");
			activity.startService(new Intent(activity, LocationService.class));
		}
		
	}

	// ------------------------------USER API-----------------------------------------------------------------------------------------------------
	
	public final static void onResume(Context context) {
		ElementWavePrefs.setPreference(context, "APP_ON_SCREEN", true);
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (test)
			Log.d(TAG, "Resuming: " + context.toString());

		// Get last stop time and send an app open if more than a second has passed

		// get the last stored message id
		String msgId = ElementWavePrefs.getPreference(context, "message_id");

		String recoveredStopTime = ElementWavePrefs.getPreference(context, "stopTime");
		// no stop time stored yet
		if (recoveredStopTime != "") {
			stopTime = Long.valueOf(recoveredStopTime);
		} else {
			stopTime = 0;
		}

		long currentTime = System.currentTimeMillis();
		startTime = currentTime;
		// With no stored stop time this interval is the whole epoch time, so the first resume
		// always sends an open.
		long interval = currentTime - stopTime;

		// if less than a second has passed since last stop, don't send another open
		if (interval > 1 * 1000) {
			// reset time in app
			ElementWavePrefs.setPreference(context, "timeInApp", "0");

			// The message id is attached only if it parses as an int; otherwise the open goes out
			// without one.
			if (msgId != "" && isInteger(msgId)) {

				if (test) {
					Log.d(TAG, "Sending app open with id: " + msgId);
				}
				byte[] body = ElementWavePacketGenerator.buildAppOpens(msgId);
				// send the app open
				ElementWaveCommUdp.sendMessage((byte) 3, body, context);
			} else {
				if (test) {
					Log.d(TAG, "Sending app open without id");
				}
				byte[] body = ElementWavePacketGenerator.buildAppOpens(null);
				// send the app open
				ElementWaveCommUdp.sendMessage((byte) 3, body, context);
			}
		}
		// Put startTime in
		ElementWavePrefs.setPreference(context, "activityStart", String.valueOf(startTime));

		// Stop Service
		Intent life = new Intent(context, LifecycleService.class);
		// The lifecycle service runs only while the app is paused; onPause starts it again.
		context.stopService(life);
		//register custom receiver if any
		if (customReceiver != null && customFilter != null){
			// Registration happens only while resumed; onPause unregisters only the receiver
			// registered here, as unregistering one that is not registered throws.
			registerReceiver(context);
		}

	}

	public final static void onPause(Context context) {
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (test)
			Log.d(TAG, "Pausing: " + context.toString());

		ElementWavePrefs.setPreference(context, "APP_ON_SCREEN", false);
		// Update the total time in app and store the stop time

		stopTime = System.currentTimeMillis();
		// Get the time and saves it
		String storedTimeTotal = ElementWavePrefs.getPreference(context, "timeInApp");

		// For example, a session from 1,000 to 6,000 with "2000" stored gives 7,000. timeInApp
		// must hold a number, and onResume writes "0" when a session starts.
		totalTime = (stopTime - startTime) + Long.valueOf(storedTimeTotal);
		ElementWavePrefs.setPreference(context, "timeInApp", String.valueOf(totalTime));
		ElementWavePrefs.setPreference(context, "stopTime", String.valueOf(stopTime));

		// Start Service
		Intent life = new Intent(context, LifecycleService.class);
		context.startService(life);
		
		//unregister custom receiver if any
		if (customReceiver != null && customFilter != null){
			unRegisterReceiver(context);
		}
	}

	// ************* Elements ******************
	public final static void addTag(String tag_name, String tag_id, Context context) {
		// Type 6 adds a tag. Type 7 below removes one and type 10 removes all; each type byte goes
		// with its packet builder.
		byte[] body = ElementWavePacketGenerator.buildAddTag(tag_name, tag_id);
		ElementWaveCommUdp.sendMessage((byte) 6, body, context);
	}

	public final static void removeTag(String tag_name, Context context) {
		byte[] body = ElementWavePacketGenerator.buildRemoveTag(tag_name);
		ElementWaveCommUdp.sendMessage((byte) 7, body, context);
	}

	public final static void removeAllTags(Context context) {
		byte[] body = ElementWavePacketGenerator.buildRemoveAllTags();
		ElementWaveCommUdp.sendMessage((byte) 10, body, context);
	}

	/***
	 * Sets a custom receiver for GCM messages, registered in onResume and unregistered in onPause.
	 * Only applied when SDK version is above 11.
	 * @param context
	 * @param receiver
	 */
	public final static void setCustomBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		// At API 11 or below nothing is stored, so onResume registers no receiver. Priority 1 puts
		// this receiver ahead of default-priority receivers of the ordered GCM broadcast.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.google.android.c2dm.intent.RECEIVE");
			filter.setPriority(1);
			customReceiver = receiver;
			customFilter = filter;
			ElementWavePrefs.setPreference(context, "CUSTOM_BR", true);
		}
	}
	
	private final static void registerReceiver(Context context){
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (test)
			Log.d(TAG, "Registering receiver: " + context.toString());
		context.registerReceiver(customReceiver, customFilter);
		registeredReceiver = customReceiver;
	}
	private final static void unRegisterReceiver(Context context){
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (test)
			Log.d(TAG, "Unregistering receiver: " + context.toString());
		if (registeredReceiver == null)
			return;
		context.unregisterReceiver(registeredReceiver);
		registeredReceiver = null;
	}
	
	
	/** Sends a message to the server with Read Receipt for push notification received.
	 * It can be invoked in any place in application, the only condition is that it should be
	 * invoked from a context (for instance a local variable in your broadcast receiver)
	 * @param context
	 * @param intent
	 */
	public final static void messageReceived(Context context, Intent intent){
		// The receipt needs the msg_id extra still present on the intent given; without it only a
		// warning is logged.
		String msgId = intent.getExtras().getString("msg_id");
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (test)
			Log.d(TAG, "Sending Read Receipt with id: " + msgId);
		if (msgId!=null)
			ElementWaveCommUdp.sendMessage((byte) 4, ElementWavePacketGenerator.buildReadReceipt(msgId), context);
		else
			Log.w(TAG, "Null id (please do not removeExtra('msg_id') on your custom receiver)" +msgId);
			
		return;
	}
	
	/***
	 * Checks for duplicated push received. Should be invoked only from your custom receiver (may not work if 
	 * called from default receiver or GcmService, since both have their flag already set)
	 * @param context
	 * @param intent
	 * @return true if the message is a duplicated one, false otherwise
	 */
	public final static boolean isDuplicatePush(Context context, Intent intent){
		// This shares PREVIOUS_MESSAGE_ID with ElementWaveGcmService.onMessage. Only the
		// immediately previous id is compared, so A, B, A is not a duplicate. A null id never
		// matches but still replaces the stored one.
		boolean isDuplicated = false;
		String msgId = intent.getExtras().getString("msg_id");
		String oldId = ElementWavePrefs.getPreference(context, "PREVIOUS_MESSAGE_ID");
		//remember this id for the next check
		ElementWavePrefs.setPreference(context, "PREVIOUS_MESSAGE_ID", msgId);
		if (msgId != null && oldId!=null && msgId.equals(oldId)){
			Log.d(TAG, "Duplicate message");
			isDuplicated = true;
		}
		return isDuplicated;
	}
	
	// ************** Profiles and Devices ****************
	
	
	/***
	 * Sends the device registration with this user name
	 * @param user_name
	 * @param context
	 */
	public final static void setUsername(String user_name, Context context){
		// The registration carries the inverse of NOTIFICATIONS_DISABLED.
		ServerUtilities.deviceRegistration(context, user_name, !ElementWavePrefs.getBooleanPreference(context, "NOTIFICATIONS_DISABLED"));
	}
	
	/***
	 * Invoke this method only before init. Otherwise, it will not take into effect since multiple code checks are previous
	 * to the initialization and can quit the application before this flag is updated.
	 * @param context
	 */
	public final static void allowMultipleInstances(Context context){
		ElementWavePrefs.setPreference(context, "MULTIPLE_INSTANCES", true);
	}
	
	
	// ************** Utilities********************

	/**
	 * Simple method to check if a string is numeric or not
	 */
	public static boolean isInteger(String str) {
		boolean isInt = false;
		try {
			Integer.parseInt(str);
			isInt = true;
		} catch (NumberFormatException e) {

		}
		return isInt;
	}
	
	/**
	 * Returns null instead of an empty string when unregistered.
	 */
	public static String getRegId(Context context){
		String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) 
			regId = null;
		return regId;
	}
	
	/**
	 * Stops or starts the location service and stores the choice.
	 */
	public static void disableLocation(Context context, boolean option){
		final boolean locFlag = ElementWavePrefs.getBooleanPreference(context, "LOCATION_DISABLED");
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (!locFlag && option) {
			context.stopService(new Intent(context, LocationService.class));
			ElementWavePrefs.setPreference(context, "LOCATION_DISABLED", true);
			if (test) Log.d(TAG, "Location service destroyed");
		}else if(locFlag && !option){
			context.startService(new Intent(context, LocationService.class));
			ElementWavePrefs.setPreference(context, "LOCATION_DISABLED", false);
			if (test) Log.d(TAG, "Location service created");
		}else if(!locFlag && !option){
			if (test) Log.d(TAG, "Location service already enabled");
		}
		else if(locFlag && option){
			if (test) Log.d(TAG, "Location service already stopped");
		}

	}
	
	/**
	 * Toggling re-registers the device with the new enabled state and a null user name; an
	 * unchanged option only logs.
	 */
	public static void disableNotifications(Context context, boolean option){
		final boolean disFlag = ElementWavePrefs.getBooleanPreference(context, "NOTIFICATIONS_DISABLED");
		if (!disFlag && option) {
			ServerUtilities.deviceRegistration(context, null, false);
			ElementWavePrefs.setPreference(context, "NOTIFICATIONS_DISABLED", true);
			Log.d(TAG, "Notifications disabled");
		}else if(disFlag && !option){
			ServerUtilities.deviceRegistration(context, null, true);
			ElementWavePrefs.setPreference(context, "NOTIFICATIONS_DISABLED", false);
			Log.d(TAG, "Notifications enabled");
		}else if(!disFlag && !option){
			Log.d(TAG, "Notifications already enabled");
		}
		else if(disFlag && option){
			Log.d(TAG, "Notifications already disabled");
		}
	}
	
}
