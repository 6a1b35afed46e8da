/*
 * Holds the demo's process-wide TTS settings in one lazily created singleton. initSettingsValue
 * loads the settings from shared preferences, and initRoleList fills a list of speaker ids from
 * the synthesizer. The selected speaker index ties these together: getters map it through the role
 * list to an id string, then to a localized display name. Setters change memory only, and within
 * this class only initRoleList writes a preference back. A private helper reads little-endian
 * speaker ids from a binary file.
 */
package com.tencent.kael.larklite.demo.settings;

import android.util.Log;

import com.tencent.btts.api.Synthesizer;
import com.tencent.kael.larklite.demo.R;
import com.tencent.kael.larklite.demo.utils.AppSharedPreference;
import com.tencent.kael.larklite.demo.utils.ContextHolder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsManager {

    public static final String KEY_TTS_LOAD_DIR = "key_tts_load_dir"; //初始化是否使用assets还是dir
    public static final String KEY_SELECTOR_SPEAKER = "key_selector_speaker"; //选择说话人id
    public static final String KEY_SELECT_ASSETS = "key_select_assets"; //是否只使用assets数据
    public static final String KEY_LANG = "key_lang"; //当前语言
    public static final String KEY_PLAY_TTS_TEST = "key_play_tts_test"; // 是否打开TTS合成

    public static final String KEY_DUMP_LOG_TEST = "key_dump_log_test"; // 是否使用dump log功能

    public static final String KEY_SET_LOG_LEVEL = "key_set_log_level";// Log 等级

    public static final String KEY_SET_SPEED = "key_set_speed";

    private static final String TAG = "SettingsManager";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile SettingsManager mInstance = null;

    private boolean mSelectAssets = true;
    private int mLang = 0;

    /**
     * Index into mRoleList rather than a speaker id, and -1 means the synthesizer reported no
     * speakers.
     */
    private int mSelectorSpeakerValue = 3; //默认值3
    private int mSetSpeedValue = 50;
    private int mVolume = 50;
    private boolean mPlayTTSTest = true;
    private boolean mDumpLogTest = false;//是否dump log
    private boolean mTTSLoadDir = true;
    private int mLogLevel = 2;
    /**
     * Copy-on-write list, so readers iterating over it see a stable snapshot while onUpdateRoles
     * clears and refills it.
     */
    private final CopyOnWriteArrayList<String> mRoleList = new CopyOnWriteArrayList<>();

    public static SettingsManager getInstance() {
        // The first null check skips locking once the instance exists, and the second stops two
        // threads that both saw null from each creating one.
        if (mInstance == null) {
            synchronized (SettingsManager.class) {
                if (mInstance == null) {
                    mInstance = new SettingsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * This needs ContextHolder to already have an application context. Each missing key falls back
     * to a default, and the speed default here is 40, not the field's 50. Volume is not loaded
     * here, so it stays at 50 until setVolume is called.
     */
    public void initSettingsValue() {
        setSelectAssets(AppSharedPreference.getBoolean(ContextHolder.getApplicationContext(), SettingsManager.KEY_SELECT_ASSETS, true));
        setLang(AppSharedPreference.getInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_LANG, 0));
        setSelectorSpeakerValue(AppSharedPreference.getInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SELECTOR_SPEAKER, 3));
        setSetSpeedValue(AppSharedPreference.getInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SET_SPEED, 40));
        setPlayTTSTest(AppSharedPreference.getBoolean(ContextHolder.getApplicationContext(), SettingsManager.KEY_PLAY_TTS_TEST, true));
        setDumpLogTest(AppSharedPreference.getBoolean(ContextHolder.getApplicationContext(), SettingsManager.KEY_DUMP_LOG_TEST, false));
        setTTSLoadDir(AppSharedPreference.getBoolean(ContextHolder.getApplicationContext(), SettingsManager.KEY_TTS_LOAD_DIR, true));
        setLogLevel(AppSharedPreference.getInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SET_LOG_LEVEL, 2));
    }

    public int getSelectorSpeakerValue() {
        // An index past the list end reads as 0, but -1 passes through unchanged: with an empty
        // list, -1 >= 0 is false, so -1 is returned.
        if (mSelectorSpeakerValue >= mRoleList.size()) {
            return 0;
        }
        return mSelectorSpeakerValue;
    }

    public String getSummary() {
        String summary = "";
        // With -1 this returns "". An out-of-range index also ends up as "", because
        // getSelectorSpeaker returns "" and the default branch echoes it.
        if (mSelectorSpeakerValue == -1) return summary;
        switch (getSelectorSpeaker()) {
            case "0x00000":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_yz);
                break;
            case "0x00001":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_lb);
                break;
            case "0x00002":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_dj);
                break;
            case "0x00003":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_wy);
                break;
            case "0x00009":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_wk);
                break;
            case "0x0000a":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_mapwy);
                break;
            // Unknown ids are shown as the raw id string itself.
            default:
                summary = getSelectorSpeaker();
                break;
        }
        return summary;
    }

    /**
     * 把默认播报人id映射成友好名字
     */
    public String getRoleName(String rolename) {
        // The ids and names match getSummary's table, so a new speaker must be added in both
        // switches. rolename must not be null, because a switch on a null String throws
        // NullPointerException.
        String summary = rolename;
        switch (rolename) {
            case "0x00000":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_yz);
                break;
            case "0x00001":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_lb);
                break;
            case "0x00002":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_dj);
                break;
            case "0x00003":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_wy);
                break;
            case "0x00009":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_wk);
                break;
            case "0x0000a":
                summary = ContextHolder.getApplicationContext().getString(R.string.speaker_name_mapwy);
                break;
            default:
                summary = rolename;
                break;
        }
        return summary;
    }


    public String getSelectorSpeaker() {
        // Checking -1 first avoids the list's IndexOutOfBoundsException, since -1 is below any
        // size.
        if (mSelectorSpeakerValue == -1 || mSelectorSpeakerValue >= mRoleList.size()) {
            return "";
        }
        return mRoleList.get(mSelectorSpeakerValue);
    }

    public void setSelectorSpeakerValue(int speaker) {
        this.mSelectorSpeakerValue = speaker;
    }

    public int getSetSpeed() {
        return mSetSpeedValue;
    }

    public void setSetSpeedValue(int speakerSpeed) {
        this.mSetSpeedValue = speakerSpeed;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        this.mVolume = volume;
    }

    public boolean isPlayTTSTest(String text) {
        // text must not be null. Any text beginning with "BatchTest" is never played, whatever the
        // setting.
        return mPlayTTSTest && !text.startsWith("BatchTest");
    }

    public void setPlayTTSTest(boolean playTTSTest) {
        this.mPlayTTSTest = playTTSTest;
    }

    public void setTTSLoadDir(boolean loadDir) {
        this.mTTSLoadDir = loadDir;
    }

    public boolean isTTSLoadDir() {
        return mTTSLoadDir;
    }

    /**
     * Integer form of the dump flag: 1 when enabled, else 0.
     */
    public int isDumpLogTestValue() {
        if (mDumpLogTest) {
            return 1;
        }
        return 0;
    }

    public boolean isSelectAssets() {
        return mSelectAssets;
    }

    public void setSelectAssets(boolean selectAssets) {
        this.mSelectAssets = selectAssets;
    }

    public boolean isDumpLogTest() {
        return mDumpLogTest;
    }

    public void setDumpLogTest(boolean dumpLogTest) {
        this.mDumpLogTest = dumpLogTest;
    }

    public int getLang() {
        return mLang;
    }

    public void setLang(int lang) {
        this.mLang = lang;
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(int logLevel) {
        this.mLogLevel = logLevel;
    }

    /**
     * Clamps the stored index against the fresh list. Zero speakers gives -1, and an index of 5
     * with 3 speakers gives 0, each saved to preferences. An index still in range is left unsaved.
     */
    public void initRoleList() {
        try {
            onUpdateRoles();
            int size = mRoleList.size();
            if (size == 0) {
                mSelectorSpeakerValue = -1;
                AppSharedPreference.setInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SELECTOR_SPEAKER, mSelectorSpeakerValue);
            } else if (mSelectorSpeakerValue >= size) {
                mSelectorSpeakerValue = 0;
                AppSharedPreference.setInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SELECTOR_SPEAKER, mSelectorSpeakerValue);
            }
        } catch (Throwable error) {
            // 忽略获取说话人列表时的错误
        }
    }

    public void onUpdateRoles() {
        // Clearing first means a null or empty result leaves no roles, so the getters return "" or
        // 0.
        mRoleList.clear();
        String[] speakers = Synthesizer.getInstance().getAvailableSpeaker();
        if (speakers != null && speakers.length > 0) {
            for (String speaker : speakers) {
                mRoleList.add(speaker);
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers alter the settings' own
     * roles.
     */
    public CopyOnWriteArrayList<String> getRoleList() {
        return mRoleList;
    }

    /**
     * DataInputStream.readInt always decodes big-endian. The value is written back big-endian and
     * then re-read in the requested order, which reverses it for little-endian: bytes 01 00 00 00
     * read as 16777216 and come back as 1. Only 4 of the 8 allocated bytes are used.
     */
    private int readInt(DataInputStream input, ByteOrder byteOrder) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        ((Buffer) buffer).clear();
        ((Buffer) buffer.order(ByteOrder.BIG_ENDIAN).putInt(input.readInt())).flip();
        return buffer.order(byteOrder).getInt();
    }

    private int[] extractSpeakerIds(String filepath) {
        // With the checks below, the count read is kept between 1 and 64: a count of 0 still reads
        // one id, and 100 reads only 64.
        int maxSpeakerId = 64;//允许的最大人物数
        DataInputStream input = null;
        int[] id = null;
        try {
            // Both skips must happen in this order before the count read, because the count sits
            // right after those 1080 bytes.
            input = new DataInputStream(new FileInputStream(filepath));
            // 前1024字节是头信息，直接忽略
            input.skipBytes(1024);
            // 剔除人物Id解析之前的人物头，真正的数据从56字节开始。
            input.skipBytes(56);
            int speakerSize = readInt(input, ByteOrder.LITTLE_ENDIAN);
            Log.d(TAG, "extractSpeakerIds: speaker num:" + speakerSize);
            if (speakerSize <= 0) {
                speakerSize = 1;
            }
            if (speakerSize > maxSpeakerId) {
                speakerSize = maxSpeakerId;
            }
            id = new int[speakerSize];
            for (int i = 0; i < speakerSize; i++) {
                id[i] = readInt(input, ByteOrder.LITTLE_ENDIAN);
                Log.d(TAG, "extractSpeakerId: speaker id:" + id[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "read: exception " + e.toString());
        } finally {
            // The stream is closed in finally on both the success and exception paths, and a close
            // error is only logged.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "read: exception " + e.toString());
                }
            }
        }
        return id;
    }

}
