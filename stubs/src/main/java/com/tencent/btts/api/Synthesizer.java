/*
 * Stand-in for the offline speech engine com.tencent.btts.api, which can't be had here. It reads
 * the speaker ids from model files (a 1080-byte header, a little-endian int count, then that many
 * little-endian int ids) and "speaks" each unit of text as a plain tone in 16 kHz, 16-bit mono,
 * little-endian PCM. Only the members that the app calls are here.
 */
package com.tencent.btts.api;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Synthesizer {

    private static final int SUCCESS = 0;
    private static final int NOT_INIT_ERR = -1;
    private static final int INVALID_PARAM_ERR = -2;
    private static final int ROLE_NOT_EXIST = -4;

    private static final int PARAM_DUMP = 0;
    private static final int PARAM_LOG_LEVEL = 1;

    private static final int HEADER_SIZE = 1080;
    private static final int MAX_SPEAKERS = 64;
    private static final int SAMPLE_RATE = 16000;

    private static final Synthesizer INSTANCE = new Synthesizer();

    private final List<String> mSpeakers = new ArrayList<>();
    private final List<SynthesizerObserver> mObservers = new CopyOnWriteArrayList<>();
    /** Ids being synthesized; cancel removes an id, which ends its synthesis before the next chunk. */
    private final Set<String> mRunning = ConcurrentHashMap.newKeySet();
    private volatile boolean mInitialized = false;
    private volatile boolean mDump = false;
    private volatile int mLogLevel = 2;

    public static Synthesizer getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "btts-stand-in-1.0";
    }

    public int initialize(String dir) {
        return initialize(listFiles(dir));
    }

    public synchronized int initialize(String[] files) {
        Set<String> speakers = readSpeakers(files);
        if (speakers.isEmpty()) {
            log(Log.ERROR, "initialize: no model read");
            return INVALID_PARAM_ERR;
        }
        mSpeakers.clear();
        mSpeakers.addAll(speakers);
        mInitialized = true;
        log(Log.INFO, "initialize: " + mSpeakers.size() + " speakers");
        return SUCCESS;
    }

    public int appendSpeakers(String dir) {
        return appendSpeakers(listFiles(dir));
    }

    public synchronized int appendSpeakers(String[] files) {
        if (!mInitialized) {
            return NOT_INIT_ERR;
        }
        Set<String> speakers = readSpeakers(files);
        if (speakers.isEmpty()) {
            return INVALID_PARAM_ERR;
        }
        speakers.removeAll(mSpeakers);
        mSpeakers.addAll(speakers);
        log(Log.INFO, "appendSpeakers: " + speakers.size() + " added");
        return SUCCESS;
    }

    public synchronized String[] getAvailableSpeaker() {
        return mSpeakers.toArray(new String[0]);
    }

    public boolean isSupportModel(String path) {
        return readModel(new File(path)) != null;
    }

    public void registerObserver(SynthesizerObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unRegisterObserver(SynthesizerObserver observer) {
        mObservers.remove(observer);
    }

    public int setParams(int key, int value) {
        if (key == PARAM_DUMP) {
            mDump = value != 0;
        } else if (key == PARAM_LOG_LEVEL) {
            mLogLevel = value;
        } else {
            return INVALID_PARAM_ERR;
        }
        return SUCCESS;
    }

    /**
     * Runs on the caller's thread: one tone a unit of text (lang 0: each non-blank character, lang
     * 1: each word), then an empty end chunk.
     */
    public int synthesize(String text, int lang, String speaker, int speed, int volume, String msgId) {
        synchronized (this) {
            if (!mInitialized) {
                return error(NOT_INIT_ERR, "not initialized", msgId);
            }
            if (!mSpeakers.contains(speaker)) {
                return error(ROLE_NOT_EXIST, "speaker not loaded: " + speaker, msgId);
            }
        }
        List<String> units = splitUnits(text, lang);
        if (units.isEmpty()) {
            return error(INVALID_PARAM_ERR, "nothing to synthesize", msgId);
        }
        log(Log.INFO, "synthesize " + msgId + ": " + units.size() + " units, speaker " + speaker);
        mRunning.add(msgId);
        try {
            for (int i = 0; i <= units.size(); i++) {
                if (!mRunning.contains(msgId)) {
                    log(Log.WARN, "synthesize " + msgId + " cancelled");
                    return SUCCESS;
                }
                boolean end = i == units.size();
                byte[] pcm = end ? new byte[0] : tone(Integer.decode(speaker), units.get(i), speed, volume);
                if (mDump) {
                    log(Log.DEBUG, "dump " + msgId + " chunk " + i + ": " + pcm.length + " bytes");
                }
                for (SynthesizerObserver observer : mObservers) {
                    observer.onDataRet(pcm, i == 0, end, msgId);
                }
            }
        } finally {
            mRunning.remove(msgId);
        }
        return SUCCESS;
    }

    public void cancel(String msgId) {
        mRunning.remove(msgId);
    }

    public synchronized int destroy() {
        if (!mInitialized) {
            return NOT_INIT_ERR;
        }
        mInitialized = false;
        mSpeakers.clear();
        mRunning.clear();
        return SUCCESS;
    }

    private int error(int code, String msg, String msgId) {
        for (SynthesizerObserver observer : mObservers) {
            observer.onErrorRet(code, msg, msgId);
        }
        return code;
    }

    /** Passes the line on when its priority is at or above the level + 1 (level 1 is VERBOSE). */
    private void log(int priority, String msg) {
        if (priority >= mLogLevel + 1) {
            for (SynthesizerObserver observer : mObservers) {
                observer.onLogCallback(priority, msg);
            }
        }
    }

    private static List<String> splitUnits(String text, int lang) {
        List<String> units = new ArrayList<>();
        if (lang == 1) {
            for (String word : text.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    units.add(word);
                }
            }
        } else {
            text.codePoints().filter(c -> !Character.isWhitespace(c))
                    .forEach(c -> units.add(new String(Character.toChars(c))));
        }
        return units;
    }

    /** Pitch from the speaker and the unit, length from the speed, loudness from the volume. */
    private static byte[] tone(int speakerId, String unit, int speed, int volume) {
        double frequency = 120 + 25 * (speakerId % 10) + Math.floorMod(unit.hashCode(), 200);
        int millis = 300 - 2 * Math.max(0, Math.min(100, speed));
        double amplitude = 32767.0 * Math.max(0, Math.min(100, volume)) / 100;
        int samples = SAMPLE_RATE * millis / 1000;
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort((short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return pcm.array();
    }

    private static String[] listFiles(String dir) {
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null) {
            return new String[0];
        }
        Arrays.sort(files);
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }

    private static Set<String> readSpeakers(String[] files) {
        Set<String> speakers = new LinkedHashSet<>();
        for (String file : files == null ? new String[0] : files) {
            int[] ids = readModel(new File(file));
            for (int i = 0; ids != null && i < ids.length; i++) {
                speakers.add(String.format(Locale.US, "0x%05x", ids[i]));
            }
        }
        return speakers;
    }

    /** The speaker ids of a model file, or null when the file does not read as a model. */
    private static int[] readModel(File file) {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            if (input.length() < HEADER_SIZE + 4) {
                return null;
            }
            byte[] data = new byte[(int) input.length()];
            input.readFully(data);
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int count = buffer.getInt(HEADER_SIZE);
            if (count < 1 || count > MAX_SPEAKERS || data.length < HEADER_SIZE + 4 + 4L * count) {
                return null;
            }
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = buffer.getInt(HEADER_SIZE + 4 + 4 * i);
            }
            return ids;
        } catch (IOException e) {
            return null;
        }
    }
}
