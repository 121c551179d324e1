/*
 * Stand-in for the Sina Weibo client's page of users (weibo4android): the users and the cursor
 * of the next page, 0 when none remain.
 */
package weibo4android;

import java.util.List;

public class UserWapper {
	private final List<User> users;
	private final long nextCursor;

	UserWapper(List<User> users, long nextCursor) {
		this.users = users;
		this.nextCursor = nextCursor;
	}

	public List<User> getUsers() {
		return users;
	}

	public long getNextCursor() {
		return nextCursor;
	}
}
