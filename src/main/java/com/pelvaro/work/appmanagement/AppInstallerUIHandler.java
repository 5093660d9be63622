/*
 * Shows an app's download progress in an AlertDialog and relays the surrounding async-task events
 * to an AsyncTaskEventHandler. onAysncTaskPreExecute forwards the event, keeps the cancel callback
 * and builds a fresh dialog that is not yet shown. onDownloadStarting then dismisses the handler's
 * own UI, fills the dialog with an inflated layout and shows it, and later progress values move
 * its bar. onDownloadCompleted closes the dialog and, if a cancel callback is held, calls the
 * handler's pre-execute again with a null task and showing enabled; the dialog's Cancel button
 * reaches that same callback.
 */
package com.pelvaro.work.appmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.database.Dao.Application;
import com.tellelin.avenger.R;

/**
 * We display the download progress using a progress dialog
 */

public class AppInstallerUIHandler implements AsyncTaskEventSinks.UIEventSink
{
    private ProgressBar                         m_downloadProgressBar;
    private AlertDialog                         m_downloadAlertDialog;

    Activity                                    m_activity          = null;

    AsyncTaskEventHandler                       m_asyncTaskEventHandler;

    AsyncTaskEventSinks.AsyncTaskCancelCallback m_currentAsyncTaskCancelCallback;

    private View                                m_dialogView;

    public AppInstallerUIHandler(Activity activity)
    {
        m_activity = activity;
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(m_activity);
    }

    @Override
    public void onAysncTaskPreExecute(Object asyncTask, AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback,
            boolean isShowProgressDialog)
    {
        m_asyncTaskEventHandler.onAysncTaskPreExecute(asyncTask, cancelCallback,
                isShowProgressDialog);

        m_currentAsyncTaskCancelCallback = cancelCallback;

        // Any earlier dialog is dismissed and replaced by an empty one; onDownloadStarting only
        // fills and shows a dialog that already exists, so this call must come first.
        if (m_downloadAlertDialog != null)
            m_downloadAlertDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        m_downloadAlertDialog = builder.create();
    }

    public void onDownloadStarting(Application app)
    {
        if (m_downloadAlertDialog != null)
        {
            m_asyncTaskEventHandler.dismiss();

            // A shown dialog keeps its old view, so it is replaced before the new view and
            // m_downloadProgressBar are set.
            if (m_downloadAlertDialog.isShowing())
            {
                m_downloadAlertDialog.dismiss();
                m_downloadAlertDialog = new AlertDialog.Builder(m_activity).create();
            }
            configureProgressDialog(m_downloadAlertDialog, app);

            if (m_downloadAlertDialog.isShowing() == false)
                m_downloadAlertDialog.show();
        }
    }

    public void onDownloadCompleted(boolean success)
    {
        dismissDownloadDialog();

        // If pre-execute was never called, no callback is held and nothing is restarted after the
        // dialog closes.
        if(m_currentAsyncTaskCancelCallback != null)
        {
            m_asyncTaskEventHandler.onAysncTaskPreExecute(null, m_currentAsyncTaskCancelCallback,
                    true);
        }
    }

    @Override
    public void onUpdateProgressMessage(String message)
    {
    }

    @Override
    public void onUpdateDataProgressValue(Integer updateProgress)
    {
        // Values are dropped until the dialog's bar is on screen, so any that arrive before
        // onDownloadStarting are lost; configureProgressDialog gives the bar a range of 0 to 100.
        if (m_downloadProgressBar != null && m_downloadProgressBar.isShown())
        {
            m_downloadProgressBar.setProgress(updateProgress);
        }
    }

    @Override
    public void onDataAsyncTaskCancelRequest()
    {
        if (m_currentAsyncTaskCancelCallback != null)
            m_currentAsyncTaskCancelCallback.onCancelled();
    }

    /**
     * The parameter shadows the field; on the onDownloadStarting path both are the same object,
     * while m_dialogView and m_downloadProgressBar are always the fields and are replaced on each
     * call.
     */
    protected void configureProgressDialog(AlertDialog m_downloadAlertDialog, Application app)
    {
        LayoutInflater inflater = (LayoutInflater) m_activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        m_dialogView = inflater.inflate(R.layout.mamdownloaddialog, null);

        m_downloadProgressBar = (ProgressBar) m_dialogView.findViewById(R.id.mamdownloadprogressbar);
        m_downloadAlertDialog.setMessage(m_activity.getResources().getString(
                R.string.mam_strdownload));
        m_downloadProgressBar.setIndeterminate(false);
        m_downloadProgressBar.setMax(100);
        // With no app, the dialog gets no icon or title; with an app whose m_icon is null, the
        // default icon drawable is used instead.
        if (app != null)
        {
            if (app.m_icon == null)
            {
                m_downloadAlertDialog.setIcon(m_activity.getResources().getDrawable(
                        R.drawable.icon));
            }
            else
            {
                Drawable d = new BitmapDrawable(m_activity.getResources(), app.getIcon());
                m_downloadAlertDialog.setIcon(d);
            }
            m_downloadAlertDialog.setTitle(app.m_fName);
        }

        m_downloadAlertDialog.setView(m_dialogView);
        // Back presses and outside touches do not close the dialog, so the Cancel button is the
        // user's way out and the path to onDataAsyncTaskCancelRequest.
        m_downloadAlertDialog.setCanceledOnTouchOutside(false);
        m_downloadAlertDialog.setCancelable(false);

        m_downloadAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                m_activity.getResources().getString(R.string.strCancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        onDataAsyncTaskCancelRequest();
                    }
                });
    }

    private void dismissDownloadDialog()
    {
        if (m_downloadAlertDialog != null && m_downloadAlertDialog.isShowing())
        {
            m_downloadAlertDialog.dismiss();
        }
    }

    /**
     * Closes both the download dialog and the progress UI of the AsyncTaskEventHandler.
     */
    @Override
    public void dismiss()
    {
        dismissDownloadDialog();

        m_asyncTaskEventHandler.dismiss();
    }
}
