/*
 * Drives PhoneBook from a tap on a friend in the main grid, through picking a contact, to
 * confirming. A small content provider is registered under the contacts authority, so every photo
 * write lands in a list the test can read. Each test starts with an empty list and a saved
 * account. tapFriend holds back the icon read so the screen can be checked both before and after
 * it.
 */
package com.briremex.weiboicons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
	/**
	 * Shared between the provider and the assertions; it is static because Robolectric creates the
	 * provider instance, not the test.
	 */
	static List<ContentValues> photoRows;

	/**
	 * The host's contacts provider, in the host's place: contact n has raw contact 10n, and the
	 * Photo data rows are kept in photoRows, their index being their id.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every answer has a single _id column, which is all PhoneBook reads from either
			// query.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				// args[0] is the contact id PhoneBook passes, so contact 7 yields raw contact 70.
				cursor.addRow(new Object[] { Long.parseLong(args[0]) * 10 });
			}
			for (int id = 0; uri.equals(Data.CONTENT_URI) && id < photoRows.size(); id++) {
				// Comparing as strings works because PhoneBook passes the raw contact id through
				// String.valueOf, and insert stored it as a Long whose getAsString gives the same
				// digits.
				if (photoRows.get(id).getAsString(Data.RAW_CONTACT_ID).equals(args[0])
						&& args[1].equals(photoRows.get(id).getAsString(Data.MIMETYPE))) {
					cursor.addRow(new Object[] { id });
				}
			}
			return cursor;
		}

		public Uri insert(Uri uri, ContentValues values) {
			photoRows.add(values);
			return ContentUris.withAppendedId(uri, photoRows.size() - 1);
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// args[0] is the row id PhoneBook read from the Data query, which here is the list
			// index; putAll overwrites PHOTO in place.
			photoRows.get(Integer.parseInt(args[0])).putAll(values);
			return 1;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void registerContacts() {
		photoRows = new ArrayList<ContentValues>();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Reuses ScreensTest's setup: tasks run on the calling thread and account 1 is saved.
		new ScreensTest().signIn();
	}

	private static PhoneBook tapFriend(int position) {
		MainActivity main = ScreensTest.start(MainActivity.class);
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// performItemClick needs a view, so one is made from the adapter for that position.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PhoneBook.class.getName(), intent.getComponent().getClassName());
		// The icon is read off the main thread, so the screen is up before the read runs.
		List<Runnable> reads = new ArrayList<Runnable>();
		// Queued tasks are run by hand below, and idling the looper then delivers onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		PhoneBook phoneBook = Robolectric.buildActivity(PhoneBook.class, intent).setup().get();
		assertNull(((ImageView) phoneBook.findViewById(R.id.set_icon)).getDrawable());
		reads.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Tasks go back to running inline, as signIn set them, so later screens in the same test
		// behave like the rest.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return phoneBook;
	}

	private static void ok(PhoneBook phoneBook) {
		phoneBook.findViewById(R.id.set_icon_ok).performClick();
		// The looper is idled so anything the click posts to the main looper runs before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okStoresTheTappedFriendsIconAsTheChosenContactsPhoto() throws Exception {
		PhoneBook phoneBook = tapFriend(1);
		assertNotNull(((ImageView) phoneBook.findViewById(R.id.set_icon)).getDrawable());
		phoneBook.findViewById(R.id.set_contact).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(phoneBook).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
		shadowOf(phoneBook).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
				.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		ok(phoneBook);
		// Friend 1's icon file is expected to match, byte for byte, what reached the provider.
		byte[] icon = Files.readAllBytes(Paths.get("stubs/icons/3.bmp"));
		assertEquals(1, photoRows.size());
		// 70 is contact 7 times 10, the raw contact id the provider above answers with.
		assertEquals(70L, (long) photoRows.get(0).getAsLong(Data.RAW_CONTACT_ID));
		assertEquals(Photo.CONTENT_ITEM_TYPE, photoRows.get(0).getAsString(Data.MIMETYPE));
		assertArrayEquals(icon, photoRows.get(0).getAsByteArray(Photo.PHOTO));
		assertEquals(phoneBook.getString(R.string.set_icon_ok), ShadowToast.getTextOfLatestToast());

		// A second icon for the same contact replaces the photo in its row.
		PhoneBook again = tapFriend(0);
		again.findViewById(R.id.set_contact).performClick();
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent()
				.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		ok(again);
		// Still one row: the Data query finds row 0 for raw contact 70, so PhoneBook updates it
		// instead of inserting.
		assertEquals(1, photoRows.size());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/icons/2.bmp")),
				photoRows.get(0).getAsByteArray(Photo.PHOTO));

		again.findViewById(R.id.btn_back).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void okWithNoContactChosenWritesNothing() {
		PhoneBook phoneBook = tapFriend(0);
		ok(phoneBook);
		// No contact was picked, so confirm stops at the toast before reaching setPhoto.
		assertEquals(phoneBook.getString(R.string.choose_contact), ShadowToast.getTextOfLatestToast());
		assertTrue(photoRows.isEmpty());
	}
}
