/*
 * Tests the SDK's calls inside Robolectric, each against a fresh AppHost whose loopback socket
 * receives what the SDK sends, and each starting from a launched app whose first app open has
 * already been read. Because next(type) fails on any other type, each test reads datagrams in the
 * order they are sent. assertNothingSent waits 300 ms for silence.
 */
package ie.tordenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.DataInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import com.meldetec.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ElementWaveTest {
	private AppHost server;
	private Application app;

	@Before
	public void launch() throws Exception {
		server = new AppHost();
		app = server.launch();
		shadowOf(app).getNextStoppedService(); // the launch's onResume stops LifecycleService
	}

	@After
	public void close() {
		// These statics outlive a single test, so they are cleared before the next one runs.
		ElementWave.customReceiver = null;
		ElementWave.customFilter = null;
		server.close();
	}

	private void resumeAfterTwoSeconds() {
		// onResume measures the gap since stopTime; setting stopTime 2000 ms back exceeds the
		// one-second threshold, so the resume counts as a new session and sends an app open.
		ElementWavePrefs.setPreference(app, "stopTime", String.valueOf(System.currentTimeMillis() - 2000));
		ElementWave.onResume(app);
	}

	@Test
	public void launchRegistersWithGcmAndStartsLocation() {
		ShadowApplication shadow = shadowOf(app);
		Intent register = shadow.getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(MainActivity.PROJECT_NUMBER, register.getStringExtra("sender"));
		assertEquals(LocationService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		assertNull(ElementWave.getRegId(app));
	}

	@Test
	public void broughtToFrontStartIsFinishedUnlessMultipleInstancesAllowed() {
		Intent front = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// A start brought to the front is finished at once. allowMultipleInstances lets exactly
		// the next such start live, and the third start is finished again.
		assertTrue(Robolectric.buildActivity(MainActivity.class, front).create().get().isFinishing());
		ElementWave.allowMultipleInstances(app);
		assertFalse(Robolectric.buildActivity(MainActivity.class, front).create().get().isFinishing());
		assertTrue(Robolectric.buildActivity(MainActivity.class, front).create().get().isFinishing());
	}

	@Test
	public void openCarriesStoredIdAndTimeInAppIsSummedOverTheSession() throws Exception {
		ElementWavePrefs.setPreference(app, "timeInApp", "5000");
		shadowOf(app).clearStartedServices();
		ElementWave.onPause(app);
		assertEquals(LifecycleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ElementWave.onResume(app);
		assertEquals(LifecycleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Resuming within a second of the pause continues the session, so no app open is sent.
		server.assertNothingSent();
		ElementWave.onPause(app);
		// The second pause adds the brief foreground span, so the total is at least the seeded
		// 5000.
		assertTrue(Long.valueOf(ElementWavePrefs.getPreference(app, "timeInApp")) >= 5000);

		ElementWavePrefs.setPreference(app, "message_id", "42");
		resumeAfterTwoSeconds();
		assertEquals(42, server.next(3).readInt());
		// A new session reports the stored id, and time in app starts again from 0.
		assertEquals("0", ElementWavePrefs.getPreference(app, "timeInApp"));
	}

	@Test
	public void openGoesWithoutAnIdThatIsNoInt() throws Exception {
		ElementWavePrefs.setPreference(app, "message_id", "abc");
		resumeAfterTwoSeconds();
		// An id that Integer.parseInt cannot read is left out, so the open arrives with an empty
		// body.
		assertEquals(0, server.next(3).available());
	}

	@Test
	public void tagsReachTheServer() throws Exception {
		ElementWave.addTag("color", "blue", app);
		// Type 6 carries the name and then the id as two UTF strings; type 7 carries only the
		// name; type 10 has no body.
		DataInputStream add = server.next(6);
		assertEquals("color", add.readUTF());
		assertEquals("blue", add.readUTF());
		ElementWave.removeTag("color", app);
		assertEquals("color", server.next(7).readUTF());
		ElementWave.removeAllTags(app);
		assertEquals(0, server.next(10).available());
	}

	@Test
	public void customReceiverSendsReadReceiptAndSeesDuplicates() throws Exception {
		// The receiver is set while the app is paused, and the app is resumed before any
		// broadcast. After the next pause, the receiver no longer hears pushes.
		ElementWave.onPause(app);
		final List<Boolean> duplicates = new ArrayList<Boolean>();
		ElementWave.setCustomBroadcastReceiver(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ElementWave.messageReceived(context, intent);
				duplicates.add(ElementWave.isDuplicatePush(context, intent));
			}
		});
		assertEquals(1, ElementWave.customFilter.getPriority());
		ElementWave.onResume(app);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg_id", "7").putExtra("text", "Hi");
		app.sendBroadcast(push);
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		// Both copies of push 7 send a read receipt, and only isDuplicatePush tells them apart,
		// giving false and then true.
		assertEquals(7, server.next(4).readInt());
		assertEquals(7, server.next(4).readInt());
		assertEquals(List.of(false, true), duplicates);

		ElementWave.onPause(app);
		push.removeExtra("msg_id");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, duplicates.size());
		// A push without msg_id passed straight to messageReceived sends no read receipt. The GCM
		// service in GcmTest, by contrast, sends a generated id.
		ElementWave.messageReceived(app, push);
		server.assertNothingSent();
	}

	@Test
	public void userNameAndNotificationChoiceReRegisterTheDevice() throws Exception {
		ElementWave.setUsername("ann", app);
		// No registration has happened yet, so the reg id is empty; the name and the enabled flag
		// follow it.
		DataInputStream named = server.next(1);
		assertEquals("", named.readUTF());
		assertEquals("ann", named.readUTF());
		assertTrue(named.readBoolean());
		ElementWave.disableNotifications(app, true);
		DataInputStream disabled = server.next(1);
		disabled.readUTF();
		// The re-registration from disableNotifications carries an empty name, not ann, and
		// enabled false.
		assertEquals("", disabled.readUTF());
		assertFalse(disabled.readBoolean());
		// Repeating the same choice sends nothing.
		ElementWave.disableNotifications(app, true);
		server.assertNothingSent();
	}

	@Test
	public void locationChoiceStopsTheServiceAndIsKeptAcrossLaunches() {
		Intent location = new Intent(app, LocationService.class);
		ShadowApplication shadow = shadowOf(app);
		shadow.clearStartedServices();
		ElementWave.disableLocation(app, true);
		assertEquals(location.getComponent(), shadow.getNextStoppedService().getComponent());
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
		// A new launch starts only the GCM REGISTER service, which is taken here; the stored
		// choice keeps LocationService from starting.
		shadow.getNextStartedService();
		assertNull(shadow.getNextStartedService());
		ElementWave.disableLocation(app, false);
		assertEquals(location.getComponent(), shadow.getNextStartedService().getComponent());
	}

	@Test
	public void sessionEndSendsTimeInAppUnlessStoppedWithinASecond() throws Exception {
		ElementWave.onPause(app);
		// Robolectric only records the start from onPause, so the service is built here, and
		// idleFor of 1000 ms then runs its posted check.
		ServiceController<LifecycleService> paused = Robolectric.buildService(LifecycleService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The type-8 body is the stored timeInApp, written as one long.
		assertEquals(Long.parseLong(ElementWavePrefs.getPreference(app, "timeInApp")), server.next(8).readLong());
		assertTrue(shadowOf(paused.get()).isStoppedBySelf());

		// destroy removes the posted check before its second elapses, so nothing is sent.
		Robolectric.buildService(LifecycleService.class).create().startCommand(0, 1).destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		server.assertNothingSent();
	}

	@Test
	public void eachLocationReachesTheServerWhileTheServiceRuns() throws Exception {
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (double latitude : new double[] { 53.3, 53.4 }) {
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(-6.2);
			shadowOf(manager).simulateLocation(location);
			shadowOf(Looper.getMainLooper()).idle();
			DataInputStream sent = server.next(5);
			// A delta of 0 holds because writeDouble and readDouble carry the exact bits.
			assertEquals(latitude, sent.readDouble(), 0);
			assertEquals(-6.2, sent.readDouble(), 0);
		}
		service.destroy();
		// After destroy the service has removed its updates, so this fix sends nothing.
		shadowOf(manager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		shadowOf(Looper.getMainLooper()).idle();
		server.assertNothingSent();
	}
}
