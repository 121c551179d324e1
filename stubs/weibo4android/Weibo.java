/*
 * Stand-in for the Sina Weibo client (weibo4android). No Weibo server can be had here, so it
 * answers from a JSON file: the system property weibo4android.data names it, stubs/weibo.json
 * by default. The signed-in account is the user whose token and secret were set.
 */
package weibo4android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Weibo {
	private static final int PAGE = 20;
	private JSONArray users;
	private JSONObject account;

	public void setToken(String token, String tokenSecret) {
		account = null;
		try {
			users = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty(
					"weibo4android.data", "stubs/weibo.json"))), StandardCharsets.UTF_8))
					.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				if (user.optString("token").equals(token)
						&& user.optString("token_secret").equals(tokenSecret)) {
					account = user;
				}
			}
		} catch (IOException | JSONException e) {
			// A missing or malformed file is only printed in this stub, never thrown; account
			// stays null, so every later call throws WeiboException.
			System.out.println("weibo4android: can't read its data: " + e);
		}
	}

	public void setOAuthAccessToken(String token, String tokenSecret) {
		setToken(token, tokenSecret);
	}

	/**
	 * The source is ignored in this stub.
	 */
	public void setSource(String source) {
	}

	/** The first page of the account's followings. */
	public List<User> getFriendsStatuses() throws WeiboException {
		return getFriendsStatuses(0);
	}

	/** A page of the account's followings from the given offset. */
	public List<User> getFriendsStatuses(int cursor) throws WeiboException {
		return page("friends", cursor, PAGE).getUsers();
	}

	/**
	 * count followers from offset cursor; -1 is the first page. The next cursor is 0 when none
	 * remain, and cursor 0 answers no users.
	 */
	public UserWapper getWapperFollowersStatuses(int cursor, int count) throws WeiboException {
		if (cursor == 0) {
			signedIn();
			return new UserWapper(new ArrayList<User>(), 0);
		}
		return page("followers", cursor < 0 ? 0 : cursor, count);
	}

	public User showUser(String id) throws WeiboException {
		signedIn();
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			if (user.optString("id").equals(id)) {
				return new User(user);
			}
		}
		throw new WeiboException("no user " + id);
	}

	private UserWapper page(String list, int offset, int count) throws WeiboException {
		signedIn();
		JSONArray ids = account.optJSONArray(list);
		int size = ids == null ? 0 : ids.length();
		List<User> page = new ArrayList<User>();
		for (int i = offset; i < size && i < offset + count; i++) {
			page.add(showUser(ids.optString(i)));
		}
		// For example, with 45 ids and count 20, cursor -1 gives 0–19 and next cursor 20, then
		// 20–39 and 40, then 40–44 and 0.
		return new UserWapper(page, offset + count < size ? offset + count : 0);
	}

	private void signedIn() throws WeiboException {
		if (account == null) {
			throw new WeiboException("not signed in: no account has this token");
		}
	}
}
