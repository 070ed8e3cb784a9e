package ie.tordenor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Runs while the app is paused. When the app is still off screen after the second that
 * ElementWave.onResume takes to tell a new session, the session's time in app goes to the server.
 */
public class LifecycleService extends Service {
	private final Handler handler = new Handler();

	private final Runnable sessionEnd = new Runnable() {
		@Override
		public void run() {
			if (!ElementWavePrefs.getBooleanPreference(LifecycleService.this, "APP_ON_SCREEN")) {
				long timeInApp = Long.valueOf(ElementWavePrefs.getPreference(LifecycleService.this, "timeInApp"));
				ElementWaveCommUdp.sendMessage((byte) 8, ElementWavePacketGenerator.buildTimeInApp(timeInApp),
						LifecycleService.this);
			}
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(sessionEnd);
		handler.postDelayed(sessionEnd, 1000);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(sessionEnd);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
