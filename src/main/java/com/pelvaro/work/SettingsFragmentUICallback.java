/*
 * Fragment that shows a title string resource, passed in its arguments under "Title", either as a
 * custom action-bar view or in its own titleText view. The title is reapplied on each resume,
 * after the fragment registers with ActivitiesManager.
 */
package com.pelvaro.work;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;

import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.avenger.R;

public class SettingsFragmentUICallback extends FragmentUICallback {
    /**
     * Holds a string resource ID; -1 means no title was supplied, and onResume then leaves the
     * title alone.
     */
    private int title = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      if (getArguments() != null)
      {
        this.title = getArguments().getInt("Title");
        return;
      }
     
    }

    @Override
    public void onResume()
    {
      super.onResume();
      ActivitiesManager.getInstance().registerContext(this);
      // The host activity must be an AppcompatActionBarActivityUICallback; otherwise this cast
      // throws ClassCastException.
      ActionBar actionBar = ((AppcompatActionBarActivityUICallback)getActivity()).getSupportActionBar();
      if (this.title != -1) {
      if (actionBar != null)
      {
          LayoutInflater inflater = LayoutInflater.from(getActivity());
          CustomTextView titleView = (CustomTextView)inflater.inflate(R.layout.custom_actionbar_title, null);
          titleView.setText(this.title);
         
          ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
          actionBar.setCustomView(titleView, layoutParams);
          // Replaces all display options, so the default title text is hidden and only the home
          // icon and the custom view show.
          actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
          actionBar.setDisplayHomeAsUpEnabled(true);
      }
      else {
          ((CustomTextView)getView().findViewById(R.id.titleText)).setText(this.title);
      }
    }
  }
}
