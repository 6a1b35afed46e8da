/*
 * Callbacks that LarkLiteTTSManager sends to each registered subscriber: init and speaker-append
 * results, playback and synthesis progress, and errors, all passing text before msgId.
 */
package com.tencent.kael.larklite.demo.listener;

public interface ITTSManagerListener {
    void onInited(boolean success, int ret);
    void onPlayBegin(String text, String msgId);
    void onPlayInterrupted(String text, String msgId);
    void onPlayCompleted(String text, String msgId);
    void onSynthesizerBegin(String text, String msgId);
    void onSynthesizerEnd(String text, String msgId);
    void onError(int errorCode, String msg, String text, String msgId);
    void onAppendSpeakered(boolean success, int ret);
}
