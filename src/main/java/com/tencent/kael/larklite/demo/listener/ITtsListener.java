/*
 * Callbacks LarkLiteTTSManager receives, since it passes itself to each TTSStreamPlayer through
 * setCallback. Unlike ITTSManagerListener, msgId comes before text here.
 */
package com.tencent.kael.larklite.demo.listener;

public interface ITtsListener {
    void onProgressReturn(int readbytes, int totalbytes, String msgId, String text);
    void onProgressRuturnData(byte[] data, boolean bEnd, String msgId, String text);
    void onPlayBegin(String msgId, String text);
    void onPlayInterrupted(String msgId, String text);
    void onPlayCompleted(String msgId, String text);
    void onError(int errorCode, String msg, String msgId, String text);
}
