/*
 * Receives batch test events: the loaded line count, the start of a run and its stop.
 */
package com.tencent.kael.larklite.demo.test;

public interface TestResultCallback {
    void onChange(int size);
    void onStartTest();
    void onStopTest();
}
