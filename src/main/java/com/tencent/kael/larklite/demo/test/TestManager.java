/*
 * Runs a batch text-to-speech test over the lines of a text file, one line at a time, on its own
 * background thread. initTest loads the lines and reports how many there are. startTest registers
 * for engine events and posts step 0. Each step plays one line with the id "BatchTest&&index", and
 * the end or error event for that index posts the next step. The run stops when the index passes
 * the last line or stopTest is called. bRun, guarded by mLock, together with mIndex and mTestList,
 * is the state shared between caller threads, engine callbacks and the test thread.
 */
package com.tencent.kael.larklite.demo.test;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.kael.larklite.demo.listener.ITTSManagerListener;
import com.tencent.kael.larklite.demo.manager.LarkLiteTTSManager;
import com.tencent.kael.larklite.demo.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;

public class TestManager implements Handler.Callback, ITTSManagerListener {

    private static final String TAG = "TestManager";

    /**
     * Message codes for handleMessage; HANDLE_TESTING_MSG carries the index of the line to play in
     * arg1.
     */
    private static final int HANDLE_INIT_MSG = 0;
    private static final int HANDLE_START_MSG = 1;
    private static final int HANDLE_TESTING_MSG = 2;

    /**
     * Each line of this file is one test text.
     */
    private static final String TEST_FILE_PATH = "/sdcard/larklite/test/navi.all.txt";

    /**
     * All loading, start and step work runs on the single "test_larklite" thread, so these tasks
     * run one at a time in the order they were posted.
     */
    private final Handler mLooperHander;
    private final CopyOnWriteArrayList<String> mTestList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TestResultCallback> mCallback = new CopyOnWriteArrayList<>();

    private final Object mLock = new Object();
    /**
     * Set by startTest and cleared by stopTest or by stepping past the last line; written only
     * under mLock, after an unlocked pre-check.
     */
    private boolean bRun = false;
    // Index of the line in flight; an end or error for another line is from an earlier run.
    private volatile int mIndex = -1;

    /**
     * Reached only through the holder, so there is one instance and one test thread.
     */
    private TestManager(){
        HandlerThread handlerThread = new HandlerThread("test_larklite");
        handlerThread.start();
        this.mLooperHander = new Handler(handlerThread.getLooper(),this);
    }

    public static TestManager getInstance() {
        return TestManagerHolder.INSTANCE;
    }

    /**
     * The contains check stops duplicate registration, so each callback gets each event once.
     */
    public void addCallback(TestResultCallback callback){
        if(!mCallback.contains(callback)){
            mCallback.add(callback);
        }
    }

    public void removeCallback(TestResultCallback callback){
        if(mCallback.contains(callback)){
            mCallback.remove(callback);
        }
    }

    /**
     * Loading is asynchronous; callbacks learn the new line count through onChange.
     */
    public void initTest(){
        this.mLooperHander.sendEmptyMessage(HANDLE_INIT_MSG);
    }

    /**
     * Calling this while a run is active does nothing; bRun is set before the start message is
     * posted, so concurrent calls post only one start.
     */
    public void startTest(){
        if(!bRun){
            synchronized (mLock){
                if(!bRun){
                    bRun = true;
                    this.mLooperHander.sendEmptyMessage(HANDLE_START_MSG);
                }
            }
        }
    }

    /**
     * Pending steps are dropped, but a line already handed to playTTS is not cancelled; its end
     * event still posts a step, which handleSynthesizer ignores because bRun is false.
     */
    public void stopTest(){
        if(bRun){
            synchronized (mLock){
                if(bRun){
                    this.mLooperHander.removeMessages(HANDLE_TESTING_MSG);
                    bRun = false;
                    onStopTest();
                }
            }
        }
    }

    private void onCallback(){
        for(TestResultCallback callback : mCallback){
            callback.onChange(getTestSize());
        }
    }

    private void onStartTest(){
        LogUtil.i(TAG,"onStartTest");
        for(TestResultCallback callback : mCallback){
            callback.onStartTest();
        }
    }

    private void onStopTest(){
        LogUtil.i(TAG,"onStopTest");
        // Registered again at the next start, behind the screen's listener, so that the screen
        // shows a line's end before the next step or the end of the run.
        LarkLiteTTSManager.getInstance().removeListener(this);
        for(TestResultCallback callback : mCallback){
            callback.onStopTest();
        }
    }

    private int getTestSize(){
        return this.mTestList.size();
    }

    /**
     * Clearing first means a missing or unreadable file leaves a count of 0, and onChange still
     * fires; every line is kept as read, including empty ones.
     */
    private void hanldInitTest(){
        mTestList.clear();
        File file = new File(TEST_FILE_PATH);
        if(file.exists()){
            try {
                String str = null;
                InputStream is = new FileInputStream(file);
                InputStreamReader streamReader = new InputStreamReader(is);
                BufferedReader buffReader = new BufferedReader(streamReader);
                while ((str = buffReader.readLine()) != null) {
                    mTestList.add(str);
                }
                is.close();
            } catch (FileNotFoundException e) {
                LogUtil.d("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                LogUtil.d("TestFile", e.getMessage());
            }
        }

        onCallback();
    }

    private CopyOnWriteArrayList<String> playTexts(CopyOnWriteArrayList<String> texts){
        CopyOnWriteArrayList<String> result = new CopyOnWriteArrayList<>();
        for(String text : texts){
            if(!bRun) break;
            if(!TextUtils.isEmpty(text)){
                try {
                    LarkLiteTTSManager.getInstance().playTTS(text,"BatchTest"+text.hashCode());
                }catch (Throwable e){
                    result.add(text);
                }
            }
            try {
                Thread.sleep(500);
            } catch (Throwable e){
            }
        }
        try {
            Thread.sleep(1000);
        } catch (Throwable e){
        }
        if((result.size() > 0)){
            return playTexts(result);
        }
        return result;
    }

    private void handleStartTest(){
        LarkLiteTTSManager.getInstance().addListener(this);
        onStartTest();
        mLooperHander.obtainMessage(HANDLE_TESTING_MSG,0,0).sendToTarget();
    }

    /**
     * Holding mLock keeps stopTest from changing bRun in the middle of a step. For example, with 3
     * lines and index 3, the check fails while bRun is true, so the run ends.
     */
    private void handleSynthesizer(int index){
        synchronized (mLock){
            if(bRun && (index < mTestList.size())){
                String text = mTestList.get(index);
                // mIndex is set before playTTS, so an end event that arrives at once already
                // matches.
                mIndex = index;
                int result = LarkLiteTTSManager.getInstance().playTTS(text,getMsgId("BatchTest", index));
                if(result != 0){
                    // The recursion re-enters mLock, which Java monitors allow; each line that
                    // fails in a row adds one stack frame.
                    handleSynthesizer(index + 1); //报错直接寻找下一个
                }
            }else if(bRun){
                mLooperHander.removeMessages(HANDLE_TESTING_MSG);
                bRun = false;
                onStopTest();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown codes are ignored but still reported as handled.
        switch (msg.what){
            case HANDLE_INIT_MSG:
                hanldInitTest();
                break;
            case HANDLE_START_MSG:
                handleStartTest();
                break;
            case HANDLE_TESTING_MSG:
                handleSynthesizer(msg.arg1);
                break;
        }
        return true;
    }

    @Override
    public void onError(int errorCode, String msg, String text, String msgId) {
        // An error advances the run just like a normal end, so one failed line does not stall the
        // batch.
        if(!TextUtils.isEmpty(msgId) && msgId.startsWith("BatchTest")){
            int index = getIndex(msgId);
            // For example, "BatchTest&&4" while mIndex is 4 posts step 5; the step is posted
            // rather than called here, so it runs on the test thread in order with other steps.
            if(index >= 0 && index == mIndex){
                mLooperHander.obtainMessage(HANDLE_TESTING_MSG,index+1,0).sendToTarget();
            }
        }
    }

    @Override
    public void onSynthesizerEnd(String text, String msgId) {
        if(!TextUtils.isEmpty(msgId) && msgId.startsWith("BatchTest")){
            //兼容批量测试
            int index = getIndex(msgId);
            if(index >= 0 && index == mIndex){
                mLooperHander.obtainMessage(HANDLE_TESTING_MSG,index+1,0).sendToTarget();
            }
        }
    }

    /**
     * Splitting "BatchTest&&12" on "&&" gives ["BatchTest", "12"], which returns 12; an id without
     * "&&" or with a non-numeric tail returns -1, and that event is ignored.
     */
    private int getIndex(String msgId){
        try {
            String[] strings = msgId.split("&&");
            if (strings.length > 1) {
                return Integer.parseInt(strings[1]);
            }
        }catch (Throwable e){
        }
        return -1;
    }

    /**
     * This format must stay in step with getIndex.
     */
    private String getMsgId(String prefix,int index){
        return prefix+"&&"+index;
    }

    /**
     * The remaining engine events do not drive the run.
     */
    @Override
    public void onSynthesizerBegin(String text, String msgId) {

    }

    @Override
    public void onPlayBegin(String text, String msgId) {

    }

    @Override
    public void onPlayCompleted(String text, String msgId) {

    }

    @Override
    public void onPlayInterrupted(String text, String msgId) {

    }

    @Override
    public void onInited(boolean initSuccess, int initErrCode) {

    }

    @Override
    public void onAppendSpeakered(boolean appendSuccess, int appendErrCode) {

    }

    /**
     * The JVM initializes INSTANCE once, on the first getInstance call, and the constructor then
     * starts the test thread.
     */
    static class TestManagerHolder {
        static TestManager INSTANCE = new TestManager();
    }

}
