/*
 * Immutable request chunk holding a byte buffer, its length (0 when the buffer is null) and an end
 * flag.
 */
package com.tencent.kael.larklite.demo.player;

public class TTSRequestData {
    public final byte[] mBuff;
    public final int mBuffLen;
    public final boolean bEnd;

    public TTSRequestData(byte[] buff, boolean end) {
        mBuff = buff;
        mBuffLen = buff == null ? 0 : buff.length;
        bEnd = end;
    }
}
