/*
 * Drives the main TTS screen under Robolectric through the AppTestCase helpers: a test starts the
 * activity, usually grants storage so the bundled model is copied, taps Load and the synthesis
 * buttons, then checks the log text, which buttons are enabled, the PCM chunks played and the
 * manager's return codes. Latches handed to engine observers and manager listeners hold callbacks
 * at chosen points, so cancel and batch runs can be checked while work is still in flight. The
 * looper of the thread named tts_process is looked up to pause or drain the manager's stop
 * requests.
 */
package com.tencent.kael.larklite.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.tencent.btts.api.Synthesizer;
import com.tencent.btts.api.SynthesizerObserver;
import com.tencent.kael.larklite.demo.listener.ITTSManagerListener;
import com.tencent.kael.larklite.demo.manager.LarkLiteTTSManager;
import com.tencent.kael.larklite.demo.settings.SettingsActivity;
import com.tencent.kael.larklite.demo.settings.SettingsManager;
import com.tencent.kael.larklite.demo.utils.AppSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TTSActivityTest extends AppTestCase {


    @Test
    public void startAsksForStorageThenCopiesModel() {
        // Storage is not granted here, so the screen asks for both permissions and Load stays
        // disabled until the result arrives.
        startMainScreen(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        assertFalse(activity.findViewById(R.id.loadTTS).isEnabled());

        shadowOf(app).grantPermissions(STORAGE);
        // The permissions are granted on the shadow app as well as reported through the callback,
        // so that both views of the permission agree when the copy runs.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The test waits for cancel-all to be enabled, then expects the other three buttons and
        // the copied test.trf to be in place too.
        waitFor(() -> activity.findViewById(R.id.synthesizer_cancel_all).isEnabled());
        assertTrue(activity.findViewById(R.id.loadTTS).isEnabled());
        assertTrue(activity.findViewById(R.id.synthesizer).isEnabled());
        assertTrue(activity.findViewById(R.id.synthesizer_cancel).isEnabled());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "aifile/speechsynthesizer/test.trf").isFile());
        // The batch button stays hidden here; the batch tests write
        // /sdcard/larklite/test/navi.all.txt before they wait for it to become visible.
        assertEquals(View.GONE, activity.findViewById(R.id.synthesizer_batch_test).getVisibility());
    }

    @Test
    public void startDeniedClosesScreen() {
        startMainScreen(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One denied permission out of two is enough for the screen to show the toast and finish.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("some permissions denied, exit", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadByFolderFillsSpeakers() {
        startAndLoad();
        assertEquals("通过目录离线TTS初始化成功\n版本号:" + LarkLiteTTSManager.getInstance().getVersion(), log());
        assertFalse(activity.findViewById(R.id.loadTTS).isEnabled());
        // The six speaker ids of the bundled model appear as five hex digits, so ids 9 and 10
        // become 0x00009 and 0x0000a.
        assertEquals(Arrays.asList("0x00000", "0x00001", "0x00002", "0x00003", "0x00009", "0x0000a"),
                SettingsManager.getInstance().getRoleList());
    }

    @Test
    public void loadFailureShowsCode() throws IOException {
        startMainScreen(true);
        // The copied model is overwritten with plain text after the copy has finished, so loading
        // by folder fails and the log ends in a negative error code.
        try (FileOutputStream out = new FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), "aifile/speechsynthesizer/test.trf"))) {
            out.write("not a model".getBytes(StandardCharsets.UTF_8));
        }
        click(R.id.loadTTS);
        waitForLog("初始化失败");
        assertTrue(log(), log().matches("通过目录离线TTS初始化失败，错误码:-\\d+"));
    }

    @Test
    public void loadByFileWithoutModelFolderShowsCode() {
        startMainScreen(true);
        // Load-by-file mode is switched on and the whole model folder is deleted; the expected
        // result is the by-file failure line with code -2.
        change(openSettings(), "tts_load_type", false);
        removeFixed(new File(Environment.getExternalStorageDirectory(), "aifile/speechsynthesizer"));
        click(R.id.loadTTS);
        waitForLog("初始化失败");
        assertEquals("通过文件离线TTS初始化失败，错误码:-2", log());
    }

    @Test
    public void synthesizeAndPlay() {
        startMainScreen(true);
        click(R.id.synthesizer);
        // Synthesizing before Load gives the request-failure line with code -1.
        waitForLog("合成文本请求失败，错误码：-1");

        click(R.id.loadTTS);
        waitForLog("初始化成功");
        // play waits for the completion line carrying the trimmed text; the test expects the hint
        // text to play as ten chunks and the padded two-character text as two.
        assertEquals(10, play("").size());
        assertEquals(2, play("  你好  ").size());
    }

    @Test
    public void playbackSwitchOffOnlySynthesizes() {
        startAndLoad();
        SettingsActivity settings = openSettings();
        // Turning the switch off saves false under key_play_tts_test; synthesis then ends without
        // any write to the AudioTrack.
        change(settings, "play_tts_test", false);
        assertFalse(AppSharedPreference.getBoolean(app, "key_play_tts_test", true));
        click(R.id.synthesizer);
        waitForLog("结束合成，文本内容：欢迎使用离线语音合成");
        assertTrue(played.isEmpty());

        // An engine may send a short text's audio as one chunk, both first and last.
        LarkLiteTTSManager manager = LarkLiteTTSManager.getInstance();
        // The manager is taken off the engine's observers so that only the hand-made callback
        // reaches it. A single chunk flagged as both begin and end must still produce the
        // synthesis-end line. The finally block registers the manager again so that later tests
        // see it working.
        Synthesizer.getInstance().unRegisterObserver(manager);
        try {
            assertEquals(0, manager.playTTS("好", "one chunk"));
            manager.onDataRet(new byte[640], true, true, "one chunk");
            waitForLog("结束合成，文本内容：好");
        } finally {
            Synthesizer.getInstance().registerObserver(manager);
        }
        // With the engine loaded, stopPlayAll returns 0.
        assertEquals(0, manager.stopPlayAll());

        change(settings, "play_tts_test", true);
        assertFalse(play("你好").isEmpty());
    }

    @Test
    public void cancelStopsLatestRequest() {
        startAndLoad();
        click(R.id.synthesizer_cancel);
        waitForLog("当前未有合成任务!");

        // A closed playGate blocks the first AudioTrack write, so playback is still running when
        // cancel is clicked. After the gate is released the log must stop at the play-begin line,
        // with no completion reported.
        playGate = new CountDownLatch(1);
        click(R.id.synthesizer);
        waitFor(() -> !played.isEmpty());
        click(R.id.synthesizer_cancel);
        // The pauses give the cancel and the released playback time to run on their background
        // threads; waitFor(() -> true) then drains the main looper once.
        pause(500);
        playGate.countDown();
        pause(500);
        waitFor(() -> true);
        assertEquals("播放开始，文本内容：欢迎使用离线语音合成", log());

        // Two cancels in quick succession each stop their own request.
        Looper process = stopLooper();
        playGate = new CountDownLatch(1);
        played.clear();
        shadowOf(process).pause();
        click(R.id.synthesizer);
        click(R.id.synthesizer_cancel);
        click(R.id.synthesizer);
        click(R.id.synthesizer_cancel);
        waitFor(() -> played.size() == 2);
        shadowOf(process).unPause();
        pause(500);
        playGate.countDown();
        pause(500);
        waitFor(() -> true);
        assertEquals("播放开始，文本内容：欢迎使用离线语音合成", log());
    }

    @Test
    public void cancelAllStopsRequestsAndBatch() throws IOException {
        // The batch text file sits at a fixed path; made is the topmost file or folder created,
        // and the finally block removes it.
        File made = writeFixed("/sdcard/larklite/test/navi.all.txt",
                "第一行\n第二行".getBytes(StandardCharsets.UTF_8));
        // Holds the engine inside the batch's first line, so that the batch is still running.
        CountDownLatch inBatch = new CountDownLatch(1);
        CountDownLatch engineGate = new CountDownLatch(1);
        // The extra observer is registered next to the manager and blocks the thread delivering
        // audio for any request whose id starts with BatchTest.
        SynthesizerObserver slowEngine = new SynthesizerObserver() {
            @Override
            public void onDataRet(byte[] buffer, boolean bBegin, boolean bEnd, String msgId) {
                if (msgId.startsWith("BatchTest")) {
                    hold(inBatch, engineGate);
                }
            }

            @Override
            public void onErrorRet(int code, String msg, String msgId) {
            }

            @Override
            public void onLogCallback(int priority, String msg) {
            }

            @Override
            public void onInfomationRet(int code, String msg, String msgId) {
            }
        };
        try {
            startMainScreen(true);
            // Cancel-all before Load fails with code -1.
            click(R.id.synthesizer_cancel_all);
            waitForLog("取消所有请求任务失败，错误码：-1");

            click(R.id.loadTTS);
            waitForLog("初始化成功");
            Synthesizer.getInstance().registerObserver(slowEngine);
            playGate = new CountDownLatch(1);
            // With playGate closed, two synthesize clicks leave two written chunks held, so two
            // requests are still open when cancel-all runs.
            click(R.id.synthesizer);
            click(R.id.synthesizer);
            waitFor(() -> played.size() == 2);
            waitFor(() -> activity.findViewById(R.id.synthesizer_batch_test).getVisibility() == View.VISIBLE);
            click(R.id.synthesizer_batch_test);
            // inBatch reaching zero means the engine is inside the batch's first line.
            waitFor(() -> inBatch.getCount() == 0);

            // Cancel-all during the batch must end it: even after both gates open, the log holds
            // the batch start, the first line's synthesis start and the batch end, and the second
            // line never starts.
            click(R.id.synthesizer_cancel_all);
            waitForLog("批量测试结束");
            pause(300);
            playGate.countDown();
            engineGate.countDown();
            pause(500);
            waitFor(() -> true);
            assertEquals("批量测试开始\n开始合成，文本内容：第一行\n批量测试结束", log());
        } finally {
            // The engine gate opens before the observer is removed, so a thread still held in
            // onDataRet is freed even when the test fails early.
            engineGate.countDown();
            Synthesizer.getInstance().unRegisterObserver(slowEngine);
            removeFixed(made);
        }
    }

    @Test
    public void batchTestSynthesizesEachLine() throws IOException {
        // Ended, failed ("  ") and refused ("") lines each move on to the next.
        File made = writeFixed("/sdcard/larklite/test/navi.all.txt",
                "第一行\n  \n\n最后一行".getBytes(StandardCharsets.UTF_8));
        try {
            startAndLoad();
            View batch = activity.findViewById(R.id.synthesizer_batch_test);
            waitFor(() -> batch.getVisibility() == View.VISIBLE);
            click(R.id.synthesizer_batch_test);
            waitForLog("批量测试结束");
            // Batch lines are synthesized without playback: nothing reaches the AudioTrack, and of
            // the three lines only the last one's end is logged between the batch start and end
            // lines.
            assertEquals("批量测试开始\n结束合成，文本内容：最后一行\n批量测试结束", log());
            assertTrue(played.isEmpty());
        } finally {
            removeFixed(made);
        }
        // Once the file is gone, pausing and resuming the screen must hide the batch button again.
        controller.pause().resume();
        waitFor(() -> activity.findViewById(R.id.synthesizer_batch_test).getVisibility() == View.GONE);
    }

    @Test
    public void batchRestartedBeforeStaleEndRunsEachLineOnce() throws IOException {
        // Three lines give the request ids BatchTest&&0, BatchTest&&1 and BatchTest&&2.
        File made = writeFixed("/sdcard/larklite/test/navi.all.txt",
                "一\n二\n三".getBytes(StandardCharsets.UTF_8));
        // Holds the end of the first run's second line until the batch has been started again,
        // and then the end of the new run's first line.
        CountDownLatch staleHeld = new CountDownLatch(1);
        CountDownLatch staleGate = new CountDownLatch(1);
        CountDownLatch restartHeld = new CountDownLatch(1);
        CountDownLatch restartGate = new CountDownLatch(1);
        List<String> begun = new CopyOnWriteArrayList<>();
        ITTSManagerListener holder = new ITTSManagerListener() {
            @Override
            public void onSynthesizerBegin(String text, String msgId) {
                begun.add(msgId);
            }

            @Override
            public void onSynthesizerEnd(String text, String msgId) {
                if (msgId.equals("BatchTest&&1") && staleHeld.getCount() > 0) {
                    hold(staleHeld, staleGate);
                } else if (msgId.equals("BatchTest&&0") && staleHeld.getCount() == 0 && restartHeld.getCount() > 0) {
                    hold(restartHeld, restartGate);
                }
            }

            @Override
            public void onInited(boolean success, int code) {
            }

            @Override
            public void onError(int code, String msg, String text, String msgId) {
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
            public void onAppendSpeakered(boolean success, int code) {
            }
        };
        try {
            startAndLoad();
            LarkLiteTTSManager.getInstance().addListener(holder);
            waitFor(() -> activity.findViewById(R.id.synthesizer_batch_test).getVisibility() == View.VISIBLE);
            click(R.id.synthesizer_batch_test);
            waitFor(() -> staleHeld.getCount() == 0);
            // Cancel-all comes while the stale end is still held. Idling the stop looper lets the
            // cancellation finish before the batch is started again.
            click(R.id.synthesizer_cancel_all);
            shadowOf(stopLooper()).idle();
            // begun is cleared so that only the restarted run's begins are counted.
            begun.clear();
            click(R.id.synthesizer_batch_test);
            waitFor(() -> restartHeld.getCount() == 0);
            // The stale end is released while the new run's line-0 end is held. If that stale end
            // also moved the batch on, BatchTest&&1 would begin twice and the list check would
            // fail.
            staleGate.countDown();
            pause(300);
            restartGate.countDown();
            waitFor(() -> begun.contains("BatchTest&&2"));
            pause(300);
            // Each line must begin exactly once, in order.
            assertEquals(Arrays.asList("BatchTest&&0", "BatchTest&&1", "BatchTest&&2"), begun);
        } finally {
            staleGate.countDown();
            restartGate.countDown();
            LarkLiteTTSManager.getInstance().removeListener(holder);
            removeFixed(made);
        }
    }

    /** The looper on which the manager stops requests. */
    private static Looper stopLooper() {
        // The looper is picked by its thread name; get throws NoSuchElementException if no thread
        // named tts_process has a looper yet.
        return ShadowLooper.getAllLoopers().stream()
                .filter(looper -> looper.getThread().getName().equals("tts_process")).findFirst().get();
    }

    /** Tells the test that a callback is held, then holds it until the gate opens. */
    private static void hold(CountDownLatch held, CountDownLatch gate) {
        // The count-down comes before the wait so the test thread learns the callback is held
        // before it opens the gate.
        held.countDown();
        try {
            // The ten-second limit keeps a callback from blocking forever if a test never opens
            // the gate.
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void settingsMenuOpensSettings() {
        startMainScreen(true);
        // Picking the settings item must start SettingsActivity as the next activity.
        shadowOf(activity).clickMenuItem(R.id.setting);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDestroysEngine() {
        startAndLoad();
        controller.pause().stop().destroy();
        // After the screen is destroyed, playTTS returns -1 just as it does before Load; the
        // second startAndLoad shows that the engine can be built again.
        assertEquals(-1, LarkLiteTTSManager.getInstance().playTTS("你好", "1"));

        startAndLoad();
        assertFalse(play("你好").isEmpty());
    }

    @Test
    public void managerReturnCodesBeforeAndAfterLoad() {
        LarkLiteTTSManager manager = LarkLiteTTSManager.getInstance();
        startMainScreen(true);
        // Expected codes: -2 for an empty text or an empty id, -1 while no engine is loaded, and
        // after Load -4 for speaker index 6, one past the last of the six loaded speakers (0 to
        // 5).
        assertEquals(-2, manager.playTTS("", "1"));
        assertEquals(-1, manager.playTTS("你好", "1"));
        assertEquals(-2, manager.stopPlay(""));
        assertEquals(-1, manager.stopPlay("1"));
        assertEquals(-1, manager.stopPlayAll());

        click(R.id.loadTTS);
        waitForLog("初始化成功");
        SettingsManager.getInstance().setSelectorSpeakerValue(6);
        assertEquals(-4, manager.playTTS("你好", "1"));
        SettingsManager.getInstance().setSelectorSpeakerValue(0);
        assertEquals(0, manager.playTTS("你好", "1"));
        assertEquals(0, manager.stopPlay("1"));
        assertEquals(0, manager.stopPlayAll());
    }
}
