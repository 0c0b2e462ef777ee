/*
 * Launches the game activity under Robolectric and checks what reaches Unity and Swrve. Both are
 * read back from Robolectric's captured log: Unity messages under the UnitySendMessage tag, and
 * Swrve calls under the Swrve tag. The static helpers build the launch intent, launch the
 * activity, read the Unity messages and move the looper clock, and the notification and billing
 * tests reuse them.
 */
package com.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The launch intent, as the launcher asks the package manager for it. */
    static Intent launchIntent() {
        // The intent comes from the package manager, the way a launcher gets it, so its component
        // matches the launcher activity the manifest declares.
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static ActivityController<PelleRiaActivity> launch(Intent intent) {
        return Robolectric.buildActivity(PelleRiaActivity.class, intent).setup();
    }

    /** Each message that reached Unity, as object.method(text). */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Messages are collected in the order they were logged, so an assertion on the whole list
        // also checks the order of delivery.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Lets Robolectric's clock pass, running what falls due on the main looper. */
    public static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> swrveLog(String call) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Swrve")) {
            // Lines are kept by prefix, so a call name selects every logged line of that call,
            // whatever text follows it.
            if (item.msg.startsWith(call)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    @Test
    public void startInitialisesSwrve() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PelleRiaApplication);
        // Exactly one Swrve onCreate line is expected, so the application must initialise Swrve
        // once per start.
        assertEquals(1, swrveLog("SwrveUnityCommon.onCreate").size());
    }

    @Test
    public void deeplinkReachesUnityAtLaunchAndWhileRunning() {
        Intent view = launchIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("pelleria://mission/7"));
        ActivityController<PelleRiaActivity> controller = launch(view);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pelleria://shop")));
        // An ACTION_VIEW intent without data sends nothing to Unity, which is why the expected
        // list holds only the two links.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));

        assertEquals(List.of("UnityDeeplinks.onDeeplink(pelleria://mission/7)", "UnityDeeplinks.onDeeplink(pelleria://shop)"),
                unityMessages());
    }

    @Test
    public void notificationDataReachesUnityAtLaunchAndWhileRunning() {
        ActivityController<PelleRiaActivity> controller =
                launch(launchIntent().putExtra(NotificationBroadcastReceiver.NOTIFICATION_DATA_KEY, "reward=5"));
        // The second intent carries only the notification data extra and no action, yet its data
        // is still sent to Unity.
        controller.newIntent(new Intent().putExtra(NotificationBroadcastReceiver.NOTIFICATION_DATA_KEY, "event=3"));

        assertEquals(List.of("PelleRiaAndroid.OnNotificationData(reward=5)", "PelleRiaAndroid.OnNotificationData(event=3)"),
                unityMessages());
    }

    @Test
    public void plainLaunchSendsNothingAndHandsTheLaunchIntentToSwrve() {
        Intent launch = launchIntent();
        ActivityController<PelleRiaActivity> controller = launch(launch);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pelleria://shop")));
        controller.pause().resume();

        assertEquals(List.of("UnityDeeplinks.onDeeplink(pelleria://shop)"), unityMessages());
        List<String> handed = swrveLog("MainActivity.processIntent");
        // Three processIntent lines are expected, and each must print the original launch intent.
        // So the shop intent given through newIntent is never the one handed to Swrve, even though
        // its link still reaches Unity.
        assertEquals(3, handed.size());
        for (String line : handed) {
            assertEquals("MainActivity.processIntent " + launch, line);
        }
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        PelleRiaActivity activity = launch(launchIntent()).get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(NotificationBroadcastReceiver.NOTIFICATION_CHANNEL));
    }
}
