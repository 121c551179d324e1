/*
 * Fetches an icon from a URL passed in the launching intent and shows it, lets the user pick a
 * contact and, on confirm, writes the icon's bytes as that contact's photo. The fetch runs in an
 * AsyncTask and leaves its bytes in photo. The pick comes back through onActivityResult into
 * contactUri. The confirm button needs both and then calls setPhoto; the fetch and the pick may
 * finish in either order.
 */
package com.briremex.weiboicons;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Sets the icon whose URL comes in the "icon" extra as the photo of a contact that the user picks.
 */
public class PhoneBook extends Activity {
	static final int PICK_CONTACT = 1;
	String icon;
	/** The icon's bytes, once read; null until then or when it can't be read. */
	byte[] photo;
	Uri contactUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook);
		// getExtras is null when the intent carries no extras, so the launching screen must always
		// put the icon extra.
		icon = getIntent().getExtras().getString("icon");
		// The icon is read off the main thread.
		new AsyncTask<Void, Void, byte[]>() {
			protected byte[] doInBackground(Void... params) {
				try {
					return readIcon();
				} catch (IOException e) {
					Log.e("PhoneBook", "error: " + e.toString());
					return null;
				}
			}

			// This runs on the main thread, so photo is written on the same thread where the
			// confirm listener reads it.
			protected void onPostExecute(byte[] bytes) {
				photo = bytes;
				if (bytes != null) {
					((ImageView) findViewById(R.id.set_icon)).setImageDrawable(Drawable.createFromStream(
							new ByteArrayInputStream(bytes), "src name"));
				}
			}
		}.execute();
		findViewById(R.id.set_contact).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
			}
		});
		findViewById(R.id.set_icon_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (contactUri == null) {
					Toast.makeText(PhoneBook.this, R.string.choose_contact, Toast.LENGTH_SHORT).show();
					return;
				}
				if (photo == null) {
					Log.e("PhoneBook", "error: the icon wasn't read");
					return;
				}
				try {
					// parseId takes the number at the end of the picked URI, for example 7 from a
					// contacts URI ending in /7.
					setPhoto(ContentUris.parseId(contactUri), photo);
					Toast.makeText(PhoneBook.this, R.string.set_icon_ok, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log.e("PhoneBook", "error: " + e.toString());
				}
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, whose result is not RESULT_OK, leaves any earlier choice in contactUri
		// unchanged.
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK && data != null) {
			contactUri = data.getData();
		}
	}

	private byte[] readIcon() throws IOException {
		// The whole icon is buffered in memory through 4096-byte reads; the stream closes whether
		// or not reading ends normally.
		try (InputStream is = (InputStream) new URL(icon).getContent()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Writes the photo into the Photo data row of the contact's first raw contact, adding the row
	 * when it has none.
	 */
	private void setPhoto(long contactId, byte[] photo) {
		ContentResolver resolver = getContentResolver();
		Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
		// A contact with no raw contacts has nowhere to hold a photo, so this throws and the
		// confirm handler logs it.
		if (!raw.moveToFirst()) {
			raw.close();
			throw new IllegalStateException("no raw contact for contact " + contactId);
		}
		long rawContactId = raw.getLong(0);
		raw.close();
		ContentValues values = new ContentValues();
		values.put(Photo.PHOTO, photo);
		Cursor row = resolver.query(Data.CONTENT_URI, new String[] { Data._ID },
				Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
				new String[] { String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE }, null);
		// The update path keeps one photo row per raw contact: choosing another icon for the same
		// contact overwrites PHOTO in place instead of adding a row.
		if (row.moveToFirst()) {
			resolver.update(Data.CONTENT_URI, values, Data._ID + "=?",
					new String[] { row.getString(0) });
		} else {
			// A new data row needs its raw contact and mime type, which the update path's existing
			// row already has.
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			resolver.insert(Data.CONTENT_URI, values);
		}
		row.close();
	}
}
