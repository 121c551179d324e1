/*
 * Feeds a grid with one cell per name, reusing cells the grid hands back. Each cell gets the name
 * at its position and an icon fetched from the URL at the same position. The icon list must be at
 * least as long as the name list, since getCount counts names but getView indexes both.
 */
package com.briremex.weiboicons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The grid's cells: index i of the icon list and of the name list is one user.
 */
public class FansAdapter extends BaseAdapter {
	private Context context;
	private List<String> icons;
	private List<String> names;

	public FansAdapter(Context context, List<String> icons, List<String> names) {
		this.context = context;
		this.icons = icons;
		this.names = names;
	}

	public int getCount() {
		return names.size();
	}

	public Object getItem(int position) {
		return names.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.homeicon, parent, false);
		}
		// The icon is read off the main thread, once for each icon a cell shows; a reused cell
		// takes only its own user's icon.
		final ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
		final String icon = icons.get(position);
		// The image's tag holds the URL it was last asked to show; when it already matches, the
		// fetch is skipped.
		if (!icon.equals(image.getTag())) {
			image.setTag(icon);
			// Clearing first keeps a reused cell from showing the previous user's icon while its
			// own loads.
			image.setImageDrawable(null);
			new AsyncTask<Void, Void, Drawable>() {
				protected Drawable doInBackground(Void... params) {
					return loadIcon(icon);
				}

				protected void onPostExecute(Drawable drawable) {
					// By the time the fetch ends, the cell may have been rebound to another
					// position, so the result is dropped unless the tag still names this URL.
					if (icon.equals(image.getTag())) {
						image.setImageDrawable(drawable);
					}
				}
			}.execute();
		}
		((TextView) convertView.findViewById(R.id.item_text)).setText(names.get(position));
		return convertView;
	}

	/**
	 * Returns null when the icon can't be read, which leaves the cell without an image.
	 */
	private Drawable loadIcon(String url) {
		try (InputStream is = (InputStream) new URL(url).getContent()) {
			return Drawable.createFromStream(is, "src name");
		} catch (Exception e) {
			return null;
		}
	}
}
