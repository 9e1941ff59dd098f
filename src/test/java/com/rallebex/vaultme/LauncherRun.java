package com.rallebex.vaultme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start on a machine with no phone: runs the app in a window until it closes (see Phone).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    @Test
    public void run() throws Throwable {
        // With no script, the window stays open until a person closes it.
        new Phone().run(null);
    }
}
