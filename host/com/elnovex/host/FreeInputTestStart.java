package com.elnovex.host;

import com.elnovex.test.FreeInputTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches FreeInputTest under Robolectric as the device would, and writes its window
 * to target/FreeInputTest.png. Run: mvn test -Dtest=FreeInputTestStart
 */
@RunWith(RobolectricTestRunner.class)
public class FreeInputTestStart {

    @Test
    public void start() throws Exception {
        Device.prepare();
        FreeInputTest activity = Device.launch(FreeInputTest.class);
        System.out.println("Wrote " + Device.screenshot(activity, "FreeInputTest.png").getAbsolutePath());
    }
}
