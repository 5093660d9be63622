/*
 * Static helpers for an Android agent: they show alerts, toasts, notifications and progress
 * dialogs, run support-report actions, delete folders and check network and process state. Most
 * alert builders send their finished dialog to showAlertDialog, which logs and drops a dialog
 * whose window cannot be attached instead of crashing. The report-dialog family all go through
 * showReportDialog, which passes a positive-button callback to displayAlert; that callback starts
 * a SupportActionsAsyncTask, and its success intent is launched from the given Activity. The
 * one-argument displayAlert shares state with TellelinSingletonManager: it clears two flags before
 * showing and sets them when the user presses OK.
 */
package com.tellelin.avenger.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.activities.BaseActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.activity.InterMediateActivity;
import com.tellelin.avenger.android.singletons.TellelinSingletonManager;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Only static members plus the nested IOnDialogCanceled callback, so callers never create an
 * instance.
 */
public class Utils {

	// TODO: Find a way to handle this in different way
	public static void showNotAbleToInstallAppAlert() {
		//get current activity
		final BaseActivity activity = TellelinSingletonManager.getInstance().getBaseActivityInstance();
		// With no registered activity the failure message is silently dropped.
		if(activity != null) {
			// The toast is posted to the UI thread because callers may run on a background thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The toast uses the base activity as its context, but the text comes from the
					// resources of whichever activity getVisibleActivity reports.
					Toast.makeText(activity,
							activity.getVisibleActivity().getResources().getString(R.string.notAbleToInstallApps),
							Toast.LENGTH_LONG).show();
				}
			});
		}
    }

	/**
	 * Parses a decimal long and falls back to 0 on null or bad input: "42" gives 42, while "4x", "
	 * 42" (parseLong does not trim) and "9223372036854775808" (overflow) each throw
	 * NumberFormatException and give 0.
	 */
	public static long getLongValue(String valueStr) {
		java.lang.Long ans = Long.valueOf(0);
		if(valueStr != null) {
			try {
				ans = Long.parseLong(valueStr);
			}catch(NumberFormatException nfe) {
			}
		}
		// The boxed Long is unboxed on return, so the result is never null.
		return ans;
	}

	/**
	 * Posts an auto-cancelling notification whose tap opens InterMediateActivity;
	 * FLAG_CANCEL_CURRENT discards any earlier pending intent for that activity, and the ticker
	 * and body both show text.
	 */
	public static void displayNotification(Context ctx, String title, String text) {
		 //generate a notification
    	PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, InterMediateActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setContentIntent(contentIntent)
        .setSmallIcon(R.drawable.stat_tellelin)
        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.launcher))
        .setTicker(text)
        .setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentText(text);
        
        Notification n = builder.getNotification();
        // The id is always 0, so each new call replaces the previous notification instead of
        // adding another.
        nm.notify(0, n);		
	}

	/**
	 * Only exactly 1 maps to true; 0, 2 and -1 all give false.
	 */
	public static boolean getBoolean(int value) {
		boolean status = false;
		if(value == 1) status = true;
		return status;
	}
	
	// TODO: is there a better way to show alert messages generated from async-tasks
	public static void displayAlertInAgent(Context context, String message, final IOnDialogCanceled cancelCallback) {
		// avoid having the alerts when messages are empty
		if(!TextUtils.isEmpty(message)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        // The dialog is not cancelable, so back or outside taps cannot close it and the OK
	        // button is the only way out, which guarantees the callback runs.
	        builder.setMessage(message)
	               .setCancelable(false)
	               .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                		dialog.cancel();
	                		if(cancelCallback != null) {
	                			cancelCallback.onDialogCanceled();
	                		}
	                   }
	               });
	        AlertDialog alert = builder.create();
	        showAlertDialog(alert);
	      } else if(cancelCallback != null) {
	    	  // An empty or null message shows nothing but still fires the callback, so the
	    	  // caller's follow-up step runs as if OK had been pressed.
	    	  cancelCallback.onDialogCanceled();
	      }
	}

	// TODO: is there a better way to show alert messages generated from async-tasks
	public static void displayAlertWithOkCancelInAgent(Context context, String message, final IOnDialogCanceled positiveButtonCallback,
			final IOnDialogCanceled negativeButtonCallback) {
		// avoid having the alerts when messages are empty
		if(!TextUtils.isEmpty(message)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setMessage(message)
	               .setCancelable(false);
	        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                		dialog.cancel();
	                		if(positiveButtonCallback != null) {
	                			positiveButtonCallback.onDialogCanceled();
	                		}
	                   }
	               });
	        // The negative button passes a resource id directly, while the positive one resolves
	        // its string first; both forms are accepted by the builder.
	        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int which) {
	        		   dialog.cancel();
	        		   if(negativeButtonCallback != null) {
	        			   negativeButtonCallback.onDialogCanceled();
	        		   }
	        	   }
	        });
	        AlertDialog alert = builder.create();
	        showAlertDialog(alert);
	      } else if(negativeButtonCallback != null) {
	    	  // With no message only the negative callback fires, so an empty message counts as a
	    	  // cancel.
	    	  negativeButtonCallback.onDialogCanceled();
	      }
	}

	// TODO: is there a better way to show alert messages generated from async-tasks
	public static void displayAlertInAgent(Context context, String message) {
		 // Same as the three-argument form with no follow-up callback.
		 displayAlertInAgent(context, message, null);
	}

	// TODO: is there a better way to show alert messages generated from async-tasks
	public static void displayAlert(Context context, String message, final IOnDialogCanceled positiveButtonCallback,
			final IOnDialogCanceled negativeButtonCallback, int positiveButtonId, int negativeButtonStringId) {
		// avoid having the alerts when messages are empty
		if(!TextUtils.isEmpty(message)) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setMessage(message)
	               .setCancelable(false);
	        // A positiveButtonId of -1 leaves out the positive button, so the dialog shows only
	        // the negative one.
	        if(positiveButtonId != -1) {
		        builder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int which) {
		                		dialog.cancel();
		                		if(positiveButtonCallback != null) {
		                			positiveButtonCallback.onDialogCanceled();
		                		}
		                   }
		               });
	        }
	        // The negative button is always added, labelled by negativeButtonStringId; its
	        // callback also fires when the message is empty.
	        builder.setNegativeButton(context.getString(negativeButtonStringId), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                		dialog.cancel();
                		if(negativeButtonCallback != null) {
                			negativeButtonCallback.onDialogCanceled();
                		}
                   }
               });
	        AlertDialog alert = builder.create();
	        showAlertDialog(alert);
	      } else if(negativeButtonCallback != null) {
	    	  // As in the other alert helpers, an empty message skips the dialog and goes straight
	    	  // to the negative callback.
	    	  negativeButtonCallback.onDialogCanceled();
	      }

	}

	/**
	 * The context is cast to Activity, so passing a non-Activity context throws
	 * ClassCastException; it calls the report dialog with no UI callback and a profileId of -1.
	 */
	public static void displayAlertWithReportAndOkInAgent(Context context, String message,
			final IOnDialogCanceled negativeButtonCallback) {
		showReportDialogWithOk(null, (Activity)context, message, -1, negativeButtonCallback);
	}

	/**
	 * Shows errorString with a Report button as the positive choice and a caller-chosen negative
	 * label; only pressing Report starts the support action task.
	 */
	private static void showReportDialog(final IUIActivityCallback callback, final Activity context,
			final String errorString, final int profileId, final IOnDialogCanceled negativeButtonCallback,
			int positiveButtonId, int negativeButtonStringId) {
		final SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback completionCallback =  new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback() {

			@Override
			public void onSuccess(Intent intent) {
				// The task's result intent is started for a result with request code 10002, which
				// the hosting activity's result handler must recognise.
				context.startActivityForResult(intent, 10002);
			}

			// A failed support action is ignored; the user just sees nothing happen after pressing
			// Report.
			@Override
			public void onFailure() {
			}
		};

			IOnDialogCanceled cancelCall = new IOnDialogCanceled() {
				public void onDialogCanceled () {
				// The parameters are built only when Report is clicked, so the support email and
				// app name are read at that moment from the context.
				SupportActionAsyncTaskParams params = new SupportActionAsyncTaskParams();
				params.m_supportEmail = WorkUtils.getSupportEmail(context);
				params.m_packageName = null;
				params.m_appName = context.getString(R.string.app_name);

				// Action code 3, the server type and profileId are passed straight through to the
				// task; callback may be null as the public wrappers note.
				new SupportActionsAsyncTask(callback, context, 3,
						completionCallback, WorkUtils.getServerType(context), profileId).execute(params);
			}};

			displayAlert(context, errorString, cancelCall, negativeButtonCallback, positiveButtonId, negativeButtonStringId);

	}

	// TODO: is there a better way to show alert messages generated from async-tasks
	// callback may be null
	public static void showReportDialogWithRetry(IUIActivityCallback callback, final Activity context,
			final String errorString, final int profileId, final IOnDialogCanceled negativeButtonCallback) {
		// The wrappers differ only in the negative button label: try again, OK, re-enroll or
		// reset.
		showReportDialog(callback, context, errorString, profileId, negativeButtonCallback,
				R.string.report_button, R.string.try_again_button);
	}

	public static void showReportDialogWithOk(IUIActivityCallback callback, final Activity context,
			final String errorString, final int profileId, final IOnDialogCanceled negativeButtonCallback) {
		showReportDialog(callback, context, errorString, profileId, negativeButtonCallback,
				R.string.report_button, R.string.ok);
	}

	public static void showReportDialogWithReEnroll(IUIActivityCallback callback, final Activity context,
			final String errorString, final int profileId, final IOnDialogCanceled negativeButtonCallback) {
		showReportDialog(callback, context, errorString, profileId, negativeButtonCallback, R.string.report_button, R.string.reEnroll);
	}
	
	public static void showReportDialogWithReset(IUIActivityCallback callback, final Activity context, 
			final String errorString, final int profileId, final IOnDialogCanceled negativeButtonCallback) {
		showReportDialog(callback, context, errorString, profileId, negativeButtonCallback, R.string.report_button, R.string.reset);
	}
	
	public static void showCustomReport(final Activity context, final String errorString, 
		final IOnDialogCanceled negativeButtonCallback, boolean isCancelable) {
		// When not cancelable the dialog has only the re-enroll button; otherwise a cancel button
		// with a null callback is added, which just closes the dialog.
		if(!isCancelable) {
			displayAlert(context, errorString, null, negativeButtonCallback, -1, R.string.reEnroll);
		} else {
		    displayAlert(context, errorString, null, negativeButtonCallback, R.string.strCancel, R.string.reEnroll);
		}
	}

	// TODO: is there a better way to show alert messages generated from async-tasks
	public static void displayAlert(Context context, String message) {
		Log.d("DialogNotification", "displayAlert 1 ");
		// When the singleton reports the app as active, the message is shown as a dialog;
		// otherwise it becomes a notification.
		if (TellelinSingletonManager.getInstance().getCurrentActiveStatus()) {
			Log.d("DialogNotification", "displayAlert 1, since sp is active, will display dialog ");
			// Both flags are cleared before showing, so they read true only after the user has
			// acknowledged this dialog with OK.
			TellelinSingletonManager.getInstance().ISDIALOGSHOWN=false;
			TellelinSingletonManager.getInstance().dialogShown=false;

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Pressing OK marks the dialog as seen on the singleton before the
							// dialog is dismissed.
							TellelinSingletonManager.getInstance().ISDIALOGSHOWN = true;
							TellelinSingletonManager.getInstance().dialogShown = true;
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			showAlertDialog(alert);
		} else {
			Log.d("DialogNotification", "displayAlert 1, since sp is not active, will display notification ");
			// The notification gets an empty title, and unlike the dialog helpers an empty message
			// is still posted here.
			displayNotification(context, "", message);
		}
	}

	/**
	 * Checks if device is connected to a network
	 * 
	 * @return true if there is a connected active network
	 */
	public static boolean isNetworkAvailable(Context context) {
		// A null context or missing connectivity service leaves the result false.
		boolean available = false;
		ConnectivityManager connectivity = null;
		if (context != null) {
			connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		if (connectivity != null) {
			NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
			Log.d("DLP", "netInfo = " + netInfo);
			// A network that is only connecting, or no active network at all, counts as
			// unavailable.
			if (netInfo != null && netInfo.isConnected()) {
				available = true;
			}
		}
		
		return available;
	}

	public static void showAlertbox(Context context, String title, String mymessage) {
		// This dialog can be dismissed with back, unlike the other alerts; the neutral button's
		// empty handler relies on the dialog closing itself on any button click.
		AlertDialog.Builder alert = new AlertDialog.Builder(context).setMessage(mymessage).setTitle(title)
				.setCancelable(true)
				.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		showAlertDialogBuilder(alert);
	}
	
	/**
	 * BadTokenException is thrown when the activity behind the dialog's window has gone away; the
	 * dialog is logged and dropped instead of crashing the caller.
	 */
	public static void showAlertDialog(AlertDialog alert) {
	    try {
	        alert.show();
	    } catch (WindowManager.BadTokenException badToken) {
	            // use a log message
	        Log.e("DLP", "Special Case: activity killied in show alert. May be agent cleared ");
	    } catch (Exception otherException) {
	        // Any other failure is also swallowed after logging its message, so callers never
	        // learn whether the dialog appeared.
	        Log.e("DLP", "NOT_EXPECTED: show alert exception :" +otherException.getMessage());
	    }
	}

    public static void showAlertDialogBuilder(AlertDialog.Builder alert) {
        try {
            alert.show();
        } catch (WindowManager.BadTokenException badToken) {
            // use a log message
            Log.e("DLP", "Special Case: activity killied in show alert. May be agent cleared ");
        } catch (Exception otherException) {
            Log.e("DLP", "NOT_EXPECTED: show alert exception :" +otherException.getMessage());
        }
    }

    /**
     * Same guard as showAlertDialog, applied to progress dialogs.
     */
    public static void showProgressDialog(ProgressDialog dialog) {
        try {
        	dialog.show();
        } catch (WindowManager.BadTokenException badToken) {
                // use a log message
            Log.e("DLP", "Special Case: activity killied in show alert. May be agent cleared ");
        } catch (Exception otherException) {
            Log.e("DLP", "NOT_EXPECTED: show alert exception :" +otherException.getMessage());
        }
        
    }
    
    /**
     * Deletes depth-first: children are removed before their parent, and the first failure stops
     * the walk and leaves the remaining entries in place.
     */
    public static boolean removeFolder(File dir) {
    	boolean success = true;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // list() returns null when the directory cannot be read, which is reported as failure.
            if (children == null) {
                return false;
            }
            for (int i=0; i<children.length; i++) {
                success = removeFolder(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // A path that does not exist is treated as already removed and returns true.
        if(dir.exists()) {
        	 success = dir.delete();
        }

        return success;    	
    }
    
    /**
     * Removes every child but keeps dir itself; a plain file or missing path is left untouched and
     * returns true.
     */
    public static boolean emptyFolder(File dir) {
    	boolean success = true;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children == null) {
                return false;
            }
            for (int i=0; i<children.length; i++) {
                success = removeFolder(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return success;    	
    }

    /**
     * One no-argument callback is used for every button kind, positive or negative, and for the
     * empty-message shortcut.
     */
    public interface IOnDialogCanceled {
    	public void onDialogCanceled ();
    }

    /**
     * Whether the application is running in foreground.
     */
    public static boolean isTellelinAppRunningInForeground(String tellelinAppPackage, Context context) {
    	boolean isForeground = false;
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	// Each running process is logged and checked in turn; the loop stops at the first match.
    	List< ActivityManager.RunningAppProcessInfo > runningProcess = am.getRunningAppProcesses();
    	//check all the process running in the phone
    	for(ActivityManager.RunningAppProcessInfo process : runningProcess) {
    		Log.v("DLP" , "!!!!!!!Process = " + process.processName + process.pid);
    		Log.v("DLP" , "ImportanceCode = " + process.importanceReasonCode);
    		Log.v("DLP" , "Importance = " + process.importance);
    		//if the process matches the tellelin package, check whether it is in foreground
    		if((tellelinAppPackage.contains(process.processName) || process.processName.contains(tellelinAppPackage)) && 
    				process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
    			// A match needs the names to contain each other in either direction plus
    			// foreground importance, so package "com.x" matches process "com.x:remote", and a
    			// short process name contained in the package also matches.
    			isForeground = true;
    			break;
    		}
    	}
    	return isForeground;
    }

    /*
     * Returns true if the package name contains ':' or is present in the launcher list,
     * false otherwise.
     */
	public static boolean isPresentInLauncherList(final HashSet<String> launchAppList, String packageName) {
		boolean status = false;
		// Any name containing ':' counts as present without looking at the set, e.g.
		// "com.x:service" gives true even when launchAppList is null.
		if (packageName != null && packageName.contains(":")) {
			status = true;
		} else {
	        // A null set or null name gives false.
	        if(launchAppList != null && packageName != null) {
	            if(launchAppList.contains(packageName)) {
	                    status = true;
	            }
	        }
        }
		
        return status;
	}

}
