/*
 * Stand-in for the WAPS ad and points SDK (com.waps): one per process. No offers server can be
 * had here: the offers wall is a plain dialog with no offers, and the account has 0 points
 * (unpaid) unless a test's own call sets them.
 */
package com.waps;

import android.app.AlertDialog;
import android.content.Context;

public class AppConnect {
	private static AppConnect instance;
	private int points;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	/** For tests alone. */
	public void setPoints(int points) {
		this.points = points;
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		// In this stub the answer always comes through getUpdatePoints with the stored count, and
		// getUpdatePointsFailed is never called.
		notifier.getUpdatePoints("积分", points);
	}

	public void showOffers(Context context) {
		new AlertDialog.Builder(context).setTitle("免费赚积分").setMessage("暂无推荐应用")
				.setPositiveButton("关闭", null).show();
	}

	@Override
	public void finalize() {
		synchronized (AppConnect.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
