/*
 * Checks each preference on the settings screen end to end. A change goes through the preference's
 * own listener; the test then reads the summary, the value saved in SharedPreferences and the
 * effect on synthesis, seen as chunk count, first-chunk length, peak sample or engine lines logged
 * under the TTSManager tag. A rejected speed or volume must show the range toast and keep the old
 * value. The last test resets the in-memory settings and reruns Application.onCreate to show that
 * saved values are read back.
 */
package com.tencent.kael.larklite.demo.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.util.Log;

import com.tencent.kael.larklite.demo.AppTestCase;
import com.tencent.kael.larklite.demo.R;
import com.tencent.kael.larklite.demo.utils.AppSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestCase {

    /**
     * This toast is expected for every speed or volume that is out of range or not a number.
     */
    private static final String RANGE_ERROR = "设置值错误，只能设置0~100";

    @Test
    public void loadModeIsSavedAndUsedByLoad() {
        startMainScreen(true);
        SettingsActivity settings = openSettings();
        // Switching load-by-folder off saves false under key_tts_load_dir, and Load then logs the
        // by-file success line.
        change(settings, "tts_load_type", false);
        assertFalse(((SwitchPreference) settings.findPreference("tts_load_type")).isChecked());
        assertFalse(AppSharedPreference.getBoolean(app, "key_tts_load_dir", true));

        click(R.id.loadTTS);
        waitForLog("通过文件离线TTS初始化成功");
    }

    @Test
    public void languageIsShownSavedAndUsed() {
        startAndLoad();
        SettingsActivity settings = openSettings();
        assertEquals("中文", summary(settings, "selector_lang"));
        // With language 0 the text plays as ten chunks; after switching to 1 (English), saved
        // under key_lang, another English text plays as two.
        assertEquals(10, play("hello world").size());

        change(settings, "selector_lang", "1");
        assertEquals("English", summary(settings, "selector_lang"));
        assertEquals(1, AppSharedPreference.getInt(app, "key_lang", 0));
        assertEquals(2, play("hello there").size());
    }

    @Test
    public void speakerListShowsLoadedSpeakers() {
        startAndLoad();
        SettingsActivity settings = openSettings();
        ListPreference speaker = (ListPreference) settings.findPreference("selector_speaker");
        // The entries follow the six loaded ids in order; the summary wy is entry 3, and 3 is also
        // the fallback the test uses when reading key_selector_speaker.
        assertArrayEquals(new CharSequence[]{"yz", "lb", "dj", "wy", "wk", "mapwy"}, speaker.getEntries());
        assertEquals("wy", speaker.getSummary());

        // Choosing entry 5 saves 5, and the engine then logs speaker 0x0000a, the sixth id.
        change(settings, "selector_speaker", "5");
        assertEquals("mapwy", speaker.getSummary());
        assertEquals(5, AppSharedPreference.getInt(app, "key_selector_speaker", 3));
        ShadowLog.clear();
        play("你好");
        assertEquals(1, engineLines("units, speaker 0x0000a").size());
    }

    @Test
    public void speakerIndexIsClamped() {
        SettingsManager manager = SettingsManager.getInstance();
        startAndLoad();
        // Index 6 lies past the last of six speakers, so the name is empty and the value falls
        // back to 0; initRoleList then maps 0 to 0x00000 and saves 0.
        manager.setSelectorSpeakerValue(6);
        assertEquals("", manager.getSelectorSpeaker());
        assertEquals(0, manager.getSelectorSpeakerValue());
        manager.initRoleList();
        assertEquals("0x00000", manager.getSelectorSpeaker());
        assertEquals(0, AppSharedPreference.getInt(app, "key_selector_speaker", 3));

        // With the engine gone no speaker is left.
        controller.pause().stop().destroy();
        manager.initRoleList();
        assertEquals("", manager.getSelectorSpeaker());
        assertEquals(-1, AppSharedPreference.getInt(app, "key_selector_speaker", 3));
        ListPreference speaker = (ListPreference) openSettings().findPreference("selector_speaker");
        assertArrayEquals(new CharSequence[]{"没有查到相应角色"}, speaker.getEntries());
        assertEquals("没有查到相应角色", speaker.getSummary());
    }

    @Test
    public void speedIsShownSavedAndUsed() {
        startAndLoad();
        SettingsActivity settings = openSettings();
        // slow is the first chunk's length at the default speed; at speed 80 the first chunk of
        // another one-character text must be shorter.
        int slow = play("你").get(0).length;
        change(settings, "set_speed", "80");
        assertEquals("80", summary(settings, "set_speed"));
        assertEquals(80, AppSharedPreference.getInt(app, "key_set_speed", 0));
        assertTrue(play("好").get(0).length < slow);

        // 101 is above the range, 8a is not a number, and 99999999999 does not fit in an int; each
        // is rejected and speed stays at 80.
        for (String wrong : new String[]{"101", "8a", "99999999999"}) {
            ShadowToast.reset();
            change(settings, "set_speed", wrong);
            assertEquals(RANGE_ERROR, ShadowToast.getTextOfLatestToast());
            assertEquals("80", summary(settings, "set_speed"));
            assertEquals(80, SettingsManager.getInstance().getSetSpeed());
        }
    }

    @Test
    public void volumeIsShownAndUsed() {
        startAndLoad();
        SettingsActivity settings = openSettings();
        // The peak sample of the first chunk stands in for loudness, so volume 20 must give a
        // lower peak.
        int loud = peak(play("你").get(0));
        try {
            change(settings, "set_volume", "20");
            assertEquals("20", summary(settings, "set_volume"));
            assertTrue(peak(play("好").get(0)) < loud);

            // -1 lies below the range and x is not a number.
            for (String wrong : new String[]{"-1", "x"}) {
                ShadowToast.reset();
                change(settings, "set_volume", wrong);
                assertEquals(RANGE_ERROR, ShadowToast.getTextOfLatestToast());
                assertEquals("20", summary(settings, "set_volume"));
                assertEquals(20, SettingsManager.getInstance().getVolume());
            }
        } finally {
            // Volume is not saved, so the next start would begin again at 50.
            change(settings, "set_volume", "50");
        }
    }

    @Test
    public void dumpLogIsSavedAndSentWithSynthesis() {
        startAndLoad();
        SettingsActivity settings = openSettings();
        // With dump logging on, the saved key is true and one synthesis logs three engine lines
        // containing dump; with it off, none.
        change(settings, "dump_log_test", true);
        assertTrue(AppSharedPreference.getBoolean(app, "key_dump_log_test", false));
        ShadowLog.clear();
        play("你好");
        assertEquals(3, engineLines("dump").size());

        change(settings, "dump_log_test", false);
        ShadowLog.clear();
        play("再见");
        assertTrue(engineLines("dump").isEmpty());
    }

    @Test
    public void logLevelFiltersEngineLog() {
        startAndLoad();
        SettingsActivity settings = openSettings();
        assertEquals("DEBUG", summary(settings, "set_log_level"));
        change(settings, "dump_log_test", true);
        try {
            // Level 3 shows as INFO and is saved. With dump logging still on, the engine then logs
            // one speaker line at INFO and no dump lines.
            change(settings, "set_log_level", "3");
            assertEquals("INFO", summary(settings, "set_log_level"));
            assertEquals(3, AppSharedPreference.getInt(app, "key_set_log_level", 2));
            ShadowLog.clear();
            play("你好");
            List<ShadowLog.LogItem> info = engineLines("units, speaker");
            assertEquals(1, info.size());
            assertEquals(Log.INFO, info.get(0).type);
            assertTrue(engineLines("dump").isEmpty());
        } finally {
            // Restores level 2, the DEBUG level the summary shows at the start.
            change(settings, "set_log_level", "2");
        }
    }

    @Test
    public void appendSpeakersAddsNewOnes() throws IOException {
        startMainScreen(true);
        SettingsActivity settings = openSettings();
        // Appending before Load fails and the toast shows code -1.
        tap(settings, "append_speakers");
        waitFor(() -> "追加Speaker失败，错误码：-1!".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.loadTTS);
        waitForLog("初始化成功");
        // more.trf holds ids 3 and 4; 3 is already loaded, so only 0x00004 is added at the end,
        // giving seven ids.
        Files.write(new File(Environment.getExternalStorageDirectory(), "aifile/speechsynthesizer/more.trf").toPath(),
                model(3, 4));
        tap(settings, "append_speakers");
        waitFor(() -> "追加Speaker成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("0x00000", "0x00001", "0x00002", "0x00003", "0x00009", "0x0000a", "0x00004"),
                SettingsManager.getInstance().getRoleList());
    }

    @Test
    public void checkModelReadsFixedPath() throws IOException {
        SettingsActivity settings = openSettings();
        // This check reads the fixed /sdcard path, not the external storage folder. A model with
        // two ids is supported; model() with no ids writes a count of 0 and is not.
        File made = writeFixed("/sdcard/aifile/speechsynthesizer/test.trf", model(0, 1));
        try {
            tap(settings, "is_support_speaker");
            assertEquals("支持此模型", ShadowToast.getTextOfLatestToast());
            Files.write(new File("/sdcard/aifile/speechsynthesizer/test.trf").toPath(), model());
            tap(settings, "is_support_speaker");
            assertEquals("不支持此模型", ShadowToast.getTextOfLatestToast());
        } finally {
            removeFixed(made);
        }
    }

    @Test
    public void savedSettingsComeBackAtNextStart() {
        // The settings screen is opened on its own, without the main screen or a loaded engine.
        SettingsActivity settings = openSettings();
        change(settings, "tts_load_type", false);
        change(settings, "selector_lang", "1");
        change(settings, "set_speed", "70");
        change(settings, "play_tts_test", false);
        change(settings, "dump_log_test", true);
        change(settings, "set_log_level", "4");
        try {
            // A new process starts from the defaults.
            SettingsManager manager = SettingsManager.getInstance();
            manager.setTTSLoadDir(true);
            manager.setLang(0);
            manager.setSetSpeedValue(50);
            manager.setPlayTTSTest(true);
            manager.setDumpLogTest(false);
            manager.setLogLevel(2);
            // Rerunning onCreate calls initSettingsValue, which must bring the saved values back
            // into the cleared manager.
            app.onCreate();

            SettingsActivity reopened = openSettings();
            assertFalse(((SwitchPreference) reopened.findPreference("tts_load_type")).isChecked());
            assertEquals("English", summary(reopened, "selector_lang"));
            assertEquals("70", summary(reopened, "set_speed"));
            assertFalse(((SwitchPreference) reopened.findPreference("play_tts_test")).isChecked());
            assertTrue(((SwitchPreference) reopened.findPreference("dump_log_test")).isChecked());
            assertEquals("WARN", summary(reopened, "set_log_level"));
        } finally {
            // Restores level 2 so later tests start at DEBUG.
            change(settings, "set_log_level", "2");
        }
    }

    private static String summary(SettingsActivity settings, String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    /** The engine's log lines, as the app wrote them to its log. */
    private static List<ShadowLog.LogItem> engineLines(String part) {
        // Only lines under the TTSManager tag count, the tag under which the app writes the
        // engine's log callbacks.
        return ShadowLog.getLogsForTag("TTSManager").stream()
                .filter(item -> item.msg.contains(part)).collect(Collectors.toList());
    }

    /**
     * Reads 16-bit little-endian samples and keeps the largest magnitude; Math.abs works on the
     * int the short widens to, so -32768 gives 32768, and a trailing odd byte is ignored.
     */
    private static int peak(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        while (samples.remaining() >= 2) {
            peak = Math.max(peak, Math.abs(samples.getShort()));
        }
        return peak;
    }
}
