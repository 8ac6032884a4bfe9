/*
 * Reads and writes string and int values in one SharedPreferences file, opened lazily through a
 * static singleton on first use; every write commits synchronously.
 */
package com.fendetia.facesdk.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 缓存工具
 */
public class Cache {

	private SharedPreferences preferences;

	private static Cache instance;

	/**
	 * The first caller's context creates the instance; later calls reuse it whatever context they
	 * pass.
	 */
	private static Cache getInstance(final Context context) {
		if (instance == null) {
			instance = new Cache(context);
		}
		return instance;
	}

	private Cache(Context context) {
		if(!"v1".equals("test"))
			preferences = context.getSharedPreferences(SDKConfig.SP_USERINFO,
					Context.MODE_PRIVATE);
		else
			preferences = context.getSharedPreferences("superid_userinfo_test",
					Context.MODE_PRIVATE);
	}

	/**
	 * Arguments are key, value pairs and their count must be even: an odd count throws
	 * ArrayIndexOutOfBoundsException before commit, so none of the pairs is saved.
	 */
	public static void saveCached(Context c, String... keyvalue) {
		SharedPreferences.Editor edit = getInstance(c).preferences.edit();
		for (int i = 0; i < keyvalue.length; i += 2) {
			edit.putString(keyvalue[i], keyvalue[i + 1]);
		}
		edit.commit();
	}

	public static void saveIntCached(Context c, String key, int value) {
		SharedPreferences.Editor edit = getInstance(c).preferences.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public static String getCached(Context c, String key) {
		return getInstance(c).preferences.getString(key, "");
	}

	public static int getIntCached(Context c, String key,int defaultvalue) {
		return getInstance(c).preferences.getInt(key, defaultvalue);
	}

	public static void deleCached(Context c, String... key) {
		SharedPreferences.Editor edit = getInstance(c).preferences.edit();
		for (int i = 0; i < key.length; i++) {
			edit.remove(key[i]);
		}
		edit.commit();
	}

	/**
	 * Removes every key in the file, not only ones written through this class.
	 */
	public static void clearCached(Context c) {
		SharedPreferences.Editor edit = getInstance(c).preferences.edit();
		edit.clear();
		edit.commit();
	}

}
