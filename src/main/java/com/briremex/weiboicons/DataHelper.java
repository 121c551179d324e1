/*
 * Keeps accounts in one SQLite table, users, opened for writing as soon as a DataHelper is built.
 * GetUserList reads every row ordered by _id, and SaveUserInfo appends one row. Both use that
 * single connection, so Close must come last and the object can't be used after it.
 */
package com.briremex.weiboicons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's store of signed-in Weibo accounts.
 */
public class DataHelper {
	private static final String DB_NAME = "weiboicons.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "users";
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DataHelper(Context context) {
		// onCreate runs only when the file has no database yet; with DB_VERSION 1 and an empty
		// onUpgrade, the schema stays as created.
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " userId TEXT, userName TEXT, token TEXT, tokenSecret TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		db = helper.getWritableDatabase();
	}

	/**
	 * All stored accounts, oldest first. With isSimple the user name is left out.
	 */
	public List<UserInfo> GetUserList(boolean isSimple) {
		List<UserInfo> userList = new ArrayList<UserInfo>();
		// The column order in this projection fixes the indexes read below: 0 userId, 1 userName,
		// 2 token, 3 tokenSecret.
		Cursor cursor = db.query(TABLE, new String[] { "userId", "userName", "token",
				"tokenSecret" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			userList.add(new UserInfo(cursor.getString(0), isSimple ? null : cursor.getString(1),
					cursor.getString(2), cursor.getString(3)));
		}
		cursor.close();
		return userList;
	}

	public void SaveUserInfo(UserInfo user) {
		ContentValues values = new ContentValues();
		values.put("userId", user.getUserId());
		values.put("userName", user.userName);
		values.put("token", user.getToken());
		values.put("tokenSecret", user.getTokenSecret());
		// Rows are only added, never matched, so saving the same userId twice leaves two rows.
		db.insert(TABLE, null, values);
	}

	public void Close() {
		db.close();
		helper.close();
	}
}
