/*
 * Demo screen for an offline text-to-speech engine. It asks for storage permissions, then copies
 * asset files, and once the copy succeeds it enables buttons that load the engine, synthesize the
 * typed text, cancel the last request or cancel every request. Engine events, copy results and
 * batch-test notices arrive through the listener interfaces the class implements, and each one
 * becomes a line in a single log TextView. That update is posted to a main-looper Handler, except
 * in onChange. Listener registration follows onResume and onPause, the engine is shut down in
 * onDestroy, and while a batch test runs, mStartText is put in front of every log message.
 */
package com.tencent.kael.larklite.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.kael.larklite.demo.listener.ITTSManagerListener;
import com.tencent.kael.larklite.demo.manager.AssetFileManager;
import com.tencent.kael.larklite.demo.manager.LarkLiteTTSManager;
import com.tencent.kael.larklite.demo.settings.SettingsActivity;
import com.tencent.kael.larklite.demo.settings.SettingsManager;
import com.tencent.kael.larklite.demo.test.TestManager;
import com.tencent.kael.larklite.demo.test.TestResultCallback;
import com.tencent.kael.larklite.demo.utils.SoftKeyboardUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves as click handler, engine listener, asset-copy callback and batch-test
 * callback, so all of these share the fields below.
 */
public class TTSActivity extends Activity implements View.OnClickListener, ITTSManagerListener,
        AssetFileManager.ICopyCallback, TestResultCallback {

    private static final String TAG = "TTSActivity";

    /**
     * Passed to requestPermissions in checkPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_PERMISSIONS = 1;

    private Button          mLoadTTSButton;
    private EditText        mSynthesizerText;
    private Button          mSynthesizerBatchButton;
    private Button          mSynthesizerButton;
    private Button          mSynthesizerCancelButton;
    private Button          mSynthesizerCancelAllButton;
    private TextView        mLogTv;


    /**
     * Created only in initData, so it exists only once permissions are granted, either at creation
     * or after the permission dialog.
     */
    private Handler  mHandler;

    /**
     * Set by handleSynthesizer before calling playTTS, and reset to an empty string when that call
     * fails, which makes a later cancel report that no task exists.
     */
    private String      mPreMsgId;    // 上次播放uid
    /**
     * Source of request ids, turned into strings by handleSynthesizer.
     */
    private long        mNumber     = 0;

    //#*************************** 生命周期 ***************************

    private String mStartText     = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set; when a permission is missing, a request is started and
        // initData waits for onRequestPermissionsResult instead of running here.
        boolean hasAllPermissions = checkPermissions();

        setContentView(R.layout.activity_tts);

        // Views are bound even without permissions, so the copy and engine callbacks always find
        // their widgets.
        initView();

        if (hasAllPermissions) {
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so engine events that arrive while the screen
        // is paused are not logged.
        LarkLiteTTSManager.getInstance().addListener(this);
        TestManager.getInstance().addCallback(this);
        // Called after addCallback, so the callback is already in place when the test manager is
        // initialized.
        TestManager.getInstance().initTest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LarkLiteTTSManager.getInstance().removeListener(this);
        TestManager.getInstance().removeCallback(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.setting) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        boolean needHideKeyboard = true;
        if (v.getId() == R.id.loadTTS) {
            LarkLiteTTSManager.getInstance().addListener(this);
            // The settings flag chooses between loading from a directory and loading from a file,
            // and onInited reads the same flag to word its message. A nonzero return is an
            // immediate failure. On 0 the load button is disabled, and the final outcome arrives
            // later through onInited.
            final int ret = LarkLiteTTSManager.getInstance().initTTS(SettingsManager.getInstance().isTTSLoadDir());
            if (ret != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogTv.setText(getStartText() + "初始化离线TTS失败，错误码:" + ret);
                    }
                });
            } else {
                mLoadTTSButton.setEnabled(false);
            }
            // The keyboard stays visible for load, for batch test and for any unknown id; only
            // synthesize and the two cancel actions hide it.
            needHideKeyboard = false;
        } else if (v.getId() == R.id.synthesizer) {
            handleSynthesizer();
        } else if (v.getId() == R.id.synthesizer_cancel) {
            handleCancel();
        } else if (v.getId() == R.id.synthesizer_cancel_all) {
            handleCancelAll();
            // Cancel-all also stops a running batch test, after the engine's requests are stopped.
            TestManager.getInstance().stopTest();
        } else if (v.getId() == R.id.synthesizer_batch_test) {
            TestManager.getInstance().startTest();
            needHideKeyboard = false;
        } else {
            needHideKeyboard = false;
        }

        if (needHideKeyboard) {
            // 隐藏软键盘
            SoftKeyboardUtil.hideSoftKeyboard(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LarkLiteTTSManager.getInstance().removeListener(this);
        // The listener is removed first, so no callback reaches this activity while the engine is
        // being shut down.
        LarkLiteTTSManager.getInstance().destory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allPermissionsGranted = true;
        // A result for any other request code leaves allPermissionsGranted true and so still goes
        // on to initData.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_PERMISSIONS: {
                for (int i = 0; i < permissions.length; ++i) {
                    Log.i(TAG, "onRequestPermissionsResult : " + permissions[i] + " - " + grantResults[i]);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                    }
                }
            }
            break;
            default:
                break;
        }
        Log.i(TAG, "onRequestPermissionsResult allPermissionsGranted" + " : " + allPermissionsGranted);
        // A single denied permission is enough to close the screen.
        if (!allPermissionsGranted) {
            Toast.makeText(this, "some permissions denied, exit", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initData();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //#*************************** private method ***************************

    private void initView() {
        mLoadTTSButton = findViewById(R.id.loadTTS);
        mSynthesizerText = findViewById(R.id.synthesizer_text);
        mSynthesizerButton = findViewById(R.id.synthesizer);
        mSynthesizerCancelButton = findViewById(R.id.synthesizer_cancel);
        mSynthesizerCancelAllButton = findViewById(R.id.synthesizer_cancel_all);
        mSynthesizerBatchButton = findViewById(R.id.synthesizer_batch_test);
        mLogTv = findViewById(R.id.log_tv);

        // The batch button gets no listener here; onChange attaches it only when the test count is
        // positive.
        mLoadTTSButton.setOnClickListener(this);
        mSynthesizerButton.setOnClickListener(this);
        mSynthesizerCancelButton.setOnClickListener(this);
        mSynthesizerCancelAllButton.setOnClickListener(this);
    }

    private void initData() {
        // Bound to the main looper, so runnables posted from any callback thread change views on
        // the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // The result comes back through onCopyCallback, which enables the action buttons.
        AssetFileManager.getInstance().copyAssetFile(this);
    }

    /**
     * 标准合成请求
     */
    private void handleSynthesizer() {
        // Blank input after trimming falls back to the hint text; the error is shown only when the
        // hint is blank too.
        String synthesizerText = mSynthesizerText.getText().toString().trim();
        if (TextUtils.isEmpty(synthesizerText)) {
            synthesizerText = mSynthesizerText.getHint().toString().trim();
        }
        if (TextUtils.isEmpty(synthesizerText)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogTv.setText(getStartText() + "合成文本为空，请输入内容后，在请求！");
                }
            });
        } else {
            // The id is stored before the request is made so a cancel can target it; for example,
            // the third request of a session gets the id "2".
            mPreMsgId = String.valueOf(nextNumber());
            final int ret = LarkLiteTTSManager.getInstance().playTTS(synthesizerText, mPreMsgId);
            if (ret != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogTv.setText(getStartText() + "合成文本请求失败，错误码：" + ret);
                        // Cleared inside the posted runnable, so the id stays set until the main
                        // thread runs this message.
                        mPreMsgId = "";
                    }
                });
            }
        }
    }

    /**
     * 取消上一次合成请求
     */
    private void handleCancel() {
        // Empty before the first request and after a failed playTTS.
        if (TextUtils.isEmpty(mPreMsgId)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogTv.setText(getStartText() + "当前未有合成任务!");
                }
            });
        } else {
            // Only the most recent id is kept, so earlier requests can be stopped only through
            // cancel-all.
            final int ret = LarkLiteTTSManager.getInstance().stopPlay(mPreMsgId);
            if (ret != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogTv.setText(getStartText() + "取消最后一次请求失败，错误码：" + ret);
                    }
                });
            }
        }
    }

    /**
     * 取消所有合成任务
     */
    private void handleCancelAll() {

        // No state is checked first; the manager is asked to stop everything and only a nonzero
        // return is reported.
        final int ret = LarkLiteTTSManager.getInstance().stopPlayAll();
        if (ret != 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogTv.setText(getStartText() + "取消所有请求任务失败，错误码：" + ret);
                }
            });
        }
    }

    //#*************************** ITTSManagerListener ***************************

    @Override
    public void onInited(final boolean bInited, final int iRetCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both outcomes name the load mode from the current setting; the engine version is
                // shown only on success, and the error code only on failure.
                mLogTv.setText(bInited ?
                        getStartText() + (SettingsManager.getInstance().isTTSLoadDir() ? "通过目录" : "通过文件") + "离线TTS初始化成功\n版本号:" + LarkLiteTTSManager.getInstance().getVersion() :
                        getStartText() + (SettingsManager.getInstance().isTTSLoadDir() ? "通过目录" : "通过文件") + "离线TTS初始化失败，错误码:" + iRetCode );
            }
        });
    }

    @Override
    public void onAppendSpeakered(final boolean bSuccess, final int iRetCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String value = bSuccess ? "追加Speaker成功!" : "追加Speaker失败，错误码：" + iRetCode + "!";
                // Speaker results are shown as a toast and leave the log text unchanged.
                Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onPlayBegin(final String sText, String sMsgId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each play and synthesis callback replaces the whole log text, so only the latest
                // event stays visible.
                mLogTv.setText(getStartText() + "播放开始，文本内容：" + sText);
            }
        });
    }

    @Override
    public void onPlayInterrupted(final String sText, String sMsgId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogTv.setText(getStartText() + "播放暂停，文本内容：" + sText);
            }
        });
    }

    @Override
    public void onPlayCompleted(final String sText, String sMsgId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogTv.setText(getStartText() + "播放完成，文本内容：" + sText);
            }
        });
    }

    @Override
    public void onError(final int iErrCode, final String sErrMsg, final String sReqText, String sRequestId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The error message includes the request text, the code and the engine's message,
                // in that order.
                mLogTv.setText(getStartText() + "播放错误，文本内容：" + sReqText + "，错误码：" + iErrCode + ", 错误信息:" + sErrMsg);
            }
        });
    }

    @Override
    public void onSynthesizerBegin(final String sText, String sMsgId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogTv.setText(getStartText() + "开始合成，文本内容：" + sText);
            }
        });
    }

    @Override
    public void onSynthesizerEnd(final String sText, String sMsgId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogTv.setText(getStartText() + "结束合成，文本内容：" + sText);
            }
        });
    }

    private long nextNumber() {
        // Post-increment returns the old value, so ids start at "0" and increase by one for each
        // request.
        return mNumber++;
    }

    /**
     * 检查权限
     */
    public boolean checkPermissions() {
        boolean hasAllPermissions = true;
        List<String> permissions = new ArrayList<>();
        // Missing permissions are gathered into one list so that a single dialog asks for all of
        // them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            hasAllPermissions = false;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            hasAllPermissions = false;
        }
        if (permissions.size() > 0) {
            // The request runs asynchronously; its outcome is delivered to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSIONS_REQUEST_PERMISSIONS);
        }
        // Returns false whenever a permission was missing, even though a request for it is now
        // pending.
        return hasAllPermissions;
    }

    @Override
    public void onCopyCallback(boolean success) {
        if (success) {
            // Success enables the four main buttons; the visibility of the batch button is handled
            // separately in onChange.
            mLoadTTSButton.setEnabled(true);
            mSynthesizerButton.setEnabled(true);
            mSynthesizerCancelButton.setEnabled(true);
            mSynthesizerCancelAllButton.setEnabled(true);
        } else {
            Toast.makeText(this, "some permissions denied, exit", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    //#*************************** TestResultCallback ***************************

    @Override
    public void onChange(int number) {
        // A positive count shows the batch button and wires its click; zero or less hides it and
        // detaches the listener. This runs on the test manager's thread, so both branches post
        // through the view itself, which works even when mHandler has not been created.
        if (number > 0) {
            mSynthesizerBatchButton.post(new Runnable() {
                @Override
                public void run() {
                    mSynthesizerBatchButton.setVisibility(View.VISIBLE);
                    mSynthesizerBatchButton.setOnClickListener(TTSActivity.this);
                }
            });
        } else {
            mSynthesizerBatchButton.post(new Runnable() {
                @Override
                public void run() {
                    mSynthesizerBatchButton.setVisibility(View.GONE);
                    mSynthesizerBatchButton.setOnClickListener(null);
                }
            });
        }
    }

    @Override
    public void onStartTest() {
        // Set at once rather than posted, so every message built after this call carries the batch
        // prefix.
        mStartText = "批量测试开始";
    }

    @Override
    public void onStopTest() {
        // Cleared in the post, after the messages posted before it, so later messages lose the
        // prefix, while the end marker is appended to the current log text instead of replacing it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogTv.setText(mLogTv.getText() + "\n" + "批量测试结束");
                mStartText = "";
            }
        });
    }

    private String getStartText() {
        // The prefix is followed by a newline so that the event text starts on its own line; with
        // no batch test running, the prefix is empty.
        if (!TextUtils.isEmpty(mStartText)) {
            return mStartText + "\n";
        }
        return "";
    }
}
