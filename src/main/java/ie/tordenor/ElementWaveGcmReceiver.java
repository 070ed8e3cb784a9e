package ie.tordenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands GCM's REGISTRATION and RECEIVE broadcasts to ElementWaveGcmService.
 */
public class ElementWaveGcmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, ElementWaveGcmService.class));
	}
}
