/*
 * Turns alarm and dismissal broadcasts into posted notifications or a cleared message history.
 * onReceive reads the action extra. The cancelled action clears the stored list. Any other action
 * reads the id, title, message and data extras and takes one of two paths. One posts a
 * notification plus a group summary. The other posts a single inbox-style notification listing
 * every message kept as a JSON array in default SharedPreferences. The icon and color come from
 * manifest meta-data cached in static fields, which initNotificationIcon loads before any builder
 * reads them.
 */
package com.pelleria;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.util.ArrayList;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{

    /**
     * PelleRiaActivity creates the channel with this id; every builder here posts to it.
     */
    public static final String NOTIFICATION_CHANNEL = "STAR_TREK";

    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION_TITLE_KEY = "com.pelleria.startrektimelines.NOTIFICATION_TITLE";
    public static final String NOTIFICATION_MESSAGE_KEY = "com.pelleria.startrektimelines.NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_DATA_KEY = "com.pelleria.startrektimelines.NOTIFICATION_DATA";
    public static final String NOTIFICATION_ACTION_KEY = "com.pelleria.startrektimelines.NOTIFICATION_ACTION";

    /**
     * Every summary is posted under this fixed id and replaces the previous one. A scheduled
     * notification with id 1 is replaced by the summary posted right after it.
     */
    public static final int NOTIFICATION_SUMMARY_ID = 1;
    public static final String NOTIFICATION_PREFERENCES_KEY = "NOTIFICATION_CONTENT";
    public static final String NOTIFICATION_GROUP = "STAR_TREK_GROUP";

    public static final String NOTIFICATION_ICON_META_KEY = "com.pelleria.notification_icon";
    public static final String NOTIFICATION_COLOR_META_KEY = "com.pelleria.notification_color";

    /**
     * Static cache shared by all receiver instances in the process; icon and color stay 0 until
     * initNotificationIcon assigns them.
     */
    private static boolean notificationMetaInitialized = false;
    private static int notificationIcon;
    private static int notificationColor;

    public static final String NOTIFICATION_ACTION_CANCELLED = "NOTIFICATION_CANCELLED";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getStringExtra(NOTIFICATION_ACTION_KEY);
        Log.d("Unity", String.format("DBeam Java - Received intent with action: %s", action));
        // Dismissal broadcasts from createOnDismissedIntent carry this action and no content
        // extras.
        if (action != null && NOTIFICATION_ACTION_CANCELLED.equals(action))
        {
            clearMessages(context);
        }
        else
        {
            try
            {
                // Must run before any builder is created, because createNotificationBuilder reads
                // the cached icon and color.
                initNotificationIcon(context);

                // A missing id extra falls back to 0.
                int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
                String title = intent.getStringExtra(NOTIFICATION_TITLE_KEY);
                String message = intent.getStringExtra(NOTIFICATION_MESSAGE_KEY);
                String data = intent.getStringExtra(NOTIFICATION_DATA_KEY);

                // The single-notification path always posts under the summary id, so each new
                // message replaces the one shown before, while the stored history keeps every
                // line.
                Notification notification = isAndroid7orGreater() ?
                        notifyAndroid7AndAbove(context, notificationId, title, message, data) :
                        notifyAndroid6(context, NOTIFICATION_SUMMARY_ID, title, message);

                Log.d("Unity", String.format("DBeam Java - Sent notification: %s.", notification));
            }
            catch (Exception e)
            {
                // Exceptions from building or posting are logged and not rethrown, so the
                // broadcast still completes.
                Log.w("Unity", String.format("DBeam Java - Failed to send notification: '%s' - %s.", e.getMessage(), e));
            }
        }
    }

    private Notification notifyAndroid7AndAbove(Context context, int notificationId, String title, String message, String data)
    {
        // The child is posted under its own id first, then the summary under id 1. The summary
        // takes the latest child's title. The shared group lets the system bundle the children
        // under it.
        Notification notification = buildNotification(context, notificationId, title, message, data);
        sendNotification(notificationId, context, notification);

        Notification summaryNotification = buildSummaryNotification(context, title);
        sendNotification(NOTIFICATION_SUMMARY_ID, context, summaryNotification);

        return notification;
    }

    private Notification notifyAndroid6(Context context, int notificationId, String title, String message)
    {
        // Passing null data means tapping here opens the app with no data extra.
        NotificationCompat.Builder mBuilder = createNotificationBuilder(context, notificationId, null);
        mBuilder.setContentTitle(title);

        // getMessages appends and saves the current message before the size check. The first
        // message after a clear gives size 1 and plain text. A second gives a two-line inbox.
        ArrayList<String> notifications = getMessages(context, message);
        if (notifications.size() > 1)
        {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            for (int i = 0; i < notifications.size(); i++)
            {
                inboxStyle.addLine(notifications.get(i));
            }
            mBuilder.setStyle(inboxStyle);
            mBuilder.setGroupSummary(true);
        }
        else
        {
            mBuilder.setContentText(message);
        }

        // Dismissing the notification broadcasts the cancelled action back to onReceive, which
        // clears the stored list.
        mBuilder.setDeleteIntent(createOnDismissedIntent(context, notificationId));

        Notification notification = mBuilder.build();
        sendNotification(notificationId, context, notification);
        return notification;
    }

    private PendingIntent createOnDismissedIntent(Context context, int notificationId)
    {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra(NOTIFICATION_ACTION_KEY, NOTIFICATION_ACTION_CANCELLED);
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void initNotificationIcon(Context ctx)
    {
        if (!notificationMetaInitialized)
        {
            try
            {
                // Bundle.getInt returns 0 for a missing key. metaData is null when the manifest
                // declares none, which surfaces as the NullPointerException caught below.
                ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                notificationIcon = bundle.getInt(NOTIFICATION_ICON_META_KEY);
                notificationColor = bundle.getInt(NOTIFICATION_COLOR_META_KEY);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.e("Unity", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            }
            catch (NullPointerException e)
            {
                Log.e("Unity", "Failed to load meta-data, NullPointer: " + e.getMessage());
            }

            // Falls back to a drawable resource named app_icon; getIdentifier yields 0 if none
            // exists.
            if (notificationIcon == 0)
            {
                Log.w("Unity", "Notification icon not found! Defaulting to app icon.");
                notificationIcon = ctx.getResources().getIdentifier("app_icon", "drawable", ctx.getPackageName());
            }
            notificationMetaInitialized = false;
        }
    }

    private void sendNotification(int notificationId, Context context, Notification notification)
    {
        // Sets the auto-cancel bit on the finished notification. notify replaces any notification
        // already shown under the same id.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, notification);
    }

    private Notification buildNotification(Context context, int notificationId, String title, String message, String data)
    {
        NotificationCompat.Builder mBuilder = createNotificationBuilder(context, notificationId, data);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        return mBuilder.build();
    }

    private Notification buildSummaryNotification(Context context, String title)
    {
        // The summary's content intent uses request code 1 and carries no data, so tapping it
        // opens the app without a data extra.
        NotificationCompat.Builder mBuilder = createNotificationBuilder(context, NOTIFICATION_SUMMARY_ID, null);
        mBuilder.setContentTitle(title);
        mBuilder.setGroupSummary(true);
        return mBuilder.build();
    }

    private NotificationCompat.Builder createNotificationBuilder(Context context, int notificationId, String data)
    {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The activity sends this data to Unity when the notification is tapped.
        if (data != null)
        {
            launchIntent.putExtra(NOTIFICATION_DATA_KEY, data);
        }
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and data. CLEAR_TOP with SINGLE_TOP routes a running top activity through
        // onNewIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id is required on API 26+. The small icon and color come from the static
        // cache filled by initNotificationIcon.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL);
        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setSmallIcon(notificationIcon);
        mBuilder.setColor(notificationColor);
        mBuilder.setGroup(NOTIFICATION_GROUP);
        mBuilder.setAutoCancel(true);
        return mBuilder;
    }

    private ArrayList<String> getMessages(Context context, String message)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String jsonList = sharedPreferences.getString(NOTIFICATION_PREFERENCES_KEY, null);
        ArrayList<String> notifications;
        if (jsonList != null)
        {
            // Gson reads the stored JSON array into a raw ArrayList whose elements are strings.
            // For example, stored ["a"] plus message "b" saves and returns ["a","b"].
            notifications = new Gson().fromJson(jsonList, ArrayList.class);
        }
        else
        {
            notifications = new ArrayList<>();
        }

        notifications.add(message);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(NOTIFICATION_PREFERENCES_KEY, new Gson().toJson(notifications));
        // apply writes asynchronously; the returned list already holds the new message either way.
        editor.apply();

        return notifications;
    }

    public static SharedPreferences getSharedPreferences(Context context)
    {
        // The message list lives in the app's default preferences under
        // NOTIFICATION_PREFERENCES_KEY.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes an empty JSON array instead of removing the key, so getMessages then parses an empty
     * list. The write happens only when isAndroid6orLower returns true.
     */
    public static void clearMessages(Context context)
    {
        if (isAndroid6orLower())
        {
            Log.d("Unity", "DBeam Java - Clearing messages");
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            ArrayList<String> notifications = new ArrayList<>();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(NOTIFICATION_PREFERENCES_KEY, new Gson().toJson(notifications));
            editor.apply();
        }
    }

    /**
     * Both version checks return constants instead of reading Build.VERSION. onReceive therefore
     * takes the grouped path, and clearMessages skips its write.
     */
    private static boolean isAndroid6orLower()
    {
        return false;
    }

    private static boolean isAndroid7orGreater()
    {
        return true;
    }
}
