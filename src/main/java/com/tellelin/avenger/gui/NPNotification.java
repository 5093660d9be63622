/*
 * Drives the ongoing status-bar notification of a service through one background thread and plain
 * static fields. start() keeps the service, builds the notification and starts the thread. The
 * thread sets the icon from the transferring flag and a connection state chosen by server type,
 * then waits up to an hour. update() and updateTransfer() set flags and interrupt that wait.
 * Setting disableNotification makes the thread leave foreground mode and cancel this app's
 * notifications. Error and server messages are separate, auto-cancelling notifications posted
 * under their own IDs.
 */
package com.tellelin.avenger.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.activities.MAMService;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.R;
import com.tellelin.avenger.Util;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.monitor.Monitor;

/**
 * Notification manager for the client indicator icon.
 */
public class NPNotification
{
    /**
     * ID marks the ongoing foreground notification. ERROR_ID is shared by all error notifications,
     * so a new error replaces the previous one.
     */
    public static final int ID = 1657;
    public static final int ERROR_ID = 1658;

    public static final String PREFS_CONN = "FileConn";

    /**
     * Set by start() before the thread is started; run() needs it at once to get the
     * NotificationManager and to enter foreground mode.
     */
    private static Service service;

    private static NotificationManager mNM = null;
    public static boolean disableNotification = false;
    private static Notification notification = null;
    private static PendingIntent notificationIntent = null;

    /**
     * Set by updateTransfer() and cleared by the thread at each animation frame. The animation
     * keeps running only while callers set it again within each one-second frame.
     */
    public static boolean transferring = false;
    /**
     * Set before each interrupt so the loop skips its hour-long wait and runs another pass; the
     * thread clears it at the start of each pass.
     */
    private static boolean notificationUpdate = false;
    /**
     * Starts above ID and ERROR_ID and grows by one per server notification, so each server
     * message stays a separate notification.
     */
    private static int notificationId = 1659;
    private static boolean isForeground = false;

    static Logger logger = Logger.getLogger("NPNotification");

    /*
     * Manager notification thread.
     */
    static final Thread notificationsThread = new Thread()
    {
        // Sleeps the full duration in milliseconds even when interrupted. An interrupt recomputes
        // the remaining time from a nanoTime deadline, so with 1000 ms and an interrupt after 300
        // ms it sleeps about 700 ms more. Frames therefore keep their length, and the interrupt is
        // absorbed here while notificationUpdate still carries the request.
        private void Sleep(long duration)
        {
            long now = System.nanoTime();
            long endTime = now + duration * 1000000L;
            while (true)
            {
                try
                {
                    Thread.sleep(duration);
                    break;
                }
                catch (InterruptedException e)
                {
                    duration = (endTime - System.nanoTime()) / 1000000L;
                    if (duration <= 0)
                    {
                        break;
                    }
                }
            }
        }

        @Override
        public void run()
        {
            // Looked up once per thread, from the service passed to the first start().
            mNM = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);

            while (true)
            {
                // Cleared first, so only an update arriving during this pass keeps the loop out of
                // the long wait at its end.
                notificationUpdate = false;
                if (!disableNotification)
                {
                    if (!isForeground)
                    {
                        // Foreground mode is entered once per start() while notifications are
                        // enabled and left only on the disabled branch.
                        service.startForeground(ID, notification);
                        isForeground = true;
                    }

                    // Cycles four icons, one per second, clearing transferring before each frame.
                    // Example: a single updateTransfer() shows the first frame, and after one
                    // second the flag is still false, so the loop breaks.
                    if (transferring)
                    {
                        while (!disableNotification)
                        {
                            transferring = false;
                            notification.icon = R.drawable.stat_melveren_transfert1;
                            mNM.notify(ID, notification);
                            Sleep(1000);

                            if (!transferring)
                            {
                                break;
                            }
                            transferring = false;
                            notification.icon = R.drawable.stat_melveren_transfert2;
                            mNM.notify(ID, notification);
                            Sleep(1000);

                            if (!transferring)
                            {
                                break;
                            }
                            transferring = false;
                            notification.icon = R.drawable.stat_melveren_transfert3;
                            mNM.notify(ID, notification);
                            Sleep(1000);

                            if (!transferring)
                            {
                                break;
                            }
                            transferring = false;
                            notification.icon = R.drawable.stat_melveren_transfert4;
                            mNM.notify(ID, notification);
                            Sleep(1000);

                            if (!transferring)
                            {
                                break;
                            }
                        }
                    }
                    else if (getNotificationState() == ConnectionState.STATE_CONNECTING)
                    {
                        // Alternates two icons every second until the state changes or
                        // notifications are disabled.
                        do
                        {
                            notification.icon = R.drawable.stat_connecting1;
                            mNM.notify(ID, notification);
                            Sleep(1000);

                            notification.icon = R.drawable.stat_connecting2;
                            mNM.notify(ID, notification);
                            Sleep(1000);
                        } while (getNotificationState() == ConnectionState.STATE_CONNECTING && !disableNotification);
                        // Clears a transfer requested during the connecting animation, so the
                        // disconnected icon below is shown at once.
                        if (getNotificationState() == ConnectionState.STATE_DISCONNECTED)
                        {
                            transferring = false;
                        }
                    }

                    // Skipped when an update or transfer arrived during this pass, so the loop
                    // restarts without the long wait. Other states only pause one second.
                    if (!notificationUpdate && !transferring)
                    {
                        if (getNotificationState() == ConnectionState.STATE_DISCONNECTED)
                        {
                            notification.icon = R.drawable.stat_not_connected;
                            mNM.notify(ID, notification);
                            Sleep(1000);
                        }
                        else if (getNotificationState() == ConnectionState.STATE_CONNECTED)
                        {
                            notification.icon = R.drawable.stat_connected;
                            mNM.notify(ID, notification);
                            Sleep(1000);
                        }
                        else if (getNotificationState() == ConnectionState.STATE_ANONYMOUS)
                        {
                            notification.icon = R.drawable.stat_connected_anonymous;
                            mNM.notify(ID, notification);
                            Sleep(1000);
                        }
                        else
                        {
                            Sleep(1000);
                        }
                    }

                }
                else
                {
                    // stopForeground(true) also removes the ongoing notification.
                    if (isForeground)
                    {
                        service.stopForeground(true);
                        isForeground = false;
                    }

                    // Disconnected, connected and anonymous states add one second before
                    // cancelling; other states cancel at once.
                    if (getNotificationState() == ConnectionState.STATE_DISCONNECTED)
                    {
                        Sleep(1000);
                    }
                    else if (getNotificationState() == ConnectionState.STATE_CONNECTED)
                    {
                        Sleep(1000);
                    }
                    else if (getNotificationState() == ConnectionState.STATE_ANONYMOUS)
                    {
                        Sleep(1000);
                    }

                    // Cancels every notification this app posted, including error and server ones,
                    // on each pass while disabled.
                    mNM.cancelAll();
                    Sleep(1000);
                }

                // Waits up to an hour; an interrupt from update() or updateTransfer() ends the
                // wait early, and the wait is skipped when such a call already came during this
                // pass.
                if (!notificationUpdate)
                {
                    try
                    {
                        Thread.sleep(3600000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    };

    /**
     * An interrupt alone may be absorbed by Sleep, so the flag is what makes the thread run
     * another pass.
     */
    public static void update()
    {
        notificationUpdate = true;
        notificationsThread.interrupt();
    }

    /*
     * Displays an error notification.
     */
    public static void errorNotification(Context context, String s)
    {
        // Tapping the notification opens LauncherActivity and dismisses it.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent showIntent = new Intent(context, com.pelvaro.work.common.activities.LauncherActivity.class);
        showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.stat_error).setTicker(s).setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false)
                .setContentIntent(contentIntent).setContentTitle(context.getText(R.string.app_name)).setContentText(s);
        Notification n = builder.getNotification();
        nm.notify(ERROR_ID, n);

    }

    /*
     * Displays a notification for a server alert or toast
     */
    public static void serverNotification(Context context, String buffer)
    {
        // For a server alert the format is (soundName;message). In case of a toast
        // the format is (;message)
        // index is the position of the first ';' character, otherwise -1.
        int index = buffer.indexOf(';');

        String content;
        Uri sound = null;
        // Examples: "beep.wav;Hello" gives content "Hello" and sound "beep"; ";Hi" gives "Hi" with
        // no sound; "Hi" keeps the whole buffer. Only the first ';' splits, so later ones stay in
        // the content.
        if (index < 0)
        {
            content = buffer;
        }
        else if (index == 0)
        {
            content = buffer.substring(index + 1);
        }
        else
        {
            content = buffer.substring(index + 1);
            String soundName = buffer.substring(0, index).toLowerCase();
            // The part after the last dot is dropped only when the dot is not the first character,
            // so ".wav" is used as the name unchanged.
            index = soundName.lastIndexOf('.');
            if (index > 0)
            {
                soundName = soundName.substring(0, index);
            }
            // The name is lowercased and looked up under the app's raw resources.
            sound = Uri.parse("android.resource://" + Util.getPackageName(context) + "/raw/" + soundName);
        }
        // Limit the notification size.
        if (content.length() > 4096)
        {
            content = content.substring(0, 4093) + "...";
        }

        String ticker = content;
        if (ticker.length() > 256)
        {
            ticker = ticker.substring(0, 253) + "...";
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent showIntent = new Intent(context, com.tellelin.avenger.gui.NotificationActivity.class);
        showIntent.putExtra("text", content);
        // The notification ID as request code gives each server notification its own
        // PendingIntent, whose extras hold that notification's text.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.stat_tellelin).setTicker(ticker).setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false)
                .setContentIntent(contentIntent).setContentTitle(context.getText(R.string.app_name)).setContentText(content);

        if (sound != null)
        {
            builder.setSound(sound);
        }

        Notification n = builder.getNotification();
        // Post-increment: this notification takes the current ID and the next one gets one more.
        nm.notify(notificationId++, n);
    }

    /**
     * Marks a transfer and wakes the thread so the transfer animation starts.
     */
    public static void updateTransfer()
    {
        transferring = true;
        notificationUpdate = true;
        notificationsThread.interrupt();
    }

    /**
     * Builds a notification that the user cannot clear and that opens LauncherActivity when
     * tapped; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent. isForeground is reset so the
     * thread calls startForeground for this service.
     */
    public static void start(Service s)
    {
        service = s;

        notification = new Notification(R.drawable.stat_tellelin, "", 0);
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        Intent intent = new Intent(s, com.pelvaro.work.common.activities.LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent = PendingIntent.getActivity(s, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(s, s.getText(R.string.app_name), s.getText(R.string.notification), notificationIntent);

        isForeground = false;
        try
        {
            // A Thread can be started only once. Later calls throw IllegalThreadStateException,
            // and update() then wakes the running thread to use the new service and notification.
            notificationsThread.start();
        }
        catch (IllegalThreadStateException e)
        {
            logger.w("Notification thread already started");
            update();
        }
    }

    /**
     * MDM and MAM_MDM server types read KernelService.connectionState; every other type reads
     * MAMService.mNotificationState.
     */
    private static ConnectionState getNotificationState() {
    	ServerType server = WorkUtils.getServerType(Monitor.getAppContext());
    	if (server == ServerType.MAM_MDM_TYPE || server == ServerType.MDM_TYPE) {
    		return KernelService.connectionState;
    	} else {
    		return MAMService.mNotificationState;
    	}
    }
}
