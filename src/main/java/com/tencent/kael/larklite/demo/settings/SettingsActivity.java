/*
 * Shows the speech synthesis settings screen and keeps it in step with SettingsManager. onCreate
 * looks up each preference by key and fills values, summaries and the speaker list from
 * SettingsManager. It then attaches itself as change and click listener and registers with
 * LarkLiteTTSManager until onDestroy. Each change goes through onPreferenceChange, which calls
 * every handler; a handler acts only when the preference is its own, then updates SettingsManager
 * and, for all but volume, AppSharedPreference too. Appending speakers is answered later through
 * onAppendSpeakered, which rebuilds the speaker list on the main thread.
 */
package com.tencent.kael.larklite.demo.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.btts.api.Synthesizer;
import com.tencent.kael.larklite.demo.R;
import com.tencent.kael.larklite.demo.listener.ITTSManagerListener;
import com.tencent.kael.larklite.demo.manager.LarkLiteTTSManager;
import com.tencent.kael.larklite.demo.utils.AppSharedPreference;
import com.tencent.kael.larklite.demo.utils.ContextHolder;

import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ITTSManagerListener {

    private static final String TAG = "SettingsActivity";

    private PreferenceManager mPreferenceManager;

    private Preference mAppendSpeakerPreference;
    private Preference mIsSupportSpeakerPreference;
    private SwitchPreference mTTSLoadDirPreference;
    private ListPreference mLangPreference;
    private ListPreference mSelectorSpeakerPreference; // 选择角色
    private EditTextPreference mSetSpeedPreference; // 播发倍率
    private EditTextPreference mVolumePreference; // 音量
    private SwitchPreference mPlayTTSTestPreference; // 播放
    private SwitchPreference mDumpLogTestPreference; // 打印日志
    private ListPreference mSetLogPreference; // 日志级别

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys looked up below must exist in this XML, and each cast must match that
        // preference's type.
        addPreferencesFromResource(R.xml.settings);

        mPreferenceManager = getPreferenceManager();
        mAppendSpeakerPreference = mPreferenceManager.findPreference("append_speakers");
        mIsSupportSpeakerPreference = mPreferenceManager.findPreference("is_support_speaker");
        mTTSLoadDirPreference = (SwitchPreference) mPreferenceManager.findPreference("tts_load_type");
        mLangPreference = (ListPreference) mPreferenceManager.findPreference("selector_lang");
        mSelectorSpeakerPreference = (ListPreference) mPreferenceManager.findPreference("selector_speaker");
        mSetSpeedPreference = (EditTextPreference) mPreferenceManager.findPreference("set_speed");
        mVolumePreference = (EditTextPreference) mPreferenceManager.findPreference("set_volume");
        mPlayTTSTestPreference = (SwitchPreference) mPreferenceManager.findPreference("play_tts_test");
        mDumpLogTestPreference = (SwitchPreference) mPreferenceManager.findPreference("dump_log_test");
        mSetLogPreference = (ListPreference) mPreferenceManager.findPreference("set_log_level");

        // Values and summaries are loaded from SettingsManager before any listener is attached.
        setDefaultValue();

        mAppendSpeakerPreference.setOnPreferenceClickListener(this);
        mIsSupportSpeakerPreference.setOnPreferenceClickListener(this);
        mTTSLoadDirPreference.setOnPreferenceChangeListener(this);
        mLangPreference.setOnPreferenceChangeListener(this);
        mSelectorSpeakerPreference.setOnPreferenceChangeListener(this);
        mSetSpeedPreference.setOnPreferenceChangeListener(this);
        mVolumePreference.setOnPreferenceChangeListener(this);
        mPlayTTSTestPreference.setOnPreferenceChangeListener(this);
        mDumpLogTestPreference.setOnPreferenceChangeListener(this);
        mSetLogPreference.setOnPreferenceChangeListener(this);

        // Registered here and removed in onDestroy, so append results reach this screen only while
        // it exists.
        LarkLiteTTSManager.getInstance().addListener(this);
    }

    /**
     * Speaker entries are built before the speaker value is set, because setValueIndex picks from
     * those entries.
     */
    private void setDefaultValue() {
        setDefaultLangPreference();
        setDefaultSelectorSpeakerData();
        setDefaultSelectorSpeakerPreference();
        setDefaultSetSpeedPreference();
        setDefaultVolumePreference();
        setDefaultPlayTTSTestPreference();
        setDefaultDumpLogTestPreference();
        setTTSLoadDirPreference();
        setDefaultSetLogPreference();
    }

    /**
     * Entry values are list positions as strings, so a pick yields a role index: three roles give
     * values 0, 1 and 2. With no roles, a single placeholder entry with value -1 is shown, which
     * the change handler ignores.
     */
    private void setDefaultSelectorSpeakerData() {
        CopyOnWriteArrayList<String> roleList = SettingsManager.getInstance().getRoleList();
        int roleSize = roleList.size();
        if (roleSize > 0) {
            CharSequence[] entries = new CharSequence[roleSize];
            CharSequence[] entryValues = new CharSequence[roleSize];

            int index = 0;
            for (String role : roleList) {
                entries[index] = SettingsManager.getInstance().getRoleName(role);
                entryValues[index] = String.valueOf(index);
                index++;
            }

            mSelectorSpeakerPreference.setEntries(entries);
            mSelectorSpeakerPreference.setEntryValues(entryValues);
        } else {
            CharSequence[] entries = new CharSequence[1];
            CharSequence[] entryValues = new CharSequence[1];
            entries[0] = "没有查到相应角色";
            entryValues[0] = String.valueOf(-1);

            mSelectorSpeakerPreference.setEntries(entries);
            mSelectorSpeakerPreference.setEntryValues(entryValues);
        }
    }

    private void setDefaultLangPreference() {
        if (mLangPreference != null) {
            // 0 shows the Chinese name and 1 the English one; any other value leaves the summary
            // empty, yet setValueIndex still uses it as an index.
            int value = SettingsManager.getInstance().getLang();
            String name = "";
            switch (value) {
                case 0:
                    name = getResources().getString(R.string.lang_name_chinese);
                    break;
                case 1:
                    name = getResources().getString(R.string.lang_name_english);
                    break;
                default:
                    break;
            }
            mLangPreference.setValueIndex(value);
            mLangPreference.setSummary(name);
        }
    }

    private void setDefaultSelectorSpeakerPreference() {
        if (mSelectorSpeakerPreference != null) {
            int value = SettingsManager.getInstance().getSelectorSpeakerValue();
            // A value of -1 or less means no saved speaker, so index 0 is selected, which is the
            // placeholder when the role list is empty.
            if (value > -1) {
                mSelectorSpeakerPreference.setValueIndex(value);
                mSelectorSpeakerPreference.setSummary(SettingsManager.getInstance().getSummary());
            } else {
                mSelectorSpeakerPreference.setValueIndex(0);
                mSelectorSpeakerPreference.setSummary("没有查到相应角色");
            }
        }
    }

    private void setDefaultSetSpeedPreference() {
        if (mSetSpeedPreference != null) {
            int value = SettingsManager.getInstance().getSetSpeed();
            mSetSpeedPreference.setSummary("" + value);
        }
    }

    private void setDefaultVolumePreference() {
        if (mVolumePreference != null) {
            int value = SettingsManager.getInstance().getVolume();
            mVolumePreference.setSummary("" + value);
        }
    }

    private void setDefaultSetLogPreference() {
        if (mSetLogPreference != null) {
            // Log levels are stored 1-based while the name array and list indexes are 0-based:
            // level 3 selects logLevelNames[2]. The stored level must be at least 1.
            int value = SettingsManager.getInstance().getLogLevel();
            String[] logLevelNames = getResources().getStringArray(R.array.log_name_list);
            String name = logLevelNames[value - 1];
            mSetLogPreference.setValueIndex(value - 1);
            mSetLogPreference.setSummary(name);
        }
    }

    private void setDefaultPlayTTSTestPreference() {
        if (mPlayTTSTestPreference != null) {
            boolean value = SettingsManager.getInstance().isPlayTTSTest("");
            mPlayTTSTestPreference.setChecked(value);
        }
    }

    private void setDefaultDumpLogTestPreference() {
        if (mDumpLogTestPreference != null) {
            boolean value = SettingsManager.getInstance().isDumpLogTest();
            mDumpLogTestPreference.setChecked(value);
        }
    }

    private void setTTSLoadDirPreference() {
        if (mTTSLoadDirPreference != null) {
            boolean value = SettingsManager.getInstance().isTTSLoadDir();
            mTTSLoadDirPreference.setChecked(value);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d(TAG, "onPreferenceChange preference = " + preference + " newValue = " + newValue);

        // Every handler runs for every change; each one compares the preference by identity, so
        // only the matching one acts.
        onLangPreferenceChange(preference, newValue);
        onSelectorSpeakerPreferenceChange(preference, newValue);
        onSetSpeedPreferenceChange(preference, newValue);
        onVolumePreferenceChange(preference, newValue);
        onPlayTTSTestPreferenceChange(preference, newValue);
        onDumpLogTestPreferenceChange(preference, newValue);
        onTTSLoadDirPreferenceChange(preference, newValue);
        onSetLogPreferenceChange(preference, newValue);
        return true;
    }

    private void onDumpLogTestPreferenceChange(Preference preference, Object newValue) {
        if (preference == mDumpLogTestPreference) {
            // Switch preferences deliver a Boolean, unboxed here.
            boolean dumpLogTest = (boolean) newValue;
            mDumpLogTestPreference.setChecked(dumpLogTest);
            SettingsManager.getInstance().setDumpLogTest(dumpLogTest);
            AppSharedPreference.setBoolean(ContextHolder.getApplicationContext(), SettingsManager.KEY_DUMP_LOG_TEST, dumpLogTest);
        }
    }

    private void onTTSLoadDirPreferenceChange(Preference preference, Object newValue) {
        if (preference == mTTSLoadDirPreference) {
            boolean loadDir = (boolean) newValue;
            mTTSLoadDirPreference.setChecked(loadDir);
            SettingsManager.getInstance().setTTSLoadDir(loadDir);
            AppSharedPreference.setBoolean(ContextHolder.getApplicationContext(), SettingsManager.KEY_TTS_LOAD_DIR, loadDir);
        }
    }

    private void onPlayTTSTestPreferenceChange(Preference preference, Object newValue) {
        if (preference == mPlayTTSTestPreference) {
            boolean playTTS = (boolean) newValue;
            mPlayTTSTestPreference.setChecked(playTTS);
            SettingsManager.getInstance().setPlayTTSTest(playTTS);
            AppSharedPreference.setBoolean(ContextHolder.getApplicationContext(), SettingsManager.KEY_PLAY_TTS_TEST, playTTS);
        }
    }

    private void onSetSpeedPreferenceChange(Preference preference, Object newValue) {
        // This empty check runs before the identity check, for every preference; switch and list
        // values are never empty as text, so it only stops empty speed input here.
        if (TextUtils.isEmpty(newValue.toString())) {
            return;
        }

        if (preference == mSetSpeedPreference) {
            // -1 stays as the value when parsing fails, which the range check then rejects.
            int speed = -1;
            try {
                speed = Integer.parseInt(newValue.toString());
            } catch (NumberFormatException e) {
                // Text that is no int counts as out of range.
            }
            // Only 0 to 100 inclusive is stored: 100 is saved, while 101 or non-numeric text only
            // shows the toast.
            if (speed >= 0 && speed <= 100) {
                mSetSpeedPreference.setSummary("" + speed);
                SettingsManager.getInstance().setSetSpeedValue(speed);
                AppSharedPreference.setInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SET_SPEED, speed);
            } else {
                Toast.makeText(this, "设置值错误，只能设置0~100", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onVolumePreferenceChange(Preference preference, Object newValue) {
        if (TextUtils.isEmpty(newValue.toString())) {
            return;
        }
        if (preference == mVolumePreference) {
            int volume = -1;
            try {
                volume = Integer.parseInt(newValue.toString());
            } catch (NumberFormatException e) {
                // Text that is no int counts as out of range.
            }
            // Same 0 to 100 range as speed; here volume goes only to SettingsManager, with no
            // AppSharedPreference write.
            if (volume >= 0 && volume <= 100) {
                mVolumePreference.setSummary("" + volume);
                SettingsManager.getInstance().setVolume(volume);
            } else {
                Toast.makeText(this, "设置值错误，只能设置0~100", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onSetLogPreferenceChange(Preference preference, Object newValue) {
        if (preference == mSetLogPreference) {
            // The chosen value is treated as a 1-based level, so it must be at least 1 and no
            // larger than the length of the name array.
            int value = Integer.parseInt(newValue.toString());
            String[] logLevelNames = getResources().getStringArray(R.array.log_name_list);
            String name = logLevelNames[value - 1];
            mSetLogPreference.setValueIndex(value - 1);
            mSetLogPreference.setSummary(name);
            SettingsManager.getInstance().setLogLevel(value);
            AppSharedPreference.setInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SET_LOG_LEVEL, value);
            // The engine gets the level read back from SettingsManager right after it was stored
            // there.
            Synthesizer.getInstance().setParams(1, SettingsManager.getInstance().getLogLevel());
        }
    }

    private void onSelectorSpeakerPreferenceChange(Preference preference, Object newValue) {
        if (preference == mSelectorSpeakerPreference) {
            int value = Integer.parseInt(newValue.toString());
            // -1 is the value of the placeholder entry shown when no roles exist; nothing is
            // stored for it.
            if (value == -1) {
                return;
            }
            SettingsManager.getInstance().setSelectorSpeakerValue(value);
            // The summary is fetched only after the new value has been stored in SettingsManager.
            String summary = SettingsManager.getInstance().getSummary();
            mSelectorSpeakerPreference.setSummary(summary);

            AppSharedPreference.setInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_SELECTOR_SPEAKER, value);
        }
    }

    private void onLangPreferenceChange(Preference preference, Object newValue) {
        if (preference == mLangPreference) {
            // Same mapping as in setDefaultLangPreference: 0 Chinese, 1 English, anything else an
            // empty summary.
            int value = Integer.parseInt(newValue.toString());
            String name = "";
            switch (value) {
                case 0:
                    name = getResources().getString(R.string.lang_name_chinese);
                    break;
                case 1:
                    name = getResources().getString(R.string.lang_name_english);
                    break;
                default:
                    break;
            }
            mLangPreference.setValueIndex(value);
            mLangPreference.setSummary(name);
            SettingsManager.getInstance().setLang(value);

            AppSharedPreference.setInt(ContextHolder.getApplicationContext(), SettingsManager.KEY_LANG, value);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mAppendSpeakerPreference) {
            // The outcome arrives later through onAppendSpeakered.
            LarkLiteTTSManager.getInstance().appendSpeakers(SettingsManager.getInstance().isTTSLoadDir());
        } else if (preference == mIsSupportSpeakerPreference) {
            // Checks one fixed model file path on external storage and reports the result in a
            // short toast.
            String path = "/sdcard/aifile/speechsynthesizer/test.trf";
            boolean res = Synthesizer.getInstance().isSupportModel(path);
            Toast.makeText(getApplicationContext(), res ? "支持此模型" : "不支持此模型", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LarkLiteTTSManager.getInstance().removeListener(this);
    }

    @Override
    public void onInited(boolean bSuccess, int errorCode) {

    }

    @Override
    public void onError(int errorCode, String sMessage, String sText, String sMsgId) {

    }

    @Override
    public void onSynthesizerBegin(String text, String msgId) {

    }

    @Override
    public void onSynthesizerEnd(String text, String msgId) {

    }

    @Override
    public void onPlayInterrupted(String text, String msgId) {

    }

    @Override
    public void onPlayBegin(String text, String msgId) {

    }

    @Override
    public void onPlayCompleted(String text, String msgId) {

    }

    @Override
    public void onAppendSpeakered(final boolean bSuccess, final int errorCode) {
        // Roles are refreshed on the calling thread before the toast. Posting to the main looper
        // lets the speaker entries be rebuilt and the toast be shown whatever thread the manager
        // calls back on.
        SettingsManager.getInstance().onUpdateRoles();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rebuilds the speaker entries from the roles refreshed before the post.
                setDefaultSelectorSpeakerData();
                String log = "";
                if (!bSuccess) {
                    log = "追加Speaker失败，错误码：" + errorCode + "!";
                } else {
                    log = "追加Speaker成功!";
                }
                Toast.makeText(getApplicationContext(), log, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Bound to the main looper when the activity object is built, so it exists before onCreate
     * registers for manager callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
}
