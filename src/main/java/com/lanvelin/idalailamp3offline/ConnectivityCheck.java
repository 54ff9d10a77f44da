package com.lanvelin.idalailamp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. {@link MusicApplication} hands it the
 * application context at start.
 */
public class ConnectivityCheck {
    /**
     * Null until init; isAvailable throws NullPointerException before MusicApplication has run.
     */
    private static Context context;

    /**
     * Kept statically, so it must be the application context, not an activity.
     */
    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
