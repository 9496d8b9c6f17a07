// Stand-in for the host screen-reader app's settings store (the host is not part of this project):
// the values live in the host's SharedPreferences file PREFS_NAME.
package com.elvator.phoneapp;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

	public static final String PREFS_NAME = "config";

	private static Config instance;

	private final SharedPreferences preferences;

	private Config(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * Called by the host when it starts.
	 */
	public static void init(Context context) {
		instance = new Config(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
	}

	public static Config getInstance() {
		return instance;
	}

	public boolean GBool(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public boolean PBool(String key, boolean value) {
		return preferences.edit().putBoolean(key, value).commit();
	}

	public String GString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public int GInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}
}
