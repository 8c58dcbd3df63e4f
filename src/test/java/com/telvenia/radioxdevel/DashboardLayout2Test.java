package com.telvenia.radioxdevel;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Layout 2: the dashboard of DashboardTest in its own layout, the on-air block with title and hours. */
@RunWith(RobolectricTestRunner.class)
public class DashboardLayout2Test extends DashboardTest {
    @Override
    protected int layout() {
        // Runs every DashboardTest check with LayoutType 2 served.
        return 2;
    }
}
