/*
 * Binds rows of an app cursor to grid tiles. Each tile is a LinearLayout whose first child is a
 * RelativeLayout holding an icon, a progress bar and a text container. newView inflates a tile and
 * attaches a ViewHolder. bindView first restores the tile's recorded default look, since recycled
 * tiles may still be dimmed, then fills it from the cursor. A row with profileId and _id both -1
 * becomes the store entry; other rows are matched by package name against AppDownloadTracker.map,
 * so a tracked download dims the tile and shows progress.
 */
package com.pelvaro.work.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppsGridAdapter extends SimpleCursorAdapter
{	
	private static final Logger logger = Logger.getLogger(AppsGridAdapter.class.getSimpleName());
	/**
	 * Columns bindView reads by name. A cursor given to this adapter must supply each one, because
	 * getColumnIndex returns -1 for a missing column.
	 */
	public static String[] requiredColumns = {"_id", "profileId",
												"fName", 
												"icon", "dsKeywords",
												"mamPackage",
												"isInstalling", 
												"isInstalled"};
	public static int[] visibleFields = {R.id.tablet_cr_home_grid_app_icon, R.id.tablet_cr_home_grid_app_name};
	
	private Activity m_context;
    int m_textViewWidth;

	/**
	 * Per-tile state kept as the view tag. The row ids and flags are read by AppsGridHandler for
	 * clicks and context menus. The default look is captured once by resetDownloadUI, with
	 * hasDefaults marking that it is done.
	 */
	static public class ViewHolder
	{
		int profileRowId;
		int appRowId;
		TextView appName;
		ImageView appIcon;
		public boolean isDownloading;
		public String packageName;
		public boolean isRequiredApp; 
		boolean hasDefaults;
		Drawable defaultBackground;
		int defaultProgressVisibility;
		ColorStateList defaultTextColors;
	}
	
	public AppsGridAdapter(Activity context, int layout, Cursor c, String[] from, int[] to, int flags)
	{
		super(context, layout, c, from, to, flags);
		m_context = context;
		
        // Room for the name text is the cell width minus both side margins. For example, a 120 px
        // cell with 8 px margins leaves 104 px, and breakText measures against that.
        m_textViewWidth = (int) (context.getResources().getDimension(R.dimen.appGridWidth) - 2 * context.getResources().getDimension(R.dimen.appGridTextMarginLeftRight));
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
	    // A null view gets a freshly inflated tile, so the tag cast below finds a ViewHolder.
	    if (view == null)
	    {
	        view = newView(context, cursor, null);
	    }

	    ViewHolder holder = (ViewHolder)view.getTag();
    	String strButton = m_context.getResources().getString(R.string.strButton);
    	
    	holder.profileRowId = cursor.getInt(cursor.getColumnIndex("profileId"));
    	holder.appRowId = cursor.getInt(cursor.getColumnIndex("_id"));
		String keywordString = cursor.getString(cursor.getColumnIndex("dsKeywords"));
		// A tile counts as required when its keywords contain REQUIRED anywhere; a null keyword
		// column means not required. AppsGridHandler uses this flag to refuse removal.
		holder.isRequiredApp = keywordString != null && keywordString.contains("REQUIRED");
    	
        String appName;
        String packageName = null;
        boolean isInstalling = false;
        boolean isInstalled = false;
    	Bitmap  appIcon = null;
        // Reset comes first so a tile recycled from a downloading app loses its dark background
        // and faded icon. adjustDownloadProgress may dim it again below.
        resetDownloadUI(view, holder);
        
        // Both ids -1 marks the store entry. It gets a fixed label and icon, no package name, and
        // no download tracking.
        if (holder.profileRowId == -1 && holder.appRowId == -1)
        {
       		appName = m_context.getResources().getString(R.string.strWorxStore);
       		holder.appIcon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.add_app));        	
        }
        else
        {
	    	appName = cursor.getString(cursor.getColumnIndex("fName"));
	    	packageName = cursor.getString(cursor.getColumnIndex("mamPackage"));
	    	isInstalling = (cursor.getInt(cursor.getColumnIndex("isInstalling")) == 1) ? true : false; 
	    	isInstalled = (cursor.getInt(cursor.getColumnIndex("isInstalled")) == 1) ? true : false;
	    	byte[] appIconData = cursor.getBlob(cursor.getColumnIndex("icon"));
            
            // Missing or undecodable icon data leaves appIcon null, which falls back to the
            // generic icon.
            if (appIconData != null)
               	appIcon = BitmapFactory.decodeByteArray(appIconData, 0, appIconData.length);
	            	            
	        if (appIcon != null)
	        {
	        	holder.appIcon.setImageBitmap(appIcon);
	        }
	        else
	        {
	        	holder.appIcon.setImageDrawable(m_context.getResources().getDrawable(R.drawable.icon));
	        }
	    		    	
	    	adjustDownloadProgress(packageName, isInstalled, isInstalling, holder.isRequiredApp, view);
        }
        
        holder.appName.setSingleLine(false);
        holder.appName.setText(appName);
        holder.packageName = packageName;
        // Mirrors the cursor's isInstalling flag. AppsGridHandler's click listener will not launch
        // the app while it is set.
        holder.isDownloading = isInstalling;
    	
    	view.setContentDescription(appName + " " + strButton);
    	
    	// Manual wrapping runs only for English; other languages keep the multi-line setting made
    	// above.
    	String lang = Locale.getDefault().getLanguage();
    	if(lang.compareTo("en") == 0) {
			String textToBeShown = holder.appName.getText().toString();

			/* Won't break if there is no space */
			if(textToBeShown.contains(" ") == false) {

				holder.appName.setSingleLine();
			}
			else {
				// breakText returns how many leading characters fit in m_textViewWidth. Example:
				// "Mail Client App" with room for 10 characters gives number 10. Characters 9 and
				// 10 are 'n' and 't', and the last space in "Mail Clien" is at 4. The text becomes
				// "Mail\nClient App", so the break falls between words.
				int number = holder.appName.getPaint().breakText(textToBeShown, 0, textToBeShown.length(), true, (float)m_textViewWidth, null);
				int i = number - 1;
				// If the whole name fits, number equals its length and charAt(number) throws. If
				// nothing fits, i is -1 and charAt(i) throws. Both cases land in the catch, which
				// shows the name on one line.
				try {
					/* Should not end with either space or begin with space of the second line */
					if(textToBeShown.charAt(i) == ' ' || textToBeShown.charAt(number) == ' ') { 	

						/* Do Nothing; TextView will automatically go to next line */
					}
					else {
						String line1 = textToBeShown.substring(0, number);
						int lastspace = line1.lastIndexOf(' ');
						if(lastspace != -1) {
							int spacestoinsert = number - lastspace - 1;
							String beforespace = textToBeShown.substring(0, lastspace);
							String afterspace = textToBeShown.substring(lastspace + 1, textToBeShown.length());
							StringBuilder builder = new StringBuilder(beforespace);
							if(spacestoinsert > 0) {

								builder.append('\n');
							}
							builder.append(afterspace);
							holder.appName.setText(builder.toString());
						}
						else {
							// No space before the break point means the first word alone is wider
							// than the cell, so the name stays on a single line.
							holder.appName.setSingleLine();
						}
					}
				}
				catch(IndexOutOfBoundsException e) {

					holder.appName.setSingleLine();
				}
			}
	    }
    
	}
	
	/**
	 * Finds a tracked download for this package, matching case-insensitively; a null packageName
	 * matches nothing. The cursor flags drive the handler first: installed finishes it, installing
	 * waits for the start. The state read afterwards chooses the look. A required app not yet
	 * started, or any started download, is dimmed via doUIChanges. Anything else that is not
	 * installing has its download stopped.
	 */
	private void adjustDownloadProgress(String packageName, boolean isInstalled, boolean isInstalling,
			boolean isRequiredApp, View view) {
		// Loops over a copy of the key set, so changes to the map during the loop leave the
		// iteration intact.
		List<String> appList = new ArrayList<String>(AppDownloadTracker.map.keySet());
			
			for (String pkg : appList)
			{
				if (pkg.equalsIgnoreCase(packageName))
				{
					AppDownloadProgressHandler progressHandler = AppDownloadTracker.map.get(pkg);
					if (isInstalled)
					{
						logger.d("adjustDownloadProgress: isInstalled");
	    				progressHandler.onInstallFinished();
					}
					
					if (isInstalling)
					{
						logger.d("adjustDownloadProgress: isInstalling");
	    				progressHandler.waitForDownloadToStart();
					}
					
					if (isRequiredApp && progressHandler.getDownloadState() == progressHandler.DOWNLOAD_NOT_STARTED)
					{
						logger.d("adjustDownloadProgress: required app download not started");
						
						doUIChanges(view, progressHandler, progressHandler.DOWNLOAD_NOT_STARTED);
					}
					else if (progressHandler.getDownloadState() == progressHandler.DOWNLOAD_STARTED)
					{
						logger.d("adjustDownloadProgress: required app download started");
						
						doUIChanges(view, progressHandler, progressHandler.DOWNLOAD_STARTED);
					}
					else
					{
						if (!isInstalling)
						{
							logger.d("adjustDownloadProgress: required app not installing");
							
							progressHandler.stopDownload();
						}
					}
				}
			}
		
	}
	
	/**
	 * Dims a tile for a download: dark grey background, visible progress bar, icon faded and name
	 * in translucent white. A download not yet started shows an indeterminate bar at 0; a started
	 * one shows the handler's last value. resetDownloadUI undoes the background, bar visibility,
	 * fade and text colour on the next bind.
	 */
	private void doUIChanges(View view, AppDownloadProgressHandler progressHandler, int downloadState)
	{
			LinearLayout downloadingLinearLayout = (LinearLayout) view;
			downloadingLinearLayout.setBackgroundColor(Color.DKGRAY);
			RelativeLayout downloadingRelativeLayout = (RelativeLayout) downloadingLinearLayout.getChildAt(0);
			for (int j = 0; j < downloadingRelativeLayout.getChildCount(); j++)
			{
				View childView = downloadingRelativeLayout.getChildAt(j);
				if (childView != null)
				{
					if (childView instanceof ProgressBar)
					{
						ProgressBar downloadingProgressBar = (ProgressBar) childView;
						if (downloadingProgressBar != null)
						{
							downloadingProgressBar.setVisibility(View.VISIBLE);
							if(downloadState == progressHandler.DOWNLOAD_NOT_STARTED)
							{
								downloadingProgressBar.setProgress(0);
								downloadingProgressBar.setIndeterminate(true);
							}
							else
							{
								downloadingProgressBar.setIndeterminate(false);
								downloadingProgressBar.setProgress(progressHandler.getmPreviousValue());
							}
						}
					}
					else if (childView instanceof ImageView)
					{
						ImageView downloadingImageView = (ImageView)childView;
						if (downloadingImageView != null)
						{
							// A zero-length animation from 0.1 to 0.1 alpha with fillAfter holds
							// the icon at 10% opacity until clearAnimation is called.
							AlphaAnimation alphaAnimation = new AlphaAnimation(0.1F,0.1F);
							alphaAnimation.setDuration(0);
							alphaAnimation.setFillAfter(true);
							downloadingImageView.startAnimation(alphaAnimation);
						}
					}
					else if (childView instanceof RelativeLayout)
					{
						RelativeLayout textContainer = (RelativeLayout)childView;
						CustomTextView downloadingTextView = (CustomTextView)textContainer.getChildAt(0);
						if (downloadingTextView != null)
						{
							downloadingTextView.setTextColor(m_context.getResources().getColor(R.color.transparent_white));
						}
					}
				}
			}
	}

	/**
	 * Runs at every bind, since doUIChanges or AppDownloadProgressHandler may have dimmed the
	 * recycled tile. The first bind sees the tile as inflated and records that look as the default.
	 */
	private void resetDownloadUI(View view, ViewHolder holder)
	{
		// Computed before hasDefaults is set, so only a tile's first bind records its background,
		// bar visibility and text colours.
		boolean saveDefaults = !holder.hasDefaults;
		holder.hasDefaults = true;
		if (saveDefaults)
			holder.defaultBackground = view.getBackground();
		view.setBackgroundDrawable(holder.defaultBackground);
		RelativeLayout relativeLayout = (RelativeLayout) ((LinearLayout) view).getChildAt(0);
		for (int j = 0; j < relativeLayout.getChildCount(); j++)
		{
			View childView = relativeLayout.getChildAt(j);
			if (childView instanceof ProgressBar)
			{
				if (saveDefaults)
					holder.defaultProgressVisibility = childView.getVisibility();
				childView.setVisibility(holder.defaultProgressVisibility);
			}
			else if (childView instanceof ImageView)
				childView.clearAnimation();
			else if (childView instanceof RelativeLayout)
			{
				CustomTextView textView = (CustomTextView) ((RelativeLayout) childView).getChildAt(0);
				if (textView != null)
				{
					if (saveDefaults)
						holder.defaultTextColors = textView.getTextColors();
					textView.setTextColor(holder.defaultTextColors);
					textView.clearAnimation();
				}
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor,	ViewGroup parent)
	{
	    LayoutInflater vi = m_context.getLayoutInflater();

	    View view = vi.inflate(R.layout.appsgridviewitem, null);
	    
        // Each new tile gets its own ViewHolder as tag; bindView and AppsGridHandler both read it.
        ViewHolder holder = new ViewHolder();
        holder.appName = (TextView) view.findViewById(R.id.tablet_cr_home_grid_app_name);
        holder.appIcon = (ImageView) view.findViewById(R.id.tablet_cr_home_grid_app_icon);
	    view.setTag(holder);
	     
	    return view;
	}		    
}
