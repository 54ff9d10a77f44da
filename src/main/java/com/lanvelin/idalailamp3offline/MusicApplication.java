package com.lanvelin.idalailamp3offline;

import android.app.Application;

/**
 * Created by Android before any of the app's components; hands the application context to the
 * classes that need one without being given it.
 */
public class MusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver, so ConnectivityCheck
        // is ready when they use it.
        ConnectivityCheck.init(this);
    }
}
