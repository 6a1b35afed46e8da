/*
 * Plays synthesized speech chunks along one of two paths. In the AudioTrack path,
 * playTTSByAudioTrack wraps each chunk in a TTSData stamped with the queue's current message id
 * and text, starts an AudioTrackPlayThread that is handed this player when one is due, and offers
 * the chunk to the shared TTSQueue that getTTSQueue exposes. stopTTSAudioTrack and
 * releaseTTSAudioTrack clear that queue and drop the thread, and onAudioTrackEnd clears the queue
 * when the current thread reports its end. In the MediaPlayer path, each chunk is written to a
 * cache file and played by its own MediaPlayer, and the players are chained so they play back to
 * back. setCallback must come before the first chunk of each utterance, because it alone rearms
 * thread creation.
 */
package com.tencent.kael.larklite.demo.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.tencent.kael.larklite.demo.listener.ITtsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 处理每个线程返回的流
 *
 */
public class TTSStreamPlayer {

    private static final String TAG = "TTSStreamPlayer";

    /**
     * Used as the play thread's context and for the cache directory that holds the MediaPlayer
     * chunk files.
     */
    private Context mContext = null;

    /**
     * Number of chunks handled in the current MediaPlayer utterance; 0 means the next chunk starts
     * playing at once instead of being chained.
     */
    private int mPlayIndex = 0;

    private ITtsListener mCallback = null;
    /**
     * Player of the previous MediaPlayer chunk, to which the next chunk is attached with
     * setNextMediaPlayer.
     */
    private MediaPlayer mPreMediaPlayer = null;

    /**
     * Held only by stopTTSAudioTrack and releaseTTSAudioTrack while they clear the queue and its
     * text.
     */
    private Object mQueueLock = new Object();
    private TTSQueue mStreamTTSQueue = null; // TTS生成流式数据队列

    private AudioTrackPlayThread mTrackPlay = null; // 流式播放线程

    /**
     * True only from setCallback until the next playTTSByAudioTrack, which then builds and starts
     * a new play thread; stop and release set it false.
     */
    private boolean isFirstPackage = false;

    /**
     * Focus and stream type are read when a play thread is built, so a change applies from the
     * next thread on.
     */
    private int focusType = AudioManager.AUDIOFOCUS_GAIN;
    private int streamType = AudioManager.STREAM_MUSIC;

    public TTSStreamPlayer(Context context) {
        mContext = context;

        mStreamTTSQueue = new TTSQueue();
    }

    /**
     * 设置播放回调
     *
     * @param callback
     */
    public void setCallback(ITtsListener callback) {
        mCallback = callback;
        // Rearms thread creation so the next playTTSByAudioTrack starts a fresh
        // AudioTrackPlayThread that uses this callback.
        isFirstPackage = true;
    }

    public void setStreamType(int type) {
        streamType = type;
    }

    public void setAudioFocusType(int type) {
        // Any other focus type is ignored and the previous value stays.
        if (type == AudioManager.AUDIOFOCUS_GAIN || type == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
            focusType = type;
        }
    }

    /**
     * 把合成的二进制音频写入音文件，方便MediaPlayer播放
     *
     * @param byteArray
     * @param prefix
     * @return
     */
    private String parseUrlFrom(byte[] byteArray, String prefix) {
        String mp3Url = null;
        FileOutputStream fosx = null;
        try {
            // 在缓存目录中创建临时文件
            File tempFile = File.createTempFile(prefix, "mp3", mContext.getCacheDir()); // 防止命名冲突
            tempFile.deleteOnExit(); //设置 JVM 退出时删除这个使用的缓冲，防止一直在占用存储
            fosx = new FileOutputStream(tempFile);
            fosx.write(byteArray); //把 byteArray 写入到一个文件
            mp3Url = tempFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fosx != null) {
                try {
                    fosx.close();
                } catch (IOException er) {
                    er.printStackTrace();
                }
            }
        }
        return mp3Url;
    }

    /**
     *
     * @param requestData 音频数据
     * @param isFirstPlay 是否是首包数据
     */
    public void playTTSByAudioTrack(TTSRequestData requestData, boolean isFirstPlay) {
        Log.d(TAG, "playTTSByAudioTrack byteArray=" + requestData.mBuff + ",datalen=" + requestData.mBuffLen + " isEnd=" + requestData.bEnd);
        TTSData data = new TTSData();
        data.mByteData = requestData.mBuff;
        data.isEnd = requestData.bEnd;
        data.sMsgId = mStreamTTSQueue.sMsgId;
        data.sText = mStreamTTSQueue.sText;
        data.dataLen = requestData.mBuffLen;
        data.mStream = requestData.mBuffLen>0;
        data.mFirst = isFirstPlay;

        Log.d(TAG, mStreamTTSQueue+" "+isFirstPackage);
        if (mStreamTTSQueue != null) {
            if (isFirstPackage) {
                Log.d(TAG, "AudioTrackPlayThread start");
                // The thread gets this player so it can report its end through onAudioTrackEnd.
                mTrackPlay = new AudioTrackPlayThread(mContext, mCallback, focusType, streamType, this);
                mTrackPlay.start();
                isFirstPackage = false;
            }

            // A first chunk marks the play thread as running before the chunk is queued.
            if (isFirstPlay) {
                mTrackPlay.setRunning();
            }

            mStreamTTSQueue.offer(data, false);
        }
    }

    public String getMsgId() {
        String msgId = null;
        if (mStreamTTSQueue != null) {
            msgId = mStreamTTSQueue.sMsgId;
        }
        return msgId;
    }

    public String getText() {
        if (mStreamTTSQueue != null) {
            return mStreamTTSQueue.sText;
        }
        return "";
    }

    public TTSQueue getTTSQueue() {
        return mStreamTTSQueue;
    }

    public int releaseTTSAudioTrack() {
        int result = 0;
        isFirstPackage = false;
        synchronized (mQueueLock) {
            if (mStreamTTSQueue != null) {
                // 清空数据
                mStreamTTSQueue.clearAll();
                mStreamTTSQueue.sText = "";
                // Unlike stop, release also forgets the message id.
                mStreamTTSQueue.sMsgId = null;
            }
        }
        try {
            if (mTrackPlay != null) {
                mTrackPlay.release();
                mTrackPlay = null;
            }
        } catch (Exception e) {
            result = -3;
        }

        return result;
    }

    public void onAudioTrackEnd(AudioTrackPlayThread audioTrackThread) {
        // Ends reported by a thread that stop or release has already dropped or replaced are
        // ignored, so a late end cannot clear a newer utterance's queued data.
        if (audioTrackThread != mTrackPlay) {
            return;
        }
        if (mStreamTTSQueue != null) {
            Log.d(TAG, "on Audio track end, clear data");
            mStreamTTSQueue.clearAll();
        }
    }

    /**
     * Returns 0, or -3 if stopping the thread throws; the message id is kept.
     */
    public int stopTTSAudioTrack() {
        int result = 0;
        isFirstPackage = false;
        synchronized (mQueueLock) {
            if (mStreamTTSQueue != null) {
                // 清空数据
                mStreamTTSQueue.clearAll();
                mStreamTTSQueue.sText = "";
                Log.d(TAG, "stopTTSAudioTrack  StreamTTSQueue.clearAll");
            }
        }

        try {
            if (mTrackPlay != null) {
                mTrackPlay.stopVoice();
                mTrackPlay = null;
            }
        } catch (Exception e) {
            result = -3;
        }

        return result;
    }

    /**
     * Pause and resume return -3 if the thread call throws and 0 otherwise, including when no
     * thread exists.
     */
    public int pauseTTSAudioTrack() {
        try {
            if (mTrackPlay != null) {
                mTrackPlay.pauseVoice();
            }
        } catch (Exception e) {
            return -3;
        }
        return 0;
    }

    public int resumeTTSAudioTrack() {
        try {
            if (mTrackPlay != null) {
                mTrackPlay.resumeVoice();
            }
        } catch (Exception e) {
            return -3;
        }
        return 0;
    }

    public void playTTSByMediaPlayer(byte[] byteArray, boolean isFinish)  throws Exception{
        try {
            Log.d(TAG, "playTTSByMediaPlayer byteArray=" + byteArray + " isEnd=" + isFinish);
            Log.d(TAG, "playTTSByMediaPlayer byteArray.len=" + byteArray.length);
            // 调用MediaPlayer播放
            MediaPlayer player = new MediaPlayer();
            // The chunk index goes into the temp-file prefix, for example sfile2 for the third
            // chunk.
            final String url = parseUrlFrom(byteArray, "sfile" + mPlayIndex);
            player.setDataSource(url);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();

            // With three chunks, chunk 0 starts at once, chunk 1 is set as the next player of
            // chunk 0, and chunk 2 as the next player of chunk 1, so the files play without gaps.
            if (mPlayIndex == 0) {
                // 第一个MediaPlayer直接播放
                player.start();
            } else {
                // 当前的MediaPlayer设置为前一个的后续播放MediaPlayer，当前一个播放完毕，就会自动播放当前的
                if (mPreMediaPlayer != null) {
                    mPreMediaPlayer.setNextMediaPlayer(player);
                }
            }
            // 当最后一个数据回来的时候，播放完毕后，要调用
            if (isFinish) {
                // Only the last chunk's player reports completion. Resetting mPlayIndex
                // and mPreMediaPlayer lets the next utterance start again at index 0 with no
                // predecessor to chain to.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG, "playTTSByMediaPlayer OnCompletionListener in");
                        mp.release();
                        new File(url).delete();

                        mPlayIndex = 0;
                        mPreMediaPlayer = null;
                        if (mCallback != null) {
                            mCallback.onPlayCompleted(mStreamTTSQueue.sMsgId, mStreamTTSQueue.sText);
                        }
                    }
                });
            } else {
                // An earlier chunk's player and file are let go once it has played.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        new File(url).delete();
                    }
                });
            }

            // Set after the listeners, so the next chunk chains to this player.
            mPreMediaPlayer = player;
            mPlayIndex += 1;

        } catch (Exception e) {
            // On any failure the listener still gets onPlayCompleted so it is not left waiting;
            // the log line runs only when a listener is set.
            if (mCallback != null) {
                mCallback.onPlayCompleted(mStreamTTSQueue.sMsgId, mStreamTTSQueue.sText);
                Log.d(TAG, "playTTSByAudioTrack Exception =" + e.getMessage());
            }
            e.printStackTrace();
        }
    }
}
