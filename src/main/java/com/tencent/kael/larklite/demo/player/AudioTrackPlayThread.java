/*
 * Plays queued 16-bit mono PCM chunks of synthesized speech through an AudioTrack on its own
 * thread, and reports begin, text progress, interruption, completion and errors to an
 * ITtsListener. The owning TTSStreamPlayer supplies the queue, message id and text; setRunning
 * wakes the loop, which polls chunks from the queue's non-send side and writes each one to the
 * track. pauseVoice, resumeVoice, stopVoice and release coordinate with the loop through the
 * WriteLock monitor and the isStop and terminate flags. Audio-focus changes are turned into the
 * same pause and resume calls. When the loop ends it drops the track and hands control back
 * through mPlayer.onAudioTrackEnd.
 */
package com.tencent.kael.larklite.demo.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.kael.larklite.demo.listener.ITtsListener;

import java.lang.reflect.Method;

public class AudioTrackPlayThread extends Thread implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "AudioTrackPlayThread";
    /**
     * Loop condition of run; set by stopVoice, release and setTerminate.
     */
    private boolean terminate = false;
    private AudioTrack audioTrack = null;
    /**
     * Set by pauseVoice and cleared by resumeVoice; while set, a transient focus loss does not
     * pause again.
     */
    private boolean stopVoiceWhenDial = false;
    private volatile boolean hasAudioFocus = false;
    /**
     * Marks a pause caused by a transient focus loss, so that a later AUDIOFOCUS_GAIN resumes
     * playback.
     */
    private boolean stopByAudioFocus = false;
    private Context mContext = null;
    private ITtsListener mCallback = null;
    /**
     * Chunk being played; setRunning clears it, and waitForPause clears it after a resume.
     */
    private volatile TTSData currentData = null;
    /**
     * Starts true, and while it is true waitForPause does not block; setRunning clears it,
     * stopVoice and release set it.
     */
    private boolean isStop = true;
    /**
     * Monitor that waitForPause waits on; its isRunning flag is the running or paused switch.
     */
    private final WriteLock lock = new WriteLock();
    /**
     * Every focus request, abandon and focus callback is gated by this flag, which starts false.
     */
    private boolean canHasAudioFocus = false;
    /**
     * Keeps the partial-write interruption callback to one report until setRunning, resumeVoice or
     * stopVoice clears it.
     */
    private boolean isPause = false;
    private boolean isStopReported = false;
    /**
     * Progress state for makeProgress: character offset reached so far, plus the message id and
     * text of the last chunk seen.
     */
    private int mLastIndex = 0;
    private String mLastTask = "";
    private String mLastTextstr = "";
    private final TTSStreamPlayer mPlayer;

    void setTerminate(boolean terminate) {
        this.terminate = terminate;
    }

    private int streamType;
    private int focusType;
    private AudioManager audioManager;

    /**
     * isRunning is written under this object's lock by setRunning, pauseVoice, resumeVoice and
     * stopVoice.
     */
    static class WriteLock {
        public boolean isRunning = false;
    }

    AudioTrackPlayThread(Context context, ITtsListener listener, int focusType,
                         int streamType, TTSStreamPlayer player) {
        super(TAG);
        Log.d(TAG, "AudioTrackPlayThread init");
        this.mContext = context;
        this.mPlayer = player;
        this.focusType = focusType;
        this.streamType = streamType;
        this.terminate = false;
        mCallback = listener;
        audioManager = (AudioManager) this.mContext
                .getSystemService(Context.AUDIO_SERVICE);
        int minBufferSize = AudioTrack.getMinBufferSize(
                32000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The track is 16 kHz, mono, 16-bit stream mode; the 32-bytes-per-millisecond figure
            // in run relies on this format.
            audioTrack = new AudioTrack(
                    streamType,
                    16000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            // A track that failed to initialize is dropped, so run reports onError(-1) and an
            // interruption on its first pass.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "Create AudioTrack Error ", null);
                audioTrack = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "printStackTrace ");
            audioTrack = null;
        }
    }


    /**
     * Starts a playback session: clears pause and stop state, wakes a loop blocked in
     * waitForPause, then fires onPlayBegin.
     */
    public void setRunning() {
        isPause = false;
        requestAudioFocus();
        Log.d(TAG, "set Running");
        currentData = null;
        isStop = false;
        // notify under the lock wakes the loop thread if it is waiting in waitForPause.
        synchronized (lock) {
            lock.isRunning = true;
            lock.notify();
        }
        isStopReported = false;
        if (null != mCallback) {
            mCallback.onPlayBegin(mPlayer.getMsgId(), mPlayer.getText());
        }
    }

    /**
     * Each pass waits while paused, polls one chunk, starts the track if needed, writes the chunk,
     * then finishes on the last chunk or on stop. The loop exits on terminate, a null queue, a
     * null track, a stop, or after stopPlay, and it always ends with onAudioTrackEnd.
     */
    @Override
    public void run() {
        TTSQueue q = null;
        while (!terminate) {
            try {
                if (!waitForPause()) {
                    Log.d(TAG, " wait for pause success");
                    q = mPlayer.getTTSQueue();
                    if (null == q) {
                        Log.e(TAG, "TTSStreamPlayer mStreamTTSQueue is null", null);
                        stopVoice();
                        if (null != mCallback) {
                            mCallback.onPlayInterrupted(mPlayer.getMsgId(), mPlayer.getText());
                        }
                        break;
                    }
                    // Polls the non-send side; an empty queue yields null, which is handled below
                    // by sleeping 200 ms and polling again.
                    currentData = q.poll(false);
                }


                if (audioTrack == null) {
                    if (null != mCallback) {
                        mCallback.onError(-1, "Error on AudioTrack init", mPlayer.getMsgId(), mPlayer.getText());
                        mCallback.onPlayInterrupted(mPlayer.getMsgId(), mPlayer.getText());
                    }
                    Log.e(TAG, "audioTrack is null", null);
                    break;
                }

                if (currentData == null) {
                    Log.d(TAG, "AudioTrackPlayThread buffer == null");
                    SystemClock.sleep(200);
                    continue;
                }
                // Reports progress for the chunk seen before this one, before this chunk's audio
                // is written.
                makeProgress(q.sText, currentData, false);
                Log.d(TAG, " here is audiotrack stat " + audioTrack.getPlayState());
                // Restarts the track when it is not playing, for example on the first chunk.
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING
                        && !terminate) {
                    Log.d(TAG, "audioTrack.play");
                    audioTrack.play();
                }

                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                        && currentData.mByteData != null && currentData.mByteData.length > 0 && !terminate) {
                    Log.d(TAG, "AudioTrackPlayThread buffer.mByteData=" + currentData.mByteData
                            + " buffer.isEnd=" + currentData.isEnd);
                    // Returns the bytes accepted or a negative error code.
                    int writeCount = audioTrack.write(currentData.mByteData, 0, currentData.mByteData.length);
                    // Integer division gives dataLen only when the whole chunk was written and 0
                    // otherwise, so the partial-write branch below always subtracts 0.
                    int textlen = (writeCount / currentData.mByteData.length) * currentData.dataLen;
                    Log.d(TAG, "writeCount = " + writeCount + " currentData.mByteData.length= "
                            + currentData.mByteData.length + " currentData.dataLen = "
                            + currentData.dataLen + " textlen = " + textlen);
                    // Handles a chunk cut short while paused and not stopped: the unwritten tail
                    // goes back to the front of the queue.
                    if (lock.isRunning == false && isStop == false && writeCount !=
                            currentData.mByteData.length && writeCount != 0 && audioTrack
                            .getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                        // 32 bytes per millisecond of 16 kHz 16-bit mono audio
                        int latencyByte = (getStreamEstimatedLatency() - getOutputLatency()) * 32;
                        Log.d(TAG, " latencyByte = " + latencyByte + " writeCount = " +
                                writeCount);
                        // The offset is only moved back when it stays positive; for example, 20000
                        // written bytes become an offset of 6176, and the bytes from 6176 onward
                        // are requeued.
                        if (writeCount > latencyByte) {
                            writeCount -= latencyByte;
                        }
                        Log.d(TAG, "writeCount = " + writeCount);
                        byte[] buff = new byte[currentData.mByteData.length - writeCount];
                        System.arraycopy(currentData.mByteData, writeCount, buff, 0, currentData
                                .mByteData.length - writeCount);
                        currentData.mByteData = buff;
                        currentData.dataLen = currentData.dataLen - textlen;
                        // addFirst puts the tail ahead of later chunks, so it plays first once the
                        // loop resumes.
                        mPlayer.getTTSQueue().addFirst(currentData, false);
                        onPlayInterrupted();
                        continue;
                    }
                }
                // The last chunk gets a second progress call with bEnd so that its own text span
                // is reported.
                if (currentData.isEnd) {
                    makeProgress(q.sText, currentData, true);
                }
                // isStopReported makes onPlayInterrupted fire once per stop.
                if (isStop && !isStopReported) {
                    if (null != mCallback) {
                        mCallback.onPlayInterrupted(mPlayer.getMsgId(), mPlayer.getText());
                    }
                    isStopReported = true;
                }

                // More chunks are expected, so the loop goes back to poll the next one.
                if (!isStop && !currentData.isEnd) {
                    continue;
                }
                // A stop from outside was reported as an interruption above, not as completion.
                if (isStop) {
                    break;
                }
                // Sleeps for the fixed 582 ms estimate before stopPlay stops the track and reports
                // completion.
                int retVal = getStreamEstimatedLatency();
                Log.d(TAG, "before stopPlay"
                        + " getStreamEstimatedLatency = " + retVal);
                SystemClock.sleep(retVal);
                stopPlay();
                break;
            } catch (Exception e) {
                Log.d(TAG, " error");
                e.printStackTrace();
                continue;
            }
        }
        // Runs on every exit path, including a loop that ended because terminate was set.
        audioTrack = null;
        currentData = null;
        mPlayer.onAudioTrackEnd(this);
        Log.d(TAG, "end thread");
    }

    /**
     * Reports each chunk's text span one step late: when a chunk arrives, the span of the chunk
     * remembered before it is reported. Example with text "HelloWorld": first chunk "Hello" sets
     * the index to 0; chunk "World" reports (0,5) and moves the index to 5; the end call reports
     * (5,5).
     */
    private void makeProgress(String text, TTSData currentData, boolean bEnd) {
        // Skips reporting when the player has no message id or when the whole text has already
        // been reported.
        if (((null != currentData) && (TextUtils.isEmpty(mPlayer.getMsgId())))
                || (mLastIndex >= text.length())) {
            return;
        }

        // A first chunk restarts counting from offset 0 without reporting anything.
        if ((null != currentData) && currentData.mFirst && !bEnd) {
            mLastIndex = 0;
            mLastTask = currentData.sMsgId;
            mLastTextstr = currentData.sText;
        } else if (bEnd || ((null != currentData) && mLastTask
                .equals(mPlayer.getMsgId()))) {
            int length = mLastTextstr.length();
            // Clamps the span so it never runs past the end of the text.
            if ((mLastIndex + length) > text.length()) {
                length = text.length() - mLastIndex;
            }
            mCallback.onProgressReturn(mLastIndex, length, mPlayer.getMsgId(),
                    mPlayer.getText());
            mLastIndex += length;
            mLastTask = currentData.sMsgId;
            mLastTextstr = currentData.sText;
        }

    }

    private int getWordCount(String textstr) {
        // Replaces each listed punctuation mark, and then any character outside 0x00-0xff, with
        // two characters, so the length counts those characters twice.
        String str = textstr.replaceAll("[`~!@#$^&*()=|{}':;',\\\\[\\\\]." +
                "<>/?~！@#￥……&*（）——|{}【】‘；：”“'。，、？]", "**");

        str = str.replaceAll("[^\\x00-\\xff]", "**");
        return str.length();
    }

    /**
     * Stops and releases the track through stopVoice, then fires onPlayCompleted.
     */
    private void stopPlay() {
        stopVoice();
        Log.d(TAG, "AudioTrackPlayThread onTextToVoiceComplete");
        if (null != mCallback) {
            mCallback.onPlayCompleted(mPlayer.getMsgId(), mPlayer.getText());
        }

    }

    /**
     * synchronized together with isPause, so that only one interruption is reported for each
     * pause.
     */
    private synchronized void onPlayInterrupted() {
        if (!isPause) {
            if (null != mCallback) {
                mCallback.onPlayInterrupted(mPlayer.getMsgId(), mPlayer.getText());
            }
            isPause = true;
        }
    }

    // Blocks while playback is paused
    boolean waitForPause() {
        Log.d(TAG, "waitForPause, lock.isRunning is " + lock.isRunning
                + ", isStop is " + isStop);
        // Skips the lock entirely while playback is running.
        if (!lock.isRunning) {
            synchronized (lock) {
                // Wait until playback is resumed or stopped
                while (!lock.isRunning && !isStop) {
                    try {
                        Log.d(TAG, "start waitForPause, lock.isRunning is "
                                + lock.isRunning + ", isStop is " + isStop);
                        lock.wait();
                        Log.d(TAG, "end waitForPause, lock.isRunning is "
                                + lock.isRunning + ", isStop is " + isStop);

                    } catch (Exception e) {
                    }
                }
                Log.d("MediaPlayer", "TTS Resume, data is " + currentData);
                // Clears the chunk held before the pause.
                if (null != currentData) {
                    currentData = null;
                }
            }
        }
        // Returns false on every path, so run always polls a fresh chunk after this call.
        return false;
    }

    /**
     * Stops and releases the track without any callback, and wakes a loop waiting in
     * waitForPause. The loop sees terminate on its next check.
     */
    public void release() {
        Log.d(TAG, " release Voice");
        isStop = true;
        terminate = true;
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Pauses playback: the loop blocks at its next waitForPause until resumeVoice or stopVoice.
     */
    public void pauseVoice() {
        Log.d(TAG, " pause Voice");
        stopVoiceWhenDial = true;
        synchronized (lock) {
            lock.isRunning = false;
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                // Focus is dropped on pause, and requested again on resume, only for the
                // transient-may-duck focus type.
                if (focusType == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                    abandonAudioFocus();
                }
                // flush after pause discards the audio queued in the track that has not been
                // played yet.
                audioTrack.pause();
                audioTrack.flush();
            }

            Log.d(TAG, " Set isRunning  to false");
        }
    }

    /**
     * Resumes playback: restarts the track, then wakes the loop, which clears currentData and
     * polls the next chunk.
     */
    public void resumeVoice() {
        Log.d(TAG, " resumeVoice Voice");
        stopVoiceWhenDial = false;
        isPause = false;
        synchronized (lock) {
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                if (focusType == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
                    requestAudioFocus();
                }
                audioTrack.play();
                audioTrack.flush();
            }

            // notifyAll under the lock wakes the loop out of waitForPause.
            lock.isRunning = true;
            lock.notifyAll();
        }
    }

    /**
     * Ends playback for good: sets both terminate and isStop, then stops and releases the track.
     */
    public void stopVoice() {
        Log.d(TAG, "AudioTrackPlayThread stopVoice");
        terminate = true;
        isStop = true;
        isPause = false;
        synchronized (lock) {
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                Log.d(TAG, "AudioTrackPlayThread audioTrack stop");
                try {
                    audioTrack.pause();
                    // Focus is abandoned between pause and stop; any exception in this sequence is
                    // logged and not rethrown.
                    abandonAudioFocus();
                    audioTrack.stop();
                    audioTrack.flush();
                    audioTrack.release();
                } catch (Exception e) {
                    Log.d(TAG, "stop voice exception ");
                }
            }

            // Sets isRunning and notifies so that a loop blocked in waitForPause wakes, sees
            // isStop and exits.
            if (!lock.isRunning) {
                lock.isRunning = true;
                lock.notifyAll();
            }

        }
    }


    /**
     * Returns true when focus is held or granted, and false when the request is refused or focus
     * handling is gated off.
     */
    boolean requestAudioFocus() {
        if (canHasAudioFocus) {
            // After a transient-loss pause, the old focus is abandoned first so that the request
            // below goes to the audio manager again.
            if (stopByAudioFocus) {
                Log.d(TAG, "requestAudioFocus: abandonAudioFocus for " +
                        "stopByAudioFocus first...");
                stopByAudioFocus = false;
                abandonAudioFocus();
            }

            Log.d(TAG, "requestAudioFocus: get AudioFocus... focusType="
                    + focusType + " streamType=" + streamType);
            // When focus is already held, returns true without asking the audio manager.
            if (!hasAudioFocus) {
                int status = audioManager.requestAudioFocus(this, streamType,
                        focusType);
                if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    hasAudioFocus = false;
                    Log.d(TAG, "get focus failed");
                    return false;
                }
            }
            hasAudioFocus = true;
            Log.d(TAG, "get focus success");
            return true;
        }
        return false;

    }

    /**
     * Calls the audio manager only when the flag says focus is held, and clears the flag first.
     */
    void abandonAudioFocus() {

        Log.d(TAG, "abandonAudioFocus: drop AudioFocus...");
        if (canHasAudioFocus) {
            if (hasAudioFocus) {
                hasAudioFocus = false;
                Log.d(TAG, "abandom focus success");
                audioManager.abandonAudioFocus(this);
            }
        }

    }

    /**
     * Maps focus events onto pauseVoice and resumeVoice; nothing happens while focus handling is
     * gated off.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
        if (!canHasAudioFocus) {
            return;
        }
        // A permanent loss pauses and drops focus without setting stopByAudioFocus, so a later
        // gain does not resume playback.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            hasAudioFocus = false;
            pauseVoice();
            audioManager.abandonAudioFocus(this);
            Log.d(TAG, "onAudioFocusChange: " + "AUDIOFOCUS_LOSS ");

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only a pause that a transient loss caused.
            hasAudioFocus = true;
            if (stopByAudioFocus) {
                resumeVoice();
                stopByAudioFocus = false;
            }
            Log.d(TAG, "onAudioFocusChange: " + "AUDIOFOCUS_GAIN ");

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Transient losses, with or without ducking, pause playback unless it is already
            // paused by pauseVoice.
            if (!stopVoiceWhenDial) {
                pauseVoice();
                stopByAudioFocus = true;
            }
            Log.d(TAG, "onAudioFocusChange: " + "AUDIOFOCUS_LOSS_TRANSIENT ");

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (!stopVoiceWhenDial) {
                pauseVoice();
                stopByAudioFocus = true;
            }
            Log.d(TAG, "onAudioFocusChange: "
                    + "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ");

        }

    }

    /**
     * Asks AudioManager for getOutputLatency(int) by reflection, for the track's stream type.
     */
    private int getOutputLatency() {
        try {
            Method method = audioManager.getClass().getMethod(
                    "getOutputLatency", int.class);
            int streamType = audioTrack.getStreamType();
            Integer result = (Integer) method.invoke(audioManager, streamType);
            Log.d(TAG, "getOutputLatency() streamType: " + streamType + ", latency: " +
                    result);
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            Log.d(TAG, "getOutputLatency Exception =" + e.getMessage());
        }

        // Fallback latency in milliseconds, used when the lookup or the call fails or returns
        // null.
        return 150;
    }

    /**
     * Fixed latency estimate in milliseconds, used for the end-of-stream drain sleep and for the
     * partial-write offset.
     */
    private int getStreamEstimatedLatency() {
        return 582;
    }

}
