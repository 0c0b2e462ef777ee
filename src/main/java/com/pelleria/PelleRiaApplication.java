/*
 * Application subclass that starts the Swrve Unity SDK when the process starts, before any
 * activity, and only logs when the base context attaches, installing no MultiDex support.
 */
package com.pelleria;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.swrve.sdk.SwrveUnityCommon;

public class PelleRiaApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        SwrveUnityCommon.onCreate(this);

        Log.d("Unity", "PelleRia - Application onStart called.");
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        Log.d("Unity", "Skipping installation of MultiDex context for Android " + Build.VERSION.SDK_INT);
    }

}
