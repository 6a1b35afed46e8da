/*
 * Mutable chunk of synthesized audio with its message id and text; the playback thread reads
 * isEnd, mFirst, mByteData, dataLen, sMsgId and sText.
 */
package com.tencent.kael.larklite.demo.player;

import com.tencent.kael.larklite.demo.listener.ITtsListener;

public class TTSData {
    public boolean mFirst;
    public boolean mStream;
    public boolean isEnd;
    public byte[] mByteData;
    public int dataLen;
    public boolean end;
    public String sMsgId;
    public String sText;
    public String sFilePath;
    public String sFileName;
    public ITtsListener mCallback;
}
