/*
 * Saves the same account record that ScreensTest uses, then drives whichever screen the package's
 * launch intent names instead of a fixed activity class. Whatever the manifest marks as the
 * launcher is therefore what gets drawn.
 */
package com.briremex.weiboicons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric is the host. It stores the sample account where the Weibo sign-in
 * would, starts the launcher activity, prints what the grid shows and writes the screen to
 * target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DataHelper dataHelper = new DataHelper(context);
		dataHelper.SaveUserInfo(new UserInfo("1", "小明", "sample-token", "sample-secret"));
		dataHelper.Close();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// FansTask runs on a background thread; its result reaches the grid on the main looper.
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		// Waits at most 100 rounds of 50 ms, about 5 seconds, polling until the grid has an
		// adapter.
		for (int i = 0; i < 100 && grid.getAdapter() == null; i++) {
			Thread.sleep(50);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		// The grid's icons are read off the main thread as well.
		for (int i = 0; i < 10; i++) {
			// A fixed ten rounds, about half a second, with no check: icons that arrive later are
			// simply absent from the image.
			Thread.sleep(50);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println("grid: " + adapter.getItem(i));
		}
		System.out.println("points: " + ((TextView) activity.findViewById(R.id.point_text)).getText());
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so setup must already have measured the
		// window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist.
		FileOutputStream out = new FileOutputStream("target/main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
