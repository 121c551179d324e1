/*
 * Gives screens a shared Activity base plus a static call that kills the app's own process.
 */
package com.briremex.weiboicons;

import android.app.Activity;

/**
 * Base activity of the app's screens.
 */
public class MyActivity extends Activity {

	/**
	 * Ends this app's process; the exit dialog calls it once the user confirms.
	 */
	public static void killMyProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
