/*
 * Stand-in for the Umeng feedback SDK (com.feedback): no feedback server can be had here, so the
 * form is a plain dialog whose send logs the text.
 */
package com.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
		final EditText text = new EditText(context);
		new AlertDialog.Builder(context).setTitle("反馈").setView(text)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("UMFeedbackService", "feedback: " + text.getText());
					}
				}).setNegativeButton("取消", null).show();
	}
}
