/*
 * Tests the GCM path. AppHost.deliver broadcasts a REGISTRATION or RECEIVE intent and runs
 * ElementWaveGcmService on it, and each test then reads the datagrams and the notifications that
 * Robolectric's NotificationManager shadow recorded. tapIntent reads the broadcast saved in the
 * only notification without sending it, while tap sends it and returns the activity it started.
 */
package ie.tordenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.meldetec.MainActivity;
import com.meldetec.R;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private AppHost server;
	private Application app;

	@Before
	public void launch() throws Exception {
		server = new AppHost();
		app = server.launch();
	}

	@After
	public void close() {
		server.close();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Notification> notifications() {
		return shadowOf(notificationManager()).getAllNotifications();
	}

	/** The broadcast that tapping the only notification sends. */
	private Intent tapIntent() {
		assertEquals(1, notifications().size());
		return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
	}

	private Intent tap() throws Exception {
		notifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void registrationAndUnregistrationReachTheServer() throws Exception {
		AppHost.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "dev-1"));
		DataInputStream registration = server.next(1);
		// The type-1 body begins with the new id, which getRegId then returns.
		assertEquals("dev-1", registration.readUTF());
		assertEquals("dev-1", ElementWave.getRegId(app));
		AppHost.deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.meldetec"));
		// Unregistration sends the old id as type 2, after which getRegId gives null.
		assertEquals("dev-1", server.next(2).readUTF());
		assertNull(ElementWave.getRegId(app));
	}

	@Test
	public void pushSendsReadReceiptAndPostsNotificationOnce() throws Exception {
		Intent push = new Intent(RECEIVE).putExtra("msg_id", "7").putExtra("web", "http://example.com/")
				.putExtra("video", "http://example.com/v").putExtra("text", "Hi").putExtra("sound", "default");
		AppHost.deliver(new Intent(push));
		assertEquals(7, server.next(4).readInt());
		Notification notification = notifications().get(0);
		assertEquals("Meldetec", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
		assertNotNull(notification.vibrate);
		Intent action = tapIntent();
		assertEquals("com.meldetec.TAKE_ACTION", action.getAction());
		assertEquals("http://example.com/", action.getStringExtra("web"));
		// With both links present, the tap intent keeps only web.
		assertNull(action.getStringExtra("video"));
		assertEquals("Hi", action.getStringExtra("text"));
		assertEquals("7", action.getStringExtra("msg_id"));

		// Delivering the same msg_id 7 again sends no second read receipt.
		AppHost.deliver(push);
		server.assertNothingSent();
	}

	@Test
	public void tapOpensTheLinkAndTheNextOpenCarriesThePushId() throws Exception {
		AppHost.deliver(new Intent(RECEIVE).putExtra("msg_id", "8").putExtra("video", "http://example.com/v"));
		server.next(4);
		// The push has no text extra, so the notification's text falls back to the video link.
		assertEquals("http://example.com/v", tapIntent().getStringExtra("text"));
		// The tap goes through ElementWaveActionReceiver, which stores msg_id 8 and opens the link
		// with ACTION_VIEW.
		Intent opened = tap();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com/v", opened.getDataString());
		ElementWave.onPause(app);
		// Moving stopTime two seconds back makes the resume a new session, whose open carries the
		// stored 8.
		ElementWavePrefs.setPreference(app, "stopTime", String.valueOf(System.currentTimeMillis() - 2000));
		ElementWave.onResume(app);
		assertEquals(8, server.next(3).readInt());
	}

	@Test
	public void textPushWithoutIdOpensTheAppAndNoNotificationWhileDisabled() throws Exception {
		AppHost.deliver(new Intent(RECEIVE).putExtra("text", "Hello"));
		// A push without msg_id still sends a read receipt. Its id "0123456789" from the tap
		// intent arrives as the int 123456789, because Integer.parseInt drops the leading zero.
		assertEquals(123456789, server.next(4).readInt());
		assertEquals("0123456789", tapIntent().getStringExtra("msg_id"));
		// With neither web nor video, the tap opens the app's launch activity.
		assertEquals(MainActivity.class.getName(), tap().getComponent().getClassName());

		ElementWave.disableNotifications(app, true);
		// disableNotifications sends a type-1 re-registration, which is read here so that the next
		// read finds the receipt.
		server.next(1);
		// Clearing the first notification lets the check below see that the quiet push posted
		// none.
		notificationManager().cancelAll();
		AppHost.deliver(new Intent(RECEIVE).putExtra("msg_id", "9").putExtra("text", "Quiet"));
		assertEquals(9, server.next(4).readInt());
		assertTrue(notifications().isEmpty());
	}
}
