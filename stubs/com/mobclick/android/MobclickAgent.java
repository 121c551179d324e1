/*
 * Stand-in for the Umeng analytics and update SDK (com.mobclick.android): no analytics server
 * can be had here, so it logs what it is asked and never finds an update.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void update(Context context) {
		Log.i(TAG, "update check for " + context.getPackageName() + ": no update");
	}

	/**
	 * The flag is only logged and never kept, so it changes nothing in this stub.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		Log.i(TAG, "setUpdateOnlyWifi " + onlyWifi);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
