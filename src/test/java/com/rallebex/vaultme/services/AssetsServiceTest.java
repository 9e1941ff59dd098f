/*
 * Unit tests of AssetsService, built on a Robolectric AndroidLauncher activity. They cover refused
 * authentication, the upgrade of a password stored in plain form, trimming of folder input, and
 * rejection of a file that is no picture.
 */
package com.rallebex.vaultme.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.rallebex.vaultme.AndroidLauncher;
import com.rallebex.vaultme.utils.AssetsUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AssetsServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Each test gets its own service rather than the shared VaultMe one.
     */
    final AssetsService assets = new AssetsService(Robolectric.buildActivity(AndroidLauncher.class).get());

    @Test
    public void authenticateRefusesAWrongPasswordAndAnUnknownFolder() throws Exception {
        assets.addProtectedFolder("Trip", "pw");
        // The check is case-sensitive: "PW" must not match "pw".
        assertFalse(assets.authenticateProtectedFolder("Trip", "PW"));
        assertFalse(assets.authenticateProtectedFolder("Home", "pw"));
        // An unknown folder yields an empty list rather than an error.
        assertTrue(assets.getDatas("Home").isEmpty());
    }

    @Test
    public void aPasswordKeptPlainByAnOlderDbStillOpensItsFolderAndIsThenHashed() throws Exception {
        File db = new File(Environment.getExternalStorageDirectory(), "vaultme/protected/Old/db.vme");
        // Writes an encrypted db whose JSON holds the password in plain text. A wrong-case attempt
        // fails, while the right one succeeds and rewrites the db so the plain password is gone.
        // The password still works afterwards.
        FileUtils.writeByteArrayToFile(db, AssetsUtils.encrypt("{\"name\":\"Old\",\"password\":\"secret\",\"datas\":[]}".getBytes("UTF-8")));
        assertFalse(assets.authenticateProtectedFolder("Old", "SECRET"));
        assertTrue(assets.authenticateProtectedFolder("Old", "secret"));
        assertFalse(new String(AssetsUtils.decrypt(FileUtils.readFileToByteArray(db)), "UTF-8").contains("secret"));
        assertTrue(assets.authenticateProtectedFolder("Old", "secret"));
    }

    @Test
    public void addProtectedFolderTrimsNameAndPassword() throws Exception {
        // Spaces around both the name and the password are dropped.
        assets.addProtectedFolder(" Trip ", " pw ");
        assertEquals("Trip", assets.getFolders().get(0).getName());
        assertTrue(assets.authenticateProtectedFolder("Trip", "pw"));
    }

    @Test
    public void moveAssetOfAFileThatIsNoPictureRecordsNothingAndShowsTheError() throws Exception {
        assets.addProtectedFolder("Trip", "pw");
        assets.setCurrentFolderName("Trip");
        // The file has a .png name but holds text. Moving it records no data and shows an "Erreur"
        // toast.
        File text = temp.newFile("notes.png");
        FileUtils.writeStringToFile(text, "no picture", "UTF-8");
        assets.moveAsset(text.getPath());
        assertTrue(assets.getDatas("Trip").isEmpty());
        assertEquals("Erreur", ShadowToast.getTextOfLatestToast());
    }
}
