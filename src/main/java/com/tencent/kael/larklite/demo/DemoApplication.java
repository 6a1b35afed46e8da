package com.tencent.kael.larklite.demo;

import android.app.Application;

import com.tencent.kael.larklite.demo.settings.SettingsManager;
import com.tencent.kael.larklite.demo.utils.ContextHolder;

/**
 * Hands the application context to ContextHolder and reads the saved settings back at start.
 */
public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setApplicationContext(this);
        SettingsManager.getInstance().initSettingsValue();
    }
}
