// Stand-in for the AppsFlyer SDK: startTracking only logs, and nothing reaches a network.
package com.appsflyer;

import android.app.Application;
import android.util.Log;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        // Only writes this log line, which MainActivityTest reads; the AppsFlyer SDK starts
        // tracking the app here instead.
        Log.i("AppsFlyerLib", "tracking started for " + application.getPackageName() + " with key " + devKey);
    }
}
