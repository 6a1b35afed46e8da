package com.tencent.kael.larklite.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.kael.larklite.demo.manager.AssetFileManager;
import com.tencent.kael.larklite.demo.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the main screen as the launcher does and waits on the app's background work. */
public abstract class AppTestCase {

    protected static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected Application app;
    protected ActivityController<TTSActivity> controller;
    protected TTSActivity activity;
    private final List<ActivityController<SettingsActivity>> settingsScreens = new ArrayList<>();
    /** Every PCM chunk written to an AudioTrack. */
    protected final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
    /** While set, each AudioTrack write waits for it, so that playback stays running. */
    protected volatile CountDownLatch playGate;
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        played.add(data);
        try {
            CountDownLatch gate = playGate;
            if (gate != null) {
                gate.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // The copy state outlives a test in the singleton, while each test gets new storage.
        AssetFileManager.getInstance().resetStatus();
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void leaveScreens() {
        if (playGate != null) {
            playGate.countDown();
        }
        ShadowAudioTrack.removeAudioDataListener(recorder);
        for (ActivityController<SettingsActivity> screen : settingsScreens) {
            screen.pause().stop().destroy();
        }
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected SettingsActivity openSettings() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        settingsScreens.add(screen);
        return screen.get();
    }

    /** Changes a preference as the user does, through its change listener. */
    protected static void change(SettingsActivity settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    protected static void tap(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
    }

    /**
     * Types the text (blank: the hint is spoken), synthesizes and plays it, and returns the PCM
     * chunks the AudioTrack got. Each call in a test needs another text.
     */
    protected List<byte[]> play(String text) {
        EditText field = activity.findViewById(R.id.synthesizer_text);
        field.setText(text);
        played.clear();
        click(R.id.synthesizer);
        String spoken = text.trim().isEmpty() ? field.getHint().toString() : text.trim();
        waitFor(() -> log().equals("播放完成，文本内容：" + spoken));
        synchronized (played) {
            return new ArrayList<>(played);
        }
    }

    protected TTSActivity startMainScreen(boolean grant) {
        if (grant) {
            shadowOf(app).grantPermissions(STORAGE);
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

    /** Writes a file at a path that the app fixes and returns the topmost file or folder it made. */
    protected static File writeFixed(String path, byte[] data) throws IOException {
        File file = new File(path);
        File top = file;
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return top;
    }

    /** Takes away what writeFixed made. */
    protected static void removeFixed(File top) {
        File[] children = top.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            removeFixed(children[i]);
        }
        top.delete();
    }

    /** A model file: a 1080-byte header, the speaker count, then the ids, little-endian. */
    protected static byte[] model(int... ids) {
        ByteBuffer buffer = ByteBuffer.allocate(1084 + 4 * ids.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(1080, ids.length);
        for (int i = 0; i < ids.length; i++) {
            buffer.putInt(1084 + 4 * i, ids[i]);
        }
        return buffer.array();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
