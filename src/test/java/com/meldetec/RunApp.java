/*
 * Scripts one session: launch, a GCM registration, a push with a web link, a tap on its
 * notification, a pause that ends the session, and then a resume.
 */
package com.meldetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ie.tordenor.AppHost;
import ie.tordenor.LifecycleService;

/**
 * Runs the app in its host, Robolectric, against the server stand-in on this machine, doing only
 * Android's and GCM's part: mvn test -Dtest=RunApp (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// No AppHost is made here, so ElementWaveCommUdp keeps its defaults, localhost port 5050,
		// which is where ElementWaveServer listens when given no port.
		ActivityController<MainActivity> activity = Robolectric
				.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AppHost.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));
		AppHost.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg_id", "42")
				.putExtra("web", "http://localhost/news").putExtra("text", "News"));

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Tapped; started " + shadowOf(app).getNextStartedActivity());

		activity.pause();
		// Robolectric only records the start that onPause asks for, so the service is run by hand,
		// and its session-end check is now due one second later.
		Robolectric.buildService(LifecycleService.class).create().startCommand(0, 1);
		// Sleeping 1100 ms of real time passes the one-second gap that onResume uses to tell a new
		// session, and idleFor then runs the queued session-end check.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		activity.resume();
		Thread.sleep(500);
	}
}
