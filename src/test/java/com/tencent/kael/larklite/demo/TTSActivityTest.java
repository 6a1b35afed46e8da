package com.tencent.kael.larklite.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTSActivityTest extends AppTestCase {

    @Test
    public void synthesizeAndPlay() {
        startAndLoad();
        click(R.id.synthesizer);
        waitForLog("播放开始");
        waitForLog("播放完成");
        System.out.println(log());
    }
}
