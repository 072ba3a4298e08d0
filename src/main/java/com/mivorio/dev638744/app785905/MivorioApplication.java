package com.mivorio.dev638744.app785905;

import android.app.Application;

/** Starts the analytics session, which logs the app's launch. */
public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        IntentHelper.appContext = this;
        com.flurry.android.a.a(this, new AppLaunchListener());
    }
}
