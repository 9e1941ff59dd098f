/*
 * Robolectric test that a cancelled picker reaches the chooseAssets callback as fail and leaves
 * the folder empty.
 */
package com.rallebex.vaultme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.rallebex.vaultme.dtos.Folder;
import com.rallebex.vaultme.services.AssetsService;
import com.rallebex.vaultme.services.ICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

    @Test
    public void aCanceledPickerFailsAndMovesNothing() throws Exception {
        // get() returns the activity without running onCreate, so libGDX's initialize is never
        // reached.
        AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).get();
        // Built only so that its constructor sets the static VaultMe.assetsService.
        new VaultMe(new AssetsService(launcher));
        VaultMe.assetsService.addProtectedFolder("Trip", "pw");
        Folder folder = new Folder();
        folder.setName("Trip");
        // Records which callback methods ran, so "fail" means fail ran once and result never ran.
        final StringBuilder calls = new StringBuilder();
        VaultMe.assetsService.chooseAssets(folder, new ICallback() {
            @Override
            public void result(Object object) {
                calls.append("result");
            }

            @Override
            public void fail() {
                calls.append("fail");
            }
        });
        // Answers the picker intent that chooseAssets started with RESULT_CANCELED and no data.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("fail", calls.toString());
        assertTrue(VaultMe.assetsService.getDatas("Trip").isEmpty());
    }
}
