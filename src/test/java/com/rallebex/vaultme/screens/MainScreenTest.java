/*
 * Robolectric tests for the start screen, which lists protected folders. Before each test, "beta"
 * (password "b") and "Alpha" (password "a") are registered and the static list selection is reset
 * to the first item. The tests check sorting and disposal, adding a folder whose db is encrypted,
 * the password check when opening, and deleting a folder after a password and a confirmation.
 */
package com.rallebex.vaultme.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.rallebex.vaultme.Phone;
import com.rallebex.vaultme.VaultMe;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    final Phone phone = new Phone();

    @Before
    public void freshStart() throws Exception {
        // The static selection would otherwise carry over from an earlier test; index 0 is "Alpha"
        // once the list is sorted.
        MainScreen.listSelectedIndex = 0;
        VaultMe.assetsService.addProtectedFolder("beta", "b");
        VaultMe.assetsService.addProtectedFolder("Alpha", "a");
    }

    /**
     * On-disk directory of a protected folder; ImageScreenTest also uses it.
     */
    static File folderDir(String name) {
        return new File(Environment.getExternalStorageDirectory(), "vaultme/protected/" + name);
    }

    /**
     * The folder list is the first List actor that phone.find returns.
     */
    List<?> folderList() throws Exception {
        return phone.find(List.class, null);
    }

    /**
     * Taps the text field identified by field, then types into it.
     */
    void typeInto(String field, String text) throws Exception {
        phone.tap(TextField.class, field);
        phone.type(text);
    }

    @Test
    public void startShowsTheFoldersSortedByName() throws Throwable {
        VaultMe.assetsService.addProtectedFolder("gamma", "g");
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                // A few frames are rendered before the list is read.
                phone.frames(5);
                assertEquals("[Alpha, beta, gamma]", folderList().getItems().toString());
                // and once done with, the screen lets its resources go
                phone.ui(new Callable<Object>() {
                    @Override
                    public Object call() {
                        Screen screen = phone.game.getScreen();
                        phone.game.setScreen(null);
                        screen.dispose();
                        return null;
                    }
                });
            }
        });
    }

    @Test
    public void addFolderCreatesItsEncryptedDbAndSelectsIt() throws Throwable {
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                phone.tap("ADD");
                // The name is typed with surrounding spaces, so it is expected back trimmed to
                // "Trip".
                typeInto("Name", " Trip ");
                typeInto("Password", "secret");
                phone.tap("OK");
                // "Trip" sorts after "beta", so the order ignores case; plain char order would put
                // 'T' (84) before 'b' (98).
                assertEquals("[Alpha, beta, Trip]", folderList().getItems().toString());
                assertEquals("Trip", folderList().getSelected());
                byte[] db = FileUtils.readFileToByteArray(new File(folderDir("Trip"), "db.vme"));
                // A first byte other than '{' shows the db is not plain JSON. The password appears
                // neither in the raw bytes nor in the decrypted text, yet authentication still
                // succeeds.
                assertNotEquals('{', db[0]);
                assertFalse(new String(db, "ISO-8859-1").contains("secret"));
                assertFalse(new String(VaultMe.assetsService.decrypt(db), "UTF-8").contains("secret"));
                assertTrue(VaultMe.assetsService.authenticateProtectedFolder("Trip", "secret"));
            }
        });
    }

    @Test
    public void openFolderNeedsTheRightPassword() throws Throwable {
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                // "b" is the wrong password for the selected "Alpha", so a Forbidden dialog
                // appears and the main screen stays; "a" then opens Alpha.
                phone.openFolder("b");
                assertNotNull(phone.find(Dialog.class, "Forbidden"));
                assertTrue(phone.game.getScreen() instanceof MainScreen);
                phone.tap("OK");
                phone.openFolder("a");
                assertEquals("Alpha", ((FolderScreen) phone.game.getScreen()).folder.getName());
            }
        });
    }

    @Test
    public void deleteFolderRemovesItFromDiskAndList() throws Throwable {
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                // Deletes the selected "Alpha". After the password is given, the directory
                // survives the first OK and goes only after the second.
                phone.tap("DEL");
                typeInto("Password", "a");
                phone.tap("OK");
                assertTrue(folderDir("Alpha").exists());
                phone.tap("OK");
                assertFalse(folderDir("Alpha").exists());
                assertEquals("[beta]", folderList().getItems().toString());
            }
        });
    }
}
