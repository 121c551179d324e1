/*
 * Exercises both grid screens, MainActivity for followings and FansActivity for followers, against
 * Weibo data written to a JSON file for each test. Before each test, AsyncTasks are made to run
 * inline and account 1 is saved. After it, the data property is cleared and AppConnect's instance
 * is finalized. users builds the data, start brings a screen through its whole setup, and names,
 * text and more read or drive what the screen shows.
 */
package com.briremex.weiboicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.waps.AppConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import weibo4android.User;
import weibo4android.UserWapper;
import weibo4android.Weibo;
import weibo4android.WeiboException;

/**
 * The followings and followers screens, through the stand-in Weibo's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void signIn() {
		// FansTask's background work runs at once, so a started screen has its grid.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// PhoneBookTest calls this method directly from its own setup, so it must stay usable
		// outside JUnit's lifecycle.
		DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());
		dataHelper.SaveUserInfo(new UserInfo("1", "小明", "sample-token", "sample-secret"));
		dataHelper.Close();
	}

	@After
	public void reset() {
		// Clearing the property keeps one test's data file from carrying over into the next.
		System.clearProperty("weibo4android.data");
		AppConnect.getInstance(null).finalize();
	}

	/** Stand-in Weibo data in which the account has this many friends and followers. */
	static void users(int friends, int followers) throws Exception {
		// Account 1 follows ids from 1000 on and is followed by ids from 2000 on; for example
		// users(0, 45) lists followers 2000 to 2044.
		StringBuilder json = new StringBuilder("{\"users\":[{\"id\":\"1\",\"token\":\"sample-token\","
				+ "\"token_secret\":\"sample-secret\",\"profile_image_url\":\"file:stubs/icons/1.bmp\","
				+ "\"friends\":[" + ids(1000, friends) + "],\"followers\":[" + ids(2000, followers) + "]}");
		// Profiles are written for every id from 1000 up to the last follower, whatever the friend
		// count. Each listed friend and follower therefore has a name of the form u plus its id,
		// such as u2044.
		for (int id = 1000; id < 2000 + followers; id++) {
			json.append(",{\"id\":\"").append(id).append("\",\"screen_name\":\"u").append(id)
					.append("\",\"profile_image_url\":\"file:stubs/icons/2.bmp\"}");
		}
		File file = File.createTempFile("weibo", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		// The property is set last, once the file is complete, and screens started after this see
		// the new path.
		System.setProperty("weibo4android.data", file.getPath());
	}

	private static String ids(int first, int count) {
		List<String> ids = new ArrayList<String>();
		// ids(1000, 3) gives "1000","1001","1002" with the quotes; a count of 0 gives an empty
		// string and so an empty JSON array.
		for (int id = first; id < first + count; id++) {
			ids.add("\"" + id + "\"");
		}
		return String.join(",", ids);
	}

	static <T extends Activity> T start(Class<T> screen) {
		// setup runs create, start and resume, so with inline tasks the first page is already in
		// the grid on return.
		return Robolectric.buildActivity(screen).setup().get();
	}

	static List<String> names(Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add((String) grid.getAdapter().getItem(i));
		}
		return names;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps "more" and waits for its thread to put the label back. */
	private static void more(Activity screen) throws InterruptedException {
		screen.findViewById(R.id.more).performClick();
		// Gives up after 500 rounds of 10 ms, about 5 seconds, without failing; the size checks
		// that follow catch a load that never ended.
		for (int i = 0; i < 500 && !text(screen, R.id.moretxt).equals("更多"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void followingsShowTheFirstAccountsFriends() {
		DataHelper dataHelper = new DataHelper(RuntimeEnvironment.getApplication());
		// A second stored account, added after account 1, must not change whose friends are shown.
		dataHelper.SaveUserInfo(new UserInfo("5", "小强", "other-token", "other-secret"));
		dataHelper.Close();
		MainActivity main = start(MainActivity.class);
		// users is not called here, so the data property is unset, and these three names are what
		// the screen shows in that case.
		assertEquals(List.of("小红", "小刚", "小丽"), names(main));
		assertEquals("的关注", text(main, R.id.user_name));
		assertEquals("积分: 0", text(main, R.id.point_text));
		assertNotNull(((ImageView) main.findViewById(R.id.user_icon)).getDrawable());
		assertEquals(1, ((LinearLayout) main.findViewById(R.id.AdLinearLayout)).getChildCount());
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		android.view.View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("小刚", ((TextView) cell.findViewById(R.id.item_text)).getText().toString());
		// The icon read is done, but its result still waits on the main looper until the idle
		// below delivers it.
		assertNull(((ImageView) cell.findViewById(R.id.item_image)).getDrawable());
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) cell.findViewById(R.id.item_image)).getDrawable());
	}

	@Test
	public void weiboIsAskedOffTheMainThread() throws Exception {
		// Clearing the override sends tasks to real background threads, so each screen is polled
		// until its grid appears.
		ShadowPausedAsyncTask.overrideExecutor(null);
		users(30, 30);
		Set<Thread> askedOn = ConcurrentHashMap.newKeySet();
		Weibo weibo = new Weibo() {
			public List<User> getFriendsStatuses(int cursor) throws WeiboException {
				askedOn.add(Thread.currentThread());
				return super.getFriendsStatuses(cursor);
			}

			public UserWapper getWapperFollowersStatuses(int cursor, int count) throws WeiboException {
				askedOn.add(Thread.currentThread());
				return super.getWapperFollowersStatuses(cursor, count);
			}

			public User showUser(String id) throws WeiboException {
				askedOn.add(Thread.currentThread());
				return super.showUser(id);
			}
		};
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		// The Weibo object is swapped in before setup, so that create and the first load already
		// go through it.
		main.get().weibo = weibo;
		ActivityController<FansActivity> fans = Robolectric.buildActivity(FansActivity.class);
		fans.get().weibo = weibo;
		for (Activity screen : List.of(main.setup().get(), fans.setup().get())) {
			GridView grid = (GridView) screen.findViewById(R.id.gridview);
			for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(((ImageView) screen.findViewById(R.id.user_icon)).getDrawable());
			more(screen);
			// 30 of each: 20 on start and the remaining 10 after one more.
			assertEquals(30, names(screen).size());
		}
		assertFalse(askedOn.isEmpty());
		// askedOn must hold at least one thread and never the test's own.
		assertFalse(askedOn.contains(Thread.currentThread()));
	}

	@Test
	public void screensOpenEmptyWithNoAnswerOrNoStoredAccount() {
		// In the first run the account is saved but the data file is missing. The run then clears
		// the property and drops the database, so the second run has no stored account at all.
		System.setProperty("weibo4android.data", "target/no-such-data.json");
		for (int run = 0; run < 2; run++) {
			for (Class<? extends Activity> screen : List.of(MainActivity.class, FansActivity.class)) {
				Activity activity = start(screen);
				assertTrue(names(activity).isEmpty());
				assertNull(((ImageView) activity.findViewById(R.id.user_icon)).getDrawable());
			}
			System.clearProperty("weibo4android.data");
			RuntimeEnvironment.getApplication().deleteDatabase("weiboicons.db");
		}
	}

	@Test
	public void moreLoadsPagesUntilTheLimitDialog() throws Exception {
		users(170, 170);
		for (Class<? extends Activity> screen : List.of(MainActivity.class, FansActivity.class)) {
			Activity activity = start(screen);
			// Pages hold 20: one page on start, then 20 more per tap.
			assertEquals(20, names(activity).size());
			more(activity);
			assertEquals(40, names(activity).size());
			// Index 39 is the 40th user: u1039 on followings or u2039 on followers.
			assertTrue(names(activity).get(39).endsWith("039"));
			assertEquals("更多", text(activity, R.id.moretxt));
			for (int i = 0; i < 6; i++) {
				more(activity);
			}
			// Eight pages of 20 make 160, the cap here; the next tap adds nothing and brings up
			// the limit message instead.
			assertEquals(160, names(activity).size());
			more(activity);
			assertEquals(160, names(activity).size());
			AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.limit_msg),
					shadowOf(limit).getMessage().toString());
			// Confirming the limit dialog closes it and opens another dialog, which must be
			// showing.
			limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(limit.isShowing());
			assertNotSame(limit, ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
	}

	@Test
	public void pointsOver300LiftTheLimitAndAFailureShowsItsMessage() throws Exception {
		users(170, 0);
		// 301 points is over 300, so the 160 cap seen in the test above no longer applies.
		AppConnect.getInstance(null).setPoints(301);
		MainActivity main = start(MainActivity.class);
		assertEquals("积分: 301", text(main, R.id.point_text));
		for (int i = 0; i < 8; i++) {
			more(main);
		}
		// Start plus eight taps would reach 180, but only 170 friends exist, so all of them show.
		assertEquals(170, names(main).size());
		// The failure callback is called directly; its message reaches the label only after the
		// main looper runs.
		main.getUpdatePointsFailed("积分读取失败");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("积分读取失败", text(main, R.id.point_text));
	}

	@Test
	public void followersPageWithTheReturnedCursorAndStopAtTheEnd() throws Exception {
		users(0, 45);
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.btn_change).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		FansActivity fans = Robolectric.buildActivity(FansActivity.class, intent).setup().get();
		assertEquals("的粉丝", text(fans, R.id.user_name));
		assertEquals(20, names(fans).size());
		more(fans);
		// Followers page by the cursor each answer returns: 20, then 40, then the last 5 for 45.
		more(fans);
		assertEquals(45, names(fans).size());
		assertEquals("u2044", names(fans).get(44));
		// Past the end, a tap adds nothing and the list stays at 45.
		more(fans);
		assertEquals(45, names(fans).size());
		assertEquals("我的关注", text(fans, R.id.btn_change));
		// Tapping the switch button here starts MainActivity, the reverse of the tap made on main
		// above.
		fans.findViewById(R.id.btn_change).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(fans).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuSharesAboutOffersAndFeedbackOnBothScreens() {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Activity> screen : List.of(MainActivity.class, FansActivity.class)) {
			Activity activity = start(screen);
			// RoboMenu lets the screen inflate its options menu without a real window.
			Menu menu = new RoboMenu(activity);
			assertTrue(activity.onCreateOptionsMenu(menu));
			activity.onOptionsItemSelected(menu.findItem(R.id.share));
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The share intent sits inside the chooser as EXTRA_INTENT.
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(app.getString(R.string.share_msg), share.getStringExtra(Intent.EXTRA_TEXT));
			activity.onOptionsItemSelected(menu.findItem(R.id.info));
			AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.about_title), shadowOf(about).getTitle().toString());
			assertEquals(app.getString(R.string.about_msg), shadowOf(about).getMessage().toString());
			activity.onOptionsItemSelected(menu.findItem(R.id.apps));
			// Each menu choice must open a new dialog, checked by identity against the one before
			// it.
			assertNotSame(about, ShadowAlertDialog.getLatestAlertDialog());
			AlertDialog offers = ShadowAlertDialog.getLatestAlertDialog();
			activity.onOptionsItemSelected(menu.findItem(R.id.feedback));
			assertNotSame(offers, ShadowAlertDialog.getLatestAlertDialog());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
	}

	@Test
	public void backAsksBeforeTheAppEnds() {
		for (Class<? extends Activity> screen : List.of(MainActivity.class, FansActivity.class)) {
			// Kill records are cleared so the second screen's check can't pass on the first
			// screen's kill.
			ShadowProcess.clearKilledProcesses();
			Activity activity = start(screen);
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			// onKeyDown returns false here, yet it still shows the exit dialog.
			assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("您是否要退出微博来电秀？", shadowOf(exit).getMessage().toString());
			exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(exit.isShowing());
			// The negative button only closes the dialog; the process is killed only after the
			// positive button.
			assertFalse(ShadowProcess.wasKilled(Process.myPid()));
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
					.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		}
	}
}
