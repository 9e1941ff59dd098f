/*
 * Robolectric tests of the single-picture screen. Before each test, a 400x300 green picture is
 * stored in folder "Trip". Each test then opens the folder with "pw" and taps its only thumbnail.
 * Gestures are sent straight to the libGDX input processor, then a few frames run so the screen
 * reacts before anything is asserted. The tests cover fit-to-width display, pinch zoom around the
 * fingers, drag panning, double-tap reset, unprotecting back to the gallery, and back navigation.
 */
package com.rallebex.vaultme.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.rallebex.vaultme.Phone;
import com.rallebex.vaultme.VaultMe;
import com.rallebex.vaultme.services.IAssetsService;
import com.rallebex.vaultme.utils.AssetsUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Phone phone = new Phone();
    final IAssetsService assets = VaultMe.assetsService;
    /**
     * The source picture is kept so the unprotect test can compare the restored bytes with it.
     */
    File picture;

    @Before
    public void freshStart() throws Exception {
        MainScreen.listSelectedIndex = 0;
        assets.addProtectedFolder("Trip", "pw");
        assets.setCurrentFolderName("Trip");
        picture = Phone.picture(temp.getRoot(), "wide.png", 400, 300, Color.GREEN);
        assets.moveAsset(picture.getPath());
    }

    /**
     * Must be called inside phone.run after freshStart has stored the picture; tapping the first
     * Image is what switches to ImageScreen.
     */
    ImageScreen openPicture() throws Exception {
        phone.openFolder("pw");
        phone.tap(Image.class, null);
        return (ImageScreen) phone.game.getScreen();
    }

    /**
     * A "pinch": touches with two fingers 120 pixels apart, and moves them 220 apart; a "drag": one
     * finger 200 pixels down; else taps twice.
     */
    void touch(final String gesture) throws Exception {
        // The raw events go through phone.ui, and the five frames afterwards let the screen apply
        // them before the caller reads the image.
        phone.ui(new Callable<Object>() {
            @Override
            public Object call() {
                InputProcessor input = Gdx.input.getInputProcessor();
                if (gesture.equals("pinch")) {
                    // Pointer 0 stays at x 300 and pointer 1 moves from 420 to 520. The fingers
                    // therefore go from 120 to 220 apart, and their midpoint ends at (410, 600).
                    input.touchDown(300, 600, 0, 0);
                    input.touchDown(420, 600, 1, 0);
                    input.touchDragged(520, 600, 1);
                    input.touchUp(520, 600, 1, 0);
                    input.touchUp(300, 600, 0, 0);
                } else if (gesture.equals("drag")) {
                    input.touchDown(360, 600, 0, 0);
                    input.touchDragged(360, 800, 0);
                    input.touchUp(360, 800, 0, 0);
                } else {
                    // Two down/up pairs at one point with no frames between them are read as a
                    // double tap.
                    for (int i = 0; i < 2; i++) {
                        input.touchDown(360, 600, 0, 0);
                        input.touchUp(360, 600, 0, 0);
                    }
                }
                return null;
            }
        });
        phone.frames(5);
    }

    @Test
    public void viewFitsThePictureToTheWidthZoomsPansAndRecenters() throws Throwable {
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                ImageScreen screen = openPicture();
                Image image = screen.getImage();
                // The picture fills the width, and its height keeps the 400:300 ratio; for
                // example, a width of 720 gives 540.
                assertEquals(screen.gameWidth, image.getWidth(), 0.5f);
                assertEquals(screen.gameWidth * 300 / 400, image.getHeight(), 0.5f);
                assertTrue(((PixmapTextureData) screen.textureCurrent.getTextureData()).consumePixmap().isDisposed());
                // the point of the picture between the fingers stays between them
                Vector2 centre = image.getStage().screenToStageCoordinates(new Vector2(410, 600));
                float x = (centre.x - image.getX()) / image.getWidth();
                float y = (centre.y - image.getY()) / image.getHeight();
                touch("pinch");
                // The pinch must enlarge the picture by more than 10 units beyond the screen
                // width.
                assertTrue(image.getWidth() > screen.gameWidth + 10);
                assertEquals(centre.x, image.getX() + x * image.getWidth(), 0.5f);
                assertEquals(centre.y, image.getY() + y * image.getHeight(), 0.5f);
                // and the picture follows a dragging finger
                float top = image.getY();
                touch("drag");
                // The drag goes from screen y 600 to 800. The picture's y must shift by the
                // stage-space difference between those two points, which are converted because the
                // stage's y axis differs from the screen's.
                assertEquals(top + image.getStage().screenToStageCoordinates(new Vector2(360, 800)).y - centre.y, image.getY(), 0.5f);
                touch("double tap");
                // A double tap returns the picture to fit-to-width.
                assertEquals(screen.gameWidth, image.getWidth(), 0.5f);
            }
        });
    }

    @Test
    public void unprotectGivesThePictureBackToTheGallery() throws Throwable {
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                openPicture();
                // UNPROTECT asks for confirmation, which the OK tap gives.
                phone.tap("UNPROTECT");
                phone.tap("OK");
                // The picture must come back under the gallery's vaultme directory, byte for byte,
                // and be listed once in the media rows.
                File unprotected = new File(AssetsUtils.getGalleryPath() + "vaultme/wide.png");
                assertArrayEquals(FileUtils.readFileToByteArray(picture), FileUtils.readFileToByteArray(unprotected));
                assertEquals(1, phone.mediaRows(unprotected.getPath()));
                assertTrue(assets.getDatas("Trip").isEmpty());
                // Only db.vme may remain, so every stored file of the picture was deleted.
                assertArrayEquals(new String[] { "db.vme" }, MainScreenTest.folderDir("Trip").list());
                assertTrue(phone.game.getScreen() instanceof FolderScreen);
            }
        });
    }

    @Test
    public void backGoesToTheFolderThenToTheMainScreen() throws Throwable {
        phone.run(new Phone.Script() {
            @Override
            public void run() throws Exception {
                openPicture();
                // The first back returns to the folder screen, and the second to the main screen.
                phone.back();
                assertTrue(phone.game.getScreen() instanceof FolderScreen);
                phone.back();
                assertTrue(phone.game.getScreen() instanceof MainScreen);
            }
        });
    }
}
