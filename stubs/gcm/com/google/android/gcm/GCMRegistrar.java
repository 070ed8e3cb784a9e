/*
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves. It keeps the
 * registration id in preferences of its own and sends GCM's REGISTER intent; nothing on this
 * machine answers that intent: a REGISTRATION broadcast hands the id over as GCM would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("GCMRegistrar", Context.MODE_PRIVATE);
	}

	/** Returns "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
}
