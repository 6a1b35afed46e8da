package com.tencent.kael.larklite.demo.utils;

import android.content.Context;

/**
 * Holds the application context that DemoApplication hands over at start.
 */
public class ContextHolder {

    private static Context sContext;

    public static void setApplicationContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
