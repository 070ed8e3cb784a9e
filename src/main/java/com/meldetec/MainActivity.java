/*
 * Passes the GCM sender number and the app and user ids to the SDK at creation; AppHost expects
 * the last two in the header of every datagram it reads.
 */
package com.meldetec;

import android.app.Activity;
import android.os.Bundle;

import ie.tordenor.ElementWave;

/**
 * The launcher activity: it starts the SDK and reports its resumes and pauses.
 */
public class MainActivity extends Activity {
	/**
	 * Sent as the sender extra of the GCM REGISTER intent at launch.
	 */
	public static final String PROJECT_NUMBER = "284519386012";
	public static final String APP_ID = "meldetec";
	public static final String USER_ID = "meldetec-user";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ElementWave(this, PROJECT_NUMBER, APP_ID, USER_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ElementWave.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ElementWave.onPause(this);
	}
}
