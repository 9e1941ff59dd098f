package com.rallebex.vaultme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.rallebex.vaultme.services.AssetsService;
import com.rallebex.vaultme.utils.AssetsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Stands in for the phone around the app, on a machine with no Android device and no OpenGL ES:
 * Robolectric's AndroidLauncher activity (attached, not created, since AndroidApplication.initialize
 * needs the device's EGL) with what its onCreate creates, libGDX's desktop backend for the GL
 * surface in a 720x1280 window, the phone's MediaStore as an app with legacy external storage sees
 * it (MediaStoreStandIn), the document picker, answered with copies of the pictures of the folder
 * named by -Dvaultme.pick, each first put in the phone's Pictures and its MediaStore as a gallery
 * holds it, and Escape for the BACK key. A script, when given, drives the app from its own thread
 * as a person would, through the input processor.
 */
public class Phone extends ApplicationAdapter {
    /**
     * Built but not created, because onCreate would call initialize, which needs the device's EGL.
     */
    public final AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).get();
    /**
     * Registered under MediaStore's authority, so the launcher's queries and these inserts reach
     * its table.
     */
    private final MediaStoreStandIn mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    /**
     * Making the VaultMe sets the static service that the launcher's onActivityResult uses.
     */
    public final VaultMe game = new VaultMe(new AssetsService(launcher));
    /**
     * The last picker intent that the app started.
     */
    public Intent picker;
    private Script script;
    /**
     * Set by the script thread, and thrown by run once the window is gone.
     */
    private Throwable failure;

    public interface Script {
        void run() throws Exception;
    }

    /**
     * Runs the app until its window closes, or until the script ends; rethrows the script's failure.
     */
    public void run(Script script) throws Throwable {
        this.script = script;
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("VaultMe");
        config.setWindowedMode(720, 1280);
        config.setForegroundFPS(60);
        config.disableAudio(true);
        // This constructor returns only when the window closes, so the check below sees how the
        // script ended.
        new Lwjgl3Application(this, config);
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void create() {
        // The game's create runs here, on the GL thread once the window exists, since the
        // launcher's onCreate never runs.
        game.create();
        if (script != null) {
            // The script runs on its own thread because its ui calls wait for frames. Run on the
            // render thread, it would wait on itself.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        script.run();
                    } catch (Throwable t) {
                        // Throwable also catches assertion errors, so a failed check reaches run.
                        failure = t;
                    }
                    // Exits either way, so a finished or failed script closes the window.
                    Gdx.app.exit();
                }
            });
            // A daemon thread, so a script stuck waiting does not keep the JVM alive after the
            // window closes.
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void render() {
        game.render();
        // Checked after each frame is drawn, so a picker the app starts in one frame is answered
        // before the next.
        IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        if (started != null) {
            picker = started.intent;
            answerPicker(picker);
        }
        // Escape on the desktop keyboard stands in for the phone's BACK and goes straight to the
        // input processor.
        if (Gdx.input.isKeyJustPressed(Keys.ESCAPE)) {
            Gdx.input.getInputProcessor().keyDown(Keys.BACK);
        }
    }

    private void answerPicker(Intent picker) {
        String pick = System.getProperty("vaultme.pick");
        // With no property, or a path that is not a directory, listFiles gives null and the picker
        // is answered as cancelled.
        File[] files = pick == null ? null : new File(pick).listFiles();
        if (files == null) {
            shadowOf(launcher).receiveResult(picker, Activity.RESULT_CANCELED, null);
            return;
        }
        // Sorted so the clip items come in name order on every run. listFiles promises no order.
        Arrays.sort(files);
        ClipData clipData = null;
        for (File picked : files) {
            String name = picked.getName().toLowerCase();
            // Only image extensions are taken, in any case. Other files and subdirectories are
            // skipped.
            if (picked.isFile() && name.matches(".*\\.(png|jpe?g|gif|bmp|webp)")) {
                // Copied into the gallery, so moving the picture into the vault leaves the source
                // folder untouched.
                File file = new File(AssetsUtils.getGalleryPath() + picked.getName());
                try {
                    FileUtils.copyFile(picked, file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                ContentValues image = new ContentValues();
                image.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                // The MIME type comes from the extension, so photo.jpg gives image/jpg.
                image.put(MediaStore.Images.Media.MIME_TYPE, "image/" + name.substring(name.lastIndexOf('.') + 1));
                Uri uri = launcher.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                // The first picture creates the ClipData, labelled with its file name.
                if (clipData == null) {
                    clipData = ClipData.newRawUri(file.getName(), uri);
                } else {
                    clipData.addItem(new ClipData.Item(uri));
                }
            }
        }
        // If no file matched, clipData stays null. The launcher then gets OK with no items, moves
        // nothing and reports an empty list.
        Intent result = new Intent();
        result.setClipData(clipData);
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Override
    public void resize(int width, int height) {
        game.resize(width, height);
    }

    @Override
    public void pause() {
        game.pause();
    }

    @Override
    public void resume() {
        game.resume();
    }

    @Override
    public void dispose() {
        game.dispose();
    }

    /**
     * Runs the call on the app's thread after the frame being drawn, and gives its answer.
     */
    public <T> T ui(Callable<T> call) throws Exception {
        // The FutureTask runs on the app's thread, and get waits for it there. Never call this
        // from the app's thread, or it waits on itself until the timeout.
        FutureTask<T> task = new FutureTask<T>(call);
        Gdx.app.postRunnable(task);
        // After 30 seconds a stalled app throws a TimeoutException into the script instead of
        // hanging it.
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Each empty call waits for one more pass of the loop, so count passes go by.
     */
    public void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            ui(new Callable<Object>() {
                @Override
                public Object call() {
                    return null;
                }
            });
        }
    }

    private Stage stage() {
        InputProcessor input = Gdx.input.getInputProcessor();
        // A screen sets either a stage or a multiplexer whose first processor is its stage.
        // Anything else throws ClassCastException.
        return input instanceof Stage ? (Stage) input : (Stage) ((InputMultiplexer) input).getProcessors().first();
    }

    /**
     * The actors of that class on the screen, bottom to top, with that text (a button's, a text
     * field's hint, a dialog's title) when one is given.
     */
    public <T extends Actor> List<T> findAll(final Class<T> type, final String text) throws Exception {
        return ui(new Callable<List<T>>() {
            @Override
            public List<T> call() {
                return collect(type, text);
            }
        });
    }

    private <T extends Actor> List<T> collect(Class<T> type, String text) {
        List<T> found = new ArrayList<T>();
        // The walk is depth first, parents before children, which is drawing order, so later finds
        // lie on top.
        for (Actor actor : stage().getRoot().getChildren()) {
            findAll(actor, type, text, found);
        }
        return found;
    }

    private <T extends Actor> void findAll(Actor actor, Class<T> type, String text, List<T> found) {
        // A null text matches every actor of the type.
        if (type.isInstance(actor) && (text == null || text.equals(textOf(actor)))) {
            found.add(type.cast(actor));
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                findAll(child, type, text, found);
            }
        }
    }

    private static String textOf(Actor actor) {
        if (actor instanceof TextButton) {
            return ((TextButton) actor).getText().toString();
        } else if (actor instanceof TextField) {
            return ((TextField) actor).getMessageText();
        } else if (actor instanceof Dialog) {
            return ((Dialog) actor).getTitleLabel().getText().toString();
        }
        return null;
    }

    /**
     * The topmost such actor, or null.
     */
    public <T extends Actor> T find(Class<T> type, String text) throws Exception {
        return top(findAll(type, text));
    }

    private static <T> T top(List<T> found) {
        // The last one found is drawn last, so it is the topmost.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public void tap(final String button) throws Exception {
        tap(TextButton.class, button);
    }

    /**
     * Touches the centre of the topmost such actor and lets go, then lets the screen draw.
     */
    public void tap(final Class<? extends Actor> type, final String text) throws Exception {
        ui(new Callable<Object>() {
            @Override
            public Object call() {
                // If nothing matches, actor is null and the NullPointerException comes out of ui
                // as an ExecutionException.
                Actor actor = top(collect(type, text));
                Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
                // Screen coordinates have y growing downward from the top, as touchDown expects.
                actor.getStage().stageToScreenCoordinates(centre);
                // Pointer 0 and button 0, a single left touch.
                Gdx.input.getInputProcessor().touchDown((int) centre.x, (int) centre.y, 0, 0);
                Gdx.input.getInputProcessor().touchUp((int) centre.x, (int) centre.y, 0, 0);
                return null;
            }
        });
        // The frames let show and hide actions and screen changes finish before the script looks
        // again.
        frames(40);
    }

    public void type(final String text) throws Exception {
        ui(new Callable<Object>() {
            @Override
            public Object call() {
                for (char c : text.toCharArray()) {
                    // Only keyTyped is sent, into whichever field has focus, so tap the field
                    // first.
                    Gdx.input.getInputProcessor().keyTyped(c);
                }
                return null;
            }
        });
    }

    public void back() throws Exception {
        ui(new Callable<Object>() {
            @Override
            public Object call() {
                // Goes straight to the processor, as Escape does in render.
                return Gdx.input.getInputProcessor().keyDown(Keys.BACK);
            }
        });
        frames(10);
    }

    /**
     * OPEN on the main screen with that password, as a person types it.
     */
    public void openFolder(String password) throws Exception {
        tap("OPEN");
        // Tapping the field gives it the keyboard focus that type needs.
        tap(TextField.class, "Password");
        type(password);
        tap("OK");
    }

    /**
     * How many MediaStore rows point at that file.
     */
    public int mediaRows(String path) {
        try (Cursor cursor = launcher.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[] { path }, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Writes a PNG picture of one colour.
     */
    public static File picture(File dir, String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The colour is an ARGB int, so 0xFFFF0000 is opaque red.
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Stands in for the phone's MediaStore as the app (legacy external storage, targetSdk 29) sees
     * it: an SQLite table of images whose rows keep the _data path they are given (Robolectric's
     * FakeMediaProvider refuses it, as for scoped storage); deleting a row deletes its file.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, so every run starts with no images.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned Uri is the collection Uri plus the new row id, which where and args
            // below recognise.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Files are deleted first, while their rows still give the paths. This query uses the
            // same selection as the delete.
            try (Cursor cursor = query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null)) {
                while (cursor.moveToNext()) {
                    new File(cursor.getString(0)).delete();
                }
            }
            return db.delete("images", where(uri, selection), args(uri, selectionArgs));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("images", values, where(uri, selection), args(uri, selectionArgs));
        }

        /**
         * An item's Uri (ending with its id) selects that row, within the selection if any.
         */
        private static String where(Uri uri, String selection) {
            // A last segment of digits only marks one item. A collection Uri ends in a word.
            if (!uri.getLastPathSegment().matches("\\d+")) {
                return selection;
            }
            // For example, item 3 with "_data=?" gives "_id=? AND (_data=?)", with args 3 and then
            // the path.
            return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
        }

        private static String[] args(Uri uri, String[] selectionArgs) {
            if (!uri.getLastPathSegment().matches("\\d+")) {
                return selectionArgs;
            }
            List<String> args = new ArrayList<String>();
            // The id comes first, to match the order of the placeholders.
            args.add(uri.getLastPathSegment());
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            return args.toArray(new String[0]);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any Uri.
            return null;
        }
    }
}
