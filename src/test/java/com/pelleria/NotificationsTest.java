/*
 * Checks local notifications end to end on the running game. LocalNotificationScheduler sets
 * elapsed-realtime alarms, and the fired alarms reach NotificationBroadcastReceiver, which posts
 * the notification with a group summary. Tapping a notification brings its data to Unity.
 * launchGame starts the game before each test and turns on alarm auto-scheduling, so passTime
 * fires alarms as the clock reaches them. Alarms and posted notifications are read through
 * Robolectric shadows of the two system services.
 */
package com.pelleria;

import static com.pelleria.AppTest.passTime;
import static com.pelleria.AppTest.launch;
import static com.pelleria.AppTest.launchIntent;
import static com.pelleria.AppTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private ActivityController<PelleRiaActivity> controller;
    private LocalNotificationScheduler scheduler;
    /**
     * Shadows of the system alarm and notification services, read to see which alarms the
     * scheduler set and which notifications the receiver posted.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager posted;

    @Before
    public void launchGame() {
        controller = launch(launchIntent());
        scheduler = new LocalNotificationScheduler(controller.get());
        Application app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowAlarmManager.setAutoSchedule(true);
    }

    /** Taps the posted notification as the system does: its content intent starts the app. */
    private Intent tap(int id) throws Exception {
        // The next started activity is read right after the send, so each tap returns the intent
        // it launched.
        posted.getNotification(id).contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void scheduleSetsAnElapsedAlarmThatTheSameIdReplaces() {
        // The clock is read before scheduling, so the expected trigger times can be checked as
        // offsets from it.
        long now = SystemClock.elapsedRealtime();
        scheduler.scheduleNotification(5, "Crew", "first", 60000, "a");
        // Scheduling id 5 again replaces its alarm. The three calls leave two alarms: id 5 at now
        // + 120000 and id 6 at now + 30000.
        scheduler.scheduleNotification(5, "Crew", "second", 120000, "b");
        scheduler.scheduleNotification(6, "Shop", "sale", 30000, "c");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The earliest alarm is id 6, due 30000 ms from now, and it uses the elapsed-realtime
        // wakeup type.
        assertEquals(now + 30000, alarm.getTriggerAtMs());
        // The order of the list is not relied on. The alarm for id 5 is picked by its trigger time
        // instead.
        ShadowAlarmManager.ScheduledAlarm replaced = scheduled.get(0).getTriggerAtMs() == now + 120000 ? scheduled.get(0) : scheduled.get(1);
        Intent intent = shadowOf(replaced.operation).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        // The remaining alarm for id 5 carries the second call's message and data, so the first
        // call's extras are gone.
        assertEquals("second", intent.getStringExtra(NotificationBroadcastReceiver.NOTIFICATION_MESSAGE_KEY));
        assertEquals("b", intent.getStringExtra(NotificationBroadcastReceiver.NOTIFICATION_DATA_KEY));

        scheduler.cancelNotification(6);
        assertEquals(1, alarms.getScheduledAlarms().size());
        passTime(120000);
        // Only id 5 fired, yet two notifications are posted: the notification itself and its group
        // summary.
        assertEquals(2, posted.size());
        assertEquals("second", posted.getNotification(5).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void firedAlarmPostsTheNotificationAndItsSummary() {
        scheduler.scheduleNotification(7, "Crew", "Your crew is back", 60000, "crew=1");
        // After 59000 ms nothing is posted. The further 1000 ms reaches the 60000 ms delay, and
        // the notification is posted.
        passTime(59000);
        assertEquals(0, posted.size());
        passTime(1000);

        Notification notification = posted.getNotification(7);
        assertEquals("Crew", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crew is back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationBroadcastReceiver.NOTIFICATION_CHANNEL, notification.getChannelId());
        assertEquals(NotificationBroadcastReceiver.NOTIFICATION_GROUP, notification.getGroup());
        Notification summary = posted.getNotification(NotificationBroadcastReceiver.NOTIFICATION_SUMMARY_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        // The dismiss action only clears the stored messages: it posts nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), NotificationBroadcastReceiver.class)
                .putExtra(NotificationBroadcastReceiver.NOTIFICATION_ACTION_KEY, NotificationBroadcastReceiver.NOTIFICATION_ACTION_CANCELLED));
        // passTime(0) lets the broadcast be delivered before the count is checked.
        passTime(0);
        assertEquals(2, posted.size());

        // cancelAll also removes notifications already posted, the summary included.
        scheduler.cancelAll();
        assertEquals(0, posted.size());
    }

    @Test
    public void eachTapBringsItsOwnDataToUnity() throws Exception {
        scheduler.scheduleNotification(11, "Crew", "back", 1000, "crew=1");
        scheduler.scheduleNotification(12, "Shop", "sale", 2000, "shop=2");
        // After 2000 ms both alarms have fired, the one due at 1000 ms and the one due at 2000 ms.
        passTime(2000);

        controller.newIntent(tap(11));
        controller.newIntent(tap(12));
        controller.pause().stop().destroy();
        // After the activity is destroyed, tapping 12 again starts a new launch that still
        // delivers the notification's data, so a third message arrives.
        launch(tap(12));

        assertEquals(List.of("PelleRiaAndroid.OnNotificationData(crew=1)", "PelleRiaAndroid.OnNotificationData(shop=2)",
                "PelleRiaAndroid.OnNotificationData(shop=2)"), unityMessages());
    }
}
