/*
 * Fixes an activity to its current orientation with SCREEN_ORIENTATION_LOCKED; unlockOrientation
 * gives the choice back to the system with UNSPECIFIED.
 */
package com.bririria.targetcamera;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Holds the current orientation while a task runs.
 */
public class Screen {

    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
