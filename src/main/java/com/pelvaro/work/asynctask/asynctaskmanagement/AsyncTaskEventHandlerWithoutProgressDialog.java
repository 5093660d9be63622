package com.pelvaro.work.asynctask.asynctaskmanagement;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentManager;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tellelin.avenger.R;

import java.util.List;

/**
 * Shows an in-layout spinner instead of a progress dialog while a task runs, and blocks typing in
 * EditText views until dismiss().
 */
public class AsyncTaskEventHandlerWithoutProgressDialog implements AsyncTaskEventSinks.UIEventSink
{
	protected AsyncTaskEventSinks.AsyncTaskCancelCallback m_currentAsyncTaskCancelCallback;
	private boolean m_bTaskRunning = false;
	private Activity m_activity;
	private View mSpinnerView = null;
	private View mPlaceHolderView = null;
	private View mFullScreenOverlayView = null;
	private AnimationDrawable frameAnimation = null;
	private FragmentManager fragmentManager = null;

	public AsyncTaskEventHandlerWithoutProgressDialog(Activity activity, int spinnerId, int placeHolderId)
	{
		mSpinnerView = activity.findViewById(spinnerId);
		mPlaceHolderView = activity.findViewById(placeHolderId);
		if(mSpinnerView == null || mPlaceHolderView == null)
		{
			throw new IllegalArgumentException("Activity does not hold the given viewIds");
		}
		m_activity = activity;
	}

	public AsyncTaskEventHandlerWithoutProgressDialog(Activity activity, int spinnerId, int placeHolderId,
			int fullscreenoverlay)
	{
		mSpinnerView = activity.findViewById(spinnerId);
		mPlaceHolderView = activity.findViewById(placeHolderId);
		mFullScreenOverlayView = activity.findViewById(fullscreenoverlay);
		if(mSpinnerView == null || mPlaceHolderView == null || mFullScreenOverlayView == null )
		{
			throw new IllegalArgumentException("Activity does not hold the given viewIds");
		}
		m_activity = activity;
	}

	/**
	 * This constructor looks up no spinner or placeholder views. The show and hide code below skips
	 * the spinner when those fields are null.
	 */
	public AsyncTaskEventHandlerWithoutProgressDialog(Activity activity, FragmentManager fm)
	{
		m_activity = activity;
		fragmentManager = fm;
	}

	@Override
	public void onAysncTaskPreExecute(Object asyncTask, AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback,
			boolean bShowProgressDialog)
	{
		m_currentAsyncTaskCancelCallback = cancelCallback;
		m_bTaskRunning = true;
		// The cancel callback and running flag are stored even when the activity is finishing, so
		// cancelAsyncTask() still reaches the callback.
		if (!m_activity.isFinishing())
		{
			// Show the progress dialog only if the desired flag "bShowProgressDialog" is true and
			// there is not another one visible.
			if (bShowProgressDialog && mSpinnerView != null && (frameAnimation == null || !frameAnimation.isVisible()))
			{
				// Only runs when no spinner animation is already visible, so a second task does
				// not restart it or overwrite the saved key listeners.
				mPlaceHolderView.setVisibility(View.GONE);
				mSpinnerView.setVisibility(View.VISIBLE);
				//Will be used to disable the spinner clicks and grey out the background.
				if(mFullScreenOverlayView!=null) {
					mFullScreenOverlayView.setVisibility(View.VISIBLE);
				}
				mSpinnerView.setBackgroundResource(R.drawable.spinner_animation);
				// The cast holds because spinner_animation was just set as this view's background.
				frameAnimation = (AnimationDrawable) mSpinnerView.getBackground();
				frameAnimation.start();
				// Iterate through all views and disable keylistener for all edit views,
				// keeping the original listener in the view's tag
				ViewGroup rootView = (ViewGroup) ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
                // Only touchable views under the content view's first child are scanned. An
                // EditText outside that set keeps its key listener.
                List<View> childList = rootView.getTouchables();
                for(View v : childList)
                {
                    if ( v instanceof EditText)
                    {
						// The view's tag is overwritten with the listener, so any other tag on an
						// EditText is lost until dismiss() reads it back.
						v.setTag(((EditText) v).getKeyListener());
                        ((EditText)v).setKeyListener(null);
					}
                }
			}
		}
	}

	@Override
	public void onUpdateProgressMessage(String message)
	{
		//Progress messages are not shown with the spinner
	}

	private void onAsyncTaskCancelRequest()
	{
		m_bTaskRunning = false;
		if (m_currentAsyncTaskCancelCallback != null)
			m_currentAsyncTaskCancelCallback.onCancelled();
	}

	@Override
	public void dismiss()
	{
		// The flag is cleared even when the activity is finishing, so a later cancelAsyncTask()
		// does nothing.
		m_bTaskRunning = false;
		if (!m_activity.isFinishing() && mSpinnerView != null)
		{
			mSpinnerView.setVisibility(View.GONE);
			mPlaceHolderView.setVisibility(View.VISIBLE);
			//Will be used to enable the spinner clicks and ungrey the background.
			if(mFullScreenOverlayView!=null) {
				mFullScreenOverlayView.setVisibility(View.GONE);
			}
			// Iterate through all views and restore the keylistener kept in the tag for all edit views
			ViewGroup rootView = (ViewGroup) ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
			List<View> childList = rootView.getTouchables();
			for(View v : childList)
			{
				// This expects the tag stored by onAysncTaskPreExecute. Only a tag holding a
				// KeyListener is set back as the listener.
				if ( v instanceof EditText && v.getTag() instanceof KeyListener)
				{
					((EditText)v).setKeyListener((KeyListener) v.getTag());
				}
			}
		}
	}

	/**
	 * This acts only while a task is marked running, so onCancelled fires at most once per
	 * pre-execute.
	 */
	public void cancelAsyncTask()
	{
		if (m_bTaskRunning)
		{
			// The UI is restored before the cancel callback runs. dismiss() already clears the
			// running flag.
			this.dismiss();
			onAsyncTaskCancelRequest();
		}
	}

	@Override
	public void onUpdateDataProgressValue(Integer updateProgress)
	{
		//We do nothing as we show spinner
	}

	@Override
	public void onDataAsyncTaskCancelRequest()
	{
		//Do nothing on cancel for a data task
	}
}
