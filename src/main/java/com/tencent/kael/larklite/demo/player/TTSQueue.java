/*
 * Holds two independent FIFO queues of TTSData, chosen in every method by the send flag: send=true
 * uses sendStorage, send=false uses storage. Each queue is guarded by its own monitor, so
 * operations on one side never block the other. The playback thread polls the non-send side and
 * pushes partly played chunks back to its head. The public sMsgId and sText fields are plain and
 * unsynchronized; sText is the full text that progress offsets refer to.
 */
package com.tencent.kael.larklite.demo.player;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class TTSQueue {
    public boolean first = true;
    /**
     * Queue used when send is false; the playback thread polls this side.
     */
    private Queue<TTSData> storage = new LinkedList<TTSData>();
    private Queue<TTSData> sendStorage = new LinkedList<TTSData>();
    public String sMsgId;
    public String sText;

    public int getsize(boolean send) {
        if (send) {
            synchronized (sendStorage) {
                return sendStorage.size();
            }
        } else {
            synchronized (storage) {
                return storage.size();
            }
        }
    }


    public void offer(TTSData buffer, boolean send) {
        if (send) {
            synchronized (sendStorage) {
                sendStorage.offer(buffer);
            }
        } else {
            synchronized (storage) {
                storage.offer(buffer);
            }

        }
    }
    /**
     * Puts buffer at the head by copying the queue, clearing it and appending the old contents
     * after buffer; the cost grows with the queue's length.
     */
    public void addFirst(TTSData buffer, boolean send) {
        if (send) {
            synchronized (sendStorage) {
                Queue<TTSData> temp = new LinkedList<TTSData>();
                temp.addAll(sendStorage);
                sendStorage.clear();
                sendStorage.offer(buffer);
                sendStorage.addAll(temp);
                temp.clear();
            }
        } else {
            synchronized (storage) {
                Queue<TTSData> temp = new LinkedList<TTSData>();
                temp.addAll(storage);
                storage.clear();
                storage.offer(buffer);
                storage.addAll(temp);
                temp.clear();
            }
        }
    }

    /**
     * Returns null when the chosen queue is empty.
     */
    public TTSData peek(boolean send) {
        if (send) {
            synchronized (sendStorage) {
                return sendStorage.peek();
            }
        } else {
            synchronized (storage) {
                return storage.peek();
            }

        }
    }

    /**
     * Unlike peek, this throws NoSuchElementException when the chosen queue is empty.
     */
    public TTSData element(boolean send) {
        if (send) {
            synchronized (sendStorage) {
                return sendStorage.element();
            }
        } else {
            synchronized (storage) {
                return storage.element();
            }

        }
    }

    /**
     * Returns the first non-null entry whose sText equals text, or null when text is null or empty
     * or no entry matches.
     */
    public TTSData elementByText(String text, boolean send) {
        TTSData ret = null;
        if (send) {
            if (TextUtils.isEmpty(text)) {
                return ret;
            }
            synchronized (sendStorage) {
                Iterator<TTSData> itr = sendStorage.iterator();
                while (itr.hasNext()) {
                    TTSData data = itr.next();
                    if (null != data) {
                        if (data.sText.equals(text)) {
                            ret = data;
                            break;
                        }
                    }
                }
            }
        } else {
            if (TextUtils.isEmpty(text)) {
                return ret;
            }
            synchronized (storage) {
                Iterator<TTSData> itr = storage.iterator();
                while (itr.hasNext()) {
                    TTSData data = itr.next();
                    if (null != data) {
                        if (data.sText.equals(text)) {
                            ret = data;
                            break;
                        }
                    }
                }
            }

        }
        return ret;
    }

    /**
     * Removes and returns the head, or returns null when the queue is empty.
     */
    public TTSData poll(boolean send) {
        if (send) {
            synchronized (sendStorage) {
                return sendStorage.poll();
            }
        } else {
            synchronized (storage) {
                return storage.poll();
            }

        }
    }

    /**
     * Unlike poll, this throws NoSuchElementException when the queue is empty.
     */
    public TTSData remove(boolean send) {
        if (send) {
            synchronized (sendStorage) {
                return sendStorage.remove();
            }
        } else {
            synchronized (storage) {
                return storage.remove();
            }

        }
    }

    public boolean empty(boolean send) {
        if (send) {
            synchronized (sendStorage) {
                return sendStorage.isEmpty();
            }
        } else {
            synchronized (storage) {
                return storage.isEmpty();
            }

        }
    }

    public String toString(boolean send) {
        if (send) {
            synchronized (sendStorage) {
                return sendStorage.toString();
            }
        } else {
            synchronized (storage) {
                return storage.toString();
            }

        }
    }

    /**
     * Takes the two locks one after the other, so the two queues are not cleared as a single
     * atomic step.
     */
    public void clearAll() {
        synchronized (sendStorage) {
            sendStorage.clear();
        }
        synchronized (storage) {
            storage.clear();
        }

    }
}
