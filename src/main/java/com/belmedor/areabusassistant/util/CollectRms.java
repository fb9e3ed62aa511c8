package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings and small data (SharedPreferences).
 */
public class CollectRms {

	private static final String PREFS_NAME = "collect_rms";

	private SharedPreferences preferences;

	public CollectRms(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	/** The saved text, or "" when nothing is saved under the key. */
	public String loadData(String key) {
		return preferences.getString(key, "");
	}

	public void saveData(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void removeData(String key) {
		preferences.edit().remove(key).commit();
	}

	/** A saved switch, or defValue when it has not been set. */
	public boolean loadConfigData(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}
}
