package com.tencent.kael.larklite.demo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does (README: "Start the app"): the launcher activity that the
 * manifest names, storage granted, Load, then Synthesize on the hint text, printing the log.
 * Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(TTSActivity.class.getName(), launcher.getComponent().getClassName());
        startMainScreen(true);
        System.out.println("== started " + launcher.getComponent().getShortClassName() + ", model copied");
        click(R.id.loadTTS);
        waitForLog("离线TTS初始化");
        System.out.println("== Load\n" + log());
        int bytes = play("").stream().mapToInt(chunk -> chunk.length).sum();
        System.out.println("== Synthesize (" + bytes + " bytes of PCM played)\n" + log());
    }
}
