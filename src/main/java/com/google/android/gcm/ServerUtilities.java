/*
 * Builds registration and unregistration bodies with ElementWavePacketGenerator and passes each to
 * ElementWaveCommUdp, which adds the header and sends one datagram of type 1 or 2.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.Context;

import ie.tordenor.ElementWaveCommUdp;
import ie.tordenor.ElementWavePacketGenerator;
import ie.tordenor.ElementWavePrefs;

/**
 * Tells the server of the device's registration (type 1) and unregistration (type 2).
 */
public final class ServerUtilities {
	public static Activity activity;

	public static void register(Context context, String regId) {
		// With NOTIFICATIONS_DISABLED unset, getBooleanPreference gives false, so the device
		// registers as enabled.
		boolean enabled = !ElementWavePrefs.getBooleanPreference(context, "NOTIFICATIONS_DISABLED");
		ElementWaveCommUdp.sendMessage((byte) 1, ElementWavePacketGenerator.buildRegistration(regId, null, enabled), context);
	}

	public static void unregister(Context context, String regId) {
		ElementWaveCommUdp.sendMessage((byte) 2, ElementWavePacketGenerator.buildUnregistration(regId), context);
	}

	public static void deviceRegistration(Context context, String userName, boolean enabled) {
		// The id comes from GCMRegistrar, not from the caller, so this re-sends the current
		// registration with a new name or switch.
		String regId = GCMRegistrar.getRegistrationId(context);
		ElementWaveCommUdp.sendMessage((byte) 1, ElementWavePacketGenerator.buildRegistration(regId, userName, enabled), context);
	}
}
