/*
 * Receives pushes from GCM, reports each one back to the server and shows it as a notification.
 * The registration callbacks pass the id on to ServerUtilities. onMessage drops a repeated push by
 * comparing its id with the PREVIOUS_MESSAGE_ID preference, which ElementWave.isDuplicatePush also
 * reads and writes, and then sends a read receipt over UDP. It then picks web, video or text
 * content and builds a broadcast intent whose action is the TAKE_ACTION preference stored by the
 * ElementWave constructor. Unless notifications are disabled, it passes that intent to
 * generateNotification.
 */
package ie.tordenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.ServerUtilities;

public class ElementWaveGcmService extends GCMBaseIntentService {

	/**
	 * The annotation silences the warning that this field hides a TAG field inherited from the
	 * base service.
	 */
	@SuppressWarnings("hiding")
	private String TAG = "ElementWaveGcmService";

	/**
	 * These are the extra keys read from an incoming push bundle; msg_id is also written into the
	 * tap intent.
	 */
	public static final String k_sound = "sound";
	public static final String k_text = "text";
	public static final String k_video = "video";
	public static final String k_web = "web";
	public static final String k_msg_id = "msg_id";

	/**
	 * These static fields hold how the latest message was classified; onMessage sets them only
	 * when web, video or text is present.
	 */
	public static String action = null;
	public static String value = null;
	public static String title = null;

	@Override
	protected void onRegistered(Context context, String regId) {
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (test) {
			Log.d(TAG, "onRegistered: regId = " + regId);
		}
		// The server must learn the new id before pushes can be addressed to this device.
		ServerUtilities.register(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		if (test) {
			Log.d(TAG, "onUnregistered");
		}
		ServerUtilities.unregister(context, regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		String message_id = b.getString(k_msg_id);
		
		String oldId = ElementWavePrefs.getPreference(context, "PREVIOUS_MESSAGE_ID");
		// The stored id is overwritten before the comparison, so the next push is always checked
		// against this one, including a null id.
		ElementWavePrefs.setPreference(context, "PREVIOUS_MESSAGE_ID", message_id);
		if (message_id != null && oldId!=null && message_id.equals(oldId)){
			boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
			if (test) Log.d(TAG, "Duplicate message, aborting");
			return;
		}
			

		// The msg_id extra is removed only after the duplicate check has read it.
		intent.removeExtra("msg_id");
		
		//Take action intent
		String takeAction = ElementWavePrefs.getPreference(context, "TAKE_ACTION");
		//If no message id do not crash
		if (message_id==null)
			message_id = "0123456789";
		
		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");
		
		if (test) Log.d(TAG, "Sending read receipt ");
		// Type 4 is the same read-receipt packet that ElementWave.messageReceived sends, and it
		// goes out before any notification is built.
		ElementWaveCommUdp.sendMessage((byte) 4, ElementWavePacketGenerator.buildReadReceipt(message_id), context);

		if (test) {
			for (String key : b.keySet()) {
				System.out.println(key + ": " + b.getString(key));
			}
		}
		
		String sound_flag = b.getString(k_sound);
		
		Intent myIntent = new Intent(takeAction);

		String web = b.getString(k_web);
		String video = b.getString(k_video);
		String text = b.getString(k_text);
		// Web is checked before video and video before text, so a push carrying both web and video
		// is handled as Web.
		if (web != null) {
			action = "Web";
			value = text;
			if (text != null) {
				title = text;
			} else {
				title = web;
			}
			intent.removeExtra("web");
			myIntent.putExtra("web", web);
			myIntent.putExtra("text", title);
			myIntent.putExtra("msg_id", message_id);
		} else if (video != null) {
			action = "Video";
			value = text;
			if (text != null) {
				title = text;
			} else {
				title = video;
			}
			intent.removeExtra("video");
			myIntent.putExtra("video", video);
			myIntent.putExtra("text", title);
			myIntent.putExtra("msg_id", message_id);
		} else if (text != null) {
			action = "Text";
			value = text;
			intent.removeExtra("text");
			myIntent.putExtra("text", text);
			myIntent.putExtra("msg_id", message_id);
		}
		// NOTIFICATIONS_DISABLED is the flag toggled by ElementWave.disableNotifications, and it
		// suppresses only the notification, not the receipt.
		boolean notFlag = ElementWavePrefs.getBooleanPreference(context, "NOTIFICATIONS_DISABLED");
		if (!notFlag){
			try {
				// The read receipt has already been sent, so a failed notification is only logged.
				// A web or video push without text shows its fallback title.
				generateNotification(context, myIntent, value != null ? value : title, sound_flag);
			} catch (Exception e) {
				if (test)
				Log.e(TAG, "exception: " + e);
			}
			if (test)
				Log.d(TAG, "Action: "+action);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d(TAG, "onError: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// The base class's return value decides whether registration is retried.
		return super.onRecoverableError(context, errorId);
	}

	private void generateNotification(Context context, Intent intent, String message, String sound_flag) {

		String title = getApplicationName(context);
			// The generic mail icon is kept only if the app's own icon cannot be looked up.
			int icon = android.R.drawable.ic_dialog_email;
		 

		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		int flags = 0;
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = pm.getApplicationInfo(packageName, flags);
			icon = applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e1) {
		}

		Notification notification;

		// The id is whole seconds since the epoch; for example, 1700000000123 ms becomes
		// 1700000000. It doubles as the PendingIntent request code, so notifications from
		// different seconds get separate pending intents.
		int notificationId = (int) (System.currentTimeMillis() / 1000L);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, intent,
				PendingIntent.FLAG_ONE_SHOT);

		boolean test = ElementWavePrefs.getBooleanPreference(context, "TEST_MODE");

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) { // Notification.Builder if > API 11
			Notification.Builder builder = new Notification.Builder(context)
											.setContentTitle(title)
											.setContentText(message)
											.setContentIntent(contentIntent)
											.setSmallIcon(icon)
											.setAutoCancel(true);
			// build() exists from API 16 only; getNotification() does the same before it.
			notification = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
		} else { // legacy Notification otherwise
			long when = System.currentTimeMillis();
			notification = new Notification(icon, message, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, title, message, contentIntent);
		}

		if (sound_flag != null) { // vibra si hay sonido
			// As a vibration pattern, this means wait 100 ms, vibrate 200 ms, pause 100 ms, then
			// vibrate 200 ms.
			long[] buzz = { 100, 200, 100, 200 };
			notification.vibrate = buzz;
			if (sound_flag.compareTo("default") == 0) { // Reproduce el sonido
														// del dispositivo
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else { // Reproduce un sonido que se llama como el valor de
						// "sound_flag"
				notification.sound = Uri.parse("android.resource://" + getPackageName() + "/raw/"
						+ sound_flag);
			}
		}

		if (test)
			Log.d(TAG, notification.toString());

		NotificationManager notificationManager = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing earlier notifications first leaves only the newest push on screen.
		notificationManager.cancelAll();
		notificationManager.notify(notificationId, notification);
	}

	public static String getApplicationName(Context context) {
		// When the label is literal text rather than a resource, labelRes is 0 and getString
		// throws; inside onMessage that exception is caught and logged.
		int stringId = context.getApplicationInfo().labelRes;
		return context.getString(stringId);
	}
}
