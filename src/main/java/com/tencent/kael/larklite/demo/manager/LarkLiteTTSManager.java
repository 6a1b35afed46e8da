/*
 * Singleton that drives the Synthesizer engine and routes its output. initTTS and appendSpeakers
 * load the model from AssetFileManager's path on a thread pool and report to subscribers. playTTS
 * puts one TTSStreamPlayer per msgId into mRequetMap and then queues synthesis. Engine callbacks
 * (SynthesizerObserver) and player callbacks (ITtsListener) look that map up to feed audio and
 * forward events. Stop requests go to a HandlerThread, which cancels the engine request and
 * releases the player. A request leaves the map on completion, error or stop, and later callbacks
 * for it are ignored. playTTS, stopPlay and stopPlayAll answer NOT_INIT_ERR until an initTTS has
 * succeeded.
 */
package com.tencent.kael.larklite.demo.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.btts.api.Synthesizer;
import com.tencent.btts.api.SynthesizerObserver;
import com.tencent.kael.larklite.demo.listener.ITTSManagerListener;
import com.tencent.kael.larklite.demo.listener.ITtsListener;
import com.tencent.kael.larklite.demo.player.TTSQueue;
import com.tencent.kael.larklite.demo.player.TTSRequestData;
import com.tencent.kael.larklite.demo.player.TTSStreamPlayer;
import com.tencent.kael.larklite.demo.settings.SettingsManager;
import com.tencent.kael.larklite.demo.utils.Constans;
import com.tencent.kael.larklite.demo.utils.ContextHolder;
import com.tencent.kael.larklite.demo.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LarkLiteTTSManager implements SynthesizerObserver, ITtsListener, Handler.Callback {

    private static final String TAG = "TTSManager";
    /**
     * Transitions: VRIGIN becomes WAITTING when initTTS schedules work, then SUCCESS or FAILED
     * from the engine result, and VRIGIN again after a successful destory.
     */
    private static final int INIT_VRIGIN_STATE = -1;            //未初始化
    private static final int INIT_SUCCESS_STATE = 1;            //初始化成功
    private static final int INIT_FAILED_STATE = 2;             //初始化失败
    private static final int INIT_WAITTING_STATE = 0;           //初始化中

    //以下为任务池
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    //此方法用于获得当前java虚拟机可用处理器的数目
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * Example with 4 processors: 5 core threads, up to 9 threads, idle extras kept 1 second. Extra
     * threads start only when the 256-slot queue is full; past that, execute rejects the task.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    /**
     * Values of Message.what for mProcessHandle, dispatched in handleMessage.
     */
    private static final int STOP_ALL_MSG = 1;
    private static final int STOP_BY_MSGID_MSG = 2;

    /**
     * Numbers pool threads from 1; a thread running a playTTS task is renamed synthesize_thread
     * and keeps that name when reused.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SynthesizerCallback #" + mCount.getAndIncrement());
        }
    };

    /**
     * Written under mInitLock in initTTS and its task, and read without it by the play and stop
     * methods.
     */
    private int mInitedState;
    private final Object mInitLock;
    /**
     * Maps msgId to the player of each request in flight; every access synchronizes on the map
     * itself.
     */
    private final HashMap<String, TTSStreamPlayer> mRequetMap;
    private final ThreadPoolExecutor mThreadPool;
    private final Handler mProcessHandle;           //在独立线程中处理停止播放的工作
    /**
     * Copy-on-write lets the notify loops iterate while listeners are added or removed on other
     * threads.
     */
    private final CopyOnWriteArrayList<ITTSManagerListener> mListener;

    @Override
    public void onDataRet(byte[] buffer, boolean bBegin, boolean bEnd, String msgId) {
        String sReqText = "";
        TTSStreamPlayer player = null;
        synchronized (mRequetMap) {
            if (mRequetMap.containsKey(msgId)) {
                player = mRequetMap.get(msgId);
                sReqText = mRequetMap.get(msgId).getText();
            }
        }

        if (null != player) {
            Log.d(TAG, "onData, sReqText:" + sReqText + ", bufferLen:" + ((null == buffer)?0:buffer.length)
                    + ", bBegin:" + bBegin + ", bEnd:" + bEnd);

            if (null != player.getTTSQueue()) {
                onPlayProcess(buffer, bBegin, bEnd, msgId, player);
            } else {
                Log.d(TAG, "onData, not found player! msgId:" + msgId);
            }

        } else {
            Log.d(TAG, "onData, msgId not found, bufferLen:" + ((null == buffer)?0:buffer.length)
                    + ", bBegin:" + bBegin + ", bEnd:" + bEnd);
        }
    }


    @Override
    public void onErrorRet(int iRetCode, String sRetMsg, String sMsgId) {
        TTSStreamPlayer player = null;
        synchronized (mRequetMap) {
            if (mRequetMap.containsKey(sMsgId)) {
                player =  mRequetMap.remove(sMsgId);
            }
        }

        if (null != player) {
            Log.d(TAG, "onErrorRet iRetCode:" + iRetCode + ", sRetMsg:" + sRetMsg + ", sMsgId:" + sMsgId);
            player.releaseTTSAudioTrack();
            notifyError(iRetCode, sRetMsg, player.getText(), sMsgId);
        }
    }


    //按日志级别输出引擎日志
    @Override
    public void onLogCallback(int priority, String msg) {
        LogUtil.d(TAG, "onLogCallback:" + priority);
        // Priorities are matched against android.util.Log levels; ASSERT is logged as an error and
        // unknown levels as debug.
        switch (priority) {
            case Log.VERBOSE:
                Log.v(TAG, msg);
                break;
            case Log.DEBUG:
                Log.d(TAG, msg);
                break;
            case Log.INFO:
                Log.i(TAG, msg);
                break;
            case Log.WARN:
                Log.w(TAG, msg);
                break;
            case Log.ERROR:
            case Log.ASSERT:
                Log.e(TAG, msg);
                break;
            default:
                Log.d(TAG, msg);
                break;
        }
    }

    @Override
    public void onPlayBegin(String msgId, String text) {
        synchronized (mRequetMap) {
            if (mRequetMap.containsKey(msgId)) {
                notifyPlayBegin(text, msgId);
            }
        }
    }

    @Override
    public void onPlayCompleted(String msgId, String text) {
        TTSStreamPlayer player = null;
        synchronized (mRequetMap) {
            player = mRequetMap.remove(msgId);
        }

        if (null != player) {
            Log.d(TAG, "onPlayCompleted:sMsgId = " + msgId + ", sText:" + text);

            player.releaseTTSAudioTrack();
            notifyPlayCompleted(text, msgId);
        }
    }


    @Override
    public void onPlayInterrupted(String msgId, String text) {
        synchronized (mRequetMap) {
            if (mRequetMap.containsKey(msgId)) {
                notifyPlayInterrupted(text, msgId);
            }
        }
    }


    @Override
    public void onProgressRuturnData(byte[] buffer, boolean bEnd, String msgId, String text) {
        synchronized (mRequetMap) {
            mRequetMap.containsKey(msgId);
        }
    }


    @Override
    public void onError(int iRetCode, String sRetMsg, String sMsgId, String text) {
        TTSStreamPlayer player = null;
        synchronized (mRequetMap) {
            if (mRequetMap.containsKey(sMsgId)) {
                player =  mRequetMap.remove(sMsgId);
            }
        }

        if (null != player) {
            Log.d(TAG, "onError, errorCode" + iRetCode + ", msg:" + sRetMsg +  ", sMsgId:" + sMsgId);
            player.releaseTTSAudioTrack();
            notifyError(iRetCode, sRetMsg, text, sMsgId);
        }
    }


    @Override
    public void onProgressReturn(int readbytes, int totalbytes, String msgId, String text) {
        synchronized (mRequetMap) {
            if (mRequetMap.containsKey(msgId)) {
            }
        }
    }


    @Override
    public void onInfomationRet(int code, String msg, String msgId) {
    }

    /**
     * The handler uses the looper of the started tts_process thread with this as its callback, so
     * handleMessage and every stop run on that thread.
     */
    private LarkLiteTTSManager() {

        mInitedState = INIT_VRIGIN_STATE;
        mInitLock = new Object();
        mRequetMap = new HashMap<>();
        mListener = new CopyOnWriteArrayList<>();

        HandlerThread handlerThread = new HandlerThread("tts_process");
        handlerThread.start();
        mProcessHandle = new Handler(handlerThread.getLooper(), this);

        mThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(256), sThreadFactory);
    }

    static class TTSManagerHolder {
        static LarkLiteTTSManager INSTANCE = new LarkLiteTTSManager();
    }

    public static LarkLiteTTSManager getInstance() {
        return TTSManagerHolder.INSTANCE;
    }

    /**
     * Gives no paths when filePath is not an existing directory, as listFiles then gives null.
     */
    private String[] getFiles(String filePath) {
        String[] pathList = null;
        File[] fileList = new File(filePath).listFiles();
        if (null == fileList) {
            return new String[0];
        }
        pathList = new String[fileList.length];
        for (int i = 0; i < fileList.length; i++)
        {
            pathList[i] = fileList[i].getAbsolutePath();
        }
        return pathList;
    }

    /**
     * Returns SUCCESS at once; the real outcome arrives through onInited. A call made while init
     * is already pending or has succeeded schedules nothing.
     */
    public int initTTS(final boolean isResDir) {
        synchronized (mInitLock) {
            if (mInitedState ==INIT_WAITTING_STATE || mInitedState == INIT_SUCCESS_STATE) {
                return Constans.SUCCESS;
            }

            mInitedState = INIT_WAITTING_STATE;
            // The task takes mInitLock again, so it starts only after this call releases the lock,
            // and it runs one at a time with appendSpeakers.
            mThreadPool.execute(new Runnable(){
                @Override
                public void run() {
                    synchronized (mInitLock) {
                        int result = -1;
                        // Checked again under the lock in case an earlier task has already
                        // succeeded.
                        if (mInitedState != INIT_SUCCESS_STATE) {
                            String ttsPath = AssetFileManager.getInstance().getModelPath();
                            // With no model path, result stays -1 and subscribers get
                            // onInited(false, -1).
                            if (TextUtils.isEmpty(ttsPath)) {
                                Log.e(TAG,"目录为空，请将唤醒模型文件置于该目录下 ：" + ttsPath);
                            } else {
                                Log.d(TAG, "TTS初始化成功!");
                                // isResDir picks between giving the engine the speechsynthesizer
                                // directory and giving it the absolute paths of its entries; a
                                // missing directory gives an empty array.
                                if(isResDir) {
                                    result = Synthesizer.getInstance().initialize(ttsPath + "/speechsynthesizer");
                                    LogUtil.i(TAG, "initialize for path:" + result);
                                }
                                else {
                                    result = Synthesizer.getInstance().initialize(getFiles(ttsPath + "/speechsynthesizer"));
                                    LogUtil.i(TAG, "initialize for files:" + result);
                                }
                                // The engine returns 0 for success; any other value marks the init
                                // as failed.
                                mInitedState = (0 == result)? INIT_SUCCESS_STATE : INIT_FAILED_STATE;

                                if (0 == result) {
                                    SettingsManager.getInstance().initRoleList();
                                }
                            }
                        }

                        // Registering here also covers a task that found init already done, so
                        // engine callbacks reach this instance.
                        if (mInitedState == INIT_SUCCESS_STATE) {
                            //设置为自己的对象
                            Synthesizer.getInstance().registerObserver(LarkLiteTTSManager.this);
                        }

                        // Subscribers are called on the pool thread while mInitLock is still held.
                        onInited(mInitedState == INIT_SUCCESS_STATE, result);
                    }
                }
            });
        }
        return Constans.SUCCESS;
    }

    /**
     * Does not check the init state. Result -4 means no model path was available; subscribers see
     * success only when the engine returns 0.
     */
    public void appendSpeakers(final boolean isResDir) {
        mThreadPool.execute(new Runnable(){
            @Override
            public void run() {
                synchronized (mInitLock) {
                    int result = -4;
                    String ttsPath = AssetFileManager.getInstance().getModelPath();
                    if (TextUtils.isEmpty(ttsPath)) {
                        Log.e(TAG,"目录为空，请将唤醒模型文件置于该目录下 ：" + ttsPath);
                    } else {
                        if(isResDir) {
                            result = Synthesizer.getInstance().appendSpeakers(ttsPath + "/speechsynthesizer");
                            LogUtil.i(TAG, "appendSpeakers for path:" + result);
                        }
                        else {
                            result = Synthesizer.getInstance().appendSpeakers(getFiles(ttsPath + "/speechsynthesizer"));
                            LogUtil.i(TAG, "appendSpeakers for files:" + result);
                        }
                    }
                    onAppendSpeakered(result == 0, result);
                }
            }
        });
    }

    /**
     * Checks run in this order: empty text gives INVAILD_PARAM_ERR, no init gives NOT_INIT_ERR, no
     * selected speaker gives ROLE_NOT_EXIST. SUCCESS means the request is queued, not that it has
     * played.
     */
    public int playTTS(final String text, final String msgId) {
        if (TextUtils.isEmpty(text)) {
            return Constans.INVAILD_PARAM_ERR;
        }

        if (mInitedState != INIT_SUCCESS_STATE) {
            return Constans.NOT_INIT_ERR;
        }

        final String roleName = SettingsManager.getInstance().getSelectorSpeaker();

        if (TextUtils.isEmpty(roleName)) {
            return Constans.ROLE_NOT_EXIST;
        }

        // Passes the current dump-log test setting to the engine before each request.
        Synthesizer.getInstance().setParams(0, SettingsManager.getInstance().isDumpLogTestValue());

        TTSStreamPlayer player = getTTSStreamPlayer(msgId, text);

        // The entry must exist before synthesis starts so the first onDataRet finds the player. A
        // repeated msgId replaces the earlier entry, whose player is released.
        TTSStreamPlayer earlier = null;
        synchronized (mRequetMap) {
            earlier = mRequetMap.put(msgId, player);
        }
        if (null != earlier) {
            earlier.releaseTTSAudioTrack();
        }

        // roleName is fixed now, but language, speed and volume are read when the pool task runs.
        mThreadPool.execute(new Runnable(){
            @Override
            public void run() {
                Thread.currentThread().setName("synthesize_thread");
                Synthesizer.getInstance().synthesize(text,
                        SettingsManager.getInstance().getLang(),
                        roleName,
                        SettingsManager.getInstance().getSetSpeed(),
                        SettingsManager.getInstance().getVolume(),
                        msgId);
            }
        });
        return Constans.SUCCESS;
    }

    /**
     * Only queues the stop; handleStopByMsgId does the cancel and release on the tts_process
     * thread.
     */
    public int stopPlay(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return Constans.INVAILD_PARAM_ERR;
        }

        if (mInitedState != INIT_SUCCESS_STATE) {
            return Constans.NOT_INIT_ERR;
        }
        // 交给处理线程执行停止
        mProcessHandle.obtainMessage(STOP_BY_MSGID_MSG, msgId).sendToTarget();
        return Constans.SUCCESS;
    }

    public int stopPlayAll() {
        if (mInitedState != INIT_SUCCESS_STATE) {
            return Constans.NOT_INIT_ERR;
        }

        // 交给处理线程执行停止
        mProcessHandle.sendEmptyMessage(STOP_ALL_MSG);
        return Constans.SUCCESS;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case STOP_ALL_MSG:
                handleStopAll();
                break;
            case STOP_BY_MSGID_MSG:
                //Message obj 转化为 String 类型
                handleStopByMsgId(String.valueOf(msg.obj));
                break;
        }
        return true;
    }

    /**
     * The release runs on the pool. Anything execute throws, such as a rejection when the pool and
     * its queue are full, is swallowed, and then the player is not released.
     */
    private void stopTTSStreamPlayer(final TTSStreamPlayer ttsStreamPlayer) {
        try {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    ttsStreamPlayer.releaseTTSAudioTrack();
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cleans up only when the engine destroy returns 0. stopPlayAll runs before the state is
     * reset, because it returns NOT_INIT_ERR once the state is no longer SUCCESS.
     */
    public int destory() {
        int iResult = Synthesizer.getInstance().destroy();
        if (0 == iResult) {
            Synthesizer.getInstance().unRegisterObserver(this);
            stopPlayAll();
            mInitedState = INIT_VRIGIN_STATE;
        }
        return iResult;
    }


    /**
     * Null and already-registered listeners are ignored, so each subscriber is notified once per
     * event.
     */
    public void addListener(ITTSManagerListener listener) {
        if (null != listener && !mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    public String getVersion() {
        return Synthesizer.getInstance().getVersion();
    }


    public void removeListener(ITTSManagerListener listener) {
        mListener.remove(listener);
    }

    /**
     * Like every notify helper below, calls subscribers on the thread that produced the event.
     */
    private void onInited(boolean success, int ret) {
        for (ITTSManagerListener listener : mListener) {
            listener.onInited(success, ret);
        }
    }

    private void onAppendSpeakered(boolean success, int ret) {
        for (ITTSManagerListener listener : mListener) {
            listener.onAppendSpeakered(success, ret);
        }
    }

    private void notifyPlayBegin(String text, String msgId) {
        for (ITTSManagerListener listener : mListener) {
            listener.onPlayBegin(text, msgId);
        }
    }

    private void notifyPlayInterrupted(String text, String msgId) {
        for (ITTSManagerListener listener : mListener) {
            listener.onPlayInterrupted(text, msgId);
        }
    }

    private void notifyPlayCompleted(String text, String msgId) {
        for (ITTSManagerListener listener : mListener) {
            listener.onPlayCompleted(text, msgId);
        }
    }

    private void notifySynthesizerBegin(String text, String msgId) {
        for (ITTSManagerListener listener : mListener) {
            listener.onSynthesizerBegin(text, msgId);
        }
    }

    private void notifySynthesizerEnd(String text, String msgId) {
        for (ITTSManagerListener listener : mListener) {
            listener.onSynthesizerEnd(text, msgId);
        }
    }

    private void notifyError(int errorCode, String msg, String text, String msgId) {
        for (ITTSManagerListener listener : mListener) {
            listener.onError(errorCode, msg, text, msgId);
        }
    }

    /**
     * Builds a fresh player for each request and sets this manager as its callback; the queue is
     * tagged with the msgId and text, and first is set so the first chunk is treated as a start.
     */
    private TTSStreamPlayer getTTSStreamPlayer(String sMsgId, String sText) {
        TTSStreamPlayer player = new TTSStreamPlayer(ContextHolder.getApplicationContext());
        player.releaseTTSAudioTrack();

        player.setCallback(this);
        TTSQueue ttsQueue = player.getTTSQueue();
        ttsQueue.sMsgId = sMsgId;
        ttsQueue.first = true;
        ttsQueue.sText = sText;
        return player;
    }

    /**
     * Only test requests play audio. Other requests just report begin and end, then stop
     * themselves on end. A chunk with both flags set reports both.
     */
    private void onPlayProcess(byte[] buffer, boolean bBegin, boolean bEnd,
                               String msgId, TTSStreamPlayer player) {

        if (SettingsManager.getInstance().isPlayTTSTest(msgId)) {
            player.getTTSQueue().first = bBegin; //重复设置
            player.playTTSByAudioTrack(new TTSRequestData(buffer, bEnd), bBegin);
        } else {
            if (bBegin) {
                notifySynthesizerBegin(player.getText(), msgId);
            }
            if (bEnd) {
                notifySynthesizerEnd(player.getText(), msgId);
                // For non-test requests the entry stays mapped until the synthesis end chunk; this
                // stop then removes it and cancels the engine request through the handler.
                stopPlay(msgId);
            }
        }
    }

    private void handleStopAll() {
        //多余的消息清理
        mProcessHandle.removeMessages(STOP_ALL_MSG);
        Log.d("SIMON_TEST", "handleStopAll");
        synchronized (mRequetMap) {
            Log.d("SIMON_TEST", "handleStopAll accpt");
            if (mRequetMap.size() > 0) {
                // Removing through the iterator empties the map while walking it. Each player's
                // release goes to the pool, while the engine cancel happens at once.
                Iterator<String> iterator = mRequetMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    stopTTSStreamPlayer(mRequetMap.get(key));
                    Synthesizer.getInstance().cancel(key);
                    iterator.remove();
                }
            }
        }
    }

    private void handleStopByMsgId(String msgId) {
        //多余的消息清理
        mProcessHandle.removeMessages(STOP_BY_MSGID_MSG, msgId);
        TTSStreamPlayer player = null;
        synchronized (mRequetMap) {
            player = mRequetMap.remove(msgId);
        }

        // A msgId that already completed or failed is gone from the map, so nothing is cancelled.
        if (null != player) {
            Synthesizer.getInstance().cancel(msgId);
            player.releaseTTSAudioTrack();
        }
    }

}
