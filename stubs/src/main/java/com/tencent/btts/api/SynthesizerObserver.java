/*
 * Stand-in for the observer interface of the offline speech engine com.tencent.btts.api, which
 * can't be had here: only the members that the app implements.
 */
package com.tencent.btts.api;

public interface SynthesizerObserver {

    /** A chunk of 16 kHz, 16-bit mono little-endian PCM for the request msgId. */
    void onDataRet(byte[] buffer, boolean bBegin, boolean bEnd, String msgId);

    void onErrorRet(int code, String msg, String msgId);

    /** An engine log line, with an android.util.Log priority from 2 to 7. */
    void onLogCallback(int priority, String msg);

    void onInfomationRet(int code, String msg, String msgId);
}
