/*
 * Adds left and right page-switch buttons to the shared fragment base and forwards their clicks to
 * the host activity. The host is cast to PageSwitchingActivityCallback once the activity is
 * created, so it must implement that interface. Each button is wired only if the layout contains
 * it.
 */
package com.pelvaro.work;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.pelvaro.work.activities.PageSwitchingActivityCallback;
import com.tellelin.avenger.R;

public class FragmentPagesUICallback extends FragmentUICallback {
	private PageSwitchingActivityCallback m_activityCallback;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_activityCallback = (PageSwitchingActivityCallback) getActivity();
		setupViewHandlers();
	}

	public PageSwitchingActivityCallback getActivityCallback() {
		return m_activityCallback;
	}

	/**
	 * Needs getView() to be non-null, so it runs after the view exists, as it does from
	 * onActivityCreated.
	 */
	public void setupViewHandlers() {
		if(getView().findViewById(R.id.leftNav)!=null) {
			((ImageButton)getView().findViewById(R.id.leftNav)).setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					m_activityCallback.switchPageLeft();		
				}
				
			});
		}
		if(getView().findViewById(R.id.rightNav)!=null) {
			((ImageButton)getView().findViewById(R.id.rightNav)).setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					m_activityCallback.switchPageRight();		
				}
				
			});
		}
	}
}
