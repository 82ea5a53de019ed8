/*
 * Reads the default display's pixel size once in the constructor and divides it by the density to
 * give the width and height in dp; for example, 1920×1080 pixels at density 2.0 gives 960×540.
 * getDensity reads the density again on every call.
 */
package com.synolix.tvstreamingpro.Util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenMetrics {

    private float screenWidthDp;
    private float screenHeightDp;
    private Activity activity;
    DisplayMetrics metrics;

    public ScreenMetrics(Activity activity) {
        this.activity = activity;
        Display display = activity.getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density  = activity.getResources().getDisplayMetrics().density;
        screenHeightDp = metrics.heightPixels / density;
        screenWidthDp = metrics.widthPixels / density;
    }

    public float getScreenWidthDp() {
        return screenWidthDp;
    }
    public float getScreenHeightDp() {
        return screenHeightDp;
    }
    public float getDensity() {
        return activity.getResources().getDisplayMetrics().density;
    }
}
