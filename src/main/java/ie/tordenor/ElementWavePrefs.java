package ie.tordenor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and state, kept in a SharedPreferences file of its own.
 */
public class ElementWavePrefs {
	public static String PROJECT_NUMBER = null;

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("ElementWave", Context.MODE_PRIVATE);
	}

	/** Returns the stored string, or the literal "" when there is none. */
	public static String getPreference(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static boolean getBooleanPreference(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setPreference(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	public static void setPreference(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}
}
