/*
 * Carries one account's id, name, token and token secret exactly as built; only userName is
 * reachable without a getter, and printString logs all four fields at info level.
 */
package com.briremex.weiboicons;

import android.util.Log;

/**
 * A signed-in Weibo account as DataHelper stores it.
 */
public class UserInfo {
	private String userId;
	String userName;
	private String token;
	private String tokenSecret;

	public UserInfo(String userId, String userName, String token, String tokenSecret) {
		this.userId = userId;
		this.userName = userName;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void printString() {
		Log.i("UserInfo", "userId=" + userId + " userName=" + userName
				+ " token=" + token + " tokenSecret=" + tokenSecret);
	}
}
