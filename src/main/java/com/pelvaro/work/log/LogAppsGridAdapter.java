/*
 * Binds cursor rows of managed apps to grid cells that show an icon and a name, and reads each
 * app's policy XML to flag blocked logging and older policy formats. newView inflates a cell and
 * stores a ViewHolder as its tag, and bindView reads that tag back, so every cell must come from
 * newView. A row whose two ids are both -1 shows this app's own name and launcher icon.
 * adjustAppNameText then rewraps the label so that a multi-word name breaks at a space rather than
 * mid-word.
 */
package com.pelvaro.work.log;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.Dao.Application;
import com.tellelin.avenger.R;

public class LogAppsGridAdapter extends SimpleCursorAdapter {
	/**
	 * Columns that bindView looks up by name, so the cursor should project each of them.
	 */
	public static String[] requiredColumns = { "_id",
			"profileId", "fName",
			"icon", "mamPackage" };

	/**
	 * Ids of the icon and name views in the cell layout, the same views the holder fields are set
	 * to in newView.
	 */
	public static int[] visibleFields = { R.id.tablet_cr_home_grid_app_icon,
			R.id.tablet_cr_home_grid_app_name, };

	/**
	 * Activity kept for its layout inflater and its resources.
	 */
	private Activity m_context;

	/**
	 * Holder for every App in the Grid.
	 * 
	 */
	public static class ViewHolder {
		public TextView appName;
		public ImageView appIcon;
		/**
		 * Taken from the policy's BlockLogs value, and false for this app's own row.
		 */
		public boolean isLoggingDisabled;
		public int appRowId;
		public String pkgName;
		/**
		 * True when the policy XML has no DefaultLoggerOutput entry, and false for this app's own
		 * row.
		 */
		public boolean isOlderVersion;
		public int profileRowId;

	}

	public LogAppsGridAdapter(Activity context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		m_context = context;
	}

	@Override
	public void bindView(View rowView, Context context, Cursor cursor) {
		// A null view is built here so that the holder lookup below finds a tag.
		if (rowView == null)
			rowView = newView(context, cursor, null);

		ViewHolder holder = (ViewHolder) rowView.getTag();
		byte[] appIcon = null;
		Bitmap bmp = null;

		holder.profileRowId = cursor.getInt(cursor
				.getColumnIndex("profileId"));
		holder.appRowId = cursor.getInt(cursor
				.getColumnIndex("_id"));
		holder.pkgName = cursor.getString(cursor
				.getColumnIndex("mamPackage"));

		// A row with both ids set to -1 stands for this app itself
		if (holder.profileRowId == -1
				&& holder.appRowId == -1) {
			holder.appName.setText(R.string.app_name);
			holder.appIcon.setImageDrawable(m_context.getResources()
					.getDrawable(R.drawable.launcher));
			holder.isLoggingDisabled = false;
			holder.isOlderVersion = false;
		} else {
			// Set the policy
			String policyXML = Application.getAppPolicies(context,
					holder.appRowId);
			PolicyParser policyParser = new PolicyParser(policyXML);
			holder.isLoggingDisabled = policyParser
					.getBoolean("BlockLogs");
			holder.isOlderVersion = policyXML.contains("DefaultLoggerOutput") ? false
					: true;

			holder.appName.setText(cursor.getString(cursor
					.getColumnIndex("fName")));
			appIcon = cursor.getBlob(cursor
					.getColumnIndex("icon"));
			// A missing blob and bytes that fail to decode both fall back to the default icon
			// below.
			if (appIcon != null) {
				bmp = BitmapFactory.decodeByteArray(appIcon, 0, appIcon.length);
			}

			if (bmp != null)
				holder.appIcon.setImageBitmap(bmp);
			else {
				// if app icon is null, use MAM icon as default
				holder.appIcon.setImageDrawable(m_context.getResources()
						.getDrawable(R.drawable.icon));
			}
		}

		// Cells are reused, so multi-line mode is restored before adjustAppNameText decides again
		// from the new text.
		holder.appName.setSingleLine(false);
		adjustAppNameText(m_context, holder.appName);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = m_context.getLayoutInflater();
		View view = inflater.inflate(R.layout.appsgridviewitem, null);

		ViewHolder holder = new ViewHolder();
		holder.appName  = (TextView) view.findViewById(R.id.tablet_cr_home_grid_app_name);
		holder.appIcon = (ImageView) view.findViewById(R.id.tablet_cr_home_grid_app_icon);
		view.setTag(holder); // associate view holder with view

		return view;
	}

	public static void adjustAppNameText(Context context, TextView appName) {
		String textToBeShown = appName.getText().toString();

		// Grid width minus the text margin on the left and on the right
		int textViewWidth = (int) (context.getResources().getDimension(
				R.dimen.appGridWidth) - 2 * context.getResources()
				.getDimension(R.dimen.appGridTextMarginLeftRight));

		// A single word has no space to break at, so it stays on one line.
		if (!textToBeShown.contains(" ")) {
			appName.setSingleLine();
		} else {
			TextPaint paint = appName.getPaint();
			// breakText method tells how many chars will be shown in just one
			// line. parameter true goes from left to right
			int count = paint.breakText(textToBeShown, 0, textToBeShown.length(),
					true, textViewWidth, null);
			// When the whole name fits, count equals its length and charAt(count) throws, and a
			// count of 0 makes charAt(-1) throw; both cases end in single-line mode in the catch.
			try {
				// if ends with a white space, or if next character is white
				// space
				if (textToBeShown.charAt(count - 1) == ' '
						|| textToBeShown.charAt(count) == ' ') {
					return;
				}
				// For example, "Secure Mail App" with room for 9 chars gives "Secure Ma", last
				// space 6 and charsToAdjust 2, and so the text becomes "Secure\nMail App".
				String shown = textToBeShown.substring(0, count);
				int spaceIndex = shown.lastIndexOf(' ');
				if (spaceIndex != -1) {
					int charsToAdjust = count - spaceIndex - 1;
					String part1 = textToBeShown.substring(0, spaceIndex);
					String part2 = textToBeShown.substring(spaceIndex + 1,
							textToBeShown.length());
					StringBuilder newText = new StringBuilder(400);
					newText.append(part1);
					// Only the last space within the first line is replaced by the break, and the
					// space itself is dropped.
					if (charsToAdjust > 0) {
						newText.append('\n');
					}
					newText.append(part2);
					appName.setText(newText.toString());
				} else {
					appName.setSingleLine();
				}
			} catch (IndexOutOfBoundsException e) {
				appName.setSingleLine();
			}
		}
	}
}
