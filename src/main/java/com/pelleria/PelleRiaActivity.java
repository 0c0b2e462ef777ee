/*
 * Unity player activity that forwards deep links and notification data to Unity scripts and hands
 * intents to Swrve. onCreate and onNewIntent pass intents to transmitToUnity. It sends an
 * ACTION_VIEW URI to UnityDeeplinks.onDeeplink and the notification data extra to
 * PelleRiaAndroid.OnNotificationData through UnitySendMessage. onStart creates the notification
 * channel and clears the stored message history.
 */
package com.pelleria;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.swrve.unity.firebase.MainActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PelleRiaActivity extends UnityPlayerActivity {

    /**
     * These strings must match a GameObject name and a method on it in the running Unity scene for
     * UnitySendMessage to reach a script.
     */
    protected final static String UNITY_DEEPLINKS = "UnityDeeplinks";
    protected final static String DEEPLINK_METHOD = "onDeeplink";

    String DBA_OBJECT = "PelleRiaAndroid";
    String DBA_DATA_METHOD = "OnNotificationData";

    @Override
    protected void onStart()
    {
        super.onStart();
        createNotificationChannel();
        // Clearing on every start means the inbox history only builds up while the activity is not
        // started.
        NotificationBroadcastReceiver.clearMessages(this);
        Log.d("Unity", "DBeam Java - activity onStart called.");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("Unity", "DBeam Java - activity onStop called.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A cold start from a notification tap carries the data in getIntent. onNewIntent covers
        // taps while the activity is running.
        transmitToUnity(getIntent());

        // Hand the launch intent to Swrve for processing.
        MainActivity.processIntent(getApplicationContext(), getIntent());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hand the current intent to Swrve for processing.
        MainActivity.processIntent(getApplicationContext(), getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        transmitToUnity(intent);
    }

    private void transmitToUnity(Intent intent)
    {
        Bundle extras = intent.getExtras();
        Log.d("Unity", String.format("DBeam Java - activity onCreate {action=%s} {dataString=%s} {extras=%s}.", intent.getAction(), intent.getDataString(), extras));
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            String deeplink = intent.getDataString();
            if (deeplink != null)
            {
                UnityPlayer.UnitySendMessage(UNITY_DEEPLINKS, DEEPLINK_METHOD, deeplink);
            }
        }

        // Independent of the deep-link check, so one intent can trigger both messages.
        if (extras != null && extras.containsKey(NotificationBroadcastReceiver.NOTIFICATION_DATA_KEY))
        {
            String data = extras.getString(NotificationBroadcastReceiver.NOTIFICATION_DATA_KEY);
            Log.d("Unity", String.format("DBeam Java - OnNotificationData {data=%s}.", data));
            UnityPlayer.UnitySendMessage(DBA_OBJECT, DBA_DATA_METHOD, data);
        }
    }

    private void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.d("Unity", "DBeam Java - creating channel.");
            // Creating a channel whose id already exists keeps a single channel, so calling this
            // on every onStart adds no duplicates.
            NotificationChannel channel = new NotificationChannel(NotificationBroadcastReceiver.NOTIFICATION_CHANNEL, "Star Trek Timelines",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifications for Star Trek Timelines");

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            Log.d("Unity", "DBeam Java - channel created.");
        }
    }
}
