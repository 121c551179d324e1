/*
 * Shows the stored account's followed users as a grid of icons and names, with menu, exit and
 * points handling around it. onCreate starts FansTask, which reads the first stored account
 * through DataHelper and fetches followed users and the account's own icon on a background thread.
 * Its onPostExecute then fills the header, the grid and the "more" control on the main thread. The
 * two string lists grow in pairs and are handed to FansAdapter, so later appends appear after
 * notifyDataSetChanged. Points reported through UpdatePointsNotifier update a label and lift the
 * load cap once they pass 300.
 */
package com.briremex.weiboicons;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import weibo4android.Weibo;
import weibo4android.WeiboException;

public class MainActivity extends MyActivity implements UpdatePointsNotifier{

    String user_icon;
	TextView pointsTextView;
	public ProgressDialog pBar;
	RelativeLayout more;
	ProgressDialog pdialog;
	String displayText;
	GridView f_grid;
	FansAdapter adapter;
	long userid = 0;
	UserInfo db_user;
	User user;
	Drawable icon_draw;
	/**
	 * Icon URLs and screen names at matching indexes; every append adds to both, and a grid click
	 * reads the icon at the clicked position.
	 */
	List<String> f_icon_arry = new ArrayList<String>();
	List<String> f_name_arry = new ArrayList<String>();
	Weibo weibo = new Weibo();
	Button btn;
	/**
	 * Set by the points callbacks and cleared once mUpdateResults has shown displayText, so a run
	 * with nothing new leaves the label alone.
	 */
	boolean update_text = false;
	/**
	 * Created with the activity on the main thread, so posts from the points callbacks run
	 * mUpdateResults there.
	 */
	final Handler mHandler = new Handler();
	/**
	 * While true, loading more stops once over 150 icons and shows the limit dialog instead;
	 * getUpdatePoints clears it when the total exceeds 300.
	 */
	boolean load_limit = true;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);
        setContentView(R.layout.main);
        
        LinearLayout container = (LinearLayout)findViewById(R.id.AdLinearLayout);
        new AdView(this, container).DisplayAd(20);
        
        // pdialog is assigned only by this task's onPreExecute, and onPause and onDestroy dismiss
        // it.
        loadFans();
        
        btn = (Button)findViewById(R.id.btn_change);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, FansActivity.class);
				startActivity(intent);
			}
		});
    }
    
    private void loadFans(){
		   FansTask task = new FansTask();
			task.execute();
	   }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.layout.bottom_menu, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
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
		 default:
		 break;
		 }
		 // Every item, including those handled above, is still passed to the superclass for the
		 // returned result.
		 return super.onOptionsItemSelected(item);
	}
	
	private void openInfo(){
	    new AlertDialog.Builder(this)
	    .setTitle(R.string.about_title)
	    .setMessage(R.string.about_msg)
	    .setPositiveButton(R.string.ok_label, 
		new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
            }
	    })
	    .show();
    }
	
	protected void dialog(){   
       AlertDialog.Builder builder = new AlertDialog.Builder(this);   
       builder.setMessage("您是否要退出微博来电秀？");   
       builder.setTitle("提示");   
       builder.setIcon(R.drawable.icon);
       builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int which) {   
              dialog.dismiss();  
              ActivityManager activityMgr= (ActivityManager) MainActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
              // Restarts the package through ActivityManager, then calls killMyProcess.
              activityMgr.restartPackage(getPackageName());
              killMyProcess();
           }   
       });   
       builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {   
            public void onClick(DialogInterface dialog, int which) {   
              dialog.dismiss();   
           }   
       });   
       builder.create().show();   
    }
	
	/**
	 * Back opens the exit confirmation; the method returns false for every key and never calls the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){   
        if(keyCode==KeyEvent.KEYCODE_BACK){    
          dialog();
        }   
        return false;   
  }
	
	/**
	 * Its only button opens the offer wall, where points can be earned to raise load_limit.
	 */
	protected void limit(){   
	       AlertDialog.Builder builder = new AlertDialog.Builder(this);   
	       builder.setMessage(R.string.limit_msg);   
	       builder.setTitle("提示"); 
	       builder.setPositiveButton("免费赚积分", new DialogInterface.OnClickListener() {   
	            public void onClick(DialogInterface dialog, int which) {
	              dialog.dismiss(); 
	              AppConnect.getInstance(MainActivity.this).showOffers(MainActivity.this);
	           }   
	       });
	       builder.create().show();   
	}
	
	   /**
	    * Opens the URL's content as a stream and decodes it into a Drawable; any failure is
	    * printed and yields null, which leaves the header image empty.
	    */
	   public Drawable LoadImageFromWebOperations(String url)
	   {
	       try (InputStream is = (InputStream) new URL(url).getContent()) {
	           return Drawable.createFromStream(is, "src name");
	       } catch (Exception e) {
	       	System.out.println("Exc="+e);
	           return null;
	       }
	   }
	   
	   /**
	    * Starts PhoneBook with the chosen icon URL under the key "icon"; a failure to start is
	    * logged, not thrown.
	    */
	   private void toContact(String icon){
			  try{
			 	 Intent intent = new Intent();
			 	 intent.setClass(this, PhoneBook.class);
			     Bundle bundle = new Bundle();
	             bundle.putString("icon",icon);
	             intent.putExtras(bundle);
	 		     startActivity(intent);
			  }catch(Exception err){
			  	 Log.e("MainActivity", "error: " + err.toString());
			  }
			  
		  }
	   
	   /**
	    * Example: a total of 301 clears load_limit, while 300 keeps it. The text is built here and
	    * shown later on the main thread through mHandler.
	    */
	   @Override
		public void getUpdatePoints(String currencyName, int pointTotal) {
			update_text = true;
			displayText = currencyName + ": " + pointTotal;
			if(pointTotal>300)load_limit = false;
			mHandler.post(mUpdateResults);
		}
	   
	   @Override
		public void getUpdatePointsFailed(String error) {
			update_text = true;
		    displayText = error;
		    mHandler.post(mUpdateResults);
		}

		/**
		 * Does nothing until onPostExecute has found pointsTextView; points are only requested
		 * after that lookup.
		 */
		final Runnable mUpdateResults = new Runnable() {
			public void run() {
		    	if(pointsTextView != null && update_text){
		    	  pointsTextView.setText(displayText);
		    	  update_text = false;
		    	}
			}
		};
		
		@Override
		protected void onDestroy() {
			pdialog.dismiss();
			AppConnect.getInstance(this).finalize();
			super.onDestroy();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}
		
		@Override
		public void onPause() {
			pdialog.dismiss();
			super.onPause();
			MobclickAgent.onPause(this);
		}
		
		/**
		 * Created on the main thread, so both posted Runnables and message 1 from the loading
		 * thread touch views safely.
		 */
		private Handler handler = new Handler() {//此处是分线程请求主线程
			public void handleMessage(Message msg) {
				
				// Only what == 1 is handled. It restores the "more" label and its click after a load
				// attempt.
				switch (msg.what) {
					case 1:
						TextView t = (TextView)findViewById(R.id.moretxt);
						t.setText("更多");
						// more was assigned in onPostExecute before any message 1 can arrive,
						// since only its click listener sends one.
						more.setClickable(true);
						break;		
				}
			}
		};
	   
	   class FansTask extends AsyncTask<Void, Integer, List<Object>> {
		   
		    @Override
			protected List<Object> doInBackground(Void... params) {
				try {
					DataHelper dbHelper = new DataHelper(MainActivity.this);
					List<UserInfo> userList = dbHelper.GetUserList(true);
					dbHelper.Close();
					// With no stored account db_user stays null, the profile lookup below is
					// skipped and the grid starts empty.
					if(!userList.isEmpty()){
					  db_user = userList.get(0);
					  db_user.printString();
					  // Both token setters get the stored pair before any request is made.
					  weibo.setToken(db_user.getToken(), db_user.getTokenSecret());
					  weibo.setOAuthAccessToken(db_user.getToken(), db_user.getTokenSecret());
					  weibo.setSource("YOUR_APP_KEY");
					  List<User>list = weibo.getFriendsStatuses();
					  for(int i=0;i<list.size();i++){
					      f_icon_arry.add(list.get(i).getProfileImageURL().toString());
					      f_name_arry.add(list.get(i).getScreenName());
					   }
					}
				} catch (WeiboException e) {
					e.printStackTrace();
				}
				// The account's profile and icon are fetched here too, off the main thread.
				try {
					if(db_user != null){
						user = weibo.showUser(db_user.getUserId());
						user_icon = user.getProfileImageURL().toString();
						icon_draw = MainActivity.this.LoadImageFromWebOperations(user_icon);
					}
				} catch (WeiboException e1) {
					e1.printStackTrace();
				}
				List<Object> result = new LinkedList<Object>();
					
				// Icons first, names second, matching the order FansAdapter takes them.
				result.add(f_icon_arry);
				result.add(f_name_arry);
				return result;
			}
		 
			protected void onCancelled() {
				super.onCancelled();
		 
			}
			
			protected void onPostExecute(List<Object> result) {
				pdialog.dismiss();
				TextView t = (TextView)findViewById(R.id.user_name);
				t.setText("的关注"); 
				pointsTextView = (TextView)findViewById(R.id.point_text);
		        // Requested only after pointsTextView is found, so the reply has a label to
		        // update.
		        AppConnect.getInstance(MainActivity.this).getPoints(MainActivity.this);
		    	ImageView imageView=(ImageView)findViewById(R.id.user_icon);
		    	imageView.setImageDrawable(icon_draw);
		    	
		    	
		    	
				f_grid = (GridView)findViewById(R.id.gridview);
				adapter = new FansAdapter(MainActivity.this, f_icon_arry, f_name_arry);
				
				f_grid.setAdapter(adapter);
				
				f_grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){     
					 
			       @Override  
			       public void onItemClick(AdapterView<?> parent, View view, int position,  
			                long id) {  
			    	   // The position indexes f_icon_arry directly because the adapter was built
			    	   // on this same list.
			    	   toContact(f_icon_arry.get(position));
			       }   
			   }); 
				Log.e("Main","size="+f_icon_arry.size());
				more = (RelativeLayout)findViewById(R.id.more);
				more.setClickable(true);
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView t = (TextView)findViewById(R.id.moretxt);
						t.setText("读取中...");
						// Stays disabled until message 1 restores it, so a second click cannot
						// start another fetch while one is running.
						more.setClickable(false);
						// The fetch runs on its own thread. handler was created on the main thread,
						// so the dialog, the lists, the adapter update and the label change run there.
						new Thread(new Runnable(){
							public void run() {
								List<User> more_list = new ArrayList<User>();
								try {
									// Example: with 160 icons loaded and load_limit still true,
									// the limit dialog is posted and no request is made; more_list
									// stays empty, so nothing is appended.
									if(f_icon_arry.size()>150&&load_limit){
										 handler.post(new Runnable(){
											 public void run() {
												 limit();
											 }
										 });
									}else{
										 // The number already loaded is passed to the request.
										 more_list = weibo.getFriendsStatuses(f_icon_arry.size());
										 Log.e("Main","more_size="+more_list.size());
									}
								} catch (WeiboException e) {
									e.printStackTrace();
								}
								// Copied into a final local so the posted Runnable can read it;
								// after a failure or the limit branch it is the empty list.
								final List<User> loaded = more_list;
								handler.post(new Runnable(){
									public void run() {
										// Appends in pairs on the main thread, keeping the two
										// lists aligned, then tells the adapter to redraw.
										for(int i=0;i<loaded.size();i++){
											  f_icon_arry.add(loaded.get(i).getProfileImageURL().toString());
									          f_name_arry.add(loaded.get(i).getScreenName());
									      }
										adapter.notifyDataSetChanged();
									}
								});
								// Queued after the append on the same handler, so the label resets
								// only after the new items are added.
								Message msg = new Message();  
								msg.what = 1;
								handler.sendMessage(msg);
							} 
						}).start();
					}
				});
				 
			}
			
			protected void onPreExecute() {
				// Shown before the background work starts and dismissed in onPostExecute.
				pdialog = ProgressDialog.show(MainActivity.this, "提示", "读取数据中，请稍候...");
			    pdialog.show();
				
			}
		}

}
