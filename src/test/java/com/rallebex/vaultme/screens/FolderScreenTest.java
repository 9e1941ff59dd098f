/*
 * Robolectric tests that drive the folder screen through the Phone helper. Before each test, a
 * protected folder "Trip" with password "pw" is registered, and each test opens it with that
 * password inside phone.run. The first test stores two pictures, then checks that the grid shows
 * one thumbnail each. It also checks that "Nb col" cycles the column count 3, 4, 6, 3 and that
 * thumbnail textures are released. The second test checks that "ADD Image" encrypts the pictures
 * found in the directory named by the vaultme.pick property, and removes their originals.
 */
package com.rallebex.vaultme.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.rallebex.vaultme.Phone;
import com.rallebex.vaultme.VaultMe;
import com.rallebex.vaultme.dtos.Data;
import com.rallebex.vaultme.services.IAssetsService;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Phone phone = new Phone();
    /**
     * The shared static service, so anything stored on it is seen by every test that runs in the
     * same JVM.
     */
    final IAssetsService assets = VaultMe.assetsService;

    @Before
    public void freshStart() throws Exception {
        // Static indexes outlive a test instance, so they are reset here; a leftover column index
        // would make the first column check start from another count.
        MainScreen.listSelectedIndex = 0;
        FolderScreen.currentNbColumnIndex = 0;
        assets.addProtectedFolder("Trip", "pw");
    }

    @After
    public void closePicker() {
        // Only the add-images test sets the picker property, and clearing it keeps it from leaking
        // into later tests.
        System.clearProperty("vaultme.pick");
    }

    /**
     * Derives the column count from the first thumbnail's cell width. For example, a gameWidth of
     * 720 with cells 240 wide rounds to 3.
     */
    int columns() throws Exception {
        Image thumbnail = phone.find(Image.class, null);
        float width = ((Table) thumbnail.getParent()).getCell(thumbnail).getMinWidth();
        return Math.round(((FolderScreen) phone.game.getScreen()).gameWidth / width);
    }

    /**
     * Texture behind the first thumbnail, used to see whether the screen disposes it.
     */
    Texture thumbnail() throws Exception {
        return ((TextureRegionDrawable) phone.find(Image.class, null).getDrawable()).getRegion().getTexture();
    }

    @Test
    public void gridShowsAThumbnailEachAndNbColCyclesItsColumns() throws Throwable {
        assets.setCurrentFolderName("Trip");
        // One landscape and one portrait picture are moved into the current folder before the
        // screen is opened.
        assets.moveAsset(Phone.picture(temp.getRoot(), "a.png", 40, 30, Color.RED).getPath());
        assets.moveAsset(Phone.picture(temp.getRoot(), "b.png", 30, 40, Color.BLUE).getPath());
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                phone.openFolder("pw");
                assertEquals(2, phone.findAll(Image.class, null).size());
                assertEquals(3, columns());
                Texture shown = thumbnail();
                // Once the texture is shown, the pixmap it was built from must already be
                // disposed.
                assertTrue(((PixmapTextureData) shown.getTextureData()).consumePixmap().isDisposed());
                phone.tap("Nb col");
                // A handle of 0 means the previous grid's texture was disposed when "Nb col"
                // rebuilt the grid.
                assertEquals(0, shown.getTextureObjectHandle());
                assertEquals(4, columns());
                phone.tap("Nb col");
                assertEquals(6, columns());
                phone.tap("Nb col");
                assertEquals(3, columns());
                // Takes a texture from the rebuilt grid, so that leaving the screen can be checked
                // to dispose it too.
                shown = thumbnail();
                phone.back();
                assertEquals(0, shown.getTextureObjectHandle());
            }
        });
    }

    @Test
    public void addImagesEncryptsThePickedPicturesIntoTheFolder() throws Throwable {
        Phone.picture(temp.getRoot(), "a.png", 40, 30, Color.RED);
        Phone.picture(temp.getRoot(), "b.png", 30, 40, Color.BLUE);
        // Points the picker at the temp root, which holds the two pictures created above.
        System.setProperty("vaultme.pick", temp.getRoot().getPath());
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                phone.openFolder("pw");
                phone.tap("ADD Image");
                // The tap must have launched an ACTION_OPEN_DOCUMENT request, as recorded by
                // phone.picker.
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, phone.picker.getAction());
                List<Data> datas = assets.getDatas("Trip");
                assertEquals(2, datas.size());
                // The first picture's data directory must hold exactly five files.
                assertEquals(5, new File(datas.get(0).getPath()).list().length);
                for (Data data : datas) {
                    // The original bytes are found by the recorded name; the stored copy, named by
                    // uid, must differ from them yet decrypt back to them.
                    byte[] picture = FileUtils.readFileToByteArray(new File(temp.getRoot(), data.getName()));
                    byte[] encrypted = FileUtils.readFileToByteArray(new File(data.getPath(), data.getUid()));
                    assertFalse(Arrays.equals(picture, encrypted));
                    assertArrayEquals(picture, assets.decrypt(encrypted));
                    byte[] tiny = assets.decrypt(FileUtils.readFileToByteArray(new File(data.getPath(), data.getTiny())));
                    // Bytes 1 to 3 of a PNG signature read "PNG", so the decrypted tiny copy is a
                    // PNG image.
                    assertEquals("PNG", new String(tiny, 1, 3, "US-ASCII"));
                    // The picked source must be gone both from the media rows and from disk.
                    assertEquals(0, phone.mediaRows(data.getPathOrigin()));
                    assertFalse(new File(data.getPathOrigin()).exists());
                }
                assertEquals(2, phone.findAll(Image.class, null).size());
            }
        });
    }
}
