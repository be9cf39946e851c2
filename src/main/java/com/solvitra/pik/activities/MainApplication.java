/*
 * Registers for push notifications when the app process starts, then creates the Google Analytics
 * tracker that every activity uses through the static field.
 */
package com.solvitra.pik.activities;

import android.app.Application;
import android.util.Log;

import com.solvitra.pik.R;
import com.solvitra.pik.notifications.NotificationsManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication";

    /**
     * Null until onCreate below assigns it; the activities call send on it directly.
     */
    public static Tracker TRACKER;

    @Override
    public void onCreate() {
        Log.d(TAG, "Starting Main Application with GA");

        // Register for notifications
        NotificationsManager.register(getApplicationContext());

        // Built from the tracker settings in the analytics_tracker_config XML resource.
        TRACKER = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics_tracker_config);
    }
}
