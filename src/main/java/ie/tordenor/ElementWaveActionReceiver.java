package ie.tordenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The default receiver of <package>.TAKE_ACTION, broadcast when a notification is tapped. It keeps
 * the push's id for the next app open, then opens the web or video link, or else the app.
 */
public class ElementWaveActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ElementWavePrefs.setPreference(context, "message_id", intent.getStringExtra("msg_id"));
		String link = intent.getStringExtra("web");
		if (link == null)
			link = intent.getStringExtra("video");
		Intent open;
		if (link != null)
			open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		else
			open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);
	}
}
