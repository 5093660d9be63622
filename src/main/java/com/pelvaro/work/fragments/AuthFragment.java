package com.pelvaro.work.fragments;

import android.support.v4.app.Fragment;

/**
 * Provides method {@link #resetFinished()}.
 * <p>
 * Each fragment added to the parent activity or another fragment should implement {@link #resetFinished()}
 * and fill it with logic that should be executed when an AsyncTask is done.
 */
public abstract class AuthFragment extends Fragment
{
	/**
	 * Subclasses must implement all three hooks, since none has a default.
	 */
	public abstract void onAsyncTaskDismiss();

	public abstract void onAsyncTaskPreExecute();

	public abstract void resetFinished();
}
