package com.tencent.kael.larklite.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.kael.larklite.demo.manager.AssetFileManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the main screen as the launcher does and waits on the app's background work. */
public abstract class AppTestCase {

    protected Application app;
    protected ActivityController<TTSActivity> controller;
    protected TTSActivity activity;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // The copy state outlives a test in the singleton, while each test gets new storage.
        AssetFileManager.getInstance().resetStatus();
    }

    @After
    public void leaveMainScreen() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected TTSActivity startMainScreen(boolean grant) {
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(TTSActivity.class).setup();
        activity = controller.get();
        if (grant) {
            waitFor(() -> activity.findViewById(R.id.loadTTS).isEnabled());
        }
        return activity;
    }

    protected TTSActivity startAndLoad() {
        startMainScreen(true);
        click(R.id.loadTTS);
        waitForLog("初始化成功");
        return activity;
    }

    protected void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    protected String log() {
        return ((TextView) activity.findViewById(R.id.log_tv)).getText().toString();
    }

    protected void waitForLog(String part) {
        waitFor(() -> log().contains(part));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(10);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
