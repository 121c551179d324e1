/*
 * Stand-in for the Sina Weibo client's user (weibo4android): one user of the stand-in Weibo's
 * JSON file.
 */
package weibo4android;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

public class User {
	private final JSONObject json;

	User(JSONObject json) {
		this.json = json;
	}

	public URL getProfileImageURL() {
		try {
			return new URL(json.optString("profile_image_url"));
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getScreenName() {
		return json.optString("screen_name");
	}
}
