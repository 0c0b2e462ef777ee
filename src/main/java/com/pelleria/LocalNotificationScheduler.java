/*
 * Schedules one-shot local notifications through AlarmManager and cancels them.
 * scheduleNotification packs the content into a broadcast PendingIntent aimed at
 * NotificationBroadcastReceiver, with the notification id as request code, and sets an alarm that
 * wakes the device. cancelNotification rebuilds a matching PendingIntent from the same id to
 * cancel that alarm.
 */
package com.pelleria;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class LocalNotificationScheduler
{

    private Context context;
    private AlarmManager alarmManager;

    public LocalNotificationScheduler(Context context)
    {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleNotification(int id, String title, String message, long delay, String data)
    {
        // Elapsed realtime counts milliseconds since boot, including sleep, so wall-clock changes
        // don't shift the alarm; e.g. now=5000 and delay=60000 fire at 65000.
        long now = SystemClock.elapsedRealtime();
        long alarmTime = now + delay;
        PendingIntent pendingIntent = makePendingIntent(id, title, message, data);

        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);

        Log.d("Unity", String.format("DBeam Java - scheduled notification %s for time %d (now=%d).", title, alarmTime, now));
    }

    public void cancelNotification(int id) {
        Intent intent = new Intent(this.context, NotificationBroadcastReceiver.class);
        // PendingIntent matching ignores extras, so an intent with no extras and the same id
        // matches the one made in makePendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(this.context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(sender);
    }

    public void cancelAll()
    {
        // Removes only notifications already shown; alarms set by scheduleNotification stay
        // pending.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private PendingIntent makePendingIntent(int id, String title, String message, String data)
    {
        Intent intent = new Intent(this.context, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_ID, id);
        intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_TITLE_KEY, title);
        intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_MESSAGE_KEY, message);
        intent.putExtra(NotificationBroadcastReceiver.NOTIFICATION_DATA_KEY, data);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this id, and
        // setting an alarm for an equal PendingIntent replaces the earlier alarm, so each id has
        // at most one alarm.
        return PendingIntent.getBroadcast(this.context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
