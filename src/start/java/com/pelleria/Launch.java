/*
 * Runs the game's launcher activity under Robolectric, then drives three of its native parts in a
 * fixed sequence and prints what each one produces. The launch intent comes from the package
 * manager. When a deeplink property is set, it is turned into an ACTION_VIEW intent. Two local
 * notifications are scheduled on alarms, the looper clock is moved past both trigger times, and
 * one notification is tapped back into the running activity. Billing gets its products registered
 * in PlayStore first, and each UniBill call is followed by passTime. The ad part ends by
 * destroying the ad activity while a rewarded video is marked as playing.
 */
package com.pelleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.facebook.ads.AudienceNetworkActivity;
import com.fyber.mediation.facebook.FacebookMediationAdapter;
import com.fyber.mediation.facebook.utils.FacebookActivityLifecycleCallbacks;
import com.pelmelix.unibill.UniBill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * The start. Robolectric plays Android: it creates the Application from the manifest and launches
 * the activity of the package's launch intent, or an ACTION_VIEW intent when -Ddeeplink=URI is
 * given. Then this class plays the game's part for the notifications (-Dtitle1, -Dmessage1,
 * -Ddata1, and the same with 2), the billing bridge and the ad SDK, with their output in the log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due on the way, such as
     * fired alarms and posted billing callbacks. Work posted to the main looper does not run until
     * this is called.
     */
    private static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String deeplink = System.getProperty("deeplink");
        if (deeplink != null) {
            // Only the action and data change. The launch intent's component is kept, so the same
            // activity receives the link.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setComponent(intent.getComponent());
        }
        // The class is loaded by the name the manifest gives the launcher, so the activity the
        // package declares is the one that gets built.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> game = Robolectric.buildActivity(launcher, intent).setup();

        System.out.println("== Local notifications");
        LocalNotificationScheduler scheduler = new LocalNotificationScheduler(game.get());
        // With auto-scheduling on, alarms set through AlarmManager fire when the looper clock
        // reaches their trigger time, which the passTime call below depends on.
        ShadowAlarmManager.setAutoSchedule(true);
        // Notification 2 is due after 60000 ms and notification 3 after 120000 ms, so the single
        // passTime(120000) below brings both due.
        scheduler.scheduleNotification(2, System.getProperty("title1", "Crew"), System.getProperty("message1", "Your crew is back"),
                60000, System.getProperty("data1", "crew=back"));
        scheduler.scheduleNotification(3, System.getProperty("title2", "Shop"), System.getProperty("message2", "A new offer"),
                120000, System.getProperty("data2", "shop=offer"));
        passTime(120000);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " on " + notification.getChannelId()
                    + (notification.getGroup() != null ? " in " + notification.getGroup() : ""));
        }
        System.out.println("Tapping notification 3");
        // Sending the content intent starts an activity as a tap would. The started intent is then
        // handed to the running game through newIntent, not through a fresh launch.
        shadowOf(notifications).getNotification(3).contentIntent.send();
        game.newIntent(shadowOf(app).getNextStartedActivity());

        System.out.println("== Billing");
        // Each price is given both as text and in micros, and the two agree. For example, 990000
        // micros is 0.99 EUR.
        PlayStore.putProduct("{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"€0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"EUR\",\"title\":\"Gems\",\"description\":\"A pile of gems\"}");
        PlayStore.putProduct("{\"productId\":\"starter\",\"type\":\"inapp\",\"price\":\"€4.99\",\"price_amount_micros\":4990000,"
                + "\"price_currency_code\":\"EUR\",\"title\":\"Starter pack\",\"description\":\"Ships and crew\"}");
        PlayStore.putProduct("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"€9.99\",\"price_amount_micros\":9990000,"
                + "\"price_currency_code\":\"EUR\",\"title\":\"VIP\",\"description\":\"Monthly rewards\"}");
        UniBill billing = UniBill.instance();
        billing.initialise("{\"products\":[{\"productId\":\"gems\",\"type\":\"Consumable\"},"
                + "{\"productId\":\"starter\",\"type\":\"NonConsumable\"},{\"productId\":\"vip\",\"type\":\"Subscription\"}]}");
        // Each passTime(0) runs the work that the previous call posted to the main looper, so that
        // call's output reaches the log before the next call starts.
        passTime(0);
        billing.purchaseProduct("{\"productId\":\"gems\",\"developerPayload\":\"player-1\"}");
        passTime(0);
        billing.restoreTransactions();
        passTime(0);
        billing.finishTransaction("GPA.order.1");
        passTime(0);

        System.out.println("== Ads");
        FacebookMediationAdapter ads = new FacebookMediationAdapter();
        // The callbacks are registered before the video starts, so the destruction of the ad
        // activity below is seen and ends the playing state.
        app.registerActivityLifecycleCallbacks(new FacebookActivityLifecycleCallbacks(ads));
        ads.getVideoMediationAdapter().onRewardedVideoStarted();
        System.out.println("Rewarded video playing; its activity is destroyed early");
        Robolectric.buildActivity(AudienceNetworkActivity.class).setup().destroy();
    }
}
