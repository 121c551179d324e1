/*
 * Shows the stored account's followers in a grid, fetched from Weibo in pages of 20, along with an
 * ad bar, a points line and a menu. onCreate starts FansTask, which reads the stored account and
 * fetches the first page and the account's icon in the background. Its onPostExecute then binds
 * the grid and wires the "more" row. The icon and name lists are shared by the adapter, the first
 * load and each later page, and nextcursor carries the paging position from one fetch to the next.
 * Points reported by the offers library set load_limit, which stops loading past 150 followers.
 */
package com.briremex.weiboicons;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.mobclick.android.MobclickAgent;
import com.waps.AdView;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import weibo4android.User;
import weibo4android.UserWapper;
import weibo4android.Weibo;
import weibo4android.WeiboException;

public class FansActivity extends MyActivity  implements UpdatePointsNotifier{
	FansAdapter adapter;
	Button btn;
	UserInfo db_user;
	String displayText;
	GridView f_grid;
	RelativeLayout more;
	/**
	 * Cursor returned by the last page fetched, cast from long to int and passed back to request
	 * the following page.
	 */
	int nextcursor;
	ProgressDialog pdialog;
	TextView pointsTextView;
	User user;
	Drawable icon_draw;
	String user_icon;
	UserWapper userwapper;
	long userid = 0;
	/**
	 * Parallel lists: index i of each describes the same follower, and the adapter and item clicks
	 * read them by position, so both must always grow together.
	 */
	List<String> f_icon_arry = new ArrayList<String>();
	List<String> f_name_arry = new ArrayList<String>();
	Weibo weibo = new Weibo();
	/**
	 * Set by the points callbacks and cleared once mUpdateResults shows the text, so a repeated
	 * post with nothing new does nothing.
	 */
	boolean update_text = false;
	/**
	 * Bound to the thread that built the activity, so points callbacks arriving on other threads
	 * touch the view there.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Stays true until a points total above 300 arrives; nothing sets it back, so once lifted the
	 * 150-follower cap is gone for this activity.
	 */
	boolean load_limit = true;
	
	/**
	 * Message 1 puts the "more" label and its click back after a page load finishes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				((TextView) findViewById(R.id.moretxt)).setText("更多");
				more.setClickable(true);
				break;
			}
		}
	};
	
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// pointsTextView stays null until onPostExecute assigns it; until then the flag stays
			// set and the text waits for a later post.
			if (null != pointsTextView && update_text) {
				pointsTextView.setText(displayText);
				update_text = false;
			}
		}
	};
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		LinearLayout container = (LinearLayout) findViewById(R.id.AdLinearLayout);// 取得广告条容器
		new AdView(this, container).DisplayAd(20);// 显示广告条
		
		// Only starts the background load; the grid, the "more" row and the points line are wired
		// later in onPostExecute.
		loadFans();
		btn = (Button) findViewById(R.id.btn_change);
		btn.setText("我的关注");
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FansActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
		
	}

	private void loadFans() {
		FansTask task = new FansTask();
		task.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.bottom_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.apps:
			AppConnect.getInstance(this).showOffers(this);
			break;
		case R.id.share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
        case R.id.feedback:
        	UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case R.id.info:
			openInfo();
			break;
		}
		// Handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void openInfo() {
		new AlertDialog.Builder(this).setTitle(R.string.about_title)
				.setMessage(R.string.about_msg).setPositiveButton(
						R.string.ok_label, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
							}
						}).show();
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您是否要退出微博来电秀？");
		builder.setTitle("提示");
		builder.setIcon(R.drawable.icon);
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ActivityManager activityMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						activityMgr.restartPackage(getPackageName());
						killMyProcess();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog();
		}
		// Returns false for every key, Back included, after opening the exit dialog for Back.
		return false;
	}

	protected void limit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.limit_msg);
		builder.setTitle("提示");
		builder.setPositiveButton("免费赚积分",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppConnect.getInstance(FansActivity.this).showOffers(FansActivity.this);
					}
				});
		builder.create().show();
	}

	/**
	 * Any failure, such as a bad URL or unreadable image, is printed and yields null, which the
	 * caller sets as the image as it is.
	 */
	public Drawable LoadImageFromWebOperations(String url) {
		try (InputStream is = (InputStream) new URL(url).getContent()) {
			return Drawable.createFromStream(is, "src name");
		} catch (Exception e) {
			System.out.println("Exc=" + e);
			return null;
		}
	}

	private void toContact(String icon) {
		try {
			Intent intent = new Intent();
			intent.setClass(FansActivity.this, PhoneBook.class);
			Bundle bundle = new Bundle();
			bundle.putString("icon", icon);
			intent.putExtras(bundle);
			startActivity(intent);
		} catch (Exception err) {
			Log.e("FansActivity", "error: " + err.toString());
		}
	}

	/**
	 * With 350 points, displayText becomes the currency name plus ": 350" and load_limit turns
	 * false; a total of 300 or less leaves it unchanged.
	 */
	public void getUpdatePoints(String currencyName, int pointTotal) {
		update_text = true;
		displayText = currencyName + ": " + pointTotal;
		if (pointTotal > 300) {
			load_limit = false;
		}
		mHandler.post(mUpdateResults);
	}
	
	/**
	 * The error text takes the place of the points text; load_limit is left as it was.
	 */
	public void getUpdatePointsFailed(String error) {
		update_text = true;
		displayText = error;
		mHandler.post(mUpdateResults);
	}
	
	protected void onDestroy() {
		pdialog.dismiss();
		AppConnect.getInstance(this).finalize();
		super.onDestroy();
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		pdialog.dismiss();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class FansTask extends AsyncTask<Void, Integer, List<Object>> {

		protected void onPreExecute() {
			// Kept in pdialog so onPostExecute, onPause and onDestroy can dismiss it.
			pdialog = ProgressDialog.show(FansActivity.this, "提示", "读取数据中，请稍候...");
			pdialog.show();
		}

		protected List<Object> doInBackground(Void... params) {
			try {
				DataHelper dbHelper = new DataHelper(FansActivity.this);
				// Only the first stored user is used; with none, the lists stay empty and db_user
				// stays null, so the profile block below is skipped.
				List<UserInfo> userList = dbHelper.GetUserList(true);
				dbHelper.Close();
				if (!userList.isEmpty()) {
					db_user = userList.get(0);
					db_user.printString();
					weibo.setToken(db_user.getToken(), db_user.getTokenSecret());
					weibo.setOAuthAccessToken(db_user.getToken(), db_user.getTokenSecret());
					weibo.setSource("YOUR_APP_KEY");
					// -1 is the cursor passed for the first page; the returned next cursor seeds
					// paging for the "more" row.
					userwapper = weibo.getWapperFollowersStatuses(-1, 20);
					List<User> list = userwapper.getUsers();
					nextcursor = (int) userwapper.getNextCursor();
					for (int i = 0; i < list.size(); i++) {
						f_icon_arry.add(list.get(i).getProfileImageURL()
								.toString());
						f_name_arry.add(list.get(i).getScreenName());
					}
				}
			} catch (WeiboException e) {
				// A Weibo failure keeps whatever entries were added so far, and the task still
				// goes on to onPostExecute.
				e.printStackTrace();
			}
			// The account's profile and icon are fetched here too, off the main thread.
			try {
				if (db_user != null) {
					user = weibo.showUser(db_user.getUserId());
					user_icon = user.getProfileImageURL().toString();
					icon_draw = LoadImageFromWebOperations(user_icon);
				}
			} catch (WeiboException e) {
				e.printStackTrace();
			}
			// onPostExecute ignores this list and reads the fields directly.
			List<Object> result = new LinkedList<Object>();
			result.add(f_icon_arry);
			result.add(f_name_arry);

			return result;
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(List<Object> result) {
			pdialog.dismiss();

			((TextView) findViewById(R.id.user_name)).setText("的粉丝");
			pointsTextView = (TextView) findViewById(R.id.point_text);
			// Requests the points total with this activity as notifier, so getUpdatePoints or
			// getUpdatePointsFailed follows.
			AppConnect.getInstance(FansActivity.this).getPoints(FansActivity.this);
			ImageView imageView = (ImageView) findViewById(R.id.user_icon);
			// icon_draw is null when no account was stored or the image failed to load.
			imageView.setImageDrawable(icon_draw);

			f_grid = (GridView) findViewById(R.id.gridview);

			adapter = new FansAdapter(FansActivity.this, f_icon_arry, f_name_arry);
			f_grid.setAdapter(adapter);

			f_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Hands the tapped follower's icon URL to PhoneBook under the key "icon".
					toContact(f_icon_arry.get(position));
				}
			});
			Log.e("Main", "size=" + f_icon_arry.size());
			more = (RelativeLayout) findViewById(R.id.more);
			more.setClickable(true);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView) findViewById(R.id.moretxt)).setText("读取中...");
					more.setClickable(false);
					// The fetch runs on its own thread; the dialog, the lists, the grid and the label
					// are changed on the main thread, through handler.
					new Thread(new Runnable() {
						public void run() {
							List<User> morelist = new ArrayList<User>();
							try {
								// Past 150 entries with load_limit still true, only the dialog is
								// shown and no request is made, so morelist stays empty; after
								// eight full pages, 160 entries, each tap just shows the dialog
								// until enough points arrive.
								if (f_icon_arry.size() > 150 && load_limit) {
									handler.post(new Runnable() {
										public void run() {
											limit();
										}
									});
								} else {
									userwapper = weibo.getWapperFollowersStatuses(nextcursor,20);
									morelist = userwapper.getUsers();
									// Each page overwrites nextcursor, so the next tap continues
									// from where this one stopped.
									nextcursor = (int) userwapper.getNextCursor();
									Log.e("Main", "nextcursor=" + nextcursor);
								}
							} catch (WeiboException e) {
								e.printStackTrace();
							}
							// Copied into a final local for the posted runnable; the lists and
							// adapter change only there, on the main thread, never on this worker.
							final List<User> loaded = morelist;
							handler.post(new Runnable() {
								public void run() {
									for (int i = 0; i < loaded.size(); i++) {
										f_icon_arry.add(loaded.get(i).getProfileImageURL().toString());
										f_name_arry.add(loaded.get(i).getScreenName());
									}
									adapter.notifyDataSetChanged();
								}
							});
							Message msg = new Message();
							msg.what = 1;
							// Sent after the append runnable on the same handler, so the label and
							// click come back only after the new entries are in the grid.
							handler.sendMessage(msg);
						}
					}).start();
				}
			});
		}
	}
	
}
