/*
 * Reads display metrics in pixels. The width of a given activity can be read at any time, but
 * screen height and width go through a stored Context that init must set before either is called.
 */
package com.welvitor.atombrowser.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * Null until init runs; getScreenHeight and getScreenWidth dereference it with no check.
     */
    private static Context appContext;

    private static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getActivityWidth(Activity activity) {
        // Uses the activity's own window manager, so it does not depend on init.
        return getDisplayMetrics(activity.getWindowManager()).widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).heightPixels;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).widthPixels;
    }

    public static void init(Context ctx) {
        appContext = ctx;
    }
}
