package com.pelvaro.work.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import com.pelvaro.work.Constants;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.feedbackprovider.FeedbackProvider;
import com.tellelin.avenger.R;

import java.util.ArrayList;
import java.util.List;

public class EmailUtils
{
	public static final String CitrixAndroidAddress = "feedback@feedback.example";
	public static final String CITRIX_MAIL_PACKAGE_NAME = "com.pelvaro.mail";
	private static final String CITRIX_MAIL_COMPOSE_ACTIVITY = "com.pelvaro.email.activity.MessageCompose";
	private static final String ANDROID_NFC_PACKAGE_NAME = "com.android.nfc";
	private static final String SAMSUNG_NATIVE_MAIL_PACKAGE_NAME = "com.android.exchange";
	private static final String intentType = "message/rfc822";

	/**
	 * Creates an Intent for an Activity to compose an email message with the
	 * specified recipients, subject and text.
	 * 
	 * See {@link Intent#ACTION_SEND_MULTIPLE}.
	 * 
	 * @param uris
	 *            EXTRA_STREAM extra
	 * @param preferWorxMail
	 *            use "com.pelvaro.email.activity.MessageCompose" if it's
	 *            installed, otherwise use chooser
	 * @return the chooser intent, or null if no email app is available
	 */
	public static Intent getStartEmailActivityIntent(Context context, String chooserTitle, String[] recipients,
			String subjectLine, String body, ArrayList<Uri> uris, boolean preferWorxMail)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType(intentType);
		if (recipients != null)
		{
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		if (preferWorxMail && isWorxMailConfigured(context))
		{
			emailIntent.setPackage(CITRIX_MAIL_PACKAGE_NAME);
		}

		Intent returnValue = null;
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// if the only match is the NFC app there is no email app,
		// in that case no intent is returned
		if (list.isEmpty() || (list.size() == 1 && list.get(0).activityInfo.packageName.equals(ANDROID_NFC_PACKAGE_NAME)))
		{
			Logger.e("WorxHome", "No email app available");
		}
		else
		{
			// attach the files, if any
			if (uris != null && !uris.isEmpty())
			{
				// The stream extra is only added here, so with no email app the attachments are
				// neither added nor granted.
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

				// grant read permission for the URIs to every matching app
				if (list.size() > 0)
				{
					for (ResolveInfo ri : list)
					{
						for (Uri uri : uris)
						{
							context.grantUriPermission(ri.activityInfo.packageName, uri,
									Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
				}

				// The native exchange package is granted read access separately, even if it did
				// not appear among the matches.
				if (PackageManagerUtils.isInstalledinDevice(context, SAMSUNG_NATIVE_MAIL_PACKAGE_NAME))
				{
					for (Uri uri : uris)
						context.grantUriPermission(SAMSUNG_NATIVE_MAIL_PACKAGE_NAME, uri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			returnValue = Intent.createChooser(emailIntent, chooserTitle);

		}
		return returnValue;
	}

	/**
	 * Single-attachment variant. It always returns a chooser, even when no mail app is installed,
	 * and grants no URI permissions.
	 */
	public static Intent getStartEmailActivityIntent(Context context, String chooserTitle, String[] recipients,
			String subjectLine, String body, Uri uri)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType(intentType);
		if (recipients != null)
		{
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		if (uri != null)
		{
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		return Intent.createChooser(emailIntent, chooserTitle);
	}

	/**
	 * Start an Activity to compose an email message with the specified
	 * recipients, subject and text.
	 * 
	 * See {@link Intent#ACTION_SEND}.
	 */
	public static void startEmailActivity(Activity activity, String chooserTitle, String[] recipients,
			String subjectLine, String body, Uri uri)
	{
		Intent emailIntent = EmailUtils.getStartEmailActivityIntent(activity, chooserTitle, recipients, subjectLine,
				body, uri);
		// request code for the feedback email
		activity.startActivityForResult(emailIntent, Constants.REQUEST_CODE_SEND_EMAIL);
	}

	/**
	 * Sends to the fixed feedback address with the device information between the prefix and body
	 * strings, and with no attachment.
	 */
	public static void sendFeedbackEmail(Activity activity)
	{

		Resources r = activity.getResources();

		FeedbackProvider fp = new FeedbackProvider(activity);
		// Build the body with the user's feedback info
		StringBuilder body = new StringBuilder(r.getString(R.string.sendFeedbackBodyPrefix_en))
				.append(fp.getFeedbackInformationString(true)).append("\n\n").append(
						r.getString(R.string.sendFeedbackBody_en).toString());

		EmailUtils.startEmailActivity(activity, r.getString(R.string.sendFeedback),
				new String[] { EmailUtils.CitrixAndroidAddress },
				r.getString(R.string.sendFeedbackSubject_en), body.toString(), null);
	}

	/**
	 * Asks for the compose activity of the Citrix mail package, not just whether the package is
	 * installed.
	 */
	public static boolean isWorxMailConfigured(Context context)
	{
		return PackageManagerUtils.isActivityAccessible(context, CITRIX_MAIL_PACKAGE_NAME,
				CITRIX_MAIL_COMPOSE_ACTIVITY);
	}
}
